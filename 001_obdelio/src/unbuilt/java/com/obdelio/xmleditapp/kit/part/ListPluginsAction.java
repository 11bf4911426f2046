/*
 * Builds an HTML report of the installed plugins and shows it in an information dialog. exec
 * appends four sections to one StringBuilder: FO processors, image toolkits, drive factories and
 * the configured spell checker. Each section is a heading plus a bordered table with a shaded
 * header row and one row per plugin. Names and descriptions are XML-escaped before insertion. The
 * finished page goes through Alert.createHTMLContent and is shown with JOptionPane, anchored to
 * the application's host component.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.spellchecker.NoSpellCheckerFactory;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import javax.swing.JOptionPane;

public final class ListPluginsAction extends LengthyAction {
    /**
     * Static, so it is shared by every instance; exec loads it on first use and reuses it
     * afterwards.
     */
    private static IconResource icon;

    public ListPluginsAction() {}

    @Override
    protected boolean init() {
        // Returns true unconditionally; the report needs no setup before exec.
        return true;
    }

    @Override
    protected void exec() {
        StringBuilder buf = new StringBuilder();

        buf.append("<html><body>\n");

        buf.append("<h1>");
        // Localized messages are escaped because they are inserted into HTML, where a literal & or
        // < would break the markup.
        buf.append(XMLText.escapeXML(Msg.msg("foProcessorPlugins")));
        buf.append("</h1>\n");
        buf.append("<table border='1' cellspacing='0'>\n");
        buf.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
        buf.append("<th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.description")) +
                "</th></tr>\n");

        {
            // One row is added per processor returned; an empty array leaves the table with only
            // its header row.
            FOProcessor[] foProcessors = FOProcessors.getAll();

            for (FOProcessor foProcessor : foProcessors) {
                buf.append("<tr valign='baseline'>\n");

                buf.append("<td>");
                buf.append(XMLText.escapeXML(foProcessor.getName()));
                buf.append("</td>\n");

                String description = foProcessor.getDescription();
                // A null or empty description becomes &nbsp; and is not escaped, since it is
                // already an entity; the placeholder keeps the cell from being empty. Otherwise
                // escaping must come before the newline replacement, or the inserted <br> tags
                // would themselves be escaped. For example, "a\nb" becomes "a<br>b".
                if (description == null || description.length() == 0) {
                    description = "&nbsp;";
                } else {
                    description = XMLText.escapeXML(description);
                    description = StringUtil.replaceAll(description, "\n", "<br>");
                }

                buf.append("<td>");
                buf.append(description);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }
        }

        buf.append("</table>\n");

        buf.append("<h1>");
        buf.append(XMLText.escapeXML(Msg.msg("imageToolkitPlugins")));
        buf.append("</h1>\n");
        buf.append("<table border='1' cellspacing='0'>\n");
        buf.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
        buf.append("<th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.description")) +
                "</th></tr>\n");

        {
            // Same row layout and description handling as the FO processor table.
            ImageToolkit[] imageToolkits = ImageToolkits.getAll();

            for (ImageToolkit imageToolkit : imageToolkits) {
                buf.append("<tr valign='baseline'>\n");

                buf.append("<td>");
                buf.append(XMLText.escapeXML(imageToolkit.getName()));
                buf.append("</td>\n");

                String description = imageToolkit.getDescription();
                if (description == null || description.length() == 0) {
                    description = "&nbsp;";
                } else {
                    description = XMLText.escapeXML(description);
                    description = StringUtil.replaceAll(description, "\n", "<br>");
                }

                buf.append("<td>");
                buf.append(description);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }
        }

        buf.append("</table>\n");

        {
            buf.append("<h1>");
            buf.append(XMLText.escapeXML(Msg.msg("drivePlugins")));
            buf.append("</h1>\n");
            // This table has three columns, with protocols placed between name and description.
            buf.append("<table border='1' cellspacing='0'>\n");
            buf.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                    XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
            buf.append("<th nowrap='nowrap'>" +
                    XMLText.escapeXML(Msg.msg("plugin.protocols")) + "</th>\n");
            buf.append("<th nowrap='nowrap'>" +
                    XMLText.escapeXML(Msg.msg("plugin.description")) +
                    "</th></tr>\n");

            {
                DriveFactory[] driveFactories = DriveFactories.getAll();

                for (DriveFactory driveFactory : driveFactories) {
                    buf.append("<tr valign='baseline'>\n");

                    buf.append("<td>");
                    buf.append(XMLText.escapeXML(driveFactory.getName()));
                    buf.append("</td>\n");

                    buf.append("<td>");
                    // The protocols are joined with ", " before escaping, so {"http", "https"}
                    // shows as "http, https".
                    buf.append(XMLText.escapeXML(StringUtil.join(", ",
                                driveFactory.getProtocols())));
                    buf.append("</td>\n");

                    String description = driveFactory.getDescription();
                    if (description == null || description.length() == 0) {
                        description = "&nbsp;";
                    } else {
                        description = XMLText.escapeXML(description);
                        description = StringUtil.replaceAll(description, "\n", "<br>");
                    }

                    buf.append("<td>");
                    buf.append(description);
                    buf.append("</td>\n");

                    buf.append("</tr>\n");
                }
            }

            buf.append("</table>\n");
        }

        buf.append("<h1>");
        buf.append(XMLText.escapeXML(Msg.msg("spellCheckerPlugins")));
        buf.append("</h1>\n");
        buf.append("<table border='1' cellspacing='0'>\n");
        buf.append("<tr bgcolor='#F0F0F0'><th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.name")) + "</th>\n");
        buf.append("<th nowrap='nowrap'>" +
                XMLText.escapeXML(Msg.msg("plugin.description")) +
                "</th></tr>\n");

        {
            // Only the one factory currently held by SpellCheckEnv is listed. When that factory is
            // a NoSpellCheckerFactory, the table keeps just its header row.
            SpellCheckerFactory spellCheckerFactory = SpellCheckEnv.getSpellCheckerFactory();

            if (!(spellCheckerFactory instanceof NoSpellCheckerFactory)) {
                buf.append("<tr valign='baseline'>\n");

                buf.append("<td>");
                buf.append(XMLText.escapeXML(spellCheckerFactory.getName()));
                buf.append("</td>\n");

                String description = spellCheckerFactory.getDescription();
                if (description == null || description.length() == 0) {
                    description = "&nbsp;";
                } else {
                    description = XMLText.escapeXML(description);
                    description = StringUtil.replaceAll(description, "\n", "<br>");
                }

                buf.append("<td>");
                buf.append(description);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }
        }

        buf.append("</table>\n");

        buf.append("</body></html>");

        // The title is passed unchanged into the HTML content; only the dialog's title bar gets
        // the trimmed form below.
        String title = Msg.msg("plugins");

        // The requested 650 by 450 size is passed through DialogUtil.pxDimension rather than used
        // directly.
        Object[] content = Alert.createHTMLContent(
            title,
            buf.toString(),
            DialogUtil.pxDimension(650, 450));

        // One trailing colon is removed for the title bar, so "Plugins:" becomes "Plugins".
        if (title.endsWith(":")) {
            title = title.substring(0, title.length() - 1);
        }

        if (icon == null) {
            icon = new IconResource(ListPluginsAction.class, "plugin.png");
        }

        // The dialog is parented via getDialogAnchor on the host component rather than on the host
        // component itself.
        JOptionPane.showMessageDialog(
            DialogUtil.getDialogAnchor(app.getHostComponent()),
            content,
            title,
            JOptionPane.INFORMATION_MESSAGE,
            icon);
    }

    /**
     * Left empty, so this action never changes its own enabled state.
     */
    @Override
    public void updateEnabled() {
    }
}
