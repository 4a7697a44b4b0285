package hal8999.tools80;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs tools80 as a user does, in a child JVM (main calls System.exit), and reads and writes the
 * files of a test folder.
 */
public final class Run
{
  
  /** The exit status of the last run. */
  public static int status;
  
  /**
   * The console output of tools80 run with args in dir.
   */
  public static String tools80( File dir, String... args ) throws Exception
  {
    List<String> command = new ArrayList<String>( Arrays.asList( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-Dfile.encoding=UTF-8",
        "-cp", System.getProperty( "java.class.path" ), "hal8999.tools80.tools80" ) );
    command.addAll( Arrays.asList( args ) );
    Process process = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for ( int n; (n = in.read( buffer )) > 0; ) {
      out.write( buffer, 0, n );
    }
    status = process.waitFor();
    return out.toString( "UTF-8" );
  }
  
  public static File write( File dir, String name, byte[] data ) throws Exception
  {
    File file = new File( dir, name );
    file.getParentFile().mkdirs();
    Files.write( file.toPath(), data );
    return file;
  }
  
  public static File write( File dir, String name, String text ) throws Exception
  {
    return write( dir, name, text.getBytes( "Windows-31J" ) );
  }
  
  public static byte[] read( File dir, String name ) throws Exception
  {
    return Files.readAllBytes( new File( dir, name ).toPath() );
  }
  
  public static String text( File dir, String name ) throws Exception
  {
    return new String( read( dir, name ), "Windows-31J" );
  }
  
  /**
   * Bytes written as ints, so tests can write 8000H and the like without casts.
   */
  public static byte[] bytes( int... values )
  {
    byte[] data = new byte[values.length];
    for ( int i = 0; i < values.length; i++ ) {
      data[i] = (byte) values[i];
    }
    return data;
  }
  
  private Run()
  {}
  
}
