/*
 * Builds the main search window and connects its Swing controls to a Scanner that works through a
 * shared SearchQueue. Pressing Start (or Add) turns the current form inputs into a Search and
 * queues it, and the Scanner reports back through the match, progress and password callbacks,
 * which update the result and status panes. Setup takes two steps: the constructor only wires the
 * buttons, and run() must follow on the event thread to create the Scanner and panes and show the
 * frame. The Scanner object also serves as the lock that keeps search start-up and finished() from
 * interleaving their button changes. Window placement is stored in Settings as screen fractions,
 * and shutdown saves it before exiting.
 */
package com.solvora.odfind.gui;

import com.solvora.odfind.MatchListener;
import com.solvora.odfind.ODF;
import com.solvora.odfind.PasswordSupplier;
import com.solvora.odfind.ProgressListener;
import com.solvora.odfind.Scanner;
import com.solvora.odfind.Search;
import com.solvora.odfind.SearchCriteria;
import com.solvora.odfind.SearchQueue;
import com.solvora.odfind.Settings;
import com.solvora.swing.Form;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;

import javax.crypto.NoSuchPaddingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The application user interface.
 */
public class GUI extends JPanel
		implements Runnable, ActionListener,
		MatchListener, ProgressListener, PasswordSupplier, WindowListener
	{
	/**
	 * Set on every Start or Add press and cleared when a password prompt ends without Open or
	 * Skip; while false, getPassword returns null without showing anything.
	 */
	private boolean allowPasswords;
	private SearchPane searchPane;
	private PathsPane pathsPane;
	private StatusPane statusPane;
	private ResultPane resultPane;

	/**
	 * Created in run(), not the constructor, so actionPerformed and all the callbacks assume run()
	 * has already succeeded.
	 */
	private Scanner scanner;

	/**
	 * Built on the first password request and reused after that; it stays null until an encrypted
	 * file asks for a password.
	 */
	private JOptionPane passwordRequest;
	private JDialog passwordDialog;
	private SearchQueueViewer searchView;
	private final SearchQueue searches;


	/**
	 * Starts the classic ODFind window on the event thread.
	 */
	public static void main(final String[] args) {
		// Building and showing the window happens on the event dispatch thread, as Swing requires
		// for component construction.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new GUI(new JFrame("ODFind"), new SearchQueue()).run();
				}
			});
		}


	/**
	 * Construct the main ODFind window.
	 * @param frame the main top-level window.
	 * @param searches the pending search queue.
	 */
	public GUI(final JFrame frame, final SearchQueue searches) {
		super(new BorderLayout());
		this.frame = frame;
		this.searches = searches;
		this.searchView = new SearchQueueViewer(searches);
		// Any failure to install Nimbus is ignored, and the default look and feel stays in place.
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Throwable x) {
			}
		this.resetSearch.setMnemonic('r');
		this.beginSearch.setMnemonic('s');
		this.stopSearch .setMnemonic('o');
		this.exit       .setMnemonic('x');
		this.resetSearch.addActionListener(this);
		this.beginSearch.addActionListener(this);
		this.stopSearch .addActionListener(this);
		this.exit       .addActionListener(this);
		this.open       .addActionListener(this);
		this.skip       .addActionListener(this);
		this.stop       .addActionListener(this);
		// Stop starts disabled, and actionPerformed treats its enabled state as the marker for
		// whether a search is already running.
		this.stopSearch.setEnabled(false);
		}

	
