package hal8999.core.tape;

import hal8999.asm.DumpConverter;
import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The CAS text: a tape as BASIC, MACHINE and DATA sections between a header and a trailer.
 */
public final class CasFile
{
  
  /**
   * Writes the context's tape to listing as CAS text. The tape argument is not used.
   */
  public static void saveLog( File listing, ConversionContext context, File tape, String x )
  {
    try {
      BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( listing, false ), FileSupport.SJIS ) );
      try {
        ContextHelper.writeHeader( writer, "SJIS", context.title, listing.getName(), context.input.getPath() );
        writer.write( text( context.tape.toByteArray(), context.remarks ) );
        writeError( writer, context.notes.toString() );
        ContextHelper.writeTrailer( writer );
      } finally {
        writer.close();
      }
    } catch ( IOException ex ) {
      ConsoleUtil.logError( "tools80", ex );
    } catch ( AsmException ex ) {
      ConsoleUtil.logError( "tools80", ex );
    }
  }
  
  /**
   * The sections of the tape; with remarks a "//" line before each gives its size.
   */
  public static String text( byte[] tape, boolean remarks ) throws AsmException
  {
    StringBuffer out = new StringBuffer();
    int[][] records = LogWriter.split( tape );
    for ( int i = 0; i < records.length; i++ ) {
      int[] record = records[i];
      if ( remarks ) {
        out.append( "// " ).append( record[2] - record[1] ).append( " bytes\n" );
      }
      byte[] body = LogWriter.body( tape, record );
      if ( record[0] == LogWriter.BASIC ) {
        out.append( "BASIC \"" ).append( LogWriter.name( tape, record ) ).append( "\"\n" );
        out.append( ListingWriter.detokenize( body ) );
      } else {
        out.append( record[0] == LogWriter.MACHINE ? "MACHINE\n" : "DATA\n" );
        DumpConverter.lines( out, record[3], body, 16, false );
      }
    }
    return out.toString();
  }
  
  /**
   * Each line of the message as a "//" line.
   */
  public static void writeError( BufferedWriter writer, String message ) throws IOException
  {
    String[] lines = message.split( "\n" );
    for ( int i = 0; i < lines.length; i++ ) {
      if ( lines[i].length() > 0 ) {
        writer.write( "// " + lines[i] + "\n" );
      }
    }
  }
  
  /**
   * Reads CAS text back into tape bytes. A MACHINE section whose addresses jump starts a new
   * record; a DATA section's addresses are only offsets. A line that fits no section fails,
   * naming it.
   */
  public static String convert( ConversionContext context, File casFile, String x ) throws AsmException
  {
    String[] lines = FileSupport.readLines( casFile );
    int kind = -1, address = 0, next = 0;
    String name = null;
    StringBuffer basic = new StringBuffer();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for ( int i = 0; i <= lines.length; i++ ) {
      String line = i < lines.length ? lines[i] : "DATA";
      try {
        if ( line.startsWith( "//" ) ) {
          basic.append( '\n' );
          continue;
        }
        boolean header = line.equals( "MACHINE" ) || line.equals( "DATA" ) || line.matches( "BASIC \".*\"" );
        int[] bytes = header || kind == LogWriter.BASIC || kind < 0 ? null : DumpConverter.parseLine( line );
        if ( header || (bytes != null && kind == LogWriter.MACHINE && bytes[0] != next && data.size() > 0) ) {
          // the section so far becomes its record
          if ( kind == LogWriter.BASIC ) {
            LogWriter.putBasic( context.tape, name, ListingWriter.tokenize( basic.toString() ) );
          } else if ( kind == LogWriter.MACHINE ) {
            LogWriter.putMachine( context.tape, address, data.toByteArray() );
          } else if ( kind == LogWriter.DATA ) {
            data.writeTo( context.tape );
          }
          data.reset();
        }
        if ( header ) {
          // blank lines up to here, so the tokenizer's line numbers are the file's
          basic.setLength( 0 );
          while ( basic.length() <= i ) {
            basic.append( '\n' );
          }
          kind = line.startsWith( "BASIC" ) ? LogWriter.BASIC : line.equals( "MACHINE" ) ? LogWriter.MACHINE : LogWriter.DATA;
          name = line.startsWith( "BASIC" ) ? line.substring( 7, line.length() - 1 ) : null;
        } else if ( kind == LogWriter.BASIC ) {
          basic.append( line ).append( '\n' );
        } else if ( bytes != null ) {
          if ( data.size() == 0 ) {
            address = bytes[0];
          }
          for ( int j = 1; j < bytes.length; j++ ) {
            data.write( bytes[j] );
          }
          next = (bytes[0] + bytes.length - 1) & 0xffff;
        } else if ( kind < 0 && line.trim().length() > 0 ) {
          throw new AsmException( "Bad Format" );
        }
      } catch ( AsmException ex ) {
        // the BASIC tokenizer names its own line
        if ( ex.getMessage().indexOf( '\n' ) >= 0 ) {
          throw ex;
        }
        throw new AsmException( ex.getMessage() + "\nLine(" + (i + 1) + ") : " + line );
      } catch ( IOException ex ) {
        throw new AsmException( "tools80", ex );
      }
    }
    return null;
  }
  
  private CasFile()
  {}
  
}
