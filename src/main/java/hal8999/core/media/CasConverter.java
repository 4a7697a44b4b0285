/*
 * Reads the whole input file and passes its bytes to LogWriter.encode on the context's tape, with
 * mode 2 and load address 8000H, returning no result text.
 */
package hal8999.core.media;

import hal8999.common.AsmException;
import hal8999.common.FileSupport;
import hal8999.core.tape.ConversionContext;
import hal8999.core.tape.LogWriter;

import java.io.File;

/**
 * CMU-PC memory images (.cmu).
 */
public final class CasConverter
{
  
  public static String convert( ConversionContext context, File file, long old, long fromDir, String fromName ) throws AsmException
  {
    // A read failure arrives as an AsmException, so nothing reaches the tape then.
    byte[] data = FileSupport.readAll( file );
    LogWriter.encode( context.tape, 2, 0x8000, data, null );
    return null;
  }
  
  private CasConverter()
  {}
  
}
