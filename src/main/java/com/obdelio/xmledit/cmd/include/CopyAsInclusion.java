/*
 * Copies a run of sibling nodes to the XML clipboard as an inclusion that points back to the
 * source document, rather than as plain copies. The run can also be the element around a collapsed
 * text caret. prepare checks the selection, puts the two ends in document order and rejects ranges
 * that already contain inclusions. It then picks a scheme that can build an inclusion and keeps
 * the range and scheme in instance fields. doExecute must follow a successful prepare: it passes
 * that state to formatInclusion and clears it. formatInclusion may show a confirmation dialog that
 * also rewrites the two static XInclude settings shared by every instance.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.xinclude.XInclude;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class CopyAsInclusion extends RecordableCommand {
    /**
     * Shared by all instances; allowAdvancedXInclude decides whether XInclude schemes get the
     * ALLOW_ADVANCED_XPOINTER option, and warnAboutAdvancedXInclude makes formatInclusion ask
     * before producing a non-simple XPointer; the confirmation dialog can change both.
     */
    private static boolean allowAdvancedXInclude = false;
    private static boolean warnAboutAdvancedXInclude = false;

    /**
     * Reused on each doExecute for XInclude schemes; both of its entries are overwritten every
     * time, so values from an earlier run never carry over.
     */
    private IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/ xincludeOptions =
        new IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/();
    /**
     * Range set by prepare and consumed by doExecute; after prepare, lastNode is reachable from
     * firstNode by walking next siblings.
     */
    private Node firstNode;
    private Node lastNode;
    private SimpleInclusionScheme inclusionScheme;

    /**
     * Fixed option map used only for prepare's trial call, so it is never changed after the static
     * initializer.
     */
    private static final IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/ 
        ALLOW_ADVANCED_XPOINTER_OPTION = 
        new IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/();
    static {
        ALLOW_ADVANCED_XPOINTER_OPTION.put(
            XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER, Boolean.TRUE);
    }

    public static void setAllowAdvancedXInclude(boolean flag) {
        allowAdvancedXInclude = flag;
    }

    public static boolean getAllowAdvancedXInclude() {
        return allowAdvancedXInclude;
    }

    public static void setWarnAboutAdvancedXInclude(boolean flag) {
        warnAboutAdvancedXInclude = flag;
    }

    public static boolean getWarnAboutAdvancedXInclude() {
        return warnAboutAdvancedXInclude;
    }

    /**
     * Returns true only when the document has a source URL and inclusion schemes, the selection
     * gives a valid range with no existing inclusion, and some scheme accepts that range; x and y
     * are not read.
     */
    public boolean prepare(
        DocumentView view, String param, int x, int y) {

        // State from any earlier run is cleared first, so a false return leaves nothing stale for
        // doExecute.
        lastNode = null;

        this.firstNode = null;
        this.inclusionScheme = null;

        Document doc = view.getDocument();

        // The source URL is needed later as the base URL that formatInclusion stamps on every
        // copied node.
        if (doc == null || !doc.hasProperty(Constants.SOURCE_URL_PROPERTY)) {
            return false;
        }

        XInclusionScheme[] schemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (schemes == null) {
            return false;
        }

        MarkManager marks = view.getMarkManager();

        if (marks == null) {
            return false;
        }

        NodeMark mark1, mark2;

        // 1) Initialize this.firstNode and this.lastNode.
        {
            // A node selection gives the range ends; with no second selected node, mark1 serves as
            // both ends.
            mark1 = marks.getSelected();

            if (mark1 != null) {
                mark2 = marks.getSelected2();

                if (mark2 == null) {
                    mark2 = mark1;
                }

                this.firstNode = mark1.getNode();
                this.lastNode = mark2.getNode();
            } else {
                // With a text caret, only a collapsed caret qualifies: no mark, or a mark on the
                // same text node and offset, and the param must ask for the implicit element.
                TextLocation dot = marks.getDot();
                if (dot == null) {
                    return false;
                }

                TextLocation mark = marks.getMark();
                if (mark != null) {
                    if (mark.getTextNode() != dot.getTextNode() ||
                        mark.getOffset() != dot.getOffset()) {
                        return false;
                    }
                }

                if (!isImplicitElement(param)) {
                    return false;
                }

                this.firstNode = this.lastNode = 
                    dot.getTextNode().getParentElement();
            }

            // If lastNode is not met walking forward from firstNode, the nodes were picked in
            // reverse and are swapped; e.g. picking C then A among siblings A, B, C never meets A
            // from C, so the range becomes A to C.
            if (this.firstNode != this.lastNode) {
                boolean inverted = true;

                for (Node node = this.firstNode;
                     node != null;
                     node = node.getNextSibling()) {
                    if (node == this.lastNode) {
                        inverted = false;
                        break;
                    }
                }

                if (inverted) {
                    Node temp = this.firstNode;
                    this.firstNode = this.lastNode;
                    this.lastNode = temp;
                }
            }
        }

        // 2) Verify that none of the nodes between this.firstNode and 
        // this.lastNode already are inclusions.
        {
            // The walk stops at lastNode, so only nodes inside the range are checked.
            for (Node node = this.firstNode; 
                 node != null; 
                 node = node.getNextSibling()) {
                if (node.lookupInclusion() != null) {
                    return false;
                }
                
                if (node == this.lastNode) {
                    break;
                }
            }
        }

        // 3) Initialize this.inclusionScheme. Implement specific rules for 
        // different types of inclusion schemes (i.e. XInclude vs. others).
        {
            // Schemes are tried in array order and the first SimpleInclusionScheme whose trial
            // succeeds is kept; the null result argument makes this a feasibility test only.
            for (XInclusionScheme scheme : schemes) {
                if (!(scheme instanceof SimpleInclusionScheme)) {
                    continue;
                }

                SimpleInclusionScheme simple =
                    (SimpleInclusionScheme) scheme;

                IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/ props = null;
                // With advanced XInclude allowed, the trial accepts ranges that need a non-simple
                // XPointer.
                if (simple instanceof XIncludeScheme && allowAdvancedXInclude) {
                    props = ALLOW_ADVANCED_XPOINTER_OPTION;
                }

                if (simple.createSimpleInclusion(this.firstNode, this.lastNode,
                                                 /*forceCopy*/false, 
                                                 /*href*/null, props, 
                                                 /*result*/null)) {
                    this.inclusionScheme = simple;
                    return true;
                }
            }

            // No scheme could represent the range, so the command is unavailable.
            return false;
        }
    }

    // implicitElement -------------------------------------------------

    private static final boolean isImplicitElement(String param) {
        // The marker may appear anywhere in param, e.g. "copy[implicitElement]" matches.
        return (param != null && param.indexOf("[implicitElement]") >= 0);
    }

    // execute ---------------------------------------------------------
    
    protected Object doExecute(
        DocumentView view, String param, int x, int y) {

        // Only XInclude schemes get options, set from the current static flag and from a
        // "[multipleInstances]" marker in param; other schemes receive null.
        IdentityHashMap<Object, Object>/*XIncludeScheme.Option*/ props = null;
        if (this.inclusionScheme instanceof XIncludeScheme) {
            props = xincludeOptions;
            props.put(XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER, 
                allowAdvancedXInclude ? Boolean.TRUE : Boolean.FALSE);
            props.put(XIncludeScheme.Option.SUPPORT_MULTIPLE_INSTANCES, 
                supportMultipleInstances(param) ? Boolean.TRUE : Boolean.FALSE);
        }

        // Confirmation is enabled here, so the user may be asked, with the view's panel anchoring
        // the dialog.
        String utf8Clipboard = formatInclusion(
            this.firstNode, this.lastNode,
            this.inclusionScheme, /*forceCopy*/false, 
            /*href*/null, props, /*confirm*/true, view.getPanel());

        // Not needed anymore.
        this.lastNode = null;
        // Cleared whatever the outcome, so a later doExecute needs a fresh prepare.
        this.firstNode = null;
        this.inclusionScheme = null;

        // Null covers every failure inside formatInclusion as well as the user answering No.
        if (utf8Clipboard == null) {
            return EXECUTION_FAILED;
        } else {
            XMLClipboard clipboard = XMLClipboard.getInstance();
            clipboard.set(utf8Clipboard);

            // Listeners are notified only after the clipboard holds the new content.
            view.getMarkManager().notifyContextChangeListeners();
            return null;
        }
    }

    private static final boolean supportMultipleInstances(String param) {
        return (param != null && param.indexOf("[multipleInstances]") >= 0);
    }

    // Misc. -------------------------------------------------------------

    public static final String formatInclusion(
        Node firstNode, Node lastNode,
        SimpleInclusionScheme inclusionScheme,
        boolean forceCopy, String href, 
        Map<Object, Object>/*XIncludeScheme.Option*/ xincludeOptions,
        boolean confirmAdvancedXInclude, Component dialogAnchor) {

        Document doc = firstNode.getDocument();
        if (doc == null) {
            return null;
        }

        URL baseURL = (URL) doc.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (baseURL == null) {
            return null;
        }
        
        // A one-slot array serves as the out parameter that createSimpleInclusion fills.
        SimpleInclusion[] outInclusion = new SimpleInclusion[1];

        if (!inclusionScheme.createSimpleInclusion(firstNode, lastNode, 
                                                   forceCopy, href, 
                                                   xincludeOptions,
                                                   outInclusion)) {
            return null;
        }

        SimpleInclusion inclusion = outInclusion[0];
        outInclusion[0] = null;

        // Asks only when the caller allows it, both static settings are on, the inclusion is an
        // XInclude and its XPointer is not simple.
        if (confirmAdvancedXInclude &&
            allowAdvancedXInclude && warnAboutAdvancedXInclude &&
            inclusion instanceof XInclude) {
            XInclude xinclude = (XInclude) inclusion;
            if (!xinclude.hasSimpleXPointer()) {
                if (!confirmAdvancedXInclude(xinclude, doc, dialogAnchor)) {
                    return null;
                }
            }
        }
                
        // A null result from copySourceNodes means the range is copied node by node from the
        // parent's children between firstNode and lastNode.
        Node[] nodeCopies = inclusion.copySourceNodes(firstNode, lastNode);
        if (nodeCopies == null) {
            // The nodes can be copied as is (an XInclude).
            nodeCopies = EditUtil.getRange(firstNode.getParent(), firstNode, lastNode);
            for (int i = 0; nodeCopies != null && i < nodeCopies.length; ++i) {
                nodeCopies[i] = nodeCopies[i].copy();
            }
        }
        // Also reached when getRange returns null or an empty range.
        if (nodeCopies == null || nodeCopies.length == 0) {
            return null;
        }

        // Each copy records its base URL, its inclusion and a read-only flag, so pasted nodes keep
        // their link to the source.
        for (Node nodeCopy : nodeCopies) {
            nodeCopy.putProperty(Constants.SOURCE_URL_PROPERTY, baseURL);
            nodeCopy.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
            nodeCopy.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        }

        // The document's own prefix choices, without the default, are passed so the formatted text
        // uses the same namespace prefixes.
        PrefixEntry[] prefixRegistry =
            doc.getPrefixPreferences(/*withDefault*/false);

        return ClipboardFormat.format(nodeCopies, nodeCopies.length,
                                      prefixRegistry, /*refclip*/true);
    }

    /**
     * Shows a yes/no dialog naming the XPointer and the source URL shortened to 40 characters,
     * with checkboxes for the two settings; returns true only for Yes.
     */
    private static final boolean confirmAdvancedXInclude(
        XInclude xinclude, Document doc, Component dialogAnchor) {

        String message =
            Msg.msg("CAXI.confirmAdvancedXInclude",
                    xinclude.xpointer,
                    URLUtil.toShortLabel(doc.getSourceURL(), 40));

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder
            (BorderFactory.createTitledBorder((Border) null));

        // Both checkboxes go in one column, stretched horizontally and left-aligned.
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = 0;
        constr.gridy = 0;
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1.0;
        constr.anchor = GridBagConstraints.WEST;
        constr.insets.top = 5;
        constr.insets.left = 5;
        constr.insets.right = 5;

        final JCheckBox allowToggle =
            new JCheckBox(Msg.msg("allowAdvancedXInclude"));
        allowToggle.setSelected(allowAdvancedXInclude);
        optionsPanel.add(allowToggle, DialogUtil.px(constr));

        final JCheckBox warnToggle =
            new JCheckBox(Msg.msg("warnAboutAdvancedXInclude"));
        warnToggle.setSelected(warnAboutAdvancedXInclude);

        constr.gridy++;
        // The second row is indented to show that the warning setting depends on the allow
        // setting.
        constr.insets.left = 20;
        constr.insets.bottom = 5;
        optionsPanel.add(warnToggle, DialogUtil.px(constr));

        // Called once before the listener is added, so the warning checkbox starts in the right
        // enabled state.
        toggleAllowAdvancedXInclude(allowToggle, warnToggle);

        allowToggle.addActionListener
            (new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    toggleAllowAdvancedXInclude(allowToggle, warnToggle);
                }
            });

        Object[] msgAndComponents =
            new Object[] { message, /*paddingBelowMessage*/"\u00A0", 
                           optionsPanel };

        Icon icon = new IconResource(Alert.class, "question.png");
        Component anchor = DialogUtil.getDialogAnchor(dialogAnchor);

        int answer =
            JOptionPane.showConfirmDialog(anchor, msgAndComponents,
                                          Alert.CONFIRM_LABEL,
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE, icon);

        // The checkbox states are saved whatever the answer, so unchecking allow here also stops
        // the advanced option and this prompt on later runs.
        allowAdvancedXInclude = allowToggle.isSelected();
        warnAboutAdvancedXInclude = warnToggle.isSelected();
        return (answer == JOptionPane.YES_OPTION);
    }

    /**
     * Unchecking allow also clears and disables the warning checkbox, so the dialog never saves
     * warning on with allow off.
     */
    private static final void toggleAllowAdvancedXInclude(final JCheckBox allowToggle, 
                                                         final JCheckBox warnToggle) {
        if (allowToggle.isSelected()) {
            warnToggle.setEnabled(true);
        } else {
            warnToggle.setSelected(false);
            warnToggle.setEnabled(false);
        }
    }
}
