package hal8999.asm;

import hal8999.common.AsmException;

/**
 * 8085 in Z80 mnemonics.
 */
public class AszAsmFormat extends AszAssembler
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    // The 8085 has these where the Z80 has JR NZ and JR NC.
    if ( op.equals( "RIM" ) ) {
      return new int[] { 0x20 };
    }
    if ( op.equals( "SIM" ) ) {
      return new int[] { 0x30 };
    }
    return super.encode( op, args );
  }
  
}
