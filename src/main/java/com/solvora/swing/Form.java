/*
 * Lays out labelled rows of one, two or three cells in a GridBagLayout, with main as a small demo.
 * A single GridBagConstraints is shared: each addRow sets weightx, weighty, gridwidth and anchor
 * before every add, and ends the row with REMAINDER. The row's weighty decides whether it takes
 * extra height. The methods are synchronized because they all change that shared object.
 */
package com.solvora.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Form extends JPanel
	{
	public static void main(String[] args)
		{
		JFrame f = new JFrame("Form Test");
		Form p = new Form();
		f.add(p);

		JLabel header = new JLabel("Welcome to the Form Demo");
		header.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));

		JLabel footer = new JLabel("This demo is not very functional but it looks nice.");
		footer.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));

		p.addRow(header, 0.0);
		p.addRow(alignTop(new JLabel("Name")), new JTextField("Enter your name here"), 0.0);
		p.addRow(alignTop(new JLabel("Any comments? Add them below")), 0.0);
		// A null cell becomes an empty label, which indents the text area under the label column.
		// Its weight of 1.0 makes this the only row that grows when the window gets taller.
		p.addRow(null, new JScrollPane(new JTextArea(4, 30)), 1.0);
		p.addRow(alignTop(new JLabel("Birthday")), new JTextField("yyyy-mm-dd"), alignBottom(new JButton("X")), 0.0);
		p.addRow(footer, 0.0);

		f.pack();
		f.setVisible(true);
		}

	/**
	 * The insets and fill BOTH set here apply to every cell added later.
	 */
	public Form(Insets insets)
		{
		super(new GridBagLayout());
		c.insets = insets;
		c.fill = GridBagConstraints.BOTH;
		}

	public Form()
		{
		this(new Insets(4, 6, 4, 6));
		}

	/**
	 * With fill BOTH the cell stretches; wrapping the component at the north of a BorderLayout
	 * keeps it at the top of the cell.
	 */
	public static Component alignTop(Component c)
		{
		JPanel p = new JPanel(new BorderLayout());
		p.add(BorderLayout.NORTH, c);
		return p;
		}

	public static Component alignBottom(Component c)
		{
		JPanel p = new JPanel(new BorderLayout());
		p.add(BorderLayout.SOUTH, c);
		return p;
		}

	/**
	 * The short overloads use weighty 1.0, so their rows share extra height; pass 0.0 to keep a
	 * row at its preferred height.
	 */
	public synchronized void addRow(Component across)
		{
		addRow(across, 1.0);
		}

	public synchronized void addRow(Component left, Component right)
		{
		addRow(left, right, 1.0);
		}

	public synchronized void addRow(Component left, Component middle, Component right)
		{
		addRow(left, middle, right, 1.0);
		}

	public synchronized void addRow(Component across, double weighty)
		{
		c.weightx = 1.0;
		c.weighty = weighty;
		this.c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.anchor = GridBagConstraints.NORTHWEST;
		add(across == null ? new JLabel("") : across, c);
		}

	/**
	 * The left cell has weightx 0 and stays at its preferred width; the right cell takes all extra
	 * width and ends the row.
	 */
	public synchronized void addRow(Component left, Component right, double weighty)
		{
		c.weightx = 0.0;
		c.weighty = 0.0;
		this.c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(left == null ? new JLabel("") : left, c);

		c.weightx = 1.0;
		c.weighty = weighty;
		this.c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.anchor = GridBagConstraints.WEST;
		add(right == null ? new JLabel("") : right, c);
		}

	public synchronized void addRow(Component left, Component middle, Component right, double weighty)
		{
		c.weightx = 0.0;
		c.weighty = 0.0;
		this.c.gridwidth = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(left == null ? new JLabel("") : left, c);

		c.weightx = 1.0;
		c.weighty = weighty;
		// The middle cell spans 10 columns, and only it gets extra width. The right cell ends the
		// row and is anchored to the bottom right.
		this.c.gridwidth = 10;
		c.anchor = GridBagConstraints.WEST;
		add(middle == null ? new JLabel("") : middle, c);

		c.weightx = 0.0;
		c.weighty = 0.0;
		this.c.gridwidth = GridBagConstraints.REMAINDER; //end row
		c.anchor = GridBagConstraints.SOUTHEAST;
		add(right == null ? new JLabel("") : right, c);
		}

	/**
	 * GridBagLayout stores its own copy of the constraints on each add, so changing this object
	 * later does not move components already added.
	 */
	private final GridBagConstraints c = new GridBagConstraints();
	private static final long serialVersionUID = 2349873939487234L;
	} // Form
