/*
 * Dialog whose form is a SpellCheckPane. The constructors either create a pane or accept one, give
 * it a 3-pixel empty border when it has none, and pass the button flags to initialize. open packs
 * the dialog, places it relative to the anchor, focuses the pane's replacement field and shows it.
 * close cancels the pane before hiding and disposing the dialog; view access is delegated to the
 * pane.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.BorderFactory;

public class SpellCheckDialog 
    extends DialogBase
    implements ToolPosition
{
    private SpellCheckPane spellCheckPane;

    public SpellCheckDialog(Component anchor, String title)
    {
        this(anchor, title, false, new SpellCheckPane(true));
    }
    
    public SpellCheckDialog(Component anchor, String title, boolean hasHelp)
    {
        this(anchor, title, hasHelp, new SpellCheckPane(true));
    }
    
    public SpellCheckDialog(
        Component anchor, String title, boolean hasHelp,
        SpellCheckPane spellCheckPane)
    {
        super(anchor, title, true);
	
	this.spellCheckPane = spellCheckPane;
        // An existing border set by the caller is kept.
        if (spellCheckPane.getBorder() == null) {
            spellCheckPane.setBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }
    
        int buttons = 43;
        if (hasHelp) {
            // hasHelp only ORs in one extra flag bit; the other button flags stay as given.
            buttons |= 0x40;
        }
        
        initialize(anchor, buttons);
    }
    
    @Override
    protected Component createForm() 
    {
	return spellCheckPane;
    }
    
    public SpellCheckPane getSpellCheckPane()
    {
	return spellCheckPane;
    }
    
    public void setDocumentView(DocumentView view)
    {
	spellCheckPane.setDocumentView(view);
    }
    
    public DocumentView getDocumentView() 
    {
	return spellCheckPane.getDocumentView();
    }
    
    public void open(int positionType)
    {
	pack();
        Tool.setRelativeLocation(this, dialogAnchor, positionType);
        // Focus is requested before the dialog becomes visible, so the replacement field is the
        // first target.
        spellCheckPane.getReplacementField().requestFocus();
        setVisible(true);
    }
    
    @Override
    public void close()
    {
	// The pane is cancelled before the dialog is disposed, so an unfinished check is stopped along
	// with the dialog.
	spellCheckPane.cancel();
        setVisible(false);
        dispose();
    }
}
