package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Shared names and namespaces. FUNC_PREFIX and CELL_PREFIX are the prefixes used in translated
 * expressions, for example "$xxecell:c.0".
 */
public interface Constants {
    /**
     * Property available on a Java table object. Possible values are one of:
     * <ul>
     * <li>null: Just a table in a spreadsheet.
     * <li>"header": Header of a spreadsheet.
     * <li>"footer": Footer of a spreadsheet.
     * <li>"data": Spreadsheet body. A single spreadsheet table includes multiple
     * "data" elements if it contains a "for-each" column.
     * </ul>
     */
    public static final Name SPREADSHEET_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "spreadsheet");

    public static final Name FORMULA_FUNCTIONS_PROPERTY = Name.get(
        com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "formulaFunctions");

    public static final String FORMULA_PI_TARGET = "xxe-formula";

    public final static String FUNC_PREFIX = "xxefunc";

    /**
     * Prefix of cell references of the form "xxecell:c.0".
     */
    public final static String CELL_PREFIX = "xxecell";

    public static final Namespace FUNC_NAMESPACE =
        Namespace.get("http://vendor.example/xmleditor/namespace/formula/func");

    public static final Namespace CELL_NAMESPACE =
        Namespace.get("http://vendor.example/xmleditor/namespace/formula/cell");

}
