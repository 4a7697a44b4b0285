/*
 * Checks the scmp and 6800 back ends. Two programs go through the command line into Intel HEX and
 * S-record output. cpu() and encode() drive a format object directly, to check when the 6800 picks
 * direct over extended addressing and how far an scmp displacement may reach. cpu() has to run
 * first, since it gives the format its symbol table and pass.
 */
package hal8999.asm;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScmpAnd6800Test
{
  
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  @Test
  public void scmpToHex() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "s.asm", " ORG 100H\nL: LD 5(P1)\n ST @-1(p2)\n ILD D\n XRI 0FFH\n JNZ L\n JMP 2(P3)\n XPPC P3\n DLY 1\nD: CAE\n" );
    Run.tools80( dir, "-tgt=scmp", "s.asm", "-hex" );
    assertEquals( ":10010000C105CEFFA80AE4FF9CF693023F8F017859\r\n:00000001FF\r\n", Run.text( dir, "s.hex" ) );
  }
  
  @Test
  public void m6800ToMot() throws Exception
  {
    File dir = folder.getRoot();
    // F is used before its EQU (extended) and after it (direct).
    Run.write( dir, "m.asm", "Z EQU 40H\n ORG 1000H\nS: LDAA F\n STAB Z\n LDX #S\n INC 1,X\n BNE S\n RTS\nF EQU 50H\n LDAA F\n DW S\n" );
    Run.tools80( dir, "-tgt=6800", "m.asm", "-mot" );
    // BNE S at 100AH steps from 100CH back to 1000H, so its offset is F4H. The first record
    // carries 16 data bytes, so DW S spills into a second record at 1010H.
    assertEquals( "S1131000B60050D740CE10006C0126F4399650102B\r\nS104101000DB\r\nS9030000FC\r\n", Run.text( dir, "m.mot" ) );
  }
  
  @Test
  public void directOnlyWhenDefinedBefore() throws Exception
  {
    AsmFormat cpu = cpu( new Mode4Format() );
    // In pass 1 an unknown V could still be a wide address, so the 3-byte extended form is chosen
    // and V reads as zero.
    assertArrayEquals( new int[] { 0xB6, 0, 0 }, encode( cpu, "LDAA", "V" ) );
    cpu.sym.defineSymbol( "V", "50H" );
    assertArrayEquals( new int[] { 0x96, 0x50 }, encode( cpu, "LDAA", "V" ) );
    // Pass 2 before V's line: V has its value but stays extended, as in pass 1.
    cpu.sym.init();
    cpu.pass = 2;
    assertArrayEquals( new int[] { 0xB6, 0, 0x50 }, encode( cpu, "LDAA", "V" ) );
    assertArrayEquals( new int[] { 0xB6, 0, 0x50 }, encode( cpu, "LDAA", "V+0" ) );
    assertArrayEquals( new int[] { 0x96, 0x50 }, encode( cpu, "LDAA", "50H" ) );
    // 100H does not fit in one byte, so even a literal falls back to extended.
    assertArrayEquals( new int[] { 0xB6, 1, 0 }, encode( cpu, "LDAA", "100H" ) );
  }
  
  @Test
  public void scmpDisplacement() throws Exception
  {
    AsmFormat cpu = cpu( new Mode3Format() );
    cpu.pass = 2;
    cpu.sym.setLocation( 0x200 );
    cpu.sym.add( "T" );
    // The PC holds 181H when the displacement is added; a jump goes on from the byte after.
    cpu.sym.setLocation( 0x180 );
    // LD counts from 181H, giving 200H-181H = 7FH; JMP counts from 182H, giving 7EH.
    assertArrayEquals( new int[] { 0xC0, 0x7F }, encode( cpu, "LD", "T" ) );
    assertArrayEquals( new int[] { 0x90, 0x7E }, encode( cpu, "JMP", "T" ) );
    cpu.sym.setLocation( 0x17F );
    // From 17FH the distance is 200H-180H = 80H, past the +7FH limit.
    try {
      encode( cpu, "LD", "T" );
      fail();
    } catch ( AsmException e ) {
      assertEquals( "Out of Range", e.getMessage() );
    }
  }
  
  private static AsmFormat cpu( AsmFormat cpu )
  {
    // Pass 1 and a fresh table stand for a first pass that has seen no symbols.
    cpu.sym = new SymbolTable( new SourceContext(), 16, "t" );
    cpu.pass = 1;
    return cpu;
  }
  
  private static int[] encode( AsmFormat cpu, String op, String arg ) throws AsmException
  {
    return cpu.encode( op, new String[] { arg } );
  }
  
}
