package hal8999.core.asm;

/**
 * The file extension of each output mode of -raw, -bin, -hex and -mot.
 */
public final class OutputExtension
{
  
  private static final String[] extensions = { ".raw", ".bin", ".hex", ".mot" };
  
  public static String extensionFor( int mode )
  {
    return extensions[mode];
  }
  
  private OutputExtension()
  {}
  
}
