package com.solvora.odfind;

import java.io.File;

public interface ProgressListener {
    void enteringDirectory (final File dir);
    void leavingDirectory (final File dir);
    void examiningFile (final File file);
    /**
     * This callback gets the number of passwords now remembered, not the password.
     */
    void rememberingNewPassword (final int passwordCount);
    void finished();
}
