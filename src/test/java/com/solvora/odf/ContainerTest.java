/*
 * Tests reading documents through Container and Entry, using copies of the test documents in a
 * temporary directory: plain text, AES- and Blowfish-encrypted content with right and wrong
 * passwords, and missing entries. Further tests check that ODF.main accepts only ODF containers
 * and closes the ones it refuses. The last test checks which manifest attributes Manifest keeps
 * for an entry.
 */
package com.solvora.odf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Fixtures;
import com.solvora.odfind.Manifest;
import com.solvora.odfind.ODF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContainerTest {

    @TempDir
    Path dir;

    /**
     * Checks that content.xml is encrypted exactly when a password is given, then decodes it as
     * UTF-8. The finally block closes the container even when that check fails.
     */
    private String text(final String name, final String password) throws Exception {
        final Container odf = new Container(Fixtures.copy(name, dir));
        try {
            final Entry content = odf.get("content.xml");
            assertEquals(password != null, content.isEncrypted());
            final byte[] data = password == null ? content.data() : content.data(password);
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            odf.close();
        }
    }

    @Test
    void plainAesAndBlowfishDocumentsGiveTheirText() throws Exception {
        assertTrue(text("plain.odt", null).contains("The quick brown fox jumps over the lazy dog."));
        assertTrue(text("secret-aes.odt", "tiger").contains("Meeting notes: the lazy dog barks at midnight."));
        assertTrue(text("secret-blowfish.odt", "lion").contains("Old notes: the brown bear sleeps all winter."));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        // Each encrypted document is given the other one's password, so both ciphers are tried
        // with a wrong key.
        for (final String[] c : new String[][] {{"secret-aes.odt", "lion"}, {"secret-blowfish.odt", "tiger"}}) {
            final Container odf = new Container(Fixtures.copy(c[0], dir));
            final Entry content = odf.get("content.xml");
            assertThrows(GeneralSecurityException.class, () -> content.data(c[1]));
            odf.close();
        }
    }

    @Test
    void missingEntryIsNull() throws Exception {
        final Container odf = new Container(Fixtures.copy("plain.odt", dir));
        assertNull(odf.get("no-such.xml"));
        odf.close();
    }

    @Test
    void odfCheckAcceptsOnlyOdfContainers() throws Exception {
        // A real document must pass without an exception.
        ODF.main(new String[] {Fixtures.copy("plain.odt", dir).getPath()});

        final Path text = Files.writeString(dir.resolve("note.txt"), "lazy dog");
        assertThrows(IOException.class, () -> ODF.main(new String[] {text.toString()}));

        // A well-formed zip that holds only a content.xml entry is still refused, with this exact
        // message.
        final File zip = dir.resolve("x.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("content.xml"));
            out.write("<x/>".getBytes(StandardCharsets.UTF_8));
        }
        final IOException x = assertThrows(IOException.class, () -> ODF.main(new String[] {zip.getPath()}));
        assertEquals("Not an ODF container", x.getMessage());
        // The refused zip is closed again: no file descriptor of this process still reads it.
        final Path refused = zip.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(refused);
                } catch (IOException gone) {
                    // A descriptor can close between listing and reading its link; that counts as
                    // no match.
                    return false;
                }
            }));
        }
    }

    @Test
    void manifestKeepsTheKeyDerivationKeySizeAndReadsOlderManifests() throws Exception {
        // The entry gives two key sizes: 20 on start-key-generation and 16 on key-derivation. The
        // expected 16 shows that the key-derivation value is the one kept.
        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE manifest:manifest PUBLIC \"-//OpenOffice.org//DTD Manifest 1.0//EN\" \"Manifest.dtd\">\n"
            + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">\n"
            + " <manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\">\n"
            + "  <manifest:encryption-data manifest:checksum-type=\"SHA1/1K\" manifest:checksum=\"c2Vt\">\n"
            + "   <manifest:algorithm manifest:algorithm-name=\"Blowfish CFB\" manifest:initialisation-vector=\"aXY=\"/>\n"
            + "   <manifest:start-key-generation manifest:start-key-generation-name=\"SHA1\" manifest:key-size=\"20\"/>\n"
            + "   <manifest:key-derivation manifest:key-derivation-name=\"PBKDF2\" manifest:key-size=\"16\""
            + " manifest:iteration-count=\"1024\" manifest:salt=\"c2FsdA==\"/>\n"
            + "  </manifest:encryption-data>\n"
            + " </manifest:file-entry>\n"
            + "</manifest:manifest>\n";
        final Manifest manifest = new Manifest(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        final Map<String, Object> p = manifest.getProperties("content.xml");
        assertEquals("16", p.get("key-size"));
        assertEquals("Blowfish CFB", p.get("algorithm-name"));
        assertEquals("1024", p.get("iteration-count"));
        assertEquals("SHA1/1K", p.get("checksum-type"));
        // Properties are keyed by the attribute's local name, and no key named "manifest" appears.
        assertFalse(p.containsKey("manifest"));
        // An entry the manifest does not list gives null rather than an empty map.
        assertNull(manifest.getProperties("styles.xml"));
    }
}
