package com.obdelio.xmleditapp.cmd.spreadsheet;

/**
 * A token of a formula, as read by the Parser. Lines and columns are 1-based; the end column is
 * that of the last character of the token.
 */
final class Token
{
    /**
     * One of the token kinds of ParserConstants, or one of the unnamed kinds "(", ")", "!", ",".
     */
    public int kind;

    /**
     * Position of the first character. A two-character token at the start of a line has
     * beginColumn 1 and endColumn 2.
     */
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /**
     * The text of the token as found in the formula.
     */
    public String image;

    /**
     * The token read after this one, or null when it has not been read yet.
     */
    public Token next;
}
