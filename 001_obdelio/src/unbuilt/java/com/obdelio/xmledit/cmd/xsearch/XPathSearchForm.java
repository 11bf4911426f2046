/*
 * Panel holding two tabs, a simple and an advanced search form, with an optional hint under them
 * naming the key that repeats the last search. Listeners and the action command are forwarded to
 * the simple form and to the advanced form's expression field, so pressing Enter in either reaches
 * the same listener. getInfo reads whichever tab is selected.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class XPathSearchForm extends JPanel
{
    public XPathSearchForm()
    {
	this(null); 
    }

    public XPathSearchForm(String hintAgainKey)
    {
	super(DialogUtil.pxBorderLayout(0, 10));

	add(tabs, BorderLayout.CENTER);

	// With a null key, as from the no-argument constructor, no hint line is added.
	if (hintAgainKey != null) {
	    add(new HintLabel(Msg.msg("XSF.searchAgainHint", hintAgainKey)), 
		BorderLayout.SOUTH);
	}

	simpleForm = new SimpleXSearchForm();
	String title = Msg.msg("XSF.simple");
	tabs.addTab(DialogUtil.buttonLabel(title), simpleForm);
	// Tab order matters: isSimpleTabSelected assumes the simple form is at index 0 and the
	// advanced one at index 1.
	DialogUtil.setDisplayedMnemonic(tabs, 0, title);

	advancedForm = new AdvancedXSearchForm();
	title = Msg.msg("XSF.advanced");
	tabs.addTab(DialogUtil.buttonLabel(title), advancedForm);
	DialogUtil.setDisplayedMnemonic(tabs, 1, title);
    }

    public void addActionListener(ActionListener actionListener)
    {
	simpleForm.addActionListener(actionListener);
	advancedForm.getExpressionField().addActionListener(actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
	simpleForm.removeActionListener(actionListener);
	advancedForm.getExpressionField().removeActionListener(actionListener);
    }

    public void setActionCommand(String command)
    {
	simpleForm.setActionCommand(command);
	advancedForm.getExpressionField().setActionCommand(command);
    }

    public boolean isSimpleTabSelected()
    {
	return (tabs.getSelectedIndex() == 0);
    }

    public SimpleXSearchForm getSimpleXSearchForm()
    {
	return simpleForm;
    }

    public AdvancedXSearchForm getAdvancedXSearchForm()
    {
	return advancedForm;
    }

    /**
     * May return null, since it passes on whatever the selected sub-form returns; the dialog's ok
     * then keeps the dialog open.
     */
    public XSearchFormInfo getInfo(NamespacePrefixMap nsPrefixMap)
    {
	XSearchFormInfo result = null;

	if (isSimpleTabSelected()) {
	    result = simpleForm.getInfo(nsPrefixMap);
	} else {
	    result = advancedForm.getInfo(nsPrefixMap);
	}

	return result;
    }

    // Components -------------------------------------------------------------

    private JTabbedPane tabs = new JTabbedPane();
    private SimpleXSearchForm simpleForm;
    private AdvancedXSearchForm advancedForm;
}
