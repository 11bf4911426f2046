package com.obdelio.xmleditapp.structformat;

/**
 * Thrown by a StructuredFormat when it fails to load or save a document.
 */
public class StructuredFormatException extends Exception {
    private String location;
    private int lineNumber;
    private int columnNumber;
    private String messageWithoutLocation; 

    /**
     * Constructs a StructuredFormatException with the specified detail message.
     *
     * @param messageWithoutLocation the detail message
     */
    public StructuredFormatException(String messageWithoutLocation) {
        // Location, line and column all unknown, so the full message equals
        // messageWithoutLocation.
        this(null, -1, -1, messageWithoutLocation);
    }

    /**
     * Constructs a StructuredFormatException.
     *
     * <p>NOTE: When location is not null this methods prepends some location
     * information to messageWithoutLocation in order to obtain the full
     * exception message. If location is null the full exception message is
     * simply messageWithoutLocation.
     *
     * @param location origin of the exception (eg. a filename)
     * @param messageWithoutLocation the detail message "stripped" of location
     * information
     * @param lineNumber the line number where the exception occurred
     * @param columnNumber the column number where the exception occurred
     */
    public StructuredFormatException(
        String location, int lineNumber, int columnNumber,
        String messageWithoutLocation)
    {
        super(makeMessage(
                  location, lineNumber, columnNumber, messageWithoutLocation));

        this.location = location;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.messageWithoutLocation = messageWithoutLocation;
    }

    private static final String makeMessage(
        String location, int lineNumber, int columnNumber,
        String messageWithoutLocation)
    {
        // A null location yields the bare message, with no prefix and no trailing newline.
        if (location == null) {
            return messageWithoutLocation;
        } else {
            StringBuffer sbuf = new StringBuffer();

            sbuf.append(location);
            sbuf.append(':');

            // A negative line or column leaves its slot empty, so the delimiters stay fixed:
            // location "a.pdf", line 12, column -1 gives "a.pdf:12::" then a newline and the
            // message.
            if (lineNumber >= 0) {
                sbuf.append(lineNumber);
            }
            sbuf.append(':');

            if (columnNumber >= 0) {
                sbuf.append(columnNumber);
            }
            sbuf.append(":\n");

            sbuf.append(messageWithoutLocation);

            return sbuf.toString();
        }
    }

    /**
     * Returns the origin of this exception or null if it is not known.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Returns the line number where the exception occurred or -1 if it is not
     * known.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Returns the column number where the exception occurred or -1 if it is
     * not known.
     */
    public int getColumnNumber() {
        return columnNumber;
    }

    /**
     * Returns the detail message of this exception "stripped" of location
     * information.
     */
    public String getMessageWithoutLocation() {
        return messageWithoutLocation;
    }
}
