/*
 * Declares one Name constant per no-namespace CALS table attribute, so that the table code reads
 * and sets attributes through these shared Name objects instead of building names each time.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Attribute names without a namespace, as used by the CALS table markup. COLS is the column count
 * of a tgroup.
 */
interface TableAttributeName {
    /**
     * Interface fields are implicitly public, static and final, so every class of this package
     * that implements or names the interface sees these constants.
     */
    static final Name ALIGN = Name.get(Namespace.NONE, "align");
    static final Name CHAR = Name.get(Namespace.NONE, "char");
    static final Name CHAROFF = Name.get(Namespace.NONE, "charoff");
    static final Name COLNAME = Name.get(Namespace.NONE, "colname");
    static final Name COLNUM = Name.get(Namespace.NONE, "colnum");
    static final Name COLS = Name.get(Namespace.NONE, "cols");
    static final Name COLSEP = Name.get(Namespace.NONE, "colsep");
    static final Name COLWIDTH = Name.get(Namespace.NONE, "colwidth");
    static final Name FRAME = Name.get(Namespace.NONE, "frame");
    static final Name MOREROWS = Name.get(Namespace.NONE, "morerows");
    /**
     * NAMEST and NAMEEND name the first and last columns of a horizontal span; MOREROWS counts the
     * extra rows an entry spans downward.
     */
    static final Name NAMEEND = Name.get(Namespace.NONE, "nameend");
    static final Name NAMEST = Name.get(Namespace.NONE, "namest");
    static final Name ROTATE = Name.get(Namespace.NONE, "rotate");
    static final Name ROWSEP = Name.get(Namespace.NONE, "rowsep");
    static final Name SPANNAME = Name.get(Namespace.NONE, "spanname");
    static final Name VALIGN = Name.get(Namespace.NONE, "valign");
}
