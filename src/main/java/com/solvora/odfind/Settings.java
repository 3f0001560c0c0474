/*
 * Gives static, typed access to a single java.util.prefs user node, which is looked up lazily for
 * Main's package. Strings, booleans and ints map onto the Preferences typed methods, while
 * rectangles are stored as an "x,y,width,height" string. Each put with null removes the key, so a
 * later get returns the caller's default.
 */
package com.solvora.odfind;

import java.awt.Rectangle;
import java.util.prefs.Preferences;

public class Settings
{

  /////////////////////////////////////////////////////////////////
  // PUBLIC CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  //none

  /////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  /////////////////////////////////////////////////////////////////

  public static void put(String key, String value)
  {
    // Preferences.put throws on a null value, so null is turned into removal.
    if (value == null)
    {
      prefs().remove(key);
    }
    else
    {
      prefs().put(key, value);
    }
  }

  /**
   * Preferences.get returns the default when the key is absent or the backing store cannot be
   * read.
   */
  public static String get(String key, String defaultValue)
  {
    return prefs().get(key, defaultValue);
  }

  public static void put(String key, Rectangle rect)
  {
    if (rect == null)
    {
      prefs().remove(key);
    }
    else
    {
      // For example, Rectangle(10,20,300,200) is stored as "10,20,300,200".
      prefs().put(key, rect.x+","+rect.y+","+rect.width+","+rect.height);
    }
  }

  public static Rectangle get(String key, Rectangle defaultValue)
  {
    String value = prefs().get(key, null);
    if (value == null)
    {
      return defaultValue;
    }
    try
    {
      // Parses by successive commas. For "10,20,300,200" the commas are found at 2, 5 and 9, and
      // the tail after the last one is the height, 200.
      int comma = value.indexOf(",");
      int x = Integer.parseInt(value.substring(0, comma));
      int prev = comma + 1;
      comma = value.indexOf(",", prev);
      int y = Integer.parseInt(value.substring(prev, comma));
      prev  = comma + 1;
      comma = value.indexOf(",", prev);
      int w = Integer.parseInt(value.substring(prev, comma));
      prev  = comma + 1;
      int h = Integer.parseInt(value.substring(prev));
      return new Rectangle(x,y,w,h);
    }
    catch (Exception x)
    {
      x.printStackTrace();
      return defaultValue;
    }
  }

  /**
   * The value is boxed so that null can mean removal; putBoolean unboxes it otherwise.
   */
  public static void put(String key, Boolean value)
  {
    if (value == null)
    {
      prefs().remove(key);
    }
    else
    {
      prefs().putBoolean(key, value);
    }
  }

  /**
   * Preferences.getBoolean also returns the default when the stored text is not "true" or "false".
   */
  public static boolean get(String key, boolean defaultValue)
  {
    return prefs().getBoolean(key, defaultValue);
  }

  public static void put(String key, Integer value)
  {
    if (value == null)
    {
      prefs().remove(key);
    }
    else
    {
      prefs().putInt(key, value);
    }
  }

  /**
   * Preferences.getInt falls back to the default when the stored text is not a valid int.
   */
  public static int get(String key, int defaultValue)
  {
    return prefs().getInt(key, defaultValue);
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

  private static Preferences prefs;

  /////////////////////////////////////////////////////////////////
  // PRIVATE CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  private Settings()
  {
    // no-op -- prevent instantiation
  }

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

  private static synchronized Preferences prefs()
  {
    // Synchronized because the event thread and background search workers both read settings, and
    // the first callers could otherwise race to set the node.
    if (prefs == null)
    {
      prefs = Preferences.userNodeForPackage(Main.class);
    }
    return prefs;
  }
}
