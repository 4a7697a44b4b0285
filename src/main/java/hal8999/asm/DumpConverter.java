package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Dump lines "AAAA: XX XX ..." and object files. Holds the one dump-line parser, the one printer
 * and the one writer of the four output modes; a line of bytes is kept as { address, b1 .. bn }.
 */
public final class DumpConverter
{
  
  /**
   * Writes the dump's bytes in mode; the log gets one line per contiguous run.
   */
  public static String convert( OutputStream out, int mode, BufferedWriter log, boolean remarks, File dmpFile ) throws AsmException, IOException
  {
    int[][] lines = read( dmpFile );
    int count = write( out, mode, lines );
    if ( log != null ) {
      int[][] runs = runs( lines );
      for ( int i = 0; i < runs.length; i++ ) {
        log.write( ConsoleUtil.toHex( runs[i][0], 2 ) + "-" + ConsoleUtil.toHex( runs[i][0] + runs[i].length - 2, 2 ) + " : "
                   + (runs[i].length - 1) + " bytes\n" );
      }
    }
    return count + " bytes";
  }
  
  /**
   * One dump line as { address, bytes.. }, or null for a line that holds none: blank, or starting
   * ';', '#' or "//". From ';' on is a comment. A byte that is not hex is "Bad Format".
   */
  public static int[] parseLine( String line ) throws AsmException
  {
    int semicolon = line.indexOf( ';' );
    String text = (semicolon < 0 ? line : line.substring( 0, semicolon )).trim();
    if ( text.length() == 0 || text.startsWith( "#" ) || text.startsWith( "//" ) ) {
      return null;
    }
    String[] fields = text.replace( ':', ' ' ).trim().split( "[ \t]+" );
    if ( fields[0].length() > 4 || (text.indexOf( ':' ) >= 0 && text.indexOf( ':' ) != fields[0].length()) ) {
      throw new AsmException( "Bad Format" );
    }
    int[] result = new int[fields.length];
    for ( int i = 0; i < fields.length; i++ ) {
      if ( (i > 0 && fields[i].length() != 2) || !fields[i].matches( "[0-9A-Fa-f]+" ) ) {
        throw new AsmException( "Bad Format" );
      }
      result[i] = Integer.parseInt( fields[i], 16 );
    }
    return result;
  }
  
  /**
   * Every dump line of the file, in the order given. An error names the line.
   */
  public static int[][] read( File file ) throws AsmException
  {
    String[] text = FileSupport.readLines( file );
    int[][] lines = new int[text.length][];
    int count = 0;
    for ( int i = 0; i < text.length; i++ ) {
      try {
        if ( (lines[count] = parseLine( text[i] )) != null ) {
          count++;
        }
      } catch ( AsmException ex ) {
        throw new AsmException( ex.getMessage() + "\nLine(" + (i + 1) + ") : " + text[i] );
      }
    }
    return Arrays.copyOf( lines, count );
  }
  
  /**
   * One printed dump line of data[from, to) at address; with sum, " ; SS" gives the low byte of
   * the line's sum.
   */
  public static String line( int address, byte[] data, int from, int to, boolean sum )
  {
    StringBuffer buffer = new StringBuffer( ConsoleUtil.toHex( address, 2 ) ).append( ':' );
    int total = 0;
    for ( int i = from; i < to; i++ ) {
      buffer.append( ' ' ).append( ConsoleUtil.toHex( data[i], 1 ) );
      total += data[i];
    }
    if ( sum ) {
      buffer.append( " ; " ).append( ConsoleUtil.toHex( total, 1 ) );
    }
    return buffer.toString();
  }
  
  /**
   * The dump lines of data from address, perLine bytes a line, each ended by '\n'.
   */
  public static void lines( StringBuffer out, int address, byte[] data, int perLine, boolean sum )
  {
    for ( int i = 0; i < data.length; i += perLine ) {
      out.append( line( address + i, data, i, Math.min( i + perLine, data.length ), sum ) ).append( '\n' );
    }
  }
  
  /**
   * The bytes laid out by address, -1 where none is given; a later line overwrites an earlier one.
   */
  private static int[] memory( int[][] lines )
  {
    int[] memory = new int[0x10000];
    Arrays.fill( memory, -1 );
    for ( int i = 0; i < lines.length; i++ ) {
      for ( int j = 1; j < lines[i].length; j++ ) {
        memory[(lines[i][0] + j - 1) & 0xffff] = lines[i][j];
      }
    }
    return memory;
  }
  
