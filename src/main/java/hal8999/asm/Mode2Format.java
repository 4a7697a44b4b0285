package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Z80.
 */
public class Mode2Format extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
