/*
 * Provides the form part where the user picks the directory to search, either by typing or through
 * a browse button that opens a directory-only chooser, plus two check boxes for recursion and
 * hidden files. GUI reads getDirectory, searchRecursively and searchHidden each time a search is
 * queued, and calls reset to restore the starting state: the working directory, recursion on and
 * hidden files off.
 */
package com.solvora.odfind.gui;

import com.solvora.swing.Form;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The search directory and search options pane of the user interface.
 */
class PathsPane extends Form implements ActionListener
	{
	/**
	 * Construct the user interface panel.
	 */
	PathsPane() {
					//
					// Construct
			final JPanel options = new JPanel(new GridLayout(0, 1));
			options.add(this.recurse = new JCheckBox("Search subdirectories recursively"));
			options.add(this.hidden   = new JCheckBox("Search hidden directories and files"));
			this.recurse     .setMnemonic('u');
			this.hidden      .setMnemonic('h');
			// Index 7 of "Search hidden…" is the h of "hidden"; without this the underline would
			// go under the h at index 5 in "Search".
			this.hidden      .setDisplayedMnemonicIndex(7);
					//
					// Assemble
			JLabel d;
			// The browse button getDir sits at the end of the directory row, and this pane's
			// actionPerformed is its only listener.
			this.addRow(d = new JLabel("Directory"), this.directory = new JTextField(""), this.getDir, 0.0);
			this.addRow(Form.alignTop(new JLabel("Options")), options, 0.0);
					//
					// Configure
			this.directory.setText(System.getProperty("user.dir"));
			this.directory.setDragEnabled(true);
			this.recurse  .setSelected(true);
			// The field's focus accelerator and the label's displayed mnemonic both use 'd', so
			// the shortcut the label shows moves focus straight to the text field.
			this.directory.setFocusAccelerator('d');
			d    .setDisplayedMnemonic('d');
			d    .setToolTipText("<html>The name of a directory whose file contents are to be searched.<br>If you do not enter a name then the current working directory is<br>searched which may not be what you expect, so it's best to give<br>a specific name.");
			this.recurse  .setToolTipText("<html>Recursively search subdirectories, too.");
			this.hidden   .setToolTipText("<html>Searches hidden files, too; and, if recursive searching<br>is enabled, recurses into hidden subdirectories, too.");
			this.chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			this.chooser.setFileHidingEnabled(false);
			this.chooser.setDragEnabled(true);
			this.chooser.setDialogTitle("Select search directory");
			this.chooser.setApproveButtonText("Select");
			this.chooser.setApproveButtonToolTipText("Select the current directory");
			this.chooser.setMultiSelectionEnabled(false);
			this.getDir.addActionListener(this);
		}

	
	File getDirectory() {
		// Wraps whatever text has been typed; the directory is not checked for existence or
		// validity here.
		return new File(this.directory.getText());
		}


	void setDirectory(final File directory) {
		// The argument must not be null, since toString() is called on it.
		this.directory.setText(directory.toString());
		}
	
	
	/**
	 * The current directory, recursive, not hidden: as the pane starts.
	 */
	void reset() {
		setDirectory(new File(System.getProperty("user.dir")));
		this.recurse.setSelected(true);
		this.hidden .setSelected(false);
		}


	boolean searchRecursively() {
		return this.recurse.isSelected();
		}
	
	
	boolean searchHidden() {
		return this.hidden.isSelected();
		}
	
	
	@Override
	public void setEnabled(final boolean isEnabled) {
		super.setEnabled(isEnabled);
		this.directory.setEnabled(isEnabled);
		this.recurse  .setEnabled(isEnabled);
		this.hidden   .setEnabled(isEnabled);
		}


	@Override
	public void actionPerformed(final ActionEvent e) {
		// The chooser dialog is anchored to the text field. Cancelling or closing the chooser
		// leaves the typed directory as it was.
		final int returnVal = this.chooser.showOpenDialog(this.directory);
		if (returnVal == JFileChooser.APPROVE_OPTION)
			this.directory.setText(this.chooser.getSelectedFile().toString());
		}

	private final JTextField directory;
	private final JCheckBox recurse;
	private final JCheckBox hidden;
	/**
	 * One chooser instance is reused, so each browse opens in the directory it showed last time
	 * rather than always starting from the working directory.
	 */
	private final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
	private final JButton getDir = new JButton("\u2026",
		Icon.get("documents")
		);
	}
