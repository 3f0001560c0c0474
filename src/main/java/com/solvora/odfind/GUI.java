package com.solvora.odfind;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
* GUI main class.
* We're always in "mini" mode initially.
*
* See the gist of {@link GUI#run()} for more information about the layout.
*/
public class GUI implements Runnable
	{
	private JFrame frame;

	/**
	* Put up the initial window.
	* At this point, we are largely assuming an initial mini window.
	*/
	@Override
	public void run()
		{
		// Try the Nimbus LAF first, falling back to the system LAF.
		try {
			// The look and feel is set before any component is created so they all pick it up; if
			// both attempts fail, the default stays.
			UIManager.setLookAndFeel
				("javax.swing.plaf.nimbus.NimbusLookAndFeel");
			}
		catch (Exception e)
			{
			try {
				UIManager.setLookAndFeel
					(UIManager.getSystemLookAndFeelClassName());
				}
			catch (Exception ee) { }
			}
		
		frame=new JFrame("ODFind");
		frame.setJMenuBar(new MenuBar(this));
		setIcons(frame);

		final ResultsPanel results=new ResultsPanel(this);
		options=new SearchEditor(this,results);
		final JPanel p=new JPanel(new BorderLayout());
		frame.setContentPane(p);
		// At this point, it is assumed that we are in mini-mode.  We'll
		//  build the frame so that "options" is in the north, "results"
		//  is in the center...resize the frame to minimum based upon the
		//  options,
		p.add(options,BorderLayout.NORTH);
		// Packing with only the options present gives the mini height; results are added
		// afterwards so they do not count in it.
		frame.pack();
		final Rectangle minimumSize=frame.getBounds();
		// This should make the frame an airtight fit...
		p.add(results,BorderLayout.CENTER);
		// Sizing is primarily done with one of two saved dimension objects.
		final Rectangle mini=Settings.get(KEY_MINI,(Rectangle)null);
		final Rectangle full=Settings.get(KEY_FULL,(Rectangle)null);
		// If we have something for "mini" we will always override the
		//  size; we'll presume that the saved location is still to be
		//  correct.  If we have a "full" specification, we'll grab the
		//  one-time settings from it:
		if (mini!=null)
			{
			// Saved width and location are kept, but the height is always the packed options
			// height.
			miniSize=new Dimension(mini.width,minimumSize.height);
			mini.height=minimumSize.height; // fix small heights
			frame.setBounds(mini);
			}
		// The full size is only remembered here and is applied on the first switch to the results
		// view.
		if (full!=null)
			fullSize=new Dimension(full.width,full.height);

		// Make core decisions about how to handle quitting the app:
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing goes through shutdown() so the bounds are stored before exit.
		frame.addWindowListener
			(new WindowAdapter()
				{
				@Override
				public void windowClosing(WindowEvent e)
					{ shutdown(); }
				});
		// Show it to the user...
		frame.setVisible(true);
		}

	/** The frame, for use as a parent by other components */
	public Window window() { return frame; }

	/** The uppermost component, for use by JOptionPane */
	public Component main() { return frame.getContentPane(); }
	
	/** Come up with a rational sequence to quit the program */
	public void shutdown()
		{
		frame.setVisible(false);
		PasswordManager.shutdown();
		options.shutdown();
		
		final Rectangle b=frame.getBounds();
		// Bounds are stored under the key of whichever view is showing.
		if (isSizedForResults)
			Settings.put(KEY_FULL,b);
		else
			Settings.put(KEY_MINI,b);
		
		System.exit(0);
		}


	/**
	 * Set the icons for the given window.
	 */
	static void setIcons(final JFrame f)
		{
		final List<Image> icons=new ArrayList<Image>();
		ImageIcon appIcon;
		if ((appIcon=Icons.get("appicon"))!=null)
			icons.add(appIcon.getImage());
		f.setIconImages(icons);
		}

	// Implementing the mini vs. full view:
	private boolean isSizedForResults;
	private Dimension miniSize;
	private Dimension fullSize;
	private SearchEditor options;
	private final static String KEY_MINI="main-window-mini-xywh";
	private final static String KEY_FULL="main-window-full-xywh";

	/**
	 * Switch between the mini window and the full window that shows the
	 * results panel, saving the bounds of the view being left.
	 */
	public void setSizedForResults(final boolean isSizedForResults)
		{
		// The window starts in mini mode, so full to mini only follows a mini to full switch,
		// which has set miniSize.
		if (this.isSizedForResults!=isSizedForResults)
			{
			if (this.isSizedForResults)
				{ // YES --> NO (full --> mini)
				final Rectangle b=frame.getBounds();
				fullSize=new Dimension(b.width,b.height);
				Settings.put(KEY_FULL,b);
				frame.setSize(miniSize);
				}
			else
				{ // NO --> YES (mini --> full)
				final Rectangle b=frame.getBounds();
				miniSize=new Dimension(b.width,b.height);
				Settings.put(KEY_MINI,b);
				// Without saved full bounds the full view keeps the width and doubles the height,
				// e.g. 600x150 becomes 600x300.
				if (fullSize==null)
					fullSize=new Dimension
						(b.width,b.height*2);
				// The full view is never narrower than the mini view.
				fullSize.width=Math.max(fullSize.width,miniSize.width);
				frame.setSize(fullSize);
				}
			this.isSizedForResults=isSizedForResults;
			}
		}
	}
