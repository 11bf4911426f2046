package com.obdelio.xmleditapp.cmd.spreadsheet;

/**
 * This exception is thrown when parse errors are encountered.
 * You can explicitly create objects of this exception type by
 * calling the method generateParseException in the generated
 * parser.
 *
 * You can modify this class to customize your error reporting
 * mechanisms so long as you retain the public fields.
 */
public
class ParseException extends Exception
{
    /**
     * This constructor is used by the method "generateParseException"
     * in the generated parser.  Calling this constructor generates
     * a new object of this type with the fields "currentToken",
     * "expectedTokenSequences", and "tokenImage" set.  The boolean
     * flag "specialConstructor" is also set to true to indicate that
     * this constructor was used to create this object.
     * This constructor calls its super class with the empty string
     * to force the "toString" method of parent class "Throwable" to
     * print the error message in the form:
     *     ParseException: <result of getMessage>
     */
    public ParseException(Token currentTokenVal,
        int [][] expectedTokenSequencesVal, String [] tokenImageVal)
    {
        // The empty message matters only for Throwable.toString; getMessage below builds the real
        // text from the three fields.
        super("");
        specialConstructor = true;
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
    }

    /**
     * The following constructors are for use by you for whatever
     * purpose you can think of.  Constructing the exception in this
     * manner makes the exception behave in the normal way - i.e., as
     * documented in the class "Throwable".  The fields "currentToken",
     * "expectedTokenSequences", and "tokenImage" do not contain
     * relevant information.
     */
    public ParseException()
    {
        super();
        specialConstructor = false;
    }

    public ParseException(String message)
    {
        super(message);
        specialConstructor = false;
    }

    /**
     * This variable determines which constructor was used to create
     * this object and thereby affects the semantics of the
     * "getMessage" method (see below).
     */
    protected boolean specialConstructor;

    /**
     * This is the last token that has been consumed successfully.  If
     * this object has been created due to a parse error, the token
     * followng this token will (therefore) be the first error token.
     */
    public Token currentToken;

    /**
     * Each entry in this array is an array of integers.  Each array
     * of integers represents a sequence of tokens (by their ordinal
     * values) that is expected at this point of the parse.
     */
    public int[][] expectedTokenSequences;

    /**
     * This is a reference to the "tokenImage" array of the generated
     * parser within which the parse error occurred.  This array is
     * defined in the generated ...Constants interface.
     */
    public String[] tokenImage;

    /**
     * This method has the standard behavior when this object has been
     * created using the standard construcotrs.  Otherwise, it uses
     * "currentToken", "expectedTokenSequences", and "tokenImage"
     * to construct an appropriate message.
     */
    public String getMessage()
    {
        // Plain constructors leave the token fields null, so the message must come from Throwable
        // or this method would throw on them.
        if (!specialConstructor) {
            return super.getMessage();
        }

        /*
         * The following code create the string from the
         * "expectedTokenSequences".
         */
        String expected = "";
        int i;
        int j;
        int maxSize = 0;

        // Each sequence is listed on its own line, and the longest one sets how many actual tokens
        // are echoed below.
        for (i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }

            for (j = 0; j < expectedTokenSequences[i].length; j++) {
                expected += tokenImage[expectedTokenSequences[i][j]] + " ";
            }

            // A sequence not ending in token 0 (EOF) could go on, so "..." marks that more may
            // follow.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length
                - 1] != 0) {
                expected += "...";
            }

            expected += eol + "    ";
        }

        String result = "Encountered \"";
        Token    tok;
        // currentToken is the last good token; the offending text starts at the token after it.
        tok = currentToken.next;

        // Echo as many tokens as the longest expected sequence, stopping early at EOF, whose image
        // is printed as "<EOF>".
        for (i = 0; i < maxSize; i++) {
            if (i != 0) result += " ";
            if (tok.kind == 0) {
                result += tokenImage[0];
                break;
            }
            result += add_escapes(tok.image);
            tok = tok.next;
        }

        result += "\" at line " + currentToken.next.beginLine + ", column "
            + currentToken.next.beginColumn;
        result += "." + eol;

        if (expectedTokenSequences.length == 1) {
            result += "Was expecting:" + eol + "    ";
        } else {
            result += "Was expecting one of:" + eol + "    ";
        }

	result += expected;

	return result;
    }

    /**
     * The end of line string for this application.
     */
    protected String eol = System.getProperty("line.separator", "\n");

    /** Used to convert raw characters to their escaped version
      * when these raw version cannot be used as part of an ASCII
      * string literal.
      */
    protected String add_escapes(String str)
    {
        StringBuffer    retval = new StringBuffer();
        char ch;

        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i))
            {
                // NUL characters are dropped, not escaped.
                case 0 :
                    continue;
                case '\b' :
                    retval.append("\\b");
                    continue;
                case '\t' :
                    retval.append("\\t");
                    continue;
                case '\n' :
                    retval.append("\\n");
                    continue;
                case '\f' :
                    retval.append("\\f");
                    continue;
                case '\r' :
                    retval.append("\\r");
                    continue;
                case '\"' :
                    retval.append("\\\"");
                    continue;
                case '\'' :
                    retval.append("\\\'");
                    continue;
                case '\\' :
                    retval.append("\\\\");
                    continue;
                default :
                   if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                       String s = "0000" + Integer.toString(ch, 16);
                       retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                    } else {
                        retval.append(ch);
                    }
                    continue;
           }
        }
        return retval.toString();
    }
}
