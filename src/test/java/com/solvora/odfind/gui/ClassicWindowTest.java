/*
 * Drives the classic window, which is found by its GUI component, and its search, paths and viewer
 * panes. A search asks for each encrypted document's password in a dialog, and answer finds that
 * dialog by the file name in its text area and presses a chosen button. The viewer pane opens a
 * Result as a tab: its plain text must be the document body, and its HTML must mark the matches in
 * red. Reset, the fallback for a bad regular expression and the saving of the window position are
 * checked on components built directly, without GUI.main.
 */
package com.solvora.odfind.gui;

import static com.solvora.Swing.find;
import static com.solvora.Swing.onEdt;
import static com.solvora.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Fixtures;
import com.solvora.odf.Container;
import com.solvora.odfind.Scanner;
import com.solvora.odfind.SearchCriteria;
import com.solvora.odfind.SearchQueue;
import com.solvora.odfind.TabTitle;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classic window as `java -cp odfind.jar com.solvora.odfind.gui.GUI` starts it.
 */
class ClassicWindowTest {

    @TempDir
    Path dir;

    /**
     * Returns the GUI inside the first showing window that has one, or null while none shows.
     */
    private static GUI gui() {
        for (final Window w : Window.getWindows()) {
            final GUI gui = w.isShowing() ? find(w, GUI.class, g -> true) : null;
            if (gui != null)
                return gui;
        }
        return null;
    }

