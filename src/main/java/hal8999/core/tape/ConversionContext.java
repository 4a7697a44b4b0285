package hal8999.core.tape;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * One conversion: the tape being built, the notes for the listing, and what setup gave it.
 */
public final class ConversionContext
{
  
  public final ByteArrayOutputStream tape = new ByteArrayOutputStream();
  final StringBuffer notes = new StringBuffer();
  String title;
  File listing;
  File tapeFile;
  boolean remarks;
  File input;
  
  public void note( String text )
  {
    notes.append( text ).append( '\n' );
  }
  
}
