package hal8999.asm;

import hal8999.common.AsmException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * A directory of files as CAS text (Dir2Cas).
 */
public final class DirectoryCasWriter
{
  
  public static final String[] bannerLines = { "Dir2Cas : Version 6.5.1" };
  
  public static String write( BufferedWriter writer, File directory ) throws AsmException, IOException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private DirectoryCasWriter()
  {}
  
}
