package hal8999.asm;

import hal8999.common.AsmException;

/**
 * Z80, every documented instruction.
 */
public class Mode2Format extends AsmFormat
{
  
  /** Operand kinds: the index in NAMES, or one of these. */
  private static final int IND = 20, IMM = 21, NONE = 99;
  /** 0-7 are the r field of the opcodes; 10-13 and 16-17 step the rp field. */
  private static final String[] NAMES = { "B", "C", "D", "E", "H", "L", "(HL)", "A", "I", "R", "BC", "DE", "HL", "SP", "AF", "AF'",
      "(BC)", "(DE)", "(SP)", "(C)" };
  private static final String[] ALU = { "ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP" };
  private static final String[] SHIFTS = { "RLC", "RRC", "RL", "RR", "SLA", "SRA", "", "SRL" };
  private static final String[] BITS = { "BIT", "RES", "SET" };
  private static final String SIMPLE = " NOP=00 RLCA=07 RRCA=0F RLA=17 RRA=1F DAA=27 CPL=2F SCF=37 CCF=3F HALT=76 RET=C9 EXX=D9"
      + " DI=F3 EI=FB NEG=ED44 RETN=ED45 RETI=ED4D RRD=ED67 RLD=ED6F LDI=EDA0 CPI=EDA1 INI=EDA2 OUTI=EDA3 LDD=EDA8 CPD=EDA9"
      + " IND=EDAA OUTD=EDAB LDIR=EDB0 CPIR=EDB1 INIR=EDB2 OTIR=EDB3 LDDR=EDB8 CPDR=EDB9 INDR=EDBA OTDR=EDBB ";
  
