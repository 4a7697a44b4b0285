/*
 * Reads a whole .n80 file and appends it to the context's tape as one MACHINE record loaded at
 * 8000H, through mode 0 of LogWriter.encode.
 */
package hal8999.core.tape;

import hal8999.common.AsmException;
import hal8999.common.FileSupport;

import java.io.File;

/**
 * PC-8001 memory images (.n80).
 */
public final class N80Converter
{
  
  public static String convert( ConversionContext context, File file ) throws AsmException
  {
    byte[] data = FileSupport.readAll( file );
    LogWriter.encode( context.tape, 0, 0x8000, data, null );
    return null;
  }
  
  private N80Converter()
  {}
  
}
