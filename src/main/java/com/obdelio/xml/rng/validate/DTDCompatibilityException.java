/*
 * Gathers errors, each with a source location and a message, into one exception whose message
 * lists them one per line. addError grows the array by one per call, and Error renders its
 * location before the text.
 */
package com.obdelio.xml.rng.validate;

class DTDCompatibilityException extends TranslatorException {
    /**
     * Starts empty so getErrors and getErrorCount work before any add; getErrors hands out this
     * array itself.
     */
    private Error[] errors = new Error[0];

    public DTDCompatibilityException() {}

    public void addError(Error error) {
        // Copies into a new array one element longer, so the order of addition is kept and each
        // add costs a full copy.
        Error[] errors2 = new Error[errors.length+1];

        if (errors.length > 0) {
            System.arraycopy(errors, 0, errors2, 0, errors.length);
        }
        errors2[errors.length] = error;

        errors = errors2;
    }

    public Error[] getErrors() {
        return errors;
    }

    public int getErrorCount() {
        return errors.length;
    }

    public String getMessage() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < errors.length; ++i) {
            if (i > 0) {
                buffer.append('\n');
            }
            errors[i].toString(buffer);
        }

        return buffer.toString();
    }

    public static final class Error {
        public String systemId;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Error(String systemId, int lineNumber, int columnNumber,
                     String message) {
            this.systemId = systemId;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            toString(buffer);
            return buffer.toString();
        }

        public void toString(StringBuffer buffer) {
            if (systemId != null) {
                buffer.append(systemId);
                buffer.append(":E");
                if (lineNumber > 0) {
                    buffer.append(':');
                    buffer.append(lineNumber);
                    if (columnNumber > 0) {
                        buffer.append(':');
                        buffer.append(columnNumber);
                    }
                }
                buffer.append(": ");
            }
            buffer.append(message);
        }
    }
}
