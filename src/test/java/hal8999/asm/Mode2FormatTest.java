/*
 * Checks the Z80 and 8080/8085 encoders. Whole programs go through the command line and are
 * compared with known bytes. code() drives a format object directly at a fixed address in pass 2,
 * to probe relative-jump limits and the instructions the asz syntax must refuse.
 */
package hal8999.asm;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Mode2FormatTest
{
  
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  /** A line of each group; data sheet bytes. */
  @Test
  public void z80AndAsz() throws Exception
  {
    File dir = folder.getRoot();
    // Each | becomes a new indented source line, so the label line is followed by one instruction
    // per line.
    Run.write( dir, "z.asm", (" ORG 8000H\nL: LD B,(IX-2)|LD (IY+3),7|LD DE,(L)|LD A,I|ADC HL,SP|SUB (HL)|DEC IY|RES 5,(IX+1)|SRL C|OTIR"
        + "|IN E,(C)|OUT (0FEH),A|IM 2|EX AF,AF'|EXX|DJNZ L|JR NC,L|CALL PO,L|RET M|RETI" ).replace( "|", "\n " ) );
    Run.tools80( dir, "-tgt=z80", "z.asm", "-bin", "-debug" );
    assertEquals( "DD46FEFD360307ED5B0080ED57ED7A96FD2BDDCB01AECB39EDB3ED58D3FEED5E08D910DC30DAE40080F8ED4D", AsmTest.hex( Run.read( dir, "z.bin" ) ) );
    // DJNZ L sits at 8022H and jumps back to 8000H, 24H bytes before the next address 8024H, so
    // its displacement is DCH.
    assertTrue( Run.text( dir, "z.asm.log.asz" ).contains( "\n8022 10 DC" ) );
    Run.write( dir, "a.asm", " ORG 100H\n RIM\n SIM\n LD (HL),A\n JP (HL)" );
    Run.tools80( dir, "-tgt=8085", "-asz", "a.asm", "-bin" );
    assertEquals( "203077E9", AsmTest.hex( Run.read( dir, "a.bin" ) ) );
    Run.write( dir, "b.asz", " NOP\n JR $" );
    // The asz syntax has no JR, so the run reports the error together with the source line that
    // caused it.
    assertTrue( Run.tools80( dir, "b.asz", "-bin" ).endsWith( "Error : Invalid Instruction\nLine(2) :  JR $\n" ) );
  }
  
  /** The bytes at 1000H in pass 2, or the error. */
  private static String code( AsmFormat format, String op, String... args ) throws Exception
  {
    // A new symbol table on each call keeps one probe's symbols and location out of the next.
    format.sym = new SymbolTable( new SourceContext(), 16, "x" );
    format.pass = 2;
    format.sym.setLocation( 0x1000 );
    try {
      return AsmTest.hex( Run.bytes( format.encode( op, args ) ) );
    } catch ( AsmException ex ) {
      return ex.getMessage();
    }
  }
  
  @Test
  public void relativeRange() throws Exception
  {
    // The distance counts from 1002H, the address after the instruction.
    Mode2Format z80 = new Mode2Format();
    assertEquals( "187F", code( z80, "JR", "$+129" ) );
    // 1082H less 1002H is 80H, one past the largest forward step of 7FH.
    assertEquals( "Out of Range", code( z80, "JR", "$+130" ) );
    assertEquals( "3880", code( z80, "JR", "C", "$-126" ) );
    // $-127 is 0F81H, 129 bytes back from 1002H, one past the -128 limit that JR C reached above
    // with 80H.
    assertEquals( "Out of Range", code( z80, "DJNZ", "$-127" ) );
  }
  
  @Test
  public void aszRejectsZ80Only() throws Exception
  {
    String[] ops = { "DJNZ", "EX", "EXX", "RLC", "LD", "LDIR", "PUSH" };
    String[][] args = { { "$" }, { "AF", "AF'" }, {}, { "B" }, { "A", "(IX+1)" }, {}, { "IY" } };
    for ( int i = 0; i < ops.length; i++ ) {
      assertEquals( ops[i], "Invalid Instruction", code( new AszAssembler(), ops[i], args[i] ) );
    }
  }
  
}
