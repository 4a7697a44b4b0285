package hal8999.asm;

/**
 * The source files being read (INCLUDE), and the line that messages name.
 */
final class SourceContext
{
  
  String normalizeName( String name )
  {
    return name.toUpperCase();
  }
  
}
