package hal8999.asm;

import hal8999.common.AsmException;

/**
 * A FUNC: its name, parameter names and body.
 */
final class MacroDefinition
{
  
  MacroDefinition( String name, String[] params, boolean faulty )
  {}
  
  boolean match( String name, int argc )
  {
    return false;
  }
  
  String expand( String[] args ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
}
