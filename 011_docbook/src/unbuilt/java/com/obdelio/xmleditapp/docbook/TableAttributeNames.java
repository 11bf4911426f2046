/*
 * Declares the no-namespace attribute names of CALS table elements as shared Name constants, so
 * that table code can implement the interface and use ALIGN, COLS and the others by their bare
 * names.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * Interface fields are implicitly public static final, so each Name is looked up once, when the
 * interface is initialized.
 */
interface TableAttributeNames {
	Name ALIGN    = Name.get(Namespace.NONE, "align");
	Name VALIGN   = Name.get(Namespace.NONE, "valign");
	Name MOREROWS = Name.get(Namespace.NONE, "morerows");
	Name SPANNAME = Name.get(Namespace.NONE, "spanname");
	Name NAMEST   = Name.get(Namespace.NONE, "namest");
	Name COLNAME  = Name.get(Namespace.NONE, "colname");
	Name NAMEEND  = Name.get(Namespace.NONE, "nameend");
	Name COLNUM    = Name.get(Namespace.NONE, "colnum");
	Name COLWIDTH  = Name.get(Namespace.NONE, "colwidth");
	Name FRAME    = Name.get(Namespace.NONE, "frame");
	Name COLSEP   = Name.get(Namespace.NONE, "colsep");
	Name ROWSEP   = Name.get(Namespace.NONE, "rowsep");
	Name COLS     = Name.get(Namespace.NONE, "cols");
}
