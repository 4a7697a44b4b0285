package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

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
  
  /** The conditions of the 8080 and Z80 jumps, calls and returns, 8 codes apart. */
  static final String[] CONDITIONS = { "NZ", "Z", "NC", "C", "PO", "PE", "P", "M" };
  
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
  
  /** The depth of the IF blocks being skipped: 0 while lines are assembled. */
  private int skip;
  private boolean ended;
  /** A file named by INCLUDE, read after the line that names it. */
  private File include;
  /** The object of pass 2 as lines { address, bytes.. }. */
  private int[][] object;
  private int objects;
  
  /**
   * Assembles source in two passes and writes the object in mode; the result is the address range
   * and the byte count. An error names the line it met.
   */
  public static String assemble( BufferedOutputStream out, int mode, BufferedWriter sym, BufferedWriter log, File source, AsmFormat format )
      throws AsmException, IOException
  {
    SourceContext context = new SourceContext();
    String[] text = FileSupport.readLines( source );
    format.sym = new SymbolTable( context, 65536, source.getName() );
    try {
      for ( format.pass = 1; format.pass <= 2; format.pass++ ) {
        if ( format.pass == 1 ) {
          format.sym.clear();
        } else {
          format.sym.init();
        }
        format.skip = format.objects = 0;
        format.ended = false;
        format.object = new int[64][];
        format.read( context, source, text, format.pass == 2 ? log : null );
      }
    } catch ( AsmException ex ) {
      throw new AsmException( "Asm2Obj", ex, "Error : " + ex.getMessage() + "\nLine(" + context.line + ") : " + context.text );
    }
    int[][] lines = Arrays.copyOf( format.object, format.objects );
    int count = DumpConverter.write( out, mode, lines );
    format.sym.writeSymbols( sym );
    format.sym.writeSymbolList( log );
    int[][] runs = DumpConverter.runs( lines );
    if ( runs.length == 0 ) {
      return count + " bytes";
    }
    int[] last = runs[runs.length - 1];
    return ConsoleUtil.toHex( runs[0][0], 2 ) + "-" + ConsoleUtil.toHex( last[0] + last.length - 2, 2 ) + " : " + count + " bytes";
  }
  
  /**
   * One pass over the lines of a file; an INCLUDE reads its file after the line that names it.
   */
  private void read( SourceContext context, File file, String[] text, BufferedWriter log ) throws AsmException, IOException
  {
    for ( int i = 0; i < text.length && !ended; i++ ) {
      context.file = file;
      context.line = i + 1;
      context.text = text[i];
      int address = sym.getLocation();
      int[] bytes = line( context, text[i] );
      if ( pass == 2 && bytes.length > 0 ) {
        int[] line = new int[bytes.length + 1];
        line[0] = address;
        for ( int k = 0; k < bytes.length; k++ ) {
          line[k + 1] = bytes[k] & 0xff;
        }
        if ( objects == object.length ) {
          object = Arrays.copyOf( object, objects * 2 );
        }
        object[objects++] = line;
      }
      sym.setLocation( sym.getLocation() + bytes.length );
      if ( log != null ) {
        // Four bytes a row; the source follows the first row.
        int k = 0;
        do {
          StringBuffer row = new StringBuffer( ConsoleUtil.toHex( address + k, 2 ) );
          for ( int n = k + 4; k < n; k++ ) {
            row.append( k < bytes.length ? " " + ConsoleUtil.toHex( bytes[k], 1 ) : k < 4 ? "   " : "" );
          }
          log.write( row.append( k == 4 ? "\t" + text[i] : "" ).append( '\n' ).toString() );
        } while ( k < bytes.length );
      }
      if ( include != null ) {
        File next = include;
        include = null;
        read( context, next, FileSupport.readLines( next ), log );
      }
    }
  }
  
  /**
   * The bytes of one source line: [label[:]] [op [operands]] [; comment].
   */
  private int[] line( SourceContext context, String text ) throws AsmException
  {
    String code = mask( text );
    int end = findDelimiter( code, 0, code.length(), ";" );
    int from = skipChars( code, 0, end, " \t" );
    int to = findDelimiter( code, from, end, " \t:" );
    if ( to < end && code.charAt( to ) == ':' ) {
      to++;
    }
    String label = null;
    if ( to > from && (from == 0 || code.charAt( to - 1 ) == ':') ) {
      label = text.substring( from, to );
      from = skipChars( code, to, end, " \t" );
      to = findDelimiter( code, from, end, " \t" );
    }
    String op = text.substring( from, to ).toUpperCase();
    int at = skipChars( code, to, end, " \t" );
    int next = findDelimiter( code, at, end, " \t" );
    if ( label == null && text.substring( at, next ).equalsIgnoreCase( "EQU" ) ) {
      // "name EQU e" with the name indented
      label = text.substring( from, to );
      op = "EQU";
      at = skipChars( code, next, end, " \t" );
    }
    String operand = text.substring( at, end ).trim();
    boolean opensIf = op.equals( "IF" ) || op.equals( "IFDEF" ) || op.equals( "IFNDEF" );
    if ( skip > 0 ) {
      // Only the nesting is followed, so a skipped line may name anything.
      if ( opensIf ) {
        skip++;
      } else if ( op.equals( "ENDIF" ) || op.equals( "ELSE" ) && skip == 1 ) {
        skip--;
      }
      return new int[0];
    }
    if ( label != null && !op.equals( "EQU" ) ) {
      if ( pass == 1 ) {
        sym.add( label );
      } else {
        sym.lookupSymbol( label, true );
      }
    }
    String[] args = split( code, text, at, end );
    int[] bytes = new int[0];
    if ( op.length() == 0 || op.equals( "ENDIF" ) ) {
      return bytes;
    } else if ( opensIf ) {
      boolean on = op.equals( "IF" ) ? sym.evaluate( operand, -1, 0xffff ) != 0 : sym.isDefined( operand ) == op.equals( "IFDEF" );
      skip = on ? 0 : 1;
    } else if ( op.equals( "ELSE" ) ) {
      skip = 1;
    } else if ( op.equals( "EQU" ) ) {
      if ( label == null ) {
        throw new AsmException( "Syntax Error" );
      }
      if ( pass == 1 ) {
        sym.defineSymbol( label, operand );
      } else {
        // Defining it again would leave unset the used flag that IFDEF reads; a lookup sets it.
        sym.lookupSymbol( label, false );
      }
    } else if ( op.equals( "ORG" ) ) {
      sym.setLocation( sym.evaluate( operand, -1, 0xffff ) );
    } else if ( op.equals( "DS" ) || op.equals( "DEFS" ) ) {
      sym.setLocation( sym.getLocation() + sym.evaluate( operand, -1, 0xffff ) );
    } else if ( op.equals( "DB" ) || op.equals( "DEFB" ) || op.equals( "DEFM" ) ) {
      for ( int i = 0; i < args.length; i++ ) {
        int[] value = pass == 1 ? sym.evaluateOrDefaultArray( args[i] ) : sym.evaluateToBytes( args[i] );
        bytes = Arrays.copyOf( bytes, bytes.length + value.length );
        System.arraycopy( value, 0, bytes, bytes.length - value.length, value.length );
      }
    } else if ( op.equals( "DW" ) || op.equals( "DEFW" ) ) {
      bytes = new int[args.length * 2];
      for ( int i = 0; i < args.length; i++ ) {
        int value = value( args[i] );
        bytes[i * 2] = bigEndian() ? value >> 8 : value;
        bytes[i * 2 + 1] = bigEndian() ? value : value >> 8;
      }
    } else if ( op.equals( "END" ) ) {
      ended = true;
    } else if ( op.equals( "INCLUDE" ) ) {
      include = context.resolve( sym.getString( operand ) );
    } else if ( op.equals( "FUNC" ) ) {
      // name(p, ..) body; the body goes last
      int open = findDelimiter( code, at, end, "(" );
      if ( open == end ) {
        throw new AsmException( "Syntax Error" );
      }
      int close = skipToCloseParen( code, open + 1, end );
      String[] params = split( code, text, open + 1, close - 1 );
      params = Arrays.copyOf( params, params.length + 1 );
      params[params.length - 1] = substringTrimmed( text, close, end );
      if ( pass == 1 ) {
        sym.defineFunction( substringTrimmed( text, at, open ), params );
      }
    } else if ( op.equals( "ERROR" ) ) {
      String[] error = pass == 2 ? sym.evaluateError( operand ) : null;
      if ( error != null ) {
        throw new AsmException( error[0] );
      }
    } else if ( (bytes = encode( op, args )) == null ) {
      throw new AsmException( "Invalid Instruction" );
    }
    return bytes;
  }
  
  /**
   * The operands in text[from, to), split at the commas outside quotes and parentheses.
   */
  private static String[] split( String code, String text, int from, int to )
  {
    String[] args = new String[0];
    from = skipChars( code, from, to, " \t" );
    while ( from < to ) {
      int comma = findDelimiter( code, from, to, "," );
      args = Arrays.copyOf( args, args.length + 1 );
      args[args.length - 1] = substringTrimmed( text, from, comma );
      from = comma + 1;
    }
    return args;
  }
  
  /**
   * The line with the quote of the Z80 register AF' hidden, as it opens no string; the line keeps
   * its length, so indexes found in it hold for the line itself.
   */
  private static String mask( String text )
  {
    StringBuffer code = new StringBuffer( text );
    for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      if ( c == '\'' && i >= 2 && text.regionMatches( true, i - 2, "AF", 0, 2 ) && (i == 2 || " \t,".indexOf( text.charAt( i - 3 ) ) >= 0) ) {
        code.setCharAt( i, '_' );
      } else if ( c == '\'' || c == '"' ) {
        int close = text.indexOf( c, i + 1 );
        i = close < 0 ? text.length() : close;
      }
    }
    return code.toString();
  }
  
  /**
   * The index of name in list, any case, or -1.
   */
  static int find( String name, String[] list )
  {
    for ( int i = 0; i < list.length; i++ ) {
      if ( list[i].equalsIgnoreCase( name ) ) {
        return i;
      }
    }
    return -1;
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
    byte[] code = String.valueOf( c ).getBytes( FileSupport.SJIS );
    return code.length == 1 ? code[0] & 0xff : ((code[0] & 0xff) << 8) | (code[1] & 0xff);
  }
  
  static boolean isQuoted( String text, int from, int to )
  {
    char c = text.charAt( from );
    return to - from >= 2 && (c == '\'' || c == '"') && text.charAt( to - 1 ) == c;
  }
  
}
