package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Intel 8080.
 */
public class DefaultAsmFormat extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
