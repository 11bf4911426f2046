/*
 * Shows an About dialog holding a summary line and a scrollable HTML report that is built once
 * when the dialog's form is created. The report lists configuration, catalog and GUI URLs, plug-in
 * class names, Java runtime details, the class path, and sorted system properties and environment
 * variables, each section a heading followed by an escaped list or preformatted block. The
 * action's exec creates the dialog and calls showInfo. The dialog's two buttons copy the summary
 * and the HTML source to the application clipboard or close the dialog.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppSpecKeys;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class AboutAction
    extends LengthyAction
    implements AppSpecKeys
{
    /**
     * No preparation is needed, so init always lets exec run.
     */
    protected boolean init() {
        return true;
    }

    protected void exec() {
        new AboutDialog(app.getHostComponent(), getDialogTitle()).showInfo();
    }

    /**
     * Left empty, so this action never changes its own enabled state.
     */
    public void updateEnabled() {
    }

    // --------------------------------------------------------------------

    public final class AboutDialog extends DialogBase
    {
        /**
         * The summary line and the HTML report are both filled by compileInfo; createForm and
         * copyToClipboard read them, so compileInfo must run first.
         */
        private String aboutXXE;
        private String aboutInfo;

        public AboutDialog(Component parent, String title) {
            super(parent, title, 43);
        }

        protected Component createForm() {
            // Must come before createHTMLContent below, which reads both fields.
            compileInfo();

            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            IconResource icon = new IconResource(app.getIcon());
            JLabel image = new JLabel(icon);
            // The empty border is half the icon width on every side; a 32-pixel-wide icon gets 16
            // pixels of padding.
            int delta = icon.getIconWidth() / 2;
            image.setBorder(
                BorderFactory.createEmptyBorder(delta, delta, delta, delta));
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = c.NORTHWEST;
            c.insets.top = 5;
            c.insets.left = 5;
            form.add(image, DialogUtil.px(c));

            // Element 0 is the summary label and element 1 is the scroll pane holding the HTML
            // report; they are placed in that order below.
            Object[] w =
                Alert.createHTMLContent(aboutXXE, aboutInfo,
                                        DialogUtil.pxDimension(500, 300));

            c.gridx++;
            c.insets.right = 5;
            form.add((MultiLineJLabel) w[0], DialogUtil.px(c));

            c.gridx = 0;
            c.gridy++;
            // The report spans both columns of the second row and takes all extra width and height
            // when the dialog is resized.
            c.gridwidth = 2;
            c.fill = c.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            c.insets.left = 5;
            c.insets.bottom = 5;
            form.add((JScrollPane) w[1], DialogUtil.px(c));

            return form;
        }

        // ----

        private void compileInfo() {
            String xxe = app.getTitle();

            Calendar now = Calendar.getInstance();
            // The year shown comes from a fixed millisecond value, so it does not follow the
            // current clock.
            now.setTimeInMillis(1445618786071L);
            String year = Integer.toString(now.get(Calendar.YEAR));

            Runtime runtime = Runtime.getRuntime();
            // Collecting garbage, running finalization and collecting again before sampling frees
            // as much as the runtime will, so the used figure is less inflated by garbage.
            runtime.gc();
            runtime.runFinalization();
            runtime.gc();
            long total = runtime.totalMemory();
            long used = total - runtime.freeMemory();
            long max = runtime.maxMemory();

            // Sizes are whole mebibytes by integer division; 157286400 used bytes / 1048576 gives
            // 150.
            aboutXXE = Msg.msg("aboutXXE", xxe, year,
                               new Long(used / (1024 * 1024)),
                               new Long(total / (1024 * 1024)),
                               new Long(max / (1024 * 1024)));

            StringBuilder b = new StringBuilder();
            b.append("<html><head><title></title></head><body>\n");

            appendHead("Configurations", true, b);
            appendList((URL[]) app.getSpec("configurationURLs"), b);

            appendHead("XML catalogs", false, b);
            appendList((URL[]) app.getSpec("xmlCatalogURLs"), b);

            appendHead("GUI specifications", false, b);
            appendList((URL[]) app.getSpec("guiCustomizationURLs"), b);

            appendHead("Virtual drive plug-ins", false, b);
            appendList((String[]) app.getSpec("drivePluginClassNames"), b);

            appendHead("XSL-FO processor plug-ins", false, b);
            appendList((String[]) app.getSpec("foProcessorPluginClassNames"), b);

            appendHead("Image toolkit plug-ins", false, b);
            appendList((String[]) app.getSpec("imageToolkitPluginClassNames"), b);

            appendHead("Spell checker plug-ins", false, b);
            appendList((String[]) app.getSpec("spellCheckerPluginClassNames"), b);

            appendJavaInfo(b);

            appendHead("Class path", false, b);
            URL[] classPath = null;
            ClassLoader loader = getClass().getClassLoader();
            // The class path can be listed only when this class was loaded by a URLClassLoader;
            // otherwise it stays null and appendList writes an empty paragraph.
            if (loader instanceof URLClassLoader)
                classPath = ((URLClassLoader) loader).getURLs();
            appendList(classPath, b);

            appendSystemProperties(b);

            appendEnvironmentVariables(b);

            b.append("</body></html>");
            aboutInfo = b.toString();
        }

        private void appendHead(String s, boolean first, StringBuilder b) {
            b.append("<h2 style=\"margin-top: ");
            // Only the first heading has no top margin; each later one is spaced 12 from the
            // section above.
            b.append(first ? "0" : "12");
            b.append("; margin-bottom: 6;\">");
            XMLText.escapeXML(s, b);
            b.append("</h2>\n");
        }

        private void appendList(Object[] v, StringBuilder b) {
            // A null or empty array still gets an empty paragraph so each heading is followed by a
            // block.
            if (v == null || v.length == 0) {
                b.append("<p></p>\n");
            } else {
                b.append("<ul style=\"margin-top: 6; margin-bottom: 6;\">\n");

                for (int i=0; i < v.length; ++i) {
                    String item;

                    // URLs are shown via URLUtil.toLabel, any other item via toString; both are
                    // escaped before being added.
                    if (v[i] instanceof URL)
                        item = URLUtil.toLabel((URL) v[i]);
                    else
                        item = v[i].toString();

                    b.append("<li>");
                    XMLText.escapeXML(item, b);
                    b.append("</li>\n");
                }

                b.append("</ul>\n");
            }
        }

        private void appendJavaInfo(StringBuilder b) {
            appendHead("Java\u2122 runtime", false, b);

            // Each "-" closes a group of values, which are joined by spaces into one list item;
            // the final "-" flushes the OS group. A missing property shows as its key followed by
            // "???".
            String[] keys = {
                "java.runtime.name", "java.version",
                "-",
                "java.vm.name", "java.vm.version",
                "-",
                "os.name", "os.version", "os.arch",
                "-"
            };

            ArrayList<String> list = new ArrayList<String>();
            StringBuilder b2 = new StringBuilder();

            for (int i=0; i < keys.length; ++i) {
                if ("-".equals(keys[i])) {
                    if (b2.length() > 0) {
                        list.add(b2.toString());
                        b2 = new StringBuilder();
                    }
                } else {
                    String value = System.getProperty(keys[i]);
                    if (value == null)
                        value = keys[i] + "???";

                    if (b2.length() > 0)
                        b2.append(' ');
                    b2.append(value);
                }
            }

            Toolkit toolkit = Toolkit.getDefaultToolkit();
            // The AWT toolkit class name is listed as one more item after the grouped values.
            list.add(toolkit.getClass().getName());

            // On Java 1.8.0 or later JavaFX is assumed present; on earlier versions it is reported
            // only when the class path contains jfxrt.jar.
            boolean javafxFound =
                (SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_1_8_0) >= 0);

            if (!javafxFound) {
                String classPath = System.getProperty("java.class.path");
                javafxFound = (classPath != null) && (classPath.indexOf("jfxrt.jar") >= 0);
            }

            if (javafxFound)
                list.add("JavaFX");

            appendList(list.toArray(new String[list.size()]), b);
        }

        private void appendSystemProperties(StringBuilder b) {
            appendHead("System properties", false, b);

            ArrayList<String> list = new ArrayList<String>();

            Properties properties = System.getProperties();
            for (Enumeration e=properties.propertyNames();
                 e.hasMoreElements();) {
                String key = (String) e.nextElement();
                // Each property becomes a key=value line; appendPre sorts them.
                list.add(key + "=" + properties.getProperty(key));
            }

            appendPre(list, true, b);
        }

        private void appendEnvironmentVariables(StringBuilder b) {
            appendHead("Environment variables", false, b);

            ArrayList<String> list = new ArrayList<String>();

            Map<String,String> env = System.getenv();
            for (Map.Entry<String,String> e : env.entrySet()) {
                list.add(e.getKey() + "=" + e.getValue());
            }

            appendPre(list, true, b);
        }

        private void appendPre(ArrayList<String> list, boolean sort,
                               StringBuilder b) {
            b.append("<div style=\"background-color: #F0F0F0;");
            b.append(" border-width: 1; border-style: solid;");
            b.append(" border-color: #D0D0D0;");
            b.append(" padding-top: 2; padding-bottom: 2;");
            b.append(" padding-left: 2; padding-right: 2;");
            b.append(" margin-top: 6; margin-bottom: 6;\"><pre>");

            int sz = list.size();

            // The list passed in is sorted in place, so callers get it back reordered.
            if (sort && sz > 1)
                Collections.sort(list);

            // Lines are joined by newlines with none after the last, so the pre block ends without
            // a blank line.
            for (int i=0; i < sz; ++i) {
                if (i > 0)
                    b.append('\n');

                XMLText.escapeXML(list.get(i), b);
            }

            b.append("</pre></div>\n");
        }

        protected Component createButtonsPane(int style, GridBagConstraints c) {
            // Two buttons: index 0 copies to the clipboard, index 1 closes, and showInfo relies on
            // index 1 being the close button.
            dialogButtons = new JButton[2];

            JPanel p = new JPanel(DialogUtil.pxGridLayout(1, 2, 10, 0));

            String label = Msg.msg("about.copyToClipboard");
            IconResource icon =
                new IconResource(AboutAction.class, "copyToClipboard.png");
            dialogButtons[0] =
                new JButton(DialogUtil.buttonLabel(label), icon);
            // The same icon is used when the button is disabled.
            dialogButtons[0].setDisabledIcon(icon);
            DialogUtil.setMnemonic(dialogButtons[0], label);
            // The action command strings match the names of the copyToClipboard and close methods
            // below.
            dialogButtons[0].setActionCommand("copyToClipboard");
            dialogButtons[0].addActionListener(this);
            p.add(dialogButtons[0]);

            dialogButtons[1] = new JButton();
            DialogUtil.setCloseText(dialogButtons[1]);
            dialogButtons[1].setActionCommand("close");
            dialogButtons[1].addActionListener(this);
            p.add(dialogButtons[1]);

            return p;
        }

        // ----

        // Callback.
        public void copyToClipboard() {
            // The clipboard text is the summary, a blank line and the raw HTML source of the
            // report, not rendered text.
            StringBuilder b = new StringBuilder(aboutXXE);
            b.append("\n\n");
            b.append(aboutInfo);

            XMLClipboard.getInstance().set(b.toString());

            DocumentView docView = app.checkActiveDocumentView();
            // Only when a document view is active are its context-change listeners notified after
            // the clipboard changes.
            if (docView != null)
                docView.notifyContextChangeListeners();
        }

        // Callback.
        public void close() {
            setVisible(false);
            dispose();
        }

        public void showInfo() {
            // Close is made the default button and takes focus, so Enter dismisses the dialog;
            // setVisible comes last, after pack and placement.
            getRootPane().setDefaultButton(dialogButtons[1]);
            pack();
            setLocationRelativeTo(dialogAnchor);
            dialogButtons[1].requestFocus();
            setVisible(true);
        }
    }
}
