package com.solvora.odfind;

import java.io.File;

public interface ProgressListener {
    void enteringDirectory (final File dir);
    void leavingDirectory (final File dir);
    void examiningFile (final File file);
    /**
     * This callback gets only the passphrase length, not the passphrase.
     */
    void rememberingNewPassword (final int passphraseLength);
    void finished();
}