  /** DDH for IX, FDH for IY, else 0; set while the operands are read. */
  private int prefix;
  /** The displacement of an (IX+d) or (IY+d) operand, or null. */
  private String disp;
  /** The expression of the IND or IMM operand. */
  private String expr;
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    prefix = 0;
    disp = null;
    int n = args.length;
    int a = n > 0 ? kind( args[0] ) : NONE;
    int b = n > 1 ? kind( args[1] ) : NONE;
    int i = SIMPLE.indexOf( " " + op + "=" );
    if ( op.equals( "RET" ) && n == 1 ) {
      return build( 0xC0 | cond( args[0] ) << 3, 0, 0 );
    }
    if ( i >= 0 ) {
      need( n == 0 );
      return build( Integer.parseInt( SIMPLE.substring( i + op.length() + 2, SIMPLE.indexOf( ' ', i + 1 ) ), 16 ), 0, 0 );
    }
    if ( (i = find( op, ALU )) >= 0 ) {
      if ( n == 2 && a == 12 ) {
        // ADD HL,ss, ADD IX,pp, ADC HL,ss, SBC HL,ss
        need( b >= 10 && b < 14 && (i == 0 || prefix == 0 && (i == 1 || i == 3)) );
        b = b - 10 << 4;
        return build( i == 0 ? 0x09 | b : i == 1 ? 0xED4A | b : 0xED42 | b, 0, 0 );
      }
      // ADD A,s as well as SUB s; the A is optional.
      if ( n == 2 ) {
        need( a == 7 );
        a = b;
      }
      if ( a < 8 ) {
        return build( 0x80 | i << 3 | a, 0, 0 );
      }
      need( a == IMM );
      return build( 0xC6 | i << 3, value( expr ), 1 );
    }
    if ( op.equals( "INC" ) || op.equals( "DEC" ) ) {
      i = op.charAt( 0 ) == 'D' ? 1 : 0;
      if ( a < 8 ) {
        return build( 0x04 | a << 3 | i, 0, 0 );
      }
      need( a >= 10 && a < 14 );
      return build( 0x03 | a - 10 << 4 | i << 3, 0, 0 );
    }
    if ( (i = find( op, SHIFTS )) >= 0 ) {
      need( a < 8 );
      return build( 0xCB00 | i << 3 | a, 0, 0 );
    }
    if ( (i = find( op, BITS )) >= 0 ) {
      need( b < 8 );
      return build( 0xCB00 | i + 1 << 6 | (value( args[0] ) & 7) << 3 | b, 0, 0 );
    }
    if ( op.equals( "LD" ) ) {
      if ( a < 8 && b < 8 ) {
        need( a != 6 || b != 6 );
        return build( 0x40 | a << 3 | b, 0, 0 );
      }
      if ( a < 8 && b == IMM ) {
        return build( 0x06 | a << 3, value( expr ), 1 );
      }
      // A with (BC), (DE), (nn), I and R, both ways
      if ( a == 7 || b == 7 ) {
        int load = a == 7 ? 8 : 0;
        int other = a == 7 ? b : a;
        if ( other == 16 || other == 17 ) {
          return build( 0x02 | other - 16 << 4 | load, 0, 0 );
        }
        if ( other == IND ) {
          return build( 0x32 | load, value( expr ), 2 );
        }
        need( other == 8 || other == 9 );
        return build( 0xED47 | other - 8 << 3 | load << 1, 0, 0 );
      }
      if ( a == 13 && b == 12 ) {
        return build( 0xF9, 0, 0 );
      }
      if ( a >= 10 && a < 14 && b == IMM ) {
        return build( 0x01 | a - 10 << 4, value( expr ), 2 );
      }
      // HL and IX have their own one-byte opcodes; BC, DE and SP go through ED.
      if ( a >= 10 && a < 14 && b == IND ) {
        return build( a == 12 ? 0x2A : 0xED4B | a - 10 << 4, value( expr ), 2 );
      }
      need( a == IND && b >= 10 && b < 14 );
      return build( b == 12 ? 0x22 : 0xED43 | b - 10 << 4, value( expr ), 2 );
    }
    if ( op.equals( "PUSH" ) || op.equals( "POP" ) ) {
      need( a >= 10 && a < 15 && a != 13 );
      return build( (op.charAt( 1 ) == 'U' ? 0xC5 : 0xC1) | (a == 14 ? 3 : a - 10) << 4, 0, 0 );
    }
    if ( op.equals( "EX" ) ) {
      if ( a == 11 && b == 12 && prefix == 0 ) {
        return build( 0xEB, 0, 0 );
      }
      if ( a == 14 && b == 15 ) {
        return build( 0x08, 0, 0 );
      }
      need( a == 18 && b == 12 );
      return build( 0xE3, 0, 0 );
    }
    if ( op.equals( "IN" ) ) {
      if ( a == 7 && b == IND ) {
        return build( 0xDB, value( expr ), 1 );
      }
      need( a < 8 && a != 6 && b == 19 );
      return build( 0xED40 | a << 3, 0, 0 );
    }
    if ( op.equals( "OUT" ) ) {
      if ( a == IND && b == 7 ) {
        return build( 0xD3, value( expr ), 1 );
      }
      need( a == 19 && b < 8 && b != 6 );
      return build( 0xED41 | b << 3, 0, 0 );
    }
    if ( op.equals( "IM" ) ) {
      i = value( args[0] );
      need( i < 3 );
      return build( 0xED46 | (i == 0 ? 0 : i + 1) << 3, 0, 0 );
    }
    if ( op.equals( "JP" ) && a == 6 ) {
      // JP (HL), JP (IX), JP (IY) take no displacement.
      disp = null;
      return build( 0xE9, 0, 0 );
    }
    if ( op.equals( "JP" ) || op.equals( "CALL" ) ) {
      i = n == 2 ? cond( args[0] ) << 3 | (op.equals( "JP" ) ? 0xC2 : 0xC4) : op.equals( "JP" ) ? 0xC3 : 0xCD;
      return build( i, value( args[n - 1] ), 2 );
    }
    if ( op.equals( "JR" ) || op.equals( "DJNZ" ) ) {
      i = op.equals( "DJNZ" ) ? 0x10 : n == 2 ? 0x20 + (cond( args[0] ) << 3) : 0x18;
      need( i < 0x40 );
      return build( i, relative( args[n - 1], sym.getLocation() + 2 ), 1 );
    }
    if ( op.equals( "RST" ) ) {
      return build( 0xC7 | value( args[0] ) & 0x38, 0, 0 );
    }
    return null;
  }
  
  /**
   * The kind of an operand; IX and IY count as HL and (IX+d), (IY+d) as (HL), setting prefix.
   */
  private int kind( String arg ) throws AsmException
  {
    String name = arg.toUpperCase();
    int k = find( name, NAMES );
    if ( k >= 0 ) {
      return k;
    }
    if ( name.equals( "IX" ) || name.equals( "IY" ) ) {
      prefix = name.charAt( 1 ) == 'X' ? 0xDD : 0xFD;
      return 12;
    }
    int end = arg.length();
    if ( arg.startsWith( "(" ) && skipToCloseParen( arg, 1, end ) == end && arg.endsWith( ")" ) ) {
      expr = arg.substring( 1, end - 1 ).trim();
      name = expr.toUpperCase();
      String rest = expr.substring( Math.min( 2, expr.length() ) ).trim();
      if ( (name.startsWith( "IX" ) || name.startsWith( "IY" )) && (rest.length() == 0 || "+-".indexOf( rest.charAt( 0 ) ) >= 0) ) {
        prefix = name.charAt( 1 ) == 'X' ? 0xDD : 0xFD;
        disp = rest.length() == 0 ? "0" : rest;
        return 6;
      }
      return IND;
    }
    expr = arg;
    return IMM;
  }
  
  private static int cond( String arg ) throws AsmException
  {
    int c = find( arg, CONDITIONS );
    need( c >= 0 );
    return c;
  }
  
  private static void need( boolean ok ) throws AsmException
  {
    if ( !ok ) {
      throw new AsmException( "Invalid Operand" );
    }
  }
  
  /**
   * The bytes: prefix, opcode (one or two bytes), displacement, then size bytes of data. After
   * DD CB or FD CB the displacement comes before the opcode's last byte.
   */
  private int[] build( int code, int data, int size ) throws AsmException
  {
    int[] out = new int[6];
    int n = 0;
    boolean cb = code >> 8 == 0xCB;
    if ( prefix != 0 ) {
      out[n++] = prefix;
    }
    if ( code > 0xff ) {
      out[n++] = code >> 8;
    }
    if ( disp != null && cb ) {
      out[n++] = value( disp ) & 0xff;
    }
    out[n++] = code & 0xff;
    if ( disp != null && !cb ) {
      out[n++] = value( disp ) & 0xff;
    }
    if ( size > 0 ) {
      out[n++] = data & 0xff;
    }
    if ( size > 1 ) {
      out[n++] = data >> 8 & 0xff;
    }
    int[] bytes = new int[n];
    System.arraycopy( out, 0, bytes, 0, n );
    return bytes;
  }
  
}
