package com.solvora.odfind.gui;

import com.solvora.swing.Form;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows the directory and file being scanned and how many passwords are remembered. The Scanner
 * calls it from its own thread, so the labels are changed on the event thread.
 */
class StatusPane extends Form
	{
	StatusPane() {
			this.addRow(new JLabel("Directory"), this.directory, 0.0);
			this.addRow(new JLabel("File"),      this.file,      0.0);
			this.addRow(new JLabel("Passwords"), this.passwords, 0.0);
		}


	/**
	 * null clears the label.
	 */
	void setDirectory(final File directory) {
		show(this.directory, directory == null ? null : directory.toString());
		}


	void setFile(final File file) {
		show(this.file, file == null ? null : file.getName());
		}


	void passwordsRemembered(final int count) {
		show(this.passwords, count + " remembered");
		}


	private static void show(final JLabel label, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A blank keeps the row at its height.
				label.setText(text == null ? " " : text);
				}
			});
		}

	private final JLabel directory = new JLabel(" ");
	private final JLabel file      = new JLabel(" ");
	private final JLabel passwords = new JLabel("none remembered");
	}
