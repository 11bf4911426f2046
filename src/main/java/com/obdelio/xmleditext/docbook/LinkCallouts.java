/*
 * Links DocBook callout markers to their callout entries by filling in missing ids, linkends and
 * arearefs. prepare settles a sibling range, either every child of the combo holding the selected
 * element or the nodes between the two selection marks, and stores its ends in selNode1 and
 * selNode2. doExecute must follow it: it gathers co, area or areaset markers and callout entries
 * from that range, asks for an id prefix in a modal PrefixDialog, and generates the missing ids
 * and links in memory. Only then does it write the attributes inside one beginEdit/endEdit pair,
 * so the change is recorded as one undoable edit.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.RegexMatch;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class LinkCallouts extends RecordableCommand {
    private static final Name AREAREFS_ATTR =
        Name.get(Namespace.NONE, "arearefs");

    private static final Name ID_ATTR =
        Name.get(Namespace.NONE, "id");

    private static final Name LINKENDS_ATTR =
        Name.get(Namespace.NONE, "linkends");

    private static final Name XLINK_HREF_ATTR =
        Name.get(Namespace.XLINK, "href");

    private static final String[] COMBO_NAMES = {
        "graphicco", "imageobjectco", "programlistingco", "screenco",
    };

    /**
     * Bit flags OR-ed into Callout.modified. MODIFIED_ID marks a generated id and MODIFIED_LINKS a
     * generated link list, and applyChanges writes only the attributes whose bit is set.
     */
    private static final byte MODIFIED_ID = 1;
    private static final byte MODIFIED_LINKS = 2;

    private enum CalloutType {
        CO, AREASET, AREA, CALLOUT
    }

    /**
     * Holds one marker (co, area, areaset) or one callout entry, with the id and link list read
     * from the element when it is built. Those values are then edited in memory, and the element
     * is left unchanged until applyChanges runs.
     */
    private static final class Callout {
        public final Element element;
        public final CalloutType type;
        public String id;
        public String[] links;
        /**
         * Position within its own list (marker list or callout list). addIds numbers ids from it,
         * and addLinks compares these positions.
         */
        public int index; // Index among other callouts.

        // Internal flags.
        public byte modified;

        public Callout(Element element) {
            this.element = element;

            String localName = element.getLocalName();

            Name linksAttr;

            // The marker types keep their targets in linkends. Any other element, in practice a
            // callout, keeps them in arearefs.
            if ("co".equals(localName)) {
                type = CalloutType.CO;
                linksAttr = LINKENDS_ATTR;
            } else if ("areaset".equals(localName)) {
                type = CalloutType.AREASET;
                linksAttr = LINKENDS_ATTR;
            } else if ("area".equals(localName)) {
                type = CalloutType.AREA;
                linksAttr = LINKENDS_ATTR;
            } else {
                type = CalloutType.CALLOUT;
                linksAttr = AREAREFS_ATTR;
            }

            Name idAttr;

            // Elements in no namespace carry a plain id attribute, while namespaced elements carry
            // xml:id.
            if (element.getNamespace() == Namespace.NONE) {
                idAttr = ID_ATTR;
            } else {
                idAttr = Name.XML_ID;
            }

            id = element.getAttribute(idAttr);

            // An id that is not a valid XML name is treated as missing, so addIds will generate a
            // new one for this element.
            if (id != null && !XMLText.isName(id)) {
                id = null;
            }

            // [callout]

            Element att = element;

            // areaset's areas have linkends attributes.

            if (type == CalloutType.AREASET) {
                att = element.getFirstChildElement();

                if (att != null) {
                    // Be sure this is an areaset containing area's.
                    localName = att.getLocalName();

                    if (!"area".equals(localName)) {
                        att = null;
                    }
                }
            }

            if (att != null) {
                String links = att.getAttribute(linksAttr);

                // Sanify computed links.

                if (links != null) {
                    // Keeps only the tokens that are valid XML names, packed to the front of the
                    // array. For example, "c1 9x c2" gives {"c1","c2"}, and when no token survives
                    // the result is the shared empty list.
                    String[] parts = XMLText.splitList(links);

                    int length = parts.length;
                    this.links = new String[length];

                    String part;
                    int n = 0;

                    for (int i = 0; i < length; ++i) {
                        part = parts[i];

                        if (XMLText.isName(part)) {
                            this.links[n++] = part;
                        }
                    }

                    if (n == 0) {
                        this.links = StringUtil.EMPTY_LIST;
                    } else {
                        this.links = ArrayUtil.trimToSize(this.links, n);
                    }
                }
            }

            if (this.links == null) {
                this.links = StringUtil.EMPTY_LIST;
            }
        }
    }

    /**
     * Bounds of the sibling range set by prepare and read once by collectCallouts. selNode1 always
     * comes first in document order.
     */
    private Node selNode1, selNode2;

    /**
     * Returns true only when a usable sibling range was found and it holds at least one editable
     * element. A false result leaves both fields null, except when an empty combo makes selNode1
     * null.
     */
    public boolean prepare(DocumentView view, String action,
                           int x, int y) {
        selNode1 = selNode2 = null;

        // Are co and area's contained in a combo?
        Element selectedElement = view.getSelectedElement(true);

        if (selectedElement == null) {
            // No, they should be selected (using markers).

            MarkManager markManager = view.getMarkManager();

            if (markManager == null) {
                return false;
            }

            NodeMark mark = markManager.getSelected();

            if (mark != null) {
                selNode1 = mark.getNode();
                selNode2 = selNode1;

                NodeMark mark2 = markManager.getSelected2();

                // With one mark only, the range is that single node.
                if (mark2 != null) {
                    selNode2 = mark2.getNode();
                }

                if (selNode1 != selNode2) {
                    // Both marks must be siblings under selNode1's parent. A reversed pair is
                    // swapped so the later walk along getNextSibling moves forward, and any other
                    // result rejects the selection.
                    switch (EditUtil.checkRange(selNode1.getParent(),
                                                selNode1, selNode2)) {
                    case OK:
                        break;

                    case REVERSED:
                        Node tmp = selNode1;
                        selNode1 = selNode2;
                        selNode2 = tmp;
                        break;

                    default:
                        // Bad selection: selNode? is not our parent.
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            // Yes, co and area's should be selected.

            Element combo = findAncestorByName(selectedElement, COMBO_NAMES);

            if (combo == null) {
                return false;
            }

            // Inside a combo the whole combo content is taken, from the first to the last child
            // element, and the selected element itself plays no further part.
            selNode1 = combo.getFirstChildElement();
            selNode2 = combo.getLastChildElement();
        }

        // One or more uneditable elements result in a noop.
        // So there MUST be at least one editable element.

        if (selNode1 != null) {
            Node node;

            // Walks from selNode1 up to, but not including, selNode2. When the loop ends, node
            // equals selNode2, so the final check tests selNode2's own editability.
            for (node = selNode1; node != selNode2; node = node.getNextSibling()) {
                if (node.getType() == Node.Type.ELEMENT &&
                    node.isEditable()) {
                    return true;
                }
            }

            return (selNode2.getType() == Node.Type.ELEMENT &&
                    node.isEditable());
        }

        return false;
    }

    /**
     * Climbs from element through its parent elements and returns the first one whose local name
     * is in names. It returns null if none matches or element is null.
     */
    private static Element findAncestorByName(Element element, String... names) {
        while (element != null) {
            if (StringList.contains(names, element.getLocalName())) {
                break;
            } else {
                element = element.getParentElement();
            }
        }

        return element;
    }

    /**
     * Runs the whole command in this order: collect callouts, choose a prefix, optionally clear
     * existing links, add ids, add links, then apply. An error or a cancel before the edit returns
     * EXECUTION_FAILED with the document untouched.
     */
    protected Object doExecute(DocumentView view, String action,
                               int x, int y) {
        // [callout]

        ArrayList<Callout> combosCallouts = new ArrayList<Callout>();
        ArrayList<Callout> calloutCallouts = new ArrayList<Callout>();

        try {
            collectCallouts(combosCallouts, calloutCallouts);
        } catch (Exception ex) {
            Alert.showError(view.getPanel(),
                            Msg.msg("LC.cannotUseNodeSelection") +
                            "\n\n" +
                            Msg.msg("LC.cannotUseNodeSelectionDetail",
                                    ThrowableUtil.reason(ex)));
            return EXECUTION_FAILED;
        }

        boolean discardXRefsDefault = false;
        boolean disableDiscardXRefs = false;

        // When no element has an id, there are no cross references to keep. The discard box is
        // then checked and greyed out, and the "reset" action does the same to force a full
        // renumbering.
        boolean enabled = hasIds(combosCallouts) || hasIds(calloutCallouts);

        if ("reset".equals(action) || !enabled) {
            discardXRefsDefault = true;
            disableDiscardXRefs = true;
        }

        // The proposed prefix comes from an existing id on a marker. It is null when none matches,
        // and the dialog then shows an empty field.
        String prefix = findPrefix(combosCallouts);
        PrefixDialog dialog = new PrefixDialog(view.getPanel());
        Object[] result = dialog.getPrefix(prefix, discardXRefsDefault,
                                           disableDiscardXRefs);

        if (result == null) {
            return EXECUTION_FAILED; // Canceled.
        }

        prefix = (String) result[0];
        boolean discardXRefs = (result[1] == Boolean.TRUE);

        // prefix == "pref-"

        if (!prefix.endsWith("-")) {
            prefix += "-";
        }

        if (discardXRefs) {
            discardXRefs(combosCallouts);
            discardXRefs(calloutCallouts);
        }

        // All ids already in the document, collected through the document type when one is
        // available. addIds adds each new id to this map, so later generated ids avoid it too.
        // Without a document type the map starts empty.
        Map<String,IdEntry> ids = new HashMap<String,IdEntry>();
        Document document = view.getDocument();

        DocumentType docType = DocumentTypeUtil.getDocumentType(document);

        if (docType != null) {
            docType.collectIds(document.getRootElement(), ids);
        }

        // [id]

        addIds(combosCallouts, prefix, "-co", ids);
        addIds(calloutCallouts, prefix, null, ids);

        // [link]

        try {
            // Markers are linked to callout entries through linkends, and callout entries back to
            // markers through arearefs. The third argument is the list whose ids are the link
            // targets.
            addLinks(combosCallouts, LINKENDS_ATTR, calloutCallouts);
            addLinks(calloutCallouts, AREAREFS_ATTR, combosCallouts);
        } catch (RuntimeException ex) {
            Alert.showError(view.getPanel(), ex.getMessage());
            return EXECUTION_FAILED;
        }

        if (!hasChanges(combosCallouts) && !hasChanges(calloutCallouts)) {
            ShowStatus.showStatus(view.getPanel(),
                                  Msg.msg("LC.noCalloutsToBeLinked"));
            return null;
        }

        document.beginEdit();

        // nids[0] counts id attributes written and nids[1] counts link attributes written. The
        // status message reports both.
        int[] nids = new int[2];
        applyChanges(combosCallouts, nids);
        applyChanges(calloutCallouts, nids);

        document.endEdit();

        view.describeUndo(Msg.msg("LC.linkCallouts"));
        view.getMarkManager().notifyContextChangeListeners();

        ShowStatus.showStatus(view.getPanel(),
                              Msg.msg("LC.calloutsLinked",
                                      nids[0], nids[1]));
        return null;
    }

    /**
     * Walks the top-level nodes of the range and fills both lists, then clears the range fields.
     * It throws if either list ends up empty or if an element breaks the ordering rules, and the
     * message is shown to the user.
     */
    private void collectCallouts(List<Callout> combosCallouts,
                                 List<Callout> calloutCallouts)
            throws RuntimeException {
        Node node;

        for (node = selNode1; node != selNode2; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                collectCallouts((Element) node, combosCallouts,
                                calloutCallouts);
            }
        }

        if (selNode2.getType() == Node.Type.ELEMENT) {
            // After the loop node equals selNode2, so this handles the inclusive end of the range.
            collectCallouts((Element) node, combosCallouts,
                            calloutCallouts);
        }

        selNode2 = selNode1 = null; // Because not needed anymore.

        if (combosCallouts.size() == 0) {
            throw new RuntimeException("didn't find callout "
                                       + "any \"co\" or \"area\" element");
        }

        if (calloutCallouts.size() == 0) {
            throw new RuntimeException("didn't find "
                                       + "any \"callout\" element");
        }
    }

    /**
     * Sorts one element into the marker list or the callout list, or recurses into its children
     * when it is neither. Markers must all come before any callout, and co markers may not be
     * mixed with area or areaset ones. For example, the sequence co, co, callout passes, while co,
     * area throws.
     */
    private void collectCallouts(Element element,
                                 List<Callout> combosCallouts,
                                 List<Callout> calloutCallouts)
            throws RuntimeException {
        String localName = element.getLocalName();

        if (!("co".equals(localName) ||
              "areaset".equals(localName) ||
              "area".equals(localName) ||
              "callout".equals(localName))) {
            /*
             This element may be a container (e.g. a combo or a calloutlist);
             look for callouts among its descendants.
             */

            Node node = element.getFirstChild();

            while (node != null) {
                if (node.getType() == Node.Type.ELEMENT) {
                    collectCallouts((Element) node, combosCallouts,
                                    calloutCallouts);
                }

                node = node.getNextSibling();
            }

            return;
        }

        // Only recognised callout elements must be editable. Containers are searched without this
        // check.
        if (!element.isEditable()) {
            throw new RuntimeException("\"" +
                                       localName + "\" is not editable");
        }

        Callout callout = new Callout(element);

        if (callout.type == CalloutType.CALLOUT) {
            calloutCallouts.add(callout);
            callout.index = calloutCallouts.size()-1;
        } else {
            if (calloutCallouts.size() > 0) {
                throw new RuntimeException("found \"callout\" elements "
                                           + "before \"co\" or \"area\" "
                                           + "elements");
            } else {
                int size = combosCallouts.size();

                if (size > 0) {
                    CalloutType previousType = combosCallouts.get(size-1).type;

                    switch (callout.type) {
                    case CO:
                        if (previousType != CalloutType.CO) {
                            throw new RuntimeException("found both \"co\" "
                                                       + "and \"area\" "
                                                       + "elements");
                        }
                        break;
                    case AREA:
                    case AREASET:
                        if (previousType != CalloutType.AREASET &&
                            previousType != CalloutType.AREA) {
                            throw new RuntimeException("found both \"co\" "
                                                       + "and \"area\" "
                                                       + "elements");
                        }
                        break;
                    default:
                        break;
                    }
                }

                combosCallouts.add(callout);
                // Setting index to the size before the add gives the element's position, just as
                // for callout entries above.
                callout.index = size;
            }
        }
    }

    // Interface for computing proposed prefix.

    private static String findPrefix(List<Callout> callouts) {
        /*
         Looks for an existing id like:

             <prefix>-<number>-co

         so as to extract <prefix>.
         */

        Matcher matcher =
            Pattern.compile("([^-]+)-\\d+(\\.\\w+)?-co").matcher("");

        // The first marker whose id matches decides the prefix, and markers after it are not
        // examined.
        for (Callout callout : callouts) {
            if (callout.id != null) {
                matcher.reset(callout.id);

                if (matcher.matches()) {
                    RegexMatch[] matches = RegexMatch.getAll(matcher);

                    if (matches.length >= 2) {
                        return matches[1].text;
                    }
                }
            }
        }

        return null;
    }

    // Interface for adding [id]'s.

    private static boolean hasIds(List<Callout> callouts) {
        for (Callout callout : callouts) {
            if (callout.id != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Forgets every id and link read from the elements. addIds then regenerates ids for all of
     * them, and addLinks rebuilds every link from scratch.
     */
    private static void discardXRefs(List<Callout> callouts) {
        for (Callout callout : callouts) {
            callout.id = null;
            callout.links = StringUtil.EMPTY_LIST;
        }
    }

    /**
     * Gives each id-less callout the id prefix + (index+1) + suffix. When that id is taken, it
     * tries prefix + (index+1) + "." + k + suffix for k = 2, 3 and so on, written in base 36. For
     * example, with prefix "pref-", index 0 and suffix "-co", the id is "pref-1-co", or
     * "pref-1.2-co" if that id already exists.
     */
    private static void addIds(List<Callout> callouts,
                               String prefix, String suffix,
                               Map<String,IdEntry> ids) {
        String idVal;
        StringBuilder buf = new StringBuilder();

        for (Callout callout : callouts) {
            if (callout.id == null) {
                int dot = 0;

                do {
                    buf.setLength(0);
                    buf.append(prefix);
                    buf.append(Integer.toString(1+callout.index));

                    if (dot > 0) {
                        // Too bad, there are already ids like
                        // prefix-number and/or prefix-number-co.
                        // So use instead:
                        // prefix-number.n[-co], e.g. prefix-1.2.

                        buf.append('.');
                        // dot == 1, 2, 3...
                        buf.append(Integer.toString(1+dot, 36));
                    }

                    if (suffix != null) {
                        buf.append(suffix);
                    }

                    idVal = buf.toString();
                    ++dot;
                } while (ids.containsKey(idVal));

                callout.id = idVal;
                callout.modified |= MODIFIED_ID;

                // Registering the new id means a later callout in either list cannot be given the
                // same value.
                ids.put(idVal, new IdEntry(idVal, callout.element));
            }
        }
    }

    // Interface for adding [linkends] and [arearefs].

    private static void addLinks(List<Callout> callouts, Name linksAttr,
                                 List<Callout> calloutCallouts)
            throws RuntimeException {
        HashMap<String,Callout> calloutsMap = new HashMap<String,Callout>();

        for (Callout callout : calloutCallouts) {
            // Maps target ids to their entries. All ids are set by addIds at this point, so a null
            // key cannot occur here.
            calloutsMap.put(callout.id, callout);
        }

        final int n = calloutCallouts.size();
        Callout previousCallout = null;

        for (Callout callout : callouts) {
            if (callout.links.length == 0) {
                int k = -1; // Too bad, link not found yet.

                if (previousCallout == null) {
                    k = 0;
                } else {
                    // Find the highest index of the callouts referenced by
                    // previousCallout.

                    for (String link : previousCallout.links) {
                        Callout ref = calloutsMap.get(link);

                        if (ref != null && ref.index > k) {
                            k = ref.index;
                        }
                    }

                    if (k >= 0) {
                        ++k; // Try to assign the next callout.
                    }
                }

                // Fails when the predecessor's links name no id from the target list, leaving k at
                // -1, or when positions run past the last target. The message names the attribute
                // and the element's XPath.
                if (k < 0 || k >= n) {
                    throw new RuntimeException(
                        Msg.msg("LC.cannotAddLinksAttr",
                                linksAttr.format(true, callout.element),
                                callout.element.getXPath()) +
                        "\n\n" +
                        Msg.msg("LC.cannotAddLinksAttrHint"));
                }

                callout.links = new String[] {calloutCallouts.get(k).id};
                callout.modified |= MODIFIED_LINKS;
            }

            // Every element, whether it already had links or was just given one, becomes the
            // reference for the next element's position.
            previousCallout = callout;
        }
    }

    // Interface for actually changing the document.

    private static boolean hasChanges(List<Callout> callouts) {
        for (Callout callout : callouts) {
            if (callout.modified != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes each callout's changed id and link attributes to its element and adds the counts to
     * nids. It must run between beginEdit and endEdit.
     */
    private static void applyChanges(List<Callout> callouts, int[] nids) {
        Name idAttr = null;
        Name linksAttr = null;

        for (Callout callout : callouts) {
            // The id and link attribute names are chosen from the first callout only and then
            // reused for the whole list.
            if (idAttr == null) {
                Namespace elemNS = callout.element.getNamespace();

                if (elemNS == Namespace.NONE) {
                    idAttr = ID_ATTR;
                } else {
                    idAttr = Name.XML_ID;
                }

                if (callout.type == CalloutType.CALLOUT) {
                    linksAttr = AREAREFS_ATTR;
                } else {
                    linksAttr = LINKENDS_ATTR;
                }
            }

            if ((callout.modified & MODIFIED_ID) != 0) {
                // An areaset gets the generated id, and each area child gets that id plus ".1",
                // ".2" and so on, in document order. For example, "pref-3-co" gives "pref-3-co.1".
                if (callout.type == CalloutType.AREASET) {
                    String id = callout.id;
                    callout.element.putAttribute(idAttr, id);
                    ++nids[0];

                    int aid = 1;
                    Node node = callout.element.getFirstChild();

                    while (node != null) {
                        if (node.getType() == Node.Type.ELEMENT &&
                            "area".equals(((Element) node).getLocalName())) {
                            ((Element) node).putAttribute(
                                idAttr, id + "." + Integer.toString(aid++));
                            ++nids[0];
                        }

                        node = node.getNextSibling();
                    }
                } else {
                    callout.element.putAttribute(idAttr, callout.id);
                    ++nids[0];
                }
            }

            if ((callout.modified & MODIFIED_LINKS) != 0) {
                // For an areaset the links go onto every area child, each getting the same list,
                // and the areaset's own linkends and xlink:href are removed.
                if (callout.type == CalloutType.AREASET) {
                    // Cleanup areaset (in case there was an xlink:href
                    // instead of attribute linkends).

                    callout.element.removeAttribute(XLINK_HREF_ATTR);
                    callout.element.removeAttribute(linksAttr);

                    String links =
                        StringUtil.join(' ', callout.links);

                    for (Node node = callout.element.getFirstChild();
                         node != null;
                         node = node.getNextSibling()) {
                        if (node.getType() == Node.Type.ELEMENT) {
                            Element area = (Element) node;

                            if ("area".equals(area.getLocalName())) {
                                area.removeAttribute(XLINK_HREF_ATTR);
                                area.putAttribute(linksAttr, links);
                                ++nids[1];
                            }
                        }
                    }
                } else {
                    // Removing any xlink:href leaves the new attribute as the element's only link.
                    callout.element.removeAttribute(XLINK_HREF_ATTR);

                    callout.element.putAttribute(linksAttr,
                                                 StringUtil.join(' ', callout.links));
                    ++nids[1];
                }
            }
        }
    }

    /*-[PrefixDialog]---------------------------------------------------*/

    public static final class PrefixDialog extends DialogBase {
        private JTextField prefixField;
        private JCheckBox discardXRefsToggle;
        /**
         * Holds {prefix String, discard Boolean} after OK and null after Cancel, and getPrefix
         * returns it once the modal dialog closes.
         */
        private Object[] result;

        public PrefixDialog(Component parent) {
            super(parent, Msg.msg("LC.linkCallouts"), 27);
        }

        protected Component createForm() {
            JPanel form = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets.top = 5;
            gbc.insets.left = 5;
            gbc.anchor = GridBagConstraints.NORTHWEST;

            // [prefix]

            String prefixMsg = Msg.msg("LC.idPrefix");

            JLabel label = new JLabel(DialogUtil.buttonLabel(prefixMsg));
            DialogUtil.setDisplayedMnemonic(label, prefixMsg);

            gbc.gridx = 0;
            gbc.gridy = 0;

            form.add(label, DialogUtil.px(gbc));

            prefixField = new JTextField(20);

            gbc.gridx += 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.insets.right = 5;

            form.add(prefixField, DialogUtil.px(gbc));

            label.setLabelFor(prefixField);

            // [prefixHint]

            String hintMsg = Msg.msg("LC.idPrefixHint");
            HintLabel hintLabel = new HintLabel(hintMsg);

            gbc.gridx = 0;
            gbc.gridy += 1;
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.insets.top = 1;

            form.add(hintLabel, DialogUtil.px(gbc));

            // [discardXRefs]

            String discardXRefsMsg = Msg.msg("LC.discardXRefs");

            discardXRefsToggle =
                new JCheckBox(DialogUtil.buttonLabel(discardXRefsMsg));
            DialogUtil.setMnemonic(discardXRefsToggle, discardXRefsMsg);

            gbc.gridy += 1;
            gbc.insets.top = 20;
            gbc.insets.bottom = 5;

            form.add(discardXRefsToggle, DialogUtil.px(gbc));

            return form;
        }

        /**
         * Keeps the dialog open and marks the field when the trimmed prefix is not an NCName, for
         * example "" or "1a". Only a valid prefix closes the dialog with a result.
         */
        public void ok() {
            String prefix = prefixField.getText().trim();

            if (!XMLText.isNCName(prefix)) {
                DialogUtil.badField(prefixField);
                return;
            }

            Boolean discardXRefs =
                (discardXRefsToggle.isSelected() ? Boolean.TRUE : Boolean.FALSE);

            result = new Object[] {prefix, discardXRefs};

            setVisible(false);
            dispose();
        }

        public void cancel() {
            result = null;

            setVisible(false);
            dispose();
        }

        /**
         * The disableDiscardXRefs argument greys out the checkbox so the user cannot change the
         * preset value.
         */
        public Object[] getPrefix(String prefix,
                                  boolean discardXRefs,
                                  boolean disableDiscardXRefs) {
            prefixField.setText((prefix == null ? "" : prefix));

            discardXRefsToggle.setSelected(discardXRefs);
            discardXRefsToggle.setEnabled(!disableDiscardXRefs);

            getRootPane().setDefaultButton(dialogButtons[0]);

            pack();
            setLocationRelativeTo(dialogAnchor);

            prefixField.requestFocus();
            prefixField.selectAll();

            result = null;
            // The call blocks until ok or cancel hides the dialog, so result is final when it is
            // returned.
            setVisible(true); // Modal.

            /*
             If result == null, operation was canceled.
             */

            return result;
        }
    }
}
