/*
 * Checks the d88 disk image code. A folder is built into an image whose directory, FAT and data
 * sectors are checked byte by byte, and the image is then extracted again. A hand-made image tests
 * FAT chains, text-file ends and the free space limit. at() maps a track and sector to the file
 * offset of that sector's data, and DIR and FAT use it for the directory and FAT sectors on track
 * 37.
 */
package hal8999.core.media;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskTest
{
  
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  
  // sector r of track t of a blank disk: 2B0H header, 16 + 256 bytes a sector
  static int at( int t, int r )
  {
    // 2C0H is the 2B0H header plus the first sector's 16-byte header, so the result points at
    // data; at(1, 1) is 2C0H + 16 * 272 = 13C0H.
    return 0x2C0 + (t * 16 + r - 1) * 272;
  }
  
  static final int DIR = at( 37, 1 ), FAT = at( 37, 14 );
  
  @Test
  public void buildExtractSplit() throws Exception
  {
    File d = tmp.getRoot();
    String t = "10 END\r\n";
    Run.write( d, "m/A.bas", t );
    byte[] big = new byte[2100];
    big[2099] = 7;
    Run.write( d, "m/B.bin", big );
    Run.tools80( d, "-d88=no.d88", "m" );
    byte[] disk = Run.read( d, "m.d88" );
    // A.bas is text in cluster 0, and B.bin is binary starting at cluster 1. Its 2100 bytes fill
    // the 2048 of cluster 1 and run one sector into cluster 2, where byte 2099 sits at offset 51
    // of track 1, sector 1.
    assertArrayEquals( Run.bytes( 0, 0, 1, 1, 0xC1, 2, 0xC1, 0xFE, 0xC1, 7 ), new byte[] { disk[DIR + 9], disk[DIR + 10], disk[DIR + 25],
      disk[DIR + 26], disk[FAT], disk[FAT + 1], disk[FAT + 2], disk[FAT + 74], disk[at( 37, 16 )], disk[at( 1, 1 ) + 51] } );
    // The listing gives 2304, counted in whole sectors: 2048 plus one 256-byte sector.
    assertTrue( Run.tools80( d, "-ext", "-debug", "m.d88" ).contains( "\n//\tB.BIN\t01\t2304\n" ) );
    assertEquals( t, Run.text( d, "m/A.BAS" ) );
    assertEquals( 7, Run.read( d, "m/B.BIN" )[2099] );
    assertTrue( Run.text( d, "m/m.cas" ).contains( "\n//\tA.BAS\t00\t8\n" ) );
    // Two images back to back become y.#01 and y.#02; renaming the second image's first entry to C
    // shows that each image is read on its own.
    byte[] two = Arrays.copyOf( disk, disk.length * 2 );
    System.arraycopy( disk, 0, two, disk.length, disk.length );
    two[disk.length + DIR] = 'C';
    Run.write( d, "y.d88", two );
    Run.tools80( d, "-ext", "y.d88" );
    assertEquals( t, Run.text( d, "y.#01/A.BAS" ) );
    assertEquals( t, Run.text( d, "y.#02/C.BAS" ) );
  }
  
  @Test
  public void fatChainAndDiskFull() throws Exception
  {
    File d = tmp.getRoot(), in = tmp.newFolder( "in" );
    FormatFactory.create( new OutputSink(), 0 ).cleanup( new File( d, "b.d88" ) );
    byte[] disk = Run.read( d, "b.d88" );
    // T.TXT: text, clusters 3, 4 (2 sectors); U: binary, cluster 5 (2 sectors)
    System.arraycopy( "T     TXT\0\3".getBytes(), 0, disk, DIR, 11 );
    System.arraycopy( "U        \1\5".getBytes(), 0, disk, DIR + 16, 11 );
    disk[FAT + 3] = 4;
    // Cluster 3 points to 4, and C2H ends a chain with two sectors in use.
    disk[FAT + 4] = disk[FAT + 5] = (byte) 0xC2;
    disk[at( 2, 2 ) + 5] = 0x1A;
    OutputSink sink = new OutputSink();
    sink.write( disk );
    FormatFactory.create( sink, 0 ).extractTo( d, null, false );
    // The 1AH at offset 5 of cluster 4's second sector ends the text: 2048 bytes of cluster 3, 256
    // of the first sector, then 5 more.
    assertEquals( 9 * 256 + 5, Run.read( d, "T.TXT" ).length );
    assertEquals( 512, Run.read( d, "U" ).length );
    // 158 free clusters
    Run.write( in, "F", new byte[158 * 2048] );
    FormatFactory.create( new OutputSink(), 0 ).dumpTo( in );
    Run.write( in, "F", new byte[158 * 2048 + 1] );
    try {
      FormatFactory.create( new OutputSink(), 0 ).dumpTo( in );
      fail();
    } catch ( AsmException ex ) {
      assertEquals( "Disk Full", ex.getMessage() );
    }
  }
  
}
