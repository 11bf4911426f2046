/*
 * Copies a range of sibling nodes, or the element around a collapsed caret, to the clipboard as an
 * inclusion that points back to the source document. prepare checks that the document has a source
 * URL and inclusion schemes, and picks the start and end nodes from the node marks or the caret.
 * It puts those nodes in sibling order, rejects ranges that already contain included content, and
 * keeps the first simple scheme that accepts the range. doExecute uses that state in
 * formatInclusion, which builds the inclusion, copies and tags the nodes, and serializes them.
 * doExecute then clears the state. Two static flags are shared by every instance and can be
 * rewritten by the confirmation dialog.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Clipboard;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.xinclude.XInclude;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CopyAsInclusion extends RecordableCommand {
    /**
     * First and last siblings of the range; prepare sets them and doExecute reads them, then
     * clears them.
     */
    private Node startNode;
    private Node endNode;
    private SimpleInclusionScheme inclusionScheme;

    /**
     * allowAdvancedXInclude changes what prepare asks of XInclude schemes;
     * warnAboutAdvancedXInclude controls the confirmation in formatInclusion.
     */
    private static boolean allowAdvancedXInclude = false;
    private static boolean warnAboutAdvancedXInclude = false;

    public static void setAllowAdvancedXInclude(boolean allow) {
        allowAdvancedXInclude = allow;
    }

    public static boolean getAllowAdvancedXInclude() {
        return allowAdvancedXInclude;
    }

    public static void setWarnAboutAdvancedXInclude(boolean warn) {
        warnAboutAdvancedXInclude = warn;
    }

    public static boolean getWarnAboutAdvancedXInclude() {
        return warnAboutAdvancedXInclude;
    }

    public boolean prepare(DocumentView view, String param,
            int clickedX, int clickedY) {
        // Reset first so an early false return leaves no stale range or scheme from an earlier
        // call.
        endNode = null;
        startNode = null;
        inclusionScheme = null;

        Document doc = view.getDocument();

        // The source URL is required because the copied inclusion must refer back to this
        // document.
        if (doc == null || !doc.hasProperty(Constants.SOURCE_URL_PROPERTY))
            return false;

        XInclusionScheme[] inclusionSchemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (inclusionSchemes == null)
            return false;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;

        NodeMark mark1 = markManager.getSelected();
        if (mark1 != null) {
            NodeMark mark2 = markManager.getSelected2();
            // With only one node mark, the range is that single node.
            if (mark2 == null)
                mark2 = mark1;

            startNode = mark1.getNode();
            endNode = mark2.getNode();
        } else {
            TextLocation dot = markManager.getDot();
            if (dot == null)
                return false;

            TextLocation selectionEnd = markManager.getMark();

            // A text selection whose two ends differ rules the command out; only a collapsed caret
            // falls through.
            if (selectionEnd != null) {
                if (selectionEnd.getTextNode() != dot.getTextNode() ||
                    selectionEnd.getOffset()   != dot.getOffset())
                    return false;
            }

            // The caret path is used only when param starts with "[implicitElement]".
            if (!isImplicitElement(param))
                return false;

            startNode = endNode = dot.getTextNode().getParentElement();
        }

        // Walks forward from startNode; if endNode is never reached, endNode must come earlier, so
        // the two are swapped. Example: selecting the third child and then the first never reaches
        // the first, so the first becomes startNode.
        if (startNode != endNode) {
            // Order matters.
            boolean swap = true;

            for (Node n = startNode; n != null; n = n.getNextSibling()) {
                if (n == endNode) {
                    swap = false;
                    break;
                }
            }

            if (swap) {
                Node tmp = startNode;
                startNode = endNode;
                endNode = tmp;
            }
        }

        // Can't copy fragment from a document where part has already been
        // included by a simple inclusion.
        for (Node n = startNode; n != null; n = n.getNextSibling()) {
            if (n.lookupInclusion() != null)
                return false;
            if (n == endNode)
                break;
        }

        for (int i = 0; i < inclusionSchemes.length; ++i) {
            if (inclusionSchemes[i] instanceof SimpleInclusionScheme) {
                SimpleInclusionScheme scheme = (SimpleInclusionScheme) inclusionSchemes[i];

                // null for schemes that are not XInclude; for XInclude it is TRUE while advanced
                // XInclude is disallowed and FALSE once it is allowed.
                Boolean hasSimpleXPointer = null;
                if (scheme instanceof XIncludeScheme) {
                    hasSimpleXPointer =
                        (allowAdvancedXInclude ? Boolean.FALSE : Boolean.TRUE);
                }

                // Only the boolean result is used here; the first scheme in array order that
                // accepts the range wins.
                if (scheme.createSimpleInclusion(startNode, endNode, false, null,
                        hasSimpleXPointer, null)) {
                    inclusionScheme = scheme;
                    return true;
                }
            }
        }

        return false;
    }

    private static final boolean isImplicitElement(String param) {
        return (param != null && param.startsWith("[implicitElement]"));
    }

    protected Object doExecute(DocumentView view, String param,
            int clickedX, int clickedY) {
        // Relies on prepare having returned true, which leaves startNode, endNode and
        // inclusionScheme set.
        String text = formatInclusion(startNode, endNode,
            inclusionScheme,
            false, // xPointerOnly
            null,  // hasSimpleXPointer
            true,  // inview
            view.getPanel());

        // Cleared before the null check, so a cancelled or failed format also leaves no state
        // behind.
        startNode = endNode = null;
        inclusionScheme = null;

        if (text == null)
            return EXECUTION_FAILED;

        Clipboard.put(view.getPanel(), text);
        // Lets context listeners react now that the clipboard content has changed.
        view.getMarkManager().notifyContextChangeListeners();
        return null;
    }

    // If inview, asks for confirmation before copying an XInclude whose
    // XPointer is not simple.
    static String formatInclusion(Node startNode, Node endNode,
            SimpleInclusionScheme inclusionScheme,
            boolean xPointerOnly, String hasSimpleXPointer,
            boolean inview, Component parent) {
        // Returns null when the nodes have no document or that document has no source URL;
        // doExecute reports this as EXECUTION_FAILED.
        Document sourceDoc = startNode.getDocument();
        if (sourceDoc == null)
            return null;

        URL sourceURL = (URL) sourceDoc.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (sourceURL == null)
            return null;

        // A one-element array serves as the out parameter that receives the built inclusion; the
        // slot is cleared after it is read.
        SimpleInclusion[] out = new SimpleInclusion[1];
        inclusionScheme.createSimpleInclusion(startNode, endNode,
            xPointerOnly, hasSimpleXPointer, null, out);
        SimpleInclusion inclusion = out[0];
        out[0] = null;

        // The dialog appears only in view, with advanced XInclude allowed, warnings on, and a
        // pointer that is not simple; answering No returns null.
        if (inview && allowAdvancedXInclude && warnAboutAdvancedXInclude &&
                inclusion instanceof XInclude &&
                !((XInclude) inclusion).hasSimpleXPointer()) {
            if (!confirmAdvancedXInclude(
                    (XInclude) inclusion, sourceDoc, parent)) {
                return null;
            }
        }

        // Each node in the returned array is tagged, so pasted content carries its source URL and
        // inclusion and is marked read-only.
        Node[] nodes = copySourceNodes(inclusion, startNode, endNode);

        for (int i = 0, count = nodes.length; i < count; ++i) {
            Node node = nodes[i];
            node.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
            node.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
            node.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        }

        // Serialized with the source document's prefix preferences.
        return ClipboardFormat.format(nodes, nodes.length,
            sourceDoc.getPrefixPreferences(false), true);
    }

    private static final Node[] copySourceNodes(
            SimpleInclusion inclusion, Node startNode, Node endNode) {

        // The inclusion may supply its own copies; when it returns null, each sibling from
        // startNode to endNode is copied directly.
        Node[] nodes = inclusion.copySourceNodes(startNode, endNode);

        if (nodes == null) {
            // Two passes: count first, then fill. Example: a range from the first to the third
            // child gives n = 3. Both loops stop at the same node, so the array is filled exactly.
            int n = 0;
            for (Node node = startNode; node != null; node = node.getNextSibling()) {
                ++n;
                if (node == endNode)
                    break;
            }

            nodes = new Node[n];

            int i = 0;
            for (Node node = startNode; node != null; node = node.getNextSibling()) {
                Node nodeCopy = node.copy();
                nodes[i++] = nodeCopy;
                if (node == endNode)
                    break;
            }
        }

        return nodes;
    }

    private static final boolean confirmAdvancedXInclude(
            XInclude inclusion, Document sourceDoc, Component parent) {
        String title = Msg.msg("CAXI.confirmAdvancedXInclude",
            inclusion.xpointer, // NOT getXPointer()
            URLUtil.toShortLabel(sourceDoc.getSourceURL(), 40));

        // The allow checkbox sits on row 0; the warn checkbox sits on row 1, indented 20 pixels
        // and with a bottom inset.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());

        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill  = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.anchor  = GridBagConstraints.WEST;
        gc.insets.top   = 5;
        gc.insets.left  = 5;
        gc.insets.right = 5;

        final JCheckBox allowAdvancedXIncludeToggle =
            new JCheckBox(Msg.msg("allowAdvancedXInclude"));
        allowAdvancedXIncludeToggle.setSelected(allowAdvancedXInclude);
        panel.add(allowAdvancedXIncludeToggle, gc);

        final JCheckBox warnAboutAdvancedXIncludeToggle =
            new JCheckBox(Msg.msg("warnAboutAdvancedXInclude"));
        warnAboutAdvancedXIncludeToggle.setSelected(warnAboutAdvancedXInclude);

        gc.gridy += 1;
        gc.insets.left   = 20; // indent horizontally
        gc.insets.bottom = 5;
        panel.add(warnAboutAdvancedXIncludeToggle, gc);

        // Called once so the warn checkbox's enabled state matches before the dialog is shown; the
        // listener keeps it in sync afterwards.
        toggleAllowAdvancedXInclude(allowAdvancedXIncludeToggle, warnAboutAdvancedXIncludeToggle);
        allowAdvancedXIncludeToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                toggleAllowAdvancedXInclude(
                    allowAdvancedXIncludeToggle, warnAboutAdvancedXIncludeToggle);
            }});

        // The message array stacks the title, a non-breaking-space spacer line and the checkbox
        // panel.
        int option = JOptionPane.showConfirmDialog(
            AWTUtil.getDialogAnchor(parent),
            new Object[] {title, "\u00a0", panel},
            Msg.msg("confirm"), JOptionPane.YES_NO_OPTION);

        // The checkbox states are written back whatever the answer, so the settings persist even
        // when the user declines.
        allowAdvancedXInclude = allowAdvancedXIncludeToggle.isSelected();
        warnAboutAdvancedXInclude = warnAboutAdvancedXIncludeToggle.isSelected();

        // Only YES confirms; No or closing the dialog cancels the copy.
        return option == JOptionPane.YES_OPTION;
    }

    private static final void toggleAllowAdvancedXInclude(
            JCheckBox allowAdvancedXIncludeToggle, JCheckBox warnAboutAdvancedXIncludeToggle) {
        // Unchecking allow also clears and disables warn, so the dialog never leaves warn on while
        // allow is off.
        if (allowAdvancedXIncludeToggle.isSelected())
            warnAboutAdvancedXIncludeToggle.setEnabled(true);
        else {
            warnAboutAdvancedXIncludeToggle.setSelected(false);
            warnAboutAdvancedXIncludeToggle.setEnabled(false);
        }
    }
}
