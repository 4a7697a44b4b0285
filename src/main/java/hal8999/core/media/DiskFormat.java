package hal8999.core.media;

import hal8999.common.AsmException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * A D88 disk in one format.
 */
public class DiskFormat
{
  
  public int formatType;
  
  public String getFormatName()
  {
    return null;
  }
  
  public void extractTo( File dir, BufferedWriter listing, boolean logOut ) throws AsmException, IOException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  public void dumpTo( File dir ) throws AsmException, IOException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  public void cleanup( File out ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
