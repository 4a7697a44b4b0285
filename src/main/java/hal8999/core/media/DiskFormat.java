/*
 * Reads and writes the files of a D88 image held in one byte array, which dumpTo changes in place
 * and cleanup then writes out. sector finds a sector's data by walking the D88 headers, and entry
 * builds on it to locate directory slots. extractTo follows each entry's cluster chain through the
 * FAT to save its bytes; dumpTo takes free slots and clusters for each plain file of a directory.
 */
package hal8999.core.media;

import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A D88 disk in DISK BASIC 2D: cluster c is track c / 2, sectors 1-8 or 9-16; the directory is
 * on track 37, sectors 1-12, and the FAT in sector 14, copied to 15 and 16.
 */
public class DiskFormat
{
  
  /**
   * Indexes FormatFactory.bannerLines, so only 0 names a listed format.
   */
  public int formatType;
  
  private final byte[] disk;
  
  DiskFormat( byte[] disk )
  {
    this.disk = disk;
  }
  
  public String getFormatName()
  {
    return FormatFactory.bannerLines[formatType];
  }
  
  public void extractTo( File dir, BufferedWriter listing, boolean logOut ) throws AsmException, IOException
  {
    // The FAT has a byte per cluster: the next cluster below 160, or C1H-C8H for a last cluster
    // using that many sectors.
    int fat = sector( 37, 14 );
    // A first byte of FFH ends the directory and 0 marks an unused slot.
    for ( int e = 0; e < 192; e++ ) {
      int p = entry( e );
      if ( disk[p] == (byte) 0xFF ) {
        break;
      }
      if ( disk[p] == 0 ) {
        continue;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // next starts at 0 only to enter the loop; FAT bytes 5 to 6 and 6 to C3H read cluster 5
      // (track 2, sectors 9-16) whole, then three sectors of cluster 6.
      for ( int c = disk[p + 10] & 255, next = 0; next < 0xC1; c = next ) {
        next = disk[fat + c] & 255;
        // The size bound stops a chain that loops.
        if ( next >= 160 && (next < 0xC1 || next > 0xC8) || out.size() > disk.length ) {
          throw new AsmException( "Bad Format" );
        }
        for ( int k = 0; k < (next > 0xC0 ? next - 0xC0 : 8); k++ ) {
          out.write( disk, sector( c / 2, c % 2 * 8 + k + 1 ), 256 );
        }
      }
      byte[] data = out.toByteArray();
      int attribute = disk[p + 9] & 255, size = data.length;
      // Attribute bit 0 clear marks text, which ends before its first 1AH; binary keeps every
      // sector read.
      if ( (attribute & 1) == 0 ) {
        for ( size = 0; size < data.length && data[size] != 0x1A; size++ ) {}
      }
      String ext = new String( disk, p + 6, 3, FileSupport.SJIS ).trim();
      String name = new String( disk, p, 6, FileSupport.SJIS ).trim() + (ext.length() > 0 ? "." + ext : "");
      FileSupport.writeAll( new File( dir, name ), Arrays.copyOf( data, size ) );
      String line = "//\t" + name + "\t" + ConsoleUtil.toHex( attribute, 1 ) + "\t" + size;
      if ( listing != null ) {
        listing.write( line + "\n" );
      }
      if ( logOut ) {
        ConsoleUtil.println( line );
      }
    }
  }
  
  public void dumpTo( File dir ) throws AsmException, IOException
  {
    File[] files = dir.listFiles();
    Arrays.sort( files );
    int fat = sector( 37, 14 );
    for ( int i = 0; i < files.length; i++ ) {
      if ( files[i].isDirectory() ) {
        continue;
      }
      String name = files[i].getName().toUpperCase(), ext = "";
      int dot = name.lastIndexOf( '.' );
      if ( dot >= 0 ) {
        ext = name.substring( dot + 1 );
        name = name.substring( 0, dot );
      }
      byte[] data = FileSupport.readAll( files[i] );
      boolean text = ext.equals( "BAS" );
      if ( text ) {
        data = Arrays.copyOf( data, data.length + 1 );
        data[data.length - 1] = 0x1A;
      }
      // The first slot that is unused (0) or past the directory's end (FFH) takes the file.
      int p = -1;
      for ( int e = 0; e < 192 && p < 0; e++ ) {
        if ( disk[entry( e )] == 0 || disk[entry( e )] == (byte) 0xFF ) {
          p = entry( e );
        }
      }
      if ( p < 0 ) {
        throw new AsmException( "Directory Full" );
      }
      // 2100 bytes give 9 sectors in two clusters of 8.
      int sectors = Math.max( 1, (data.length + 255) / 256 );
      int[] chain = new int[(sectors + 7) / 8];
      // Free clusters (FFH) are gathered before anything is written, so Directory Full or Disk
      // Full leaves the image unchanged for this file.
      for ( int c = 0, n = 0; n < chain.length; c++ ) {
        if ( c == 160 ) {
          throw new AsmException( "Disk Full" );
        }
        if ( disk[fat + c] == (byte) 0xFF ) {
          chain[n++] = c;
        }
      }
      System.arraycopy( ((name + "      ").substring( 0, 6 ) + (ext + "   ").substring( 0, 3 )).getBytes( FileSupport.SJIS ), 0, disk, p, 9 );
      disk[p + 9] = (byte) (text ? 0 : 1);
      disk[p + 10] = (byte) chain[0];
      Arrays.fill( disk, p + 11, p + 16, (byte) 0xFF );
      for ( int k = 0; k < sectors; k++ ) {
        int c = chain[k / 8], q = sector( c / 2, c % 2 * 8 + k % 8 + 1 );
        // Zeroing first leaves the tail of a short last sector as 0.
        Arrays.fill( disk, q, q + 256, (byte) 0 );
        System.arraycopy( data, k * 256, disk, q, Math.min( 256, data.length - k * 256 ) );
      }
      for ( int n = 0; n < chain.length; n++ ) {
        // The last cluster gets C0H plus the sectors it uses: 9 sectors give C1H.
        disk[fat + chain[n]] = (byte) (n + 1 < chain.length ? chain[n + 1] : 0xC0 + (sectors - 1) % 8 + 1);
      }
      System.arraycopy( disk, fat, disk, sector( 37, 15 ), 256 );
      System.arraycopy( disk, fat, disk, sector( 37, 16 ), 256 );
    }
  }
  
  public void cleanup( File out ) throws AsmException
  {
    try {
      FileSupport.writeAll( out, disk );
    } catch ( IOException ex ) {
      throw new AsmException( "tools80", ex );
    }
  }
  
  /**
   * Where the data of sector r of the track starts; a track may hold its sectors in any order.
   */
  int sector( int track, int r ) throws AsmException
  {
    // The track table at 20H holds each track's offset; 0 means no track, so no sector is found.
    int p = DiskSplitter.get( disk, 0x20 + track * 4, 4 );
    for ( int n = (p > 0 ? DiskSplitter.get( disk, p + 4, 2 ) : 0); n > 0; n-- ) {
      if ( disk[p + 2] == r ) {
        return p + 16;
      }
      // Skips the 16-byte header and the data size in its bytes 14-15; bytes 4-5 of the first
      // header give the count.
      p += 16 + DiskSplitter.get( disk, p + 14, 2 );
    }
    throw new AsmException( "Bad Format" );
  }
  
  /**
   * Sixteen 16-byte entries fill a sector: entry 20 is 64 bytes into sector 2, and 192 entries
   * span sectors 1-12.
   */
  private int entry( int e ) throws AsmException
  {
    return sector( 37, e / 16 + 1 ) + e % 16 * 16;
  }
  
}
