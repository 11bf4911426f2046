/*
 * Builds a GenericTableEditor for a GenericTableSpec and finds the table element around a
 * selection using the spec's table names.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

public class GenericTableEditorFactory extends BaseTableEditorFactory {

    protected GenericTableSpec tableSpec;

    /**
     * Creates a new GenericTableEditorFactory.
     */
    public GenericTableEditorFactory(GenericTableSpec tableSpec) {
        super(new GenericTableEditor(tableSpec));
        this.tableSpec = tableSpec;
    }

    /**
     * Leaves tableSpec unset, so a subclass using this constructor must assign it before
     * findTableBodyElement runs.
     */
    protected GenericTableEditorFactory(TableEditor initialTableEditor) {
        super(initialTableEditor);
    }

    public GenericTableSpec getTableSpec() {
        return tableSpec;
    }

    // overriding
    protected Element findTableBodyElement(Element selectedElement) {
        // Tests the selected element itself first, so with nested tables the innermost enclosing
        // table element is returned.
        for (Element element = selectedElement; element != null;
                element = element.getParentElement()) {

            if (tableSpec.isTableBody(element)) {
                return element;
            }
        }

        return null; // not inside a table
    }
}
