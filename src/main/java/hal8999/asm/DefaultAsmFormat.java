/*
 * Encodes 8080 instructions in Intel mnemonics for the two-pass engine. encode finds the mnemonic
 * in names and takes the packed kind and opcode from the same slot of codes, or builds a
 * conditional jump, call or return. It then checks the operand count the kind needs and ORs in
 * register numbers or appends value bytes. An unknown mnemonic gives null, which the engine
 * reports as an invalid instruction.
 */
package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Intel 8080, Intel mnemonics.
 */
public class DefaultAsmFormat extends AsmFormat
{
  
  /**
   * Parallel to codes: the index found here picks the matching entry there.
   */
  private static final String[] names = { "NOP", "RLC", "RRC", "RAL", "RAR", "DAA", "CMA", "STC", "CMC", "HLT", "RET", "PCHL", "SPHL",
      "XCHG", "XTHL", "DI", "EI", "ADD", "ADC", "SUB", "SBB", "ANA", "XRA", "ORA", "CMP", "INR", "DCR", "INX", "DCX", "DAD", "PUSH",
      "POP", "LDAX", "STAX", "ADI", "ACI", "SUI", "SBI", "ANI", "XRI", "ORI", "CPI", "IN", "OUT", "JMP", "CALL", "LDA", "STA", "LHLD",
      "SHLD", "RST", "MOV", "MVI", "LXI" };
  
  /**
   * The operand kind times 100H plus the opcode. Kinds: 0 none, 1 register in bits 0-2, 2 register in
   * bits 3-5, 3 pair B D H SP, 4 pair B D H PSW, 5 pair B D, 6 byte, 7 word, 8 RST n, 9 MOV, 10 MVI,
   * 11 LXI.
   */
  private static final int[] codes = { 0x000, 0x007, 0x00F, 0x017, 0x01F, 0x027, 0x02F, 0x037, 0x03F, 0x076, 0x0C9, 0x0E9, 0x0F9,
      0x0EB, 0x0E3, 0x0F3, 0x0FB, 0x180, 0x188, 0x190, 0x198, 0x1A0, 0x1A8, 0x1B0, 0x1B8, 0x204, 0x205, 0x303, 0x30B, 0x309, 0x4C5,
      0x4C1, 0x50A, 0x502, 0x6C6, 0x6CE, 0x6D6, 0x6DE, 0x6E6, 0x6EE, 0x6F6, 0x6FE, 0x6DB, 0x6D3, 0x7C3, 0x7CD, 0x73A, 0x732, 0x72A,
      0x722, 0x8C7, 0x940, 0xA06, 0xB01 };
  
  /**
   * Chosen by register's list argument: 0 is the single registers with M as 6, and 1-3 are the
   * pair lists of kinds 3-5, which kind - 2 selects.
   */
  private static final String[][] registers = { { "B", "C", "D", "E", "H", "L", "M", "A" }, { "B", "D", "H", "SP" },
      { "B", "D", "H", "PSW" }, { "B", "D" } };
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    int code = find( op, names );
    if ( code >= 0 ) {
      code = codes[code];
    } else if ( op.length() > 1 && "JCR".indexOf( op.charAt( 0 ) ) >= 0 && find( op.substring( 1 ), CONDITIONS ) >= 0 ) {
      // Jcc C2H and Ccc C4H take a word, Rcc C0H none
      code = 0x7C2 + "JC".indexOf( op.charAt( 0 ) ) * 2 + find( op.substring( 1 ), CONDITIONS ) * 8;
      // 'R' is not in "JC", so indexOf gives -1 and RZ yields 7C2H - 2 + 8 = 7C8H; masking drops
      // the word kind and leaves C8H with no operand.
      code = op.charAt( 0 ) == 'R' ? code & 0xff : code;
    } else {
      return null;
    }
    int kind = code >> 8;
    code &= 0xff;
    // Kinds 1-8 take one operand, kinds 9-11 take two.
    if ( args.length != (kind == 0 ? 0 : kind < 9 ? 1 : 2) ) {
      throw new AsmException( "Invalid Operand" );
    }
    switch ( kind ) {
    case 0 :
      return new int[] { code };
    case 1 :
      return new int[] { code | register( args[0], 0 ) };
    case 2 :
      return new int[] { code | register( args[0], 0 ) << 3 };
    case 6 :
      return new int[] { code, value( args[0] ) };
    case 7 :
      return word( code, args[0] );
    case 8 :
      int n = value( args[0] );
      if ( n > 7 ) {
        throw new AsmException( "Invalid Operand" );
      }
      // RST 3 gives C7H | 3 << 3 = DFH.
      return new int[] { code | n << 3 };
    case 9 :
      int d = register( args[0], 0 ), s = register( args[1], 0 );
      if ( d == 6 && s == 6 ) {
        // MOV M,M would be HLT's opcode
        throw new AsmException( "Invalid Operand" );
      }
      return new int[] { code | d << 3 | s };
    case 10 :
      return new int[] { code | register( args[0], 0 ) << 3, value( args[1] ) };
    case 11 :
      return word( code | register( args[0], 1 ) << 4, args[1] );
    }
    // Only kinds 3-5 reach here, with the pair number in bits 4-5; PUSH PSW gives C5H | 3 << 4 =
    // F5H.
    return new int[] { code | register( args[0], kind - 2 ) << 4 };
  }
  
  private int[] word( int code, String expr ) throws AsmException
  {
    int value = value( expr );
    // Low byte first; the high byte is not masked here, and the engine keeps only the low eight
    // bits of each byte it stores.
    return new int[] { code, value, value >> 8 };
  }
  
  private static int register( String name, int list ) throws AsmException
  {
    // The position in the list is the register's code; any name not in it is "Invalid Operand".
    int r = find( name, registers[list] );
    if ( r < 0 ) {
      throw new AsmException( "Invalid Operand" );
    }
    return r;
  }
  
}
