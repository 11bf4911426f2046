package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.xmlutil.Namespace;

public interface SpreadsheetConstants
{
    // Name of Document property.
    String SPREADSHEET_PROPERTY =
        "com.obdelio.xmleditapp.spreadsheet.SPREADSHEET";

    // Name of Document property.
    String FORMULA_FUNCTIONS_PROPERTY =
        "com.obdelio.xmleditapp.spreadsheet.FORMULA_FUNCTIONS";

    // Target of formula processing instructions.
    String FORMULA_PI_TARGET = "xxe-formula";

    // Functions and cells namespace prefixes.  
    String FUNC_PREFIX = "xxefunc"; 
    /**
     * These prefixes always resolve to the namespaces below, before the document's own prefix
     * mapping is consulted.
     */
    String CELL_PREFIX = "xxecell"; 

    // Functions and cells namespace URIs.  
    Namespace FUNC_NAMESPACE = Namespace.get(
        "http://www.obdelio.com/xmleditor/namespace/formula/func");
    Namespace CELL_NAMESPACE = Namespace.get(
        "http://www.obdelio.com/xmleditor/namespace/formula/cell");
}
