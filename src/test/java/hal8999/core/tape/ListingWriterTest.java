/*
 * Checks the BASIC tokenizer and detokenizer, both through the command line with half-width
 * katakana in Windows-31J and directly on byte arrays. A program is built into cmt bytes, listed
 * to cas text, and that text is built again into the same bytes.
 */
package hal8999.core.tape;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListingWriterTest
{
  
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  
  @Test
  public void basToCmtAndCasRoundTrip() throws Exception
  {
    File dir = tmp.getRoot();
    Run.write( dir, "prog.bas", "10 PRINT\"\uff71\" '\uff72\n20 DATA \uff73,1:REM\n" );
    String console = Run.tools80( dir, "-all", "prog.bas" );
    byte[] cmt = Run.bytes( 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 'P', 'R', 'O', 'G', 0, 0,
        0x2D, 0x80, 10, 0, 0x91, '"', 0xB1, '"', ' ', 0xDC, 0xB2, 0,
        0x3B, 0x80, 20, 0, 0x84, ' ', 0xB3, ',', '1', ':', 'R', 'E', 'M', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
    assertArrayEquals( cmt, Run.read( dir, "prog.bas.cmt" ) );
    // The console lists each line's bytes at its address beside the source text.
    assertTrue( console, console.contains( "\n802D: 3B 80 14 00 84 20 B3 2C 31 3A 52 45 4D 00 ; 20 DATA \uff73,1:REM" ) );
    Run.tools80( dir, "prog.bas.cmt" );
    String cas = Run.text( dir, "prog.bas.cmt.cas" );
    assertTrue( cas, cas.contains( "\nBASIC \"PROG\"\n10 PRINT\"\uff71\" '\uff72\n20 DATA \uff73,1:REM\n//" ) );
    Run.write( dir, "x.cas", cas );
    Run.tools80( dir, "x.cas" );
    assertArrayEquals( cmt, Run.read( dir, "x.cas.cmt" ) );
  }
  
  @Test
  public void tokenizerRules() throws Exception
  {
    // quotes, longest keyword or function (FFH, code) first in any case, REM / DATA / ' keep the rest as text
    String text = "10 lprint\"if\"ERRORS\n\n20 DATA END\n30 ON'IF\n40 REM\"IF\n";
    // ERRORS becomes the ERROR token A4H followed by a plain S, lowercase lprint still matches,
    // and the empty line is dropped.
    byte[] program = Run.bytes( 0x2D, 0x80, 10, 0, 0x9B, '"', 'i', 'f', '"', 0xA4, 'S', 0,
        0x37, 0x80, 20, 0, 0x84, ' ', 'E', 'N', 'D', 0,
        0x40, 0x80, 30, 0, 0x95, 0xDC, 'I', 'F', 0,
        0x49, 0x80, 40, 0, 0x8F, '"', 'I', 'F', 0 );
    assertArrayEquals( program, ListingWriter.tokenize( text ) );
    assertEquals( "10 LPRINT\"if\"ERRORS\n20 DATA END\n30 ON'IF\n40 REM\"IF\n", ListingWriter.detokenize( program ) );
    program = Run.bytes( 0x34, 0x80, 1, 0, 0xD9, 0xFF, 0x93, 0x85, 0xFF, 0x90, 0xFF, 0x96, 0x8F, ' ', 'C', 'H', 'R', '$', 0 );
    // Longest match means STRING$ wins over STR$ and INPUT over INP; two-byte function tokens
    // begin with FFH.
    assertArrayEquals( program, ListingWriter.tokenize( "1 STRING$STR$INPUTINPCHR$REM CHR$" ) );
    assertEquals( "1 STRING$STR$INPUTINPCHR$REM CHR$\n", ListingWriter.detokenize( program ) );
    try {
      ListingWriter.tokenize( "10 END\nPRINT X\n" );
      fail();
    } catch ( AsmException ex ) {
      assertEquals( "Bad Format\nLine(2) : PRINT X", ex.getMessage() );
    }
  }
  
}
