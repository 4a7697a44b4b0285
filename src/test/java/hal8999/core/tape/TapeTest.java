/*
 * Checks the cmt tape tools, through the command line and through LogWriter.split directly. tape()
 * builds a 271-byte valid MACHINE record, then a 13-byte one whose block check fails, after any
 * prefix. The tests convert it to cas text and back, feed it with a prefix as another emulator's
 * tape, and split it into typed records.
 */
package hal8999.core.tape;

import static org.junit.Assert.*;

import hal8999.tools80.Run;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TapeTest
{
  
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  /** After prefix, a MACHINE record at 8000H of 255 bytes 01H and 3 bytes 02H, a broken one, 11H 22H. */
  private static byte[] tape( int... prefix )
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write( Run.bytes( prefix ), 0, prefix.length );
    // The header 3A 80 00 80 gives address 8000H and a check that makes 80H+00H+80H zero mod 256.
    out.write( Run.bytes( 0x3A, 0x80, 0x00, 0x80, 0x3A, 0xFF ), 0, 6 );
    for ( int i = 0; i < 255; i++ ) {
      out.write( 1 );
    }
    // The 255 ones end with check 02H, since FFH+FFH+02H is 200H. A 3-byte block of 02H follows
    // with F7H (03H+06H+F7H is 100H), then the end mark.
    out.write( Run.bytes( 0x02, 0x3A, 0x03, 2, 2, 2, 0xF7, 0x3A, 0, 0 ), 0, 10 );
    // Block count 01H with byte 05H and check 00H sums to 6, not zero, so this record is broken.
    out.write( Run.bytes( 0x3A, 0x90, 0x00, 0x70, 0x3A, 0x01, 0x05, 0x00, 0x3A, 0, 0, 0x11, 0x22 ), 0, 13 );
    return out.toByteArray();
  }
  
  @Test
  public void bannerAndOptions() throws Exception
  {
    File dir = folder.getRoot();
    String out = Run.tools80( dir, "-version" );
    assertEquals( 1, Run.status );
    assertTrue( out.contains( "  Cas2Cmt : Version 6.5.5" ) && out.contains( "+ Dir2Cas : Version 6.5.1" ) );
    out = Run.tools80( dir, "-nosuch" );
    assertEquals( 1, Run.status );
    assertTrue( out.contains( "-nosuch : Unknown Option" ) && out.contains( "usage : " ) );
  }
  
  @Test
  public void cmtToCasAndBack() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "x.cmt", tape() );
    Run.tools80( dir, "x.cmt" );
    String[] cas = Run.text( dir, "x.cmt.cas" ).split( "\n" );
    assertEquals( "// CmtUtil : Version 6.5.39", cas[0] );
    assertEquals( "MACHINE", cas[4] );
    // The 255 ones fill 8000H-80FEH, so the 80F0H line ends with the 02H at 80FFH.
    assertEquals( "80F0: 01 01 01 01 01 01 01 01 01 01 01 01 01 01 01 02", cas[20] );
    assertEquals( "DATA", cas[23] );
    assertEquals( "0000: 3A 90 00 70 3A 01 05 00 3A 00 00 11 22", cas[24] );
    // 271 bytes of the good record plus 13 of the broken one.
    assertEquals( "// total 284 bytes", cas[25] );
    new File( dir, "x.cmt.cas" ).renameTo( new File( dir, "y.cas" ) );
    Run.tools80( dir, "y.cas" );
    // The broken record survives as DATA, so the rebuilt tape matches byte for byte.
    assertArrayEquals( tape(), Run.read( dir, "y.cas.cmt" ) );
  }
  
  @Test
  public void casErrorNamesTheLine() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "bad.cas", "// x\nMACHINE\n8000: 3E ZZ\n" );
    String out = Run.tools80( dir, "bad.cas" );
    assertTrue( out, out.contains( " [ERROR]\nBad Format\nLine(3) : 8000: 3E ZZ" ) );
  }
  
  @Test
  public void otherEmulatorsTapeAndRawBinary() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "o.cas", tape( 0, 0x55, 0xD3 ) );
    assertTrue( Run.tools80( dir, "-obj", "o.cas" ).contains( "Cas2Cmt : Version 6.5.5\n  in  : " ) );
    // The 0, 55H, D3H prefix and the broken record are dropped, leaving the first 271 bytes.
    assertArrayEquals( Arrays.copyOf( tape(), 271 ), Run.read( dir, "o.cas.cmt" ) );
    Run.write( dir, "p.bin", Run.bytes( 0xC9 ) );
    Run.tools80( dir, "p.bin" );
    // A raw binary is placed at 8000H, and 01H+C9H+36H makes 100H.
    assertArrayEquals( Run.bytes( 0x3A, 0x80, 0, 0x80, 0x3A, 1, 0xC9, 0x36, 0x3A, 0, 0 ), Run.read( dir, "p.bin.cmt" ) );
    Run.write( dir, "f.ttf", "" );
    assertTrue( Run.tools80( dir, "f.ttf" ).contains( "f.ttf [SKIP]" ) );
  }
  
  @Test
  public void splitterRules()
  {
    int[] basic = { 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 'A', 0, 0, 0, 0, 0,
        0x27, 0x80, 10, 0, 0x81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[][] records = LogWriter.split( tape( basic ) );
    assertEquals( 3, records.length );
    // Each row holds kind, start offset, end offset and load address; the BASIC header and program
    // take 31 bytes and load at 8021H.
    assertArrayEquals( new int[] { LogWriter.BASIC, 0, 31, 0x8021 }, records[0] );
    assertArrayEquals( new int[] { LogWriter.MACHINE, 31, 302, 0x8000 }, records[1] );
    assertArrayEquals( new int[] { LogWriter.DATA, 302, 315, 0 }, records[2] );
    // a wrong link, and a record cut short, are DATA
    basic[16] = 0x28;
    assertEquals( LogWriter.DATA, LogWriter.split( Run.bytes( basic ) )[0][0] );
    records = LogWriter.split( Arrays.copyOf( tape(), 270 ) );
    assertArrayEquals( new int[] { LogWriter.DATA, 0, 270, 0 }, records[0] );
  }
  
}
