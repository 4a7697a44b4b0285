package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.common.FileSupport;
import hal8999.core.tape.ConversionContext;
import hal8999.core.tape.LogWriter;

import java.io.File;

/**
 * Binary tape images as other emulators write them (-obj x.cas): the BASIC and MACHINE records
 * found among their bytes go to x.cas.cmt.
 */
public final class CmtReader
{
  
  public static final String[] bannerLines = { "CasUtil : Version 6.6.3", "Cas2Cmt : Version 6.5.5" };
  
  public static String read( File file ) throws AsmException
  {
    byte[] tape = FileSupport.readAll( file );
    int[][] records = LogWriter.split( tape );
    ConversionContext context = new ConversionContext();
    int count = 0;
    for ( int i = 0; i < records.length; i++ ) {
      if ( records[i][0] != LogWriter.DATA ) {
        context.tape.write( tape, records[i][1], records[i][2] - records[i][1] );
        count++;
      }
    }
    File out = new File( file.getPath() + ".cmt" );
    LogWriter.write( out, context );
    return count + " records : " + out.getPath();
  }
  
  private CmtReader()
  {}
  
}
