package hal8999.core.media;

import hal8999.common.AsmException;

/**
 * Makes the DiskFormat that -fmt= names.
 */
public final class FormatFactory
{
  
  public static final String[] bannerLines = { "DISK BASIC 2D" };
  
  public static final int[][] formatTable = { { -1 } };
  
  public static DiskFormat create( OutputSink sink, int format ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private FormatFactory()
  {}
  
}
