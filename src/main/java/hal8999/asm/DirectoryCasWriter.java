package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.core.tape.CasFile;
import hal8999.core.tape.ConversionContext;
import hal8999.core.tape.ListingWriter;
import hal8999.core.tape.LogWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A directory of files as CAS text (Dir2Cas).
 */
public final class DirectoryCasWriter
{
  
  public static final String[] bannerLines = { "Dir2Cas : Version 6.5.1" };
  
  /**
   * The files sorted by name become records: .bas BASIC named after the file, .dmp MACHINE, any
   * other DATA. The .cas listing that -ext leaves in the directory, and folders, are skipped.
   */
  public static String write( BufferedWriter writer, File directory ) throws AsmException, IOException
  {
    File[] files = directory.listFiles();
    Arrays.sort( files );
    ConversionContext context = new ConversionContext();
    for ( int i = 0; i < files.length; i++ ) {
      String name = files[i].getName().toLowerCase();
      if ( files[i].isDirectory() || name.endsWith( ".cas" ) ) {
        continue;
      }
      if ( name.endsWith( ".bas" ) ) {
        LogWriter.putBasic( context.tape, ListingWriter.recordName( null, files[i] ), ListingWriter.tokenize( files[i] ) );
      } else if ( name.endsWith( ".dmp" ) ) {
        // a dump with gaps gives a record per contiguous run
        LogWriter.encode( context.tape, 0, DumpConverter.runs( DumpConverter.read( files[i] ) ), null );
      } else {
        LogWriter.convert( context, files[i], -1L, -1L );
      }
    }
    writer.write( CasFile.text( context.tape.toByteArray(), false ) );
    return null;
  }
  
  private DirectoryCasWriter()
  {}
  
}
