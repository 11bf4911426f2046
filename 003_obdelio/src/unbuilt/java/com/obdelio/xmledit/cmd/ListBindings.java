/*
 * Shows the key and mouse bindings of a document view in a dialog as an HTML table. The table has
 * one row per binding description, with the user input, the command and its parameter in three
 * columns. Both the column headings and the dialog title come from localized messages.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ListBindings extends RecordableCommand {

    /**
     * The command is available only while the view holds a document.
     */
    public boolean prepare(DocumentView view, String parameter,
			   int mouseX, int mouseY) {
	return view.getDocument() != null;
    }

    protected Object doExecute(DocumentView view, String parameter,
			       int mouseX, int mouseY) {
	StringBuilder sb = new StringBuilder();

	sb.append("<html><body><table border='1' cellspacing='0'>\n");

        // Localized headings are escaped just like the binding text, so markup characters in a
        // translation cannot break the table.
        sb.append("<tr bgcolor='#F0F0F0'>"
                  + "<th nowrap='nowrap'>" + XMLText.escapeXML(Msg.msg("LB.userInput")) + "</th>\n"
                  + "<th nowrap='nowrap'>" + XMLText.escapeXML(Msg.msg("LB.command")) + "</th>\n"
                  + "<th nowrap='nowrap'>" + XMLText.escapeXML(Msg.msg("LB.parameter")) + "</th>"
                  + "</tr>\n");

	String[][] bindings = Commands.getDescriptions(view.getBindings());

	// Each description is read as at least three strings: input, command and parameter.
	for (String[] binding : bindings) {
	    sb.append("<tr><td nowrap='nowrap'>");
	    XMLText.escapeXML(binding[0], sb);
	    sb.append("</td><td nowrap='nowrap'>");
	    XMLText.escapeXML(binding[1], sb);
	    sb.append("</td><td nowrap='nowrap'>");
	    // An empty parameter is written as a non-breaking space so the cell is not left empty.
	    if (binding[2].length() == 0) {
		sb.append("&nbsp;");
	    } else {
		XMLText.escapeXML(binding[2], sb);
	    }
	    sb.append("</td></tr>\n");
	}

	sb.append("</table></body></html>\n");

        String title = Msg.msg("LB.bindings");
	// The untrimmed title, including any trailing colon, is passed along with the HTML content at
	// a size of 700 by 500.
	Object[] content =
	    Alert.createHTMLContent(title,
				    sb.toString(),
				    700, 500);

	// For example a title "Bindings:" becomes "Bindings" in the dialog title bar.
	if (title.endsWith(":")) {
	    title = title.substring(0, title.length() - 1);
	}

	// The icon is loaded from the class's own resources on first use and reused by all later
	// calls.
	if (icon == null) {
	    icon = new ImageIcon
		(ListBindings.class.getResource("binding.png"));
	}

	JOptionPane.showMessageDialog(AWTUtil.getDialogAnchor(view.getPanel()),
				      content, title,
				      JOptionPane.INFORMATION_MESSAGE, icon);

	// Nothing is returned as a result; the dialog is the only effect.
	return null;
    }

    private static ImageIcon icon;
}
