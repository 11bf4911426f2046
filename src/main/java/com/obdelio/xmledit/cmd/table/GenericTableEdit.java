package com.obdelio.xmledit.cmd.table;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Base class for "generic" Table-Edit actions reading their table
 * specification from a system property.
 *
 *<p>The table specification is read from system property
 * <i>commandName</i>.tableSpecification, where <i>commandName</i> is
 * the name of this command.
 *
 *<p>The value of this system property is defined as follows:
 *<ol>
 *<li>Lines starting with a '#' initial character, empty lines and useless
 * white space are ignored.</li>
 *
 *<li>The remaining lines
 *<pre>
 *table=element_table
 *rowGroup=element_tableHead element_tableBody element_tableFoot
 *row=element_tr
 *cell=element_td element_th
 *rowSpan=@rowspan+1
 *columnSpan=@colspan+1
 *</pre>
 *
 * <p>where
 *<code>
 * <p>
 *<i>element_table</i> is the fully-qualified name of the <em>table</em> element<br>
 *<i>element_*</i> specify row-group (head, body or foot), row and cell elements<br>
 *<i>@rowSpan</i> specifies the row-span attribute of element <em>cell</em><br>
 *<i>@colspan</i> specifies the column-span attribute of element <em>cell</em><br>
 *</code>
 *<p><i>element_*</i> fields may consist of a list of several space-separated
 * names. table, row and cell are mandatory, rowGroup, rowSpan and columnSpan
 * may or may not exist.
 *
 * <p>In case of a <i>span</i> field, the presence of a plus character means that
 * we have a delta value (0-based, instead of 1-based).
 *</ol>
 *
 *<p>{@link #prepare(DocumentView, String, int, int) prepare()}
 * initializes this command the first time it is invoked.
 *
 * @see GenericTableSpec#parse
 */
public class GenericTableEdit extends TableEditCommand
{
    /**
     * Set before parsing so a failed specification is reported once, not on every prepare.
     */
    protected boolean initialized;

    public GenericTableEdit() {
        // No factory yet; it is built lazily from the system property on the first prepare.
        super(null);
    }

    // overriding
    public boolean prepare(DocumentView view,
            String op, int x, int y) {
        if (!initialized) {
            initialized = true;

            // Without a registered command name there is no property to read and the command stays
            // disabled.
            String commandId = Commands.getName(this);
            if (commandId != null) {
                String specName = commandId + ".tableSpecification";

                GenericTableSpec tableSpec = GenericTableSpec.parse(specName);
                if (tableSpec == null) {
                    System.err.println("Cannot initialize command '" +
                        commandId + "': " + GenericTableSpec.getLastParseError());
                } else {
                    tableEditorFactory = createTableEditorFactory(tableSpec);
                }
            }
        }

        // Stays false for good if parsing failed, because initialized is never reset.
        return tableEditorFactory == null ?
                false : super.prepare(view, op, x, y);
    }

    // overridable
    protected TableEditorFactory createTableEditorFactory(GenericTableSpec tableSpec) {
        return new GenericTableEditorFactory(tableSpec);
    }

}
