/*
 * Parses and prints one end of a spreadsheet cell reference: a cell such as 'A1' or '$B$2', a
 * whole column such as 'C', a whole row such as '3', or the bracket form '$[row,col]', whose
 * numbers may be absolute or signed offsets. Row and column each carry their own Type, and
 * UNSPECIFIED marks the missing half of a whole-row or whole-column reference. fromString builds
 * instances through the public constructor, whose check() turns invalid combinations into a null
 * parse result. toString renders either a spreadsheet-style label or the bracket form, optionally
 * resolved against an absolute base cell, and converts column letters with numberToLabel and
 * labelToNumber.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

/*package*/ final class CellRef {
    /**
     * ABSOLUTE is a fixed 1-based number written with '$' or as a bare bracket number. RELATIVE is
     * a 1-based number written without '$', which becomes a difference from the base in bracket
     * output. OFFSET is a signed distance from a base. UNSPECIFIED means that coordinate is
     * absent.
     */
    public static enum Type {
        UNSPECIFIED,
        ABSOLUTE,
        RELATIVE,
        OFFSET
    }

    /**
     * 1-based for ABSOLUTE and RELATIVE, a signed distance that may be zero or negative for
     * OFFSET, and ignored by equals when the matching type is UNSPECIFIED.
     */
    public int row;
    public int column;

    public Type rowType;
    public Type columnType;

    /**
     * Returns null rather than throwing for any text that cannot be parsed or that the constructor
     * rejects.
     */
    public static CellRef fromString(String s) {
        int row = 0;
        int col = 0;
        Type rowType = Type.UNSPECIFIED;
        Type colType = Type.UNSPECIFIED;

        // Extended reference.

        if (s.startsWith("$[")) {
            // In the bracket form, either part between '$[' and ']' may be empty to leave that
            // coordinate UNSPECIFIED; for example, '$[,3]' is all of column 3.
            if (!s.endsWith("]")) {
                return null;
            }

            // Only the first comma splits the text, so a second comma stays in the column text and
            // makes parseInt fail, giving null.
            int i = s.indexOf(',');
            if (i < 0) {
                return null;
            }

            String row_s = s.substring(2, i);
            String col_s = s.substring(i+1, s.length()-1);

            if (row_s.length() > 0) {
                // A leading '+' or '-' marks an offset. The '+' is removed, but the '-' is kept so
                // that parseInt yields a negative value: '-2' gives row -2 as OFFSET, while '4'
                // gives row 4 as ABSOLUTE.
                switch (row_s.charAt(0)) {
                case '+':
                    row_s = row_s.substring(1); // Skip '+'.
                    // Fall through.
                case '-':
                    rowType = Type.OFFSET;
                    break;

                default:
                    rowType = Type.ABSOLUTE;
                    break;
                }

                try {
                    row = Integer.parseInt(row_s);
                } catch (NumberFormatException e) {
                    return null;
                }
                // A bare '0' cannot be an absolute row, so it is taken as a zero offset, the same
                // as '+0' or '-0'.
                if (row == 0) {
                    rowType = Type.OFFSET; // '+0'.
                }
            }

            if (col_s.length() > 0) {
                switch (col_s.charAt(0)) {
                case '+':
                    col_s = col_s.substring(1); // Skip '+'.
                    // Fall through.
                case '-':
                    colType = Type.OFFSET;
                    break;

                default:
                    colType = Type.ABSOLUTE;
                    break;
                }

                try {
                    col = Integer.parseInt(col_s);
                } catch (NumberFormatException e) {
                    return null;
                }
                // Uses the same zero rule as rows, so '$[2,0]' means a column offset of 0 next to
                // absolute row 2.
                if (col == 0) {
                    colType = Type.OFFSET;
                }
            }
        }

        // Compact reference.

        else {
            // In the compact form anything from the first ':' on is dropped, so 'A1:B2' parses as
            // 'A1' alone.
            int i = s.indexOf(':');
            if (i >= 0) {
                s = s.substring(0, i);
            }

            // 'A1' is valid but not 'A1x'!
            // Invalid characters are detected by trying to parse the number
            // portion of a reference.

            s = s.toUpperCase();
            int len = s.length();
            i = 0; // Index in 's'.

            // A '$' before the letters makes the column absolute. If no letters follow, the flag
            // carries over to the row, so '$3' is an absolute whole row.
            boolean dollar = false;
            if (i < len && s.charAt(i) == '$') {
                ++i; // Skip '$'.
                dollar = true;
            }

            int start = i; // Index of label (except '$') in 's'.
            while (i < len) {
                char c = s.charAt(i);
                if (c >= 'A' && c <= 'Z') {
                    ++i;
                } else {
                    break;
                }
            }
            // Letters make up the column label; for example, 'AB' is column 28 (1*26 + 2). A '$'
            // right after them then marks the row absolute, as in 'B$2'.
            if (i > start) {
                String label = s.substring(start, i); // 'AB' etc.
                col = labelToNumber(label);
                colType = dollar ? Type.ABSOLUTE : Type.RELATIVE;

                dollar = false;
                if (i < len && s.charAt(i) == '$') {
                    ++i; // Skip '$'.
                    dollar = true;
                }
            }

            // The rest must parse as a positive integer. A parse failure becomes -1 so that one
            // test rejects both 'A1x' and 'A0'.
            if (i < len) {
                String row_s = s.substring(i); // '1', '2' etc.
                try {
                    row = Integer.parseInt(row_s);
                } catch (NumberFormatException e) {
                    row = -1;
                }
                if (row <= 0) {
                    return null;
                }
                rowType = dollar ? Type.ABSOLUTE : Type.RELATIVE;
            }
        }

        // Both forms end here. Text with neither coordinate, such as '', '$' or '$[,]', fails
        // check() in the constructor and yields null.
        try {
            return new CellRef(row, rowType, col, colType);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private CellRef() {
    }

    /**
     * Each instance built here is validated at once, so a bad combination throws
     * IllegalArgumentException from the constructor.
     */
    public CellRef(int row, Type rowType, int column, Type columnType) {
        this.row = row;
        this.rowType = rowType;

        this.column = column;
        this.columnType = columnType;

        check();
    }

    /**
     * Every reference must have at least one coordinate specified, must not pair RELATIVE with
     * OFFSET, and needs ABSOLUTE or RELATIVE numbers of at least 1, while OFFSET values may be any
     * int. toString runs it again because the public fields can be reassigned after construction.
     */
    private void check()
        throws IllegalArgumentException {

        if (rowType == Type.UNSPECIFIED && columnType == Type.UNSPECIFIED) {
            throw new IllegalArgumentException(
                "both row and column types are unspecified");
        }

        if ((rowType == Type.RELATIVE && columnType == Type.OFFSET) ||
            (rowType == Type.OFFSET && columnType == Type.RELATIVE)) {

            throw new IllegalArgumentException(
                "cannot mix RELATIVE and OFFSET types");
        }

        if (row <= 0 && (rowType == Type.ABSOLUTE || rowType == Type.RELATIVE)) {
            throw new IllegalArgumentException(
                "invalid row number " + row);
        }
        if (column <= 0 && (columnType == Type.ABSOLUTE || columnType == Type.RELATIVE)) {
            throw new IllegalArgumentException(
                "invalid column number " + column);
        }
    }

    /**
     * Returns true if both the row and column of this cell reference are
     * absolute. In other words, if this cell reference is equivalent to
     * "$A$1" or "$[1,1]" or "$1:$1" or "$A:$A" etc.
     */
    public boolean isAbsolute() {
        // UNSPECIFIED counts as absolute here, so the whole column '$A' is absolute while 'A' is
        // not.
        return ((rowType == Type.ABSOLUTE || rowType == Type.UNSPECIFIED) &&
                (columnType == Type.ABSOLUTE || columnType == Type.UNSPECIFIED));
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof CellRef)) {
            return false;
        }

        CellRef ref = (CellRef) o;
        // Numbers are compared only for specified coordinates, so two whole-column references to
        // the same column are equal whatever their row fields hold.
        return (rowType == ref.rowType && columnType == ref.columnType &&
                (row == ref.row || (rowType == Type.UNSPECIFIED && ref.rowType == Type.UNSPECIFIED)) &&
                (column == ref.column || (columnType == Type.UNSPECIFIED && ref.columnType == Type.UNSPECIFIED)));
    }

    /**
     * Returns this cell reference as a normalized string (the same string
     * which results from calling {@link #toString(boolean, CellRef, boolean)
     * toString(true, null, false)}).
     */
    @Override public String toString() {
        return toString(true, null, false);
    }

    /**
     * Returns this cell reference as a string.
     *
     * @param compact whether to generate an equivalent compact reference.
     * For example, "A1" instead of "A1:A1".
     * @param base can be null. If null, all RELATIVE and OFFSET types are used
     * "as is". If specified, indicates that the returned string should be
     * made relative to the cell reference specified by this argument. In this
     * case, <b>base</b> must be absolute.
     * @param pretty if true, then generate a reference typical of a spreadsheet:
     * "$A$1" instead of "$[1,1]", "A1" instead of "$[,1]", etc.
     */
    public String toString(boolean pretty, CellRef base, boolean compact) {
        StringBuilder buf = new StringBuilder();
        toString(pretty, base, compact, buf);
        return buf.toString();
    }

    /**
     * Appends to buf instead of returning. Throws IllegalArgumentException if this reference or
     * the base fails check(), or if the base is not ABSOLUTE in both coordinates.
     */
    public void toString(
        boolean pretty, CellRef base, boolean compact, StringBuilder buf) {

        check();

        if (base != null) {
            base.check();
            if (base.rowType != Type.ABSOLUTE ||
                base.columnType != Type.ABSOLUTE) {

                throw new IllegalArgumentException("base must be ABSOLUTE");
            }
        }

        // For a whole column, compact output prints one label such as '$A', while non-compact
        // output repeats it as a range such as '$A:$A'.
        if (rowType == Type.UNSPECIFIED) {
            switch (columnType) {
            case ABSOLUTE:
                {
                    if (pretty) {
                        String label = numberToLabel(column);
                        buf.append('$');
                        buf.append(label);
                        if (!compact) {
                            buf.append(':');
                            buf.append('$');
                            buf.append(label);
                        }
                    } else {
                        buf.append("$[,");
                        buf.append(column);
                        buf.append(']');
                    }
                }
                break;

            case RELATIVE:
                {
                    // A RELATIVE column becomes a signed distance from the base only in bracket
                    // output; for example, column 5 with base column 2 gives '$[,+3]'. Otherwise
                    // the plain label is printed, whether or not there is a base.
                    if (!pretty && base != null) {
                        int col = column - base.column;
                        buf.append("$[,");
                        if (col >= 0) {
                            buf.append('+');
                        }
                        buf.append(col);
                        buf.append(']');
                    } else {
                        String label = numberToLabel(column);
                        buf.append(label);
                        if (!compact) {
                            buf.append(':');
                            buf.append(label);
                        }
                    }
                }
                break;

            case OFFSET:
                {
                    boolean done = false;

                    // An OFFSET column becomes a label only when pretty output and a base give a
                    // column of at least 1; for example, offset -1 from base column 3 gives 'B'.
                    // Otherwise it stays as '$[,-1]'.
                    if (pretty && base != null) {
                        int col = base.column + column;
                        if (col >= 1) {
                            String label = numberToLabel(col);
                            buf.append(label);
                            if (!compact) {
                                buf.append(':');
                                buf.append(label);
                            }
                            done = true;
                        }
                    }

                    if (!done) {
                        buf.append("$[,");
                        if (column >= 0) {
                            buf.append('+');
                        }
                        buf.append(column);
                        buf.append(']');
                    }
                }
                break;

            default:
                break;
            }
        } else if (columnType == Type.UNSPECIFIED) {
            // Whole rows mirror the column case, with row numbers in place of labels, giving for
            // example '$3:$3' or '$[3,]'.
            switch (rowType) {
            case ABSOLUTE:
                {
                    if (pretty) {
                        buf.append('$');
                        buf.append(row);
                        if (!compact) {
                            buf.append(':');
                            buf.append('$');
                            buf.append(row);
                        }
                    } else {
                        buf.append("$[");
                        buf.append(row);
                        buf.append(",]");
                    }
                }
                break;

            case RELATIVE:
                {
                    if (!pretty && base != null) {
                        int rw = row - base.row;
                        buf.append("$[");
                        if (rw >= 0) {
                            buf.append('+');
                        }
                        buf.append(rw);
                        buf.append(",]");
                    } else {
                        buf.append(row);
                        if (!compact) {
                            buf.append(':');
                            buf.append(row);
                        }
                    }
                }
                break;

            case OFFSET:
                {
                    boolean done = false;

                    // As with columns, an offset row that resolves below 1 falls back to the
                    // bracket form; for example, offset -5 from base row 2 gives '$[-5,]'.
                    if (pretty && base != null) {
                        int rw = base.row + row;
                        if (rw >= 1) {
                            buf.append(rw);
                            if (!compact) {
                                buf.append(':');
                                buf.append(rw);
                            }
                            done = true;
                        }
                    }

                    if (!done) {
                        buf.append("$[");
                        if (row >= 0) {
                            buf.append('+');
                        }
                        buf.append(row);
                        buf.append(",]");
                    }
                }
                break;

            default:
                break;
            }
        } else {
            // For a single cell, an OFFSET cannot be shown as a label without a base and a
            // RELATIVE cannot be shown as a distance without one, so the requested style is
            // switched in those cases. The compact flag plays no part in this branch.
            if (pretty &&
                (rowType == Type.OFFSET || columnType == Type.OFFSET) &&
                base == null) { // Cannot build "real" reference.

                pretty = false;
            } else if (!pretty &&
                (rowType == Type.RELATIVE || columnType == Type.RELATIVE) &&
                base == null) { // Cannot build $[..] reference.

                pretty = true;
            }

            boolean done = false;
            if (pretty) {
                // First try to generate a true, Excel-like reference.

                int actualRow = (rowType == Type.OFFSET ? (base.row + row) : row);
                int actualColumn = (columnType == Type.OFFSET ? (base.column + column) : column);

                // For example, RELATIVE row 3 with ABSOLUTE column 2 gives '$B3'. A resolved
                // position below 1 leaves done false and falls through to the bracket form.
                if (actualColumn >= 1 && actualRow >= 1) {
                    if (columnType == Type.ABSOLUTE) {
                        buf.append('$');
                    }
                    buf.append(numberToLabel(actualColumn));

                    if (rowType == Type.ABSOLUTE) {
                        buf.append('$');
                    }
                    buf.append(actualRow);

                    done = true;
                }
            }

            // With base row 1 and column 2, RELATIVE row 3 and RELATIVE column 2 give '$[+2,+0]',
            // while ABSOLUTE row 3 and column 2 give '$[3,2]'. base is non-null whenever a
            // RELATIVE value is subtracted here: a missing base forces pretty output above, and
            // that always succeeds for RELATIVE numbers, which are at least 1.
            if (!done) {
                // Generate "$[+x,+y]" reference but omit '+' for ABSOLUTE.

                int rwVal = (rowType == Type.RELATIVE ? (row - base.row) : row);
                int colVal = (columnType == Type.RELATIVE ? (column - base.column) : column);

                buf.append("$[");
                if (rowType != Type.ABSOLUTE && rwVal >= 0) {
                    buf.append('+');
                }
                buf.append(rwVal);

                buf.append(',');
                if (columnType != Type.ABSOLUTE && colVal >= 0) {
                    buf.append('+');
                }
                buf.append(colVal);

                buf.append(']');
            }
        }
    }

    /**
     * Given a column number, returns the corresponding column label. Column
     * numbering starts with 1. For example:
     * <ul>
     * <li> 1 -> "A"
     * <li> 26 -> "Z"
     * <li> 27 -> "AA"
     * <li> 256 -> "IV"
     * </ul>
     * Column labels are case insensitive but uppercase is the preferred way.
     *
     * @see #labelToNumber
     */
    public static String numberToLabel(int column) {
        StringBuilder buf = new StringBuilder();

        // Uses base 26 with no zero digit: subtracting 1 before each step makes 'A' act as 1. For
        // 28, 27 % 26 = 1 gives 'B' and 27 / 26 = 1, then 0 gives 'A', so the result is 'AB'.
        // Values below 1 give an empty string.
        while (column > 0) {
            --column;
            // 0 -> 'A'.
            char c = (char) ('A' + (column % 26));
            buf.insert(0, c);
            column = column / 26;
        }

        return buf.toString();
    }

    /**
     * Given a column label, returns the corresponding column number. Column
     * numbering starts with 1. For example:
     * <ul>
     * <li> "A" -> 1
     * <li> "Z" -> 26
     * <li> "AA" -> 27
     * <li> "IV" -> 256
     * </ul>
     * Column labels are case insensitive but uppercase is the preferred way.
     *
     * @see #numberToLabel
     */
    public static int labelToNumber(String label) {
        int column = 0;
        // Each character counts as c - 'A' + 1, so uppercase letters map to 1..26 after the
        // running total shifts one place; fromString uppercases text before calling this.
        for (int i = 0, len = label.length(); i < len; ++i) {
            char c = label.charAt(i);
            column = column * 26 + (c - 'A' + 1);
        }

        return column;
    }
}
