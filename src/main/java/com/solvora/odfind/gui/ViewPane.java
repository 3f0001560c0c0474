/*
 * Shows search results as closable tabs, one per document file, with the document text rendered as
 * HTML and the matches highlighted. Any thread may queue a result through add; a low-priority
 * daemon thread waits on that queue and hands each result to the Swing event thread as a Loader.
 * The Loader builds the tab, reads or decrypts the document's content.xml, turns its paragraphs
 * into HTML paragraphs and wraps each match in highlight markup. The map of open documents is
 * shared by Loader and actionPerformed, which both run on the Swing event thread. A tab's close
 * button calls back into actionPerformed, which drops the tab and its map entry.
 */
package com.solvora.odfind.gui;

import com.solvora.odfind.ODF;
import com.solvora.odfind.Scanner;
import com.solvora.odfind.SearchCriteria;
import com.solvora.odfind.TabTitle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows search results in closable tabs, displaying the document text with
 * the matches highlighted.
 */
class ViewPane extends JTabbedPane implements Runnable, ActionListener
	{

	/**
	 * The viewer thread is started here, so queued results are served as soon as the pane exists;
	 * as a daemon it does not keep the JVM running.
	 */
	ViewPane(Scanner scanner)
		{
		this.scanner = scanner;
		Thread t = new Thread(this);
		t.setName("Document Viewer");
		t.setPriority(Thread.MIN_PRIORITY);
		t.setDaemon(true);
		t.start();
		}

	/**
	 * Safe to call from any thread: the queue is guarded by its own monitor, and notify wakes the
	 * viewer thread if it is waiting in run.
	 */
	void add(Result r)
		{
		synchronized (results)
			{
			results.add(r);
			results.notify();
			}
		}

	//----------------------------------------------------------------
	//	run
	//----------------------------------------------------------------

	@Override
	public void run()
		{
		// Results are taken in the order they were added. An interrupt is swallowed, so the thread
		// just goes back to waiting.
		while (true)
			{
			Result result;
			synchronized (results)
				{
				while (results.isEmpty())
					{
					try
						{
						results.wait();
						} catch (InterruptedException x)
						{
						}
					}
				result = results.remove(0);
				}
			// The lock is released before this call, so adders are never blocked while Swing work
			// is queued.
			SwingUtilities.invokeLater(new Loader(result, this, this));
			} // while
		}

	/**
	 * Runs on the Swing event thread. Because it is an inner class, the unqualified tab calls act
	 * on the enclosing ViewPane, which is also the tabs and closeHandler passed in.
	 */
	private class Loader implements Runnable
		{
		Loader(Result result, JTabbedPane tabs, ActionListener closeHandler)
			{
			this.result = result;
			this.tabs = tabs;
			this.closeHandler = closeHandler;
			}

		@Override
		public void run()
			{
			ODF odf = result.getODF();
			File container = odf.getContainerFile();
			String containerName = container.toString();
			// The key is the container file's path. A second result for the same file only selects
			// the tab that is already open; that tab keeps its earlier highlights.
			Component existingComponent = existing.get(containerName);
			if (existingComponent != null) // is this document already open?
				{
				setSelectedComponent(existingComponent);
				return;
				}
			JTextArea info = new JTextArea(4, 60);
			info.setEditable(false);
			JEditorPane view = new JEditorPane();
			view.setContentType("text/html; charset=UTF-8");
			view.setEditable(false);
			JPanel p = new JPanel(new BorderLayout());
			p.add(BorderLayout.NORTH, info);
			p.add(BorderLayout.CENTER, new JScrollPane(view));
			SearchCriteria criteria = result.getSearchCriteria();

			JButton close = TabTitle.createCloseButton(tabs, p);
			close.addActionListener(closeHandler);

			// The icon name is the MIME type with '.' and '/' turned into '_'. For example,
			// "application/vnd.oasis.opendocument.text" becomes
			// "application_vnd_oasis_opendocument_text". If no icon has that name, "odf" is used.
			ImageIcon icon = Icon.get(odf.getMimeType().replace('.', '_').replace('/', '_'));
			if (icon == null)
				icon = Icon.get("odf");

			addTab(null, p);
			int index = getTabCount() - 1;
			setToolTipTextAt(index, criteria.toString());
			TabTitle tabTitle = new TabTitle(odf.getContainerFile().getName(), icon, close);
			setTabComponentAt(index, tabTitle);

			// The tab is registered before its text is loaded. A failure other than I/O takes the
			// tab and this entry out again.
			existing.put(containerName, p);
			setSelectedIndex(index);

			try
				{
				byte[] data;

				// Encrypted documents are decrypted by the scanner with the result's password;
				// others give their raw content.xml.
				if (result.isEncrypted())
					data = scanner.decrypt(result.getODF(), result.getPassword());
				else
					data = odf.getData("content.xml");

				String text = new String(data, "UTF-8");

				// The XML declaration becomes the opening html tag, and text:p elements become p
				// elements; all other markup is kept as it stands.
				text = text.replaceAll("<\\?xml .*?>", "<html>");
				text = text.replaceAll("<text:p.*?>", "<p>");
				text = text.replaceAll("</text:p>", "</p>");
				text = text.replaceAll("&apos;", "'");
				text = text.replaceAll("&quot;", "\"");

				// The width fits the longer of the two numbers. A 123456-byte file with 98765
				// characters of text gives "%,6d", so both lines line up.
				int sizeDigits = ("" + odf.getContainerFile().length()).length();
				int textDigits = ("" + text.length()).length();
				int digitCount = Math.max(sizeDigits, textDigits);
				String numFormat = "%," + digitCount + "d";

				info.setText(result.getODF().getContainerFile() + "\n"
								+ "Type:\t" + odf.getMimeType()
								+ (result.isEncrypted() ? " (Encrypted)" : "") + "\n"
								+ "Size:\t" + String.format(numFormat, odf.getContainerFile().length()) + " bytes\n"
								+ "Text:\t" + String.format(numFormat, text.length()) + " bytes"
				);

				//--------------------------------------------------
				//	Now do highlights
				//--------------------------------------------------

				view.setText("Loading document \u2014");

				if (criteria.getRegex() == null) // is it literal words?
					{
					StringBuilder sb = new StringBuilder();
					// upperCase keeps the length, so an index found in searchText is also valid in
					// text. The highlighted slice is cut from text and keeps its case.
					String searchText =
									criteria.ignoreCase()
										? upperCase(text)
										: text;
					int start = 0;
					// The clone keeps the criteria's own words unchanged. Words are escaped
					// because they are matched against markup, so "a<b" is looked for as "a&lt;b".
					String[] words = criteria.getWords().clone();
					for (int i = 0; i < words.length; i++)
						{
						words[i] = escapeMarkup(words[i]);
						if (criteria.ignoreCase())
							words[i] = upperCase(words[i]);
						}
					while (true)
						{
						// Each pass highlights the earliest match among all words; on a tie, the
						// word with the lower index wins. Matches inside a tag are passed over.
						int first = text.length();
						int wordFound = -1;
						for (int i = 0; i < words.length; i++)
							{
							int n = searchText.indexOf(words[i], start);
							while (n > -1 && insideTag(text, n))
								n = searchText.indexOf(words[i], n + 1);
							if (n > -1 && n < first)
								{
								first = n;
								wordFound = i;
								}
							}
						if (wordFound < 0)
							break;
						int len = words[wordFound].length();
						sb.append(text.substring(start, first))
										.append(highlightStart)
										.append(text.substring(first, first + len))
										.append(highlightEnd);
						// Moving start past the match stops matches from overlapping. With words
						// "dog" and "cat" and text "dog cat", "dog" is highlighted at 0, start
						// becomes 3, and "cat" is found at 4 on the next pass.
						start = first + len;
						}
					sb.append(text.substring(start));
					text = sb.toString();
					} else
					{
					StringBuilder sb = new StringBuilder();
					int start = 0;
					// The pattern runs over the converted HTML text, markup included.
					Matcher m = criteria.getRegex().matcher(text);
					while (m.find())
						{
						// A match inside a tag, or one reaching into a tag, is left as it is.
						if (insideTag(text, m.start()) || m.group().indexOf('<') > -1)
							continue;
						sb.append(text.substring(start, m.start()))
										.append(highlightStart)
										.append(text.substring(m.start(), m.end()))
										.append(highlightEnd);
						start = m.end();
						}
					sb.append(text.substring(start));
					text = sb.toString();
					} // regex?

				view.setText(text);
				// Moving the caret to 0 shows the top of the document.
				view.setCaretPosition(0);
				} catch (IOException x)
				{
				// On an I/O failure the tab stays open and shows this message in place of the
				// text.
				view.setText("An I/O error occurred while reading the document");
				x.printStackTrace();
				} catch (Throwable x)
				{
				remove(getTabCount() - 1);
				existing.remove(containerName);
				x.printStackTrace(System.err);
				}
			} // run

		private final Result result;
		private final JTabbedPane tabs;
		private final ActionListener closeHandler;
		} // Loader

	@Override
	public void actionPerformed(ActionEvent e)
		{
		Object o = e.getSource();
		if (o instanceof TabTitle.CloseButton)
			{
			TabTitle.CloseButton close = (TabTitle.CloseButton) o;
			JTabbedPane tabs = close.getTabs();
			Component component = close.getComponent();

			// remove from "already open" list
			Iterator<Map.Entry<String, Component>> it = existing.entrySet().iterator();
			while (it.hasNext())
				{
				Map.Entry<String, Component> entry = it.next();
				// Entries are matched by identity with the closed tab's panel. The loop breaks
				// right after the removal, so the iterator is never advanced over the changed map.
				if (entry.getValue() == component) // N.B. ==
					{
					existing.remove(entry.getKey());
					break;
					} // if
				} // while it

			// remove actual component
			tabs.remove(component);
			} // if (e.getSource() instanceof CloseButton)
		}

	/**
	 * Whether the index lies between a tag's '<' and its '>'.
	 */
	private static boolean insideTag(String text, int index)
		{
		// Example with "<p>ab": index 1 finds '<' at 0 and no '>', so it counts as inside. Index 4
		// finds '>' at 2 after '<' at 0, so it does not. The index of a '<' itself counts as
		// inside.
		return text.lastIndexOf('<', index) > text.lastIndexOf('>', index);
		}

	/**
	 * Upper-cases char by char, so the result keeps the text's length and its indices.
	 */
	private static String upperCase(String s)
		{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toUpperCase(chars[i]);
		return new String(chars);
		}

	private static String escapeMarkup(String s)
		{
		// '&' is escaped first, so the '&' of the "&lt;" and "&gt;" that follow is not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

	private final Scanner scanner;	// used to do decryption
	/**
	 * Maps a container file's path to the panel of its open tab.
	 */
	private final Map<String,Component> existing = new HashMap<>();
	/**
	 * The queue between add and the viewer thread; it is also the monitor both sides wait and
	 * notify on.
	 */
	private final List<Result> results = new ArrayList<>();
	private static final String highlightStart = "<b><u><font color='#ff0000'>";
	private static final String highlightEnd = "</font></b></u>";
	} // ViewPane
