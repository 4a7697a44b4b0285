package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Intel 8085: the 8080 and RIM, SIM.
 */
public class AsmAssembler extends DefaultAsmFormat
{
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    int[] code = rimSim( op, args );
    return code != null ? code : super.encode( op, args );
  }
  
  /**
   * The two instructions the 8085 adds, in either mnemonic set, or null for any other op.
   */
  static int[] rimSim( String op, String[] args ) throws AsmException
  {
    int code = op.equals( "RIM" ) ? 0x20 : op.equals( "SIM" ) ? 0x30 : -1;
    if ( code < 0 ) {
      return null;
    }
    if ( args.length > 0 ) {
      throw new AsmException( "Invalid Operand" );
    }
    return new int[] { code };
  }
  
}
