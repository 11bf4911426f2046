package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xmledit.cmd.table.TableEditCommand;

/**
 * The table editing command implementation for HTML tables.
 */
public class HTMLTableEdit extends TableEditCommand {
    /**
     * All HTML-specific behaviour comes from the editor created by this factory.
     */
    public HTMLTableEdit() {
	super(new HTMLTableEditorFactory());
    }
}
