package hal8999.asm;

import hal8999.common.AsmException;

/**
 * 8080 in Z80 mnemonics.
 */
public class AszAssembler extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
