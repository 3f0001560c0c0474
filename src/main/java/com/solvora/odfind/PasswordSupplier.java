package com.solvora.odfind;

import java.io.File;

public interface PasswordSupplier {
    /**
     * Returns the password to try for the given encrypted file, or null to give up on it;
     * attempt counts the tries for this file, from 0.
     */
    String getPassword (final File file,
                        final long attempt);
}
