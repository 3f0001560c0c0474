package com.solvora.odfind;

import java.io.File;

public interface PasswordSupplier {
    /**
     * Returns the password to try for the given file or directory.
     */
    String getPassword (final File fileOrDir,
                        final long size);
}
