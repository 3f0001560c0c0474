package com.solvora.odfind;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel that exists in Label/Field/Value column format.
 * If you have a label, add it to the label manager; add the GUI editor
 * or value to the field manager...and any optional holder for that value
 * (or a label to identify its unit types) goes in the value container.
 */
class Form extends JPanel
	{
	/**
	 * The columns are parallel groups laid side by side horizontally; each add() appends one
	 * baseline-aligned row to the vertical group.
	 */
	private final GroupLayout groupLayout=new GroupLayout(this);
	private final GroupLayout.SequentialGroup vGroup;
	private final GroupLayout.ParallelGroup labelColumn;
	private final GroupLayout.ParallelGroup    fieldColumn;
	private final GroupLayout.ParallelGroup      trailColumn;

	Form()
		{
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		setLayout(groupLayout);
		labelColumn=groupLayout.createParallelGroup();
		  fieldColumn=groupLayout.createParallelGroup();
		    trailColumn=groupLayout.createParallelGroup();
		GroupLayout.SequentialGroup hGroup
			=groupLayout.createSequentialGroup();
			hGroup.addGroup(labelColumn);
			hGroup.addGroup(fieldColumn);
			hGroup.addGroup(trailColumn);
		groupLayout.setHorizontalGroup(hGroup);
		vGroup=groupLayout.createSequentialGroup();
		groupLayout.setVerticalGroup(vGroup);
		}

	/** Add a field without a label */
	void add(final JComponent field)
		{ add((JComponent)null,field); }
	/** Add a field without trailing */
	void add(final JComponent label, final JComponent field)
		{ add(label,field,null); }
	/** Add a row of label, field and trailing component; missing ones become empty labels */
	void add
		(JComponent label, JComponent field, JComponent trail)
		{
		// GroupLayout needs every component in both the horizontal and the vertical groups, so a
		// missing cell becomes an empty label that fills its column and its row.
		if (label==null)
			labelColumn.addComponent(label=new JLabel(""));
		else
			{
			// A JLabel aligned TRAILING is right-aligned in the label column; any other label is
			// aligned leading.
			if (label instanceof JLabel)
				labelColumn.addComponent
					((JLabel)label,
					 ((JLabel)label).getHorizontalAlignment()==SwingConstants.TRAILING
					?GroupLayout.Alignment.TRAILING
					:GroupLayout.Alignment.LEADING); 
			else
				labelColumn.addComponent(label);
			}
		if (field==null)
			fieldColumn.addComponent(field=new JLabel(""));
		else
			fieldColumn.addComponent(field);
		if (trail==null)
			trailColumn.addComponent(trail=new JLabel(""));
		else
			trailColumn.addComponent(trail);
		GroupLayout.ParallelGroup row
			=groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE);
			row .addComponent(label)
				.addComponent(field)
				.addComponent(trail);
		vGroup.addGroup(row);
		}
	}
