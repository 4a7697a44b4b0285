package hal8999.core.media;

import hal8999.common.AsmException;

import java.io.File;
import java.io.IOException;

/**
 * Finds the D88 disks that follow one another in one file.
 */
public final class DiskSplitter
{
  
  public static String[] split( String caller, File file ) throws AsmException, IOException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private DiskSplitter()
  {}
  
}
