package hal8999.core.tape;

import hal8999.common.AsmException;

import java.io.File;

/**
 * N-BASIC programs: text to the stored form and back, and the token check list.
 */
public final class ListingWriter
{
  
  public static final String[] headerLines = {};
  
  public static String convert( ConversionContext context, File bas, long prefix, String vkMap, int pcgRound, boolean logOut ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  public static String listing( StringBuffer buffer, File input, boolean fromTape ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  /**
   * BASIC text, one line per '\n', to the program as N-BASIC stores it from 8021H.
   */
  public static byte[] tokenize( String text ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  /**
   * A stored program back to its text, each line ended by '\n'.
   */
  public static String detokenize( byte[] program ) throws AsmException
  {
    throw new AsmException( "Not Implemented" );
  }
  
  private ListingWriter()
  {}
  
}
