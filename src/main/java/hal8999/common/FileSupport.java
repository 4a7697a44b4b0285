package hal8999.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Whole files: bytes read and written, SJIS text read; and the console line of a skipped input.
 */
public final class FileSupport
{
  
  public static final Charset SJIS = Charset.forName( "Windows-31J" );
  
  public static void skipFile( File file )
  {
    ConsoleUtil.print( file.getPath() );
    ConsoleUtil.println( " [SKIP]" );
  }
  
  /**
   * The whole file, for every reader of binary input.
   */
  public static byte[] readAll( File file ) throws AsmException
  {
    try {
      return Files.readAllBytes( file.toPath() );
    } catch ( IOException ex ) {
      throw new AsmException( "tools80", ex );
    }
  }
  
  /**
   * The lines of a Windows-31J text file.
   */
  public static String[] readLines( File file ) throws AsmException
  {
    try {
      BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), SJIS ) );
      try {
        List<String> lines = new ArrayList<String>();
        for ( String line; (line = in.readLine()) != null; ) {
          lines.add( line );
        }
        return lines.toArray( new String[lines.size()] );
      } finally {
        in.close();
      }
    } catch ( IOException ex ) {
      throw new AsmException( "tools80", ex );
    }
  }
  
  public static void writeAll( File file, byte[] data ) throws IOException
  {
    Files.write( file.toPath(), data );
  }
  
  private FileSupport()
  {}
  
}
