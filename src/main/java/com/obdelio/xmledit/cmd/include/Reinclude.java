/*
 * Reruns XInclusion processing, either for the whole document or for one inclusion directive taken
 * from the selection. prepare checks that the document has inclusion schemes and picks the target:
 * the document for "[all]", otherwise a recognized directive element or processing instruction
 * under an editable parent. doExecute hands that target to an XIncluder and then selects the nodes
 * that replaced the directive. For the whole document, it does nothing when no directive exists
 * and fails when a directive lies inside a read-only element. The fields that prepare sets are
 * consumed by doExecute, so prepare must run first.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public final class Reinclude extends RecordableCommand
{
    /**
     * Target chosen by prepare: the Document for "[all]", the directive element, or the parent
     * element of a directive processing instruction; doExecute clears it after processing.
     */
    private Tree processed;
    /**
     * Read from the document property in prepare; doExecute clears it once the includer has been
     * built.
     */
    private XInclusionScheme[] xinclSchemes;
    /**
     * Two-slot array passed to detectXInclusion with both slots set to the candidate node; it is
     * cleared afterwards so it holds no node between calls.
     */
    private Node[] directive = new Node[2];

    @Override
    public boolean prepare(DocumentView view, String argument,
        int x, int y)
    {
        processed = null;
        xinclSchemes = null;

        Document doc = view.getDocument();
        if (doc == null)
            return false;

        xinclSchemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        if (xinclSchemes == null)
            return false;

        // "[all]" reprocesses the whole document, so the document itself must be editable.
        if ("[all]".equals(argument))
        {
            if (!doc.isEditable())
                return false;

            processed = doc;
            return true;
        }

        boolean implicitElement = "[implicitElement]".equals(argument);
        Node toInspect = view.getSelectedNode(implicitElement);
        if (toInspect == null)
            return false;

        // Only elements and processing instructions can be directives. A selected text node is
        // replaced by its parent element when "[implicitElement]" is given and is rejected
        // otherwise; any other node type ends preparation.
        switch (toInspect.getType())
        {
        case PROCESSING_INSTRUCTION:
            break;
        case ELEMENT:
            break;
        case TEXT:
            if (implicitElement)
                toInspect = toInspect.getParentElement();
            else
                toInspect = null;
            if (toInspect == null)
                return false;
            break;
        default:
            return false;
        }

        // Directive editable?
        Element parent = toInspect.getParentElement();
        // Reprocessing replaces the directive inside its parent, so that parent must exist and be
        // editable.
        if (parent == null || !parent.isEditable())
            return false;

        // Fails for generated nodes (i.e. when node inclusion != null).

        if (toInspect.getInclusion() != null)
            return false;

        boolean found = false;

        directive[1] = directive[0] = toInspect;
        boolean element = toInspect.getType() == Node.Type.ELEMENT;

        // Schemes are tried in order and the first one that recognizes the node wins; a scheme
        // that throws InclusionException counts as not recognizing it. The element flag tells
        // detectXInclusion whether the node is an element or a processing instruction.
        for (int i = 0; i < xinclSchemes.length; ++i)
        {
            try
            {
                found = xinclSchemes[i].detectXInclusion(
                    directive, element, null);
            }
            catch (InclusionException ex)
            {
                // Ignore
            }

            if (found)
                break;
        }

        directive[1] = directive[0] = null;

        if (!found)
            return false;

        // An element directive is processed itself; for a processing instruction, its parent
        // element is processed instead.
        if (element)
            processed = (Element) toInspect;
        else
            processed = parent;

        return true;
    }

    @Override
    protected Object doExecute(DocumentView view, String argument,
        int x, int y)
    {
        // A document with no directive returns null without changes; a document with a directive
        // inside a read-only element fails before anything is edited.
        if (processed.getType() == Node.Type.DOCUMENT)
        {
            Element root = ((Document) processed).getRootElement();
            if (!containsDirective(root))
                return null;

            if (!checkDocument(root))
                return EXECUTION_FAILED;
        }

        XIncluder includer = new XIncluder(xinclSchemes);
        xinclSchemes = null;

        MarkManager markManager = view.getMarkManager();
        // beginMark and endMark bracket every mark change below, including the path where
        // processing fails.
        markManager.beginMark();

        ArrayList<Object> included = new ArrayList<Object>();
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();

        // After a successful run, a second entry in included, if present, is taken as the array of
        // nodes that replaced the directive.
        boolean result = includer.process(
            processed, included, null, errors, warnings);

        // Errors and warnings are shown whether or not processing succeeded.
        LoadDocument.showErrors(view.getPanel(), null, errors, warnings);
        processed = null;

        if (result)
        {
            view.describeUndo(Msg.msg("RI.reinclude"));

            Node[] replaced = null;

            if (included.size() >= 2)
                replaced = (Node[]) included.get(1);

            // The new nodes become the selection: the text mark is dropped, SELECTED is the first
            // node, SELECTED2 is the last node when there are several (it is removed for a single
            // node), and the caret moves into the first node.
            if (replaced != null)
            {
                markManager.remove("MARK");
                if (replaced.length > 1)
                    markManager.set("SELECTED2", 
                        replaced[replaced.length-1]);
                else
                    markManager.remove("SELECTED2");
                markManager.set("SELECTED", replaced[0]);

                view.moveDotInto(replaced[0]);
            }
        }

        markManager.endMark();
        return null;
    }

    /**
     * True when root, or any descendant element or processing instruction, is a directive for one
     * of the schemes.
     */
    private boolean containsDirective(Element root)
    {
        Object found = new DirectiveFinder(xinclSchemes).findInclusion(root);
        return (found != null);
    }

    // ---------------------------------------------------------------------
    // DirectiveFinder
    // ---------------------------------------------------------------------

    private static class DirectiveFinder
    {
        /**
         * Used for a depth-first search: findInclusion(Element) tests the element itself, then
         * recurses into child elements and processing instructions in document order, returning
         * the first directive found or null.
         */
        protected final XInclusionScheme[] xinclSchemes;
        protected Node[] directive = new Node[2];

        public DirectiveFinder(XInclusionScheme[] xinclSchemes)
        {
            this.xinclSchemes = xinclSchemes;
            directive = new Node[2];
        }

        protected Object findInclusion(Element elem)
        {
            directive[1] = directive[0] = elem;

            for (XInclusionScheme scheme : xinclSchemes)
            {
                try
                {
                    if (scheme.detectXInclusion(directive, true, null))
                        return elem;
                }
                catch (InclusionException ex)
                {
                    // Ignore.
                }
            }

            // Text and comment children are never tested as directives and are skipped.
            for (Node child = elem.getFirstChild(); 
                     child != null; 
                     child = child.getNextSibling())
            {
                switch (child.getType())
                {
                case PROCESSING_INSTRUCTION:
                    {
                        Object processed = findInclusion((ProcessingInstruction) child);
                        if (processed != null)
			    return processed;
                    }
                    break;
                case ELEMENT:
                    {
                        Object processed = findInclusion((Element) child);
                        if (processed != null)
			    return processed;
                    }
                    break;
                default:
                    break;
                }
            }

            return null;
        }

        protected Object findInclusion(ProcessingInstruction pi)
        {
            directive[1] = directive[0] = pi;

            for (XInclusionScheme scheme : xinclSchemes)
            {
                try
                {
                    if (scheme.detectXInclusion(directive, false, null))
                        return pi;
                }
                catch (InclusionException ex)
                {
                    // Ignore.
                }
            }

            return null;
        }
    }

    // ---------------------------------------------------------------------
    // ElementChecker
    // ---------------------------------------------------------------------

    private boolean checkDocument(Element root)
    {
        // True when no read-only element contains a directive anywhere in its subtree.
        Object error = Traversal.traverse(root, new ElementChecker(xinclSchemes));
        return (error == null);
    }

    /**
     * Traversal handler that stops the walk by returning the first directive found inside a
     * read-only element. Read-only elements without one are skipped with LEAVE_ELEMENT, since
     * findInclusion has already searched their whole subtree.
     */
    private static final class ElementChecker 
        extends DirectiveFinder
        implements Traversal.Handler
    {
        public ElementChecker(XInclusionScheme[] xinclSchemes)
        {
            super(xinclSchemes);
        }

        @Override
        public Object enterElement(Element elem)
        {
            if (elem.isReadOnly())
            {
                Object processed = findInclusion(elem);
                if (processed != null)
                   return processed;

                return Traversal.LEAVE_ELEMENT;
            }

            // Editable elements return null, so the traversal continues into their children.
            return null;
        }

        @Override
        public Object leaveElement(Element elem)
        {
            return null;
        }

        @Override
        public Object processText(Text text)
        {
            return null;
        }

        @Override
        public Object processPI(ProcessingInstruction pi)
        {
            return null;
        }

        @Override
        public Object processComment(Comment comment)
        {
            return null;
        }
    }
}
