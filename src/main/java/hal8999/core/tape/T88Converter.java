package hal8999.core.tape;

import hal8999.common.AsmException;
import hal8999.common.FileSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * T88 tape images: a header, then tags of id (2), length (2) and body, up to the 0000H tag. Only
 * the bytes of the data tags go on the tape.
 */
public final class T88Converter
{
  
  public static String convert( ConversionContext context, File file, long start, long end ) throws AsmException
  {
    byte[] data = FileSupport.readAll( file );
    if ( !new String( data, 0, Math.min( 24, data.length ), StandardCharsets.ISO_8859_1 ).equals( "PC-8801 Tape Image(T88)\0" ) ) {
      throw new AsmException( "Bad Format" );
    }
    for ( int p = 24; p + 4 <= data.length; ) {
      int id = (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
      int length = (data[p + 2] & 0xff) | ((data[p + 3] & 0xff) << 8);
      if ( id == 0 ) {
        break;
      }
      // data tag body: start (4), length (4), type (2), speed (2), then the bytes
      if ( id == 0x0101 ) {
        context.tape.write( data, p + 16, length - 12 );
      }
      p += 4 + length;
    }
    return null;
  }
  
  private T88Converter()
  {}
  
}
