package hal8999.asm;

import hal8999.common.AsmException;

/**
 * SC/MP (INS8060).
 */
public class Mode3Format extends AsmFormat
{
  
  /**
   * Kind and opcode by mnemonic: S single byte, P pointer (code + n), I immediate byte, J jump,
   * N ILD/DLD, M memory reference (these two take disp(Pn) or a PC-relative label, M also @).
   */
  private static final String codes = ",HALT=S00,XAE=S01,CCL=S02,SCL=S03,DINT=S04,IEN=S05,CSA=S06,CAS=S07,NOP=S08"
      + ",SIO=S19,SR=S1C,SRL=S1D,RR=S1E,RRL=S1F,XPAL=P30,XPAH=P34,XPPC=P3C,LDE=S40,ANE=S50,ORE=S58,XRE=S60"
      + ",DAE=S68,ADE=S70,CAE=S78,DLY=I8F,JMP=J90,JP=J94,JZ=J98,JNZ=J9C,ILD=NA8,DLD=NB8,LD=MC0,ST=MC8"
      + ",AND=MD0,OR=MD8,XOR=ME0,DAD=ME8,ADD=MF0,CAD=MF8,LDI=IC4,ANI=ID4,ORI=IDC,XRI=IE4,DAI=IEC,ADI=IF4"
      + ",CAI=IFC,";
  
  int[] encode( String op, String[] args ) throws AsmException
  {
    int at = codes.indexOf( "," + op + "=" );
    if ( at < 0 ) {
      return null;
    }
    at += op.length() + 2;
    char kind = codes.charAt( at );
    int code = Integer.parseInt( codes.substring( at + 1, at + 3 ), 16 );
    if ( kind == 'S' && args.length == 0 ) {
      return new int[] { code };
    }
    if ( args.length != 1 ) {
      throw new AsmException( "Syntax Error" );
    }
    String arg = args[0];
    if ( kind == 'I' ) {
      return new int[] { code, value( arg ) & 0xff };
    }
    int n = pointer( arg );
    if ( kind == 'P' && n < 0 ) {
      throw new AsmException( "Syntax Error" );
    }
    if ( kind == 'P' ) {
      return new int[] { code + n };
    }
    boolean auto = kind == 'M' && arg.startsWith( "@" );
    if ( auto ) {
      arg = arg.substring( 1 ).trim();
      code += 4;
    }
    int open = arg.lastIndexOf( '(' );
    n = arg.endsWith( ")" ) && open >= 0 ? pointer( arg.substring( open + 1, arg.length() - 1 ) ) : -1;
    if ( n >= 0 ) {
      return new int[] { code + n, value( arg.substring( 0, open ) ) & 0xff };
    }
    if ( auto ) {
      throw new AsmException( "Syntax Error" );
    }
    // The PC holds the address of the displacement byte when it is added; a jump then goes on
    // from the byte after the sum, one further.
    return new int[] { code, relative( arg, sym.getLocation() + (kind == 'J' ? 2 : 1) ) };
  }
  
  /**
   * The number of pointer register P0-P3 (PC is P0), or -1.
   */
  private static int pointer( String name )
  {
    int n = ",P0,P1,P2,P3,PC,".indexOf( "," + name.trim().toUpperCase() + "," );
    return n < 0 ? -1 : n / 3 & 3;
  }
  
}
