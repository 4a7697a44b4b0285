/*
 * Keeps the assembler's symbols and user-defined functions, and evaluates the expressions that
 * refer to them. Symbols live in three parallel arrays filled from index 0, where slot 0 is the
 * location counter "$". Labels, whether added at the current location or defined with a trailing
 * colon, carry a 0x10000 flag above their 16-bit value. Every evaluating method runs parseFormula,
 * which turns the text into integer token codes and string slots in the shared intResults and
 * stringResults arrays, evaluates them by recursive descent over thirteen precedence levels and
 * leaves the result in slot 0. A function call is evaluated by rendering each argument as
 * expression text, expanding the stored MacroDefinition with those arguments and parsing the
 * expansion again. Local names starting with '.' are resolved against lastLabel, which add and
 * lookupSymbol can move, so results depend on the order in which lines are processed.
 */
package hal8999.asm;

import hal8999.common.AsmException;
import hal8999.common.ConsoleUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Symbol table for the assembler - manages symbol definitions, macros,
 * and expression evaluation.
 */
final class SymbolTable {
  /**
   * Paired by index with operatorCodes, and the tokenizer takes the first entry that matches, so
   * each longer token must stay ahead of its prefix ("==" and "!=" before "!", "<<" and "<="
   * before "<", "&&" before "&"). The levels are: 1 parentheses, 2 unary, 3 multiplicative, 4
   * additive, 5 shifts, 6 relational, 7 equality, 8 '&', 9 '^', 10 '|', 11 '&&', 12 '||' and 13
   * '?:'. The code for "(" is odd and the code for ")" is one less, which the parser uses to pair
   * them.
   */
  private static final String[] operatorTokens = { "==", "!=", ")", "(", "~", "!", "*", "/", "%", "+", "-", "<<", ">>",
      "<=", "<", ">=", ">", "&&", "||", "&", "^", "|", "?", ":" };

  // Token codes; bits 20 and up hold the precedence level of the operator.
  private static final int[] operatorCodes = { 0x700000, 0x700001, 0x100000, 0x100001, 0x200000, 0x200001, 0x300000,
      0x300001, 0x300002, 0x400000, 0x400001, 0x500000, 0x500001, 0x600000, 0x600001, 0x600002, 0x600003, 0xB00000,
      0xC00000, 0x800000, 0x900000, 0xA00000, 0xD00000, 0xD00001 };

  /**
   * Filled contiguously from index 0, so the first null entry marks the end of the table and every
   * search stops there.
   */
  private String[] symbolNames;
  /**
   * Bit 16 (0x10000) marks a label, and the low 16 bits hold the value; for example, a label at
   * 0x1234 is stored as 0x11234.
   */
  private int[] symbolValues;
  /**
   * Set when a symbol is defined or looked up and cleared by init, so isDefined reports whether a
   * name has been touched since the last init, not just whether it exists.
   */
  private boolean[] symbolUsed;
  /**
   * Scope prefix for names starting with '.', for example "main" turns ".loop" into "main.loop";
   * null until the first non-local label is seen.
   */
  private String lastLabel;
  private SourceContext context;
  private MacroDefinition[] macros;
  /**
   * Always kept within 16 bits by setLocation.
   */
  private int location;
  /**
   * Scratch buffers for parseFormula: index 0 receives the result and tokens start at index 1,
   * followed by the end marker, so up to 98 tokens fit in these 100 slots.
   */
  private String[] stringResults;
  private int[] intResults;
  private String sourceName;

  /**
   * 0x1000000 lies above any 16-bit value, so callers can tell it apart from a real result.
   */
  private static final int[] undefinedValue = { 0x1000000 };

  /**
   * Returns true if the name starts like a number or contains operator or quote characters.
   */
  static boolean looksLikeExpression(String value) {
    // Requires a non-empty string, because charAt(0) is read unconditionally; a leading decimal
    // digit already marks a number.
    boolean matched = "0123456789".indexOf(value.charAt(0)) >= 0;
    if (!matched && value.length() > 1) {
      char firstChar = value.charAt(0);
      char secondChar = value.charAt(1);
      if (firstChar == '%')
        matched = "01".indexOf(secondChar) >= 0;
      else if (firstChar == '$')
        matched = "0123456789ABCDEFabcdef".indexOf(secondChar) >= 0;
      else if (firstChar == '@')
        matched = "01234567".indexOf(secondChar) >= 0;
    }
    if (matched)
      return true;

    // Any operator, quote or comma character anywhere also marks the text as an expression; '$'
    // and '@' are not in this set, so "$Z" and "@9" pass as names.
    for (int i = 0; i < value.length(); i++) {
      if ("()~!*/%+-&^|<>=?:,\"'".indexOf(value.charAt(i)) != -1)
        return true;
    }

    return false;
  }

  /**
   * Converts a character code to a string.
   */
  private static final String charFromInt(int code) {
    // Only the low byte is kept, for example 0x141 becomes 'A' (0x41).
    return new StringBuffer().append((char) (code & 0xff)).toString();
  }

  SymbolTable(SourceContext context, int maxSymbols, String sourceName) {
    this.context = context;
    this.sourceName = sourceName;

    // Caps the table at 65536 entries.
    if (maxSymbols > 65536) {
      maxSymbols = 65536;
    }

    symbolNames = new String[maxSymbols];
    symbolValues = new int[maxSymbols];
    symbolUsed = new boolean[maxSymbols];

    // Slot 0 is reserved for "$", and setLocation keeps its value equal to the location counter
    // with the label flag set.
    symbolNames[0] = "$";
    setLocation(0);

    // One function slot per 256 symbols, but never fewer than 16: 8192 symbols give 32 slots, and
    // 1024 symbols give 4, raised to 16.
    int macroCount = maxSymbols >>> 8;
    if (macroCount < 16) {
      macroCount = 16;
    }
    macros = new MacroDefinition[macroCount];

    stringResults = new String[100];
    intResults = new int[100];
  }

