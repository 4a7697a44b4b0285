package hal8999.asm;

import java.io.File;

/**
 * The source file being read (an INCLUDE nests another), and the line that messages name.
 */
final class SourceContext
{
  
  File file;
  int line;
  String text;
  
  String normalizeName( String name )
  {
    return name.toUpperCase();
  }
  
  /**
   * An INCLUDE name, relative to the file that names it.
   */
  File resolve( String name )
  {
    File include = new File( name );
    return include.isAbsolute() ? include : new File( file.getAbsoluteFile().getParentFile(), name );
  }
  
}
