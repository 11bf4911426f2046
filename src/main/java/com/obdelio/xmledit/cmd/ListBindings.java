/*
 * Shows the view's bindings in an information dialog, as an HTML table with one row per binding
 * giving the user input, the command name and the parameter. The rows come from
 * Commands.getDescriptions, and every piece of text is XML-escaped before it is written into the
 * markup. The command needs an open document, and its result is always null.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Dimension;

import javax.swing.JOptionPane;

/**
 * Displays bindings: a list of user input, command name and command parameter 
 * tuples.
 */
public class ListBindings extends RecordableCommand
{
    public ListBindings() {
    }

    public boolean prepare(DocumentView source, String parameter,
                           int requestX, int requestY)
    {
	return (source.getDocument() != null);
    }

    protected Object doExecute(DocumentView source, String parameter,
			       int requestX, int requestY)
    {
        final StringBuilder sb = new StringBuilder();
	sb.append("<html><body><table border='1' cellspacing='0'>\n");

	sb.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
	    XMLText.escapeXML(Msg.msg("LB.userInput")) + "</th>\n");
	sb.append("<th nowrap='nowrap'>" +
	    XMLText.escapeXML(Msg.msg("LB.command")) + "</th>\n");
	sb.append("<th nowrap='nowrap'>" +
	    XMLText.escapeXML(Msg.msg("LB.parameter")) + "</th></tr>\n");

	// Each row is read as a tuple in which index 0 is the user input, 1 the command name and 2 the
	// parameter.
	String[][] rows = Commands.getDescriptions(source.getBindings());

	for (int r = 0; r < rows.length; ++r) {
	    String[] tuple = rows[r];

	    sb.append("<tr><td nowrap='nowrap'>");
	    XMLText.escapeXML(tuple[0], sb);
	    sb.append("</td><td nowrap='nowrap'>");
	    XMLText.escapeXML(tuple[1], sb);
	    sb.append("</td><td nowrap='nowrap'>");

	    // Assumes getDescriptions returns at least three non-null strings per row; an empty
	    // parameter cell gets &nbsp; so the cell still draws its border.
	    if (tuple[2].length() == 0) {
		sb.append("&nbsp;");
	    } else {
		XMLText.escapeXML(tuple[2], sb);
	    }

	    sb.append("</td></tr>\n");
	}

	sb.append("</table></body></html>\n");
	String html = sb.toString();

        final String title = Msg.msg("LB.bindings");

        // The HTML content area is 650 by 450, scaled by pxDimension.
        Dimension size = DialogUtil.pxDimension(650, 450);
        Object[] msg = Alert.createHTMLContent(title, html,
                                               size.width, size.height);

	// Remove trailing ':' from title string.
	String t = title;
	if (t.endsWith(":")) {
	    t = t.substring(0, t.length() - 1);
	}

        // The icon is loaded on first use and kept in a static field for later calls.
        if (icon == null) {
            icon = new IconResource(ListBindings.class, "binding.png");
        }

        JOptionPane.showMessageDialog(
            DialogUtil.getDialogAnchor(source.getPanel()), msg, t,
                                      JOptionPane.INFORMATION_MESSAGE,
                                      icon);
	// A null result means Execute shows no status message after running this command.
	return null;
    }

    private static IconResource icon;
}
