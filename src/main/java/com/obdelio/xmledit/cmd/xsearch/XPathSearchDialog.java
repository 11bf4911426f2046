/*
 * Shows an XPathSearchForm in a dialog and turns the user's entry into an XSearchFormInfo. getInfo
 * stores the namespace prefix map, focuses the selected tab's input field, shows the dialog and
 * reads result once setVisible(true) returns. ok and cancel set result and hide and dispose the
 * dialog.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.BorderFactory;

/**
 * A dialog box displaying an XPathSearchForm.
 *
 * @see XPathSearch
 */
public class XPathSearchDialog extends DialogBase {
    private XPathSearchForm xpathSearchForm;
    private NamespacePrefixMap nsPrefixMap;
    private XSearchFormInfo result;

    //---

    public XPathSearchDialog(Dialog  owner, String title) {
	this(owner, title, false, new XPathSearchForm());
    }

    public XPathSearchDialog(Dialog  owner, String title, boolean hasHelp) {
	this(owner, title, hasHelp, new XPathSearchForm());
    }

    public XPathSearchDialog(Dialog owner, String title,
			     boolean hasHelp, 
			     XPathSearchForm xpathSearchForm) {
	super(owner, title, true);

	initDialog(owner, hasHelp, xpathSearchForm);
    }

    public XPathSearchDialog(Component anchor, String title) {
	this(anchor, title, false, new XPathSearchForm());
    }

    public XPathSearchDialog(Component anchor, String title, boolean hasHelp) {
	this(anchor, title, hasHelp, new XPathSearchForm());
    }

    public XPathSearchDialog(Component anchor, String title,
			     boolean hasHelp,
			     XPathSearchForm xpathSearchForm) {
	super(anchor, title, true);

	initDialog(anchor, hasHelp, xpathSearchForm);
    }

    /**
     * Shared by both constructor chains so that Dialog and Component owners get the same border,
     * buttons and form.
     */
    private void initDialog(Component anchor, boolean hasHelp, 
			    XPathSearchForm xpathSearchForm) {
	this.xpathSearchForm = xpathSearchForm;

	if (xpathSearchForm.getBorder() == null) {
	    // The form may have a border. It will be used if specified.
	    // Otherwise, some default border is used.
	    
	    xpathSearchForm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	
	// Button flags passed to DialogBase.initialize().
	int buttons = 27;
	// The Help flag is OR-ed onto the base flags, so the other buttons stay either way.
	if (hasHelp) {
	    // Add the "Help" button.
	    buttons |= 0x40;
	}
	
	initialize(anchor, buttons);
    }

    //---

    @Override
    protected Component createForm() {
	return xpathSearchForm;
    }

    public XPathSearchForm getXPathSearchForm() {
	return xpathSearchForm;
    }

    public XSearchFormInfo getInfo(NamespacePrefixMap nsPrefixMap) {	
	// Initialise dialog.

	this.nsPrefixMap = nsPrefixMap;

	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);

	Component tabbedComponent;
	// XPathSearch reuses one form, so a reopened dialog puts focus back on the tab the user last
	// left selected.
	if (xpathSearchForm.isSimpleTabSelected()) {
	    tabbedComponent =
		xpathSearchForm.getSimpleXSearchForm().getElementNameField();
	} else {
	    tabbedComponent =
		xpathSearchForm.getAdvancedXSearchForm().getExpressionField();
	}
	tabbedComponent.requestFocus();

	// Let the user make his/her choice.

	setVisible(true);

	// Retrieve choice.

	return result;
    }

    @Override
    public void ok() {
	// Uses the prefix map that getInfo stored, so getInfo must run first. On null the dialog stays
	// open so the user can correct the entry, and result stays null if they then cancel.
	result = xpathSearchForm.getInfo(nsPrefixMap);
	if (result == null) {
	    // Invalid user-specified data.

	    return;
	}

	setVisible(false);
	dispose();		
    }

    @Override
    public void cancel() {
	// A null result makes getInfo return null, which XPathSearch treats as a cancelled search.
	result = null;

	setVisible(false);
	dispose();	
    }
}
