/*
 * Checks the dump converter in two ways: through the command line, and through its static helpers.
 * A text dump of address-prefixed hex lines is turned into Intel HEX, a tape image and a log of
 * address runs, and tape and HEX files are listed back as dumps with a per-line sum. parseLine,
 * runs, write and decodeHex are also called directly on small inputs, both good and failing. Each
 * command-line test writes its input into the temporary folder and reads the outputs the child run
 * leaves beside it.
 */
package hal8999.asm;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpConverterTest
{
  
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  /**
   * The dump holds two runs, at 8000H and 8010H, that are not adjacent, so each output keeps them
   * apart; the comment line carries no bytes.
   */
  private File dump() throws Exception
  {
    return Run.write( folder.getRoot(), "x.dmp", "; two runs\n8000: 3E 01 C9\n8010: 12 34\n" );
  }
  
  @Test
  public void dumpToHex() throws Exception
  {
    File dir = dump().getParentFile();
    assertTrue( Run.tools80( dir, "x.dmp", "-hex" ).contains( "[OK]\n5 bytes" ) );
    // Each HEX record ends with the two's complement of its byte sum: 03+80+00+00+3E+01+C9 is
    // 18BH, whose low byte is 8BH, so the check is 75H.
    assertEquals( ":038000003E01C975\r\n:02801000123428\r\n:00000001FF\r\n", Run.text( dir, "x.hex" ) );
    assertTrue( Run.text( dir, "x.log" ).endsWith( "\n8000-8002 : 3 bytes\n8010-8011 : 2 bytes\n" ) );
  }
  
  @Test
  public void dumpToTape() throws Exception
  {
    File dir = dump().getParentFile();
    Run.tools80( dir, "x.dmp" );
    // Each run becomes a 3AH header with the address and a byte that brings the sum to zero
    // (80H+00H+80H is 100H), then a 3AH block with count, data and check (03H+3EH+01H+C9H+F5H is
    // 200H), then 3A 00 00.
    assertArrayEquals( Run.bytes( 0x3A, 0x80, 0, 0x80, 0x3A, 3, 0x3E, 1, 0xC9, 0xF5, 0x3A, 0, 0,
                                  0x3A, 0x80, 0x10, 0x70, 0x3A, 2, 0x12, 0x34, 0xB8, 0x3A, 0, 0 ), Run.read( dir, "x.cmt" ) );
  }
  
  @Test
  public void checkDumps() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "x.cmt", Run.bytes( 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 ) );
    // The figure after ; is the low byte of the line's sum: 1 through 8 add up to 36, which is
    // 24H.
    assertTrue( Run.tools80( dir, "-chk=nec", "x.cmt" ).endsWith( "\n0000: 01 02 03 04 05 06 07 08 ; 24\n0008: 09 0A ; 13\n" ) );
    Run.write( dir, "x.hex", ":0A8000000102030405060708090A3F\n:00000001FF\n" );
    assertTrue( Run.tools80( dir, "x.hex" ).endsWith( "[OK]\n8000: 01 02 03 04 05 06 07 08 09 0A ; 37\n" ) );
  }
  
  @Test
  public void rules() throws Exception
  {
    assertArrayEquals( new int[] { 0x8000, 0x3E, 1 }, DumpConverter.parseLine( "8000:3E 01 ; note" ) );
    assertNull( DumpConverter.parseLine( "// note" ) );
    int[][] lines = { { 0x8003, 2 }, { 0x8000, 1 } };
    assertEquals( 2, DumpConverter.runs( lines ).length );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Mode 1 writes raw bytes from the lowest address and fills the gap 8001H-8002H with zeros, so
    // the lines need not come sorted.
    DumpConverter.write( out, 1, lines );
    assertArrayEquals( Run.bytes( 1, 0, 0, 2 ), out.toByteArray() );
    out.reset();
    DumpConverter.write( out, 3, new int[][] { { 0x8000, 1 } } );
    // Mode 3 writes S-records whose check is the ones' complement of the summed bytes:
    // 04H+80H+00H+01H is 85H, giving 7AH.
    assertEquals( "S1048000017A\r\nS9030000FC\r\n", out.toString( "US-ASCII" ) );
    try {
      DumpConverter.parseLine( "8000: 3E 0G" );
      fail();
    } catch ( AsmException ex ) {
      assertEquals( "Bad Format", ex.getMessage() );
    }
    try {
      DumpConverter.decodeHex( new String[] { ":01800300027A", ":01800300027B" } );
      fail();
    } catch ( AsmException ex ) {
      assertEquals( "Checksum Error\nLine(2) : :01800300027B", ex.getMessage() );
    }
  }
  
}
