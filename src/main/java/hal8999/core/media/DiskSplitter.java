package hal8999.core.media;

import hal8999.common.AsmException;
import hal8999.common.FileSupport;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Finds the D88 disks that follow one another in one file.
 */
public final class DiskSplitter
{
  
  public static String[] split( String caller, File file ) throws AsmException, IOException
  {
    byte[] data = FileSupport.readAll( file );
    int[] starts = starts( data );
    String[] names = new String[starts.length - 1];
    for ( int i = 0; i < names.length; i++ ) {
      // The name field is 17 bytes, NUL-ended.
      int end = starts[i];
      while ( end < starts[i] + 16 && data[end] != 0 ) {
        end++;
      }
      names[i] = new String( data, starts[i], end - starts[i], FileSupport.SJIS );
    }
    return names;
  }
  
  /**
   * Where each disk starts, then the end of the last; each header gives its disk's size.
   */
  static int[] starts( byte[] data ) throws AsmException
  {
    int[] starts = new int[] { 0 };
    for ( int p = 0, size; p < data.length; p += size ) {
      if ( data.length - p < 0x2B0 || (size = get( data, p + 0x1C, 4 )) < 0x2B0 || size > data.length - p ) {
        throw new AsmException( "Bad Format" );
      }
      starts = Arrays.copyOf( starts, starts.length + 1 );
      starts[starts.length - 1] = p + size;
    }
    return starts;
  }
  
  /**
   * D88 numbers are little-endian.
   */
  static int get( byte[] data, int at, int count )
  {
    int value = 0;
    while ( --count >= 0 ) {
      value = value << 8 | data[at + count] & 255;
    }
    return value;
  }
  
  static void put( byte[] data, int at, int value, int count )
  {
    for ( int i = 0; i < count; i++ ) {
      data[at + i] = (byte) (value >> i * 8);
    }
  }
  
  private DiskSplitter()
  {}
  
}
