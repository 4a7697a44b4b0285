package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Intel 8085.
 */
public class AsmAssembler extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
