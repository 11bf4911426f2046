/*
 * Accumulates schema errors in a growable array during loading and hands them back as one array
 * sorted by position. The append overloads format a message from a key and up to five arguments
 * and attach it to the element behind the given Info.
 */
package com.obdelio.xml.wxs.load;

import java.util.Arrays;
import java.util.Comparator;

public class SchemaErrors {
    public static final SchemaError[] NO_ERRORS = new SchemaError[0];

    /**
     * Orders by line, then column, then message text; errors without a position report -1 and so
     * sort before all positioned ones.
     */
    private static class SchemaErrorCompare implements Comparator {
        public int compare(Object o1, Object o2) {
            SchemaError e1 = (SchemaError) o1;
            SchemaError e2 = (SchemaError) o2;

            int retval;
            int line1;
            int line2;
            int column1;
            int column2;

            if ((retval = (line1 = e1.getLineNumber()) - (line2 = e2.getLineNumber())) == 0) {
                if ((retval = (column1 = e1.getColumnNumber()) - (column2 = e2.getColumnNumber()))
                        == 0) {
                    retval = e1.message.compareTo(e2.message);
                }
            }

            return retval;
        }
    }

    private static SchemaErrorCompare cmp = new SchemaErrorCompare();

    /**
     * Starts with room for ten entries; only the first size slots are filled.
     */
    private SchemaError[] list = new SchemaError[10];
    private int size = 0;

    public SchemaErrors() {
    }

    public void append(Info info, String constraint, String key) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key)));
    }

    public void append(Info info, String constraint, String key, Object arg) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key, arg)));
    }

    public void append(Info info, String constraint, String key, Object arg1, Object arg2) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key, arg1, arg2)));
    }

    public void append(Info info, String constraint, String key, Object arg1, Object arg2, Object arg3) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key, arg1, arg2, arg3)));
    }

    public void append(Info info, String constraint, String key, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key, arg1, arg2, arg3, arg4)));
    }

    public void append(Info info, String constraint, String key, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5) {
        append(new SchemaError(info.peerElement, constraint, Msg.msg(key, arg1, arg2, arg3, arg4,
                arg5)));
    }

    public void append(SchemaError error) {
        // Capacity doubles when full, so the eleventh append grows the array from 10 to 20 and
        // copies the ten existing entries.
        if (size + 1 > list.length) {
            SchemaError[] newList = new SchemaError[2 * list.length];
            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }
            list = newList;
        }

        list[size++] = error;
    }

    /**
     * Returns a sorted copy and leaves the internal order unchanged; Arrays.sort on objects is
     * stable, so errors with equal line, column and message keep their append order. With no
     * errors the shared empty NO_ERRORS array is returned.
     */
    public SchemaError[] toArray() {
        SchemaError[] result;

        if (size > 0) {
            result = new SchemaError[size];
            System.arraycopy(list, 0, result, 0, size);

            Arrays.sort(result, cmp);
        } else {
            result = NO_ERRORS;
        }

        return result;
    }

}
