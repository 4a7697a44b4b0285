package hal8999.asm;

import hal8999.common.AsmException;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * The two-pass assembler engine. Each CPU class implements encode; the engine reads the source,
 * runs the directives through SymbolTable and writes the object in one of the four modes.
 */
public abstract class AsmFormat
{
  
  /** The symbols of the source being assembled. */
  SymbolTable sym;
  /** 1 while sizes are found, 2 while the bytes are made. */
  int pass;
  
  /**
   * The bytes of one instruction at the location (sym.getLocation()), or null when op is no
   * instruction of this CPU. op is upper case; args are the operands split at the commas outside
   * quotes and parentheses, trimmed (none: an empty array).
   */
  abstract int[] encode( String op, String[] args ) throws AsmException;
  
  /** The byte order of DW/DEFW. */
  boolean bigEndian()
  {
    return false;
  }
  
  /**
   * An operand's 16-bit value; in pass 1 an undefined name gives 0.
   */
  final int value( String expr ) throws AsmException
  {
    if ( pass == 1 ) {
      int value = sym.evaluateOrDefault( expr, -1, 0xffff );
      return value == 0x1000000 ? 0 : value;
    }
    return sym.evaluate( expr, -1, 0xffff );
  }
  
  /**
   * A relative operand as its displacement byte: a label gives its distance from next, the
   * address after the instruction; a number is the displacement itself. Outside -128..127 is
   * "Out of Range" in pass 2.
   */
  final int relative( String expr, int next ) throws AsmException
  {
    if ( pass == 1 ) {
      return 0;
    }
    int distance = (short) sym.evaluate( expr, next, 0xffff );
    if ( distance < -128 || distance > 127 ) {
      throw new AsmException( "Out of Range" );
    }
    return distance & 0xff;
  }
  
  public static String assemble( BufferedOutputStream out, int mode, BufferedWriter sym, BufferedWriter log, File source, AsmFormat format )
      throws AsmException, IOException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  static String stripLabelColon( String name )
  {
    return name.endsWith( ":" ) ? name.substring( 0, name.length() - 1 ) : name;
  }
  
  static String substringTrimmed( String text, int from, int to )
  {
    return text.substring( from, to ).trim();
  }
  
  static int skipChars( String text, int from, int to, String chars )
  {
    while ( from < to && chars.indexOf( text.charAt( from ) ) >= 0 ) {
      from++;
    }
    return from;
  }
  
  /**
   * The first delimiter at or after from, or to. Quoted runs are skipped, and so are nested
   * parentheses when '(' is not a delimiter.
   */
  static int findDelimiter( String text, int from, int to, String delimiters )
  {
    for ( int i = from; i < to; i++ ) {
      char c = text.charAt( i );
      if ( delimiters.indexOf( c ) >= 0 ) {
        return i;
      }
      if ( c == '\'' || c == '"' ) {
        int end = text.indexOf( c, i + 1 );
        i = end < 0 || end >= to ? to : end;
      } else if ( c == '(' ) {
        i = skipToCloseParen( text, i + 1, to ) - 1;
      }
    }
    return to;
  }
  
  /**
   * The index after the ')' that closes the '(' before from, or to when none does.
   */
  static int skipToCloseParen( String text, int from, int to )
  {
    for ( int depth = 1, i = from; i < to; i++ ) {
      char c = text.charAt( i );
      if ( c == '\'' || c == '"' ) {
        int end = text.indexOf( c, i + 1 );
        i = end < 0 || end >= to ? to : end;
      } else if ( c == '(' ) {
        depth++;
      } else if ( c == ')' && --depth == 0 ) {
        return i + 1;
      }
    }
    return to;
  }
  
  /**
   * A one-character literal of c.
   */
  static String quoteChar( char c )
  {
    return c == '\'' ? "\"'\"" : "'" + c + "'";
  }
  
  /**
   * The code of the character at index: ASCII as it is, half-width katakana A1H-DFH, anything
   * else its Windows-31J bytes.
   */
  static int charValue( String text, int index, String sourceName )
  {
    char c = text.charAt( index );
    if ( c >= '\uFF61' && c <= '\uFF9F' ) {
      return c - 0xFF61 + 0xA1;
    }
    if ( c < 0x80 ) {
      return c;
    }
    try {
      byte[] code = String.valueOf( c ).getBytes( "Windows-31J" );
      return code.length == 1 ? code[0] & 0xff : ((code[0] & 0xff) << 8) | (code[1] & 0xff);
    } catch ( java.io.UnsupportedEncodingException ex ) {
      throw new IllegalStateException( ex );
    }
  }
  
  static boolean isQuoted( String text, int from, int to )
  {
    char c = text.charAt( from );
    return to - from >= 2 && (c == '\'' || c == '"') && text.charAt( to - 1 ) == c;
  }
  
}
