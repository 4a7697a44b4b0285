package hal8999.core.media;

import hal8999.asm.AsmFormat;
import hal8999.asm.DumpConverter;
import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;
import hal8999.core.tape.CasFile;
import hal8999.core.tape.ConversionContext;
import hal8999.core.tape.ListingWriter;
import hal8999.core.tape.LogWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The console lines of every job, the loaders that put other inputs on the tape, and, as an
 * instance, the byte buffer that holds a disk image.
 */
public class OutputSink extends ByteArrayOutputStream
{
  
  public static void start( String title, File out, File in )
  {
    startFiles( title, new File[] { out }, in );
  }
  
  public static void startFiles( String title, File[] files, File in )
  {
    printTitle( title );
    printFile( in );
    for ( int i = 0; i < files.length; i++ ) {
      if ( files[i] != null ) {
        ConsoleUtil.print( "\n  out : " + files[i].getPath() );
      }
    }
  }
  
  /**
   * The console lines are left open, so that " [OK]" or " [ERROR]" ends the last one.
   */
  public static void printTitle( String title )
  {
    ConsoleUtil.print( title );
  }
  
  public static void printFile( File file )
  {
    ConsoleUtil.print( "\n  in  : " + file.getPath() );
  }
  
  public static void write( String result )
  {
    ConsoleUtil.println( " [OK]" );
    if ( result != null ) {
      ConsoleUtil.println( result );
    }
  }
  
  /**
   * A raw binary as one MACHINE record at 8000H.
   */
  public static String loadBinary( ConversionContext context, File file, long start, long end, int fill, String name ) throws AsmException
  {
    byte[] data = FileSupport.readAll( file );
    LogWriter.putMachine( context.tape, 0x8000, data );
    return null;
  }
  
  /**
   * A TK-80 memory image as one tk80 block at 8000H.
   */
  public static String loadTk8( ConversionContext context, File file ) throws AsmException
  {
    byte[] data = FileSupport.readAll( file );
    LogWriter.encode( context.tape, 4, 0x8000, data, null );
    return null;
  }
  
  /**
   * The check dump, type 0 16 bytes a line, type 1 8; a .hex input is decoded first.
   */
  public static void dumpHex( File file, int type ) throws AsmException
  {
    printTitle( "Dmp2Obj : Version 6.2.6" );
    printFile( file );
    StringBuffer text = new StringBuffer();
    if ( file.getName().toLowerCase().endsWith( ".hex" ) ) {
      int[][] runs = DumpConverter.runs( DumpConverter.decodeHex( FileSupport.readLines( file ) ) );
      for ( int i = 0; i < runs.length; i++ ) {
        DumpConverter.lines( text, runs[i][0], DumpConverter.bytes( runs[i] ), 16 >> type, true );
      }
    } else {
      DumpConverter.lines( text, 0, FileSupport.readAll( file ), 16 >> type, true );
    }
    write( text.toString().trim() );
  }
  
  /**
   * Each run of the dump as a record in the ROM layout; putBasic keeps 6 bytes of the name.
   */
  public static String loadDump( ConversionContext context, int romMode, BufferedWriter log, boolean remarks, File file, String name ) throws AsmException, IOException
  {
    int[][] runs = DumpConverter.runs( DumpConverter.read( file ) );
    int count = LogWriter.encode( context.tape, romMode, runs, ListingWriter.recordName( name, file ) );
    DumpConverter.log( log, runs );
    return count + " bytes";
  }
  
  /**
   * Assembles file and puts each contiguous run of its bytes on the tape in the ROM layout, named
   * by name or else the file's base name.
   */
  public static String assembleToTape( ConversionContext context, int romMode, BufferedWriter sym, BufferedWriter log, File file, String name, AsmFormat format ) throws AsmException, IOException
  {
    ByteArrayOutputStream hex = new ByteArrayOutputStream();
    BufferedOutputStream out = new BufferedOutputStream( hex );
    String result = AsmFormat.assemble( out, 2, sym, log, file, format );
    out.flush();
    int[][] runs = DumpConverter.runs( DumpConverter.decodeHex( hex.toString( "US-ASCII" ).split( "\n" ) ) );
    LogWriter.encode( context.tape, romMode, runs, ListingWriter.recordName( name, file ) );
    return result;
  }
  
  /**
   * Each record of the tape as a file in dir: BASIC NAME.bas, MACHINE AAAA.dmp, DATA NN.bin (its
   * place on the tape from 01); the listing gets the whole tape as CAS text.
   */
  public static String extractToDirectory( File dir, BufferedWriter listing, ConversionContext context, boolean logOut ) throws AsmException, IOException
  {
    byte[] tape = context.tape.toByteArray();
    int[][] records = LogWriter.split( tape );
    for ( int i = 0; i < records.length; i++ ) {
      byte[] body = LogWriter.body( tape, records[i] );
      File file = new File( dir, ConsoleUtil.zeroPad( '0', i + 1, 2 ) + ".bin" );
      if ( records[i][0] == LogWriter.BASIC ) {
        file = new File( dir, LogWriter.name( tape, records[i] ) + ".bas" );
        body = ListingWriter.detokenize( body ).getBytes( FileSupport.SJIS );
      } else if ( records[i][0] == LogWriter.MACHINE ) {
        file = new File( dir, ConsoleUtil.toHex( records[i][3], 2 ) + ".dmp" );
        StringBuffer text = new StringBuffer();
        DumpConverter.lines( text, records[i][3], body, 16, false );
        body = text.toString().getBytes( FileSupport.SJIS );
      }
      FileSupport.writeAll( file, body );
      if ( logOut ) {
        ConsoleUtil.print( "\n  out : " + file.getPath() );
      }
    }
    listing.write( CasFile.text( tape, false ) );
    return null;
  }
  
  /**
   * A .chr text font: a line of 8 pixels a byte ('.' or blank off, leftmost bit 7), 8 lines a
   * character; empty, ';' and '//' lines are skipped.
   */
  public static String writeFont( OutputStream stream, File file ) throws AsmException, IOException
  {
    String[] lines = FileSupport.readLines( file );
    byte[] font = new byte[lines.length];
    int rows = 0;
    for ( int i = 0; i < lines.length; i++ ) {
      String line = lines[i];
      if ( line.length() == 0 || line.startsWith( ";" ) || line.startsWith( "//" ) ) {
        continue;
      }
      for ( int x = 0; x < 8 && x < line.length(); x++ ) {
        if ( line.charAt( x ) != '.' && line.charAt( x ) != ' ' ) {
          font[rows] |= 0x80 >> x;
        }
      }
      rows++;
    }
    if ( rows % 8 != 0 ) {
      throw new AsmException( "Bad Font Format" );
    }
    stream.write( font, 0, rows );
    return null;
  }
  
  /**
   * Fills sink with disk section of the D88 file (-1: the first); a missing file leaves it empty.
   */
  public static OutputSink open( String caller, OutputSink sink, File file, int section ) throws AsmException
  {
    if ( file.length() > 0 ) {
      byte[] data = FileSupport.readAll( file );
      int[] starts = DiskSplitter.starts( data );
      section = Math.max( section, 0 );
      sink.write( data, starts[section], starts[section + 1] - starts[section] );
    }
    return sink;
  }
  
}
