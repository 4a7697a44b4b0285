package hal8999.core.tape;

import hal8999.common.AsmException;

import java.io.File;

/**
 * PC-8001 memory images (.n80).
 */
public final class N80Converter
{
  
  public static String convert( ConversionContext context, File file ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private N80Converter()
  {}
  
}
