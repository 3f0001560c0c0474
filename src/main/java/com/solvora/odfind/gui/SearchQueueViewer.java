package com.solvora.odfind.gui;

import com.solvora.odfind.SearchQueue;

import javax.swing.JPanel;

/**
 * A view of the searches waiting in the queue. GUI builds it but does not show it.
 */
class SearchQueueViewer extends JPanel
	{
	SearchQueueViewer(final SearchQueue searches) {
		this.searches = searches;
		}

	private final SearchQueue searches;
	}
