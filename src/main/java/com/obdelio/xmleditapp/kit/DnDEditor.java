/*
 * Overrides createStyledDocumentPane so this Editor's styled pane is a DnDDocumentPane, inheriting
 * everything else from Editor.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;

public class DnDEditor extends Editor {
    public DnDEditor(App application)
    {
        super(application);
    }

    protected StyledDocumentPane createStyledDocumentPane()
    {
        return new DnDDocumentPane();
    }
}
