package com.solvora;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The test documents of src/test/resources, copied where a test needs them.
 */
public final class Fixtures {

    /** plain.odt at the top, the two encrypted ones in sub/. */
    public static Path tree(final Path dir) throws IOException {
        copy("plain.odt", dir);
        copy("secret-aes.odt", dir.resolve("sub"));
        copy("secret-blowfish.odt", dir.resolve("sub"));
        return dir;
    }

    public static File copy(final String name, final Path dir) throws IOException {
        Files.createDirectories(dir);
        final Path target = dir.resolve(name);
        try (InputStream in = Fixtures.class.getResourceAsStream("/" + name)) {
            Files.copy(in, target);
        }
        return target.toFile();
    }

    private Fixtures() {
    }
}
