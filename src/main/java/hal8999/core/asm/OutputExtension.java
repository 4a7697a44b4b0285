package hal8999.core.asm;

/**
 * The file extension of each output mode of -raw, -bin, -hex and -mot.
 */
public final class OutputExtension
{
  
  public static String extensionFor( int mode )
  {
    return new String[] { ".raw", ".bin", ".hex", ".mot" }[mode];
  }
  
  private OutputExtension()
  {}
  
}
