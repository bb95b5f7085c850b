/*
 * Loads an INI-style file into a top-level map of key/value pairs and a map from section name to
 * that section's own key/value map, and can write both back out. The constructor reads the file
 * once through _read, which hands each text line to Line for parsing. get, keys and getNumber
 * query the maps, put edits them, and flush rewrites the whole file from the maps. Writes and
 * flushes synchronize on the instance; the query methods do not.
 */
package jeff.ini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;

public class Ini
{
  /**
   * The same path is read by the constructor and overwritten by flush().
   */
  private File				   _file;
  private HashMap<String, String>	   _table;
  /**
   * Maps each section name to its bindings. A section named twice in the file shares one map, so
   * its keys merge.
   */
  private HashMap<String, HashMap<String, String>> _sections;
  
  /**
   * A missing file is only reported on standard error and leaves both maps empty. The object still
   * works, and a later flush() creates the file.
   */
  public Ini (File file)
  {
    _table = new HashMap<String, String> ();
    _sections = new HashMap<String, HashMap<String, String>> ();
    
    _file = file;
    try
      {
        InputStream is = new FileInputStream (file);
        _read (is);
        is.close ();
      }
    catch (FileNotFoundException exn)
      {
        System.err.println ("Ini unable to read file " + file);
      }
    catch (IOException exn)
      {
        System.err.println ("Ini unable to close input stream " + file);
      }
  }
  
  /**
   * Throws IOException when the file cannot be opened or written, so unsaved changes are not
   * taken for saved.
   */
  public synchronized void flush () throws IOException
  {
    try
      {
        PrintStream ps = new PrintStream (new FileOutputStream (_file));
        flush (ps);
        ps.close ();
        // PrintStream records write errors instead of throwing them, so the error flag is checked
        // only after close, which also pushes out the buffered output.
        if (ps.checkError ())
          throw new IOException ("Ini.flush: unable to write file " + _file);
      }
    catch (FileNotFoundException exn)
      {
        throw new IOException ("Ini.flush: unable to open file " + _file, exn);
      }
  }
  
  /**
   * Writes the top-level bindings first, with no header, then each section as a [name] line
   * followed by its bindings. Both orders follow HashMap iteration, so they need not match the
   * order in which they were read. Comment lines and unparsed lines are not reproduced.
   */
  public synchronized void flush (PrintStream ps)
  {
    _flushTable (_table, ps);
    Set<String> sectionNames = sectionNames ();
    Iterator<String> iter = sectionNames.iterator ();
    while (iter.hasNext ())
      {
        String sectionName = iter.next ();
        HashMap<String, String> section = _sections.get (sectionName);
        ps.print ('[');
        ps.print (sectionName);
        ps.println (']');
        _flushTable (section, ps);
      }
  }
  
  /**
   * Every table, even an empty one, ends with a blank line; for example {a=1} prints "a=1" and
   * then an empty line.
   */
  private void _flushTable (HashMap<String, String> table, PrintStream ps)
  {
    Set<String> keys = table.keySet ();
    Iterator<String> iter = keys.iterator ();
    while (iter.hasNext ())
      {
        String key = iter.next ();
        String value = table.get (key);
        ps.print (key);
        ps.print ("=");
        ps.println (value);
      }
    ps.println ();
  }
  
  public String get (String key)
  {
    return _table.get (key);
  }
  
  /**
   * Integer.parseInt throws NumberFormatException both for a non-numeric value and for a missing
   * key, because get then returns null.
   */
  public int getNumber (String key)
  {
    return Integer.parseInt (get (key));
  }
  
  /**
   * Returns null when either the section or the key is absent.
   */
  public String get (String sectionName, String key)
  {
    HashMap<String, String> section = _sections.get (sectionName);
    String value = null;
    if (section != null)
      value = section.get (key);
    return value;
  }
  
  public int getNumber (String sectionName, String key)
  {
    return Integer.parseInt (get (sectionName, key));
  }
  
  public Set<String> keys ()
  {
    return _table.keySet ();
  }
  
  /**
   * Returns null rather than an empty set for an unknown section; otherwise the result is a live
   * view of that section's key set.
   */
  public Set<String> keys (String sectionName)
  {
    HashMap<String, String> section = _sections.get (sectionName);
    Set<String> keySet = null;
    if (section != null)
    	keySet = section.keySet ();
    return keySet;
  }
  
  public synchronized void put (String key, String value)
  {
    _table.put (key, value);
  }
  
  /**
   * Creates the section on first use, so a later flush() prints its header.
   */
  public synchronized void put (String sectionName, String key, String value)
  {
    HashMap<String, String> section = _sections.get (sectionName);
    if (section == null)
      {
        section = new HashMap<String, String> ();
        _sections.put (sectionName, section);
      }
    section.put (key, value);
  }
  
  /**
   * Fills the maps in two phases. The first loop collects top-level bindings and stops at the
   * first section header; the second sends each binding to the most recently opened section.
   * Scanner.hasNext looks for a further token, so trailing blank or whitespace-only lines end the
   * loop without being read.
   */
  private void _read (InputStream is)
  {
    _table.clear ();
    Scanner sc = new Scanner (is);
    Line line = null;
    // Bindings before the first section header go into the top-level table
    while (sc.hasNext ())
      {
        String s = sc.nextLine ();
        line = new Line (s);
        switch (line.type)
        {
          case SECTION:
            break;
          case BINDING:
            _addBinding (_table, line.id, line.value);
        }
        if (line.type == Line.LineType.SECTION)
          break;
      }
    
    // No header was seen, or the file was empty, so there are no sections to read.
    if (line == null || line.type != Line.LineType.SECTION)
      return;
    
    HashMap<String, String> section = _addSection (line.section);
    while (sc.hasNext ())
      {
        String s = sc.nextLine ();
        line = new Line (s);
        switch (line.type)
        {
          case SECTION:
            section = _addSection (line.section);
            break;
          case BINDING:
            _addBinding (section, line.id, line.value);
            break;
        }
      }
  }
  
  /**
   * Live view of the section names, which flush(PrintStream) walks to write each section.
   */
  public Set<String> sectionNames ()
  {
    return _sections.keySet ();
  }
  
  private synchronized void _addBinding (HashMap<String, String> table,
  				String id, String value)
  {
    table.put (id, value);
  }
  
  /**
   * A repeated header returns the existing map; for example [a] x=1 and a later [a] y=2 leave
   * section a holding both x and y.
   */
  private synchronized HashMap<String, String> _addSection (String sectionName)
  {
    HashMap<String, String> section = _sections.get (sectionName);
    if (section == null)
      {
        section = new HashMap<String, String> ();
        _sections.put (sectionName, section);
      }
    return section;
  }
}
