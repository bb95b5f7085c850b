/*
 * Parses one line of INI text, character by character with a small state machine, into a section
 * header, a key/value binding, or nothing. The results go into public fields that Ini._read reads,
 * and type says which of those fields were filled.
 */
package jeff.ini;

class Line
{
  public String   section;
  public String   id;
  public String   value;
  public String   comment;
  public LineType type;
  
  /**
   * INIT skips leading spaces and picks the line kind from the first other character. SECTION and
   * ID collect text, VALUE keeps everything after the first '=', and COMMENT stops the scan.
   */
  private enum State
  {
    INIT, SECTION, ID, VALUE, COMMENT,
  }
  
  public Line (String s)
  {
    int len = s.length ();
    boolean reuseChar = false;
    type = LineType.NONE;
    State state = State.INIT;
    StringBuilder accum = new StringBuilder ();
    // Kept across iterations so a reused character is processed again
    char c = 0;
    for (int n = 0; n != len; )
      {
        if (! reuseChar)
          c = s.charAt (n++);
        reuseChar = false;
        switch (state)
        {
          case INIT:
            switch (c)
            {
              case ' ':
                break;
              case '[':
                state = State.SECTION;
                break;
              case ';':
                state = State.COMMENT;
                break;
              default:
                // The character begins the key, so it is not consumed here; the ID state handles
                // it on the next pass.
                reuseChar = true;
                state = State.ID;
                break;
            }
            break;
          case SECTION:
            switch (c)
            {
              case ']':
                // The text between the brackets is kept untrimmed, so "[ a ]" names section " a ",
                // and anything after ']' is ignored. A header with no ']' leaves type NONE.
                section = accum.toString ();
                type = LineType.SECTION;
                n = len;
                break;
              default:
                accum.append (c);
                break;
            }
            break;
          case ID:
            switch (c)
            {
              // Only the first '=' splits the line; any later '=' or ';' belongs to the value. For
              // example, "k = a=b ;x" gives id "k" and value "a=b ;x".
              case '=':
                id = accum.toString ().trim ();
                accum = new StringBuilder ();
                state = State.VALUE;
                break;
              default:
                accum.append (c);
                break;
            }
            break;
          case VALUE:
            accum.append (c);
            break;
          case COMMENT:
            n = len;
            break;
        }
      }
    // Only reaching an '=' makes a binding, so a line without one, such as "abc", stays NONE. An
    // empty remainder gives an empty value; for example, "k=" binds k to "".
    if (state == State.VALUE)
      {
        value = accum.toString ().trim ();
        type = LineType.BINDING;
      }
  }
  
  public static enum LineType
  {
    SECTION, BINDING, NONE,
  }
}
