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
 * Dump lines "AAAA: XX XX ..." and object files; a line of bytes is kept as { address, b1 .. bn }.
 */
public final class DumpConverter
{
  
  public static String convert( OutputStream out, int mode, BufferedWriter log, boolean remarks, File dmpFile ) throws AsmException, IOException
  {
    int[][] lines = read( dmpFile );
    int count = write( out, mode, lines );
    log( log, runs( lines ) );
    return count + " bytes";
  }
  
  /**
   * A line "AAAA-BBBB : n bytes" for each run; nothing without a log.
   */
  public static void log( BufferedWriter log, int[][] runs ) throws IOException
  {
    for ( int i = 0; log != null && i < runs.length; i++ ) {
      int n = runs[i].length - 1;
      log.write( ConsoleUtil.toHex( runs[i][0], 2 ) + "-" + ConsoleUtil.toHex( runs[i][0] + n - 1, 2 ) + " : " + n + " bytes\n" );
    }
  }
  
  /**
   * One dump line as { address, bytes.. }, or null for a blank line or one starting ';', '#' or
   * "//". From ';' on is a comment.
   */
  public static int[] parseLine( String line ) throws AsmException
  {
    String text = line.split( ";", 2 )[0].trim();
    if ( text.length() == 0 || text.matches( "(#|//).*" ) ) {
      return null;
    }
    // \b: bytes of two digits
    if ( !text.matches( "\\p{XDigit}{1,4}:?(\\s*\\b\\p{XDigit}{2}\\b)*" ) ) {
      throw new AsmException( "Bad Format" );
    }
    String[] fields = text.split( "[:\\s]+" );
    int[] result = new int[fields.length];
    for ( int i = 0; i < fields.length; i++ ) {
      result[i] = Integer.parseInt( fields[i], 16 );
    }
    return result;
  }
  
  /**
   * The file's dump lines in the order given; an error names the line.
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
    return buffer.append( sum ? " ; " + ConsoleUtil.toHex( total, 1 ) : "" ).toString();
  }
  
  public static void lines( StringBuffer out, int address, byte[] data, int perLine, boolean sum )
  {
    for ( int i = 0; i < data.length; i += perLine ) {
      out.append( line( address + i, data, i, Math.min( i + perLine, data.length ), sum ) ).append( '\n' );
    }
  }
  
  /**
   * The contiguous runs of bytes in address order, each { address, bytes.. }; a later line
   * overwrites an earlier one.
   */
  public static int[][] runs( int[][] lines )
  {
    int[] memory = new int[0x10000];
    Arrays.fill( memory, -1 );
    for ( int i = 0; i < lines.length; i++ ) {
      for ( int j = 1; j < lines[i].length; j++ ) {
        memory[(lines[i][0] + j - 1) & 0xffff] = lines[i][j];
      }
    }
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
  
  public static byte[] bytes( int[] run )
  {
    byte[] data = new byte[run.length - 1];
    for ( int i = 1; i < run.length; i++ ) {
      data[i - 1] = (byte) run[i];
    }
    return data;
  }
  
  /**
   * Writes the lines in mode: 0 raw, the bytes in the order given; 1 bin, 00H in the gaps; 2 Intel
   * HEX; 3 S1 records. Returns the byte count.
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
    int[][] runs = runs( lines );
    for ( int r = 0; mode == 1 && r < runs.length; r++ ) {
      // 00H over the gap since the run before
      out.write( new byte[r == 0 ? 0 : runs[r][0] - runs[r - 1][0] - runs[r - 1].length + 1] );
      for ( int i = 1; i < runs[r].length; i++ ) {
        out.write( runs[r][i] );
      }
    }
    StringBuffer text = new StringBuffer();
    for ( int r = 0; mode > 1 && r < runs.length; r++ ) {
      for ( int p = 1; p < runs[r].length; p += 16 ) {
        // S1 counts the address and the sum too
        int n = Math.min( 16, runs[r].length - p ), a = runs[r][0] + p - 1, head = mode == 2 ? n : n + 3;
        int sum = head + (a >> 8) + a;
        text.append( mode == 2 ? ":" : "S1" ).append( ConsoleUtil.toHex( head, 1 ) ).append( ConsoleUtil.toHex( a, 2 ) ).append( mode == 2 ? "00" : "" );
        for ( int i = p; i < p + n; i++ ) {
          text.append( ConsoleUtil.toHex( runs[r][i], 1 ) );
          sum += runs[r][i];
        }
        text.append( ConsoleUtil.toHex( mode == 2 ? -sum : ~sum, 1 ) ).append( "\r\n" );
      }
    }
    if ( mode > 1 ) {
      out.write( text.append( mode == 2 ? ":00000001FF\r\n" : "S9030000FC\r\n" ).toString().getBytes( "US-ASCII" ) );
    }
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
      // ':', count, address (2), type, the bytes, sum
      boolean bad = !record.matches( ":(\\p{XDigit}{2}){5,}" ) || record.length() != 11 + 2 * Integer.parseInt( record.substring( 1, 3 ), 16 );
      int[] bytes = new int[bad ? 0 : record.length() / 2];
      int sum = 0;
      for ( int j = 0; j < bytes.length; j++ ) {
        sum += bytes[j] = Integer.parseInt( record.substring( 1 + j * 2, 3 + j * 2 ), 16 );
      }
      if ( bad || (sum & 0xff) != 0 ) {
        throw new AsmException( (bad ? "Bad Format" : "Checksum Error") + "\nLine(" + (i + 1) + ") : " + text[i] );
      }
      if ( bytes[3] == 1 ) {
        break;
      }
      if ( bytes[3] == 0 ) {
        // the address over the type byte
        lines[count] = Arrays.copyOfRange( bytes, 3, bytes.length - 1 );
        lines[count++][0] = (bytes[1] << 8) | bytes[2];
      }
    }
    return Arrays.copyOf( lines, count );
  }
  
  private DumpConverter()
  {}
  
}
