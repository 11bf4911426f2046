package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A GUI component providing a tabbed interface for entering and editing an XPath selector.
 * One tab provides a simple form. The other tab provides a text field for
 * entering and editing a selector as an arbitrary XPath expression.
 */
public class XPathSearchForm extends JPanel
{
	private JTabbedPane tabs = new JTabbedPane();
	private SimpleXSearchForm simpleForm;
	private AdvancedXSearchForm advancedForm;

	/**
	 * Creates a new XPathSearchForm object.
	 */
	public XPathSearchForm()
	{
		this(null);
	}

	/**
	 * Creates a new XPathSearchForm object.
	 * 
	 * @param expression an XPath expression, shown in a hint below the tabs;
	 *   may be <code>null</code>.
	 */
	public XPathSearchForm(String expression)
	{
		super(new BorderLayout(0, 10));
		add(tabs, BorderLayout.CENTER);

		// The hint goes below the tabs, and only when an expression is given.
		if(expression != null)
			add(new HintLabel(Msg.msg("XSF.repeatSearchHelp", expression)), 
				BorderLayout.SOUTH);

		// isSimpleTabSelected and the mnemonic indexes 0 and 1 depend on this add order: simple
		// tab first, advanced tab second.
		simpleForm = new SimpleXSearchForm();
		String s = Msg.msg("XSF.simple");
		tabs.addTab(DialogUtil.buttonLabel(s), simpleForm);
		DialogUtil.setDisplayedMnemonic(tabs, 0, s);
		
		advancedForm = new AdvancedXSearchForm();
		s = Msg.msg("XSF.advanced");
		tabs.addTab(DialogUtil.buttonLabel(s), advancedForm);
		DialogUtil.setDisplayedMnemonic(tabs, 1, s);
	}

	/**
	 * Registers l on both forms so that either tab can fire it. On the advanced form it goes only
	 * on the expression field.
	 */
	public void addActionListener(ActionListener l)
	{
		simpleForm.addActionListener(l);
		advancedForm.getExpressionField().addActionListener(l);
	}

	public void removeActionListener(ActionListener l)
	{
		simpleForm.removeActionListener(l);
		advancedForm.getExpressionField().removeActionListener(l);
	}

	/**
	 * Both forms get the same command, so a listener cannot tell from the command which tab fired.
	 */
	public void setActionCommand(String actionCommand)
	{
		simpleForm.setActionCommand(actionCommand);
		advancedForm.getExpressionField().setActionCommand(actionCommand);
	}

	/**
	 * True when tab index 0, the first tab added, is selected.
	 */
	public boolean isSimpleTabSelected()
	{
		return (tabs.getSelectedIndex() == 0);
	}

	/**
	 * Returns the simple form.
	 */
	public SimpleXSearchForm getSimpleXSearchForm()
	{
		return simpleForm;
	}

	/**
	 * Returns the advanced form.
	 */
	public AdvancedXSearchForm getAdvancedXSearchForm()
	{
		return advancedForm;
	}

	/**
	 * Only the selected tab's form is read. Whatever is entered in the other tab is ignored.
	 */
	public XSearchFormInfo getInfo(NamespacePrefixMap prefixMap,
		boolean acceptUnknownPrefix)
	{
		XSearchFormInfo info;

		if(isSimpleTabSelected())
			info = simpleForm.getInfo(prefixMap, acceptUnknownPrefix);
		else
			info = advancedForm.getInfo(prefixMap, acceptUnknownPrefix);

		return info;
	}
}
