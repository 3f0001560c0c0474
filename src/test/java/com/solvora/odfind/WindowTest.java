/*
 * Drives the ODFind window through the shared Swing helpers. Components are touched only inside
 * onEdt, and waitFor polls for anything the scan threads change. Main.main starts the window once
 * and later tests reuse it, so they also share the Password Manager and the passwords it
 * remembers: "tiger", entered in the first test, opens secret-aes.odt in the second. Result tabs
 * pile up in the same way, so the last test counts them first and reads each search's tab by its
 * index. A search goes through search, then scanned, then matches, which reads the rows through
 * shown.
 */
package com.solvora.odfind;

import static com.solvora.Swing.find;
import static com.solvora.Swing.onEdt;
import static com.solvora.Swing.waitFor;
import static com.solvora.Swing.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.solvora.Fixtures;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ODFind window as `java -jar odfind.jar` starts it. The Password Manager is one per run, so
 * the test that needs it unbuilt goes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

    /**
     * Each test method gets a fresh temporary directory, and search hands it to the window as the
     * directory to look in.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void freshSettings() throws Exception {
        // Clearing the package's preference node gives every test the default settings; the last
        // test then sets "search-all-parts" itself.
        Preferences.userNodeForPackage(Main.class).clear();
    }

    /**
     * Reads the model rather than the screen, in model order; String.valueOf turns a null element
     * into "null".
     */
    private static List<String> items(final ListModel<?> model) {
        final List<String> items = new ArrayList<String>();
        for (int i = 0; i < model.getSize(); i++)
            items.add(String.valueOf(model.getElementAt(i)));
        return items;
    }

    /** The window of the search editor; the classic window has the same title. */
    private static Window frame() {
        // The window is matched by the SearchEditor inside it, not by its title; a null result
        // lets started and waitFor treat it as "not there yet".
        for (final Window w : Window.getWindows()) {
            if (w.isShowing() && find(w, SearchEditor.class, e -> true) != null)
                return w;
        }
        return null;
    }

    /** The rows as the list shows them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<String> shown(final JList list) {
        // Each row is taken from the list's own renderer, so the text is what the user sees, not
        // the element's toString; the renderer must hand back a JLabel, or the cast fails.
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++)
            rows.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(
                list, list.getModel().getElementAt(i), i, false, false)).getText());
        return rows;
    }

    /** The window, started as `java -jar odfind.jar` starts it unless it already shows. */
    private static Window started() throws Exception {
        // Main.main runs only when no window shows, so after the first start every test gets the
        // same window.
        if (onEdt(WindowTest::frame) == null)
            Main.main(new String[0]);
        // The window can appear after main returns, so this polls until frame finds it.
        waitFor("the window", () -> frame() != null);
        return onEdt(WindowTest::frame);
    }

    /** Types the words and the directory and presses Search. */
    private void search(final Window frame, final String words) throws Exception {
        onEdt(() -> {
            // The ComboText holds a text field of its own, so the words field is the one text
            // field outside any ComboText.
            find(frame, JTextField.class, f -> SwingUtilities.getAncestorOfClass(ComboText.class, f) == null)
                .setText(words);
            // Adding the directory through ComboText.add also records it in the history that the
            // third test restores.
            find(frame, ComboText.class, c -> true).add(dir.toString());
            // doClick runs the button's action at once on the event thread; the scan itself goes
            // on elsewhere, which is why scanned and waitFor follow.
            find(frame, JButton.class, b -> "Search".equals(b.getText())).doClick();
            return null;
        });
    }

    /** Waits until the scan of the result tab with that index has ended. */
    private static void scanned(final Window frame, final int tab) throws Exception {
        waitFor("the end of the scan", () -> {
            final JTabbedPane pane = find(frame, JTabbedPane.class, t -> true);
            // The scan counts as ended when the tab exists and its status label starts with
            // "Finished" or "Waiting"; both count as an end, because a scan can end while an
            // encrypted document still waits.
            return pane.getTabCount() > tab && find(pane.getComponentAt(tab), JLabel.class,
                l -> l.getText().startsWith("Finished") || l.getText().startsWith("Waiting")) != null;
        });
    }

    /** The matches that the result tab with that index lists, sorted; on the event thread. */
    private static List<String> matches(final Window frame, final int tab) {
        // The tab is taken by index, not as the selected one, so results of an earlier search can
        // still be read.
        final JTabbedPane pane = find(frame, JTabbedPane.class, t -> true);
        // Sorting makes the result independent of the order in which the scan found the files.
        return shown(find(pane.getComponentAt(tab), JList.class, l -> true)).stream().sorted().toList();
    }

    @Test
    @Order(1)
    void passwordManagerShowsAsSoonAsADocumentWaits() throws Exception {
        final java.io.File file = Fixtures.copy("secret-aes.odt", dir);
        // The panel, walker and result component are built by hand, not by a search, so the add
        // below is what first builds the Password Manager and its window.
        final ResultsPanel results = onEdt(() -> new ResultsPanel(null));
        final TreeWalker walker = new TreeWalker(results);
        walker.setQuery("lazy", TreeWalker.QueryType.AUTO_DETECT, false);
        final ResultsPanel.ResultComponent r = onEdt(() -> results.new ResultComponent(walker));
        // The container is opened here so that its content.xml can be handed over as the part that
        // waits for a password.
        final com.solvora.odf.Container odf = new com.solvora.odf.Container(file);
        // The scan that found it has not ended, so nothing else shows the window.
        PasswordManager.getInstance().add(walker.new Inspector(r, true, false, false), r, file.toPath(),
                                          odf, odf.get("content.xml"));
        waitFor("the Password Manager", () -> window("ODFind Password Manager") != null);
        // The count label reads in the singular for one waiting file.
        waitFor("the waiting count", () -> find(window("ODFind Password Manager"), JLabel.class,
            l -> l.getText().equals("1 encrypted file awaiting a correct password")) != null);
        enterPassword("tiger");
        // No wait is needed: postActionEvent runs the field's listeners before onEdt returns, so
        // the count has already dropped.
        assertEquals(0, PasswordManager.getInstance().getWaitingCount());
    }

    /**
     * Fills the Password Manager's password field and fires its action as Enter would.
     */
    private static void enterPassword(final String text) throws Exception {
        onEdt(() -> {
            final JPasswordField password = find(window("ODFind Password Manager"), JPasswordField.class, p -> true);
            password.setText(text);
            password.postActionEvent();
            return null;
        });
    }

    @Test
    @Order(2)
    void searchListsMatchesAndThePasswordManagerUnlocksTheWaitingOnes() throws Exception {
        // The tree holds plain.odt and sub/secret-blowfish.odt, both checked below.
        Fixtures.tree(dir);
        final Window frame = started();
        // This is the size before any result tab shows; Close at the end must bring the window
        // back to it.
        final Dimension mini = onEdt(frame::getSize);

        search(frame, "brown");
        // The password entered before opens secret-aes.odt at once; secret-blowfish.odt waits.
        waitFor("the waiting document", () -> PasswordManager.getInstance().getWaitingCount() == 1);
        waitFor("the result tab", () -> find(frame, JList.class, l -> true) != null);
        final JList<?> list = onEdt(() -> find(frame, JList.class, l -> true));
        // Only plain.odt lists at first; the Blowfish document joins once it is unlocked.
        waitFor("the plain match", () -> items(list.getModel()).size() == 1);
        assertEquals("1 file matched:", onEdt(() -> find(frame, JLabel.class, l -> l.getText().endsWith("matched:")).getText()));

        enterPassword("lion");
        // "lion" opens secret-blowfish.odt, so the same list grows to two rows.
        waitFor("the unlocked match", () -> items(list.getModel()).size() == 2);
        // Rows show full paths; the plain match, found first, stays first.
        assertEquals(List.of(dir.resolve("plain.odt").toString(), dir.resolve("sub/secret-blowfish.odt").toString()),
                     onEdt(() -> shown(list)));
        assertEquals(0, PasswordManager.getInstance().getWaitingCount());

        // Show password shows it for a while; the label changes on the event thread alone.
        final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
        // The list is synchronized because the listener records the thread it runs on, while
        // waitFor reads the list from the test thread.
        onEdt(() -> {
            // The status label starting with "Finished" is the one that Show password rewrites.
            final JLabel feedback = find(frame, JLabel.class, l -> l.getText().startsWith("Finished"));
            feedback.addPropertyChangeListener("text", e -> changes.add(e.getNewValue() + " "
                + (SwingUtilities.isEventDispatchThread() ? "on" : "off") + " the event thread"));
            // Row 1 is the unlocked secret-blowfish.odt, the row that has a password to show.
            final Rectangle cell = list.getCellBounds(1, 1);
            // A right-button press flagged as a popup trigger opens the row's context menu.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                                              cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
            // The popup can live in a window of its own, so every window is searched and only a
            // showing item is clicked.
            for (final Window w : Window.getWindows()) {
                final JMenuItem show = find(w, JMenuItem.class, m -> m.getText().startsWith("Show password"));
                if (show != null && show.isShowing())
                    show.doClick();
            }
            return null;
        });
        waitFor("the password to go again", () -> changes.size() == 3);
        // Three changes are expected: the label is cleared, then shows "lion", then is cleared
        // again, each on the event thread.
        assertEquals(List.of(" on the event thread", "lion on the event thread", " on the event thread"), changes);

        onEdt(() -> {
            // Close removes the result tab, after which the window must return to the size it had
            // before the search.
            find(frame, JButton.class, b -> "Close".equals(b.getText())).doClick();
            return null;
        });
        assertEquals(mini, onEdt(frame::getSize));
    }

    @Test
    @Order(3)
    void blankLookWhereIsSelectedAndTheDirectoryHistoryComesBack() throws Exception {
        // An empty model still gives "" as the selection, not null.
        final ComboText fresh = onEdt(() -> new ComboText(new DefaultComboBoxModel<String>()));
        assertEquals("", fresh.getSelectedItem());

        // Built without a window; shutdown stores the directory history, and the next SearchEditor
        // reads it back.
        final SearchEditor before = onEdt(() -> new SearchEditor(null, null));
        onEdt(() -> {
            final ComboText root = find(before, ComboText.class, c -> true);
            root.add("/a");
            root.add("/b");
            before.shutdown();
            return null;
        });
        final ComboText restored = onEdt(() -> find(new SearchEditor(null, null), ComboText.class, c -> true));
        // The blank entry stays first, then the newest directory first: "/b" was added after "/a".
        assertEquals(List.of("", "/b", "/a"), items(restored.getModel()));
        assertEquals("/b", restored.getSelectedItem());

        // Clearing a new entry drops it alone, though Enter and focus loss both report the clearing.
        onEdt(() -> {
            // Adding "/c" and then clearing it twice, once for Enter and once for focus loss, must
            // remove "/c" alone and leave "/b" and "/a" in place.
            restored.add("/c");
            restored.add("");
            restored.add("");
            return null;
        });
        assertEquals(List.of("", "/b", "/a"), items(restored.getModel()));

        // Entries past the remembered count (10) are coloured apart from the others.
        final JList<String> popup = new JList<String>();
        final java.awt.Color listBackground = popup.getBackground();
        // Index 0 is the blank entry, so index 10 is the tenth directory, the last one remembered,
        // and index 11 is the first one past the count.
        final java.awt.Color kept = onEdt(() -> restored.getRenderer()
            .getListCellRendererComponent(popup, "/b", 10, false, false).getBackground());
        final java.awt.Color dropped = onEdt(() -> restored.getRenderer()
            .getListCellRendererComponent(popup, "/z", 11, false, false).getBackground());
        assertNotEquals(kept, dropped);
        // The renderer colours only its own component; the list's background must stay as it was.
        assertEquals(listBackground, popup.getBackground());
    }

    @Test
    @Order(4)
    void searchAllPartsFindsHeadersAndTitlesAlsoInEncryptedDocuments() throws Exception {
        final String plain = Fixtures.copy("header-title.odt", dir).toString();
        final String secret = Fixtures.copy("secret-header-title.odt", dir).toString();
        final Window frame = started();
        // The window is reused, so tabs already there are counted and each new search's tab is
        // expected at the next index.
        final int tabs = onEdt(() -> find(frame, JTabbedPane.class, t -> true).getTabCount());
        // The option is set after the window is up; the last search shows that it is read at each
        // search.
        Preferences.userNodeForPackage(Main.class).putBoolean("search-all-parts", true);

        // The header stands in styles.xml; the encrypted document waits for its password.
        search(frame, "Falcon");
        scanned(frame, tabs);
        // The header of header-title.odt is found only because all parts are searched.
        waitFor("the plain match", () -> matches(frame, tabs).equals(List.of(plain)));
        waitFor("the waiting document", () -> PasswordManager.getInstance().getWaitingCount() == 1);
        enterPassword("kite5");
        // Once "kite5" is entered, the encrypted copy joins the same tab.
        waitFor("the unlocked match", () -> matches(frame, tabs).equals(List.of(plain, secret)));

        // The title stands in meta.xml; the known password opens the encrypted document at once.
        search(frame, "Heron");
        scanned(frame, tabs + 1);
        // The password is remembered from the first search, so both match without waiting.
        waitFor("both matches", () -> matches(frame, tabs + 1).equals(List.of(plain, secret)));

        Preferences.userNodeForPackage(Main.class).putBoolean("search-all-parts", false);
        search(frame, "Heron");
        scanned(frame, tabs + 2);
        // With the option off, the words stand only in the header and title, so the new tab lists
        // nothing; scanned has already seen the scan end.
        assertEquals(List.of(), onEdt(() -> matches(frame, tabs + 2)));
    }
}
