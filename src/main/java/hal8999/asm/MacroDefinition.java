package hal8999.asm;

/**
 * A FUNC: its name, parameter names and body.
 */
final class MacroDefinition
{
  
  /** Characters that end a name in an expression. */
  private static final String ENDS = "()~!*/%+-&^|<>=?:, \t'\"";
  
  private final String name;
  /** The parameter names, then the body. */
  private final String[] params;
  private final boolean faulty;
  
  MacroDefinition( String name, String[] params, boolean faulty )
  {
    this.name = name;
    this.params = params;
    this.faulty = faulty;
  }
  
  /**
   * A faulty definition only holds its slot.
   */
  boolean match( String name, int argc )
  {
    return !faulty && this.name.equalsIgnoreCase( name ) && argc == params.length - 1;
  }
  
  /**
   * The body with each argument in place of its parameter name: whole names, outside quotes.
   */
  String expand( String[] args )
  {
    String body = params[params.length - 1];
    StringBuffer text = new StringBuffer();
    for ( int i = 0, j; i < body.length(); i = j ) {
      char c = body.charAt( i );
      j = AsmFormat.findDelimiter( body, i, body.length(), ENDS );
      if ( c == '\'' || c == '"' ) {
        j = body.indexOf( c, i + 1 ) + 1;
        j = j == 0 ? body.length() : j;
      } else if ( j == i ) {
        j++;
      } else {
        for ( int k = 0; k < args.length; k++ ) {
          if ( params[k].equalsIgnoreCase( body.substring( i, j ) ) ) {
            text.append( args[k] );
            i = j;
          }
        }
      }
      text.append( body, i, j );
    }
    return text.toString();
  }
  
}
