package hal8999.asm;

import hal8999.common.AsmException;

/**
 * 6800.
 */
public class Mode4Format extends AsmFormat
{
  
  /**
   * Kind and base opcode by mnemonic. I inherent; B branch. The others take immediate at the
   * base, direct at +10H, indexed at +20H, extended at +30H, as far as the kind has them:
   * C accumulator (A/B suffix, B adds 40H), S store (C without immediate), W 16-bit (two-byte
   * immediate), T 16-bit store, M indexed and extended only, R as M, or inherent on A (base) or B
   * (base + 10H) by suffix.
   */
  private static final String codes = ",ABA=I1B,CBA=I11,DAA=I19,SBA=I10,TAB=I16,TBA=I17,PSHA=I36,PSHB=I37"
      + ",PULA=I32,PULB=I33,DEX=I09,DES=I34,INX=I08,INS=I31,TXS=I35,TSX=I30,NOP=I01,RTI=I3B,RTS=I39"
      + ",SWI=I3F,WAI=I3E,CLC=I0C,CLI=I0E,CLV=I0A,SEC=I0D,SEI=I0F,SEV=I0B,TAP=I06,TPA=I07,BRA=B20"
      + ",BHI=B22,BLS=B23,BCC=B24,BCS=B25,BNE=B26,BEQ=B27,BVC=B28,BVS=B29,BPL=B2A,BMI=B2B,BGE=B2C"
      + ",BLT=B2D,BGT=B2E,BLE=B2F,BSR=B8D,SUB=C80,CMP=C81,SBC=C82,AND=C84,BIT=C85,LDA=C86,STA=S87"
      + ",EOR=C88,ADC=C89,ORA=C8A,ADD=C8B,CPX=W8C,LDS=W8E,STS=T8F,LDX=WCE,STX=TCF,NEG=R40,COM=R43"
      + ",LSR=R44,ROR=R46,ASR=R47,ASL=R48,ROL=R49,DEC=R4A,INC=R4C,TST=R4D,CLR=R4F,JMP=M4E,JSR=M8D,";
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    int at = codes.indexOf( "," + op + "=" );
    int last = op.length() - 1;
    // The accumulator is the last letter of the mnemonic: 0 none, 1 A, 2 B.
    int acc = 0;
    if ( at < 0 && last == 3 && (acc = "AB".indexOf( op.charAt( last ) ) + 1) > 0 ) {
      at = codes.indexOf( "," + op.substring( 0, last ) + "=" );
    }
    if ( at < 0 ) {
      return null;
    }
    at = codes.indexOf( '=', at ) + 1;
    char kind = codes.charAt( at );
    int code = Integer.parseInt( codes.substring( at + 1, at + 3 ), 16 );
    if ( acc > 0 ? "CSR".indexOf( kind ) < 0 : "CS".indexOf( kind ) >= 0 ) {
      return null;
    }
    if ( kind == 'I' || kind == 'R' && acc > 0 ) {
      if ( args.length > 0 ) {
        throw new AsmException( "Syntax Error" );
      }
      return new int[] { acc == 2 ? code + 0x10 : code };
    }
    if ( acc == 2 ) {
      code += 0x40;
    }
    String arg = args.length > 0 ? args[0] : "";
    if ( kind != 'B' && args.length == 2 && args[1].equalsIgnoreCase( "X" ) ) {
      return new int[] { code + 0x20, arg.length() == 0 ? 0 : value( arg ) & 0xff };
    }
    if ( args.length != 1 || arg.startsWith( "#" ) && kind != 'C' && kind != 'W' ) {
      throw new AsmException( "Syntax Error" );
    }
    if ( kind == 'B' ) {
      return new int[] { code, relative( arg, sym.getLocation() + 2 ) };
    }
    if ( arg.startsWith( "#" ) ) {
      int v = value( arg.substring( 1 ) );
      return kind == 'C' ? new int[] { code, v & 0xff } : new int[] { code, v >> 8, v & 0xff };
    }
    int v = value( arg );
    // Direct only when both passes agree: a number, or a name whose definition this pass has met.
    if ( v < 0x100 && "CSWT".indexOf( kind ) >= 0 && (SymbolTable.looksLikeExpression( arg ) ? number( arg ) : sym.isDefined( arg )) ) {
      return new int[] { code + 0x10, v };
    }
    return new int[] { code + 0x30, v >> 8, v & 0xff };
  }
  
  /**
   * True when the operand is a single number (the caller has seen it is no plain name).
   */
  private static boolean number( String expr )
  {
    return "0123456789$%@".indexOf( expr.charAt( 0 ) ) >= 0 && findDelimiter( expr, 1, expr.length(), "()~!*/%+-&^|<>=?:\"' \t" ) == expr.length();
  }
  
  boolean bigEndian()
  {
    return true;
  }
  
}
