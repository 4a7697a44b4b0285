package hal8999.core.media;

import hal8999.common.AsmException;

import java.util.Arrays;

/**
 * Makes the DiskFormat that -fmt= names.
 */
public final class FormatFactory
{
  
  public static final String[] bannerLines = { "DISK BASIC 2D" };
  
  public static final int[][] formatTable = { { -1 } };
  
  public static DiskFormat create( OutputSink sink, int format ) throws AsmException
  {
    if ( format != 0 ) {
      throw new AsmException( "Unknown Format" );
    }
    if ( sink.size() > 0 ) {
      return new DiskFormat( sink.toByteArray() );
    }
    // A blank 2D disk: 80 tracks of 16 sectors of 256 bytes, all FFH, which reads as an empty
    // directory and free clusters; the directory track's two clusters are reserved.
    byte[] disk = new byte[0x2B0 + 80 * 16 * 272];
    DiskSplitter.put( disk, 0x1C, disk.length, 4 );
    for ( int t = 0; t < 80; t++ ) {
      DiskSplitter.put( disk, 0x20 + t * 4, 0x2B0 + t * 16 * 272, 4 );
      for ( int s = 0; s < 16; s++ ) {
        int p = 0x2B0 + (t * 16 + s) * 272;
        disk[p] = (byte) (t / 2);
        disk[p + 1] = (byte) (t % 2);
        disk[p + 2] = (byte) (s + 1);
        disk[p + 3] = 1;
        disk[p + 4] = 16;
        disk[p + 15] = 1;
        Arrays.fill( disk, p + 16, p + 272, (byte) 0xFF );
      }
    }
    DiskFormat blank = new DiskFormat( disk );
    for ( int r = 14; r <= 16; r++ ) {
      int fat = blank.sector( 37, r );
      disk[fat + 74] = disk[fat + 75] = (byte) 0xFE;
    }
    return blank;
  }
  
  private FormatFactory()
  {}
  
}
