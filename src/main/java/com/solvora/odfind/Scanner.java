package com.solvora.odfind;

import com.solvora.odf.Entry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * Works the search queue on a daemon thread of its own, one search after another, and reports
 * progress and matches to its listeners.
 */
public class Scanner implements Runnable {

    /**
     * The declared exceptions are the cryptography failures that the GUI handles at start;
     * decryption reports its own failures document by document.
     */
    public Scanner (final SearchQueue searches)
        throws NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidKeyException,
               InvalidKeySpecException {
        this.searches = searches;
        final Thread t = new Thread(this);
        t.setName("Scanner");
        t.setDaemon(true);
        t.start();
    }

    public void addMatchListener (final MatchListener listener) {
        matchListeners.add(listener);
    }

    public void addProgressListener (final ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void setPasswordSupplier (final PasswordSupplier supplier) {
        passwordSupplier = supplier;
    }

    /**
     * Drops the queued searches and stops the running one.
     */
    public synchronized void cancel() {
        searches.clear();
        cancelled = true;
    }

    /**
     * The decrypted content.xml of an encrypted document.
     */
    public byte[] decrypt (final ODF odf, final String password)
        throws IOException,
               GeneralSecurityException {
        return new Entry(odf, "content.xml").data(password);
    }

    @Override
    public void run() {
        while (true) {
            final Search search;
            try {
                search = searches.take();
            } catch (InterruptedException x) {
                return;
            }
            scan(search.getDirectory(), search);
            // Under this lock a search is either queued before the check or after finished().
            synchronized (this) {
                cancelled = false;
                if (searches.isEmpty()) {
                    for (final ProgressListener l : progressListeners)
                        l.finished();
                }
            }
        }
    }

    private void scan (final File dir, final Search search) {
        for (final ProgressListener l : progressListeners)
            l.enteringDirectory(dir);
        final File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (final File file : files) {
                if (cancelled)
                    break;
                if (file.isHidden() && !search.isHidden())
                    continue;
                if (!file.isDirectory())
                    examine(file, search.getSearchCriteria());
                // Linked directories are not followed, so a link to a parent cannot loop.
                else if (search.isRecursive() && !Files.isSymbolicLink(file.toPath()))
                    scan(file, search);
            }
        }
        for (final ProgressListener l : progressListeners)
            l.leavingDirectory(dir);
    }

    /**
     * Anything that does not open as an ODF, or fails to read, is skipped. Matched documents stay
     * open for the viewer; the others are closed.
     */
    private void examine (final File file, final SearchCriteria criteria) {
        for (final ProgressListener l : progressListeners)
            l.examiningFile(file);
        final ODF odf;
        try {
            odf = new ODF(file);
        } catch (Exception x) {
            return;
        }
        boolean matched = false;
        try {
            final Entry content = new Entry(odf, "content.xml");
            String password = null;
            byte[] data;
            if (!content.isEncrypted()) {
                data = content.data();
            } else {
                data = null;
                for (final String known : passwords) {
                    if ((data = open(content, known)) != null) {
                        password = known;
                        break;
                    }
                }
                final PasswordSupplier supplier = passwordSupplier;
                for (long attempt = 0; data == null && supplier != null && !cancelled; attempt++) {
                    final String given = supplier.getPassword(file, attempt);
                    if (given == null)
                        break;
                    if ((data = open(content, given)) != null) {
                        password = given;
                        passwords.add(given);
                        for (final ProgressListener l : progressListeners)
                            l.rememberingNewPassword(passwords.size());
                    }
                }
            }
            if (data != null && matches(new String(data, StandardCharsets.UTF_8), criteria)) {
                matched = true;
                for (final MatchListener l : matchListeners)
                    l.fileMatched(odf, password, criteria);
            }
        } catch (Exception x) {
            // skipped like any other unreadable file
        } finally {
            if (!matched) {
                try {
                    odf.close();
                } catch (IOException x) { }
            }
        }
    }

    /**
     * Returns null when the password does not open the entry.
     */
    private static byte[] open (final Entry content, final String password) {
        try {
            return content.data(password);
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Matches the text with its tags removed: all words must occur, or the regular expression
     * must find a match.
     */
    private static boolean matches (final String xml, final SearchCriteria criteria) {
        String text = xml.replaceAll("<[^>]*>", "");
        if (criteria.getRegex() != null)
            return criteria.getRegex().matcher(text).find();
        if (criteria.ignoreCase())
            text = text.toUpperCase();
        for (final String word : criteria.getWords()) {
            if (text.indexOf(criteria.ignoreCase() ? word.toUpperCase() : word) < 0)
                return false;
        }
        return true;
    }

    private final SearchQueue searches;
    private final List<MatchListener> matchListeners = new CopyOnWriteArrayList<MatchListener>();
    private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
    private volatile PasswordSupplier passwordSupplier;
    private volatile boolean cancelled;
    /**
     * The passwords that opened a document in this run; only the scanning thread uses them.
     */
    private final List<String> passwords = new ArrayList<String>();
}
