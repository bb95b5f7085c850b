import java.io.File;

import jeff.ini.Ini;

/**
 * Loads the INI file named on the command line and prints its top-level bindings, then each
 * section's.
 */
public class Example
{
  public static void main (String[] args)
  {
    Ini ini = new Ini (new File (args[0]));
    for (String key : ini.keys ())
      System.out.println (key + " = " + ini.get (key));
    for (String sectionName : ini.sectionNames ())
      {
        System.out.println ("[" + sectionName + "]");
        for (String key : ini.keys (sectionName))
          System.out.println ("  " + key + " = " + ini.get (sectionName, key));
      }
  }
}
