package hal8999.core.tape;

import hal8999.asm.DumpConverter;
import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Owns the CMT format: the raw tape bytes, the one splitter into records, and the encoders of the
 * three kinds of record that every other class uses.
 */
public final class LogWriter
{
  
  public static final int BASIC = 0;
  public static final int MACHINE = 1;
  public static final int DATA = 2;
  
  /**
   * Appends the file's bytes to the tape; start and end are -1, the whole file, at every call.
   */
  public static String convert( ConversionContext context, File file, long start, long end ) throws AsmException
  {
    byte[] data = FileSupport.readAll( file );
    context.tape.write( data, 0, data.length );
    return null;
  }
  
  public static void write( File file, ConversionContext context )
  {
    try {
      FileSupport.writeAll( file, context.tape.toByteArray() );
    } catch ( IOException ex ) {
      ConsoleUtil.logError( "tools80", ex );
    }
  }
  
  /**
   * Splits the tape into records, each { kind, from, to, address }. Bytes that start no valid
   * record are gathered into DATA records, so the records cover the tape exactly.
   */
  public static int[][] split( byte[] tape )
  {
    int[][] records = new int[tape.length + 1][];
    int count = 0;
    int dataStart = -1;
    for ( int p = 0; p < tape.length; ) {
      int kind = BASIC;
      int end = basicEnd( tape, p );
      if ( end < 0 ) {
        kind = MACHINE;
        end = machineEnd( tape, p );
      }
      if ( end < 0 ) {
        if ( dataStart < 0 ) {
          dataStart = p;
        }
        p++;
        continue;
      }
      if ( dataStart >= 0 ) {
        records[count++] = new int[] { DATA, dataStart, p, 0 };
        dataStart = -1;
      }
      int address = kind == MACHINE ? ((tape[p + 1] & 0xff) << 8) | (tape[p + 2] & 0xff) : 0x8021;
      records[count++] = new int[] { kind, p, end, address };
      p = end;
    }
    if ( dataStart >= 0 ) {
      records[count++] = new int[] { DATA, dataStart, tape.length, 0 };
    }
    return Arrays.copyOf( records, count );
  }
  
  /**
   * End of a BASIC record at p, or -1. Its program must come back unchanged through the CAS text,
   * links from 8021H included, so that putBasic gives the record back as it was.
   */
  private static int basicEnd( byte[] t, int p )
  {
    for ( int i = p; i < p + 10; i++ ) {
      if ( i >= t.length || (t[i] & 0xff) != 0xD3 ) {
        return -1;
      }
    }
    // lines of link, number, text, 00H, until a 0000H link
    int q = p + 16;
    while ( q + 9 <= t.length && (t[q] | t[q + 1]) != 0 ) {
      for ( q += 4; q < t.length && t[q] != 0; q++ ) {}
      q++;
    }
    for ( int i = q; i < q + 9; i++ ) {
      if ( i >= t.length || t[i] != 0 ) {
        return -1;
      }
    }
    byte[] program = Arrays.copyOfRange( t, p + 16, q );
    try {
      return Arrays.equals( ListingWriter.tokenize( ListingWriter.detokenize( program ) ), program ) ? q + 9 : -1;
    } catch ( AsmException ex ) {
      return -1;
    }
  }
  
  /**
   * End of a MACHINE record at p, or -1. Only the last block may hold fewer than 255 bytes, the
   * division putMachine makes, so the CAS text need not record where blocks end.
   */
  private static int machineEnd( byte[] t, int p )
  {
    if ( p + 4 > t.length || (t[p] & 0xff) != 0x3A || ((t[p + 1] + t[p + 2] + t[p + 3]) & 0xff) != 0 ) {
      return -1;
    }
    boolean shortBlock = false;
    for ( int q = p + 4; q + 3 <= t.length && (t[q] & 0xff) == 0x3A; ) {
      int n = t[q + 1] & 0xff;
      if ( n == 0 ) {
        return t[q + 2] == 0 ? q + 3 : -1;
      }
      if ( shortBlock || q + 3 + n > t.length ) {
        return -1;
      }
      int sum = 0;
      for ( int i = q + 1; i < q + 3 + n; i++ ) {
        sum += t[i];
      }
      if ( (sum & 0xff) != 0 ) {
        return -1;
      }
      shortBlock = n < 255;
      q += 3 + n;
    }
    return -1;
  }
  
