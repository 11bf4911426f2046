/*
 * Dialog that shows an XPathSearchForm and returns the search information the form collects.
 * getInfo stores the namespace prefix map and the unknown-prefix flag, shows the dialog, and
 * returns result. ok asks the form for its information using those stored values and closes the
 * dialog only when that information is non-null. cancel clears result and closes, so getInfo
 * returns null after a cancel.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

public class XPathSearchDialog extends DialogBase
{
    private XPathSearchForm xpathSearchForm;
    
    /* These private fields are used by getInfo() and ok() */
    private NamespacePrefixMap nsPrefixMap = null;
    private boolean acceptUnknownPrefix = false;
    private XSearchFormInfo result = null;
    
    public XPathSearchDialog(Component dialogAnchor, String title)
    {
        this(dialogAnchor, title, false, new XPathSearchForm());
    }
    
    public XPathSearchDialog(Component dialogAnchor, String title, 
        boolean wantHelp)
    {
        this(dialogAnchor, title, wantHelp, new XPathSearchForm());
    }
    
    public XPathSearchDialog(Component dialogAnchor, String title, 
        boolean wantHelp, XPathSearchForm xpathSearchForm)
    {
        super(dialogAnchor, title, true);
        
        this.xpathSearchForm = xpathSearchForm;
        // Padding is added only when the form has no border, so a caller-supplied form keeps its
        // own border.
        if (xpathSearchForm.getBorder() == null) {
            xpathSearchForm.setBorder(new EmptyBorder(5, 5, 5, 5));
        }
        
        int statusFlags;
        
        statusFlags = 27;
        
        if (wantHelp) {
            statusFlags |= 0x40; // help button
        }
        
        initialize(dialogAnchor, statusFlags);
    }
    
    // ------------------------------------------------------------------------
    // DialogBase
    // ------------------------------------------------------------------------
    
    protected Component createForm()
    {
        return xpathSearchForm;
    }
    
    // ------------------------------------------------------------------------
    
    public XPathSearchForm getXPathSearchForm()
    {
        return xpathSearchForm;
    }

    public XSearchFormInfo getInfo(NamespacePrefixMap nsPrefixMap, 
        boolean acceptUnknownPrefix)
    {
        this.nsPrefixMap = nsPrefixMap;
        this.acceptUnknownPrefix = acceptUnknownPrefix;
        
        // Enter activates the first dialog button, Ok. The dialog is re-packed and positioned
        // relative to the anchor each time it is shown.
        getRootPane().setDefaultButton(dialogButtons[0]); // "Ok"
        pack();
        setLocationRelativeTo(dialogAnchor);
        
        setVisible(true);
        return this.result;
    }
    
    // ------------------------------------------------------------------------
    // ActionListener
    // ------------------------------------------------------------------------
    
    public void ok()
    {
        this.result = xpathSearchForm.getInfo(
            this.nsPrefixMap, this.acceptUnknownPrefix);
        
        // A null form result keeps the dialog open so the user can correct the input; result stays
        // null meanwhile.
        if (this.result == null) {
            // Oops. Not ready for exit.
            return;
        }
        
        setVisible(false);
        dispose();
    }
    
    public void cancel()
    {
        this.result = null;
        setVisible(false);
        dispose();
    }

}
