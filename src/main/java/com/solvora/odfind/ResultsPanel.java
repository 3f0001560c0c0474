/*
 * Shows search results as closable tabs, one ResultComponent per search, each listing the matching
 * files found while a TreeWalker scans. addSearchPanel creates a tab and returns its component.
 * The component's scanning, matches and done methods then report the directory being scanned, each
 * hit with its optional password, and the end of the scan. Hits reach the list model through
 * SwingWorker.process, so the list changes on the event dispatch thread. Each row offers open,
 * edit, print, a brief password display, and hiding, which Reveal all undoes. Closing the last tab
 * returns the GUI to its smaller size, and the password manager pops up by itself only once for
 * all tabs.
 */
package com.solvora.odfind;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

/**
 * This class manages a {@link JTabbedPane} holding one {@link ResultComponent} per search. When all tabs are closed,
 * the {@link GUI} is resized to its pre-results size.
 */
public class ResultsPanel
extends JPanel {
	/**
	 * The tabs start hidden, so an empty panel shows nothing until the first addSearchPanel makes
	 * them visible.
	 */
	public ResultsPanel(final GUI gui) {
		super(new BorderLayout());
		this.gui = gui;
		tabs = new JTabbedPane();
		tabs.setVisible(false);
		add(tabs, BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * @return The search panel into which to report results.
	 */
	public ResultComponent addSearchPanel(final TreeWalker walker, final String[] queries) {
		// queries must hold at least one element, because queries[0] titles the tab. The tab pane
		// is shown and the GUI enlarged before the tab is added.
		tabs.setVisible(true);
		gui.setSizedForResults(true);

		final ResultComponent r = new ResultComponent(walker);
		// The close button is tied to this tab pane and component, and its listener reads both
		// back from the event source.
		final JButton close = TabTitle.createCloseButton(tabs, r);
		close.setToolTipText("Close this tab");
		close.addActionListener(new ActionListener() {
			@Override public void actionPerformed(final ActionEvent e) {
				final TabTitle.CloseButton close = (TabTitle.CloseButton) e.getSource();
				final JTabbedPane tabs = close.getTabs();
				final ResultComponent r = (ResultComponent) close.getComponent();
				// done() stops the walker if the scan is still running and sets the final feedback
				// text before the tab is removed.
				r.done();
				tabs.remove(r);
				// The GUI shrinks back only when the last tab closes; while other tabs remain, its
				// size stays.
				if (tabs.getTabCount() == 0) {
					gui.setSizedForResults(false);
				}
			}
		});

		// Compose the tab tooltip listing all queries
		final StringBuilder sb = new StringBuilder();
		// The tooltip is HTML with one bold line per query. Queries are escaped so that their text
		// is not read as markup, for example "a<b" becomes "<b>a&lt;b</b>".
		sb.append("<html>");
		for (int i = 0; i < queries.length; ++i) {
			if (i > 0) {
				sb.append("<br>");
			}
			sb.append("<b>" + entityEscape(queries[i]) + "</b>");
		}

		// The title is null because the TabTitle set below draws it. The new tab is appended, so
		// its index is the count minus one.
		tabs.addTab(null, r);
		final int index = tabs.getTabCount() - 1;
		// Only the first query is shown, with an ellipsis when there are more; for example ["foo",
		// "bar"] gives "foo …", while the tooltip lists both.
		final TabTitle tabTitle = new TabTitle(queries[0] + (queries.length > 1 ?" \u2026" :""),
		                                       Icons.get("search-result"),
		                                       close);
		tabs.setTabComponentAt(index, tabTitle);
		tabs.setToolTipTextAt(index, sb.toString());
		// Selecting the new tab brings the newest search to the front.
		tabs.setSelectedIndex(tabs.getTabCount() - 1);

		return r;
	}

	/**
	 * Holds one search's results: the match count on top, the matching files in the middle, and at
	 * the bottom a feedback line with Stop and Close buttons. It changes through scanning,
	 * matches, done and refreshWaiting, and through the popup menu on the list rows.
	 */
	class ResultComponent
	extends JPanel {
		public ResultComponent(final TreeWalker walker) {
			super(new BorderLayout());
			this.walker = walker;

			// One row with any number of columns and a 2 pixel gap, so Stop and Close get equal
			// widths.
			final JPanel b = new JPanel(new GridLayout(1, 0, 2, 0));
			b.add(stopButton = new JButton("Stop", Icons.get("stop")));
			b.add(closeButton = new JButton("Close", Icons.get("close")));
			stopButton.setMnemonic(KeyEvent.VK_T);
			closeButton.setMnemonic(KeyEvent.VK_O);

			final JPanel c = new JPanel(new BorderLayout());
			c.add(feedback = new JLabel(""), BorderLayout.CENTER);
			c.add(b, BorderLayout.EAST);
			c.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
			// The default font is saved before the label is shrunk to 10 point SansSerif for
			// progress text; done() restores it.
			originalFeedbackFont = feedback.getFont();
			feedback.setFont(new Font("SansSerif", Font.PLAIN, 10));
			feedback.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			// The label reacts only while the password manager has documents waiting: hovering
			// tints it, and clicking opens the manager.
			feedback.addMouseListener(new MouseListener() {
				@Override public void mouseEntered(final MouseEvent e) {
					final PasswordManager pwMan = PasswordManager.getInstance();
					if (pwMan.getWaitingCount() > 0) {
						// Saving the background also marks the tint as applied; mouseExited
						// restores the color only when this is set, then clears it.
						plainFeedbackBgColor = feedback.getBackground();
						feedback.setOpaque(true);
						feedback.setBackground(hintFeedbackBgColor);
					}
				}
				@Override public void mouseExited(final MouseEvent e) {
					if (plainFeedbackBgColor != null) {
						feedback.setBackground(plainFeedbackBgColor);
						feedback.setOpaque(false);
						plainFeedbackBgColor = null;
					}
				}
				@Override public void mouseClicked(final MouseEvent e) {
					final PasswordManager pwMan = PasswordManager.getInstance();
					if (pwMan.getWaitingCount() > 0) {
						pwMan.setVisible(true);
					}
				}
				@Override public void mousePressed(final MouseEvent e) {}
				@Override public void mouseReleased(final MouseEvent e) {}
			});

			info = new JLabel("0 files matched");
			info.setBorder(BorderFactory.createEmptyBorder(4, 6, 2, 0));

			matchingFiles = new JList<>(new DefaultListModel<Item>());
			matchingFiles.setCellRenderer(new ItemRenderer());
			matchingFiles.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			// A popup trigger is checked on click, press and release, because platforms signal it
			// on different events. locationToIndex gives the nearest row, so only an empty list
			// yields -1 and a null item.
			matchingFiles.addMouseListener(new MouseListener() {
				@Override public void mouseEntered(final MouseEvent e) {}
				@Override public void mouseExited(final MouseEvent e) {}
				@SuppressWarnings("unchecked")
				@Override public void mouseClicked(final MouseEvent e) {
					final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
					final int index = matchingFiles.locationToIndex(e.getPoint());
					final Item cur = (index < 0 ?null :model.getElementAt(index));
					if (e.isPopupTrigger()) {
						doPopup(e, cur);
					}
					else if (e.getClickCount() == 2 && cur != null) {
						final Path file = cur.getFile();
						final Desktop desktop = Desktop.getDesktop();
						new SwingWorker<Void, Void>() {
							@Override public Void doInBackground() {
								try {
									desktop.open(file.toFile());
								}
								catch (final Exception x) {
									System.err.println("Tried but failed to open the file");
									x.printStackTrace(System.err);
								}
								return null;
							}
						}.execute();
					}
				}
				@SuppressWarnings("unchecked")
				@Override public void mousePressed(final MouseEvent e) {
					final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
					final int index = matchingFiles.locationToIndex(e.getPoint());
					final Item cur = (index < 0 ?null :model.getElementAt(index));
					if (e.isPopupTrigger()) {
						doPopup(e, cur);
					}
				}
				@SuppressWarnings("unchecked")
				@Override public void mouseReleased(final MouseEvent e) {
					final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
					final int index = matchingFiles.locationToIndex(e.getPoint());
					final Item cur = (index < 0 ?null :model.getElementAt(index));
					if (e.isPopupTrigger()) {
						doPopup(e, cur);
					}
				}
			});

			add(info, BorderLayout.NORTH);
			add(new JScrollPane(matchingFiles), BorderLayout.CENTER);
			add(c, BorderLayout.SOUTH);

			// Setting stopped makes done() report the scan as canceled. Disabling Stop tells
			// done() and refreshWaiting that the scan is no longer running.
			stopButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					stopped = true;
					walker.stop();
					stopButton.setEnabled(false);
				}
			});
			// Close does what Stop does, then removes the selected tab and shrinks the GUI when it
			// was the last one, as the tab's own close button does.
			closeButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(final ActionEvent e) {
					stopped = true;
					walker.stop();
					stopButton.setEnabled(false);
					closeButton.setEnabled(false);
					final ResultComponent r = (ResultComponent) tabs.getSelectedComponent();
					r.done();
					tabs.remove(r);
					if (tabs.getTabCount() == 0) {
						gui.setSizedForResults(false);
					}
				}
			});
		}

		@SuppressWarnings("unchecked")
		private void doPopup(final MouseEvent e, final Item item) {
			final Desktop desktop = Desktop.getDesktop();

			feedback.setText("");

			// item is null when the list is empty; then the row actions are disabled and only
			// Reveal all can be enabled.
			popupTarget = item;
			if (popupMenu == null) {
				popupMenuOpen = new JMenuItem("Open \u2026");
				popupMenuEdit = new JMenuItem("Edit \u2026");
				popupMenuPrint = new JMenuItem("Print \u2026");
				popupMenuPwd = new JMenuItem("Show password \u2026");
				popupMenuHide = new JMenuItem("Hide");
				popupMenuRevealAll = new JMenuItem("Reveal all");
				popupMenuOpen.addActionListener(new ActionListener() {
					@Override public void actionPerformed(final ActionEvent e) {
						// popupTarget is read when the item is chosen, so it is the row the menu
						// was last shown for.
						final Path file = popupTarget.getFile();
						new SwingWorker<Void, Void>() {
							@Override public Void doInBackground() {
								try {
									desktop.open(file.toFile());
								}
								catch (final Exception x) {
									System.err.println("Supposedly OPEN is supported but the operation FAILED!");
									x.printStackTrace(System.err);
								}
								return null;
							}
						}.execute();
					}
				});
				popupMenuEdit.addActionListener(new ActionListener() {
					@Override public void actionPerformed(final ActionEvent e) {
						final Path file = popupTarget.getFile();
						new SwingWorker<Void, Void>() {
							@Override public Void doInBackground() {
								try {
									desktop.edit(file.toFile());
								}
								catch (final Exception x) {
									System.err.println("Supposedly EDIT is supported but the operation FAILED!");
									x.printStackTrace(System.err);
								}
								return null;
							}
						}.execute();
					}
				});
				popupMenuPrint.addActionListener(new ActionListener() {
					@Override public void actionPerformed(final ActionEvent e) {
						final Path file = popupTarget.getFile();
						new SwingWorker<Void, Void>() {
							@Override public Void doInBackground() {
								try {
									desktop.print(file.toFile());
								}
								catch (final Exception x) {
									System.err.println("Supposedly PRINT is supported but the operation FAILED!");
									System.err.println("Tried but failed to open the file");
									x.printStackTrace(System.err);
								}
								return null;
							}
						}.execute();
					}
				});
				popupMenuPwd.addActionListener(new ActionListener() {
					@Override public void actionPerformed(final ActionEvent e) {
						// The label's colors and opacity are saved here and restored after 1500
						// ms, in done() on the event thread. This way the password is shown only
						// briefly, in gray on gray.
						final Color feedbackFG = feedback.getForeground();
						final Color feedbackBG = feedback.getBackground();
						final boolean isOpaque = feedback.isOpaque();
						feedback.setOpaque(true);
						feedback.setForeground(new Color(125, 126, 126));
						feedback.setBackground(new Color(155, 155, 155));
						feedback.setText(popupTarget.getPassword());
						new SwingWorker<Void, Void>() {
							@Override public Void doInBackground() {
								try {
									Thread.sleep(1500);
								}
								catch (final InterruptedException x) {}
								return null;
							}
							@Override protected void done() {
								feedback.setForeground(feedbackFG);
								feedback.setBackground(feedbackBG);
								feedback.setOpaque(isOpaque);
								feedback.setText("");
							}
						}.execute();
					}
				});
				popupMenuHide.addActionListener(new ActionListener() {
					@SuppressWarnings("synthetic-access")
					@Override public void actionPerformed(final ActionEvent e) {
						final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
						// Only the first Hide copies the full list, so Reveal all restores every
						// row hidden since then; later Hides reuse that copy.
						if (allMatchingFiles == null) {
							allMatchingFiles = new ArrayList<>();
							final int size = model.size();
							for (int i = 0; i < size; ++i) {
								allMatchingFiles.add(model.getElementAt(i));
							}
						}
						// The removal runs in process(), which executes on the event dispatch
						// thread, so the list model is changed only there. The target is read
						// here, before a later popup can change it.
						final Item target = popupTarget;
						new SwingWorker<Void, Item>() {
							@Override
							public void process(final List<Item> items) {
								for (final Item item : items) {
									model.removeElement(item);
								}
							}
							@Override public Void doInBackground() {
								publish(target);
								return null;
							}
						}.execute();
					}
				});
				popupMenuRevealAll.addActionListener(new ActionListener() {
					@SuppressWarnings("synthetic-access")
					@Override public void actionPerformed(final ActionEvent e) {
						if (allMatchingFiles != null) {
							final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
							// The copy is taken and dropped here on the event thread; dropping it
							// disables Reveal all on the next popup, until another Hide takes a new
							// one.
							final List<Item> hidden = allMatchingFiles;
							allMatchingFiles = null;
							// The first process batch clears the model before adding, so the rows
							// are replaced by the snapshot rather than appended; later batches
							// only add.
							new SwingWorker<Void, Item>() {
								boolean needsClearing = true;
								@Override
								public void process(final List<Item> items) {
									if (needsClearing) {
										model.removeAllElements();
										needsClearing = false;
									}
									for (final Item item : items) {
										model.addElement(item);
									}
								}
								@Override public Void doInBackground() {
									for (final Item item : hidden) {
										publish(item);
									}
									return null;
								}
							}.execute();
						}
					}
				});
				popupMenu = new JPopupMenu();
				popupMenu.add(popupMenuOpen);
				popupMenu.add(popupMenuEdit);
				popupMenu.add(popupMenuPrint);
				popupMenu.addSeparator();
				popupMenu.add(popupMenuPwd);
				popupMenu.addSeparator();
				popupMenu.add(popupMenuHide);
				popupMenu.add(popupMenuRevealAll);
			}
			// Without a row, every row action is disabled; Reveal all is set below whether or not
			// a row was hit.
			if (popupTarget == null) {
				popupMenuOpen.setEnabled(false);
				popupMenuEdit.setEnabled(false);
				popupMenuPrint.setEnabled(false);
				popupMenuPwd.setEnabled(false);
				popupMenuHide.setEnabled(false);
			}
			else {
				popupMenuOpen.setEnabled(true);
				popupMenuHide.setEnabled(true);
				// Open is enabled for any row, while Edit and Print are enabled only when the
				// platform Desktop supports those actions.
				if (!desktop.isSupported(Desktop.Action.EDIT)) {
					popupMenuEdit.setEnabled(false);
					popupMenuEdit.setToolTipText("Unsupported operation");
				}
				else {
					popupMenuEdit.setEnabled(true);
				}
				if (!desktop.isSupported(Desktop.Action.PRINT)) {
					popupMenuPrint.setEnabled(false);
					popupMenuPrint.setToolTipText("Unsupported operation");
				}
				else {
					popupMenuPrint.setEnabled(true);
				}
				// Show password is offered only for encrypted items, which are those with a
				// non-null password.
				if (item.isEncrypted()) {
					popupMenuPwd.setEnabled(true);
				}
				else {
					popupMenuPwd.setEnabled(false);
				}
			}
			// Reveal all stays enabled only while a Hide snapshot exists.
			popupMenuRevealAll.setEnabled(allMatchingFiles != null);
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * Pairs a matching file with the password that opened it; a null password marks the file
		 * as not encrypted. Both fields are final.
		 */
		private class Item {
			Item(final Path file, final String password) {
				this.file = file;
				this.password = password;
			}
			/** @return The full path to the matching file. */
			Path getFile() { return file; }
			/** @return A flag denoting whether or not this document required a password, false for non-encrypted. */
			boolean isEncrypted() { return password != null; }
			/** @return The password required to open the document, or null for non-encrypted. */
			String getPassword() { return password; }
			private final Path file;
			private final String password;
		}

		/**
		 * One label paints every row, so each call sets the icon, text, colors and border again;
		 * otherwise a row would keep values from the row painted before it.
		 */
		private class ItemRenderer
		extends JLabel
		implements ListCellRenderer<Item> {
			ItemRenderer() { setOpaque(true); }

			@Override
			public Component getListCellRendererComponent(final JList<? extends Item> list,
			                                              final Item item,
			                                              final int rowIndex,
			                                              final boolean isSelected,
			                                              final boolean hasFocus) {
				setIcon(item.isEncrypted() ? lockedIcon :plainIcon);
				setText(item.getFile().toString());
				if (isSelected) {
					final Color fg;
					final Color bg;
					if (hasFocus) {
						// The focus colors are derived once from the list's selection colors and
						// then cached. For example, a white foreground averages 255 and a
						// (0,0,255) background averages 85, so the foreground is brightened and
						// the background darkened, widening the contrast.
						if (focusFG == null) {
							// Create colors based on the list's selection colors
							final Color selectionFG = list.getSelectionForeground();
							final Color selectionBG = list.getSelectionBackground();
							final int avgFG = (selectionFG.getRed() + selectionFG.getGreen()+ selectionFG.getBlue()) / 3;
							final int avgBG = (selectionBG.getRed() + selectionBG.getGreen()+ selectionBG.getBlue()) / 3;
							if (avgFG > avgBG) {
								focusFG = selectionFG.brighter();
								focusBG = selectionBG.darker();
							}
							else {
								focusFG = selectionFG.darker();
								focusBG = selectionBG.brighter();
							}
						}
						fg = focusFG;
						bg = focusBG;
					}
					else {
						fg = list.getSelectionForeground();
						bg = list.getSelectionBackground();
					}
					// Apply the selected color
					setForeground(fg);
					setBackground(bg);
				}
				else if (rowIndex % 2 == 0) {
					// Row colors: Even!
					setForeground(Color.black);
					setBackground(evenRowColor);
				}
				else {
					// Row colors: Odd!
					setForeground(Color.black);
					setBackground(oddRowColor);
				}
				// Create the border to suite
				setBorder(hasFocus ?focusedBorder :unfocusedBorder);
				// Return ourselves
				return this;
			}

			/**
			 * The focused cell gets a 1 pixel black line, and the other cells get a 1 pixel empty
			 * border of the same size, so the text does not shift when focus moves.
			 */
			private final Border unfocusedBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			private final Border focusedBorder = BorderFactory.createLineBorder(Color.black, 1);
			private final Color evenRowColor = new Color(220, 230, 240);
			private final Color oddRowColor = new Color(255, 255, 255);

			private Color focusFG;
			private Color focusBG;
			private final ImageIcon lockedIcon = Icons.get("locked");
			private final ImageIcon plainIcon = Icons.get("plain");
		}

		/**
		 * Only the first directory reported is kept, for done()'s messages, while each call shows
		 * the current directory in the feedback line.
		 */
		void scanning(final Path directory) {
			if (first == null) {
				first = directory;
			}
			feedback.setText(directory.toString());
		}

		/**
		 * The item is published from a background thread; process then runs on the event thread,
		 * adds it and updates the count. For example, after three matches the label reads "3 files
		 * matched:", and after one it reads "1 file matched:".
		 */
		synchronized void matches(final Path file, final String password) {
			new SwingWorker<Void, Item>() {
				@SuppressWarnings("unchecked")
				@Override
				public void process(final List<Item> items) {
					for (final Item item : items) {
						final DefaultListModel<Item> model = (DefaultListModel<Item>) matchingFiles.getModel();
						model.addElement(item);
						final int count = model.size();
						info.setText(count + " file" + (count == 1 ?"" :"s") + " matched:");
					}
				}
				@Override
				public Void doInBackground() {
					try {
						publish(new Item(file, password));
					}
					catch (final Exception x) {
						x.printStackTrace();
					}
					return null;
				}
			}.execute();
		}

		/**
		 * The walker is stopped only while Stop is still enabled, meaning the scan has not been
		 * stopped yet. The message prefers waiting passwords, then cancellation, then completion.
		 */
		synchronized void done() {
			if (stopButton.isEnabled()) {
				walker.stop();
			}
			stopButton.setEnabled(false);
			final PasswordManager pwMan = PasswordManager.getInstance();
			final int waitingCount = pwMan.getWaitingCount();
			if (waitingCount > 0) {
				// Pop the password dialog, but only the first time
				if (forcePasswordManager) {
					forcePasswordManager = false;
					pwMan.setVisible(true);
				}
				feedback.setText("Waiting on " + waitingCount + " encrypted " +
				                 "(password-protected) document to be " + "unlocked");
			}
			else if (stopped) {
				feedback.setText("Canceled scan of " + first);
			}
			else {
				feedback.setText("Finished scanning " + first);
			}
			// Restoring the original font marks the end of the scan, in contrast to the small
			// progress font.
			feedback.setFont(originalFeedbackFont);
		}

		/**
		 * done() runs again only after the scan has ended, to refresh the waiting count; while
		 * scanning, nothing happens.
		 */
		synchronized void refreshWaiting() {
			if (!stopButton.isEnabled()) {
				done();
			}
		}

		private final TreeWalker walker;
		private final JButton stopButton;
		private final JButton closeButton;
		private final JLabel info;
		private final JLabel feedback;
		private final JList<Item> matchingFiles;
		/**
		 * Full row snapshot, non-null only between a Hide and the next Reveal all.
		 */
		private List<Item> allMatchingFiles;
		/**
		 * First directory passed to scanning, named in the final feedback text.
		 */
		private Path first;
		/**
		 * Set by Stop or Close, so done() reports a cancellation.
		 */
		private boolean stopped;
		private Font originalFeedbackFont;
		/**
		 * Non-null only while the hover tint is applied to the feedback label.
		 */
		private Color plainFeedbackBgColor;
		private final Color hintFeedbackBgColor = new Color(222, 168, 168);

		// POPUP MENU
		private JPopupMenu popupMenu;
		private JMenuItem popupMenuOpen;
		private JMenuItem popupMenuEdit;
		private JMenuItem popupMenuPrint;
		private JMenuItem popupMenuPwd;
		private JMenuItem popupMenuHide;
		private JMenuItem popupMenuRevealAll;
		/**
		 * Row under the pointer when the popup was last shown, or null; every menu action reads
		 * it.
		 */
		private Item popupTarget;
	}

	/**
	 * @return The input <CODE>text</CODE> with the XML entities substituted.
	 */
	private static String entityEscape(final String text) {
		// "a<b & c" becomes "a&lt;b &amp; c". Quotes and apostrophes are escaped as well.
		final StringBuilder sb = new StringBuilder();
		final int len = text.length();
		for (int i = 0; i < len; ++i) {
			final char c = text.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			}
			else if (c == '>') {
				sb.append("&gt;");
			}
			else if (c == '&') {
				sb.append("&amp;");
			}
			else if (c == '\"') {
				sb.append("&quot;");
			}
			else if (c == '\'') {
				sb.append("&apos;");
			}
			else if (c > '\u0127') {
				sb.append("&#x").append(Integer.toString(c, 16)).append(";");
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Shared by all tabs and cleared by the first done() that finds documents waiting, so the
	 * password manager opens by itself only once.
	 */
	private boolean forcePasswordManager = true;
	private final GUI gui;
	private final JTabbedPane tabs;

}