  /**
   * The record's contents: a BASIC program as stored from 8021H, a MACHINE record's bytes, or a
   * DATA record as it is.
   */
  public static byte[] body( byte[] tape, int[] record )
  {
    if ( record[0] == BASIC ) {
      return Arrays.copyOfRange( tape, record[1] + 16, record[2] - 9 );
    }
    if ( record[0] == DATA ) {
      return Arrays.copyOfRange( tape, record[1], record[2] );
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for ( int q = record[1] + 4; (tape[q + 1] & 0xff) != 0; q += 3 + (tape[q + 1] & 0xff) ) {
      out.write( tape, q + 2, tape[q + 1] & 0xff );
    }
    return out.toByteArray();
  }
  
  /**
   * A BASIC record's name, its trailing 00H dropped.
   */
  public static String name( byte[] tape, int[] record )
  {
    int end = record[1] + 16;
    while ( end > record[1] + 10 && tape[end - 1] == 0 ) {
      end--;
    }
    return new String( tape, record[1] + 10, end - record[1] - 10, FileSupport.SJIS );
  }
  
  /**
   * BASIC record: D3H x 10, the name in 6 bytes, the stored program, nine 00H.
   */
  public static void putBasic( ByteArrayOutputStream out, String name, byte[] program )
  {
    byte[] head = new byte[16];
    Arrays.fill( head, 0, 10, (byte) 0xD3 );
    byte[] text = name.getBytes( FileSupport.SJIS );
    System.arraycopy( text, 0, head, 10, Math.min( text.length, 6 ) );
    out.write( head, 0, 16 );
    out.write( program, 0, program.length );
    out.write( new byte[9], 0, 9 );
  }
  
  /**
   * MACHINE record: the address with its sum, blocks of 255 bytes and a last shorter one, each with
   * its sum, then 3AH 00H 00H.
   */
  public static void putMachine( ByteArrayOutputStream out, int address, byte[] data )
  {
    int high = (address >> 8) & 0xff, low = address & 0xff;
    out.write( 0x3A );
    out.write( high );
    out.write( low );
    out.write( -(high + low) & 0xff );
    for ( int p = 0; p < data.length; p += 255 ) {
      int n = Math.min( 255, data.length - p );
      int sum = n;
      out.write( 0x3A );
      out.write( n );
      for ( int i = p; i < p + n; i++ ) {
        out.write( data[i] );
        sum += data[i];
      }
      out.write( -sum & 0xff );
    }
    out.write( 0x3A );
    out.write( 0 );
    out.write( 0 );
  }
  
  /**
   * The ROM layouts of -cmt=, in one place: 0 pc80 a MACHINE record, 1 basic a BASIC record of the
   * bytes, 2 cmupc, 3 grace, 4 tk80, 5 tkbs, 6 tk85, 7 mb68, 8 orange a plain block of start and
   * end address (big-endian for mb68), the bytes and the low byte of their sum.
   */
  public static void encode( ByteArrayOutputStream out, int romMode, int address, byte[] data, String name )
  {
    if ( romMode == 0 ) {
      putMachine( out, address, data );
    } else if ( romMode == 1 ) {
      putBasic( out, name, data );
    } else {
      int last = (address + data.length - 1) & 0xffff;
      int shift = romMode == 7 ? 8 : 0;
      out.write( address >> shift );
      out.write( address >> (8 - shift) );
      out.write( last >> shift );
      out.write( last >> (8 - shift) );
      int sum = 0;
      for ( int i = 0; i < data.length; i++ ) {
        sum += data[i];
      }
      out.write( data, 0, data.length );
      out.write( sum );
    }
  }
  
  /**
   * Each run { address, bytes.. } as a record in the ROM layout; returns the byte count.
   */
  public static int encode( ByteArrayOutputStream out, int romMode, int[][] runs, String name )
  {
    int count = 0;
    for ( int i = 0; i < runs.length; i++ ) {
      byte[] data = DumpConverter.bytes( runs[i] );
      encode( out, romMode, runs[i][0], data, name );
      count += data.length;
    }
    return count;
  }
  
  private LogWriter()
  {}
  
}
