package com.obdelio.xmledit.cmd;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Lists the current bindings in a HTML table ;-).
 *
 * <p>In a binding file ListBindings looks like this:</p>
 *
 * <pre>
 * &lt;binding>
 *
 *   &lt;keySequence spec="..."/>
 *   &lt;command name="list-bindings"/>
 *
 * &lt;/binding>
 * </pre>
 *
 */
public class ListBindings extends RecordableCommand
{
    /**
     * Loaded on first use and then shared by all instances.
     */
    private static ImageIcon icon = null;

    // Implementation of Command.prepare().
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	return (view.getDocument() != null);
    }

    // Implementation of RecordableCommand.doExecute().
    protected Object doExecute(DocumentView view, String parameter,
			       int x, int y)
    {
	StringBuilder sb = new StringBuilder();

	sb.append("<html><body><table border='1'>\n");
	sb.append("<tr><th nowrap='nowrap'>" + Msg.msg("LB.userInput") + "</th>\n");
	sb.append("<th nowrap='nowrap'>" + Msg.msg("LB.command") + "</th>\n");
	sb.append("<th nowrap='nowrap'>" + Msg.msg("LB.parameter") + "</th></tr>\n");

	// Each row holds user input, command name and parameter. row[2] must be non-null: it is empty
	// when there is no parameter.
	String[][] rows = Commands.getDescriptions(view.getBindings());

	for (int i = 0; i < rows.length; ++i) {
	    String[] row = rows[i];

	    sb.append("<tr><td nowrap='nowrap'>");
	    // Cell text is escaped because it is embedded in HTML; for example, a key shown as "<"
	    // becomes "&lt;".
	    XMLText.escapeXML(row[0], sb);
	    sb.append("</td><td nowrap='nowrap'>");
	    XMLText.escapeXML(row[1], sb);
	    sb.append("</td><td nowrap='nowrap'>");

	    if (row[2].length() == 0) {
		// An empty parameter cell gets a non-breaking space so the cell still renders.
		sb.append("&nbsp;");
	    } else {
		XMLText.escapeXML(row[2], sb);
	    }

	    sb.append("</td></tr>\n");
	}

	sb.append("</table></body></html>\n");

	String title = Msg.msg("LB.bindings");
	Object[] content = Alert.createHTMLContent(title, sb.toString(),
						   650, 450);

	// Only the dialog title loses the trailing colon; for example, "Bindings:" becomes "Bindings".
	// The HTML content keeps the original text.
	if (title.endsWith(":")) { // remove trailing colon
	    title = title.substring(0, title.length() - 1);
	}

	if (icon == null) {
	    // The resource name resolves relative to this class's package.
	    icon = new ImageIcon(ListBindings.class.getResource("binding.png"));
	}

	JOptionPane.showMessageDialog(AWTUtil.getDialogAnchor(view.getPanel()),
				      content, title,
				      JOptionPane.INFORMATION_MESSAGE, icon);

	return null;
    }
}
