/*
 * Builds one HTML page with a table for each of three plugin kinds — FO processors, image toolkits
 * and drive factories — and shows it in an information dialog. init() always succeeds, so exec()
 * runs every time the action fires. Each section follows the same steps: a heading, a header row,
 * then one row per plugin with escaped name and description; drive factories also get a protocols
 * column.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
   Lists all FOProcessor, ImageToolkit and DriveFactory plugins.
*/
public class ListPluginsAction extends LengthyAction
{
    // Override superclass's abstract methods.

    public ListPluginsAction()
    {
    }

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        // The whole page is built in one buffer and handed to Alert.createHTMLContent once
        // complete.
        StringBuilder buffer = new StringBuilder();
        buffer.append("<html><body>\n");

        buffer.append("<h1>");
        buffer.append(XMLText.escapeXML(Msg.msg("foProcessorPlugins")));
        buffer.append("</h1>\n");

        buffer.append("<table border='1'>\n");
        buffer.append("<tr><th nowrap='nowrap'>" + Msg.msg("plugin.name") + "</th>\n");
        buffer.append("<th nowrap='nowrap'>" + Msg.msg("plugin.description") + "</th></tr>\n");

        // An empty plugin array leaves a table with only its header row.
        FOProcessor[] processors = FOProcessors.getAll();

        for (int i = 0; i < processors.length; ++i) {
            FOProcessor proc = processors[i];

            buffer.append("<tr valign='baseline'>\n");
            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(proc.getName()));
            buffer.append("</td>\n");

            String descr = proc.getDescription();
            // An empty description becomes a non-breaking space so the cell still renders.
            // Escaping before replacing newlines keeps the inserted <br> tags from being escaped;
            // for example, "a<b\nc" becomes "a&lt;b<br>c".
            if (descr == null || descr.length() == 0)
                descr = "&nbsp;";
            else {
                descr = XMLText.escapeXML(descr);
                descr = StringUtil.replaceAll(descr, "\n", "<br>");
            }

            buffer.append("<td>");
            buffer.append(descr);
            buffer.append("</td>\n");
            buffer.append("</tr>\n");
        }
        buffer.append("</table>\n");

        buffer.append("<h1>");
        buffer.append(XMLText.escapeXML(Msg.msg("imageToolkitPlugins")));
        buffer.append("</h1>\n");

        buffer.append("<table border='1'>\n");
        buffer.append("<tr><th nowrap='nowrap'>" + Msg.msg("plugin.name") + "</th>\n");
        buffer.append("<th nowrap='nowrap'>" + Msg.msg("plugin.description") + "</th></tr>\n");

        ImageToolkit[] toolkits = ImageToolkits.getAll();

        for (int i = 0; i < toolkits.length; ++i) {
            ImageToolkit toolkit = toolkits[i];

            buffer.append("<tr valign='baseline'>\n");
            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(toolkit.getName()));
            buffer.append("</td>\n");

            String descr = toolkit.getDescription();
            if (descr == null || descr.length() == 0)
                descr = "&nbsp;";
            else {
                descr = XMLText.escapeXML(descr);
                descr = StringUtil.replaceAll(descr, "\n", "<br>");
            }

            buffer.append("<td>");
            buffer.append(descr);
            buffer.append("</td>\n");
            buffer.append("</tr>\n");
        }
        buffer.append("</table>\n");

        buffer.append("<h1>");
        buffer.append(XMLText.escapeXML(Msg.msg("drivePlugins")));
        buffer.append("</h1>\n");

        buffer.append("<table border='1'>\n");
        buffer.append("<tr><th nowrap='nowrap'>" + Msg.msg("plugin.name") + "</th>\n");
        buffer.append("<th nowrap='nowrap'>" + Msg.msg("plugin.protocols") + "</th>\n");
        buffer.append("<th nowrap='nowrap'>" + Msg.msg("plugin.description") + "</th></tr>\n");

        DriveFactory[] factories = DriveFactories.getAll();

        for (int i = 0; i < factories.length; ++i) {
            DriveFactory factory = factories[i];

            buffer.append("<tr valign='baseline'>\n");
            buffer.append("<td>");
            buffer.append(XMLText.escapeXML(factory.getName()));
            buffer.append("</td>\n");

            buffer.append("<td>");
            // Protocols are joined and then escaped; for example, {"ftp","sftp"} shows as "ftp,
            // sftp".
            buffer.append(XMLText.escapeXML(StringUtil.join(", ", factory.getProtocols())));
            buffer.append("</td>\n");

            String descr = factory.getDescription();
            if (descr == null || descr.length() == 0)
                descr = "&nbsp;";
            else {
                descr = XMLText.escapeXML(descr);
                descr = StringUtil.replaceAll(descr, "\n", "<br>");
            }

            buffer.append("<td>");
            buffer.append(descr);
            buffer.append("</td>\n");
            buffer.append("</tr>\n");
        }
        buffer.append("</table>\n");

        buffer.append("</body></html>");

        String title = Msg.msg("plugins");
        // The content is sized to 650 by 450 and receives the title before any trailing colon is
        // stripped.
        Object content[] = Alert.createHTMLContent(
            title, buffer.toString(), 650, 450);

        // Example: a title of "Plugins:" becomes "Plugins" for the dialog's title bar.
        if (title.endsWith(":"))
            title = title.substring(0, title.length()-1);
        // The icon is loaded on first use and kept in the static field for later dialogs.
        if (icon == null)
            icon = new ImageIcon(ListPluginsAction.class.getResource("plugin.png"));

        JOptionPane.showMessageDialog(app.getDialogParent(), content, title,
                                      JOptionPane.INFORMATION_MESSAGE, icon);
    }

    public void updateEnabled()
    {
    }

    private static ImageIcon icon = null;
}
