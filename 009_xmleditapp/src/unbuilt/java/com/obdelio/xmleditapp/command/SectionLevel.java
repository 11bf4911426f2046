/*
 * Base for commands that act on section elements. prepareCommand reads the element names from a
 * parameter or uses DocBook-style defaults, then accepts either a single selected element or a run
 * of same-named sibling elements between two selections. The bounds of the run go into firstSect
 * and lastSect, and sectNameIndex records which name matched.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.StringTokenizer;

public abstract class SectionLevel
    implements Command
{
    private static final Name SECTION_NAME = Name.get("section");
    private static final Name TITLE_NAME = Name.get("title");
    private static final Name PARA_NAME = Name.get("para");

    private static final Name[] SECT_NAMES = {
        Name.get("sect1"),
        Name.get("sect2"),
        Name.get("sect3"),
        Name.get("sect4"),
        Name.get("sect5")
    };

    private static final Name[] NO_SECT_NAMES = new Name[0];

    protected Name sectionName; // Can be null.
    protected Name titleName;
    protected Name paraName;
    /**
     * The default case assigns the shared static SECT_NAMES array itself, so its contents must not
     * be changed.
     */
    protected Name[] sectNames;
    protected Element firstSect;
    protected Element lastSect; // Can be null.
    protected int sectNameIndex; // -1 if sectionName.

    public SectionLevel()
    {
    }

    // ObdeLio XML Editor -------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        // Reset first so that values from an earlier call do not carry over; a false return may
        // still leave firstSect or lastSect set.
        lastSect = null;
        firstSect = null;

        MarkManager markManager = ((DocumentView)gadget).getMarkManager();
        if (markManager == null) {
            return false;
        }

        // The parameter is whitespace-separated: a section name or "-", a title name, a para name,
        // then zero or more sect names. For example, "- title para sect1 sect2" gives sectionName
        // null and sectNames [sect1, sect2].
        if (param != null) {
            StringTokenizer tok = new StringTokenizer(param);
            int count = tok.countTokens();

            if (count < 3) {
                return false;
            }

            String s = tok.nextToken();
            if ("-".equals(s)) {
                sectionName = null; // Ignore section.
            } else {
                sectionName = Name.fromString(s);
                if (sectionName == null) {
                    return false;
                }
            }

            titleName= Name.fromString(tok.nextToken());
            if (titleName == null) {
                return false;
            }

            paraName = Name.fromString(tok.nextToken());
            if (paraName == null) {
                return false;
            }

            sectNames = new Name[count - 3];

            for (int i = 0; i < sectNames.length; ++i) {
                sectNames[i] = Name.fromString(tok.nextToken());
                if (sectNames[i] == null) {
                    return false;
                }
            }

            // At least one name must remain by which a section can be recognized.
            if (sectionName == null && sectNames.length == 0) {
                return false;
            }
        } else {
            sectionName = SECTION_NAME;
            titleName= TITLE_NAME;
            paraName = PARA_NAME;

            sectNames = SECT_NAMES;
        }

        NodeMark selected = markManager.getSelected();
        if (selected == null || !(selected.getNode() instanceof Element)) {
            return false;
        }

        firstSect = (Element)selected.getNode();
        Name name = firstSect.getName();

        NodeMark selected2 = markManager.getSelected2();
        if (selected2 != null) {
            if (!(selected2.getNode() instanceof Element)) {
                return false;
            }

            lastSect = (Element)selected2.getNode();
            if (lastSect.getName() != name) {
                return false;
            }

            // Walks forward from firstSect; if lastSect is not found among the siblings after it,
            // the two are swapped so that firstSect always comes first in document order.
            boolean swap = true;

            for (Node node = firstSect; node != null; node = node.getNextSibling()) {
                if (node == lastSect) {
                    swap = false;
                    break;
                }
            }

            if (swap) {
                // Exchange firstSect and lastSect.
                Element node = firstSect;
                firstSect = lastSect;
                lastSect = node;
            }

            // lastSect must be a sibling of firstSect.

            Node node = firstSect.getNextSibling();

            // Every node between the two must be an element of the same name, so any text node in
            // between, even whitespace, makes the selection invalid.
            while (node != null && node != lastSect) {
                if (!(node instanceof Element) ||
                    ((Element)node).getName() != name) {
                    return false;
                }

                node = node.getNextSibling();
            }

            // Reaching the end of the sibling list without meeting lastSect means the two elements
            // do not share a parent.
            if (node == null && firstSect != lastSect) {
                return false;
            }

        } else { // lastSect already == null.
            lastSect = firstSect;
        }

        // sectionName is tried before the sect names, and -1 marks a match on it.
        if (name == sectionName) {
            sectNameIndex = -1;
            return true;
        }

        for (int i = 0; i < sectNames.length; ++i) {
            if (name == sectNames[i]) {
                sectNameIndex = i;
                return true;
            }
        }

        // The selected element has none of the configured section names.
        return false;
    }
}
