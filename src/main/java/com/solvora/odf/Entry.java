package com.solvora.odf;

import com.solvora.odfind.ODF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One entry of an ODF container, read as it is stored or, when the manifest says that it is
 * encrypted, decrypted with a password and inflated.
 */
public class Entry {

    public Entry (final ODF odf, final String entryName) {
        this.odf = odf;
        this.entryName = entryName;
    }

    public boolean isEncrypted() {
        final Map<String, Object> properties = odf.getProperties(entryName);
        return properties != null && properties.get("algorithm-name") != null;
    }

    /**
     * The entry's bytes as the zip holds them (inflated by the zip, still encrypted if they are).
     */
    public byte[] data()
        throws IOException {
        return odf.getData(entryName);
    }

    /**
     * The decrypted and inflated bytes. A wrong password fails the manifest's checksum and throws
     * a GeneralSecurityException. An entry that is not encrypted is returned as it is.
     */
    public byte[] data (final String password)
        throws IOException,
               GeneralSecurityException {
        if (!isEncrypted())
            return data();
        final Map<String, Object> p = odf.getProperties(entryName);
        // The start key is the SHA-1 digest of the password, or SHA-256 where the manifest says.
        final String startKeyName = (String) p.get("start-key-generation-name");
        final byte[] startKey = MessageDigest
            .getInstance(startKeyName != null && startKeyName.endsWith("sha256") ? "SHA-256" : "SHA-1")
            .digest(password.getBytes(StandardCharsets.UTF_8));
        final Object keySize = p.get("key-size");
        final byte[] key = pbkdf2(startKey,
                                  bytes(p, "salt"),
                                  Integer.parseInt((String) p.get("iteration-count")),
                                  keySize == null ? 16 : Integer.parseInt((String) keySize));
        final boolean aes = ((String) p.get("algorithm-name")).toLowerCase().contains("aes");
        final Cipher cipher = Cipher.getInstance(aes ? "AES/CBC/NoPadding" : "Blowfish/CFB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, aes ? "AES" : "Blowfish"),
                    new IvParameterSpec(bytes(p, "initialisation-vector")));
        byte[] compressed = cipher.doFinal(data());
        if (aes) {
            // W3C padding: the last byte gives the number of padding bytes.
            final int padding = compressed[compressed.length - 1] & 0xff;
            compressed = Arrays.copyOf(compressed, Math.max(0, compressed.length - padding));
        }
        if (p.get("checksum") != null) {
            final String checksumType = (String) p.get("checksum-type");
            final boolean sha256 = checksumType != null && checksumType.toLowerCase().contains("sha256");
            final boolean firstK = checksumType == null || checksumType.toLowerCase().endsWith("1k");
            final MessageDigest digest = MessageDigest.getInstance(sha256 ? "SHA-256" : "SHA-1");
            digest.update(compressed, 0, firstK ? Math.min(1024, compressed.length) : compressed.length);
            if (!MessageDigest.isEqual(digest.digest(), bytes(p, "checksum")))
                throw new GeneralSecurityException("Wrong password for " + entryName);
        }
        return new InflaterInputStream(new ByteArrayInputStream(compressed), new Inflater(true))
            .readAllBytes();
    }

    private static byte[] bytes (final Map<String, Object> properties, final String name) {
        return Base64.getDecoder().decode((String) properties.get(name));
    }

    /**
     * PBKDF2 with HMAC-SHA1 over the raw start key bytes.
     */
    private static byte[] pbkdf2 (final byte[] secret, final byte[] salt,
                                  final int iterations, final int length)
        throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "HmacSHA1"));
        final byte[] key = new byte[length];
        for (int block = 1, offset = 0; offset < length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[] {
                (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
            final byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++)
                    t[j] ^= u[j];
            }
            System.arraycopy(t, 0, key, offset, Math.min(t.length, length - offset));
            offset += t.length;
        }
        return key;
    }

    private final ODF odf;
    private final String entryName;
}