  final void clear() {
    // Wipes every symbol and function. Stale symbolValues entries can stay behind because a slot
    // is always written when a name is stored in it.
    Arrays.fill(symbolNames, null);
    symbolNames[0] = "$";
    Arrays.fill(symbolUsed, false);
    symbolUsed[0] = true;
    Arrays.fill(macros, null);
    init();
  }

  /**
   * Starts a new pass while keeping all definitions: it only resets the used flags, the location
   * and the local-label scope.
   */
  final void init() {
    Arrays.fill(symbolUsed, false);
    symbolUsed[0] = true;
    setLocation(0);
    lastLabel = null;
  }

  final int setLocation(int value) {
    // Keeps only 16 bits of the location; for example, 0x1FFFF gives location 0xFFFF, and symbol
    // "$" is stored as 0x1FFFF with the label flag set.
    location = value & 0xffff;
    return symbolValues[0] = 0x10000 | location;
  }

  final int getLocation() { return location; }

  /**
   * Resolves a symbol name, expanding local labels (starting with '.')
   * relative to the last defined label.
   */
  private String resolveName(String name, boolean updateLabel) {
    // A name without a dot is a plain label and becomes the scope when updateLabel is set. A name
    // starting with '.' is prefixed with lastLabel if one exists. A name like "main.loop" is
    // already qualified, and its part before the dot becomes the scope.
    int dotPos = name.indexOf('.');

    if (dotPos < 0) {
      if (updateLabel)
        lastLabel = name;
    } else if (dotPos == 0) {
      if (lastLabel != null)
        name = new StringBuffer().append(lastLabel).append(name).toString();
    } else {
      if (updateLabel) {
        lastLabel = name.substring(0, dotPos);
      }
    }

    return context.normalizeName(name);
  }

  final int defineSymbol(String name, String expr) throws AsmException {
    int labelFlag;
    // A trailing colon makes the name a label, so its stored value gets the 0x10000 flag.
    if (name.endsWith(":")) {
      name = AsmFormat.stripLabelColon(name);
      labelFlag = 0x10000;
    } else {
      labelFlag = 0;
    }

    if (looksLikeExpression(name)) {
      throw new AsmException("Invalid Symbol Name");
    }

    // Passing false here means a definition by expression never changes the local-label scope.
    name = resolveName(name, false);
    // The expression is evaluated as an absolute value before the table is searched, so a failing
    // expression leaves the table unchanged.
    int value = evaluate(expr, -1, 0xffff);

    int i;
    // Walks up to the first empty slot. A new name is appended there, and an existing name stops
    // the search.
    for (i = 0; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        symbolNames[i] = name;
        symbolUsed[i] = true;
        symbolValues[i] = labelFlag | value;
        break;
      }

      if (name.equals(symbolNames[i])) {
        // Defining the same name again with the same value and label flag is accepted, so a
        // repeated pass over the same source does not fail here.
        if ((labelFlag | value) != symbolValues[i]) {
          throw new AsmException("Redefined Symbol");
        }
        break;
      }
    }

    // Reached only when every slot holds a different name.
    if (i == symbolNames.length) {
      throw new AsmException("Too Many Symbols");
    }

