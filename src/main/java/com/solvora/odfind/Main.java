/*
 * With no arguments the window is scheduled on the Swing event thread. Otherwise the leading
 * options are read, then a directory and the queries, and they set up the shared PasswordManager
 * and a TreeWalker. The walk runs to its end in the calling thread. Any argument error prints the
 * usage text and ends the process with status 2.
 */
package com.solvora.odfind;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingUtilities;

/**
 * Starts ODFind: the window when no arguments are given, otherwise a search from the command
 * line that prints each matching file.
 */
public class Main
{
  static final String USAGE =
      "usage: java -jar odfind.jar [-c] [-n] [-s|-x] [-p PASSWORD]... [-i] DIRECTORY QUERY...\n"
    + "  -c  case-sensitive search\n"
    + "  -n  do not search subdirectories\n"
    + "  -s  the queries are plain substrings\n"
    + "  -x  the queries are regular expressions (otherwise detected)\n"
    + "  -p  a password to try on encrypted documents; may be repeated\n"
    + "  -i  ask on the console for the password of each encrypted document that no given\n"
    + "      password opens\n"
    + "Matches print as \"[P] file\", or \"[C] file\" for an encrypted one.";

  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      SwingUtilities.invokeLater(new GUI());
      return;
    }

    boolean isCaseSensitive = false;
    boolean isRecursive     = true;
    boolean isInteractive   = false;
    boolean hasPasswords    = false;
    TreeWalker.QueryType queryType = TreeWalker.QueryType.AUTO_DETECT;
    PasswordManager passwords = PasswordManager.getInstance();
    int i = 0;
    // Options end at the first argument without a leading dash. For -c -p secret docs foo, i stops
    // at 3, so docs is the directory.
    for (; i < args.length && args[i].startsWith("-"); i++)
    {
      switch (args[i])
      {
        case "-c": isCaseSensitive = true; break;
        case "-n": isRecursive = false; break;
        case "-s": queryType = TreeWalker.QueryType.SUBSTRING; break;
        case "-x": queryType = TreeWalker.QueryType.REGEX; break;
        case "-i": isInteractive = true; break;
        case "-p":
          // -p takes the next argument as its password. usage exits the process, so a missing
          // password never reaches args[i].
          if (++i == args.length)
            usage("-p needs a password");
          passwords.add(args[i]);
          hasPasswords = true;
          break;
        default: usage("unknown option " + args[i]);
      }
    }
    // args[i] is the directory, and at least one query must follow it.
    if (args.length - i < 2)
      usage("a DIRECTORY and at least one QUERY are needed");

    passwords.setCLI(hasPasswords || isInteractive, isInteractive);
    TreeWalker walker = new TreeWalker(null);
    try
    {
      walker.setQuery(Arrays.copyOfRange(args, i + 1, args.length), queryType, isCaseSensitive);
    }
    catch (PatternSyntaxException x)
    {
      // A malformed regular expression is reported through usage, so the walk never starts.
      usage(x.getMessage());
    }
    walker.setRoot(Paths.get(args[i]), isRecursive);
    // The walk runs in this thread; encrypted documents it collected are tried afterwards.
    walker.doInBackground();
    if (passwords.getCollectedCount() > 0)
      passwords.finishCLI();
  }

  private static void usage(String mistake)
  {
    System.err.println("odfind: " + mistake);
    System.err.println(USAGE);
    System.exit(2);
  }
}
