/*
 * Holds the passwords for encrypted documents and retries them against files that could not be
 * opened. There is one shared instance. In window mode each new file is tried in a background
 * worker; a file no known password opens joins the waiting list and the window appears. Each
 * password typed there is retried against every waiting file. In command-line mode setCLI must be
 * called first: files are only collected, and finishCLI later tries them and prompts on the
 * console. The passwords list is shared by both paths.
 */
package com.solvora.odfind;

import com.solvora.odf.Container;
import com.solvora.odf.Entry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Console;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class PasswordManager {
    /**
     * Creates the single instance on the first call; the method is synchronized, so concurrent
     * first calls receive the same object.
     */
    public static synchronized PasswordManager getInstance() {
        if (instance == null)
            instance = new PasswordManager();
        return instance;
    }
    private PasswordManager() {
    }

    /**
     * The frame is built on the first call, whether showing or hiding, and later calls only change
     * its visibility.
     */
    public void setVisible(boolean isVisible) {
        if (frame == null) {
            frame = new JFrame("ODFind Password Manager");
            // Closing is routed to shutdown instead of the default action, so the window is hidden
            // and its bounds are saved rather than the frame being disposed.
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    PasswordManager.shutdown();
                }
            });
            GUI.setIcons(frame);

            JTextArea intro = new JTextArea();
            intro.setEditable(false);
            intro.setLineWrap(true);
            intro.setWrapStyleWord(true);
            intro.setText("Provide ODFind with passwords to unlock encrypted documents. All passwords that you "
                    + "enter here are remembered only until ODFind exits. Each password is tried against all "
                    + "encrypted documents to save you from having to type them again.");
            intro.setOpaque(false);

            JLabel label = new JLabel("Password:", SwingConstants.TRAILING);
            // Once this field is set the GUI counts as built, and from then on add(String) throws
            // IllegalStateException.
            password = new JPasswordField(8);
            final JButton clearButton = new JButton(Icons.get("clear"));
            JPanel inputs = new JPanel(new BorderLayout());
            inputs.add(label, BorderLayout.WEST);
            inputs.add(password, BorderLayout.CENTER);
            inputs.add(clearButton, BorderLayout.EAST);
            inputs.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

            JPanel top = new JPanel(new BorderLayout());
            top.add(intro, BorderLayout.CENTER);
            top.add(inputs, BorderLayout.SOUTH);

            info = new JLabel("");
            info.setOpaque(true);
            info.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

            // Passing null picks the colour from the waiting count, which is green when nothing
            // waits.
            updateInfo(null);

            JPanel p = new JPanel(new BorderLayout());
            p.add(top, BorderLayout.CENTER);
            p.add(info, BorderLayout.SOUTH);
            p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

            clearButton.setToolTipText("No passwords");
            clearButton.setEnabled(false);

            clearButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Only the passwords are forgotten: files still waiting stay in the list, and
                    // files already unlocked keep their results.
                    synchronized (passwords) {
                        passwords.clear();
                    }
                    clearButton.setEnabled(false);
                    clearButton.setToolTipText("No passwords");
                }
            });

            password.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Pressing Enter in the field submits the password and clears the text at
                    // once. A duplicate is not added again. After a third distinct entry the
                    // tooltip reads "Forget 3 passwords".
                    String p = new String(password.getPassword());
                    password.setText("");
                    synchronized (passwords) {
                        if (!passwords.contains(p)) {
                            passwords.add(p);
                            clearButton.setEnabled(true);
                            clearButton.setToolTipText("Forget " + passwords.size() + " password"
                                    + (passwords.size() == 1 ? "" : "s"));
                        }
                    }
                    // Each waiting file is reopened through data and tried with every known
                    // password, and each file that opens is searched. Solved items are gathered in
                    // done and removed after the loop, because removing from waiting while
                    // iterating over it would throw ConcurrentModificationException.
                    synchronized (waiting) {
                        List<Item> done = null;
                        for (Item item : waiting) {
                            Path file = item.getFile();
                            Result result = data(file);
                            if (result != null) {
                                item.getInspector().search(result.data, file, result.password);
                                info.setBackground(happyColor);
                                if (done == null)
                                    done = new ArrayList<Item>();
                                done.add(item);
                            }
                        }
                        if (done != null) {
                            for (Item item : done) {
                                waiting.remove(item);
                                // The result component is told to refresh only after the item has
                                // left waiting, so it sees the new state.
                                item.getResultComponent().refreshWaiting();
                            }
                        }
                        updateInfo(null);
                    }
                }
            });

            frame.setContentPane(p);
            // Saved bounds are restored when present; otherwise the frame is packed and then set
            // to 370 by 195.
            Rectangle dims = Settings.get("pwds-window-xywh", (Rectangle) null);
            if (dims == null) {
                frame.pack();
                frame.setSize(new Dimension(370, 195));
            }
            else
                frame.setBounds(dims);
        }
        if (isVisible) {
            frame.setVisible(true);
            // Focus goes to the password field so the user can type at once.
            password.requestFocusInWindow();
        }
        else
            frame.setVisible(false);
    }
    /**
     * Calling setVisible(false) builds the frame if it was never shown, so getBounds always has a
     * frame. Nothing happens if getInstance was never called.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.setVisible(false);
            Settings.put("pwds-window-xywh", instance.frame.getBounds());
        }
    }

    public int getWaitingCount() {
        return waiting.size();
    }

    /**
     * Passing null chooses the colour from the waiting count. Passing true or false forces green
     * or red, as when add has just queued a file.
     */
    private void updateInfo(Boolean isHappy) {
        int count = waiting.size();
        info.setText(count + " encrypted file" + (count == 1 ? "" : "s") + " awaiting a correct password");
        if (isHappy == null)
            info.setBackground(count == 0 ? happyColor : warnColor);
        else
            info.setBackground(isHappy ? happyColor : warnColor);
    }

    // CLI (command line interface) mode: no GUI is used
    void setCLI(boolean checkEncryptedFiles, boolean interactiveConsole) {
        cliMode = true;
        this.checkEncryptedFiles = checkEncryptedFiles;
        if (interactiveConsole) {
            // With no console available, console stays null and finishCLI skips unsolved files
            // without prompting.
            if ((console = System.console()) == null)
                System.err.println("No Console device available");
        }
        else
            console = null;
    }

    int getCollectedCount() {
        return collection.size();
    }

    /**
     * Each collected file goes through data. On null with a console present, the user is prompted
     * on standard error and the password is read without echo. A non-empty password is added and
     * the file is tried again; an empty one moves on to the next file. Any null result triggers
     * the prompt, including a file that failed to open. A password already known is not added
     * twice, and the prompt repeats.
     */
    void finishCLI() {
        for (Item item : collection) {
            Path file = item.getFile();
            for (;;) {
                Result result = data(file);
                if (result == null) {
                    if (console != null) {
                        System.err.println("Encrypted file: " + file);
                        char[] pwd = console.readPassword("%s", "Enter Password: ");
                        // The end of the console input skips the file like an empty entry.
                        String password = pwd == null ? "" : new String(pwd);
                        if (password.length() == 0)
                            break; // skip this file and move to the next one
                        add(password);
                        continue;
                    }
                    break;
                }
                // The search receives the decrypted bytes and the password that worked, which is
                // null for an unencrypted file.
                item.getInspector().search(result.data, file, result.password);
                break;
            }
        }
    }

    /**
     * Passwords can be added this way only before the GUI is built. It returns true for a new
     * password and false for a duplicate.
     */
    boolean add(String password) {
        if (this.password == null) {
            if (!passwords.contains(password)) {
                passwords.add(password);
                return true;
            }
            return false;
        }
        else
            throw new IllegalStateException("Cannot add passwords to PasswordManager after the GUI was built.");
    }
    void add(final TreeWalker.Inspector inspector, ResultsPanel.ResultComponent r, final Path file,
            final Container odf, final Entry content) {
        // In command-line mode the container is closed right away and the file is recorded only
        // when checkEncryptedFiles is set. finishCLI later reopens it through data.
        if (cliMode) {
            if (checkEncryptedFiles)
                collection.add(new Item(inspector, null, file));
            try {
                odf.close();
            } catch (IOException x) {
            }
        }
        else {
            // The worker tries the known passwords on the already opened entry, and the first one
            // that decrypts runs the search and returns. The finally block closes the container on
            // both outcomes. If every password fails, or none is known, the file is queued.
            new SwingWorker<Void, Void>() {
                @Override
                public Void doInBackground() {
                    // The passwords are copied under their lock, as the window may add or clear
                    // them meanwhile.
                    List<String> known;
                    synchronized (passwords) {
                        known = new ArrayList<String>(passwords);
                    }
                    try {
                        for (String pwd : known) {
                            try {
                                byte[] data = content.data(pwd);
                                inspector.search(data, file, pwd);
                                return null;
                            }
                            catch (Exception x) {
                            }
                        }
                    }
                    finally {
                        try {
                            odf.close();
                        } catch (IOException x) {
                        }
                    }
                    // Queuing under the waiting lock keeps this from interleaving with the retry
                    // loop in the password listener; the window is shown and the status turns red.
                    synchronized (waiting) {
                        setVisible(true);
                        waiting.add(new Item(inspector, r, file));
                        r.refreshWaiting();
                        updateInfo(false);
                    }
                    return null;
                }
            }.execute();
        }
    }

    //
    // Inner classes
    //
    private class Result {
        final byte[] data;
        /**
         * The password is null when content.xml was not encrypted.
         */
        final String password;
        Result(byte[] data, String password) {
            this.data = data;
            this.password = password;
        }
    }
    private class Item {
        private final TreeWalker.Inspector inspector;
        /**
         * This is null for items collected in command-line mode; finishCLI never reads it.
         */
        private final ResultsPanel.ResultComponent resultComponent;
        private final Path file;
        Item(TreeWalker.Inspector inspector, ResultsPanel.ResultComponent r, Path file) {
            this.inspector = inspector;
            this.resultComponent = r;
            this.file = file;
        }
        public TreeWalker.Inspector getInspector() {
            return inspector;
        }
        public ResultsPanel.ResultComponent getResultComponent() {
            return resultComponent;
        }
        public Path getFile() {
            return file;
        }
    }

    //
    // Data
    //
    private final List<Item> collection = new ArrayList<Item>();
    /**
     * Waiting files come from window mode only and are changed under their own lock, while
     * collection is filled only in command-line mode.
     */
    private final List<Item> waiting = new ArrayList<Item>();
    private final List<String> passwords = new ArrayList<String>();
    private static PasswordManager instance;

    //
    // Swing components
    //
    private JFrame frame;
    private JPasswordField password;
    private JLabel info;

    //
    // Colors
    //
    private static Color happyColor = new Color(168, 232, 198);
    private static Color warnColor = new Color(222, 168, 168);

    //
    // CLI (command line interface) mode
    //
    private boolean cliMode;
    private boolean checkEncryptedFiles;
    private Console console;
    /**
     * The file is reopened and the container is always closed in finally. It returns content.xml
     * decrypted with the first password that works, or the plain content with a null password. It
     * returns null when no password fits, when content.xml is absent, or when opening or reading
     * throws.
     */
    Result data(Path file) {
        try {
            Container odf = new Container(file.toFile());
            try {
                Entry content = odf.get("content.xml");
                if (content != null) {
                    if (content.isEncrypted()) {
                        for (String pwd : passwords) {
                            try {
                                return new Result(content.data(pwd), pwd);
                            }
                            catch (Exception x) {
                            }
                        }
                        return null; // Unsolved
                    }
                    else
                        return new Result(content.data(), null);
                }
            }
            finally {
                try {
                    odf.close();
                } catch (Exception x) {
                }
            }
        }
        catch (Exception x) {
        }
        return null;
    }
}
