package com.solvora.odf;

import com.solvora.odfind.ODF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An ODF container whose entries are handed out as {@link Entry} objects.
 */
public class Container extends ODF {

    public Container (final File containerFile)
        throws ParserConfigurationException,
               SAXException,
               IOException {
        super(containerFile);
    }

    /**
     * Returns null when the container has no such entry.
     */
    public Entry get (final String entryName)
        throws IOException {
        final InputStream in = getInputStream(entryName);
        if (in == null)
            return null;
        in.close();
        return new Entry(this, entryName);
    }
}
