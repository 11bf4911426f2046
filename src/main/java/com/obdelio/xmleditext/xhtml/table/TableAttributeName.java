/*
 * Shared attribute names, all in no namespace, which the HTML table classes use to read spans and
 * copy alignment. Interface fields are implicitly public, static and final, so classes in this
 * package use them as constants.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface TableAttributeName {
    static final Name ALIGN = Name.get(Namespace.NONE, "align");
    static final Name BORDER = Name.get(Namespace.NONE, "border");
    static final Name CHAR = Name.get(Namespace.NONE, "char");
    static final Name CHAROFF = Name.get(Namespace.NONE, "charoff");
    static final Name COLSPAN = Name.get(Namespace.NONE, "colspan");
    static final Name ID = Name.get(Namespace.NONE, "id");
    static final Name FRAME = Name.get(Namespace.NONE, "frame");
    static final Name ROWSPAN = Name.get(Namespace.NONE, "rowspan");
    static final Name RULES = Name.get(Namespace.NONE, "rules");
    static final Name SPAN = Name.get(Namespace.NONE, "span");
    static final Name STYLE = Name.get(Namespace.NONE, "style");
    static final Name VALIGN = Name.get(Namespace.NONE, "valign");
    static final Name WIDTH = Name.get(Namespace.NONE, "width");
}
