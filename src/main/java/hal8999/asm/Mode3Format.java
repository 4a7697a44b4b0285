package hal8999.asm;

import hal8999.common.AsmException;

/**
 * SC/MP (INS8060).
 */
public class Mode3Format extends AsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
