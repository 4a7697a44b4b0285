package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;

/**
 * 8080 in Z80 mnemonics.
 */
public class AszAssembler extends Mode2Format
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    int[] code = super.encode( op, args );
    // The Z80 put its own instructions in the opcodes the 8080 left unused.
    if ( code != null && "08 10 18 20 28 30 38 CB D9 DD ED FD".indexOf( ConsoleUtil.toHex( code[0], 1 ) ) >= 0 ) {
      throw new AsmException( "Invalid Instruction" );
    }
    return code;
  }
  
}