/*-----------------------------------------------------------------------*/
/*  C o n s t r u c t i o n                                              */
/*-----------------------------------------------------------------------*/
	
	@Override
	public void run() {
					//
					// Construct
				try {
				// If any of the four crypto exceptions is thrown, the trace is printed and run
				// returns before the frame is assembled or shown.
				this.scanner = new Scanner(this.searches);
				} catch (NoSuchAlgorithmException x) {
					x.printStackTrace(); return;
				} catch (NoSuchPaddingException x) {
					x.printStackTrace(); return;
				} catch (InvalidKeyException x) {
					x.printStackTrace(); return;
				} catch (InvalidKeySpecException x) {
					x.printStackTrace(); return;
					}

				ToolTipManager.sharedInstance().setDismissDelay(30 * 1000); // Default = 4 * 1000

				// The password panel is assembled only once. getPassword rewrites the text and
				// reuses the same field, so a previously typed password stays in it until
				// windowActivated selects it for overtyping.
				this.passwordRequestPane.add("North",  this.passwordDialogText);
				this.passwordRequestPane.add("South",  this.passwordDialogPwd);
				this.passwordDialogText.setEditable(false);
				this.passwordDialogText.setLineWrap(true);
				this.passwordDialogText.setWrapStyleWord(true);
				this.passwordDialogText.setOpaque(false);

				this.searchPane = new SearchPane(this);
				this.pathsPane  = new PathsPane();
				this.statusPane = new StatusPane();
				this.resultPane = new ResultPane(this.scanner);
				this.statusPane.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
				// From here on the Scanner reports matches to fileMatched, progress to the
				// ProgressListener methods and password needs to getPassword.
				this.scanner.addMatchListener(this);
				this.scanner.addProgressListener(this);
				this.scanner.setPasswordSupplier(this);
					//
					// Assemble
				final JPanel choices = new JPanel(new GridLayout(1, 0, 8, 0));
				choices.add(Form.alignTop(this.searchPane));
				choices.add(Form.alignTop(this.pathsPane));
				final Form inputs = new Form();
				inputs.addRow(choices);
				inputs.addRow(this.statusPane);
				final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
				buttons.add(this.resetSearch);
				buttons.add(this.beginSearch);
				buttons.add(this.stopSearch);
				buttons.add(this.exit);
				buttons.setBorder(BorderFactory.createEmptyBorder(12, 0, 8, 9));
				final JPanel results = new JPanel(new BorderLayout());
				results.add("Center", this.resultPane);
				results.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
				this.add("North",  inputs);
				this.add("Center", results);
				this.add("South",  buttons);
				
				// The frame does nothing by itself on close, so closing always runs through
				// windowClosing and shutdown, which saves the position first.
				this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				this.frame.addWindowListener(this);

					//
					// Show
				final ImageIcon appIcon = Icon.get("appicon");
				if (appIcon != null)
					this.frame.setIconImage(appIcon.getImage());
				this.frame.add(this);
				// Packing first gives loadWindowPosition the preferred size that its centering
				// math starts from.
				this.frame.pack();
				this.statusPane.setDirectory(null);
				this.statusPane.setFile(null);
				// The window is centred horizontally and a third of the way down, with a minimum
				// of 40% of the screen width and 80% of its height.
				loadWindowPosition(this.frame, "main", 0.5, 0.33, 0.4, 0.8);
				this.frame.setVisible(true);
		}


