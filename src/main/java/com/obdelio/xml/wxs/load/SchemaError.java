/*
 * Wraps one schema problem as a LoadError tied to the element where it was found; location, line
 * and column all come from that element, and the message can carry the name of the violated
 * constraint.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadError;

import java.net.URL;

public class SchemaError implements LoadError {
    public Element element;
    public String constraint;
    public String message;

    public SchemaError(Element element, String constraint, String message) {
        this.element = element;
        this.constraint = constraint;
        this.message = message;
    }

    /**
     * The element must not be null, since every position getter dereferences it.
     */
    public URL getLocation() {
        return element.getSourceURL();
    }

    public int getLineNumber() {
        // Line and column come from the LINE_COLUMN_PROPERTY property as {line, column}; -1 when it is
        // absent.
        int[] lc = (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        return (lc != null) ? lc[0] : -1;
    }

    public int getColumnNumber() {
        int[] lc = (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        return (lc != null) ? lc[1] : -1;
    }

    public URL getErrorLocation() {
        return getLocation();
    }

    public int getErrorLineNumber() {
        return getLineNumber();
    }

    public int getErrorColumnNumber() {
        return getColumnNumber();
    }

    /**
     * Without a constraint the message is returned as is; otherwise it gets a suffix, so message
     * Bad value with constraint src-redefine.2 becomes Bad value [src-redefine.2].
     */
    public String getErrorMessage() {
        if (constraint == null) {
            return message;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(message);
            sb.append(" [");
            sb.append(constraint);
            sb.append(']');
            return sb.toString();
        }
    }

    public Element getElementInError() {
        return element;
    }

}
