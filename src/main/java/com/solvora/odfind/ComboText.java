package com.solvora.odfind;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A combo box + text editor, with an attempt to remember previous entries,
 * weighted in favor to frequent selection.
 * <p>
 * The constructor inserts an initial entry ({@code ""} indicating "no
 * subdirectory given, therefore use the current search directory") at
 * slot #0 of the model.
 * <p>
 * A user-selected item is <i>promoted</i> to slot #1 (immediately after the
 * initial blank entry).
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ComboText extends JComboBox<String>
	{
	// Set when the popup opens and cleared after every combo action, so only the action that
	// follows a popup pick promotes an entry.
	private boolean pickingFromList;
	// Index of the entry last added or promoted; add("") removes the entry at this index when it
	// is above 0.
	private int curIndex;
	private final MutableComboBoxModel<String> model;
	private static final boolean PROMOTE_SELECTION=true;

	/** Fabricate a combo box */
	public ComboText(final MutableComboBoxModel<String> model)
		{
		super(model);
		this.model=model;
		
		// Wire up the editor in the usual fashion...
		//  We need an event for when we finish editing...
		editor=getEditor();
		curIndex=0;
		// Slot 0 always holds the blank entry, which is why promotion targets slot 1 and never
		// moves slot 0.
		model.insertElementAt("",0);
		setSelectedIndex(0);
		editor.addActionListener
			(new ActionListener()
				{
				@Override public void actionPerformed(ActionEvent e)
					{ editorAction(); }
				});
		// .. but we also want events when losing focus...
		editor.getEditorComponent().addFocusListener
			(new FocusListener()
				{
				@Override public void focusGained(FocusEvent e) { }
				@Override public void focusLost(FocusEvent e)
					{ editorAction(); }
				});
		// Promote an item picked from the popup list
		addActionListener
			(new ActionListener()
				{
				@Override public void actionPerformed(ActionEvent e)
					{
					// Assuming whatever was just picked is in our list
					//  (it should), we want to move it to slot #1.
					if (pickingFromList)
						{
						final String item=(String)ComboText.this.getSelectedItem();
						final int size=model.getSize();
						for (int i=0 ; i<size ; i++)
							{
							if (item.equals(model.getElementAt(i)))
								{
								// Entries already at slot 0 or 1 stay put; only entries at index 2
								// or later are moved to slot 1.
								if (PROMOTE_SELECTION && i>1)
									{
									// In the simplest use case, we will
									//  here be remove(1).  We may have to
									//  expend a bit more effort remove()ing
									//  at index "i", however.
									model.removeElementAt(i);
									// Records slot 1 so a later blank entry removes this item.
									model.insertElementAt(item,curIndex=1);
									setSelectedItem(item);
									}
								break;
								}
							}
						}
					pickingFromList=false;
					}
				});
			
		addPopupMenuListener
			(new PopupMenuListener()
				{
				@Override public void popupMenuCanceled(PopupMenuEvent ev) {}
				@Override public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
					{ pickingFromList=true; }
				@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {}
				});
		}

	/**
	 * Force completion of any edits in progress, so that the edits are
	 * brought into the model now.
	 */
	public void finishEditing()
		{
		editorAction();
		}

	/** When the editor is closing, save the value */
	private void editorAction()
		{
		// Enter and focus loss both end here, so the same text may arrive twice; the second call
		// finds it in the list and leaves it in place.
		add((String)editor.getItem());
		}
	
	/** Add new entry to model (and select it!) */
	public void add(final String txt)
		{
		// Clearing the text removes the entry at curIndex and selects the blank slot; with
		// curIndex at 0 nothing changes. curIndex then goes back to 0, so clearing again (Enter,
		// then focus loss) removes no further entry.
		if ("".equals(txt))
			{
			// "" is the magical 0th-entry
			if (curIndex>0)
				{
				model.removeElementAt(curIndex);
				curIndex=0;
				setSelectedItem("");
				}
			return;
			}
		
		// Is this something further down the list?
		boolean exists=false;
		for (int i=0,size=model.getSize() ; i<size ; ++i)
			{
			if (txt.equals(model.getElementAt(i)))
				{
				exists=true;
				// A match at slot 0 or 1 is left where it is, and the selection is not changed.
				if (PROMOTE_SELECTION && i>1)
					{
					// In the simplest use case, we will here be remove(1).
					//  We may have to expend a bit more effort remove()ing
					//  at index "i", however.
					model.removeElementAt(i);
					model.insertElementAt(txt,curIndex=1);
					setSelectedItem(txt);
					}
				return;
				}
			}
		if (PROMOTE_SELECTION)
			{
			// New text goes in at slot 1, pushing every later entry down by one.
			model.insertElementAt(txt,curIndex=1);
			setSelectedItem(txt);
			}
		else
			{
			model.addElement(txt);
			curIndex=model.getSize()-1;
			setSelectedItem(txt);
			}
		}

	/**
	* UI renderer for the combo box's menu items.
	* This is somewhat specific to ODFind, and refers directly to data
	* elements within ComboText.
	*/
	public class Renderer extends JLabel implements ListCellRenderer<String>
		{
		public Renderer()
			{
			setOpaque(true);
			}

		@Override
		public Component getListCellRendererComponent
			(JList<? extends String> list, String value, int index,
			boolean isSelected, boolean cellHasFocus)
				{
				setText(value.toString());
				if (isSelected)
					{
					setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
					}
				else
					{
					// With the default of 10, indices 0 to 10 (the blank slot and ten entries) get
					// the happy colour, and index 11 onward gets the warning colour.
					setForeground(Color.black);
					// Entries beyond the remembered count get the warning
					//  color, all others the happy one.
					setBackground
						(index>Settings.get
							("directory-count-to-remember",10)
								? ComboText.warnColor : ComboText.happyColor);
					}
				// Both borders are one pixel wide, so a focused cell keeps the same size as the
				// others.
				setBorder(cellHasFocus ? focusedBorder : unfocusedBorder);
				return this;
				}
		}

	private static Color happyColor=new Color(168,232,198);
	private static Color warnColor =new Color(222,168,168);

	/** Unfocused cell border */
	private final Border unfocusedBorder
		=BorderFactory.createEmptyBorder(1,1,1,1);
	/** Focused cell border */
	private final Border focusedBorder
		=BorderFactory.createLineBorder(Color.black,1);
	}
