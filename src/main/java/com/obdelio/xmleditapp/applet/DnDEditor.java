/*
 * Editor whose styled document pane is a DnDDocumentPane; Editor1App creates its editors from this
 * class.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;

/**
 * Applet.
 */
public class DnDEditor extends Editor
{
    public DnDEditor(App app)
    {
        super(app);
    }

    protected StyledDocumentPane createStyledDocumentPane()
    {
        return new DnDDocumentPane();
    }
}
