package hal8999.core.tape;

import hal8999.asm.DumpConverter;
import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;
import hal8999.common.FileSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/**
 * N-BASIC programs: text to the stored form and back, and the token check list.
 */
public final class ListingWriter
{
  
  public static final String[] headerLines = { "AAAA: link  line  tokenized text  00 ; text" };
  
  // The one-byte tokens from 81H, in the machine's order
  private static final String[] KEYWORDS = ("END FOR NEXT DATA INPUT DIM READ LET GOTO RUN IF RESTORE GOSUB RETURN REM STOP "
      + "PRINT CLEAR LIST NEW ON WAIT DEF POKE CONT OUT LPRINT LLIST CONSOLE WIDTH ELSE "
      + "TRON TROFF SWAP ERASE ERROR RESUME DELETE AUTO RENUM DEFSTR DEFINT DEFSNG DEFDBL LINE PRESET PSET "
      + "BEEP FORMAT KEY COLOR TERM MON CMD MOTOR POLL RBYTE WBYTE ISET IRESET CLOAD CSAVE "
      + "OPEN FIELD GET PUT SET CLOSE LOAD MERGE FILES NAME KILL LSET RSET SAVE LFILES DSKO$ "
      + "TO THEN TAB( STEP USR FN SPC( NOT ERL ERR STRING$ USING INSTR ' VARPTR ATTR$ DSKI$ SRQ OFF INKEY$ "
      + "> = < + - * / ^ AND OR XOR EQV IMP MOD \\").split( " " );
  
  // The functions, stored as FFH and a code from 81H, in the machine's order
  private static final String[] FUNCTIONS = ("LEFT$ RIGHT$ MID$ SGN INT ABS SQR RND SIN LOG EXP COS TAN ATN FRE INP POS LEN STR$ VAL "
      + "ASC CHR$ PEEK SPACE$ OCT$ HEX$ LPOS CINT CSNG CDBL FIX").split( " " );
  
  // after these the rest of the line is text
  private static final String REST = "REM|DATA|'";
  
  public static String convert( ConversionContext context, File bas, long prefix, String vkMap, int pcgRound, boolean logOut ) throws AsmException
  {
    byte[] program = tokenize( bas );
    LogWriter.putBasic( context.tape, recordName( null, bas ), program );
    StringBuffer list = new StringBuffer();
    int count = list( list, program );
    if ( logOut && count > 0 ) {
      // the console line stays open for " [OK]"
      ConsoleUtil.print( "\n" + list.substring( 0, list.length() - 1 ) );
    }
    return count + " lines";
  }
  
  public static String listing( StringBuffer buffer, File input, boolean fromTape ) throws AsmException
  {
    if ( !fromTape ) {
      return list( buffer, tokenize( input ) ) + " lines";
    }
    byte[] tape = FileSupport.readAll( input );
    int[][] records = LogWriter.split( tape );
    int count = 0, lines = 0;
    for ( int i = 0; i < records.length; i++ ) {
      if ( records[i][0] == LogWriter.BASIC ) {
        buffer.append( "BASIC \"" ).append( LogWriter.name( tape, records[i] ) ).append( "\"\n" );
        lines += list( buffer, LogWriter.body( tape, records[i] ) );
        count++;
      }
    }
    return count + " programs, " + lines + " lines";
  }
  
  /**
   * The name of a BASIC record: the -name= given, or else the file's base name in upper case.
   */
  public static String recordName( String name, File file )
  {
    return name != null ? name : ConsoleUtil.replaceExtension( file.getName(), "" ).toUpperCase();
  }
  
  /**
   * A .bas file in the stored form.
   */
  public static byte[] tokenize( File bas ) throws AsmException
  {
    String[] lines = FileSupport.readLines( bas );
    StringBuffer text = new StringBuffer();
    for ( int i = 0; i < lines.length; i++ ) {
      text.append( lines[i] ).append( '\n' );
    }
    return tokenize( text.toString() );
  }
  
