package com.solvora.odfind.gui;

import com.solvora.odfind.SearchCriteria;
import com.solvora.swing.Form;

import java.awt.GridLayout;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The search words and word options pane of the user interface.
 */
class SearchPane extends Form
	{
	/**
	 * Enter in the words field is reported to the GUI, which starts the search.
	 */
	SearchPane(final GUI gui) {
			final JPanel options = new JPanel(new GridLayout(0, 1));
			options.add(this.ignoreCase = new JCheckBox("Ignore case"));
			options.add(this.regex      = new JCheckBox("Regular expression"));
			this.ignoreCase.setMnemonic('i');
			this.regex     .setMnemonic('g');
			JLabel w;
			this.addRow(w = new JLabel("Words"), this.words = new JTextField(""), 0.0);
			this.addRow(Form.alignTop(new JLabel("Options")), options, 0.0);
			this.words.setFocusAccelerator('w');
			w    .setDisplayedMnemonic('w');
			w    .setToolTipText("<html>The words that a document must all contain,<br>separated by spaces, or a regular expression.");
			this.ignoreCase.setToolTipText("<html>Match upper and lower case alike.");
			this.regex     .setToolTipText("<html>Take the words as one regular expression;<br>one that does not compile is taken as words.");
			this.words.addActionListener(gui);
		}


	boolean isStartSearchComponent(final Object source) {
		return source == this.words;
		}


	/**
	 * No words, case and regular expression off: as the pane starts.
	 */
	void reset() {
		this.words     .setText("");
		this.ignoreCase.setSelected(false);
		this.regex     .setSelected(false);
		}


	/**
	 * The words are split on white space. A regular expression that does not compile is taken as
	 * literal words.
	 */
	SearchCriteria getSearchCriteria() {
		final String text = this.words.getText().trim();
		final boolean ignore = this.ignoreCase.isSelected();
		Pattern pattern = null;
		if (this.regex.isSelected()) {
			try {
				pattern = Pattern.compile(text, ignore ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
			} catch (PatternSyntaxException x) {
				}
			}
		return new SearchCriteria(text.isEmpty() ? new String[0] : text.split("\\s+"), pattern, ignore);
		}

	private final JTextField words;
	private final JCheckBox ignoreCase;
	private final JCheckBox regex;
	}
