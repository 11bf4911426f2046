/*
 * Numbers for each token kind of the formula language, the lexical state DEFAULT, and tokenImage,
 * a printable image for each kind indexed by its number.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

/**
 * Token literal values and constants.
 */
public interface ParserConstants {

  int EOF = 0;
  int EOL = 4;
  int COMMENT = 5;
  int EQ = 6;
  int NEQ = 7;
  int LT = 8;
  int GT = 9;
  int LE = 10;
  int GE = 11;
  int CONCAT = 12;
  int PLUS = 13;
  int MINUS = 14;
  int MULT = 15;
  int DIV = 16;
  int PERCENT = 17;
  int POWER = 18;
  int BOOLEAN_LITERAL = 19;
  int NUMBER_LITERAL = 20;
  int FRACTIONAL = 21;
  int EXPONENT = 22;
  int STRING_LITERAL = 23;
  int XPATH_EXPRESSION = 24;
  int CELLS_REFERENCE = 25;
  int R1C1 = 26;
  int C1 = 27;
  int R1 = 28;
  int R1C1_OFFSET = 29;
  int A1 = 30;
  int COL = 31;
  int ROW = 32;
  int ID_REFERENCE = 33;
  int IDENTIFIER = 34;
  int LETTER_UNDERSCORE = 35;
  int DIGIT = 36;

  /**
   * A lexical state rather than a token kind, so sharing the value 0 with EOF is no clash.
   */
  int DEFAULT = 0;

  /**
   * Index 0 is end of input; 1 to 3 are space, tab and form feed, and 37 to 40 are "(", ")", "!"
   * and ","; none of these seven has a named constant above.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\f\"",
    "<EOL>",
    "<COMMENT>",
    "\"=\"",
    "\"<>\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"&\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\"^\"",
    "<BOOLEAN_LITERAL>",
    "<NUMBER_LITERAL>",
    "<FRACTIONAL>",
    "<EXPONENT>",
    "<STRING_LITERAL>",
    "<XPATH_EXPRESSION>",
    "<CELLS_REFERENCE>",
    "<R1C1>",
    "<C1>",
    "<R1>",
    "<R1C1_OFFSET>",
    "<A1>",
    "<COL>",
    "<ROW>",
    "<ID_REFERENCE>",
    "<IDENTIFIER>",
    "<LETTER_UNDERSCORE>",
    "<DIGIT>",
    "\"(\"",
    "\")\"",
    "\"!\"",
    "\",\"",
  };

}
