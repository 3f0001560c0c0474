/*
 * Builds the main window's File, Edit, View and Help menus and routes every item's action to one
 * actionPerformed, which chooses the work by comparing the event source with each stored item. The
 * Settings item opens a new modal dialog each time and remembers its bounds in Settings between
 * openings. Online help hands a fixed address to the desktop browser on a background worker. The
 * About window is built on first use, kept in a field, and afterwards only shown or hidden.
 */
package com.solvora.odfind;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
* The TOP menu bar of the main frame window.
*/
public class MenuBar extends JMenuBar implements ActionListener
	{
	/**
	 * New, Open, Save, Document and Password start disabled; the constructor enables none of them.
	 */
	public MenuBar(final GUI gui)
		{
		this.gui=gui;
		menuNew=new JMenuItem("New");
		menuOpen=new JMenuItem("Open \u2026");
		menuSave=new JMenuItem("Save \u2026");
		menuQuit=new JMenuItem("Exit");
		// Keyboard shortcuts...
		setupMenuItem(menuNew, (int)'N',KeyStroke.getKeyStroke("ctrl N"));
		setupMenuItem(menuOpen,(int)'O',KeyStroke.getKeyStroke("ctrl O"));
		setupMenuItem(menuSave,(int)'E',KeyStroke.getKeyStroke("ctrl S"));
		setupMenuItem(menuQuit,(int)'Q',KeyStroke.getKeyStroke("ctrl Q"));
		// What they do
		menuNew.addActionListener(this);
		menuOpen.addActionListener(this);
		menuSave.addActionListener(this);
		menuQuit.addActionListener(this);
		// Help balloons...
		menuNew .setToolTipText("<html>Reset search fields to their<br>"+
				"defaults to start a new search.");
		menuOpen.setToolTipText("Open a previously saved search.");
		menuSave.setToolTipText("<html>Save the current search, the<br>"+
				"criteria and available results,<br>for later restoration.");
		menuQuit.setToolTipText("Exit/Quit ODFind.");

		// Edit menu
		menuEditDocument=new JMenuItem("Document \u2026");
		menuSettings=new JMenuItem("Settings \u2026");
		menuEditDocument.addActionListener(this);
		menuSettings    .addActionListener(this);
		menuEditDocument.setToolTipText("<html>Open the document selected<br>in the search result list.");
		menuSettings    .setToolTipText("<html>Modify persistent settings.");
		
		// View menu
		menuPwdManager=new JMenuItem("Password manager \u2026");
		menuPassword  =new JMenuItem("Password \u2026");
		menuPwdManager.addActionListener(this);
		menuPassword  .addActionListener(this);
		menuPwdManager.setToolTipText
			("<html>When encrypted documents are<br>"
			+"encountered during a search,<br>"
			+"the password manager handles<br>"
			+"the interactive collection of<br>"
			+"passwords, and re-attempts to<br>"
			+"access these documents.");
		menuPassword  .setToolTipText
			("<html>View the password of the encrypted<br>"
			+"document selected in the search result<br>"
			+"listing.");
		
		// And the Help menu
		menuOnline=new JMenuItem("Online help \u2026");
		menuAbout =new JMenuItem("About ODFind \u2026");
		menuOnline.addActionListener(this);
		menuAbout .addActionListener(this);
		menuOnline.setToolTipText
			("<html>Invoke a web browser to visit<br>http://help.example/");
		menuAbout .setToolTipText
			("<html>Show basic information<br>about ODFind, including<br>version and release date.");
		// Keyboard shortcuts...
		setupMenuItem(menuOnline,KeyEvent.VK_F1,KeyStroke.getKeyStroke("F1"));

		// The menus...
		final JMenu fileMenu=new JMenu("File");
		final JMenu editMenu=new JMenu("Edit");
		final JMenu viewMenu=new JMenu("View");
		final JMenu helpMenu=new JMenu("Help");

		fileMenu.setMnemonic('F');
		editMenu.setMnemonic('E');
		viewMenu.setMnemonic('V');
		helpMenu.setMnemonic('H');
		fileMenu.add(menuNew);
		fileMenu.add(menuOpen);
		fileMenu.add(menuSave);
		fileMenu.add(menuQuit);
		editMenu.add(menuEditDocument);
		editMenu.add(menuSettings);
		viewMenu.add(menuPwdManager);
		helpMenu.add(menuOnline);
		helpMenu.add(menuAbout);
		add(fileMenu);
		add(editMenu);
		add(viewMenu);
		add(helpMenu);
		
		// Initial state
		menuNew.setEnabled(false);
		menuOpen.setEnabled(false);
		menuSave.setEnabled(false);
		menuEditDocument.setEnabled(false);
		menuPassword.setEnabled(false);
		}

	/**
	 * Null for either argument leaves that property unset; the mnemonic is boxed so that null can
	 * be passed.
	 */
	private void setupMenuItem(final JMenuItem menuItem,
			final Integer mnemonic,
			final KeyStroke accelerator)
		{
		if (mnemonic!=null)
			menuItem.setMnemonic(mnemonic);
		if (accelerator!=null)
			menuItem.setAccelerator(accelerator);
		}

	/**
	* Many of our options open new relevant windows...
	*/
	@Override
	public void actionPerformed(final ActionEvent e)
		{
		// Sources are matched by identity against the stored items, so only items registered in
		// the constructor are handled.
		final Object o=e.getSource();
		if (o==menuNew||o==menuOpen||o==menuSave)
			;
		else if (o==menuQuit)
			gui.shutdown();
		else if (o==menuSettings)
			{
			// APPLICATION_MODAL blocks input to the main window, and it makes the later setVisible
			// call wait until the dialog closes.
			final JDialog d=new JDialog(gui.window(),
				"Default Settings",Dialog.ModalityType.APPLICATION_MODAL);
			final OptionsPanel content=new OptionsPanel(d);
			d.setContentPane(content);
			d.pack();
			// We need to have the panel pack before it asks for sizes:
			d.pack();
			// For sizing, the packed size is the minimum; saved bounds
			//  may enlarge it and give the location, otherwise we center
			//  on the main window.
			final Rectangle fBounds=gui.window().getBounds();
			// Saved bounds can only enlarge the packed size, never shrink it. Example: packed
			// 300x200 with saved 400x150 at (50,60) gives 400x200 at (50,60).
			Rectangle bounds=d.getBounds();
			final Rectangle savedBounds
				=Settings.get(KEY_SETTINGS_XYWH,(Rectangle)null);
			if (savedBounds!=null)
				{
				if (savedBounds.width>bounds.width) bounds.width=savedBounds.width;
				if (savedBounds.height>bounds.height) bounds.height=savedBounds.height;  
				bounds.x=savedBounds.x;
				bounds.y=savedBounds.y;
				}
			else
				{ // Center on main window
				// With no saved bounds, the dialog is centred on the main frame. Example: frame at
				// (100,100) sized 800x600 has its centre at (500,400), so a 300x200 dialog goes to
				// (350,300).
				int x=fBounds.x+fBounds.width/2; // center them
				int y=fBounds.y+fBounds.height/2;
				bounds.x=x-bounds.width/2;
				bounds.y=y-bounds.height/2;
				}
			d.setBounds(bounds);

			// Now we can launch the dialog...
			d.setVisible(true);
			// The dialog is APPLICATION_MODAL, so setVisible blocks until it closes and these are
			// its final bounds, stored for next time. Each opening builds a new dialog, so this
			// one is disposed.
			Settings.put(KEY_SETTINGS_XYWH,d.getBounds());
			d.dispose();
			}
		else if (o==menuPwdManager)
			PasswordManager.getInstance().setVisible(true);
		else if (o==menuPassword)
			;
		else if (o==menuOnline)
			{
				final Desktop desktop = Desktop.getDesktop();
				// The browser request runs on a background worker so the event thread is not held
				// while the browser starts; the menu item is disabled while it runs, and enabled
				// again in done() on the event thread, whether the request worked or not.
				menuOnline.setEnabled(false);
				new SwingWorker<Void,Void>()
					{
					@SuppressWarnings("synthetic-access")
					@Override public Void doInBackground()
						{
						// Failures are only printed to standard error; the user sees no dialog.
						// Because done() re-enables the item, a failed request can be retried.
						try {
							System.err.println("Asking your web browser to visit http://help.example/");
							desktop.browse(new URI("http://help.example/"));
							System.err.println("Finished passing request to your web browser");
							}
						catch (URISyntaxException x) { }
						catch (IOException|UnsupportedOperationException x)
							{ System.err.println("Your web browser could not be asked: "+x); }
						return null;
						}
					@SuppressWarnings("synthetic-access")
					@Override protected void done()
						{ menuOnline.setEnabled(true); }
					}.execute();
			}
		else if (o==menuAbout)
			{
			// The frame is created once and reused, so the splash drawing and the listener
			// registration happen only on the first opening.
			if (about==null)
				{ // First-time creation
				about = new JFrame("About ODFind");
				about.setAlwaysOnTop(true);
				about.setResizable(false);
				GUI.setIcons(about);
				final ClassLoader cl = GUI.class.getClassLoader();
				// If the image resource is absent, the frame is packed with no content, and only
				// the key and window listeners can hide it.
				final URL url = cl.getResource("img/about.png");
				// Assuming we have a resource...
				if (url!=null)
					{
					// ImageIcon waits for the toolkit image to load, so the width and height read
					// next are real values and not -1.
					final ImageIcon splash = new ImageIcon(about.getToolkit().createImage(url));
					// Draw the version and date over the splash image
					final Image img = new BufferedImage
						(splash.getIconWidth(), splash.getIconHeight(),BufferedImage.TYPE_INT_RGB);
					final Graphics2D g2 = (Graphics2D)img.getGraphics();
					g2.setRenderingHint
						(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setRenderingHint
						(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g2.drawImage(splash.getImage(), 0, 0, null);

					// Each string is drawn twice: first in black, one pixel right and down, then
					// in white. This gives a drop shadow; the version text is at (10,157) and
					// (9,156).
					final int x = 8;
					// Version
					g2.setFont(new Font("SansSerif", Font.BOLD, 15));
					g2.setColor(Color.black);
					g2.drawString("v 2.0", x + 2, 157);
					g2.setColor(Color.white);
					g2.drawString("v 2.0", x + 1, 156);
					// Revision Date
					g2.setFont(new Font("SansSerif", Font.BOLD, 9));
					g2.setColor(Color.black);
					g2.drawString("26-May-2012", x + 1, 171);
					g2.setColor(Color.white);
					g2.drawString("26-May-2012", x, 170);

					g2.dispose();

					final JLabel l = new JLabel(new ImageIcon(img));
					l.setBorder(null);
					about.getContentPane().add(l);
					// A click anywhere on the image hides the frame, which stays built for the
					// next opening.
					l.addMouseListener
						(new MouseAdapter()
							{
							@Override
							public void mouseClicked(final MouseEvent e)
								{ about.setVisible(false); }
							});
					about.getContentPane().add(l);
					}
				// Any key hides the window
				about.addKeyListener
					(new KeyAdapter()
						{
						@Override
						public void keyPressed(final KeyEvent ev)
							{ about.setVisible(false); }
						@Override
						public void keyTyped(final KeyEvent ev)
							{ about.setVisible(false); }
						});
				about.pack();
				// Closing, losing focus and minimising all hide the frame instead of disposing it,
				// so the cached frame stays usable.
				about.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				about.addWindowListener
					(new WindowAdapter()
						{
						@Override
						public void windowClosing(final WindowEvent e)
							{ about.setVisible(false); }
						@Override
						public void windowDeactivated(final WindowEvent e)
							{ about.setVisible(false); }
						@Override
						public void windowIconified(final WindowEvent e)
							{ about.setVisible(false); }
						});
				}
			// Showing only happens when the frame is hidden, so a second About click while the
			// frame is open does nothing.
			if (!about.isVisible())
				{
				about.setLocationRelativeTo(gui.main());
				about.setVisible(true);
				final int extendedState = about.getExtendedState();
				// The XOR runs only after the bit is known to be set, so it clears ICONIFIED and
				// keeps any other state. Example: ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
				if ((extendedState & Frame.ICONIFIED) != 0)
					about.setExtendedState(extendedState ^ Frame.ICONIFIED);
				about.toFront();
				}
			}
		}

	/**
	 * Null until the first About request, after which it holds the built frame.
	 */
	private JFrame about;
	/**
	 * Settings key under which the settings dialog's last bounds are saved and later read back.
	 */
	private static final String KEY_SETTINGS_XYWH="settings-window-xywh";

	/**
	 * Supplies the parent window for the settings dialog, the bounds used to centre it, the About
	 * frame's anchor and the shutdown sequence.
	 */
	private final GUI gui;
	private final JMenuItem menuNew; // FILE
	private final JMenuItem menuOpen;
	private final JMenuItem menuSave;
	private final JMenuItem menuQuit;
	// EDIT
	private final JMenuItem menuEditDocument;
	private final JMenuItem menuSettings;
	// VIEW
	private final JMenuItem menuPwdManager;
	private final JMenuItem menuPassword;
	// HELP
	private final JMenuItem menuOnline;
	private final JMenuItem menuAbout;
	}