/*-----------------------------------------------------------------------*/
/*  L i s t e n e r s   a n d   C a l l b a c k s                        */
/*-----------------------------------------------------------------------*/

	@Override
	public void actionPerformed(final ActionEvent e) {
		// One listener handles all seven buttons and the search pane's start component, telling
		// them apart by object identity.
		final Object source = e.getSource();
		if (source == this.beginSearch || this.searchPane.isStartSearchComponent(source)) {
			// Password prompting is turned back on even if the user chose Stop in an earlier
			// prompt.
			this.allowPasswords = true;
			// Holding the same lock as finished() keeps the running check and the label change
			// from interleaving with finished()'s reset. Only an idle window clears the results;
			// pressing Add during a search appends to the queue, so its results accumulate.
			synchronized (this.scanner) {
				if (!this.stopSearch.isEnabled()) {
					this.resultPane.clear();
					this.beginSearch.setText("Add");
					this.stopSearch.setEnabled(true);
					}
				// Reads the inputs as they are at the moment of the press.
				final Search search = new Search(
						this.searchPane.getSearchCriteria(),
						this.pathsPane .getDirectory(),
						this.pathsPane .searchRecursively(),
						this.pathsPane .searchHidden()
						);
				this.searches.add(search);
				}
		} else if (source == this.resetSearch) {
			// The inputs go back to how the window starts; a running search and its results stay.
			this.searchPane.reset();
			this.pathsPane .reset();
		} else if (source == this.stopSearch) {
			this.scanner.cancel();
		} else if (source == this.exit) {
			shutdown();
		} else if (source == this.open) {
			// Each dialog button stores itself as the option pane value and then hides the modal
			// dialog, which returns control to the blocked setVisible(true) in getPassword.
			this.passwordRequest.setValue(this.open);
			this.passwordDialog.setVisible(false);
		} else if (source == this.skip) {
			this.passwordRequest.setValue(this.skip);
			this.passwordDialog.setVisible(false);
		} else if (source == this.stop) {
			this.passwordRequest.setValue(this.stop);
			this.passwordDialog.setVisible(false);
			}
		}

	
	@Override
	public void fileMatched(final ODF odf, final String password,
			final SearchCriteria criteria
			)
		{
		// Every match from the Scanner becomes one entry in the result pane, together with the
		// password that opened the file (if any).
		this.resultPane.add(odf, password, criteria);
		}
	
	
	@Override
	public void enteringDirectory(final File dir) {
		this.statusPane.setDirectory(dir);
		}
	
	
	@Override
	public void leavingDirectory(final File dir) {
		}
	
	
	@Override
	public void examiningFile(final File file) {
		this.statusPane.setFile(file);
		}
	
	
	@Override
	public void rememberingNewPassword(final int passwordCount) {
		this.statusPane.passwordsRemembered(passwordCount);
		}
	
	
	/**
	 * Puts the window back into its idle state, so the next press reads Start and clears the old
	 * results.
	 */
	@Override
	public void finished() {
		synchronized (this.scanner) {
			this.statusPane.setDirectory(null);
			this.statusPane.setFile(null);
			this.beginSearch.setText("Start");
			this.stopSearch.setEnabled(false);
			}
		}
	

	@Override
	public String getPassword(final File file, final long attempt) {
		// When prompting is allowed, a modal dialog is built on first use. It is registered with
		// this class as a window listener so that windowActivated can focus the password field.
		if (this.allowPasswords) {
			if (this.passwordRequest == null) {
				this.passwordRequest = new JOptionPane(this.passwordRequestPane, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new JButton[] {this.open, this.skip, this.stop}, this.open);
				// Modal, so setVisible(true) below blocks until a button hides the dialog or the
				// user closes it.
				this.passwordDialog = new JDialog(this.frame, "Encrypted file needs password", true);
				this.passwordDialog.setContentPane(this.passwordRequest);
				this.passwordDialog.addWindowListener(this);
				}
			// The Scanner's attempt counter is shown one-based: attempt 0 reads "attempt #1".
			this.passwordDialogText.setText(
				"The file '" + file + "' is encrypted. " +
				"Please supply a password to open it. This is " +
				"attempt #" + (attempt + 1) + " for this file.\n" +
				"\n" +
				"Note: To save you from entering the same " +
				"password repeatedly, any successfully applied " +
				"password will remain in memory until you exit " +
				"ODFind."
				);
			this.passwordDialog.pack();
			final Rectangle main = this.frame.getBounds();
			final Rectangle ask = this.passwordDialog.getBounds();
			// Centres the dialog horizontally over the frame and places it a third of the way
			// down. For example, a frame at x=100 with width 800 and a dialog 400 wide give x =
			// 100 + 200 = 300. A dialog larger than the frame gets a negative offset.
			ask.x = main.x + (int) ((main.width - ask.width) * 0.5);
			ask.y = main.y + (int) ((main.height - ask.height) * 0.33);
			this.passwordDialog.setBounds(ask);
			// A dialog closed by its window control leaves no choice behind, not the last one.
			this.passwordRequest.setValue(JOptionPane.UNINITIALIZED_VALUE);
			this.passwordDialog.setVisible(true);
			// Open returns the typed text, which may be empty. Skip returns null but leaves
			// prompting on for later files. Stop, or a closed dialog, falls through and turns
			// prompting off until the next Start or Add.
			final Object choice = this.passwordRequest.getValue();
			if (choice == this.open)
				return new String(this.passwordDialogPwd.getPassword());
			if (choice == this.skip)
				return null;
			this.allowPasswords = false;
			}
		return null;
		}


	@Override
	public void windowActivated(final WindowEvent e) {
		// Each time the password dialog gains focus, the field is focused and its old contents
		// selected, so typing replaces them.
		if (e.getSource() == this.passwordDialog) {
			this.passwordDialogPwd.requestFocusInWindow();
			this.passwordDialogPwd.selectAll();
			}
		}

	@Override
	public void windowDeactivated(final WindowEvent e) {
		}

	@Override
	public void windowIconified(final WindowEvent e) {
		}

	@Override
	public void windowDeiconified(final WindowEvent e) {
		}

	@Override
	public void windowOpened(final WindowEvent e) {
		}

	@Override
	public void windowClosing(final WindowEvent e) {
		// Only the main frame's closing shuts down. The password dialog also reports here, but its
		// close only hides it under the default JDialog behaviour.
		if (e.getSource() == this.frame) {
			this.frame.setVisible(false);
			shutdown();
			}
		}

	@Override
	public void windowClosed(final WindowEvent e) {
		}
	
	
	/**
	 * Places a window from a saved "x,y,w,h" setting whose values are fractions of the screen
	 * size; otherwise it centres the window using the given fractions. minWidth and minHeight are
	 * treated as screen fractions when they are at most 1.0 and as pixels when larger.
	 */
	static void loadWindowPosition(final Window frame, final String name,
			final double horizontalCenter, final double verticalCenter,
			final double minWidth, final double minHeight
			)
		{
		final Dimension screenDim = frame.getToolkit().getScreenSize();
		final Rectangle windowDim = frame.getBounds();
		final String xywh = (name == null)
			? null
			: Settings.get("window-xywh-" + name, (String) null);
		// Tokens may be separated by commas, spaces or tabs. Reading stops at the first token that
		// is unparsable or outside 0..1, and with fewer than four good values the window keeps its
		// packed bounds instead of being centred.
		if (xywh != null) {
			final StringTokenizer t = new StringTokenizer(xywh, ", \t");
			final double[] dims = new double[4];
			int n = 0;
			while (n < 4 && t.hasMoreTokens()) {
				try {
					final double d = Double.parseDouble(t.nextToken());
					if (d < 0.0 || d > 1.0)
						break;
					dims[n++] = d;
				} catch (Exception x) {
					break;
					}
				}
			if (n >= 4) {
				windowDim.x      = (int) (screenDim.width * dims[0]);
				windowDim.y      = (int) (screenDim.height * dims[1]);
				windowDim.width  = (int) (screenDim.width * dims[2]);
				windowDim.height = (int) (screenDim.height * dims[3]);
				}
		} else {
			// Example: a 1920x1080 screen, a 600x400 window and fractions 0.5 and 0.33 give x =
			// 1320*0.5 = 660 and y = 680*0.33 = 224. Math.abs keeps the offset positive for a
			// window larger than the screen, and min() then clips its size to the screen.
			final int x = (int) (Math.abs(screenDim.width - windowDim.width) * horizontalCenter);
			final int y = (int) (Math.abs(screenDim.height - windowDim.height) * verticalCenter);
			final int w = Math.min(screenDim.width, windowDim.width);
			final int h = Math.min(screenDim.height, windowDim.height);
			windowDim.x      = x;
			windowDim.y      = y;
			windowDim.width  = w;
			windowDim.height = h;
			}
		// The minimums are applied after positioning, and x and y are not recomputed. With 0.4 on
		// a 1920-wide screen, a 600 width grows to 768 but the left edge stays at 660.
		if (minWidth <= 1.0) {
			if (windowDim.width < minWidth * screenDim.width)
				windowDim.width = (int) (minWidth * screenDim.width);
		} else if (windowDim.width < minWidth) {
			windowDim.width = (int) minWidth;
			}
		if (minHeight <= 1.0) {
			if (windowDim.height < minHeight * screenDim.height)
				windowDim.height = (int) (minHeight * screenDim.height);
		} else if (windowDim.height < minHeight) {
			windowDim.height = (int) minHeight;
			}
		frame.setBounds(windowDim);
		}
	
	
	/**
	 * Writes the bounds as comma-separated fractions in the format loadWindowPosition reads; x=660
	 * on a 1920 screen is stored as 0.34375. A window that is partly off-screen saves values
	 * outside 0..1, which loading later rejects.
	 */
	static void saveWindowPosition(final Window frame, final String name) {
		final Dimension screenDim = frame.getToolkit().getScreenSize();
		final Rectangle windowDim = frame.getBounds();
		final double x = (double) windowDim.x / screenDim.width;
		final double y = (double) windowDim.y / screenDim.height;
		final double w = (double) windowDim.width / screenDim.width;
		final double h = (double) windowDim.height / screenDim.height;
		Settings.put("window-xywh-" + name, "" + x + "," + y + "," + w + "," + h);
		}
	
	
	/**
	 * Saves the position and then ends the whole JVM, which stops any running scan without calling
	 * cancel.
	 */
	private void shutdown() {
		saveWindowPosition(this.frame, "main");
		System.exit(0);
		}
	
	
/*-----------------------------------------------------------------------*/
/*  F i e l d s                                                          */
/*-----------------------------------------------------------------------*/
	
	private final JButton beginSearch = new JButton("Start", Icon.get("start"));
	private final JButton resetSearch = new JButton("Reset", Icon.get("reset"));
	private final JButton stopSearch  = new JButton("Stop",  Icon.get("stop"));
	private final JButton exit        = new JButton("Exit",  Icon.get("exit"));
	
	private final JFrame frame;
	private final JPanel passwordRequestPane = new JPanel(new BorderLayout());
	private final JTextArea passwordDialogText = new JTextArea(6, 40);
	private final JPasswordField passwordDialogPwd = new JPasswordField();
	/**
	 * The dialog buttons are matched by identity in actionPerformed and getPassword. This Stop is
	 * a different object from stopSearch even though the label is the same.
	 */
	private final JButton open = new JButton("Open", Icon.get("open"));
	private final JButton skip = new JButton("Skip", Icon.get("skip"));
	private final JButton stop = new JButton("Stop", Icon.get("cancel"));
	}