    /**
     * Dialogs are told apart by the file named in their text, so requests for two files are never
     * confused; contains lets the message hold a full path.
     */
    private static Dialog passwordDialog(final String file) {
        for (final Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Dialog
                && find(w, JTextArea.class, t -> t.getText().contains(file)) != null)
                return (Dialog) w;
        }
        return null;
    }

    /**
     * The search asks from its own thread, so answer first waits for the dialog, then types the
     * password and presses the button with that label.
     */
    private static void answer(final String file, final String password, final String button) throws Exception {
        waitFor("the password request for " + file, () -> passwordDialog(file) != null);
        onEdt(() -> {
            final Dialog d = passwordDialog(file);
            find(d, JPasswordField.class, p -> true).setText(password);
            find(d, JButton.class, b -> button.equals(b.getText())).doClick();
            return null;
        });
    }

    @Test
    void searchAsksForPasswordsListsMatchesAndShowsThemDecrypted() throws Exception {
        Fixtures.tree(dir);
        GUI.main(new String[0]);
        waitFor("the window", () -> gui() != null);
        final GUI gui = onEdt(ClassicWindowTest::gui);
        onEdt(() -> {
            // Upper case in "LAZY" together with Ignore case means the document's "lazy" is found
            // only if case is ignored.
            find(find(gui, SearchPane.class, p -> true), JTextField.class, f -> true).setText("LAZY dog");
            find(gui, JCheckBox.class, c -> "Ignore case".equals(c.getText())).setSelected(true);
            find(find(gui, PathsPane.class, p -> true), JTextField.class, f -> true).setText(dir.toString());
            find(gui, JButton.class, b -> "Start".equals(b.getText())).doClick();
            return null;
        });
        // "tiger" opens secret-aes.odt and is remembered for the documents after it.
        answer("secret-aes.odt", "tiger", "Open");
        // The remembered password does not open this one, so it is asked for.
        answer("secret-blowfish.odt", "", "Skip");
        // The wait relies on no "Start" button being found while the search runs.
        waitFor("the end of the search", () -> find(gui, JButton.class, b -> "Start".equals(b.getText())) != null);

        final JList<?> list = onEdt(() -> find(gui, JList.class, l -> true));
        // Skipping secret-blowfish.odt leaves two matches.
        waitFor("two matches", () -> list.getModel().getSize() == 2);
        onEdt(() -> {
            final Rectangle cell = list.getCellBounds(1, 1);
            // A single click on row 1 opens that match in the viewer.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                              cell.x + 2, cell.y + 2, 1, false));
            return null;
        });
        // ViewPane is a JTabbedPane, one tab per opened document.
        final JTabbedPane tabs = onEdt(() -> find(gui, ViewPane.class, v -> true));
        waitFor("the document text", () -> tabs.getTabCount() == 1
                && find(tabs, JEditorPane.class, e -> e.getText().contains("barks at midnight")) != null);
        final String html = onEdt(() -> find(tabs, JEditorPane.class, e -> true).getText());
        // The mark wraps the document's own lower-case "lazy", not the query's case; \s* allows
        // for the white space the HTML writer puts around tags.
        assertTrue(html.matches("(?s).*<u>\\s*<font color=\"#ff0000\">\\s*lazy\\s*</font>.*"), html);
        // The info area names the document type and that it was encrypted, which confirms that row
        // 1 is the encrypted match.
        assertTrue(onEdt(() -> find(tabs, JTextArea.class, t -> true).getText())
                   .contains("application/vnd.oasis.opendocument.text (Encrypted)"));

        // The tab's close button can be seen and closes it.
        onEdt(() -> {
            final TabTitle.CloseButton close = find(tabs, TabTitle.CloseButton.class, b -> true);
            // A size above zero shows that the button was laid out, not merely added.
            assertTrue(close.getWidth() > 0 && close.getHeight() > 0, close.getBounds().toString());
            close.doClick();
            return null;
        });
        assertEquals(0, (int) onEdt(tabs::getTabCount));
    }

    /** The plain text and the HTML of the viewer's tab for that file, once it shows. */
    private static String[] viewed(final ViewPane view, final String file) throws Exception {
        // Waits for a tab whose title label equals the file name.
        waitFor("the tab of " + file, () -> find(view, TabTitle.class,
            t -> find(t, javax.swing.JLabel.class, l -> file.equals(l.getText())) != null) != null);
        return onEdt(() -> {
            // The newest tab is assumed to be the selected one; element 0 is the document's plain
            // text and element 1 its HTML.
            final JEditorPane editor = find(view.getComponentAt(view.getSelectedIndex()), JEditorPane.class, e -> true);
            return new String[] {editor.getDocument().getText(0, editor.getDocument().getLength()), editor.getText()};
        });
    }

    @Test
    void viewerHighlightsTheTextAloneAndOpensADocumentThatFailedToLoadBefore() throws Exception {
        final ViewPane view = onEdt(() -> new ViewPane(new Scanner(new SearchQueue())));
        final String highlighted = "(?s).*<font color=\"#ff0000\">\\s*%s\\s*</font>.*";

        // A wrong password loses the tab; the match, handed on again, still opens.
        final Container secret = new Container(Fixtures.copy("secret-aes.odt", dir));
        final SearchCriteria lazy = new SearchCriteria(new String[] {"lazy"}, null, false);
        // The wrong password "lion" makes this tab fail; the same match added again with "tiger"
        // must still open.
        view.add(new Result(secret, "lion", lazy));
        view.add(new Result(secret, "tiger", lazy));
        assertTrue(viewed(view, "secret-aes.odt")[0].contains("barks at midnight"));

        // "text" also stands in the tags and attributes of the XML; only the body's is marked.
        final Container headed = new Container(Fixtures.copy("header-title.odt", dir));
        // The same check runs once with the word "text" and once with a regular expression that
        // also matches "text".
        for (final SearchCriteria text : new SearchCriteria[] {
                new SearchCriteria(new String[] {"text"}, null, false),
                new SearchCriteria(null, Pattern.compile("t.xt|noth.*"), false)}) {
            onEdt(() -> {
                // Closing the current tab before each add keeps one tab, so viewed reads the new
                // one; the first pass closes the secret-aes.odt tab.
                find(view, TabTitle.CloseButton.class, b -> true).doClick();
                return null;
            });
            view.add(new Result(headed, null, text));
            final String[] shown = viewed(view, "header-title.odt");
            assertTrue(shown[0].contains("Plain body text about nothing."), shown[0]);
            // "urn:oasis" comes from the XML namespaces, so its absence shows that only the body
            // text is shown.
            assertFalse(shown[0].contains("urn:oasis"), shown[0]);
            assertTrue(shown[1].matches(String.format(highlighted, "text")), shown[1]);
        }

        // Upper-casing "ß" gives "SS": the marks ignoring case still fall on the word.
        final File german = dir.resolve("strasse.odt").toFile();
        // A minimal document: a mimetype, an empty manifest, and a paragraph of 40 "Straße "
        // before "lazy dog".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(german))) {
            for (final String[] entry : new String[][] {
                    {"mimetype", "application/vnd.oasis.opendocument.text"},
                    {"META-INF/manifest.xml", "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\"/>"},
                    {"content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content><text:p>"
                        + "Straße ".repeat(40) + "lazy dog</text:p></office:document-content>"}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Upper-casing turns each "ß" into "SS", so the 280 characters before "lazy" become 320;
        // the mark must still fall on "lazy" and not 40 characters past it.
        view.add(new Result(new Container(german), null, new SearchCriteria(new String[] {"LAZY"}, null, true)));
        final String html = viewed(view, "strasse.odt")[1];
        assertTrue(html.matches(String.format(highlighted, "lazy")), html);
    }

    @Test
    void resetPutsTheInputsBackAsTheWindowStartsThem() throws Exception {
        final JFrame frame = onEdt(() -> new JFrame("ODFind"));
        // The GUI is built on a bare frame, and run is called on the event thread before the
        // inputs are changed.
        final GUI gui = onEdt(() -> new GUI(frame, new SearchQueue()));
        final String[] boxes = {"Ignore case", "Regular expression",
                                "Search subdirectories recursively", "Search hidden directories and files"};
        final String inputs = onEdt(() -> {
            gui.run();
            find(find(gui, SearchPane.class, p -> true), JTextField.class, f -> true).setText("fox");
            find(find(gui, PathsPane.class, p -> true), JTextField.class, f -> true).setText(dir.toString());
            // Clicking flips each box from its starting state, so Reset has every box to restore.
            for (final String box : boxes)
                find(gui, JCheckBox.class, c -> box.equals(c.getText())).doClick();
            find(gui, JButton.class, b -> "Reset".equals(b.getText())).doClick();
            final StringBuilder state = new StringBuilder();
            for (final JTextField field : new JTextField[] {
                    find(find(gui, SearchPane.class, p -> true), JTextField.class, f -> true),
                    find(find(gui, PathsPane.class, p -> true), JTextField.class, f -> true)})
                state.append(field.getText()).append('|');
            for (final String box : boxes)
                state.append(find(gui, JCheckBox.class, c -> box.equals(c.getText())).isSelected()).append('|');
            // The frame is disposed so that it does not stay showing after the test.
            frame.dispose();
            return state.toString();
        });
        // After Reset the words are empty, the path is the working directory, and only "Search
        // subdirectories recursively" is on.
        assertEquals("|" + System.getProperty("user.dir") + "|false|false|true|false|", inputs);
    }

    @Test
    void invalidRegularExpressionIsTakenAsWords() throws Exception {
        final SearchPane pane = onEdt(() -> new SearchPane(new GUI(new JFrame(), new SearchQueue())));
        final SearchCriteria criteria = onEdt(() -> {
            // "a(b" leaves a group unclosed, so the text does not compile as a regular expression.
            find(pane, JTextField.class, f -> true).setText("  a(b   c ");
            find(pane, JCheckBox.class, c -> "Regular expression".equals(c.getText())).setSelected(true);
            return pane.getSearchCriteria();
        });
        assertNull(criteria.getRegex());
        // The fallback splits on runs of spaces and drops the leading and trailing ones, which
        // gives two words.
        assertEquals(Arrays.asList("a(b", "c"), Arrays.asList(criteria.getWords()));

        final SearchCriteria regex = onEdt(() -> {
            find(pane, JTextField.class, f -> true).setText("qu.ck");
            find(pane, JCheckBox.class, c -> "Ignore case".equals(c.getText())).setSelected(true);
            return pane.getSearchCriteria();
        });
        // With Ignore case on, the compiled pattern itself ignores case, so "qu.ck" finds "QUICK".
        assertTrue(regex.getRegex().matcher("QUICK").find());
    }

    @Test
    void windowPositionIsSavedAndRestored() throws Exception {
        final Rectangle restored = onEdt(() -> {
            final JFrame frame = new JFrame();
            frame.setBounds(100, 50, 400, 300);
            // The bounds are saved under the key "test" and then overwritten, so the load has to
            // bring them back.
            GUI.saveWindowPosition(frame, "test");
            frame.setBounds(0, 0, 10, 10);
            GUI.loadWindowPosition(frame, "test", 0.5, 0.33, 10, 10);
            return frame.getBounds();
        });
        // A pixel of drift in each value is allowed.
        assertTrue(Math.abs(restored.x - 100) <= 1 && Math.abs(restored.y - 50) <= 1
                   && Math.abs(restored.width - 400) <= 1 && Math.abs(restored.height - 300) <= 1,
                   restored.toString());
    }
}
