/*
 * Provides the XPath evaluation context for running scripts against one edited document. It holds
 * global variables and an index of keyed nodes, and it answers id lookups. For nodes of the edited
 * document, id and key queries use this object's own state or a tree walk; for nodes of other
 * documents they go to OutermostExprContext. Variable lookups ignore the context node, so every
 * variable is global. isChildElement answers from HTMLElements.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.HTMLElements;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ArrayNodeIterator;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NullNodeIterator;
import com.obdelio.xml.xpath.OutermostExprContext;
import com.obdelio.xml.xpath.Variant;

import java.util.HashMap;
import java.util.Map;

public class ScriptExprContext extends OutermostExprContext
    implements WithVariables
{
    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------

    public final Document editedDocument;

    private final IdentityLinearHashtable<Name,Variant> globalVariables;

    // Key name -> (key value -> keyed nodes).
    private final IdentityLinearHashtable<Name,Map<String,XNode[]>> keys;

    //---------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------

    public ScriptExprContext(Document editedDocument)
    {
        this.editedDocument = editedDocument;
        globalVariables = new IdentityLinearHashtable<Name,Variant>();
        keys = new IdentityLinearHashtable<Name,Map<String,XNode[]>>();
    }

    //---------------------------------------------------------------------
    // WithVariables
    //---------------------------------------------------------------------

    public Variant setGlobalVariable(Name name, Variant value)
    {
        // A null value removes the variable rather than storing null.
        if (value == null) {
            return globalVariables.remove(name);
        } else {
            return globalVariables.put(name, value);
        }
    }

    public Variant getGlobalVariable(Name name, XNode context)
    {
        // The context node is not used; the same binding is seen from every node.
        return globalVariables.get(name);
    }

    public Variant getVariableValue(Name name, XNode contextNode)
    {
        // Every variable reference resolves against the global table, with no local scope in this
        // class.
        return getGlobalVariable(name, contextNode);
    }

    /**
     * Follows the HTML content model; a context for another vocabulary overrides this.
     */
    public boolean isChildElement(Name parentName, Name childName)
    {
        return HTMLElements.mayContain(parentName, childName);
    }

    //---------------------------------------------------------------------
    // ExprContext
    //---------------------------------------------------------------------

    // For the edited document, IDs are searched by walking the whole tree
    // because the document is modified while the script runs.

    public @Override XNode findElementWithId(XNode context, String value)
        throws EvalException
    {
        // Nodes of any other document use the superclass lookup.
        if (context.document() != editedDocument) {
            return super.findElementWithId(context, value);
        }
            
        Element root = editedDocument.getRootElement();
        // Without an index, each call walks the tree again, which stays correct while the script
        // edits it.
        return findId(root, value);
    }

    private static Element findId(Element element, String value)
    {
        // Checks the element before its children, so the first match in document order wins. If
        // the attribute is absent, String.equals(null) returns false.
        if (value.equals(element.getAttribute(ID_ATTR))) {
            return element;
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element child0 = findId((Element) child, value);
                if (child0 != null) {
                    return child0;
                }
            }
        }

        return null;        
    }

    private static final Name ID_ATTR = Name.get("id");

    public @Override boolean isElementWithId(XNode context, String value)
        throws EvalException
    {
        if (context.document() != editedDocument) {
            return super.isElementWithId(context, value);
        }

        // Only the context node's own id attribute is compared; no tree walk is needed.
        return value.equals(context.attributeValue(ID_ATTR));
    }

    /**
     * Adds node under value in the index named by name, creating the index on first use. For
     * example, two calls with "a", first with n1 and then with n2, store [n1, n2]. A node added
     * twice is listed twice.
     */
    public @Override void updateKey(Name name, String value, XNode node)
    {
        Map<String,XNode[]> newIndex = keys.get(name);
        if (newIndex == null) {
            newIndex = new HashMap<String,XNode[]>();
            keys.put(name, newIndex);
        }

        XNode[] nodes = newIndex.get(value);
        XNode[] newNodes;
        if (nodes == null) {
            newNodes = new XNode[] {node};
        } else {
            newNodes = ArrayUtil.append(nodes, node);
        }

        newIndex.put(value, newNodes);
    }

    /**
     * A null value drops the entire index for name; otherwise only that value's entry is removed.
     */
    public @Override void deleteKey(Name name, String value)
    {
        if (value == null) {
            keys.remove(name);
        } else {
            Map<String,XNode[]> index = keys.get(name);
            if (index != null) {
                index.remove(value);
            }
        }
    }

    public @Override NodeIterator getKeyedNodes(Name name, String value,
                                                XNode context)
        throws EvalException
    {
        if (context.document() != editedDocument) {
            return super.getKeyedNodes(name, value, context);
        }

        // A missing index, missing value or empty array yields an empty iterator instead of null.
        Map<String,XNode[]> index = keys.get(name);
        if (index == null) {
            return NullNodeIterator.INSTANCE;
        }

        XNode[] prevResults = index.get(value);
        if (prevResults == null || prevResults.length == 0) {
            return NullNodeIterator.INSTANCE;
        }

        // Nodes come back in the order updateKey added them.
        return new ArrayNodeIterator(prevResults);
    }
}