    return value;
  }

  final int add(String name) throws AsmException {
    name = AsmFormat.stripLabelColon(name);
    if (looksLikeExpression(name)) {
      throw new AsmException("Invalid Symbol Name");
    }
    // Unlike defineSymbol, a plain label here becomes the new scope for following '.' names.
    name = resolveName(name, true);
    int i;
    // Any existing entry with this name is an error, even at the same address.
    for (i = 0; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        symbolNames[i] = name;
        symbolUsed[i] = true;
        // The label takes the current location, with the label flag set.
        symbolValues[i] = 0x10000 | location;
        break;
      }
      if (name.equals(symbolNames[i])) {
        throw new AsmException("Redefined Symbol");
      }
    }
    if (i == symbolNames.length) {
      throw new AsmException("Too Many Symbols");
    }
    return location;
  }

  /**
   * Returns the 16-bit value without the label flag and marks the symbol as used; a name that is
   * not found throws "Undefined Symbol".
   */
  final int lookupSymbol(String name, boolean updateLabel) throws AsmException {
    name = AsmFormat.stripLabelColon(name);
    name = resolveName(name, updateLabel);
    for (int i = 0; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        break;
      }
      if (symbolNames[i].equals(name)) {
        symbolUsed[i] = true;
        return symbolValues[i] & 0xffff;
      }
    }
    throw new AsmException("Undefined Symbol");
  }

  /**
   * Returns the used flag of the matching entry, so a name defined before the last init reads as
   * undefined until it is looked up or defined again.
   */
  final boolean isDefined(String name) {
    name = AsmFormat.stripLabelColon(name);
    name = resolveName(name, false);
    for (int i = 0; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        return false;
      }
      if (symbolNames[i].equals(name)) {
        return symbolUsed[i];
      }
    }
    return false;
  }

  /**
   * Writes symbol definitions to output.
   */
  final void writeSymbols(BufferedWriter out) throws IOException {
    // A null writer means no symbol output was requested.
    if (out == null) {
      return;
    }
    for (int i = 0; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        break;
      }
      int tabCount;

      // A value above 0xffff carries the label flag, so the name is written with its colon.
      if (symbolValues[i] > 0xffff) {
        out.write(new StringBuffer().append(symbolNames[i]).append(":").toString());
        // Pads with tabs toward column 24; for example, the label "LOOP" writes "LOOP:" and (24 -
        // 4 - 2) / 8 = 2 tabs before the value tab.
        tabCount = (24 - symbolNames[i].length() - 2) / 8;
      } else {
        out.write(symbolNames[i]);
        tabCount = (24 - symbolNames[i].length() - 1) / 8;
      }
      for (int j = 0; j < tabCount; j++) {
        out.write("\t");
      }
      // The leading "0" makes every value start with a decimal digit, which parseNumber requires
      // before an "H" suffix.
      out.write(new StringBuffer("\t0").append(ConsoleUtil.toHex(symbolValues[i], 2)).append("H\n").toString());
    }
  }

  /**
   * Writes symbol list to output, four entries per line.
   */
  final void writeSymbolList(BufferedWriter out) throws IOException {
    if (out == null) {
      return;
    }
    int columnPos = 0;
    // Starts at 1, so "$" is left out of the list.
    for (int i = 1; i < symbolNames.length; i++) {
      if (symbolNames[i] == null) {
        break;
      }
      out.write(new StringBuffer().append(ConsoleUtil.toHex(symbolValues[i], 2)).append(" ").append(symbolNames[i])
          .append("\t").toString());
      columnPos++;
      // Counts columns modulo four, ending a row after every fourth entry. With six symbols, a
      // newline follows the fourth, and the count ends at 2, so the final newline below is
      // written.
      columnPos = columnPos & 3;
      if (columnPos == 0) {
        out.write("\n");
      }
    }
    if (columnPos != 0) {
      out.write("\n");
    }
  }

  /**
   * Loads symbol definitions from a file using Windows-31J encoding.
   */
  final void loadSymbolFile(File file) throws AsmException {
    int lineNum = 0;
    String line = "";
    // Windows-31J is a Java charset name, so the file is decoded with that charset rather than the
    // platform default.
    String encoding = "Windows-31J";
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
      while ((line = in.readLine()) != null) {
        lineNum++;
        if (line.length() == 0) {
          continue;
        }
        // Tab-separated entries may share a line. Each entry is read as four hex digits, one
        // separator character and then the name; a name ending in ':' is defined as a label.
        StringTokenizer tokens = new StringTokenizer(line, "\t");
        while (tokens.hasMoreTokens()) {
          String token = tokens.nextToken();
          // The "0x" prefix lets parseNumber read the four digits as C-style hex, and defineSymbol
          // accepts an entry that repeats an existing definition unchanged.
          defineSymbol(token.substring(5), new StringBuffer("0x").append(token.substring(0, 4)).toString());
        }
      }
    } catch (IOException e) {
      // Wraps read failures with the line count and the text last read, for example "Line(3) :
      // ...".
      String msg = new StringBuffer("Line(").append(lineNum).append(") : ").append(line).toString();
      throw new AsmException("Asm2Obj", e, msg);
    } catch (AsmException e) {
      // Symbol errors keep their own message, followed by the failing line.
      String msg = new StringBuffer("Error : ").append(e.getMessage()).toString();
      msg = new StringBuffer().append(msg).append("\nLine(").append(lineNum).append(") : ").append(line).toString();
      throw new AsmException("Asm2Obj", e, msg);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // Nothing was lost: the file was only read.
        }
      }
    }
  }

  /**
   * Defines a user function. The last element of params is the function body,
   * the others are the parameter names.
   */
  final void defineFunction(String name, String[] params) throws AsmException {
    // The first error found wins: a bad name is recorded before any parameter check, and the catch
    // below only stores a parameter error when none is set yet.
    AsmException error = null;

    if (name.startsWith(".")) {
      error = new AsmException("Invalid Func. Name");
    }
    if (error == null && looksLikeExpression(name)) {
      error = new AsmException("Invalid Func. Name");
    }

    try {
      if (params.length == 0) {
        throw new AsmException("Syntax Error");
      }
      // The body counts as one element, so at most 15 parameters are allowed.
      if (params.length > 16) {
        throw new AsmException("Too Many Parameters");
      }

      int paramCount = params.length - 1;
      for (int i = 0; i < paramCount; i++) {
        String paramName = params[i];
        if (looksLikeExpression(paramName)) {
          throw new AsmException("Invalid Parameter");
        }
        // Only the parameter names are compared; the body in the last element is excluded by
        // paramCount.
        for (int j = i + 1; j < paramCount; j++) {
          if (params[j].equals(paramName)) {
            throw new AsmException("Duplicate Parameter");
          }
        }
      }
    } catch (AsmException e) {
      if (error == null) {
        error = e;
      }
    }

    int i;
    // The definition is stored, with its error flag, in the first free slot before the error is
    // thrown, so even a rejected definition uses a slot.
    for (i = 0; i < macros.length; i++) {
      if (macros[i] == null) {
        macros[i] = new MacroDefinition(name, params, error != null);
        if (error != null) {
          throw error;
        }
        return;
      }
      // Functions are told apart by name and parameter count, so one name can have versions with
      // different arities.
      if (macros[i].match(name, params.length - 1)) {
        throw new AsmException("Redefined Function");
      }
    }

    throw new AsmException("Too Many Functions");
  }

  /**
   * Evaluates expression, returning undefined marker if symbol/function not found.
   */
  final int evaluateOrDefault(String expr, int labelOffset, int valueMask) throws AsmException {
    // Only undefined names are turned into the marker 0x1000000; every other error is still
    // thrown.
    try {
      return evaluate(expr, labelOffset, 0xffff);
    } catch (AsmException e) {
      String msg = e.getMessage();
      if ("Undefined Symbol".equals(msg) || "Undefined Function".equals(msg)) {
        return 0x1000000;
      }
      throw e;
    }
  }

  final int evaluate(String expr, int labelOffset, int valueMask) throws AsmException {
    // Fills the shared result slot 0, where a non-null text means the expression produced a
    // string.
    parseFormula(intResults, stringResults, expr, labelOffset);

    if (stringResults[0] != null) {
      throw new AsmException("Type Mismatch");
    }
    return intResults[0] & valueMask;
  }

  /**
   * Evaluates expression as a string.
   */
  final String getString(String expr) throws AsmException {
    // Only string results are accepted, and an empty string is rejected.
    parseFormula(intResults, stringResults, expr, -1);

    if (stringResults[0] != null) {
      if (stringResults[0].length() == 0) {
        throw new AsmException("Null String");
      }
      return stringResults[0];
    }
    throw new AsmException("Type Mismatch");
  }

  /**
   * Evaluates expression as character(s), converting numeric to character.
   */
  final String evaluateCharOrString(String expr) throws AsmException {
    // A numeric result becomes one character made from its low byte.
    parseFormula(intResults, stringResults, expr, -1);

    if (stringResults[0] != null) {
      return stringResults[0];
    }
    return charFromInt(intResults[0]);
  }

  /**
   * Evaluates expression to byte array, or returns undefined marker if a symbol/function is not found.
   */
  final int[] evaluateOrDefaultArray(String expr) throws AsmException {
    // Same rule as evaluateOrDefault, but the marker comes back as a one-element array.
    try {
      return evaluateToBytes(expr);
    } catch (AsmException e) {
      String msg = e.getMessage();
      if ("Undefined Symbol".equals(msg) || "Undefined Function".equals(msg)) {
        // The same array instance is returned on every call, so any write into it is seen by later
        // callers.
        return undefinedValue;
      }
      throw e;
    }
  }

  final int[] evaluateToBytes(String expr) throws AsmException {
    // Each character of a string becomes one element through AsmFormat.charValue. A single quoted
    // character such as 'A' is already numeric, so it takes the numeric branch.
    parseFormula(intResults, stringResults, expr, -1);

    if (stringResults[0] != null) {
      String str = stringResults[0];
      int strLen = str.length();
      if (strLen == 0) {
        throw new AsmException("Null String");
      }
      int[] bytes = new int[strLen];
      for (int i = 0; i < strLen; i++) {
        bytes[i] = AsmFormat.charValue(str, i, sourceName);
      }
      return bytes;
    } else {
      // A numeric result gives one element masked to 16 bits.
      return new int[] { intResults[0] & 0xffff };
    }
  }

  /**
   * Evaluates an error expression - returns a message, an error code, or null for zero.
   */
  final String[] evaluateError(String expr) throws AsmException {
    // A non-empty string becomes a user message paired with its label. A nonzero number becomes a
    // decimal code, for example 5 gives "ErrorCode=5". Zero gives null, meaning no error.
    parseFormula(intResults, stringResults, expr, -1);

    if (stringResults[0] != null) {
      if (stringResults[0].length() == 0) {
        throw new AsmException("Null String");
      }
      return new String[] { stringResults[0], "User-Defined Error" };
    }

    if (intResults[0] != 0) {
      return new String[] { new StringBuffer("ErrorCode=").append(intResults[0]).toString() };
    }

    return null;
  }

  /**
   * Parses expression into tokens (operators, values, symbols, functions).
   */
  private void parseFormula(int[] codes, String[] texts, String expr, int labelOffset) throws AsmException {
    // Tokenizes expr into codes and texts starting at index 1, then evaluates the tokens. Literal
    // numbers keep their value, which is below 0x10000. Strings have code 0 and their text.
    // Symbols are 0x10000 and function calls are 0x20000, both with their text. Operators use the
    // table codes.
    int pos = 0;

    // Index 0 is kept free for the evaluation result.
    int tokenCount = 1;
    String whitespace = " \t";
    // Operator characters and blanks end a name or number token; quotes are not in this set, so
    // X'1F' stays one token.
    String special = "()~!*/%+-&^|<>=?: \t";
    for (int strLen = expr.length(); pos < strLen;) {
      char ch = expr.charAt(pos);
      if (whitespace.indexOf(ch) != -1) {
        pos++;
        continue;
      }

      boolean matched = false;
      // Operators are tried before operands, so '%' always becomes the modulo code first. A
      // following run of 0 and 1 digits may fold it back into a binary literal below, for example
      // "%101" becomes 5.
      for (int i = 0; i < operatorTokens.length; i++) {
        if (expr.startsWith(operatorTokens[i], pos)) {
          codes[tokenCount] = operatorCodes[i];
          texts[tokenCount++] = null;
          pos += operatorTokens[i].length();
          matched = true;
          break;
        }
      }
      if (matched) {
        continue;
      }

      int startPos = pos;
      // An empty token means the character starts no operator and no operand.
      pos = AsmFormat.findDelimiter(expr, startPos, strLen, special);
      if (pos == startPos) {
        throw new AsmException("Invalid Formula");
      }

      // X'1F' is rewritten as "0X1F" and read as hex (31). The length test requires at least one
      // digit between the quotes.
      if (pos - startPos > 3 && (expr.charAt(startPos) == 'X' || expr.charAt(startPos) == 'x')
          && expr.charAt(startPos + 1) == '\'' && expr.charAt(pos - 1) == '\'') {
        codes[tokenCount] = parseNumber(
            new StringBuffer("0X").append(expr.substring(startPos + 2, pos - 1).toUpperCase()).toString());
        texts[tokenCount++] = null;
        continue;
      }

      // A quoted token three characters long is one character and becomes its numeric value; any
      // other quoted token becomes a string with code 0.
      if (AsmFormat.isQuoted(expr, startPos, pos)) {
        if (pos - startPos == 3) {
          codes[tokenCount] = AsmFormat.charValue(expr, startPos + 1, sourceName);
          texts[tokenCount++] = null;
        } else {
          codes[tokenCount] = 0;
          texts[tokenCount++] = expr.substring(startPos + 1, pos - 1);
        }
      } else if (tokenCount > 1 && codes[tokenCount - 1] == 0x300002 && ("01".indexOf(ch) >= 0)
          && (tokenCount == 2 || codes[tokenCount - 2] > 0x100000)) {
        // '%' in operand position starts a binary number
        codes[tokenCount - 1] = parseNumber(expr.substring(startPos - 1, pos).toUpperCase());
      } else if ("0123456789".indexOf(ch) >= 0) {
        // Covers plain decimal and the Intel suffix and C prefix forms, since all start with a
        // digit; parseNumber picks the base.
        codes[tokenCount] = parseNumber(expr.substring(startPos, pos).toUpperCase());
        texts[tokenCount++] = null;
      } else if (pos - startPos > 1 && expr.charAt(startPos) == '$'
          && "0123456789ABCDEFabcdef".indexOf(expr.charAt(startPos + 1)) >= 0) {
        // A '$' followed by a hex digit is a Motorola hex number; otherwise '$' falls through to
        // the name branch below, which is how the symbol "$" is read.
        codes[tokenCount] = parseNumber(expr.substring(startPos, pos).toUpperCase());
        texts[tokenCount++] = null;
      } else if (pos - startPos > 1 && expr.charAt(startPos) == '@'
          && "01234567".indexOf(expr.charAt(startPos + 1)) >= 0) {
        // An '@' followed by an octal digit is a Motorola octal number.
        codes[tokenCount] = parseNumber(expr.substring(startPos, pos).toUpperCase());
        texts[tokenCount++] = null;
      } else {
        // A name counts as a function call only when, after optional blanks, an '(' follows and
        // skipToCloseParen ends just past a ')'. In every other case i falls back to startPos, so
        // the token stays a plain symbol.
        int i;
        int j;
        if (pos == strLen) {
          i = startPos;
        } else if ((i = AsmFormat.skipChars(expr, pos, strLen, " \t")) == strLen) {
          i = startPos;
        } else if (expr.charAt(i) != '(') {
          i = startPos;
        } else if ((j = AsmFormat.skipToCloseParen(expr, i + 1, strLen)) == i) {
          i = startPos;
        } else if (expr.charAt(j - 1) != ')') {
          i = startPos;
        } else {
          i = j;
        }

        // For a call, the token text covers the name and the whole argument list, for example
        // "max(a, b)".
        if (i > pos) {
          pos = i;
          codes[tokenCount] = 0x20000;
          texts[tokenCount++] = expr.substring(startPos, pos);
        } else {
          codes[tokenCount] = 0x10000;
          texts[tokenCount++] = expr.substring(startPos, pos);
        }
      }
    }

    // This marker's level (0xF) is above every operator level, so every loop in the parser stops
    // on it.
    codes[tokenCount] = 0x00ff0000;

    // Tokens left after a complete expression are an error; for example, "1 2" stops at the second
    // number.
    if (codes[parseExpression(codes, texts, 1, 13, labelOffset)] != 0x00ff0000) {
      throw new AsmException("Invalid Formula");
    }
  }

  /**
   * Recursive expression parser - handles binary operators, parentheses, and ternary.
   * Level 1 handles atoms and parentheses, levels 2-13 handle operators by precedence.
   */
  private int parseExpression(int[] codes, String[] texts, int i, int priority, int labelOffset) throws AsmException {
    // Evaluates the tokens starting at index i at the given level and returns the index of the
    // first token it did not use; the value goes to codes[0] and any string to texts[0].
    int code;
    int j;
    int op;

    if (priority == 1) {
      // '(' (odd code) starts a full inner expression that must end at its partner ')' (code - 1).
      // A ')' in operand position is an error.
      if (((code = codes[i]) & 0x00f00000) == 0x100000) {
        if ((code & 0x00000001) == 1) {
          j = parseExpression(codes, texts, i + 1, 13, labelOffset);
          if (codes[j] == code - 1) {
            return j + 1;
          }
          throw new AsmException("Invalid Formula: ')'");
        } else {
          throw new AsmException("Invalid Formula: '('");
        }
      }
      // A number or a string literal.
      if (code < 0x10000) {
        codes[0] = code;
        texts[0] = texts[i];
        return i + 1;
      }
      if (code == 0x10000) {
        String name = texts[i];

        // Only a leading '.' is expanded here, and lastLabel is never moved while an expression is
        // evaluated.
        if (lastLabel != null && name.startsWith(".")) {
          name = new StringBuffer().append(lastLabel).append(name).toString();
        }
        name = context.normalizeName(name);

        for (int k = 0; k < symbolNames.length; k++) {
          if (symbolNames[k] == null) {
            throw new AsmException("Undefined Symbol");
          }
          if (symbolNames[k].equals(name)) {
            // A labelOffset of -1 gives absolute values. A positive offset makes labels relative
            // to it; for example, a label stored as 0x11234 with offset 0x1200 gives 0x10034,
            // masked to 0x34. Non-labels and an offset of 0 stay absolute.
            if (labelOffset == -1) {
              codes[0] = symbolValues[k] & 0xffff;
            } else if ((symbolValues[k] > 0xffff) && (labelOffset > 0)) {
              codes[0] = symbolValues[k] - labelOffset & 0xffff;
            } else {
              codes[0] = symbolValues[k] & 0xffff;
            }
            texts[0] = null;
            return i + 1;
          }
        }
        throw new AsmException("Undefined Symbol");
      } else if (code == 0x20000) {
        callFunction(codes, texts, texts[i], labelOffset);
        return i + 1;
      }
      throw new AsmException("Invalid Formula");
    }

    // Unary operators recurse at the same level, so "--5" and "~!x" chain. Any other token falls
    // through to an operand.
    if (priority == 2) {
      switch (codes[i]) {
      case 0x200000: // '~'
        j = parseExpression(codes, texts, i + 1, priority, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        codes[0] ^= -1;
        return j;
      case 0x200001: // '!'
        j = parseExpression(codes, texts, i + 1, priority, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        // Logical results are 255 for true and 0 for false throughout.
        codes[0] = codes[0] == 0 ? 255 : 0;
        return j;
      case 0x400000: // unary '+'
        j = parseExpression(codes, texts, i + 1, priority, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        return j;
      case 0x400001: // unary '-'
        j = parseExpression(codes, texts, i + 1, priority, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        codes[0] = -codes[0];
        return j;
      }
    }

    // The left operand is parsed one level lower, so the operators handled at lower levels bind
    // tighter.
    j = parseExpression(codes, texts, i, priority - 1, labelOffset);
    code = codes[0];
    String val = texts[0];

    // A nonzero condition evaluates the branch after '?' and only skips the branch after ':'; a
    // zero condition does the reverse. Both branches are parsed at level 13, so nested
    // conditionals group to the right.
    if (priority == 13) {
      if (codes[j] == 0xD00000) {
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        if (code == 0) {
          j = skipExpression(codes, texts, j + 1, 13);
        } else {
          j = parseExpression(codes, texts, j + 1, priority, labelOffset);
        }
        if (codes[j] != 0xD00001) {
          throw new AsmException("Invalid Formula: ':'");
        }
        if (code == 0) {
          j = parseExpression(codes, texts, j + 1, priority, labelOffset);
        } else {
          j = skipExpression(codes, texts, j + 1, 13);
        }
        return j;
      }
      // A ':' here ends the then-branch of an enclosing conditional.
      if (codes[j] == 0xD00001) {
        return j;
      }
    }
    // A '!' after an operand is taken as '|'
    if (codes[j] == 0x200001) {
      // The tokenizer cannot tell a unary '!' from a binary one, so the token is rewritten in
      // place, and a later skipExpression over the same tokens sees '|' too.
      codes[j] = 0xA00000;
    }
    // The loop makes operators of one level group to the left; for example, "10-3-2" gives
    // (10-3)-2 = 5.
    while ((op = codes[j]) >>> 20 == priority) {
      switch (op) {
      case 0x300000: // '*'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code *= codes[0];
        break;

      case 0x300001: // '/'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        if (codes[0] == 0) {
          throw new AsmException("Division by Zero");
        }
        // Java int division, which truncates toward zero: -7/2 gives -3, and -7%2 gives -1.
        code /= codes[0];
        break;

      case 0x300002: // '%'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        if (codes[0] == 0) {
          throw new AsmException("Division by Zero");
        }
        code %= codes[0];
        break;

      // If either side is a string, '+' concatenates; a numeric side becomes the character of its
      // low byte, for example "AB"+67 gives "ABC".
      case 0x400000: // '+'
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (val != null || texts[0] != null) {
          if (val == null) {
            val = charFromInt(code);
            val = texts[0] = new StringBuffer().append(val).append(texts[0]).toString();
          } else if (texts[0] == null) {
            val = texts[0] = new StringBuffer().append(val).append(charFromInt(codes[0])).toString();
          } else {
            val = texts[0] = new StringBuffer().append(val).append(texts[0]).toString();
          }
        } else {
          code += codes[0];
        }
        break;

      case 0x400001: // '-'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code -= codes[0];
        break;

      case 0x500000: // '<<'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        // A count of 32 or more gives 0, and for '>>' it gives 0 or -1 by sign, instead of Java's
        // count masking.
        if (codes[0] < 32) {
          code <<= codes[0];
        } else {
          code = 0;
        }
        break;

      case 0x500001: // '>>'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        if (codes[0] < 32) {
          code >>= codes[0];
        } else {
          code = code < 0 ? -1 : 0;
        }
        break;

      case 0x600000: // '<='
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        // Comparisons are signed 32-bit, so a value made negative by unary minus compares below 0.
        code = code <= codes[0] ? 255 : 0;
        break;

      case 0x600001: // '<'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code = code < codes[0] ? 255 : 0;
        break;

      case 0x600002: // '>='
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code = code >= codes[0] ? 255 : 0;
        break;

      case 0x600003: // '>'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code = code > codes[0] ? 255 : 0;
        break;

      // Short-circuit: when the left side is zero the right side is only checked for syntax, so
      // undefined names or division by zero there are not reached.
      case 0xB00000: // '&&'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        if (code == 0) {
          j = skipExpression(codes, texts, j + 1, priority - 1);
          code = 0;
        } else {
          j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
          if (texts[0] != null) {
            throw new AsmException("Type Mismatch");
          }
          code = codes[0] != 0 ? 255 : 0;
        }
        break;

      case 0xC00000: // '||'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        if (code != 0) {
          j = skipExpression(codes, texts, j + 1, priority - 1);
          code = 255;
        } else {
          j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
          if (texts[0] != null) {
            throw new AsmException("Type Mismatch");
          }
          code = codes[0] != 0 ? 255 : 0;
        }
        break;

      // With two numbers this is bitwise AND; if either side is a string it concatenates like '+'.
      case 0x800000: // '&'
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (val == null && texts[0] == null) {
          code &= codes[0];
        } else if (val == null) {
          val = charFromInt(code);
          val = new StringBuffer().append(val).append(texts[0]).toString();
        } else if (texts[0] == null) {
          val = new StringBuffer().append(val).append(charFromInt(codes[0])).toString();
        } else {
          val = new StringBuffer().append(val).append(texts[0]).toString();
        }
        break;

      case 0x900000: // '^'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code ^= codes[0];
        break;

      case 0xA00000: // '|'
        if (val != null) {
          throw new AsmException("Type Mismatch");
        }
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (texts[0] != null) {
          throw new AsmException("Type Mismatch");
        }
        code |= codes[0];
        break;

      // Compares strings, or a string with the one-character string of a number's low byte, so
      // 'A'=="A" is true. The result is always a number.
      case 0x700000: // '=='
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (val == null && texts[0] == null) {
          code = code == codes[0] ? 255 : 0;
        } else if (val == null) {
          code = texts[0].equals(charFromInt(code)) ? 255 : 0;
        } else if (texts[0] == null) {
          code = val.equals(charFromInt(codes[0])) ? 255 : 0;
        } else {
          code = texts[0].equals(val) ? 255 : 0;
        }
        val = null;
        break;

      case 0x700001: // '!='
        j = parseExpression(codes, texts, j + 1, priority - 1, labelOffset);
        if (val == null && texts[0] == null) {
          code = code != codes[0] ? 255 : 0;
        } else if (val == null) {
          code = texts[0].equals(charFromInt(code)) ? 0 : 255;
        } else if (texts[0] == null) {
          code = val.equals(charFromInt(codes[0])) ? 0 : 255;
        } else {
          code = texts[0].equals(val) ? 0 : 255;
        }
        val = null;
        break;

      // Reached by a unary operator in binary position, such as "1 ~ 2".
      default:
        throw new AsmException("Invalid Formula");
      }
    }

    // The accumulated value and any string are handed to the caller through slot 0.
    codes[0] = code;
    texts[0] = val;

    return j;
  }

  /**
   * Calls a user-defined function with the given arguments.
   */
  private void callFunction(int[] codes, String[] texts, String funcCall, int labelOffset) throws AsmException {
    // Parse function name and arguments from the call string
    int i = 0;
    // j is the index of the closing ')', so the argument scan ends before it, and the name is the
    // text before '('.
    int j = funcCall.length() - 1;
    int k = funcCall.indexOf('(');
    String funcName = AsmFormat.substringTrimmed(funcCall, i, k);

    i = k + 1;
    k = 0;
    String[] argumentExpressions = new String[16];

    // Arguments are split on ',' or ';'. After the first argument, each scan starts one past the
    // previous delimiter. At most 16 arguments are accepted.
    while (i < j) {
      int l;
      if (k == 0) {
        l = AsmFormat.skipChars(funcCall, i, j, " \t");
      } else {
        l = AsmFormat.skipChars(funcCall, i + 1, j, " \t");
      }
      i = AsmFormat.findDelimiter(funcCall, l, j, ",;");
      if (i != l) {
        if (k == 16) {
          throw new AsmException("Too Many Arguments");
        }
        argumentExpressions[k++] = AsmFormat.substringTrimmed(funcCall, l, i);
      } else {
        if (k == 16) {
          throw new AsmException("Too Many Arguments");
        }
        // An empty argument becomes "0". It ends the list unless a comma follows, so "f(,)" passes
        // two zeros and "f()" passes none.
        argumentExpressions[k++] = "0";
        if (funcCall.charAt(l) != ',') {
          break;
        }
      }
    }

    // Find the matching macro definition
    int m = 0;
    int macroIdx;
    // Scans until the first empty slot for a function with this name and argument count.
    do {
      if (m >= macros.length || macros[m] == null) {
        macroIdx = -1;
        break;
      }
      if (macros[m].match(funcName, k)) {
        macroIdx = m;
        break;
      }
      m++;
    } while (true);
    
    if (macroIdx == -1) {
      throw new AsmException("Undefined Function");
    }

    // Evaluate each argument expression and convert to string representation
    String[] evalTexts = new String[100];
    // Fresh arrays are used because parseFormula overwrites token slots from index 1, and the
    // caller's tokens after this call must survive.
    int[] evalCodes = new int[100];
    String[] argumentValues = new String[k];

    for (int argIndex = 0; argIndex < argumentValues.length; argIndex++) {
      parseFormula(evalCodes, evalTexts, argumentExpressions[argIndex], labelOffset);

      // Each argument is evaluated first, and its value is rendered back into expression text for
      // the textual expansion.
      if (evalTexts[0] == null) {
        // Numeric value - convert to string
        argumentValues[argIndex] = new StringBuffer().append(evalCodes[0]).toString();
      } else {
        // String value - need to handle special characters
        String strValue = evalTexts[0];

        // Wrapping the character as "" & 'c' keeps it a string. A bare three-character quoted
        // literal would tokenize as a number.
        if (strValue.length() == 1) {
          // Single character - wrap with empty string concatenation
          argumentValues[argIndex] = new StringBuffer("(\"\"&").append(AsmFormat.quoteChar(strValue.charAt(0))).append(")").toString();
        } else if (strValue.indexOf('"') == -1) {
          // No double quotes - wrap in double quotes
          argumentValues[argIndex] = new StringBuffer("\"").append(strValue).append('"').toString();
        } else if (strValue.indexOf('\'') == -1) {
          // No single quotes - wrap in single quotes
          argumentValues[argIndex] = new StringBuffer("'").append(strValue).append('\'').toString();
        } else {
          // Contains both types of quotes - build expression with hex escapes
          StringBuffer valueBuilder = new StringBuffer();
          // With both quote kinds present, each character is concatenated onto an empty string:
          // quotes as their hex codes $22 and $27, others in single quotes.
          valueBuilder.append("(\"\"");
          for (int charIndex = 0; charIndex < strValue.length(); charIndex++) {
            char ch = strValue.charAt(charIndex);
            if (ch == '"')
              valueBuilder.append("&$22");
            else if (ch == '\'')
              valueBuilder.append("&$27");
            else
              valueBuilder.append("&'").append(ch).append('\'');
          }
          valueBuilder.append(")");
          argumentValues[argIndex] = valueBuilder.toString();
        }
      }
    }

    // Expand the macro and evaluate the result
    parseFormula(evalCodes, evalTexts, macros[macroIdx].expand(argumentValues), labelOffset);

    // Only the final value and string are copied back into the caller's result slot.
    codes[0] = evalCodes[0];
    texts[0] = evalTexts[0];
  }

  /**
   * Skips over an expression at the given position without evaluating it.
   * Used for conditional expressions where only one branch is evaluated.
   */
  private static final int skipExpression(int[] codes, String[] texts, int i, int priority) throws AsmException {
    // Mirrors parseExpression but evaluates nothing and looks up nothing, only returning the index
    // after the skipped expression and throwing on malformed structure.
    if (priority == 1) {
      int code;
      int j;
      if (((code = codes[i]) & 0x00f00000) == 0x100000) {
        if ((code & 0x00000001) == 1) {
          // Parenthesized expression - find matching close paren
          j = skipExpression(codes, texts, i + 1, 13);
          if (codes[j] == code - 1) {
            return j + 1;
          }
          throw new AsmException("Invalid Formula: ')'");
        } else {
          throw new AsmException("Invalid Formula: '('");
        }
      }
      // Value, symbol or function call token
      if (code < 0x100000) {
        // Numbers, strings, symbols and calls are all accepted unchecked, which is why skipped
        // branches may name undefined symbols or functions.
        return i + 1;
      }
      throw new AsmException("Invalid Formula");
    }

    if (priority == 2) {
      // Handle unary operators
      switch (codes[i]) {
      case 0x200000:
      case 0x200001:
      case 0x400000:
      case 0x400001:
        return skipExpression(codes, texts, i + 1, priority);
      }
    }

    // Parse left operand
    int j = skipExpression(codes, texts, i, priority - 1);
    int code = codes[j];

    // Handle conditional expression (ternary operator)
    if (priority == 13) {
      if (code == 0xD00000) {
        j = skipExpression(codes, texts, j + 1, 13);
        if (codes[j] != 0xD00001) {
          throw new AsmException("Invalid Formula: ':'");
        }
        j = skipExpression(codes, texts, j + 1, 13);
        return j;
      }
      if (code == 0xD00001) {
        return j;
      }
    }

    // A '!' after an operand is taken as '|'
    if (codes[j] == 0x200001) {
      codes[j] = 0xA00000;
    }

    // Parse binary operators at this priority level
    while ((code = codes[j]) >>> 20 == priority) {
      j = skipExpression(codes, texts, j + 1, priority - 1);
      // A unary operator in binary position is rejected here, as the default case does in
      // parseExpression.
      if ((code & 0x00f00000) == 0x200000) {
        throw new AsmException("Invalid Formula");
      }
    }

    return j;
  }

  /**
   * Parses a number string with auto-detection of base from suffix or prefix.
   * Handles Intel suffixes (H, O, Q, B, D), C-style prefixes (0x, 0b, 0o),
   * and Motorola-style prefixes ($, @, %).
   */
  private static final int parseNumber(String value) throws AsmException {
    // Tests are ordered: the 'H' suffix wins over the "0X" prefix, so "0X1H" is read as Intel hex
    // and fails at 'X'. "0X" is tested before the 'B' and 'D' suffixes, so "0X1B" is 0x1B (27),
    // while "11B" is binary 3.
    int base;
    int mul;
    String digits;
    int len = value.length();
    char first = value.charAt(0);

    if ("0123456789".indexOf(first) >= 0) {
      if (value.endsWith("H")) { // Intel hexadecimal
        base = 0;
        mul = 16;
        digits = "_0123456789ABCDEF";
        len--;
      }
      else if (value.startsWith("0X")) { // C hexadecimal
        base = 2;
        mul = 16;
        digits = "_0123456789ABCDEF";
      }
      else if (value.endsWith("O")) { // Intel octal
        base = 0;
        mul = 8;
        digits = "_01234567";
        len--;
      }
      else if (value.endsWith("Q")) { // Intel octal
        base = 0;
        mul = 8;
        digits = "_01234567";
        len--;
      }
      else if (value.startsWith("0O")) { // C octal
        base = 2;
        mul = 8;
        digits = "_01234567";
      }
      else if (value.endsWith("B")) { // Intel binary
        base = 0;
        mul = 2;
        digits = "_01";
        len--;
      }
      else if (value.startsWith("0B")) { // C binary
        base = 2;
        mul = 2;
        digits = "_01";
      }
      else if (value.endsWith("D")) { // Intel decimal
        base = 0;
        mul = 10;
        digits = "_0123456789";
        len--;
      }
      else {
        base = 0;
        mul = 10;
        digits = "_0123456789";
      }
    }
    else if (first == '$') { // Motorola hexadecimal
      // base holds the index of the first digit: 0 for suffix and plain forms, 1 after a
      // one-character prefix and 2 after "0X", "0O" or "0B".
      base = 1;
      mul = 16;
      digits = "_0123456789ABCDEF";
    }
    else if (first == '@') { // Motorola octal
      base = 1;
      mul = 8;
      digits = "_01234567";
    }
    else if (first == '%') { // Motorola binary
      base = 1;
      mul = 2;
      digits = "_01";
    }
    else {
      throw new AsmException("Bad Number Format");
    }

    // Each digit's value is its index minus one in the digit string. Index 0 is '_', which is
    // skipped as a separator; for example, "1F_00H" gives 0x1F00.
    int result = 0;
    while (base < len) {
      int digit = digits.indexOf(value.charAt(base));
      if (digit == -1) {
        throw new AsmException("Bad Number Format");
      }
      if (digit != 0) {
        result = result * mul + (digit - 1);
      }
      base++;
    }

    // Overflow in the loop leaves the low bits intact, so "$123456" gives 0x3456.
    return result & 0xffff;
  }

  /**
   * Checks if the string is a number in the range 0x80-0xFF.
   */
  static final boolean isHighByteValue(String expr, int offset, int endOffset) {
    // Starts at 127 so that text that fails to parse reports false; "0FFH" (255) is true and
    // "100H" (256) is false.
    int value = 127;
    try {
      value = parseNumber(expr.toUpperCase());
    } catch (AsmException e) {
    }
    return value >= 128 && value <= 255;
  }

}
