package hal8999.common;

/**
 * The one error of every conversion. The message is what main prints after " [ERROR]".
 */
public class AsmException extends Exception
{
  
  private static final long serialVersionUID = 1L;
  
  public AsmException( String message )
  {
    super( message );
  }
  
  /**
   * Wraps an I/O or other failure; the caller names the tool that met it.
   */
  public AsmException( String caller, Exception cause )
  {
    super( caller + " : " + cause, cause );
  }
  
  public AsmException( String caller, Exception cause, String message )
  {
    super( message, cause );
  }
  
}
