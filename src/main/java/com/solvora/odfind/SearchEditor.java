/*
 * Builds the search panel: a query field with a case-sensitivity box, an editable combo of root
 * directories with a directory-chooser button and a recursion box, and Search and Exit buttons.
 * Enter in the query field and the Search button share one listener, which trims the query and
 * calls search(...). Each call creates and executes a new TreeWalker, so searches can overlap. The
 * combo's remembered paths are loaded from Settings by init() at the end of construction, and
 * shutdown() writes them back in a separator-prefixed format that init() parses.
 */
package com.solvora.odfind;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * This class is a panel presenting search controls and
 * an object to start a new search, and to exit the
 * application.
 */
public class SearchEditor
  extends JPanel
{

  /////////////////////////////////////////////////////////////////
  // PUBLIC CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public SearchEditor(GUI gui, ResultsPanel results)
  {
    // The form goes in the center and the button row in the south, as added at the end of the
    // constructor.
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    this.gui     = gui;
    this.results = results;

    Form p;
    JLabel q;
    final JTextField query;

    p = new Form();
    p.add(q = new JLabel("Search for:", JLabel.TRAILING),
          query = new JTextField());
    // The box starts from the stored preference, unchecked when none is stored.
    final JCheckBox cSensitive = new JCheckBox("Case sensitive", Settings.get("search-case-sensitive", false));
    p.add(new JLabel(""), cSensitive);
    // With setLabelFor, the label's mnemonic moves focus to the query field.
    q.setDisplayedMnemonic(KeyEvent.VK_F);
    q.setLabelFor(query);
    cSensitive.setMnemonic(KeyEvent.VK_C);

    DefaultComboBoxModel<String> rootPaths = new DefaultComboBoxModel<>();
    root = new ComboText(rootPaths);
    root.setEditable(true);
    root.setRenderer(root.new Renderer());
    // The editable combo's editor is only a Component here, so its font is matched to the query
    // field only when it is a text component.
    Component comboBoxEditor = root.getEditor().getEditorComponent();
    if (comboBoxEditor instanceof JTextComponent)
      ((JTextComponent) comboBoxEditor).setFont(query.getFont());

    JButton pickRoot = new JButton(Icons.get("documents"));
    p.add(q = new JLabel("Look where:", JLabel.TRAILING),
          root,
          pickRoot);
    // Unlike case sensitivity, recursion defaults to on when no preference is stored.
    final JCheckBox recurse = new JCheckBox("Recursive search", Settings.get("search-recursive", true));
    p.add(new JLabel(""), recurse);
    q.setDisplayedMnemonic(KeyEvent.VK_K);
    q.setLabelFor(root);
    recurse.setMnemonic(KeyEvent.VK_R);

    // GridLayout with one row and 0 columns gives both buttons equal width. The right-aligned
    // FlowLayout around it keeps the pair at its preferred size.
    JPanel b = new JPanel(new GridLayout(1,0,2,0));
    final JButton search;
    b.add(search = new JButton("Search", Icons.get("start")));
    final JButton exit;
    b.add(exit = new JButton("Exit", Icons.get("exit")));

    JPanel c = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    c.add(b);
    c.setBorder(BorderFactory.createEmptyBorder(0,0,0,4));

    search.setMnemonic(KeyEvent.VK_S);
    exit.setMnemonic(KeyEvent.VK_X);

    // Search stays disabled until the query has at least one character. A query of only spaces
    // still enables it, so the action listener checks for blank text as well.
    search.setEnabled(false);
    final Document searchDoc = query.getDocument();
    searchDoc.addDocumentListener(new DocumentListener()
    {
      // Plain-text documents report only attribute changes here, which never change the length, so
      // there is nothing to update.
      @Override public void changedUpdate(DocumentEvent e)
      {
        // Do nothing.
      }
      @Override public void insertUpdate(DocumentEvent e)
      {
        search.setEnabled(searchDoc.getLength() > 0);
      }
      @Override public void removeUpdate(DocumentEvent e)
      {
        search.setEnabled(searchDoc.getLength() > 0);
      }
    });

    // The leading "<html>" makes Swing render each tooltip as HTML, so "<br>" breaks the lines.
    pickRoot.setToolTipText
      (""
     + "<html>Pick a root directory to search<br>"
     + "using a file chooser."
      );
    query.setToolTipText
      (""
     + "<html>Enter here a simple substring or a<br>"
     + "regular expression (if you don't know<br>"
     + "what a regular expression is, then you<br>"
     + "are not likely to need it ;-)"
      );
    cSensitive.setToolTipText
      (""
     + "<html>Check this to perform a<br>"
     + "case-sensitive search."
      );
    root.setToolTipText
      (""
     + "<html>Enter here a directory whose contents<br>"
     + "(files) are to be searched."
      );
    search.setToolTipText
      (""
     + "<html>Begin a search. You may change your<br>"
     + "search parameters and begin another<br>"
     + "one; searches will be run in parallel,<br>"
     + "but running more than one search will<br>"
     + "slow down the overall searching."
     + "<br><br>"
     + "Note that you will be prompted for a<br>"
     + "password whenever an encrypted file<br>"
     + "is encountered. The search continues<br>"
     + "as you enter passwords."
      );
    recurse.setToolTipText
      (""
     + "<html>Check this to search all files<br>"
     + "in all subdirectories, too."
      );

    ActionListener beginSearch = new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        // Neither Enter nor the button starts a search while the query is empty or blank.
        if (query.getText().trim().isEmpty())
          return;
        SearchEditor.this.root.finishEditing();
        // AUTO_DETECT lets TreeWalker compile the text as a regular expression and fall back to a
        // plain substring if it does not compile.
        search
          (query.getText().trim(),
           TreeWalker.QueryType.AUTO_DETECT,
           cSensitive.isSelected(),
           new File((String) SearchEditor.this.root.getSelectedItem()).toPath(),
           recurse.isSelected());
      }
    };

    query  .addActionListener(beginSearch);
    search .addActionListener(beginSearch);
    exit   .addActionListener(new ActionListener()
    {
      @Override public void actionPerformed(ActionEvent e)
      {
        gui.shutdown();
      }
    });
    // The chooser is created on the first click and then reused, so later opens keep the directory
    // the user last browsed. Its initial selection is taken from the combo only on that first
    // click.
    pickRoot.addActionListener(new ActionListener()
    {
      private JFileChooser chooser;

      @Override public void actionPerformed(ActionEvent e)
      {
        if (chooser == null)
        {
          chooser = new JFileChooser();
          chooser.setApproveButtonText("Select");
          chooser.setApproveButtonMnemonic('S');
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          chooser.setMultiSelectionEnabled(false);
          // new File(null) throws, so a null selected item only leaves the chooser without a
          // preselected file.
          try
          {
            String curDir = (String) SearchEditor.this.root.getSelectedItem();
            chooser.setSelectedFile(new File(curDir));
          }
          catch (Exception x)
          {
            //no action
          }
        }
        // The dialog is modal and centered on the button; only an approved, non-null directory
        // reaches the combo.
        int result = chooser.showOpenDialog(pickRoot);
        if (result == JFileChooser.APPROVE_OPTION)
        {
          File file = chooser.getSelectedFile();
          if (file != null)
            root.add(file.toString());
        }
      }
    });

    add(p, BorderLayout.CENTER);
    add(c, BorderLayout.SOUTH);

    // Runs after the combo exists, because init() fills the combo's model.
    init();
  }

  /////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  /////////////////////////////////////////////////////////////////

  /**
   * This method is provided as a cover-method for the below method.
   */
  public void search(String query, boolean isCaseSensitive, Path root)
  {
    // Shorthand that auto-detects the query type and always searches recursively.
    this.search(query, TreeWalker.QueryType.AUTO_DETECT, isCaseSensitive, root, true);
  }

  /**
   * This method is the master worker method, which parallel-searches
   * a directory tree for the given query/queries.
   */
  public void search(String query,
                     TreeWalker.QueryType queryType,
                     boolean isCaseSensitive,
                     Path root,
                     boolean isRecursive
                    )
  {
    // A SwingWorker runs only once, so each search gets its own walker. The query and root are set
    // before execute() starts the walk on a background thread, and the results panel is shared by
    // all walkers.
    TreeWalker walker = new TreeWalker(results);
    walker.setQuery(query, queryType, isCaseSensitive);
    walker.setRoot(root, isRecursive);
    walker.execute();
  }

  /////////////////////////////////////////////////////////////////
  // PUBLIC CLASS MEMBERS
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // PROTECTED CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // NESTED STATIC CLASSES
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // NESTED NON-STATIC (INNER) CLASSES
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // CONSTANTS, DATA MEMBERS
  /////////////////////////////////////////////////////////////////

  private final ComboText root;
  /**
   * Kept so the Exit button can call gui.shutdown().
   */
  private       GUI        gui;
  private       ResultsPanel results;

  /////////////////////////////////////////////////////////////////
  // PRIVATE CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // FINAL OVERRIDES, IMPLEMENTATIONS, ESPECIALLY OF INTERFACE
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // OVERRIDES, IMPLEMENTATIONS, OVERLOADS
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  /////////////////////////////////////////////////////////////////

  /**
   * We use preferences saved when we stored it by making the
   * saved paths our separated-by-[sepchar] combo box items.
   */
  void init()
  {
    // Parses "<sep>:<path><sep><path>...". For example, with sep "\n\t\n", "\n\t\n:/a\n\t\n/b" has
    // its first colon at 3, so sep is the first 3 characters and start is 4. The separator found
    // at 6 yields "/a", start becomes 9, and the tail yields "/b".
    String paths = Settings.get("search-paths", (String) null);
    if (paths != null)
    {
      int endOfSeparatorIndex = paths.indexOf(":");
      // A colon at index 0 (empty separator) or no colon at all adds no paths, though the active
      // path below is still restored. Because the first colon ends the separator, a separator can
      // never contain a colon.
      if (endOfSeparatorIndex > 0)
      {
        String sep    = paths.substring(0, endOfSeparatorIndex);
        int    sepLen = sep.length();
        int    start  = endOfSeparatorIndex+1;
        int    pos;
        @SuppressWarnings("unchecked")
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) root.getModel();
        while ((pos = paths.indexOf(sep, start)) > -1)
        {
          String path = paths.substring(start,pos);
          // Empty segments, such as those from two adjacent separators, are not added.
          if (path.length() > 0)
            model.addElement(path);
          start = pos+sepLen;
        }
        String path = paths.substring(start);
        if (path.length() > 0)
          model.addElement(path);
      }

      String activeItem = Settings.get("active-path", (String) null);
      if (activeItem != null)
      {
        // The model accepts a value that is not in its list, so the saved active path is shown
        // even if it was not among the stored items.
        root.setSelectedItem(activeItem);
      }
    }
  }

  /**
   * On shutdown, we stash however many paths we should remember.
   * It is important to note that the current item of the combo
   * box is considered to be not yet saved.
   */
  void shutdown()
  {
    @SuppressWarnings("unchecked")
    DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) root.getModel();
    List<String> paths = new ArrayList<>();
    // Index 0 is never stored, because the loop starts at 1. For example, with 15 items and the
    // default limit of 10, items 1 to 10 are saved. With one item or none, max is 0 or -1 and no
    // paths are saved.
    int max = Math.min(Settings.get("directory-count-to-remember", 10), model.getSize()-1);
    for (int i=1; i<=max; i++)
    {
      paths.add(model.getElementAt(i));
    }

    // The separator is written ahead of the colon so init() can recover it. A stored path that
    // itself contains this sequence would be split into two on reload.
    String sep = "\n\t\n";
    StringBuilder sb = new StringBuilder();
    // With no paths, the result is just "\n\t\n:", which init() reads as an empty list.
    sb.append(sep).append(":");
    boolean isFirst = true;
    for (String path : paths)
    {
      if (isFirst)
      {
        isFirst = false;
      }
      else
      {
        sb.append(sep);
      }
      sb.append(path);
    }
    Settings.put("search-paths", sb.toString());

    // A null selection makes Settings.put remove the key, so init() then restores no active path.
    String activePath = (String) root.getSelectedItem();
    Settings.put("active-path", activePath);
  }
}
