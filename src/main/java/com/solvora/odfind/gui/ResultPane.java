/*
 * Lists the matches of a search by the path of each document and shows a chosen match in the
 * ViewPane below it. The Scanner's thread calls add, which builds a Result there and hands only
 * the list change to the event thread. A click on a row passes that row's Result from the model to
 * the viewer.
 */
package com.solvora.odfind.gui;

import com.solvora.odfind.ODF;
import com.solvora.odfind.Scanner;
import com.solvora.odfind.SearchCriteria;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The list of matches, each shown by its file's path, over the viewer that opens a chosen match.
 */
class ResultPane extends JSplitPane
	{
	ResultPane(final Scanner scanner) {
		super(JSplitPane.VERTICAL_SPLIT);
		this.view = new ViewPane(scanner);
		// The renderer passes the container file's path to the default label in place of the
		// Result itself, so every value in the list must be a Result or the cast fails.
		this.matches.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value,
					final int index, final boolean isSelected, final boolean cellHasFocus) {
				return super.getListCellRendererComponent(list,
						((Result) value).getODF().getContainerFile().getPath(),
						index, isSelected, cellHasFocus);
				}
			});
		this.matches.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// locationToIndex gives -1 only when the list is empty, and otherwise the nearest
				// row, so a click below the last row opens the last match.
				final int index = ResultPane.this.matches.locationToIndex(e.getPoint());
				if (index >= 0)
					ResultPane.this.view.add(ResultPane.this.model.getElementAt(index));
				}
			});
		this.setTopComponent(new JScrollPane(this.matches));
		this.setBottomComponent(this.view);
		// When the pane is resized, 30% of the extra height goes to the list and 70% to the
		// viewer.
		this.setResizeWeight(0.3);
		}


	/**
	 * Called from the Scanner's thread; the list is changed on the event thread.
	 */
	void add(final ODF odf, final String password, final SearchCriteria criteria) {
		final Result result = new Result(odf, password, criteria);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ResultPane.this.model.addElement(result);
				}
			});
		}


	void clear() {
		this.model.clear();
		}

	/**
	 * Field initialisers run before the constructor body, and model is declared before matches, so
	 * the list is built on a model that already exists.
	 */
	private final ViewPane view;
	private final DefaultListModel<Result> model = new DefaultListModel<Result>();
	private final JList<Result> matches = new JList<Result>(this.model);
	}
