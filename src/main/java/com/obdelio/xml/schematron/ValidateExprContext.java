package com.obdelio.xml.schematron;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.Variant;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * The ExprContext of a validation: the let variables in scope (a stack of
 * frames, one per schema, phase, pattern or rule being evaluated), the keys
 * of the schema and the documents loaded by the document() function.
 */
final class ValidateExprContext extends ExprContextImpl
{
    /**
     * Relative URIs passed to the document() function without a base node
     * are resolved against this URL, when not null.
     */
    public URL defaultBaseURL;

    private final KeySpec[] keySpecs;

    private final ArrayList<LetVariable[]> frameVariables =
        new ArrayList<LetVariable[]>();
    private final ArrayList<Variant[]> frameValues = new ArrayList<Variant[]>();

    private final IdentityHashMap<XNode, ArrayList<XNode>> nodeLists =
        new IdentityHashMap<XNode, ArrayList<XNode>>();
    /**
     * Per document, per key name: the nodes having each key value.
     */
    private final IdentityHashMap<XNode, 
        HashMap<Name, HashMap<String, ArrayList<XNode>>>> keyIndexes =
        new IdentityHashMap<XNode, 
            HashMap<Name, HashMap<String, ArrayList<XNode>>>>();

    public ValidateExprContext(KeySpec[] keySpecs)
    {
        this.keySpecs = keySpecs;
    }

    // -----------------------------------------------------------------------
    // Variables
    // -----------------------------------------------------------------------

    /**
     * Evaluates <code>variables</code> in order, with
     * <code>contextNode</code> as the context node, and pushes their
     * values. A variable may refer to the variables preceding it.
     */
    public void pushVariables(LetVariable[] variables, XNode contextNode)
        throws EvalException
    {
        Variant[] values = new Variant[variables.length];
        // The frame is pushed before any value is computed, so each expression can already see the
        // variables before it, while those not yet evaluated stay null and are skipped.
        frameVariables.add(variables);
        frameValues.add(values);

        URL savedBaseURL = defaultBaseURL;
        try {
            for (int i = 0; i < variables.length; ++i) {
                LetVariable var = variables[i];
                // Each variable resolves relative document() URIs against its own base URL; the
                // caller's URL is restored in the finally block, on error too.
                defaultBaseURL = var.baseURL;

                try {
                    values[i] = var.expr.eval(contextNode, this).makePermanent();
                } catch (EvalException e) {
                    // The half-filled frame is removed before rethrowing, so a failed push leaves
                    // the stack as it was and needs no popVariables from the caller.
                    popVariables();
                    throw new EvalException(Msg.msg("cannotEvaluateVariable", 
                                                    var.name, e.getMessage()),
                                            e);
                }
            }
        } finally {
            defaultBaseURL = savedBaseURL;
        }
    }

    /**
     * Removes the variables pushed by the last call to pushVariables.
     */
    public void popVariables()
    {
        // Must only follow a successful pushVariables; on an empty stack remove(-1) throws.
        int last = frameVariables.size() - 1;
        frameVariables.remove(last);
        frameValues.remove(last);
    }

    public Variant getVariableValue(Name name, XNode contextNode) 
        throws EvalException
    {
        // The innermost frame first. In a frame being evaluated, the
        // variables not yet evaluated have a null value.
        for (int i = frameVariables.size() - 1; i >= 0; --i) {
            LetVariable[] variables = frameVariables.get(i);
            Variant[] values = frameValues.get(i);

            // Scanning from the end lets a later variable of a frame shadow an earlier one with
            // the same name.
            for (int j = variables.length - 1; j >= 0; --j) {
                if (values[j] != null && variables[j].matches(name)) {
                    return values[j];
                }
            }
        }

        // Names bound in no frame are left to the base context.
        return super.getVariableValue(name, contextNode);
    }

    // -----------------------------------------------------------------------
    // Nodes and keys
    // -----------------------------------------------------------------------

    /**
     * Returns all the nodes of <code>document</code> in document order:
     * the document node itself, elements, the attributes of an element
     * following this element, texts, comments and processing
     * instructions. The list is computed once per document.
     */
    public ArrayList<XNode> getNodes(XNode document)
    {
        // Keyed by node identity, so each document object is walked once for the life of this
        // context.
        ArrayList<XNode> list = nodeLists.get(document);
        if (list == null) {
            list = new ArrayList<XNode>();
            collectNodes(document, list);
            nodeLists.put(document, list);
        }
        return list;
    }

    private static void collectNodes(XNode node, ArrayList<XNode> list)
    {
        XNode.Type type = node.type();
        // The declaration and anything below it are left out of the list.
        if (type == XNode.Type.DOCUMENT_TYPE_DECLARATION) {
            return;
        }

        list.add(node);

        if (type == XNode.Type.ELEMENT) {
            // Attributes go right after their element and before its children, which keeps
            // document order.
            Iterator<XNode> attributes = node.attributes();
            while (attributes.hasNext()) {
                list.add(attributes.next());
            }
        }

        for (XNode child = node.firstChild(); child != null; 
             child = child.following()) {
            collectNodes(child, list);
        }
    }

    public NodeIterator getKeyedNodes(Name name, String value, XNode context)
        throws EvalException
    {
        // A node with no document falls back to its topmost ancestor as the root to index.
        XNode document = context.document();
        if (document == null) {
            document = context;
            while (document.parent() != null) {
                document = document.parent();
            }
        }

        HashMap<Name, HashMap<String, ArrayList<XNode>>> indexes =
            keyIndexes.get(document);
        if (indexes == null) {
            indexes = new HashMap<Name, HashMap<String, ArrayList<XNode>>>();
            keyIndexes.put(document, indexes);
        }

        HashMap<String, ArrayList<XNode>> index = indexes.get(name);
        if (index == null) {
            // Indexes are built lazily, once per document and key name.
            boolean found = false;
            index = new HashMap<String, ArrayList<XNode>>();

            // Several keys may have the same name: their nodes are merged.
            for (KeySpec keySpec : keySpecs) {
                if (keySpec.name.equals(name)) {
                    found = true;
                    keySpec.index(getNodes(document), this, index);
                }
            }
            // A name matching no KeySpec is not cached, so every call with it fails again.
            if (!found) {
                throw new EvalException(Msg.msg("unknownKey", name));
            }

            indexes.put(name, index);
        }

        // A value with no nodes gives an empty iterator rather than an error.
        ArrayList<XNode> nodes = index.get(value);
        if (nodes == null) {
            return NullNodeIterator.INSTANCE;
        }
        // The array is new on each call, so the iterator never shares the cached list.
        return new ArrayNodeIterator(nodes.toArray(new XNode[nodes.size()]));
    }

    // -----------------------------------------------------------------------
    // document()
    // -----------------------------------------------------------------------

    public NodeIterator getDocument(String uriRef, URL baseURL)
        throws EvalException
    {
        // An explicit base URL wins; defaultBaseURL is only the fallback.
        return super.getDocument(uriRef, 
                                 (baseURL == null) ? defaultBaseURL : baseURL);
    }
}
