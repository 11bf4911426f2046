/*
 * Shows the XPath search form in a dialog and hands back what the user entered. The caller builds
 * the dialog, then calls getInfo, which packs and places it, focuses the field of the selected
 * tab, shows it and returns the result that ok or cancel stored. The namespace map given to
 * getInfo is kept in a field so that ok can pass it on to the form when it reads the entry.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.awt.Component;

public class XPathSearchDialog extends DialogBase
{
    public XPathSearchDialog(Component dialogAnchor, String title)
    {
	this(dialogAnchor, title, false, new XPathSearchForm());
    }

    public XPathSearchDialog(Component dialogAnchor, String title,
	boolean dialogHasHelp)
    {
	this(dialogAnchor, title, dialogHasHelp, new XPathSearchForm());
    }

    /**
     * Both shorter constructors end here with a new empty form; passing in an existing form lets a
     * caller reuse it across dialogs.
     */
    public XPathSearchDialog(Component dialogAnchor, String title,
	boolean dialogHasHelp, XPathSearchForm xpathSearchForm)
    {
	super(dialogAnchor, title, true);
	initDialog(dialogAnchor, dialogHasHelp, xpathSearchForm);
    }

    // Public -----------------------------------------------------------------

    public XPathSearchForm getXPathSearchForm()
    {
	return xpathSearchForm;
    }

    public XSearchFormInfo getInfo(NamespacePrefixMap nsPrefixMap)
    {
	this.nsPrefixMap = nsPrefixMap;

	Component focus;

	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
	setLocationRelativeTo(dialogAnchor);

	if (xpathSearchForm.isSimpleTabSelected()) {
	    focus = xpathSearchForm.getSimpleXSearchForm().getElementNameField();
	} else {
	    focus = xpathSearchForm.getAdvancedXSearchForm().getExpressionField();
	}

	// Focus goes to the field of whichever tab is selected, so the cursor lands where the user
	// will type.
	focus.requestFocus();
	setVisible(true);

	return result;
    }

    // Private ----------------------------------------------------------------

    private void initDialog(Component dialogAnchor, boolean dialogHasHelp,
	XPathSearchForm xpathSearchForm)
    {
	this.xpathSearchForm = xpathSearchForm;

	// A border already set on a supplied form is kept; only a borderless form gets padding of 5 on
	// each side.
	if (this.xpathSearchForm.getBorder() == null) {
	    this.xpathSearchForm.setBorder(
		DialogUtil.pxEmptyBorder(5, 5, 5, 5));
	}

	// Button flags passed to DialogBase.initialize.
	int buttons = 27;

	if (dialogHasHelp) {
	    buttons |= 0x40;
	}

	initialize(dialogAnchor, buttons);
    }

    protected Component createForm()
    {
	return xpathSearchForm;
    }

    public void ok()
    {
	result = xpathSearchForm.getInfo(nsPrefixMap);
	// A null result means the entry was not accepted, so the dialog stays open for the user to
	// correct it.
	if (result == null) {
	    return;
	}

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	// Clearing result makes getInfo return null, which the search command treats as no search.
	result = null;

	setVisible(false);
	dispose();
    }

    // Remembered ...

    private XPathSearchForm xpathSearchForm;

    // Set by "getInfo".

    private NamespacePrefixMap nsPrefixMap;
    private XSearchFormInfo result;
}
