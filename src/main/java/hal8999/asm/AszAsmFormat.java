package hal8999.asm;

import hal8999.common.AsmException;

/**
 * 8085 in Z80 mnemonics.
 */
public class AszAsmFormat extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
