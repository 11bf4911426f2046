/*
 * Table edit command that uses a CALSTableEditorFactory unless a subclass passes another factory.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xmledit.cmd.table.TableEditCommand;
import com.obdelio.xmledit.cmd.table.TableEditorFactory;

public class CALSTableEdit extends TableEditCommand {
    public CALSTableEdit() {
        this(new CALSTableEditorFactory());
    }

    protected CALSTableEdit(TableEditorFactory factory) {
        super(factory);
    }
}
