/*
 * Builds the expression for property(), which reads a named property of a node and returns it as a
 * string. The one-argument form runs on the context node through SelfAxisExpr. Only the first node
 * of the node-set is examined, and an attribute stands for its owning element. The result is an
 * empty string when there is no node, no usable name or no property value.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

// Function property(node-set, string)
// Function property(string)
//
// The one parameter function is equivalent to property(., string).
// Returns the "property" specified by its 2nd argument contained by the node
// specified by its 1st parameter.
//
class PropertyFunction implements Function
{
    /* package */ PropertyFunction() {}

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] args, 
					PrefixToNamespace namespace, boolean acceptUnknownPrefix)
	throws ParseException
    {
	if (args.length < 1 || args.length > 2) {
	    throw new ParseException("should be: property(name) or " +
				     "property(node-set, name)");
	}

	if (args.length == 1) {
	    return makeCallExpr(new SelfAxisExpr(), args[0]);
	} else {
	    return makeCallExpr(args[0], args[1]);
	}
    }

    ConvertibleExpr makeCallExpr(ConvertibleExpr nse, ConvertibleExpr se)
	throws ParseException
    {
	final ConvertibleNodeSetExpr nse0 = nse.makeNodeSetExpr();
	final ConvertibleStringExpr se0 = se.makeStringExpr();

	return new ConvertibleStringExpr() {
		public String eval(XNode node, ExprContext cx)
		    throws EvalException
		{
		    Node n = null;

		    NodeIterator iterator = nse0.eval(node, cx);
		    XNode nd = iterator.next();
		    if (nd != null) {
			if (nd instanceof Attribute) {
			    n = ((Attribute) nd).element;
			} else if (nd instanceof Node) {
			    n = (Node) nd;
			}
		    }

		    if (n != null) {
			String propertyName = se0.eval(node, cx);
			
			// Prefixes are resolved against the context node, not the node whose property is read.
			// When parsing as a qualified name fails, Name.fromString gets a second try.
			Name name = Name.parse(propertyName, true, 
					       node.namespacePrefixMap());
			if (name == null) {
			    name = Name.fromString(propertyName);
			}

			if (name != null) {
			    Object o = n.getProperty(name);
			    if (o != null) {
				// Any property object is returned through its toString.
				return o.toString();
			    }
			}
		    }

		    return "";
		}
	    };
    }
}
