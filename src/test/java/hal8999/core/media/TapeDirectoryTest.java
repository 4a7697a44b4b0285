/*
 * Checks the path between tape data and a folder of files. OutputSink.extractToDirectory writes
 * each tape block as a file named by its kind, and DirectoryCasWriter lists a folder back as cas
 * text. A command-line run takes a cmt tape to a folder, back to cas, and on to a cmt again.
 */
package hal8999.core.media;

import static org.junit.Assert.*;

import hal8999.asm.DirectoryCasWriter;
import hal8999.core.tape.ConversionContext;
import hal8999.tools80.Run;

import java.io.*;

import org.junit.*;
import org.junit.rules.*;

public class TapeDirectoryTest
{
  
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  
  static final String M = "MACHINE\n8000: 3E 01 C9\n";
  /**
   * CODE is the tape form of M: a header for 8000H, one block of three bytes, and the end mark.
   */
  static final byte[] CODE = Run.bytes( 0x3A, 0x80, 0, 0x80, 0x3A, 3, 0x3E, 1, 0xC9, 0xF5, 0x3A, 0, 0 );
  
  @Test
  public void namesAndSkips() throws Exception
  {
    File d = tmp.getRoot();
    ConversionContext c = new ConversionContext();
    // The bytes 1, 2 do not form a valid record, so they are saved as numbered raw data, while
    // CODE becomes a dump named by its address.
    c.tape.write( Run.bytes( 1, 2 ) );
    c.tape.write( CODE );
    StringWriter s = new StringWriter();
    BufferedWriter w = new BufferedWriter( s );
    OutputSink.extractToDirectory( d, w, c, false );
    assertArrayEquals( Run.bytes( 1, 2 ), Run.read( d, "01.bin" ) );
    assertEquals( "8000: 3E 01 C9\n", Run.text( d, "8000.dmp" ) );
    Run.write( d, "C000.dmp", "C000: 01\nC002: 02\n" );
    Run.write( d, "x.CAS", "j" );
    Run.write( d, "sub/y.bin", "j" );
    // The same writer takes this listing after the extraction output. x.CAS and sub/y.bin are not
    // listed, and the two non-adjacent lines of C000.dmp become two MACHINE records.
    DirectoryCasWriter.write( w, d );
    w.flush();
    String a = "DATA\n0000: 01 02\n" + M;
    assertEquals( a + a + "MACHINE\nC000: 01\nMACHINE\nC002: 02\n", s.toString() );
  }
  
  @Test
  public void extractEditRebuild() throws Exception
  {
    File d = tmp.getRoot();
    ByteArrayOutputStream t = new ByteArrayOutputStream();
    // Ten D3H bytes and a six-byte name come first, then one BASIC line linked to 8027H: the start
    // at 8021H plus 6 bytes of link, number, token and end.
    byte[] head = Run.bytes( 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 'G', 'A', 'M', 'E', 0, 0, 0x27, 0x80, 10, 0 );
    t.write( head );
    t.write( 0x90 );
    t.write( new byte[10] );
    t.write( CODE );
    Run.write( d, "game.cmt", t.toByteArray() );
    assertTrue( Run.tools80( d, "-ext", "-raw", "game.cmt" ).replace( d.getCanonicalPath(), "" ).contains( "out : /game/GAME.bas\n  out : /game/8000.dmp [OK]" ) );
    assertEquals( "10 STOP\n", Run.text( d, "game/GAME.bas" ) );
    assertTrue( Run.text( d, "game/game.cas" ).endsWith( "SJIS\nBASIC \"GAME\"\n10 STOP\n" + M + "// end\n" ) );
    Run.write( d, "game/GAME.bas", "10 END\n" );
    Run.tools80( d, "game" );
    // After the edit, 8000.dmp comes before GAME.bas, so the rebuilt tape has the machine code
    // first and token 81H for END.
    assertTrue( Run.text( d, "game.cas" ).endsWith( "SJIS\n" + M + "BASIC \"GAME\"\n10 END\n// end\n" ) );
    Run.tools80( d, "game.cas" );
    t.reset();
    t.write( CODE );
    t.write( head );
    t.write( 0x81 );
    t.write( new byte[10] );
    assertArrayEquals( t.toByteArray(), Run.read( d, "game.cas.cmt" ) );
  }
  
}
