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
    int[] code = AsmAssembler.rimSim( op, args );
    return code != null ? code : super.encode( op, args );
  }
  
}
