package hal8999.core.tape;

import hal8999.common.AsmException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Starts and ends a conversion, and writes the head and tail of every CAS text.
 */
public final class ContextHelper
{
  
  public static void setup( ConversionContext context, String title, File listing, File tape, boolean remarks, File input )
  {
    context.title = title;
    context.listing = listing;
    context.tapeFile = tape;
    context.remarks = remarks;
    context.input = input;
  }
  
  public static void finish( ConversionContext context )
  {
    context.note( "total " + context.tape.size() + " bytes" );
  }
  
  /**
   * A context whose tape is the file's bytes, for jobs that read a tape rather than build one.
   */
  public static ConversionContext open( File file ) throws AsmException
  {
    ConversionContext context = new ConversionContext();
    context.input = file;
    LogWriter.convert( context, file, -1L, -1L );
    return context;
  }
  
  public static void writeHeader( BufferedWriter writer, String charset, String title, String name, String path ) throws IOException
  {
    writer.write( "// " + title + "\n" );
    writer.write( "// " + name + " : " + path + "\n" );
    writer.write( "// " + charset + "\n" );
  }
  
  public static void writeTrailer( BufferedWriter writer ) throws IOException
  {
    writer.write( "// end\n" );
  }
  
  private ContextHelper()
  {}
  
}
