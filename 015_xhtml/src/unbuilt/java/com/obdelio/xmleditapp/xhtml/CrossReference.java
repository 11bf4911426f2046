/*
 * Moves the selection between XHTML cross-references, meaning a elements whose href is "#label",
 * and their targets, meaning elements with an id attribute or a elements with a name attribute.
 * prepareCommand finds the element holding the selection or caret, decides whether it is a
 * reference or a target, and stores it with its trimmed label and that flag in instance fields.
 * executeCommand uses that state to search the document: "target" searches from the reference to
 * its target, "first" from a target to its first reference, "next" and "previous" walk from the
 * start element to neighbouring references with the same href, and "swap" picks "target" or
 * "first". A found element is selected and scrolled into view, and otherwise a status message is
 * shown.
 */
package com.obdelio.xmleditapp.xhtml;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Rectangle;

/**
 * Go to cross-reference target and back.
 *
 * <p>The commands "target", "swap", "first", "next", "previous" work with
 * XHTML.
 */
public class CrossReference
    implements Command
{
    public CrossReference()
    {
        // NOP
    }

    // First, we need to know if "selected" is a target or a reference.

    public boolean prepareCommand(Gadget gadget, String command, 
        int firstValue, int secondValue)
    {
        // State from an earlier call is reset, so a disabled result leaves no stale label behind.
        startElement = null;
        xrefLabel = null;
        isTarget = false;

        MarkManager markManager =
            ((DocumentView) gadget).getMarkManager();

        if (markManager == null)
            return false;

        NodeMark selected = markManager.getSelected();

        if (selected != null)
        {
            if (markManager.getSelected2() != null)
            {
                // Too many nodes selected.
                return false;
            }

            // A selected text or other non-element node is replaced by its parent element.
            if (selected.getNode() instanceof Element)
                startElement = (Element) selected.getNode();
            else
                startElement = selected.getNode().getParentElement();
        }
        else
        {    
            // Check that "dot" and "mark" are either the same or undefined.

            TextLocation dot = markManager.getDot(); 
            TextLocation mark = markManager.getMark();

            if (dot == null)
                return false;

            // A mark equal to the caret is treated as no mark, and any real range disables the
            // command.
            if (mark != null &&
                (mark.getTextNode() != dot.getTextNode() ||
                 mark.getOffset() != dot.getOffset()))
            {
                // Range selection.
                return false;
            }

            startElement = dot.getTextNode().getParentElement();
        }

        boolean isAnchor = startElement.getLocalName().equals("a");

        // The href must start with '#' and hold at least one more character, so href="#sec2" gives
        // label "sec2", while "#" alone or an external link falls through to the target check.
        if (isAnchor && 
            (xrefLabel = startElement.getAttribute(HREF_ATTRIBUTE)) != null &&
            xrefLabel.length() > 1 && xrefLabel.charAt(0) == '#')
        {
            // "a" element used as cross-reference.
            isTarget = false;
            xrefLabel = xrefLabel.substring(1);
        }
        else
        {
            // An id attribute wins; name is consulted only for a elements that have no id. An
            // element with neither disables every command.
            if ((xrefLabel = startElement.getAttribute(ID_ATTRIBUTE)) == null)
            {
                if (!(isAnchor && 
                    (xrefLabel = startElement.getAttribute(NAME_ATTRIBUTE)) != null))
                    return false;
            }

            // "id" (or "a" "name") attribute used as cross-reference target.
            isTarget = true;
        }

        // Trimmed here because the searches compare against trimmed attribute values.
        xrefLabel = xrefLabel.trim();

        // In short, "target", "next" and "previous" need a reference, "first" needs a target, and
        // "swap" accepts either.
        if ("target".equals(command) || "next".equals(command) ||
            "previous".equals(command))
        {
            // Enabled only within a reference.
            if (!isTarget)
                return true;
        }
        else if ("first".equals(command))
        {
            // Enabled only within a target.
            if (isTarget)
                return true;
        }
        else if ("swap".equals(command))
        {
            // Enabled in all cases.
            return true;
        }

        return false;
    }

    public Object executeCommand(Gadget gadget, String command, 
        int firstValue, int secondValue)
    {
        DocumentView view = (DocumentView) gadget;

        // prepareCommand enables "swap" only after classifying the start element, so isTarget
        // reflects it here.
        if ("swap".equals(command))
        {
            // Can't be enabled if "startElement" is neither a target or a
            // reference. So "isTarget"'s value is accurate.
            if (isTarget)
                command = "first";
            else
                command = "target";
        }

        Element elem = null;

        if ("target".equals(command))
        {
            // "startElement" is a reference. Search the whole document for
            // its target.

            elem = (Element) Traversal.traverse(view.getDocument().getRootElement(),
                new Traversal.HandlerBase()
                {
                    public Object enterElement(Element elem)
                    {
                        String id = null;

                        // Because of short-circuit evaluation, an element with an id never has its
                        // name checked, even when the id does not match.
                        if ((id = elem.getAttribute(ID_ATTRIBUTE)) != null ||
                            (elem.getLocalName().equals("a") && 
                             (id = elem.getAttribute(NAME_ATTRIBUTE)) != null))
                        {
                            id = id.trim();

                            if (id.equals(xrefLabel))
                                return elem;
                        }

                        return null;
                    }
                });
        }
        else if ("first".equals(command))
        {
            // "startElement" is a target. Search the whole document for the
            // first reference to it.

            xrefLabel = "#" + xrefLabel;

            elem = (Element) Traversal.traverse(view.getDocument().getRootElement(),
                new Traversal.HandlerBase()
                {
                    public Object enterElement(Element elem)
                    {
                        String hyperRef = null;

                        if (elem.getLocalName().equals("a") && 
                            (hyperRef = elem.getAttribute(HREF_ATTRIBUTE)) != null)
                        {
                            hyperRef = hyperRef.trim();

                            if (hyperRef.equals(xrefLabel))
                                return elem;
                        }

                        return null;
                    }
                });
        }
        else if ("next".equals(command))
        {
            xrefLabel = "#" + xrefLabel;

            // traverseAfter and traverseBefore start from the reference itself, so the reference
            // itself is not returned as its own next or previous one.
            elem = (Element) Traversal.traverseAfter(startElement,
                new Traversal.HandlerBase()
                {
                    public Object enterElement(Element elem)
                    {
                        String hyperRef = null;

                        if (elem.getLocalName().equals("a") && 
                            (hyperRef = elem.getAttribute(HREF_ATTRIBUTE)) != null)
                        {
                            hyperRef = hyperRef.trim();

                            if (hyperRef.equals(xrefLabel))
                                return elem;
                        }

                        return null;
                    }
                });
        }
        else if ("previous".equals(command))
        {
            xrefLabel = "#" + xrefLabel;

            elem = (Element) Traversal.traverseBefore(startElement,
                new Traversal.HandlerBase()
                {
                    public Object enterElement(Element elem)
                    {
                        String hyperRef = null;

                        if (elem.getLocalName().equals("a") && 
                            (hyperRef = elem.getAttribute(HREF_ATTRIBUTE)) != null)
                        {
                            hyperRef = hyperRef.trim();

                            if (hyperRef.equals(xrefLabel))
                                return elem;
                        }

                        return null;
                    }
                });
        }

        if (elem != null)
        {
            // The element is selected first, then collapsed ancestors are expanded so that
            // modelToView can yield a rectangle to scroll to.
            view.selectNode(elem);
            view.ensureViewIsExpanded(elem);

            Rectangle rect = view.modelToView(elem);
            if (rect != null)
                view.makeRectangleVisible(rect);
        }
        else
        {
            // Only "first", "next" and "previous" added a '#', so it is removed here and the
            // message shows the bare label.
            if (xrefLabel.startsWith("#"))
                xrefLabel = xrefLabel.substring(1);

            String message;

            if ("previous".equals(command))
                message = Msg.msg("noPreviousReference", xrefLabel);
            else if ("next".equals(command))
                message = Msg.msg("noNextReference", xrefLabel);
            else if ("first".equals(command))
                message = Msg.msg("noReference", xrefLabel);
            else
                message = Msg.msg("notAReference", xrefLabel);

            CommonDialog.showStatus(message);
        }

        // State is cleared, so every execution needs a fresh prepareCommand.
        startElement = null;
        xrefLabel = null;
        isTarget = false;

        return null;
    }

    private Element startElement;

    /**
     * Label without '#' as set by prepareCommand, with '#' prepended during the reference
     * searches.
     */
    String xrefLabel;

    private boolean isTarget;

    /**
     * Attribute names looked up on elements; name counts only on a elements.
     */
    static final Name ID_ATTRIBUTE = Name.get("id");
    static final Name HREF_ATTRIBUTE = Name.get("href");
    static final Name NAME_ATTRIBUTE = Name.get("name");
}
