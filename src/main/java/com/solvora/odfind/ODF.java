package com.solvora.odfind;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ODF {

    /**
     * Opens the file named by the first argument, so a bad container fails here with an exception.
     */
    public static void main (final String[] args)
        throws Exception {
        new ODF(new File(args[0]));
    }

    protected ODF (final File containerFile)
        throws ParserConfigurationException,
               SAXException,
               IOException {
        this.containerFile = containerFile;
        // The zip stays open after construction so that later entry reads can use it.
        container = new ZipFile(containerFile);
        // A container that is refused is closed again before the exception leaves.
        try {
            // Every accepted container must have a mimetype entry; getData returns null when it is
            // absent.
            final byte[] mimeTypeBytes = getData("mimetype");
            if (mimeTypeBytes == null) {
                throw new IOException("Not an ODF container");
            }
            // Decoded with the platform charset; the prefixes checked below are plain ASCII.
            final String mimeType = new String(mimeTypeBytes);
            // Accepts both OASIS types and the older StarOffice/OpenOffice types.
            if (!mimeType.startsWith("application/vnd.oasis.opendocument.") &&
                !mimeType.startsWith("application/vnd.sun.xml.")) {
                throw new IOException(
                    "Mimetype '" + mimeType + "' does not indicate " +
                    "an OASIS OpenDocument Format (ODF) file or " +
                    "v1.x StarOffice/OpenOffice document");
            }
            {
                InputStream in = null;
                try {
                    in = getInputStream("META-INF/manifest.xml");
                    manifest = new Manifest(in);
                } finally {
                    if (in != null) {
                        try {
                            // Close failures are ignored because the manifest has already been parsed.
                            in.close();
                        } catch (IOException x) { }
                    }
                }
            }
            this.mimeType = mimeType;
        } catch (Exception x) {
            container.close();
            throw x;
        }
    }

    public File getContainerFile() {
        return containerFile;
    }

    public Map<String, Object> getProperties (final String entryName) {
        return manifest.getProperties(entryName);
    }

    public Manifest getManifest() {
        return manifest;
    }

    public String[] getNames() {
        // The names keep the zip's own entry order, including mimetype and META-INF entries.
        final List<String> names = new ArrayList<String>();
        final Enumeration<? extends ZipEntry> all = container.entries();
        while (all.hasMoreElements()) {
            names.add(all.nextElement().getName());
        }
        final String[] result = new String[names.size()];
        names.toArray(result);
        return result;
    }

    public String getMimeType() {
        return mimeType;
    }

    /*
     *  Reads the named entry completely; returns null if the
     *  container has no such entry.
     */
    public synchronized byte[] getData (final String entryName)
        throws IOException {
        // Synchronized because every call reuses the single shared buffer field.
        InputStream in = null;
        try {
            if ((in = getInputStream(entryName)) == null)
                return null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // Reading stops only when read returns -1. A read of zero bytes just adds nothing.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return out.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException x) { }
            }
        }
    }

    /**
     * Returns null for an unknown entry. The caller must close the returned stream.
     */
    public InputStream getInputStream (final String entryName)
        throws IOException {
        final ZipEntry e = container.getEntry(entryName);
        if (e == null)
            return null;
        return container.getInputStream(e);
    }

    /**
     * Closes the zip file that the container keeps open for entry reads.
     */
    public void close()
        throws IOException {
        container.close();
    }

    private final String mimeType;
    private final Manifest manifest;
    private final ZipFile container;
    private final File containerFile;

    private final byte[] buffer = new byte[1024];
}
