package com.solvora.odfind;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The META-INF/manifest.xml of an ODF container: for each file-entry, the attributes of the entry
 * and of the encryption elements inside it, by local name.
 */
public class Manifest {

    public Manifest (final InputStream in)
        throws ParserConfigurationException,
               SAXException,
               IOException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Older manifests name a DTD that is not inside the container; it is not needed to read them.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        final NodeList fileEntries = builder.parse(in)
            .getElementsByTagNameNS("*", "file-entry");
        for (int i = 0; i < fileEntries.getLength(); i++) {
            final Element fileEntry = (Element) fileEntries.item(i);
            final Map<String, Object> properties = new HashMap<String, Object>();
            addAttributes(fileEntry, properties);
            final NodeList inner = fileEntry.getElementsByTagNameNS("*", "*");
            for (int j = 0; j < inner.getLength(); j++) {
                addAttributes((Element) inner.item(j), properties);
            }
            final Object fullPath = properties.get("full-path");
            if (fullPath != null) {
                entries.put((String) fullPath, properties);
            }
        }
    }

    /**
     * Returns null when the manifest has no file-entry of that full-path.
     */
    public Map<String, Object> getProperties (final String entryName) {
        return entries.get(entryName);
    }

    private static void addAttributes (final Element element,
                                       final Map<String, Object> properties) {
        // key-size also stands on start-key-generation; the key-derivation one is the key length.
        final boolean startKey = "start-key-generation".equals(element.getLocalName());
        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Node attribute = attributes.item(i);
            final String name = attribute.getLocalName();
            if (!(startKey && "key-size".equals(name))) {
                properties.put(name, attribute.getNodeValue());
            }
        }
    }

    private final Map<String, Map<String, Object>> entries =
        new HashMap<String, Map<String, Object>>();
}