  /**
   * Appends one check-list line per program line; returns the number of lines.
   */
  private static int list( StringBuffer buffer, byte[] program ) throws AsmException
  {
    int count = 0;
    for ( int p = 0, next; p < program.length; p = next, count++ ) {
      next = p + 4;
      while ( program[next++] != 0 ) {
      }
      String text = detokenize( Arrays.copyOfRange( program, p, next ) );
      buffer.append( DumpConverter.line( 0x8021 + p, program, p, next, false ) ).append( " ; " );
      buffer.append( text.substring( 0, text.length() - 1 ) ).append( '\n' );
    }
    return count;
  }
  
  /**
   * BASIC text, one line per '\n', to the program as N-BASIC stores it from 8021H.
   */
  public static byte[] tokenize( String text ) throws AsmException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String[] lines = text.split( "\n" );
    for ( int n = 0; n < lines.length; n++ ) {
      String line = lines[n];
      if ( line.trim().length() == 0 ) {
        continue;
      }
      int i = 0;
      while ( i < line.length() && Character.isDigit( line.charAt( i ) ) ) {
        i++;
      }
      int number = i == 0 || i > 5 ? -1 : Integer.parseInt( line.substring( 0, i ) );
      if ( number < 0 || number > 0xffff ) {
        throw new AsmException( "Bad Format\nLine(" + (n + 1) + ") : " + line );
      }
      // one space after the number is the separator the listing puts there
      if ( i < line.length() && line.charAt( i ) == ' ' ) {
        i++;
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      boolean quote = false, rest = false;
      while ( i < line.length() ) {
        int k = quote || rest ? -1 : keyword( line, i );
        if ( k >= KEYWORDS.length ) {
          body.write( 0xff );
          body.write( 0x81 + k - KEYWORDS.length );
          i += FUNCTIONS[k - KEYWORDS.length].length();
          continue;
        }
        if ( k >= 0 ) {
          body.write( 0x81 + k );
          i += KEYWORDS[k].length();
          rest = KEYWORDS[k].matches( REST );
          continue;
        }
        char c = line.charAt( i++ );
        quote ^= c == '"';
        byte[] b = String.valueOf( c ).getBytes( FileSupport.SJIS );
        body.write( b, 0, b.length );
      }
      int link = 0x8021 + out.size() + body.size() + 5;
      out.write( link );
      out.write( link >> 8 );
      out.write( number );
      out.write( number >> 8 );
      body.write( 0 );
      out.write( body.toByteArray(), 0, body.size() );
    }
    return out.toByteArray();
  }
  
  /**
   * The longest keyword or function at i, any case, or -1; a function k is KEYWORDS.length + k.
   */
  private static int keyword( String line, int i )
  {
    int found = -1, length = 0;
    for ( int k = 0; k < KEYWORDS.length + FUNCTIONS.length; k++ ) {
      String word = k < KEYWORDS.length ? KEYWORDS[k] : FUNCTIONS[k - KEYWORDS.length];
      if ( line.regionMatches( true, i, word, 0, word.length() ) && word.length() > length ) {
        found = k;
        length = word.length();
      }
    }
    return found;
  }
  
  /**
   * A stored program back to its text, each line ended by '\n'.
   */
  public static String detokenize( byte[] program ) throws AsmException
  {
    StringBuffer out = new StringBuffer();
    for ( int p = 0; p < program.length; p++ ) {
      out.append( (program[p + 2] & 0xff) | ((program[p + 3] & 0xff) << 8) );
      p += 4;
      if ( program[p] != 0 ) {
        out.append( ' ' );
      }
      boolean quote = false, rest = false;
      for ( ; program[p] != 0; p++ ) {
        int c = program[p] & 0xff;
        if ( c >= 0x80 && !quote && !rest ) {
          String[] words = c == 0xff ? FUNCTIONS : KEYWORDS;
          int k = (c == 0xff ? program[++p] & 0xff : c) - 0x81;
          if ( k < 0 || k >= words.length ) {
            throw new AsmException( "Bad Format" );
          }
          String word = words[k];
          out.append( word );
          rest = word.matches( REST );
        } else if ( c == '\r' || c == '\n' ) {
          // a line break would split the line in the CAS text
          throw new AsmException( "Bad Format" );
        } else {
          quote ^= c == '"';
          out.append( new String( program, p, 1, FileSupport.SJIS ) );
        }
      }
      out.append( '\n' );
    }
    return out.toString();
  }
  
  private ListingWriter()
  {}
  
}
