/*
 * Watches change events on the observed elements and decides whether an edit could change which
 * author style sheets apply. Child additions, removals and replacements, and inclusion updates,
 * trigger when a node involved matches the patterns table. Attribute edits trigger on a watched
 * attribute of a pattern element or on an element that matches after the edit. When any of these
 * fires, one task is queued on the Swing event thread: it clears the console, resets the style
 * sheets and rebuilds the whole document view. Each pattern row holds an element name, an optional
 * attribute name and an optional lowercase attribute value.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditext.xhtml.csstoxsl.UserStyleSheets;

import javax.swing.SwingUtilities;

/**
 * Observer of changes that occur in a document scrutinised by an
 * <CODE>UserStyleSheets</CODE> instance.
 * @exclude
 */
final class UserStylesObserver implements CustomViewManager.BasicElementObserver
{
    public UserStylesObserver(UserStyleSheets userStyleSheets,
                              UserStylesConsole console,
                              StyledViewFactory factory)
    {
        this.userStyleSheets = userStyleSheets;
        this.console = console;

        // Captured once here because the deferred task reads the document from this view.
        this.docView = factory.getDocumentView();
    }

    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
    }

    public void elementChanged(DocumentEvent[] events)
    {
        // A batch produces at most one reset, however many events match; the loop stops at the
        // first one.
        boolean reset = false;

        for (DocumentEvent e : events) {
            switch (e.getType()) {
            case CHILD_ADDED:
            case CHILD_REMOVED:
            case CHILD_REPLACED:
                {
                    TreeEvent t = (TreeEvent) e;
                    // Both sides are checked, so removing a style sheet element triggers as well
                    // as adding one; a null side simply does not match.
                    if (matches(t.getOldChild()) || matches(t.getNewChild())) {
                        reset = true;
                    }
                } break;

            case INCLUSION_UPDATED:
                {
                    InclusionUpdatedEvent iu = (InclusionUpdatedEvent) e;

                    Node[] a = iu.getOldChildren();
                    for (Node c : a) {
                        if (matches(c)) {
                            reset = true; break;
                        }
                    }
                    // This break leaves only the switch; the check after the switch ends the event
                    // loop.
                    if (reset) break;

                    a = iu.getNewChildren();
                    for (Node c : a) {
                        if (matches(c)) {
                            reset = true; break;
                        }
                    }
                } break;

            case ATTRIBUTE_CHANGED:
            case ATTRIBUTE_ADDED:
            case ATTRIBUTE_REMOVED:
                {
                    AttributeEvent a = (AttributeEvent) e;
                    Element element = a.getElementSource();

                    Name elementName = element.getName();
                    Name attribName = a.getName();

                    // Names are compared by identity. A change to the watched attribute triggers
                    // whatever its new value is; for example, setting rel on a link away from
                    // "stylesheet" still resets, since the old value may have mattered. A row with
                    // no attribute name, the style element row, reacts to any attribute.
                    for (Object[] p : patterns) {
                        if (p[0] == elementName &&
                            (p[1] == null || p[1] == attribName)) {
                            reset = true; break;
                        }
                    }
                    if (reset) break;

                    // Also catches an element whose remaining attributes now match, such as a meta
                    // element whose http-equiv was edited elsewhere.
                    if (matches(element)) {
                        reset = true;
                    }
                } break;

            default:
            }
            
            if (reset) break;
        }

        if (reset) {
            // invokeLater runs the work on the Swing event thread after this callback returns. The
            // console and the style sheets are reset before the view is rebuilt from the current
            // document.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        console.reset();
                        userStyleSheets.reset();

                        Document document = docView.getDocument();
                        docView.rebuildView(document);
                    }
                });
        }
    }

    // Returns true if node is one of the elements described by patterns:
    // a style element, or a meta or link element whose attribute has
    // the expected value.
    static private boolean matches(Node node)
    {
        // Only element nodes can match; null and other node types never do.
        if (node == null || node.getType() != Node.Type.ELEMENT) {
            return false;
        }

        Element e = (Element) node;

        Name elementName = e.getName();

        for (Object[] p : patterns) {
            if (p[0] == elementName) { // === OK for Name instances.
                Name attribName = (Name) p[1];
                if (attribName == null) {
                    return true;
                } else {
                    String value = e.getAttribute(attribName);
                    if (value != null) {
                        String attribValue = (String) p[2];
                        if (attribValue == null) {
                            return true;
                        } else {
                            // The value is whitespace-collapsed and lowercased before comparison.
                            // For example, " Alternate  StyleSheet " becomes "alternate
                            // stylesheet" and matches the third row.
                            value = XMLText.collapseWhiteSpace(value);
                            if (attribValue.equals(value.toLowerCase())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    final public UserStyleSheets userStyleSheets;
    final public UserStylesConsole console;

    // ---

    private final DocumentView docView;

    // ---

    static private final Object[][] patterns =
    {
        new Object[] {
            UserStyleSheets.META_ELEMENT,
            UserStyleSheets.HTTP_EQUIV_ATTR,
            "default-style"
        },

        new Object[] {
            UserStyleSheets.LINK_ELEMENT,
            UserStyleSheets.REL_ATTR,
            "stylesheet"
        },

        new Object[] {
            UserStyleSheets.LINK_ELEMENT,
            UserStyleSheets.REL_ATTR,
            "alternate stylesheet"
        },

        new Object[] {
            UserStyleSheets.STYLE_ELEMENT,
            null,
            null
        }
    };
}
