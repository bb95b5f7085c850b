/*
 * JUnit 4 tests for Ini and Line, covering loading a file, reading strings and integers, listing
 * keys and sections, changing values, writing back with flush, and parsing single lines. The
 * helpers _file and _ini write text to a new file in a TemporaryFolder and load it, so each test
 * works on its own file. The missing-file test redirects System.err and restores it in a finally
 * block.
 */
package jeff.ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniTest
{
  /**
   * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so files
   * never leak between tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  private File _file (String text) throws IOException
  {
    File file = folder.newFile ();
    Files.writeString (file.toPath (), text);
    return file;
  }

  private Ini _ini (String text) throws IOException
  {
    return new Ini (_file (text));
  }

  @Test
  public void loadsAndReadsValues () throws IOException
  {
    Ini ini = _ini ("name = demo\n[server]\nhost = localhost\n");
    assertEquals ("demo", ini.get ("name"));
    assertEquals ("localhost", ini.get ("server", "host"));
    // Top-level lookups don't reach into sections: "host" exists only under [server].
    assertNull (ini.get ("host"));
    assertNull (ini.get ("server", "port"));
    assertNull (ini.get ("nowhere", "host"));
  }

  @Test
  public void readsIntegers () throws IOException
  {
    Ini ini = _ini ("n = 42\nword = forty\n[s]\nport = -8080\n");
    assertEquals (42, ini.getNumber ("n"));
    assertEquals (-8080, ini.getNumber ("s", "port"));
    // getNumber throws NumberFormatException for a missing key, a non-numeric value or a missing
    // section; it does not return a default.
    assertThrows (NumberFormatException.class, () -> ini.getNumber ("absent"));
    assertThrows (NumberFormatException.class, () -> ini.getNumber ("word"));
    assertThrows (NumberFormatException.class, () -> ini.getNumber ("t", "port"));
  }

  @Test
  public void listsKeysAndSections () throws IOException
  {
    Ini ini = _ini ("a=1\nb=2\n[s]\nc=3\n[t]\n");
    assertEquals (Set.of ("a", "b"), ini.keys ());
    assertEquals (Set.of ("c"), ini.keys ("s"));
    // A header with no bindings gives an empty set, but an unknown section gives null.
    assertEquals (Set.of (), ini.keys ("t"));
    assertNull (ini.keys ("u"));
    assertEquals (Set.of ("s", "t"), ini.sectionNames ());
  }

  @Test
  public void changesValues () throws IOException
  {
    Ini ini = _ini ("a=1\n[s]\nb=2\n");
    ini.put ("a", "10");
    ini.put ("s", "b", "20");
    // Putting into a section that doesn't exist creates it, which is why "new" then shows up in
    // sectionNames.
    ini.put ("new", "c", "30");
    assertEquals ("10", ini.get ("a"));
    assertEquals ("20", ini.get ("s", "b"));
    assertEquals ("30", ini.get ("new", "c"));
    assertEquals (Set.of ("s", "new"), ini.sectionNames ());
  }

  @Test
  public void flushWritesBackWhatIsRead () throws IOException
  {
    File file = _file ("a=1\n[s]\nb=2\n");
    Ini ini = new Ini (file);
    ini.put ("c", "3");
    ini.put ("t", "d", "4");
    ini.flush ();
    Ini again = new Ini (file);
    assertEquals (Set.of ("a", "c"), again.keys ());
    assertEquals ("3", again.get ("c"));
    assertEquals ("2", again.get ("s", "b"));
    assertEquals ("4", again.get ("t", "d"));

    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    _ini ("a=1\n[s]\nb=2\n").flush (new PrintStream (out, true));
    // Top-level bindings are written first with no header, and each group is followed by a blank
    // line.
    assertEquals ("a=1\n\n[s]\nb=2\n\n", out.toString ());

    // Constructing on a path whose parent directory doesn't exist does not throw; the failure only
    // appears when flush tries to write.
    Ini unwritable = new Ini (new File (folder.getRoot (), "no/such.ini"));
    assertThrows (IOException.class, () -> unwritable.flush ());
  }

  @Test
  public void missingFileStartsEmptyAndFlushCreatesIt () throws IOException
  {
    File file = new File (folder.getRoot (), "missing.ini");
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    // stderr is captured so the constructor's message can be checked, and it is restored in
    // finally so a failure here doesn't leave it redirected.
    System.setErr (new PrintStream (out, true));
    Ini ini;
    try
      {
        ini = new Ini (file);
      }
    finally
      {
        System.setErr (err);
      }
    assertEquals ("Ini unable to read file " + file, out.toString ().trim ());
    assertTrue (ini.keys ().isEmpty ());
    assertTrue (ini.sectionNames ().isEmpty ());
    ini.put ("s", "k", "v");
    ini.flush ();
    assertEquals ("v", new Ini (file).get ("s", "k"));
  }

  @Test
  public void headersAndIgnoredLines ()
  {
    // The section name keeps its inner spaces untrimmed, and the text after the closing bracket is
    // ignored.
    Line header = new Line ("[ a b ] c=d");
    assertEquals (Line.LineType.SECTION, header.type);
    assertEquals (" a b ", header.section);
    // Unclosed headers, lines without '=', semicolon comments and blank lines all parse as NONE; s
    // is the assertion message.
    for (String s : new String[] { "[broken", "no equals", "; c = d", "", "   " })
      assertEquals (s, Line.LineType.NONE, new Line (s).type);
  }

  @Test
  public void bindingsSplitAtFirstEqualsAndTrim ()
  {
    // Only the first '=' splits, both sides are trimmed, and ";x" stays in the value, so an inline
    // semicolon does not start a comment.
    Line line = new Line ("  a = b=c ;x  ");
    assertEquals (Line.LineType.BINDING, line.type);
    assertEquals ("a", line.id);
    assertEquals ("b=c ;x", line.value);
    assertEquals ("", new Line ("a=").value);
    // Because of the leading tab this line is not read as a header, so it falls through to the
    // binding rule with the id "[t]".
    Line tab = new Line ("\t[t] = 1");
    assertEquals (Line.LineType.BINDING, tab.type);
    assertEquals ("[t]", tab.id);
  }

  @Test
  public void repeatedHeaderMergesAndLaterKeyWins () throws IOException
  {
    // The second [s] header merges into the first, b=2 overrides b=1, and the blank and comment
    // lines are skipped.
    Ini ini = _ini ("top=1\n\n; note\n[s]\na=1\nb=1\n[t]\nx=1\n[s]\nb=2\n");
    assertEquals (Set.of ("top"), ini.keys ());
    assertEquals ("1", ini.get ("s", "a"));
    assertEquals ("2", ini.get ("s", "b"));
    assertEquals (Set.of ("s", "t"), ini.sectionNames ());
  }
}