  /**
   * The contiguous runs of bytes in address order, each { address, bytes.. }.
   */
  public static int[][] runs( int[][] lines )
  {
    int[] memory = memory( lines );
    int[][] runs = new int[0][];
    for ( int a = 0; a < memory.length; a++ ) {
      if ( memory[a] < 0 ) {
        continue;
      }
      int end = a;
      while ( end < memory.length && memory[end] >= 0 ) {
        end++;
      }
      int[] run = new int[end - a + 1];
      run[0] = a;
      System.arraycopy( memory, a, run, 1, end - a );
      runs = Arrays.copyOf( runs, runs.length + 1 );
      runs[runs.length - 1] = run;
      a = end;
    }
    return runs;
  }
  
  /**
   * Writes the lines in mode: 0 raw, the bytes in the order given; 1 bin, lowest to highest
   * address with 00H in the gaps; 2 Intel HEX; 3 Motorola S1 records. Returns the byte count.
   */
  public static int write( OutputStream out, int mode, int[][] lines ) throws IOException
  {
    int count = 0;
    for ( int i = 0; i < lines.length; i++ ) {
      count += lines[i].length - 1;
      for ( int j = 1; mode == 0 && j < lines[i].length; j++ ) {
        out.write( lines[i][j] );
      }
    }
    if ( mode == 0 ) {
      return count;
    }
    int[] memory = memory( lines );
    if ( mode == 1 ) {
      int low = 0, high = memory.length;
      while ( low < high && memory[low] < 0 ) {
        low++;
      }
      while ( high > low && memory[high - 1] < 0 ) {
        high--;
      }
      for ( int a = low; a < high; a++ ) {
        out.write( Math.max( memory[a], 0 ) );
      }
      return count;
    }
    StringBuffer text = new StringBuffer();
    for ( int a = 0; a < memory.length; ) {
      int n = 0;
      while ( n < 16 && a + n < memory.length && memory[a + n] >= 0 ) {
        n++;
      }
      if ( n == 0 ) {
        a++;
        continue;
      }
      int sum = (mode == 2 ? n : n + 3) + (a >> 8) + a;
      text.append( mode == 2 ? ":" : "S1" ).append( ConsoleUtil.toHex( mode == 2 ? n : n + 3, 1 ) ).append( ConsoleUtil.toHex( a, 2 ) );
      if ( mode == 2 ) {
        text.append( "00" );
      }
      for ( int i = a; i < a + n; i++ ) {
        text.append( ConsoleUtil.toHex( memory[i], 1 ) );
        sum += memory[i];
      }
      text.append( ConsoleUtil.toHex( mode == 2 ? -sum : ~sum, 1 ) ).append( "\r\n" );
      a += n;
    }
    text.append( mode == 2 ? ":00000001FF\r\n" : "S9030000FC\r\n" );
    out.write( text.toString().getBytes( "US-ASCII" ) );
    return count;
  }
  
  /**
   * The data records of an Intel HEX file as lines; a record whose bytes do not add up to 0 is
   * "Checksum Error".
   */
  public static int[][] decodeHex( String[] text ) throws AsmException
  {
    int[][] lines = new int[text.length][];
    int count = 0;
    for ( int i = 0; i < text.length; i++ ) {
      String record = text[i].trim();
      if ( record.length() == 0 ) {
        continue;
      }
      if ( !record.matches( ":([0-9A-Fa-f]{2})+" ) ) {
        throw new AsmException( "Bad Format\nLine(" + (i + 1) + ") : " + text[i] );
      }
      int[] bytes = new int[record.length() / 2];
      int sum = 0;
      for ( int j = 0; j < bytes.length; j++ ) {
        sum += bytes[j] = Integer.parseInt( record.substring( 1 + j * 2, 3 + j * 2 ), 16 );
      }
      if ( bytes.length < 5 || bytes.length != bytes[0] + 5 ) {
        throw new AsmException( "Bad Format\nLine(" + (i + 1) + ") : " + text[i] );
      }
      if ( (sum & 0xff) != 0 ) {
        throw new AsmException( "Checksum Error\nLine(" + (i + 1) + ") : " + text[i] );
      }
      if ( bytes[3] == 1 ) {
        break;
      }
      if ( bytes[3] == 0 ) {
        int[] line = new int[bytes[0] + 1];
        line[0] = (bytes[1] << 8) | bytes[2];
        System.arraycopy( bytes, 4, line, 1, bytes[0] );
        lines[count++] = line;
      }
    }
    return Arrays.copyOf( lines, count );
  }
  
  private DumpConverter()
  {}
  
}
