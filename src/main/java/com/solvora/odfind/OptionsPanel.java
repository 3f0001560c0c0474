/*
 * Builds the options form that sits inside a dialog: five search checkboxes and a count of
 * directories to remember, each filled from Settings with a default used when no value is stored.
 * Save writes every control back under the same key it was read from and then hides the dialog.
 * Cancel and the Escape key only hide it, so any edits are dropped. The dialog is passed in and is
 * only shown or hidden by its owner and this panel, never created or disposed here.
 */
package com.solvora.odfind;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class OptionsPanel extends JPanel {
    OptionsPanel(JDialog dialog) {
        super(new BorderLayout());
        // The text area is read-only, wraps at word boundaries and is not opaque, so it takes the
        // panel's background and reads like a multi-line label.
        JTextArea intro = new JTextArea();
        intro.setEditable(false);
        intro.setLineWrap(true);
        intro.setWrapStyleWord(true);
        intro.setText("These options are applied when ODFind starts up the next time. "
                + "None of these options affect the command line version of ODFind.");
        intro.setOpaque(false);

        Form form = new Form();
        JCheckBox optCaseSensitive = new JCheckBox("Case sensitive", Settings.get("search-case-sensitive", false));
        JCheckBox optRecursive = new JCheckBox("Recursive search", Settings.get("search-recursive", true));
        JCheckBox optFollowSymlinks
                = new JCheckBox("Follow links", Settings.get("search-follow-symlinks", false));
        JCheckBox optSearchRawXML = new JCheckBox("Search raw XML", Settings.get("search-raw-xml", false));
        JCheckBox optSearchAllParts = new JCheckBox("Search all parts", Settings.get("search-all-parts", false));
        // The field holds an Integer value, so commitEdit later parses the typed text into a
        // number and getValue returns a Number; with no stored value it starts at 10.
        JFormattedTextField optRememberDirs = new JFormattedTextField(Integer.valueOf(
                Settings.get("directory-count-to-remember", 10)));
        form.add(optCaseSensitive);
        form.add(optRecursive);
        form.add(optFollowSymlinks);
        form.add(optSearchRawXML);
        form.add(optSearchAllParts);
        final JLabel rememberLabel;
        // The label is kept in a variable so that its mnemonic can be tied to the count field
        // further down.
        form.add(rememberLabel = new JLabel("Remember", SwingConstants.TRAILING), optRememberDirs,
                new JLabel("directories"));

        // A single-row GridLayout with any number of columns gives both buttons the same width
        // with a 2-pixel gap, and the right-aligned FlowLayout around it keeps them at that size
        // instead of stretching them across the dialog.
        JPanel buttons = new JPanel(new GridLayout(1, 0, 2, 0));
        final JButton accept, cancel;
        buttons.add(accept = new JButton("Save", Icons.get("accept")));
        buttons.add(cancel = new JButton("Cancel", Icons.get("cancel")));
        JPanel cmds = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        cmds.add(buttons);

        add(intro, BorderLayout.NORTH);
        add(form, BorderLayout.CENTER);
        add(cmds, BorderLayout.SOUTH);

        // The mnemonic keys C, R, F, W, A, M, S and N are all different within the dialog.
        optCaseSensitive.setMnemonic(KeyEvent.VK_C);
        optRecursive.setMnemonic(KeyEvent.VK_R);
        optFollowSymlinks.setMnemonic(KeyEvent.VK_F);
        optSearchRawXML.setMnemonic(KeyEvent.VK_W);
        optSearchAllParts.setMnemonic(KeyEvent.VK_A);
        rememberLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        // With the label bound to the field, pressing Alt+M moves focus into the count field.
        rememberLabel.setLabelFor(optRememberDirs);
        accept.setMnemonic(KeyEvent.VK_S);
        cancel.setMnemonic(KeyEvent.VK_N);

        accept.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each key here must match the key it was read from above, or the next opening of
                // the panel would show the default instead.
                Settings.put("search-case-sensitive", optCaseSensitive.isSelected());
                Settings.put("search-recursive", optRecursive.isSelected());
                Settings.put("search-follow-symlinks", optFollowSymlinks.isSelected());
                Settings.put("search-raw-xml", optSearchRawXML.isSelected());
                Settings.put("search-all-parts", optSearchAllParts.isSelected());
                try {
                    // The field's own format reads the text, so "1,000" as it shows it saves 1000.
                    // Negative counts are stored as 0, so "-5" saves 0. Text that does not parse
                    // leaves the stored count unchanged, and the checkbox values are still saved.
                    optRememberDirs.commitEdit();
                    int remember = ((Number) optRememberDirs.getValue()).intValue();
                    Settings.put("directory-count-to-remember", Math.max(0, remember));
                } catch (Exception x) {}

                // The dialog is only hidden, not disposed, and it closes even when the count text
                // failed to parse.
                dialog.setVisible(false);
            }
        });
        ActionListener cancelListener;
        cancel.addActionListener(cancelListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever component in the dialog has focus, and
        // it runs the same listener as the Cancel button.
        registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                WHEN_IN_FOCUSED_WINDOW);
    }
}
