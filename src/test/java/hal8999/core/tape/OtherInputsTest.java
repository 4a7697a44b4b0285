/*
 * Checks inputs from other sources. A T88 tape image, raw n80, tk8 and cmu files and a chr font
 * text each run through the command line, and bad T88 and font inputs are then handed to the
 * converters directly. t88() builds a T88 image with one data tag per byte.
 */
package hal8999.core.tape;

import static hal8999.tools80.Run.*;
import static org.junit.Assert.*;

import hal8999.core.media.OutputSink;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OtherInputsTest
{
  @Rule
  public TemporaryFolder t = new TemporaryFolder();

  // version, blank, a data tag (start 4, length 4, type 2, speed 2, byte) a byte, end, a cut tag
  byte[] t88( int... data ) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write( "PC-8801 Tape Image(T88)\0".getBytes() );
    out.write( bytes( 1, 0, 2, 0, 0, 1, 0, 1, 0, 0 ) );
    for ( int i = 0; i < data.length; i++ ) {
      out.write( bytes( 1, 1, 13, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, data[i] ) );
    }
    out.write( bytes( 0, 0, 0, 0, 1, 1, 13, 0, 9 ) );
    return out.toByteArray();
  }

  @Test
  public void jobs() throws Exception
  {
    File d = t.getRoot();
    write( d, "x.t88", t88( 0xC9, 0x76 ) );
    write( d, "a.n80", bytes( 0x3E, 1, 0xC9 ) );
    write( d, "b.tk8", bytes( 0x3E, 1, 0xC9 ) );
    write( d, "c.cmu", bytes( 1, 2, 0xFF ) );
    write( d, "f.chr", ";\n........\n.#\n.#\n.#\n.#\n.#\n.#\n.\n\n//\nx. .. .x\n#\n#\n#\n#\n#\n#\n########\n" );
    for ( String f : "x.t88 a.n80 b.tk8 c.cmu f.chr".split( " " ) ) {
      assertTrue( tools80( d, f ).contains( "[OK]" ) );
    }
    assertArrayEquals( bytes( 0xC9, 0x76 ), read( d, "x.cmt" ) );
    assertTrue( text( d, "x.cas" ).contains( "DATA\n0000: C9 76\n" ) );
    assertArrayEquals( bytes( 0x3A, 0x80, 0, 0x80, 0x3A, 3, 0x3E, 1, 0xC9, 0xF5, 0x3A, 0, 0 ), read( d, "a.cmt" ) );
    // tk8 and cmu output adds start and end addresses and a last byte that is the low byte of the
    // data sum: 3EH+01H+C9H is 108H, giving 08H.
    assertArrayEquals( bytes( 0, 0x80, 2, 0x80, 0x3E, 1, 0xC9, 8 ), read( d, "b.cmt" ) );
    assertArrayEquals( bytes( 0, 0x80, 2, 0x80, 1, 2, 0xFF, 2 ), read( d, "c.cmu.cmt" ) );
    // In the font, # and x set a bit and other characters clear it, first column high: .# is 40H
    // and x. .. .x is 81H.
    assertArrayEquals( bytes( 0, 64, 64, 64, 64, 64, 64, 0, 129, 128, 128, 128, 128, 128, 128, 255 ), read( d, "f.FON" ) );
  }

  @Test
  public void errors() throws Exception
  {
    File d = t.getRoot();
    String e = "";
    try {
      // The signature is one character short, so the header check fails.
      T88Converter.convert( new ConversionContext(), write( d, "z.t88", "PC-8801 Tape Image(T8)\0\0" ), -1L, -1L );
    } catch ( Exception ex ) {
      e = ex.getMessage();
    }
    try {
      // The first glyph has a single row before the blank line.
      OutputSink.writeFont( null, write( d, "g.chr", "#\n\n#\n" ) );
    } catch ( Exception ex ) {
      e += ", " + ex.getMessage();
    }
    // Both calls must throw for the joined messages to match.
    assertEquals( "Bad Format, Bad Font Format", e );
  }
}
