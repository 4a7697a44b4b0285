/*
 * Command-line entry point that reads option flags and one file name, then runs one conversion
 * chosen by the -ext flag, by whether the input is a directory, or by the input's lowercase
 * extension. main collects the options in local variables, prints the banner, and stops with
 * status 1 for version or help output or a failed version check. Otherwise it names the output
 * files, announces them through OutputSink.start or OutputSink.startFiles, and passes the helper's
 * returned string to OutputSink.write. Context-based helpers set up a ConversionContext, run one
 * converter and finish it, then note any error and write the cmt and cas logs in finally.
 * Stream-based helpers open their own writers and write the error message before flushing and
 * closing them.
 */
package hal8999.tools80;

import hal8999.core.media.CasConverter;
import hal8999.core.media.DiskFormat;
import hal8999.core.media.DiskSplitter;
import hal8999.core.media.FormatFactory;
import hal8999.core.media.OutputSink;
import hal8999.core.tape.CasFile;
import hal8999.core.tape.ContextHelper;
import hal8999.core.tape.ConversionContext;
import hal8999.core.tape.ListingWriter;
import hal8999.core.tape.LogWriter;
import hal8999.core.tape.N80Converter;
import hal8999.core.tape.T88Converter;
import hal8999.asm.AsmAssembler;
import hal8999.asm.AsmFormat;
import hal8999.asm.AszAsmFormat;
import hal8999.asm.AszAssembler;
import hal8999.asm.CmtReader;
import hal8999.asm.DefaultAsmFormat;
import hal8999.asm.DirectoryCasWriter;
import hal8999.asm.DumpConverter;
import hal8999.asm.Mode2Format;
import hal8999.asm.Mode3Format;
import hal8999.asm.Mode4Format;
import hal8999.core.asm.OutputExtension;
import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class tools80
{
  
  /**
   * Banner text for the tool; its length also sets the indent that printBannerLine and
   * printBannerLines compute.
   */
  private static String VERSION = ConsoleUtil.formatVersion("6.46") + " (Ver. 6.6.64" + ")";
  
  /**
   * Clears the console and draws a boxed banner whose frame and centering template are both 48
   * characters wide. When showComponentVersions is set, one line per bundled component is added in
   * a fixed order. Three of those entries come from string arrays held by CmtReader, FormatFactory
   * and DirectoryCasWriter, so their length depends on those arrays.
   */
  private static void printBanner( boolean showComponentVersions )
  {
    ConsoleUtil.clearScreen();
    ConsoleUtil.println( "+----------------------------------------------+" );
    ConsoleUtil.println( ConsoleUtil.centerLine( "tools80 - PC-8001 Emulator Utilities", "|                                              |" ) );
    ConsoleUtil.println( ConsoleUtil.centerLine( VERSION, "|                                              |" ) );
    // Only -version passes true here, so help and normal runs get the short banner.
    if ( showComponentVersions ) {
      printBannerLine( "CmtUtil : Version 6.5.39" );
      printBannerLine( "T88Util : Version 6.3.1" );
      printBannerLine( "N80Util : Version 6.0.0" );
      printBannerLine( "Tk8Util : Version 6.0.0" );
      printBannerLine( "BasUtil : Version 6.1.1" );
      printBannerLine( "BinUtil : Version 6.0.1" );
      printBannerLine( "CmuUtil : Version 1.0.0" );
      printBannerLine( "IplUtil : Version 6.1.0" );
      printBannerLine( "DatUtil : Version 6.0.1" );
      printBannerLines( CmtReader.bannerLines );
      printBannerLine( "Dmp2Obj : Version 6.2.6" );
      printBannerLine( "Asm2Obj : Version 1.4.0" );
      printBannerLines( FormatFactory.bannerLines );
      printBannerLines( DirectoryCasWriter.bannerLines );
      printBannerLine( "DskUtil : Version 6.3.1" );
      printBannerLine( "Cmt2Dir : Version 6.1.1" );
      printBannerLine( "Chr2Fon : Version 6.0.4" );
    }
    ConsoleUtil.println( ConsoleUtil.centerLine( "Copyright (c)1998-2025 Taro Yamada", "|                                              |" ) );
    ConsoleUtil.println( "+----------------------------------------------+" );
  }
  
  private static void printBannerLine( String componentLine )
  {
    // Puts the component list under the centered version text: half the free width, plus the
    // formatted version's length, minus 13. For example, a 24-character VERSION with a
    // 16-character formatted version gives 12 + 16 - 13 = 15. Integer division rounds down, so a
    // 25-character VERSION gives 11 for the first term.
    int indent = (48 - VERSION.length()) / 2 + ConsoleUtil.formatVersion("6.46").length() - 13;
    ConsoleUtil.println( ConsoleUtil.alignLine( "+ " + componentLine, "|                                              |", indent ) );
  }
  
  /**
   * The first entry gets the "+ " marker and later entries get two spaces, so continuation lines
   * align under the first line's text. The array must have at least one element, because index 0
   * is read unconditionally.
   */
  private static void printBannerLines( String[] componentLines )
  {
    int indent = (48 - VERSION.length()) / 2 + ConsoleUtil.formatVersion("6.46").length() - 13;
    ConsoleUtil.println( ConsoleUtil.alignLine( "+ " + componentLines[0], "|                                              |", indent ) );
    for ( int i = 1; i < componentLines.length; i++ ) {
      ConsoleUtil.println( ConsoleUtil.alignLine( "  " + componentLines[i], "|                                              |", indent ) );
    }
  }
  
  public static void main( String[] args )
  {
    // Sends stderr to stdout so warnings and logged errors interleave in order with normal output.
    System.setErr( System.out ); // NOPMD
    String fileName = null;
    boolean split = false;
    boolean obj = false;
    String d88Name = null;
    boolean all = false;
    boolean list = false;
    // -1 means no object format was chosen, which later selects tape (.cmt) output over a binary
    // file.
    int mode = -1;
    int romMode = 0;
    String romName = null;
    int diskFormat = 0;
    boolean logOut = false;
    boolean sym = false;
    int cpu = 0;
    boolean asm = false;
    boolean asz = false;
    // -1 means no check type; the .cmt branch only dumps hex when this has been changed.
    int checkType = -1;
    boolean showVersion = false;
    boolean showHelp = false;
    // Arguments starting with "-" are options and anything else is the input file. If several
    // files are given, the last one wins because fileName is overwritten.
    for ( int i = 0; i < args.length; i++ ) {
      if ( args[i].startsWith( "-" ) ) {
        if ( args[i].equals( "-version" ) ) {
          showVersion = true;
        } else if ( args[i].equals( "-help" ) ) {
          showHelp = true;
        } else if ( args[i].equals( "-ext" ) ) {
          split = true;
        } else if ( args[i].equals( "-obj" ) ) {
          obj = true;
        } else if ( args[i].equals( "-all" ) ) {
          all = true;
        } else if ( args[i].equals( "-chk" ) ) {
          list = true;
        } else if ( args[i].equals( "-asz" ) ) {
          asz = true;
          asm = false;
        } else if ( args[i].equals( "-asm" ) ) {
          asm = true;
          asz = false;
        } else if ( args[i].equals( "-tgt=8080" ) ) {
          cpu = 0;
        } else if ( args[i].equals( "-tgt=8085" ) ) {
          cpu = 1;
        } else if ( args[i].equals( "-tgt=z80" ) ) {
          cpu = 2;
        } else if ( args[i].equals( "-tgt=scmp" ) ) {
          cpu = 3;
        } else if ( args[i].equals( "-tgt=6800" ) ) {
          cpu = 4;
        } else if ( args[i].startsWith( "-cmt=" ) ) {
          mode = -1;
          romName = null;
          if ( args[i].equals( "-cmt=pc80" ) ) {
            romMode = 0;
          } else if ( args[i].equals( "-cmt=basic" ) ) {
            romMode = 1;
          } else if ( args[i].equals( "-cmt=cmupc" ) ) {
            romMode = 2;
          } else if ( args[i].equals( "-cmt=grace" ) ) {
            romMode = 3;
          } else if ( args[i].equals( "-cmt=tk80" ) ) {
            romMode = 4;
          } else if ( args[i].equals( "-cmt=tkbs" ) ) {
            romMode = 5;
          } else if ( args[i].equals( "-cmt=pc80" ) ) {
            romMode = 0;
          } else if ( args[i].equals( "-cmt=tk85" ) ) {
            romMode = 6;
          } else if ( args[i].equals( "-cmt=mb68" ) ) {
            romMode = 7;
          } else if ( args[i].equals( "-cmt=orange" ) ) {
            romMode = 8;
          } else {
            romMode = 0;
          }
        } else if ( args[i].startsWith( "-name=" ) ) {
          romName = args[i].substring( 6 );
          // An empty "-name=" leaves romName null, the same as giving no name.
          if ( romName.length() == 0 ) {
            romName = null;
          }
        } else if ( args[i].equals( "-bin" ) ) {
          mode = 1;
        } else if ( args[i].equals( "-hex" ) ) {
          mode = 2;
        } else if ( args[i].equals( "-mot" ) ) {
          mode = 3;
        } else if ( args[i].equals( "-raw" ) ) {
          mode = 0;
        } else if ( args[i].equals( "-sym" ) ) {
          sym = true;
        } else if ( args[i].startsWith( "-chk=" ) ) {
          checkType = -1;
          if ( args[i].equals( "-chk=hex" ) ) {
            checkType = 0;
          } else if ( args[i].equals( "-chk=nec" ) ) {
            checkType = 1;
          }
        } else if ( args[i].startsWith( "-d88" ) ) {
          int index;
          if ( (index = args[i].indexOf( "=" )) > 0 ) {
            d88Name = args[i].substring( ++index );
          }
        } else if ( args[i].startsWith( "-fmt=" ) ) {
          // If the number does not parse, the error is only logged and diskFormat keeps its
          // previous value, 0 by default.
          try {
            diskFormat = ConsoleUtil.getInt( args[i] );
          } catch ( NumberFormatException ex ) {
            ConsoleUtil.logError( null, ex );
          }
        } else if ( args[i].equals( "-debug" ) ) {
          logOut = true;
        } else {
          // Unknown options only produce a warning; parsing continues.
          ConsoleUtil.warn( args[i], "Unknown Option" );
        }
      } else {
        try {
          // The canonical path makes every derived output name absolute. If resolution fails,
          // fileName keeps its previous value, which is null for the first file.
          fileName = new File( args[i] ).getCanonicalPath();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( null, ex );
        }
      }
    }
    // With no input file and no -version, the help text is shown.
    if ( fileName == null && !showVersion ) {
      showHelp = true;
    }
    printBanner( showVersion );
    if ( showHelp ) {
      ConsoleUtil.println( "\nusage : java -jar [-java options] tools80 filename" );
    }
    // Both version and help output end the run with status 1 before any file is touched.
    if ( showVersion || showHelp ) {
      System.exit( 1 );
    }
    if ( ConsoleUtil.checkVersion("6.46") == 1 ) {
      System.exit( 1 );
    }
    try {
      File inputFile = new File( fileName );
      // The lowercase copy is used only for extension tests; output names are built from fileName,
      // so they keep the input's case.
      String inputName = fileName.toLowerCase();
      // -ext is checked before every extension, so it overrides them. .d88 images are extracted
      // into directories, and any other input goes to convertCmtToDir as tape data.
      if ( split ) {
        // The output directory is the input path with its extension replaced by nothing, and the
        // listing inside it is named after that directory.
        File outDir = new File( ConsoleUtil.replaceExtension( fileName, "" ) );
        File outFile = new File( outDir, outDir.getName() + ".cas" );
        if ( inputName.endsWith( ".d88" ) ) {
          String[] diskNames;
          // DiskSplitter.split returns one entry per disk in the image. A single disk keeps the
          // plain directory name and uses section 0.
          if ( (diskNames = DiskSplitter.split( "tools80", inputFile )).length == 1 ) {
            outDir.mkdirs();
            OutputSink.start( "DskUtil : Version 6.3.1", outDir, inputFile );
            OutputSink.write( convertDiskFile( outDir, outFile, inputFile, 0, diskFormat, logOut ) );
          } else {
            for ( int i = 0; i < diskNames.length; i++ ) {
              // With several disks, each section i gets its own directory, suffixed with ".#" and
              // i + 1 padded by zeroPad, so numbering starts at 1 for section 0.
              outDir = new File( ConsoleUtil.replaceExtension( fileName, ".#" + ConsoleUtil.zeroPad( '0', i + 1, 2 ) ) );
              outFile = new File( outDir, outDir.getName() + ".cas" );
              outDir.mkdirs();
              OutputSink.start( "DskUtil : Version 6.3.1", outDir, inputFile );
              OutputSink.write( convertDiskFile( outDir, outFile, inputFile, i, diskFormat, logOut ) );
            }
          }
        } else {
          outDir.mkdirs();
          OutputSink.start( "DskUtil : Version 6.3.1", outDir, inputFile );
          // mode == 0 (set by -raw) is passed as the logOut flag.
          OutputSink.write( convertCmtToDir( outDir, outFile, inputFile, mode == 0 ) );
        }
      } else if ( inputFile.isDirectory() ) {
        if ( d88Name != null ) {
          File d88File = new File( d88Name );
          File outFile = new File( fileName + ".d88" );
          OutputSink.start( "DskUtil : Version 6.3.1", outFile, inputFile );
          OutputSink.write( convertDisk( outFile, d88File, inputFile, diskFormat ) );
        } else {
          File outFile = new File( fileName + ".cas" );
          OutputSink.start( "Dir2Cas : Version 6.5.1", outFile, inputFile );
          OutputSink.write( convertDirToCas( outFile, inputFile ) );
        }
      } else if ( inputName.endsWith( ".cas" ) ) {
        // With -obj the .cas file is read back through CmtReader and nothing is converted.
        if ( obj ) {
          OutputSink.printTitle( "Cas2Cmt : Version 6.5.5" );
          OutputSink.printFile( inputFile );
          OutputSink.write( CmtReader.read( inputFile ) );
        } else {
          // files[1] stays null, so convertCas receives null for out and skips its saveLog call;
          // only the .cmt at files[0] is named.
          File[] files = new File[3];
          files[0] = new File( fileName + ".cmt" );
          
          OutputSink.startFiles( "CasUtil : Version 6.6.3", files, inputFile );
          OutputSink.write( convertCas( files[1], files[0], false, inputFile ) );
        }
      } else if ( inputName.endsWith( ".cmt" ) ) {
        // A bare -chk lists BASIC tokens as tape data. -chk=hex or -chk=nec dumps the file
        // instead. Otherwise the file is converted into a .cas next to it.
        if ( list ) {
          listBasicTokens( inputFile, true );
        } else if ( checkType != -1 ){
          OutputSink.dumpHex( inputFile, checkType );
        } else {
          // Here files[0] stays null, so convertCmt gets a null cmt and writes only through
          // saveLog on the .cas.
          File[] files = new File[2];
          files[1] = new File( fileName + ".cas" );
          
          OutputSink.startFiles( "CmtUtil : Version 6.5.39", files, inputFile );
          OutputSink.write( convertCmt( files[1], files[0], true, inputFile ) );
        }
      } else if ( inputName.endsWith( ".t88" ) ) {
        // .t88 input produces both a .cmt and a .cas, named by replacing the input's extension.
        File[] files = new File[2];
        files[0] = new File( ConsoleUtil.replaceExtension( fileName, ".cmt" ) );
        files[1] = new File( ConsoleUtil.replaceExtension( fileName, ".cas" ) );
        
        OutputSink.startFiles( "T88Util : Version 6.3.1", files, inputFile );
        OutputSink.write( convertT88( files[1], files[0], true, inputFile ) );
      } else if ( inputName.endsWith( ".bas" ) ) {
        // Same token listing as for .cmt, but with fromTape false. Otherwise -all is passed
        // through as the converter's last argument.
        if ( list ) {
          listBasicTokens( inputFile, false );
        } else {
          File[] files = new File[2];
          // .bas and .cmu outputs append ".cmt" to the full name. .n80 and .tk8 replace the
          // extension instead.
          files[0] = new File( fileName + ".cmt" );
          
          OutputSink.startFiles( "BasUtil : Version 6.1.1", files, inputFile );
          OutputSink.write( convertBas( files[1], files[0], true, inputFile, -1L, null, -1, all ) );
        }
      } else if ( inputName.endsWith( ".cmu" ) ) {
        File[] files = new File[2];
        files[0] = new File( fileName + ".cmt" );
        
        OutputSink.startFiles( "CmuUtil : Version 1.0.0", files, inputFile );
        OutputSink.write( convertCmu( files[1], files[0], true, inputFile, -1L, -1L, null ) );
      } else if ( inputName.endsWith( ".n80" ) ) {
        File[] files = new File[2];
        files[0] = new File( ConsoleUtil.replaceExtension( fileName, ".cmt" ) );
        
        OutputSink.startFiles( "N80Util : Version 6.0.0", files, inputFile );
        OutputSink.write( convertN80( files[1], files[0], false, inputFile ) );
      } else if ( inputName.endsWith( ".tk8" ) ) {
        File[] files = new File[2];
        files[0] = new File( ConsoleUtil.replaceExtension( fileName, ".cmt" ) );
        
        OutputSink.startFiles( "Tk8Util : Version 6.0.0", files, inputFile );
        OutputSink.write( convertTk8( files[1], files[0], true, inputFile ) );
      } else if ( inputName.endsWith( ".dmp" ) ) {
        // Any chosen object format writes a binary file plus a .log. Without one, the dump becomes
        // tape data.
        if ( mode != -1 ) {
          File[] files = new File[3];
          files[0] = new File( ConsoleUtil.replaceExtension( fileName, OutputExtension.extensionFor( mode ) ) );
          files[2] = new File( ConsoleUtil.replaceExtension( fileName, ".log" ) );
          
          OutputSink.startFiles( "DmpUtil : Version 6.2.3", files, inputFile );
          OutputSink.write( convertDumpToBin( files[2], files[0], mode, inputFile ) );
        } else {
          File[] files = new File[3];
          files[0] = new File( ConsoleUtil.replaceExtension( fileName, ".cmt" ) );
          files[2] = new File( ConsoleUtil.replaceExtension( fileName, ".log" ) );
          
          OutputSink.startFiles( "DmpUtil : Version 6.2.3", files, inputFile );
          // files[1] is null and goes in as cas, so only the tape data in files[0] and the ".log"
          // are written.
          OutputSink.write( convertDump( files[2], files[1], files[0], romMode, false, inputFile, romName ) );
        }
      } else if ( asm || asz || inputName.endsWith( ".asm" ) || inputName.endsWith( ".asz" ) ) {
        boolean az80;
        AsmFormat format;
        // cpu 1 and the default case choose between two formats by -asz or the .asz extension; cpu
        // 2 always uses the az80 variant. az80 only decides whether the log is named ".log.asz" or
        // ".log.asm".
        switch ( cpu ) {
        case 1 :
          if ( !asz && !inputName.endsWith( ".asz" ) ) {
            az80 = false;
            format = new AsmAssembler();
          } else {
            az80 = true;
            format = new AszAsmFormat();
          }
          break;
        case 2 :
          az80 = true;
          format = new Mode2Format();
          break;
        case 3 :
          az80 = false;
          format = new Mode3Format();
          break;
        case 4 :
          az80 = false;
          format = new Mode4Format();
          break;
        default :
          if ( !asz && !inputName.endsWith( ".asz" ) ) {
            az80 = false;
            format = new DefaultAsmFormat();
          } else {
            az80 = true;
            format = new AszAssembler();
          }
          break;
        }
        // In binary mode the .sym file needs only -sym, while the log needs -debug.
        if ( mode != -1 ) {
          File[] files = new File[4];
          files[0] = new File( ConsoleUtil.replaceExtension( fileName, OutputExtension.extensionFor( mode ) ) );
          files[2] = (sym ? new File( ConsoleUtil.replaceExtension( fileName, ".sym" ) ) : null);
          files[3] = (logOut ? new File( fileName + (az80 ? ".log.asz" : ".log.asm") ) : null);
          
          OutputSink.startFiles( "Asm2Obj : Version 1.4.0", files, inputFile );
          OutputSink.write( convertAsmToBin( files[3], files[2], files[0], mode, inputFile, format ) );
        } else {
          File[] files = new File[4];
          files[0] = new File( ConsoleUtil.replaceExtension( fileName, ".cmt" ) );
          // In tape mode the symbol file is written only when both -sym and -debug are given.
          files[2] = (sym && logOut ? new File( ConsoleUtil.replaceExtension( fileName, ".sym" ) ) : null);
          files[3] = (logOut ? new File( fileName + (az80 ? ".log.asz" : ".log.asm") ) : null);
          OutputSink.startFiles( "Asm2Obj : Version 1.4.0", files, inputFile );
          OutputSink.write( convertAsmToObj( files[3], files[2], files[1], files[0], romMode, false, inputFile, romName, format ) );
        }
      } else if ( inputName.endsWith( ".chr" ) ) {
        // The font output uses an uppercase ".FON" extension, because it comes from fileName and
        // not from the lowercase copy.
        File outFile = new File( ConsoleUtil.replaceExtension( fileName, ".FON" ) );
        
        OutputSink.start( "Chr2Fon : Version 6.0.4", outFile, inputFile );
        OutputSink.write( convertFont( outFile, inputFile ) );
      } else if ( inputName.endsWith( ".hex" ) ) {
        // A .hex file with no -chk= type is dumped with check type 0, the same value -chk=hex
        // sets.
        if ( checkType == -1 ) {
          checkType = 0;
        }
        OutputSink.dumpHex( inputFile, checkType );
      } else if ( inputName.endsWith( ".ttf" ) ) {
        FileSupport.skipFile( inputFile );
      } else {
        // Any extension not matched above is treated as raw binary and converted to name + ".cmt".
        File[] files = new File[2];
        files[0] = new File( fileName + ".cmt" );
        
        OutputSink.startFiles( "BinUtil : Version 6.0.1", files, inputFile );
        OutputSink.write( convertBin( files[1], files[0], true, inputFile, -1L, -1L, -1, null ) );
      }
    } catch ( IOException ex ) {
      ConsoleUtil.logError( null, ex );
      System.exit( 1 );
    } catch ( AsmException ex ) {
      ConsoleUtil.println( " [ERROR]" );
      ConsoleUtil.println( ex.getMessage() );
      System.exit( 1 );
    }
    // An explicit exit 0 marks success, matching the status-1 exits above.
    System.exit( 0 );
  }
  
  /**
   * Passes the file through ListingWriter.convert inside a ConversionContext that
   * ContextHelper.setup binds to out and cmt. The tape helpers below follow the same shape and
   * differ in title, converter call and setup flag. The context is assigned inside the setup
   * argument, before setup runs, so finally still sees it if setup throws.
   */
  private static String convertBas( File out, File cmt, boolean remarks, File inputFile, long prefix, String vkMap, int pcgRound, boolean logOut ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "BasUtil : Version 6.1.1", out, cmt, true, inputFile );
      String result = ListingWriter.convert( context, inputFile, -1L, null, -1, logOut );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        // The error is noted before the logs are written, so a failed run's logs end with the
        // message. Only AsmException sets msg; other exceptions pass without a note.
        if ( msg != null ) {
          context.note( msg );
        }
        // Each log is written only for a non-null target, whether the conversion succeeded or
        // failed.
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Same pattern as convertBas, with OutputSink.loadBinary reading the whole input as data.
   */
  private static String convertBin( File out, File cmt, boolean remarks, File inputFile, long offsetStart, long offsetEnd, int fillByte, String title ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "BinUtil : Version 6.0.1", out, cmt, true, inputFile );
      String result = OutputSink.loadBinary( context, inputFile, -1L, -1L, -1, null );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Same pattern, with CasConverter.convert doing the work.
   */
  private static String convertCmu( File out, File cmt, boolean remarks, File inputFile, long old, long fromDir, String fromName ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "CmuUtil : Version 1.0.0", out, cmt, true, inputFile );
      String result = CasConverter.convert( context, inputFile, -1L, -1L, null );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Same pattern, with T88Converter.convert doing the work.
   */
  private static String convertT88( File out, File cmt, boolean remarks, File inputFile ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "T88Util : Version 6.3.1", out, cmt, true, inputFile );
      String result = T88Converter.convert( context, inputFile, -1L, -1L );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Unlike most helpers, this one passes false to setup and hands cmt to saveLog as its third
   * argument.
   */
  private static String convertN80( File out, File cmt, boolean remarks, File inputFile ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "N80Util : Version 6.0.0", out, cmt, false, inputFile );
      String result = N80Converter.convert( context, inputFile );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, cmt, null );
        }
      }
    }
  }
  
  /**
   * Same pattern, with OutputSink.loadTk8 reading the input.
   */
  private static String convertTk8( File out, File cmt, boolean remarks, File inputFile ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "Tk8Util : Version 6.0.0", out, cmt, true, inputFile );
      String result = OutputSink.loadTk8( context, inputFile );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Same pattern, with LogWriter.convert reading the tape file.
   */
  private static String convertCmt( File out, File cmt, boolean remarks, File inputFile ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "CmtUtil : Version 6.5.39", out, cmt, true, inputFile );
      String result = LogWriter.convert( context, inputFile, -1L, -1L );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, null, null );
        }
      }
    }
  }
  
  /**
   * Like convertN80, this passes false to setup and cmt to saveLog. In main, out is null, so only
   * the .cmt is written.
   */
  private static String convertCas( File out, File cmt, boolean remarks, File inputFile ) throws AsmException
  {
    String msg = null;
    ConversionContext context = null;
    try {
      ContextHelper.setup( context = new ConversionContext(), "CasUtil : Version 6.6.3", out, cmt, false, inputFile );
      String result = CasFile.convert( context, inputFile, null );
      ContextHelper.finish( context );
      return result;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( out != null ) {
          CasFile.saveLog( out, context, cmt, null );
        }
      }
    }
  }
  
  /**
   * Writes a Shift_JIS listing built from the directory's contents. When out is null, no writer is
   * opened and DirectoryCasWriter.write receives null. An IOException is wrapped in an
   * AsmException so that both failure kinds reach main the same way.
   */
  private static String convertDirToCas( File out, File directory ) throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null;
    try {
      if ( out != null ) {
        String charset = "SJIS";
        writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( out, false ), charset ) );
        // The header names the listing and the source directory; the trailer is added only after a
        // successful write.
        ContextHelper.writeHeader( writer, charset, "Dir2Cas : Version 6.5.1", out.getName(), directory.getPath() );
      }
      String result = DirectoryCasWriter.write( writer, directory );
      if ( out != null ) {
        ContextHelper.writeTrailer( writer );
      }
      return result;
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( writer != null ) {
        try {
          // On failure, the error goes into the partial listing before it is closed.
          if ( msg != null ) {
            CasFile.writeError( writer, msg );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * The output file is only handed to cleanup. Cleanup runs whenever the format was created, even
   * if dumping fails. The method always returns null on success.
   */
  private static String convertDisk( File outFile, File baseImage, File directory, int diskFormat ) throws AsmException
  {
    DiskFormat format = null;
    try {
      // FormatFactory.create picks the image format from the opened base image and the numeric
      // -fmt value. An AsmException from dumpTo passes through unwrapped.
      format = FormatFactory.create( OutputSink.open( "tools80", new OutputSink(), baseImage, -1 ), diskFormat );
      String name = format.getFormatName();
      // The format name framed by dashed lines surrounds whatever dumpTo prints to the console.
      ConsoleUtil.print( "\n" );
      ConsoleUtil.println( name + " --------------------" );
      format.dumpTo( directory );
      ConsoleUtil.println( name + " --------------------" );
      return null;
    } catch ( IOException ex ) {
      throw new AsmException( "tools80", ex );
    } finally {
      if ( format != null ) {
        format.cleanup( outFile );
      }
    }
  }
  
  /**
   * Extracts one disk section of the image into directory and writes a Shift_JIS listing to cas
   * unless the format suppresses it. section matches the index from DiskSplitter.split, and logOut
   * is passed to extractTo. The method always returns null on success.
   */
  private static String convertDiskFile( File directory, File cas, File image, int section, int diskFormat, boolean logOut )
      throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null;
    try {
      DiskFormat format = FormatFactory.create( OutputSink.open( "tools80", new OutputSink(), image, section ), diskFormat );
      // formats with an entry in the format table get no listing file
      if ( format.formatType != 0 && format.formatType < FormatFactory.formatTable.length
           && FormatFactory.formatTable[format.formatType][0] != -1 ) {
        // formatType 0 never suppresses the listing. The length test runs before the table lookup,
        // so types beyond the table also keep it.
        cas = null;
      }
      if ( cas != null ) {
        String charset = "SJIS";
        writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( cas, false ), charset ) );
        ContextHelper.writeHeader( writer, charset, "DskUtil : Version 6.3.1", cas.getName(), image.getName() );
      }
      String name = format.getFormatName();
      ConsoleUtil.print( "\n" );
      ConsoleUtil.println( name + " --------------------" );
      if ( writer != null ) {
        // The format name becomes the first line after the header, marked with "//" and a tab.
        writer.write( "//\t" + name + "\n" );
      }
      format.extractTo( directory, writer, logOut );
      ConsoleUtil.println( name + " --------------------" );
      // The trailer is written only when the listing was kept, which is the same case where writer
      // exists.
      if ( cas != null ) {
        ContextHelper.writeTrailer( writer );
      }
      return null;
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( writer != null ) {
        try {
          // The error is appended before close so a partial listing shows why it stopped.
          if ( msg != null ) {
            CasFile.writeError( writer, msg );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Turns a dump file into tape data through OutputSink.loadDump, passing romMode and romName and
   * writing progress to the log writer. In main, cas is null, so only the .cmt and the log are
   * produced.
   */
  private static String convertDump( File log, File cas, File cmt, int romMode, boolean remarks, File inputFile, String romName )
      throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null;
    ConversionContext context = null;
    try {
      if ( log != null ) {
        // The log is opened before setup, so a failing setup still leaves a log with the error
        // message.
        writer = ConsoleUtil.openWriter( log, inputFile );
      }
      ContextHelper.setup( context = new ConversionContext(), "DmpUtil : Version 6.2.3", cas, cmt, false, inputFile );
      String result = OutputSink.loadDump( context, romMode, writer, true, inputFile, romName );
      ContextHelper.finish( context );
      return result;
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      // The context logs are written first, then the same error line is added to the plain log.
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( cas != null ) {
          CasFile.saveLog( cas, context, cmt, null );
        }
      }
      if ( writer != null ) {
        try {
          if ( msg != null ) {
            writer.write( msg + "\n" );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Assembles the source into tape data through OutputSink.assembleToTape, using the chosen
   * AsmFormat. The log is UTF-8, while the symbol file uses the platform default charset because
   * no charset is given.
   */
  private static String convertAsmToObj( File log, File sym, File cas, File cmt, int romMode, boolean remarks, File inputFile,
                                         String romName, AsmFormat assembler )
      throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null, listing = null;
    ConversionContext context = null;
    try {
      if ( log != null ) {
        writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( log, false ), "UTF-8" ) );
      }
      if ( sym != null ) {
        listing = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( sym, false ) ) );
      }
      ContextHelper.setup( context = new ConversionContext(), "Asm2Obj : Version 1.4.0", cas, cmt, false, inputFile );
      String result = OutputSink.assembleToTape( context, romMode, listing, writer, inputFile, romName, assembler );
      ContextHelper.finish( context );
      return result;
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( context != null ) {
        if ( msg != null ) {
          context.note( msg );
        }
        if ( cmt != null ) {
          LogWriter.write( cmt, context );
        }
        if ( cas != null ) {
          CasFile.saveLog( cas, context, cmt, null );
        }
      }
      // The symbol listing is closed without an error line; only the log records the message.
      if ( listing != null ) {
        try {
          listing.flush();
          listing.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
      if ( writer != null ) {
        try {
          if ( msg != null ) {
            writer.write( msg + "\n" );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Converts a dump straight into a binary object file in the given mode, without a
   * ConversionContext.
   */
  private static String convertDumpToBin( File log, File binary, int mode, File inputFile )
      throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null;
    BufferedOutputStream output = null;
    try {
      if ( log != null ) {
        writer = ConsoleUtil.openWriter( log, inputFile );
      }
      // output is assigned inside the argument before convert runs, so finally closes the stream
      // even if the conversion throws. Opening with append false truncates any existing file
      // before conversion starts.
      return DumpConverter.convert( output = new BufferedOutputStream( new FileOutputStream( binary, false ) ), mode, writer, true, inputFile );
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      // Closing order is binary, then log. Each close catches its own IOException, so one failing
      // close does not skip the next.
      if ( output != null ) {
        try {
          output.flush();
          output.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
      if ( writer != null ) {
        try {
          if ( msg != null ) {
            writer.write( msg + "\n" );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Assembles directly into a binary file in the given mode. The optional log and symbol writers
   * are set up the same way as in convertAsmToObj.
   */
  private static String convertAsmToBin( File log, File sym, File binary, int mode, File inputFile, AsmFormat assembler )
      throws AsmException
  {
    BufferedWriter writer = null;
    BufferedWriter listing = null;
    BufferedOutputStream output = null;
    String msg = null;
    try {
      if ( log != null ) {
        writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( log, false ), "UTF-8" ) );
      }
      if ( sym != null ) {
        listing = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( sym, false ) ) );
      }
      // output is assigned before assemble runs, so the finally block can close it on every path.
      return AsmFormat.assemble( output = new BufferedOutputStream( new FileOutputStream( binary, false ) ), mode, listing, writer, inputFile, assembler );
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      // The binary, symbol and log streams are closed in that order. Only the log gets the error
      // line.
      if ( output != null ) {
        try {
          output.flush();
          output.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
      if ( listing != null ) {
        try {
          listing.flush();
          listing.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
      if ( writer != null ) {
        try {
          if ( msg != null ) {
            writer.write( msg + "\n" );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Reads tape data through ContextHelper.open and lets OutputSink.extractToDirectory write its
   * entries into dir, with an optional Shift_JIS listing at cas. logOut is passed straight
   * through. The method always returns null on success.
   */
  private static String convertCmtToDir( File dir, File cas, File inputFile, boolean logOut )
      throws AsmException
  {
    String msg = null;
    BufferedWriter writer = null;
    ConversionContext context = null;
    try {
      context = ContextHelper.open( inputFile );
      if ( cas != null ) {
        String charset = "SJIS";
        writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( cas, false ), charset ) );
        ContextHelper.writeHeader( writer, charset, "Cmt2Dir : Version 6.1.1", cas.getName(), inputFile.getName() );
      }
      OutputSink.extractToDirectory( dir, writer, context, logOut );
      if ( cas != null ) {
        // The trailer follows extraction only on success; on failure the finally block adds the
        // error line instead.
        ContextHelper.writeTrailer( writer );
      }
      return null;
    } catch ( IOException ex ) {
      AsmException error = new AsmException( "tools80", ex );
      msg = error.getMessage();
      throw error;
    } catch ( AsmException ex ) {
      msg = ex.getMessage();
      throw ex;
    } finally {
      if ( writer != null ) {
        try {
          if ( msg != null ) {
            CasFile.writeError( writer, msg );
          }
          writer.flush();
          writer.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  /**
   * Prints ListingWriter's header lines prefixed with "# ", then the file name. The listing call
   * fills buffer and returns a line for OutputSink.write. fromTape is true for .cmt input and
   * false for .bas.
   */
  private static void listBasicTokens( File input, boolean fromTape ) throws AsmException
  {
    StringBuffer buffer = new StringBuffer();
    for ( int i = 0; i < ListingWriter.headerLines.length; i++ ) {
      ConsoleUtil.println( "# " + ListingWriter.headerLines[i] );
    }
    OutputSink.printFile( input );
    
    OutputSink.write( ListingWriter.listing( buffer, input, fromTape ) );
    // An empty buffer means no token text to show, so nothing more is printed.
    if ( buffer.length() == 0 ) {
      return;
    }
    System.out.println( buffer );
  }
  
  /**
   * Writes the converted character data to output through OutputSink.writeFont. The stream is
   * assigned inside the argument, so finally can flush and close it even if the conversion throws.
   */
  private static String convertFont( File output, File input ) throws AsmException
  {
    BufferedOutputStream stream = null;
    try {
      return OutputSink.writeFont( stream = new BufferedOutputStream( new FileOutputStream( output, false ) ), input );
    } catch ( IOException ex ) {
      // Open and write failures reach main as AsmException; close failures are only logged.
      throw new AsmException( "tools80", ex );
    } finally {
      if ( stream != null ) {
        try {
          stream.flush();
          stream.close();
        } catch ( IOException ex ) {
          ConsoleUtil.logError( "tools80", ex );
        }
      }
    }
  }
  
  private tools80()
  {}
  
}
