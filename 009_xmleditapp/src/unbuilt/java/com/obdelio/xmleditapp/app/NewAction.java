/*
 * Creates a new document from a template that the user picks in a modal tree dialog, then opens it
 * in an editor. init runs selectTemplate, which builds one bold branch per configuration that has
 * template entries and one leaf per entry, and stores the chosen entry's URL in inURL. A null
 * result makes init return false. exec and doExec read inURL, build an OpenedDocument from it,
 * attach an Editor with the document's first style sheet, and run a validity check when the
 * document allows one.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.TemplateInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class NewAction extends LengthyAction
{
    public NewAction(App app)
    {
        super(app);
    }

    protected boolean init()
    {
        // inURL is null when the dialog is cancelled or closed, or when OK is pressed with a
        // configuration row selected, so returning false here means there is nothing to create.
        inURL = selectTemplate();
        return (inURL != null);
    }

    protected void exec()
    {
        doExec();
    }

    /**
     * Returns Command.EXECUTION_FAILED when the template cannot be loaded, otherwise the created
     * document; exec discards the value.
     */
    protected Object doExec()
    {
        OpenedDocument doc = new OpenedDocument(app);

        // Template -> OpenedDocument.
        if (doc.newFromTemplate(inURL) == false)
            return Command.EXECUTION_FAILED;

        // When getStyleSheetInfo returns a list, its first entry is used; with null the Editor
        // gets a null style sheet.
        StyleSheetInfo info = null;
        StyleSheetInfo [] infoList = doc.getStyleSheetInfo();
        if (infoList != null)
            info = infoList[0];

        // OpenedDocument -> Editor.
        new Editor(app, doc, info);

        // Validation runs only after the Editor exists, and only when the document reports it can
        // be checked.
        if (doc.canCheckValidity())
            doc.checkValidity();

        return doc.getDocument();
    }

    // ---------------------------------------------------------------------
    // Command implementation
    // ---------------------------------------------------------------------

    public void updateEnabled()
    {
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    protected URL inURL;

    /**
     * Static, so the image is loaded once and shared as the icon of every template dialog.
     */
    protected static ImageIcon newIcon =
	new ImageIcon(ImageResource.get(App.class, "new.gif"));
    // ---------------------------------------------------------------------

    private URL selectTemplate()
    {
        try {
            Configuration [] configs = app.getConfigurations();

            // With no configuration array no dialog is shown and null is returned.
            if (configs == null)
                return null;

            // The dialog title is this button label with any trailing "..." removed; a label of
            // "New..." gives the title "New".
            String title = Msg.msg("new");
	    String shortcut = DialogUtil.buttonLabel(title);
	    if (shortcut.endsWith("..."))
		shortcut = shortcut.substring(0, shortcut.length() - 3);

            JPanel panel =
		new JPanel(new BorderLayout(1, 1));

            String msg = Msg.msg("documentTemplates");
            JLabel label = new JLabel(DialogUtil.buttonLabel(msg));
            DialogUtil.setDisplayedMnemonic(label, msg);
            panel.add(label, BorderLayout.NORTH);

            DefaultMutableTreeNode root = new DefaultMutableTreeNode();

            // The array is cloned before sorting so the order held by the application stays as it
            // was; a single configuration needs no sort.
            if (configs.length > 1) {
                configs = (Configuration []) configs.clone();
                java.util.Arrays.sort(configs, configurationCompare);
            }

            for (int i = 0; i < configs.length; ++i) {
                Configuration config = configs[i];
                // Configurations with no "template" value or with an empty entry list are skipped,
                // so no empty branch appears.
                TemplateInfo t = (TemplateInfo) config.get("template");
                if (t == null)
                    continue;

                TemplateInfo.Entry [] entries = t.getEntries();
                if (entries.length == 0)
                    continue;

                if (entries.length > 1) {
                    // Entries are sorted by their natural order, so TemplateInfo.Entry must be
                    // Comparable or Arrays.sort throws ClassCastException.
                    entries = (TemplateInfo.Entry []) entries.clone();
                    java.util.Arrays.sort(entries);
                }

                // Branches hold the configuration name and leaves hold the Entry itself;
                // getLocation relies on this to tell templates from configurations.
                DefaultMutableTreeNode node =
                    new DefaultMutableTreeNode(config.getName());
                root.add(node);

                for (int j = 0; j < entries.length; ++j) {
                    DefaultMutableTreeNode subnode =
                        new DefaultMutableTreeNode(entries[j]);
                    node.add(subnode);
                }
            }

            JTree tree = new JTree(root);
            tree.setRootVisible(false);

            TreeSelectionModel model = tree.getSelectionModel();
            model.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            // One click expands or collapses a configuration row, leaving double-click free for
            // the listener below that confirms a template.
            tree.setToggleClickCount(1);
            tree.setEditable(false);

            tree.setCellRenderer(new DefaultTreeCellRenderer()
                                 {
                                     private Font boldFont = null;
                                     private Font normalFont = null;

                                     {
                                         setOpenIcon(expandedIcon);
                                         setClosedIcon(collapsedIcon);
                                     }

                                     public Component
                                         getTreeCellRendererComponent(JTree tree,
                                                                      Object value,
                                                                      boolean selected,
                                                                      boolean expanded,
                                                                      boolean leaf,
                                                                      int row,
                                                                      boolean hasFocus)
                                     {
                                         Component comp =
                                             super.getTreeCellRendererComponent(tree, value,
                                                                                selected, expanded,
                                                                                leaf, row, hasFocus);

                                         // The bold font is derived once from the first rendered
                                         // component's font; both fonts are then reused for every
                                         // row, bold for configurations and normal for templates.
                                         if (boldFont == null) {
                                             normalFont = comp.getFont();
                                             boldFont = new Font(normalFont.getFamily(),
                                                                 Font.BOLD, normalFont.getSize());
                                         }

                                         comp.setFont(leaf ? normalFont : boldFont);
                                         return comp;
                                     }
                                 }
                                );

            // Expand every configuration node.
            Enumeration e = root.children();
            // Expanding every configuration node shows all templates as soon as the dialog opens.
            while (e.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                TreePath path = new TreePath(node.getPath());
                tree.expandPath(path);
            }

            label.setLabelFor(tree);

            JScrollPane scrollpane = new JScrollPane(tree);
            scrollpane.setPreferredSize(new Dimension(450, 450));
            panel.add(scrollpane, BorderLayout.CENTER);

            JOptionPane optionPane =
		new JOptionPane(panel,
				JOptionPane.PLAIN_MESSAGE,
                                JOptionPane.OK_CANCEL_OPTION,
                                newIcon);

            tree.addMouseListener(new MouseAdapter()
                                  {
                                      public void mouseClicked(MouseEvent evt)
                                      {
                                          // A double-click on a template leaf sets the OK value,
                                          // which closes the dialog made by createDialog as if OK
                                          // were pressed; on a configuration row getLocation
                                          // returns null and nothing happens.
                                          if (evt.getClickCount() == 2) {
                                              TreePath path = tree.getSelectionPath();
                                              if (path == null)
                                                  return;

                                              if (getLocation(path) != null) {
                                                  optionPane.setValue(new Integer(JOptionPane.OK_OPTION));
                                              }
                                          }
                                      }
                                  }
                                 );

            JDialog dialog =
		optionPane.createDialog(app.getFrame(), shortcut);
            // The dialog is modal, so setVisible blocks and the code below runs only after it
            // closes.
            dialog.setVisible(true);

            Object o = optionPane.getValue();
            // Cancel yields CANCEL_OPTION and closing the window leaves a non-Integer value; both
            // return null.
            if (o instanceof Integer &&
                ((Integer) o).intValue() == JOptionPane.OK_OPTION) {
                TreePath path = tree.getSelectionPath();
                if (path == null)
                    return null;

                URL url = getLocation(path);
                return url;
            } else
                return null;
        }
        catch (Throwable ex) {
            // Any Throwable, checked or not, leaves unchanged through rethrow; the throw form
            // tells the compiler this path never returns normally.
            throw rethrow(ex);
        }
    }

    /**
     * Returns the template URL held by the last node of path, or null when that node is a
     * configuration.
     */
    static final URL getLocation(TreePath path)
    {
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode) path.getLastPathComponent();
        Object obj = node.getUserObject();
        if (obj instanceof TemplateInfo.Entry) {
            TemplateInfo.Entry entry = (TemplateInfo.Entry) obj;
            return entry.getLocation().getURL();
        } else
            return null;
    }

    // ---------------------------------------------------------------------
    // ConfigurationCompare
    // ---------------------------------------------------------------------

    public static class ConfigurationCompare implements Comparator
    {
        public ConfigurationCompare()
        {
        }

        /**
         * Orders configurations by String.compareTo of their names, which is case-sensitive:
         * "Zeta" sorts before "alpha" because 'Z' (90) is below 'a' (97).
         */
        public int compare(Object o1, Object o2)
        {
            Configuration config1 = (Configuration) o1;
            Configuration config2 = (Configuration) o2;
            return config1.getName().compareTo(config2.getName());
        }
    }
    
    /**
     * The comparator has no fields, so one shared instance serves every sort.
     */
    public static ConfigurationCompare configurationCompare =
        new ConfigurationCompare();

    // ---------------------------------------------------------------------

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex)
        throws T
    {
        // Rethrows any throwable without declaring it.
        throw (T) ex;
    }

    /**
     * Used by the renderer as the open and closed icons of configuration rows.
     */
    protected static ImageIcon expandedIcon =
	new ImageIcon(Icon.get("expanded-down"));

    protected static ImageIcon collapsedIcon =
	new ImageIcon(Icon.get("collapsed-right"));
}
