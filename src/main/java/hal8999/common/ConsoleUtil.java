package hal8999.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Console output and the small string helpers shared by every tool.
 */
public final class ConsoleUtil
{
  
  public static void print( String text )
  {
    System.out.print( text );
    System.out.flush();
  }
  
  public static void println( String text )
  {
    System.out.println( text );
  }
  
  public static void warn( String subject, String message )
  {
    println( subject + " : " + message );
  }
  
  public static void logError( String caller, Exception ex )
  {
    println( (caller != null ? caller + " : " : "") + ex );
  }
  
  /**
   * The ANSI clear goes only to a terminal, so redirected output stays plain text.
   */
  public static void clearScreen()
  {
    if ( System.console() != null ) {
      print( "\033[2J\033[H" );
    }
  }
  
  public static String formatVersion( String version )
  {
    return "Version " + version;
  }
  
  /**
   * Lays text over the middle of the frame string, which keeps its length.
   */
  public static String centerLine( String text, String frame )
  {
    return overlay( text, frame, (frame.length() - text.length()) / 2 );
  }
  
  /**
   * Lays text over the frame string starting indent spaces after the first bar.
   */
  public static String alignLine( String text, String frame, int indent )
  {
    return overlay( text, frame, 1 + indent );
  }
  
  private static String overlay( String text, String frame, int start )
  {
    return frame.substring( 0, start ) + text + frame.substring( start + text.length() );
  }
  
  /**
   * 0 when the jar's manifest records the same version, 2 when none is recorded (run from
   * classes), 1 after printing both when they differ.
   */
  public static int checkVersion( String version )
  {
    String recorded = ConsoleUtil.class.getPackage().getImplementationVersion();
    if ( recorded == null ) {
      return 2;
    }
    if ( recorded.equals( version ) ) {
      return 0;
    }
    println( "program : " + formatVersion( version ) + ", jar : " + formatVersion( recorded ) );
    return 1;
  }
  
  /**
   * The low count bytes of value as 2 * count upper-case hex digits.
   */
  public static String toHex( int value, int count )
  {
    StringBuffer buffer = new StringBuffer();
    for ( int shift = count * 8 - 4; shift >= 0; shift -= 4 ) {
      buffer.append( "0123456789ABCDEF".charAt( (value >> shift) & 15 ) );
    }
    return buffer.toString();
  }
  
  public static String zeroPad( char pad, int value, int width )
  {
    StringBuffer buffer = new StringBuffer( Integer.toString( value ) );
    while ( buffer.length() < width ) {
      buffer.insert( 0, pad );
    }
    return buffer.toString();
  }
  
  /**
   * Swaps the last extension of the file name; a name without one gets ext appended.
   */
  public static String replaceExtension( String path, String ext )
  {
    int dot = path.lastIndexOf( '.' );
    if ( dot <= path.lastIndexOf( File.separatorChar ) + 1 ) {
      return path + ext;
    }
    return path.substring( 0, dot ) + ext;
  }
  
  /**
   * The number after '=' in an option such as "-fmt=3".
   */
  public static int getInt( String option )
  {
    return Integer.parseInt( option.substring( option.indexOf( '=' ) + 1 ) );
  }
  
  /**
   * A UTF-8 log whose first line names the input.
   */
  public static BufferedWriter openWriter( File file, File input ) throws IOException
  {
    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file, false ), "UTF-8" ) );
    writer.write( "// " + input.getPath() + "\n" );
    return writer;
  }
  
  private ConsoleUtil()
  {}
  
}
