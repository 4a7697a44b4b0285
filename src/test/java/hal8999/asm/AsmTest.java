/*
 * Runs the assembler end to end in a temporary folder and compares its console text, binary,
 * symbol file, listing and tape output with exact expected values. objectFile and tape go through
 * the Run command-line helper. rules drives AsmFormat.assemble directly through asm, which returns
 * either the result text with the emitted bytes in hex or the error message.
 */
package hal8999.asm;

import static org.junit.Assert.*;

import hal8999.common.AsmException;
import hal8999.tools80.Run;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsmTest
{
  
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  /** Every 8080 instruction, register and pair, RIM and SIM: data sheet bytes. */
  @Test
  public void objectFile() throws Exception
  {
    File dir = folder.getRoot();
    // Each '|' becomes a newline and a space, so every mnemonic lands in the operation field; only
    // L: starts at column zero as a label.
    Run.write( dir, "all.asm", (" ORG 8000H\nL:|NOP|LXI B,1234H|STAX B|INX B|INR B|DCR B|MVI B,56H|RLC|DAD B|LDAX B|DCX B|INR C|DCR C|MVI C,1"
        + "|RRC|LXI D,L|STAX D|INX D|RAL|DAD D|LDAX D|RAR|LXI H,L|SHLD L|DAA|LHLD L|CMA|LXI SP,L|STA L|INR M|MVI M,0AAH|STC|DAD SP|LDA L"
        + "|CMC|MOV B,C|MOV D,E|MOV H,L|MOV M,A|MOV A,M|HLT|ADD A|ADC B|SUB C|SBB D|ANA E|XRA H|ORA L|CMP M|RNZ|POP B|JNZ L|JMP L|CNZ L"
        + "|PUSH B|ADI 1|RST 0|RZ|RET|JZ L|CZ L|CALL L|ACI 2|RST 1|RNC|POP D|JNC L|OUT 10H|CNC L|PUSH D|SUI 3|RST 2|RC|JC L|IN 20H|CC L"
        + "|SBI 4|RST 3|RPO|POP H|JPO L|XTHL|CPO L|PUSH H|ANI 5|RST 4|RPE|PCHL|JPE L|XCHG|CPE L|XRI 6|RST 5|RP|POP PSW|JP L|DI|CP L"
        + "|PUSH PSW|ORI 7|RST 6|RM|SPHL|JM L|EI|CM L|CPI 8|RST 7|RIM|SIM" ).replace( "|", "\n " ) );
    // 175 bytes from 8000H end at 80AEH, so the symbol file's $ of 80AFH is one past the last
    // byte.
    assertTrue( Run.tools80( dir, "-tgt=8085", "all.asm", "-bin", "-sym", "-debug" ).endsWith( "[OK]\n8000-80AE : 175 bytes\n" ) );
    assertEquals( "0001341202030405065607090A0B0C0D0E010F110080121317191A1F21008022008027"
        + "2A00802F3100803200803436AA37393A00803F415365777E768788919AA3ACB5BEC0C1C20080C30080C40080C5C601C7C8C9CA0080CC0080CD0080"
        + "CE02CFD0D1D20080D310D40080D5D603D7D8DA0080DB20DC0080DE04DFE0E1E20080E3E40080E5E605E7E8E9EA0080EBEC0080EE06EFF0F1F20080"
        + "F3F40080F5F607F7F8F9FA0080FBFC0080FE08FF2030", hex( Run.read( dir, "all.bin" ) ) );
    assertEquals( "$:\t\t\t080AFH\nL:\t\t\t08000H\n", Run.text( dir, "all.sym" ) );
    String log = Run.text( dir, "all.asm.log.asm" );
    assertTrue( log.contains( "\n8001 01 34 12   \t LXI B,1234H\n" ) );
    assertTrue( log.endsWith( "80AE 30         \t SIM\n8000 L\t\n" ) );
    
    Run.write( dir, "b.asm", " NOP\n RIM" );
    // RIM exists only on the 8085, so under -tgt=8080 the second line fails and the log holds
    // nothing but the error.
    assertTrue( Run.tools80( dir, "-tgt=8080", "b.asm", "-hex", "-debug" ).endsWith( "[ERROR]\nError : Invalid Instruction\nLine(2) :  RIM\n" ) );
    assertEquals( "Error : Invalid Instruction\nLine(2) :  RIM\n", Run.text( dir, "b.asm.log.asm" ) );
  }
  
  @Test
  public void tape() throws Exception
  {
    File dir = folder.getRoot();
    Run.write( dir, "program1.asm", " ORG 8000H\n MVI A,1\n RET\n ORG 9000H\n DB 5\n" );
    // -cmt=basic selects mode 1 of LogWriter.encode, so each ORG run becomes its own BASIC record:
    // 3 bytes at 8000H and 1 at 9000H, 4 in all.
    assertTrue( Run.tools80( dir, "program1.asm", "-cmt=basic", "-sym", "-debug" ).endsWith( "[OK]\n8000-9000 : 4 bytes\n" ) );
    assertEquals( "$:\t\t\t09001H\n", Run.text( dir, "program1.sym" ) );
    // The name field is ten D3H and then the base name in upper case cut to 6 bytes by putBasic;
    // end is putBasic's trailer of nine 00H.
    String name = "D3D3D3D3D3D3D3D3D3D350524F475241", end = "000000000000000000";
    assertEquals( name + "3E01C9" + end + name + "05" + end, hex( Run.read( dir, "program1.cmt" ) ) );
  }
  
  @Test
  public void rules() throws Exception
  {
    Run.write( folder.getRoot(), "i.asm", " DB 'x', N" );
    // f(3,1) is 3*N+1 = 7; IF 0 skips DB UNDEF, so only the ELSE branch emits 01H; IFDEF N pulls
    // in i.asm, which adds 78H and 02H.
    assertEquals( "0100-010D : 13 bytes C30C010004010801070178020D", asm( "N EQU 2| FUNC f(a,b) a*N+b| ORG 100H| JMP FWD|A NOP|.L DW .L"
        + "|B: DW .L|.L DB f(3,1)| IF 0| DB UNDEF| ELSE| DB 1| ENDIF| IFDEF N| INCLUDE \"i.asm\"| ENDIF|FWD DS 1| DB $" ) );
    Run.write( folder.getRoot(), "i.asm", " NOP\n LDA Y" );
    assertEquals( "Error : Undefined Symbol\nLine(2) :  LDA Y", asm( " INCLUDE \"i.asm\"" ) );
    assertEquals( "Error : Redefined Symbol\nLine(2) : A NOP", asm( "A NOP|A NOP" ) );
    assertEquals( "Error : Big\nLine(1) :  ERROR \"Big\"", asm( " ERROR \"Big\"" ) );
  }
  
  /** '|' ends a line. */
  String asm( String source ) throws Exception
  {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    BufferedOutputStream out = new BufferedOutputStream( raw );
    try {
      String result = AsmFormat.assemble( out, 0, null, null, Run.write( folder.getRoot(), "t.asm", source.replace( "|", "\n" ) ), new DefaultAsmFormat() );
      // The buffered stream must be flushed before raw is read, or bytes still held in its buffer
      // would be missing from the hex.
      out.flush();
      return result + " " + hex( raw.toByteArray() );
    } catch ( AsmException ex ) {
      return ex.getMessage();
    }
  }
  
  static String hex( byte[] data )
  {
    // Signum 1 reads the bytes as unsigned, and the width of two digits per byte keeps leading
    // zero bytes, so {00H, 0AH} gives 000A.
    return String.format( "%0" + data.length * 2 + "X", new BigInteger( 1, data ) );
  }
  
}
