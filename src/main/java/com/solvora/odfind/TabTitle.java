package com.solvora.odfind;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab components are implemented with Swing components:
 * how designers of Swing could ever compel themselves to
 * implement such a simple feature in such a convoluted way
 * is beyond me, but that's what this class does.
 */
public class TabTitle
  extends JPanel
{
  public TabTitle(String title, ImageIcon icon, JButton close)
  {
    // The layout uses a horizontal gap of 5 and no vertical gap. The panel is not opaque so the
    // tab's own background shows through.
    super(new FlowLayout(FlowLayout.LEFT, 5, 0));
    setOpaque(false);

    // Each part is optional; a null icon, title or button is simply left out.
    if (icon != null)
    {
      JLabel l = new JLabel(icon);
      l.setOpaque(false);
      add(l);
    }

    if (title != null)
    {
      JLabel l = new JLabel(title);
      l.setOpaque(false);
      add(l);
    }

    if (close != null)
    {
      add(close);
    }
  }

  public static CloseButton createCloseButton(JTabbedPane tabs, Component component)
  {
    return new CloseButton(tabs, component);
  }

  public static class CloseButton
    extends JButton
  {
    CloseButton(JTabbedPane tabs, Component component)
    {
      super(Icons.get("close"));
      Insets n = getInsets();
      // The margin is shrunk relative to the current insets. Example: insets of 4,8,4,8 (top,
      // left, bottom, right) give min 4 and a margin of -1,-4,-1,-4.
      int min = Math.min(Math.min(n.top, n.bottom), Math.min(n.left, n.right));
      setMargin(new Insets(min - 1 - n.top, min - n.left, min - 1 - n.bottom, min - n.right));
      // The tabs and component are kept so a click handler can tell which tab this button belongs
      // to.
      this.tabs      = tabs;
      this.component = component;
    }

    public JTabbedPane getTabs()
    {
      return tabs;
    }

    public Component getComponent()
    {
      return component;
    }

    private final JTabbedPane tabs;
    private final Component   component;
  }
}
