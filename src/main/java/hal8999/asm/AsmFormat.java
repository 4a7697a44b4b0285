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
    throw new AsmException( "Not Implemented" );
  }
  
  /**
   * A relative operand as its displacement byte: a label gives its distance from next, the
   * address after the instruction; a number is the displacement itself. Outside -128..127 is
   * "Out of Range" in pass 2.
   */
  final int relative( String expr, int next ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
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
    throw new IllegalStateException( "Not Implemented" );
  }
  
  static int findDelimiter( String text, int from, int to, String delimiters )
  {
    throw new IllegalStateException( "Not Implemented" );
  }
  
  static String quoteChar( char c )
  {
    throw new IllegalStateException( "Not Implemented" );
  }
  
  static int charValue( String text, int index, String sourceName )
  {
    throw new IllegalStateException( "Not Implemented" );
  }
  
  static boolean isQuoted( String text, int from, int to )
  {
    throw new IllegalStateException( "Not Implemented" );
  }
  
  static int skipToCloseParen( String text, int from, int to )
  {
    throw new IllegalStateException( "Not Implemented" );
  }
  
}
