package hal8999.core.tape;

import hal8999.common.AsmException;

import java.io.File;

/**
 * T88 tape images.
 */
public final class T88Converter
{
  
  public static String convert( ConversionContext context, File file, long start, long end ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private T88Converter()
  {}
  
}
