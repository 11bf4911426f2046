package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class AboutAction extends LengthyAction
{
    // <Action>
    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        new AboutDialog(app.getDialogParent(),
                        getDialogTitle()).showInfo();
    }

    public void updateEnabled()
    {
        // Always enabled.
    }
    // </Action>

    public final class AboutDialog extends DialogBase
    {
        private String aboutXXE;
        private String aboutInfo;

        public AboutDialog(Component dialogParent, String dialogTitle)
        {
            super(dialogParent, dialogTitle, 43);
        }

        protected Component createForm()
        {
            // Must run first: the two strings it fills are the inputs to createHTMLContent below.
            compileInfo();

            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            Image icon = app.getIcon();
            // The icon's empty border on each side is half the icon's width, e.g. a 64-pixel-wide
            // icon gets 32 pixels of padding all round.
            int pad = icon.getWidth(null) / 2;
            JLabel l = new JLabel(new ImageIcon(icon));
            l.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));

            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets.top = 5;
            c.insets.left = 5;
            p.add(l, c);

            // Element 0 of the returned array is used as the label for the short summary and
            // element 1 as the scroll pane for the report; the casts depend on that order.
            Object[] o = Alert.createHTMLContent(aboutXXE, aboutInfo, 500, 300);

            c.gridx++;
            c.insets.right = 5;
            p.add((MultiLineJLabel) o[0], c);

            // The second row spans both columns and takes all the extra weight, so resizing the
            // dialog grows only the scrolled report.
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets.left = 5;
            c.insets.bottom = 5;
            p.add((JScrollPane) o[1], c);

            return p;
        }

        private void compileInfo()
        {
            String product = Edition.getProductFullName();

    	    Calendar cal = Calendar.getInstance();
    	    // The year comes from a fixed timestamp, so it does not follow the system clock.
    	    cal.setTimeInMillis(1395823123040L); // 2014-03-26 08:38:43 (GMT)
    	    String copyrightYear = Integer.toString(cal.get(Calendar.YEAR));

            // Collecting twice around finalization means memory is read after unreachable objects
            // have been reclaimed, so the used figure reflects live data.
            Runtime rt = Runtime.getRuntime();
    	    rt.gc();
            rt.runFinalization();
            rt.gc();

    	    long ame = rt.totalMemory();
    	    // Used memory is total minus free; the integer division below truncates to whole
    	    // megabytes, e.g. 157286400 bytes shows as 150.
    	    long mme = ame - rt.freeMemory();
    	    long ama = rt.maxMemory();

            aboutXXE = Msg.msg("aboutXXE", product, copyrightYear,
                               new Long(mme/(1024*1024)),
                               new Long(ame/(1024*1024)),
                               new Long(ama/(1024*1024)));


            StringBuilder sb = new StringBuilder();

            sb.append("<html><head><title></title></head><body>\n");

            appendHead("Configurations", true, sb);
            appendList(app.getConfigurationURLs(), sb);

            appendHead("XML catalogs", false, sb);
            appendList(app.getXMLCatalogURLs(), sb);

            appendHead("GUI specifications", false, sb);
            URL[] guiCust = null;
            try {
                // The method is looked up by name on the application's runtime class; any failure,
                // such as the method not existing or returning another type, leaves guiCust null,
                // which appendList shows as an empty paragraph.
                guiCust = (URL[]) app.getClass().getMethod("getGUICustomizationURLs").invoke(app);
            } catch (Throwable t) {
            }
            appendList(guiCust, sb);

            appendHead("Virtual drive plug-ins", false, sb);
            appendList(app.getDrivePluginClassNames(), sb);

            appendHead("XSL-FO processor plug-ins", false, sb);
            appendList(app.getFOProcessorPluginClassNames(), sb);

            appendHead("Image toolkit plug-ins", false, sb);
            appendList(app.getImageToolkitPluginClassNames(), sb);

            appendHead("Spell checker plug-ins", false, sb);
            appendList(app.getSpellCheckerPluginClassNames(), sb);

            appendHead("Class path", false, sb);

            URL[] cp = null;
    	    ClassLoader cl = getClass().getClassLoader();
    	    // A class path can only be listed when the loader is a URLClassLoader; otherwise cp
    	    // stays null and the section is empty.
    	    if (cl instanceof URLClassLoader) {
    	        cp = ((URLClassLoader) cl).getURLs();
    	    }

            appendList(cp, sb);
            appendJavaInfo(sb);
            appendSystemProperties(sb);
            appendEnvironmentVariables(sb);

            sb.append("</body></html>");

            aboutInfo = sb.toString();
        }

        private void appendHead(String head, boolean h1, StringBuilder sb)
        {
            sb.append("<h4 style=\"margin-top: ");
            // Only the first heading gets a zero top margin; every later heading gets 12 so
            // sections stand apart.
            sb.append(h1 ? 0 : 12);
            sb.append("; margin-bottom: 6;\">");

            XMLText.escapeXML(head, sb);

            sb.append("</h4>\n");
        }

        private void appendList(Object[] list, StringBuilder sb)
        {
            int n;

            // A null or empty list still emits an empty paragraph, so every heading is followed by
            // a block; n is only assigned when list is non-null.
            if (list == null || (n = list.length) == 0) {
                sb.append("<p></p>\n");
            } else {
                sb.append("<ul style=\"margin-top: 6; margin-bottom: 6;\">\n");

                for (int i = 0; i < n; ++i) {
                    Object obj = list[i];

                    String label;
                    // URLs are turned into labels by URLUtil.toLabel and all other objects by
                    // toString; every label is XML-escaped before it enters the HTML.
                    if (list[i] instanceof URL) {
                        label = URLUtil.toLabel((URL) obj);
                    } else {
                        label = obj.toString();
                    }

                    sb.append("<li>");
                    XMLText.escapeXML(label, sb);
                    sb.append("</li>\n");
                }

                sb.append("</ul>\n");
            }
        }

        private void appendJavaInfo(StringBuilder sb)
        {
            appendHead("Java\u2122 runtime", false, sb);

            ArrayList<String> vprops = new ArrayList<String>();
            // Each "-" closes a group: the values before it are joined with spaces into one list
            // item, so runtime name and version form one line. The trailing "-" is what flushes
            // the last (os) group.
            String[] props = {
                "java.runtime.name", "java.version", "-",
                "java.vm.name", "java.vm.version", "-",
                "os.name", "os.version", "os.arch", "-"
            };

            StringBuilder prop = new StringBuilder();
            for (int i = 0; i < props.length; ++i) {
                if ("-".equals(props[i])) {
                    // Consecutive markers add nothing, because an empty builder is never added.
                    if (prop.length() > 0) {
                        vprops.add(prop.toString());
                        prop = new StringBuilder();
                    }
                } else {
                    String val = System.getProperty(props[i]);
                    if (val == null) {
                        // A missing property shows as its name followed by "???" and is not
                        // dropped.
                        val = props[i] + "???";
                    }
                    if (prop.length() > 0) {
                        prop.append(' ');
                    }
                    prop.append(val);
                }
            }

            // The AWT toolkit line appears only when that property is set.
            String val = System.getProperty("awt.toolkit");
            if (val != null) {
                vprops.add("awt.toolkit=" + val);
            }

            String cp = System.getProperty("java.class.path");
            if (cp != null) {
                // The JavaFX line is added only when jfxrt.jar appears on the class path; without
                // javafx.version it reads "JavaFX " with no number.
                if (cp.indexOf("jfxrt.jar") >= 0) {
                    val = System.getProperty("javafx.version");
                    if (val == null) {
                        val = "";
                    }
                    vprops.add("JavaFX " + val);
                }
            }

            appendList(vprops.toArray(new String[vprops.size()]), sb);
        }

        private void appendSystemProperties(StringBuilder sb)
        {
            appendHead("System properties", false, sb);

            ArrayList<String> prop = new ArrayList<String>();
            Properties all = System.getProperties();
            // propertyNames also yields names that come only from default properties, each written
            // as name=value.
            for (Enumeration<?> e = all.propertyNames();
                 e.hasMoreElements();) {
                String name = (String) e.nextElement();
                prop.add(name + "=" + all.getProperty(name));
            }

            appendPre(prop, true, sb);
        }

        private void appendEnvironmentVariables(StringBuilder sb)
        {
            appendHead("Environment variables", false, sb);

            ArrayList<String> prop = new ArrayList<String>();
            Map<String,String> e = System.getenv();
            for (Map.Entry<String,String> me : e.entrySet()) {
                prop.add(me.getKey() + "=" + me.getValue());
            }

            appendPre(prop, true, sb);
        }

        /**
         * Writes the entries, one per line, into a preformatted block inside a shaded, bordered
         * box, escaping each entry. Both callers pass sort as true, so the lines appear in string
         * order.
         */
        private void appendPre(ArrayList<String> prop, boolean sort,
                               StringBuilder sb)
        {
            sb.append("<div style=\"background-color: #F0F0F0;");
            sb.append(" border-width: 1; border-style: solid;");
            sb.append(" border-color: #D0D0D0;");
            sb.append(" padding-top: 2; padding-bottom: 2;");
            sb.append(" padding-left: 2; padding-right: 2;");
            sb.append(" margin-top: 6; margin-bottom: 6;\">");
            sb.append("<pre>");

            int n = prop.size();
            // Sorting is skipped when there is nothing to reorder; note that the list passed in is
            // sorted in place.
            if (sort && n > 1) {
                Collections.sort(prop);
            }
            for (int i = 0; i < n; ++i) {
                if (i > 0) {
                    sb.append('\n');
                }
                XMLText.escapeXML(prop.get(i), sb);
            }

            sb.append("</pre></div>\n");
        }

        protected Component createButtonsPane(int flags,
                                              GridBagConstraints bc)
        {
            // Index 0 holds the copy button and index 1 the close button; showInfo uses index 1 as
            // the default button and the focus target.
            dialogButtons = new JButton[2];

            JButton b;
            JPanel p = new JPanel(new GridLayout(1, 2, 10, 0));

            String label = Msg.msg("about.copyToClipboard");
            b = new JButton(DialogUtil.buttonLabel(label),
                            new ImageIcon(AboutAction.class.getResource(
                                              "copyToClipboard.png")));
            DialogUtil.setMnemonic(b, label);
            // The action commands match the names of the copyToClipboard and close methods.
            b.setActionCommand("copyToClipboard");
            b.addActionListener(this);
            p.add(dialogButtons[0] = b);

            b = new JButton();
            DialogUtil.setCloseText(b);
            b.setActionCommand("close");
            b.addActionListener(this);
            p.add(dialogButtons[1] = b);

            return p;
        }

        public void copyToClipboard()
        {
            // The clipboard gets the plain summary, a blank line, then the report as HTML markup,
            // not rendered text.
            StringBuilder sb = new StringBuilder(aboutXXE);
            sb.append("\n\n");
            sb.append(aboutInfo);

            XMLClipboard.getInstance().set(sb.toString());

            // Once the clipboard is set, the active document view, if any, tells its context
            // listeners; with no view the copy still happens.
            DocumentView dv = app.checkActiveDocumentView();
            if (dv != null) {
                dv.notifyContextChangeListeners();
            }
        }

        public void close()
        {
            // Hiding before dispose closes the window first; dispose then frees its native
            // resources.
            setVisible(false);
            dispose();
        }

        public void showInfo()
        {
            // Enter triggers close; pack runs before positioning so the final size is known when
            // the dialog is placed next to dialogAnchor.
            getRootPane().setDefaultButton(dialogButtons[1]);
            pack();
            setLocationRelativeTo(dialogAnchor);

            dialogButtons[1].requestFocus();
            setVisible(true);
        }
    }
}
