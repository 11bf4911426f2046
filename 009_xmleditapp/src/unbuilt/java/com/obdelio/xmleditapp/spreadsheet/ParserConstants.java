package com.obdelio.xmleditapp.spreadsheet;

/**
 * Token literal values and constants.
 */
public
interface ParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int EOL = 4;
  /** RegularExpression Id. */
  int COMMENT = 5;
  /** RegularExpression Id. */
  int EQ = 6;
  /** RegularExpression Id. */
  int NEQ = 7;
  /** RegularExpression Id. */
  int LT = 8;
  /** RegularExpression Id. */
  int GT = 9;
  /** RegularExpression Id. */
  int LE = 10;
  /** RegularExpression Id. */
  int GE = 11;
  /** RegularExpression Id. */
  int CONCAT = 12;
  /** RegularExpression Id. */
  int PLUS = 13;
  /** RegularExpression Id. */
  int MINUS = 14;
  /** RegularExpression Id. */
  int MULT = 15;
  /** RegularExpression Id. */
  int DIV = 16;
  /** RegularExpression Id. */
  int PERCENT = 17;
  /** RegularExpression Id. */
  int POWER = 18;
  /** RegularExpression Id. */
  int BOOLEAN_LITERAL = 19;
  /** RegularExpression Id. */
  int NUMBER_LITERAL = 20;
  /** RegularExpression Id. */
  int FRACTIONAL = 21;
  /** RegularExpression Id. */
  int EXPONENT = 22;
  /** RegularExpression Id. */
  int STRING_LITERAL = 23;
  /** RegularExpression Id. */
  int XPATH_EXPRESSION = 24;
  /** RegularExpression Id. */
  int CELLS_REFERENCE = 25;
  /** RegularExpression Id. */
  int R1C1 = 26;
  /** RegularExpression Id. */
  int C1 = 27;
  /** RegularExpression Id. */
  int R1 = 28;
  /** RegularExpression Id. */
  int R1C1_OFFSET = 29;
  /** RegularExpression Id. */
  int A1 = 30;
  /** RegularExpression Id. */
  int COL = 31;
  /** RegularExpression Id. */
  int ROW = 32;
  /** RegularExpression Id. */
  int ID_REFERENCE = 33;
  /** RegularExpression Id. */
  int IDENTIFIER = 34;
  /** RegularExpression Id. */
  int LETTER_UNDERSCORE = 35;
  /** RegularExpression Id. */
  int DIGIT = 36;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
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
