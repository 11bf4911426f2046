package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * An input form where the user can enter the parameters of an
 * XPath search.
 *
 * @see XPathSearch
 * @see SimpleXSearchForm
 * @see AdvancedXSearchForm
 */
public class XPathSearchForm extends JPanel 
{
    private JTabbedPane tabs = new JTabbedPane();
    private SimpleXSearchForm simpleForm;
    private AdvancedXSearchForm advancedForm;

    //---

    /**
     * Default constructor.
     */
    public XPathSearchForm() {
	this(null);
    }

    /**
     * Constructor to be called by XPathSearch.
     *
     * @param binding describes the key binding which can be used to
     * repeat the search. May be null.
     */
    public XPathSearchForm(String binding)
    {
	super(new BorderLayout(0, 10));

	//---

	add(tabs, BorderLayout.CENTER);

	// The hint about repeating the search appears only when a key binding for it exists.
	if (binding != null) {
	    HintLabel hint = new HintLabel(Msg.msg("XSF.searchAgainHint", binding));
	    add(hint, BorderLayout.SOUTH);
	}

	//---
	
	simpleForm = new SimpleXSearchForm();
	String label = Msg.msg("XSF.simple");
	tabs.addTab(DialogUtil.buttonLabel(label), simpleForm);
	// Mnemonic indices must match the order of addTab: 0 is Simple and 1 is Advanced.
	DialogUtil.setDisplayedMnemonic(tabs, 0, label);

	advancedForm = new AdvancedXSearchForm();
	label = Msg.msg("XSF.advanced");
	tabs.addTab(DialogUtil.buttonLabel(label), advancedForm);
	DialogUtil.setDisplayedMnemonic(tabs, 1, label);
    }

    //---

    /**
     * Adds listener l to the Simple tab and to the expression field
     * of the Advanced tab.
     */
    public void addActionListener(ActionListener l) {
	simpleForm.addActionListener(l);
	// In the Advanced tab only the expression field fires actions, so Enter elsewhere in that tab
	// does not submit.
	advancedForm.getExpressionField().addActionListener(l);
    }

    /**
     * Removes listener l from the Simple tab and from the expression
     * field of the Advanced tab.
     */
    public void removeActionListener(ActionListener l) {
	simpleForm.removeActionListener(l);
	advancedForm.getExpressionField().removeActionListener(l);
    }

    /**
     * Sets action command cmd on the Simple tab and on the expression
     * field of the Advanced tab.
     */
    public void setActionCommand(String cmd) {
	simpleForm.setActionCommand(cmd);	
	advancedForm.getExpressionField().setActionCommand(cmd);
    }

    //---

    /**
     * Is Simple tab selected?
     *
     * @return true if Simple tab selected, false if Advanced tab
     * selected.
     */
    public boolean isSimpleTabSelected() {
	// This relies on the Simple tab being added first, at index 0.
	return (tabs.getSelectedIndex() == 0);
    }

    /**
     * Returns the Simple tab of this form.
     *
     * @return the SimpleXSearchForm.
     *
     * @see #getAdvancedXSearchForm
     */
    public SimpleXSearchForm getSimpleXSearchForm() {
	return simpleForm;
    }

    /**
     * Returns the Advanced tab of this form.
     *
     * @return the AdvancedXSearchForm.
     *
     * @see #getSimpleXSearchForm
     */
    public AdvancedXSearchForm getAdvancedXSearchForm() {
	return advancedForm;
    }

    //---

    /**
     * Returns the XSearchFormInfo representing the user-specified
     * data of the selected tab of this form.
     *
     * @param nsPrefixMap used to resolve namespace prefix appearing
     * in the specified expression.
     *
     * @return the XSearchFormInfo, or null if an invalid data was
     * specified by the user.
     */
    public XSearchFormInfo getInfo(NamespacePrefixMap nsPrefixMap) {
	// Only the selected tab is read; input in the other tab is ignored.
	XSearchFormInfo info;
	if (isSimpleTabSelected()) {
	    info = simpleForm.getInfo(nsPrefixMap);
	} else {
	    info = advancedForm.getInfo(nsPrefixMap);
	}
	
	return info;
    }
}
