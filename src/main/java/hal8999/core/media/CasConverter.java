package hal8999.core.media;

import hal8999.common.AsmException;
import hal8999.core.tape.ConversionContext;

import java.io.File;

/**
 * CMU-PC memory images (.cmu).
 */
public final class CasConverter
{
  
  public static String convert( ConversionContext context, File file, long old, long fromDir, String fromName ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private CasConverter()
  {}
  
}
