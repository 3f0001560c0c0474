/*
 * Searches a directory tree in the background: Files.walkFileTree visits each file, opens it as a
 * Container, and tests its content.xml, and optionally its other XML parts, against substring or
 * regex queries. setQuery and setRoot configure the walker before execute(). doInBackground then
 * registers a result panel when a ResultsPanel was given, and otherwise reports to standard output
 * and error. The inner Inspector visitor reads the outer query fields. stop() flips the
 * inspector's shared result value so the walk ends at its next callback. Encrypted content.xml
 * entries are handed to PasswordManager together with the inspector.
 */
package com.solvora.odfind;

import com.solvora.odf.Container;
import com.solvora.odf.Entry;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

/**
 * This class walks a directory tree looking for strings
 * in the ODF files therein.
 */
public class TreeWalker
  extends SwingWorker<Void, Void>
{

  /////////////////////////////////////////////////////////////////
  // PUBLIC CONSTRUCTORS
  /////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public TreeWalker(ResultsPanel results)
  {
    // A null results panel selects console mode throughout the walk.
    this.results = results;
  }

  /////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  /////////////////////////////////////////////////////////////////

  public void setRoot(Path root, boolean isRecursive)
  {
    if (this.isRunning)
      throw new IllegalStateException("Cannot modify state on running search");
    this.root        = root;
    this.isRecursive = isRecursive;
  }

  public void setQuery(String query, QueryType type, boolean isCaseSensitive)
  {
    // A single query is searched as a one-element array.
    this.setQuery(new String[] {query},  type, isCaseSensitive);
  }

  public void setQuery(String[] queries, QueryType type, boolean isCaseSensitive)
  {
    if (this.isRunning)
      throw new IllegalStateException("Cannot modify state on running search");

    switch (type)
    {
      case AUTO_DETECT:
      {
        try
        {
          // MULTILINE makes ^ and $ match at each line, DOTALL lets "." cross newlines, and
          // UNICODE_CASE makes the case-insensitive flag fold non-ASCII letters too.
          int options = Pattern.MULTILINE
                      | Pattern.DOTALL
                      | Pattern.UNICODE_CASE
                      ;
          if (!isCaseSensitive)
            options |= Pattern.CASE_INSENSITIVE;

          regex = new Pattern[queries.length];
          for (int i=0; i<queries.length; i++)
          {
            // If any query fails to compile, for example "a(b", then all queries fall back to
            // substrings. A plain word such as "report" compiles, so it is matched as a regex, and
            // "a.b" then matches "axb".
            regex[i] = Pattern.compile(queries[i], options);
          }
        }
        catch (Exception x)
        {
          //Try substring:
          regex      = null;
          substrings = queries;
        }
        break;
      }
      case SUBSTRING:
      {
        // Case handling for substrings is done in matches() through isCaseSensitive.
        substrings = queries;
        break;
      }
      case REGEX:
      {
        int options = Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE;
        if (!isCaseSensitive)
          options |= Pattern.CASE_INSENSITIVE;

        regex = new Pattern[queries.length];
        for (int i=0; i<queries.length; i++)
        {
          // Here a pattern that does not compile throws to the caller instead of falling back.
          regex[i] = Pattern.compile(queries[i], options);
        }
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Unhandled QueryType: "+type);
      }
    }

    // Stored for the substring comparisons, since the patterns already carry the case flag.
    this.isCaseSensitive = isCaseSensitive;
  }

  @Override
  public Void doInBackground()
  {
    ResultsPanel.ResultComponent r;
    if (results != null)
    {
      String[] queryText;
      if (substrings != null)
      {
        queryText = substrings;
      }
      else
      {
        // Pattern.toString gives back the pattern's source text, so the panel shows what the user
        // typed.
        queryText = new String[regex.length];
        for (int i=0; i<regex.length; i++)
        {
          queryText[i] = regex[i].toString();
        }
      }
      r = results.addSearchPanel(this, queryText);
    }
    else
    {
      r = null;
    }

    try
    {
      Set<FileVisitOption> walkerOptions = new HashSet<>();
      // Console searches always follow symbolic links; window searches follow them only when the
      // setting is on.
      if (r == null)
      {
        walkerOptions.add(FileVisitOption.FOLLOW_LINKS);
      }
      else
      {
        if (Settings.get("search-follow-symlinks", false))
          walkerOptions.add(FileVisitOption.FOLLOW_LINKS);
      }
      // The inspector is stored before the walk so stop() can reach it while the walk runs. The
      // window's settings do not apply to console searches.
      this.inspector = new Inspector
        (r,
         isRecursive, r != null && Settings.get("search-raw-xml", false),
         r != null && Settings.get("search-all-parts", false)
        );
      // Depth is left unbounded here because Inspector limits recursion itself through
      // recursionLevel.
      Files.walkFileTree
        (root,
         walkerOptions,
         Integer.MAX_VALUE,
         inspector
        );
    }
    catch (IOException x)
    {
      // The error is printed and the worker ends; the finally block still marks the panel done.
      x.printStackTrace();
      return null;
    }
    finally
    {
      // Runs on every exit path, including a stop, so the panel always leaves its scanning state.
      if (r != null)
        r.done();
    }

    return null;
  }

  public void stop()
  {
    // Until doInBackground has created the inspector there is nothing to signal.
    if (inspector != null)
    {
      inspector.stop();
    }
  }

  /////////////////////////////////////////////////////////////////
  // PUBLIC CLASS MEMBERS
  /////////////////////////////////////////////////////////////////

  public static enum QueryType
  {
    /**
     * Compiles the queries as regular expressions and falls back to substrings if any of them
     * fails to compile.
     */
    AUTO_DETECT,
    SUBSTRING,
    REGEX;
  }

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

  class Inspector
    implements FileVisitor<Path>
  {

    /**
     * Constructor.
     */
    Inspector
      (ResultsPanel.ResultComponent r,
       boolean isRecursive,
       boolean searchRawXML,
       boolean searchAllParts
      )
    {
      // A null r means console output.
      this.r              = r;
      this.recurse        = isRecursive;
      this.searchRawXML   = searchRawXML;
      this.searchAllParts = searchAllParts;
    }

    void stop()
    {
      // Each visitor callback returns this value, and TERMINATE makes walkFileTree return
      // normally, so the file in progress finishes first.
      this.result = FileVisitResult.TERMINATE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attribs)
      throws IOException
    {
      // searchFile swallows its own errors, so the walk continues past unreadable files.
      searchFile(file);
      return result;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException x)
    {
      // Files that cannot be visited are ignored unless a stop was requested.
      return result;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attribs)
    {
      // The root is visited at level 0, so a non-recursive search enters only the root. For
      // example, searching /docs enters /docs (level becomes 1) and skips /docs/sub while still
      // visiting the files in /docs. Skipped subtrees get no postVisitDirectory call, so the count
      // stays balanced.
      if (recurse || (recursionLevel == 0))
      {
        recursionLevel++;
        if (r == null)
        {
          // Print the directory, then clear to end of line and return to column 1
          System.err.print(directory.toString()+"\033[K\033[1G");
        }
        else
        {
          r.scanning(directory);
        }
        return result;
      }
      return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path directory, IOException x)
    {
      // Balances the increment made when the directory was entered.
      recursionLevel--;
      return result;
    }

    /**
     * Whether any query is found in the XML part's text (or its raw XML, with that setting on).
     */
    private boolean matches(byte[] data)
    {
      String s;
      if (searchRawXML)
      {
        // Unless raw XML is searched, every tag is removed, so text split across elements joins
        // up. For example, "<p>foo<span>bar</span></p>" becomes "foobar".
        s = new String(data, UTF8);
      }
      else
      {
        s = new String(data, UTF8)
                       .replaceAll("<[^>]*>", "");
      }

      boolean isMatch = false;
      if (substrings != null)
      {
        // The queries are alternatives: the first one found ends the loop. An empty query string
        // always matches, because indexOf("") is 0.
        for (int i=0; i<substrings.length; i++)
        {
          if (isCaseSensitive)
          {
            isMatch = (s.indexOf(substrings[i]) > -1);
          }
          else
          {
            // Both sides are upper-cased for each comparison, so the case-insensitive check
            // compares the query with the text in a single case.
            isMatch = (s.toUpperCase().indexOf(substrings[i].toUpperCase()) > -1);
          }
          if (isMatch)
            break;
        }
      }
      else
      {
        for (int i=0; i<regex.length; i++)
        {
          // find() accepts a match anywhere in the text, not only one spanning the whole part.
          isMatch = regex[i].matcher(s).find();
          if (isMatch)
            break;
        }
      }
      return isMatch;
    }

    boolean search(byte[] data, Path file, String password)
    {
      // Returns true only after a match has been reported to the panel or console.
      boolean isMatch = matches(data);
      // With "Search all parts" on, the other XML parts outside META-INF/ are searched too, read
      // with the password that opened content.xml.
      if (!isMatch && searchAllParts)
      {
        try
        {
          // The file is opened as a separate container and closed in the finally block. A null
          // password is passed through unchanged for unencrypted files.
          Container odf = new Container(file.toFile());
          try
          {
            for (String name : odf.getNames())
            {
              // content.xml is excluded because it was already tested, and the !isMatch check
              // stops further reads after the first matching part.
              if (!isMatch && name.endsWith(".xml") && !name.startsWith("META-INF/")
                  && !name.equals("content.xml"))
                isMatch = matches(odf.get(name).data(password));
            }
          }
          finally
          {
            odf.close();
          }
        }
        catch (Exception x)
        {
          // A part that cannot be read leaves the file unmatched.
        }
      }
      if (isMatch)
      {
        if (r != null)
        {
          r.matches(file, password);
        }
        else
        {
          // This is the non-GUI case.
          System.out.println
            (((password != null)
              ? "[C]"
              : "[P]"
             )
           +" "+file
            );
        }
        return true;
      }
      return false;
    }

    private void searchFile(Path file)
    {
      try
      {
        // Any exception while opening or reading skips the file without a report.
        Container odf = new Container(file.toFile());
        // content.xml is searched first; a file without it is skipped.
        Entry content = odf.get("content.xml");
        if (content == null)
        {
          // The container is closed here because a file without content.xml is not searched
          // further.
          odf.close();
          return;
        }
        if (content.isEncrypted())
        {
          // The container is left open here and passed on with the entry, the inspector and the
          // panel.
          PasswordManager
            .getInstance().add
            (this, r, file, odf, content);
        }
        else
        {
          // The container is closed also when reading the entry fails.
          try
          {
            search(content.data(), file, null);
          }
          finally
          {
            odf.close();
          }
        }
      }
      catch (Exception x)
      {
        // no action
      }
    }

    // Volatile, as stop() writes it on the event thread while the walk reads it.
    private volatile FileVisitResult result = FileVisitResult.CONTINUE;
    private final boolean recurse;
    private final boolean searchRawXML;
    private final boolean searchAllParts;
    private final ResultsPanel.ResultComponent r;
    /**
     * Updated only from walker callbacks, which run on the worker thread.
     */
    private int recursionLevel;
  }

  /////////////////////////////////////////////////////////////////
  // CONSTANTS, DATA MEMBERS
  /////////////////////////////////////////////////////////////////

  private volatile Inspector inspector;
  private Path       root;
  private boolean    isRecursive;
  private boolean    isCaseSensitive;
  /**
   * matches() tests substrings first and uses regex only when substrings is null.
   */
  private String[]   substrings;
  private Pattern[]  regex;
  private boolean    isRunning;
  /**
   * Null selects console mode.
   */
  private final ResultsPanel results;

  /**
   * XML part bytes are decoded as UTF-8.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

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

  //none
}
