package hal8999.asm;

import hal8999.common.AsmException;

/**
 * 6800.
 */
public class Mode4Format extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
