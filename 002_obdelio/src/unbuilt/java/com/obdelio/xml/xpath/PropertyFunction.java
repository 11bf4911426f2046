/*
 * Builds the XPath property() call, which reads a named property from a node and returns it as a
 * string. The array overload checks the argument count and hands off to the two-expression
 * overload. That overload converts the arguments to a node-set expression and a string expression,
 * then returns a string expression that does the work on each evaluation. Evaluation uses only the
 * first node of the set, resolves the property name against the context node's prefix map, and
 * returns the property value's toString or the empty string.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Implementation of XPath function "property".
 * See Function for details.
 */
class PropertyFunction implements Function
{
    public PropertyFunction() {
    }

    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] args, 
                 PrefixToNamespace namespacePrefixMap, boolean strict) 
        throws ParseException
    {
        // Only property(name) and property(node-set, name) are accepted; the namespacePrefixMap
        // and strict parameters play no part in building the call.
        if (args.length < 1 || args.length > 2) {
            throw new ParseException(
                "should be: property(name) or property(node-set, name)");
        }

        if (args.length == 1) {
            // With one argument the node-set is the context node itself, so property('a') behaves
            // like property(., 'a').
            return makeCallExpr(new SelfAxisExpr(), args[0]);
        } else {
            return makeCallExpr(args[0], args[1]);
        }
    }

    ConvertibleExpr makeCallExpr(ConvertibleExpr nodeSetExpr, 
                                 ConvertibleExpr nameExpr) 
        throws ParseException
    {
        final ConvertibleNodeSetExpr ne = nodeSetExpr.makeNodeSetExpr();
        final ConvertibleStringExpr se = nameExpr.makeStringExpr();

        return new ConvertibleStringExpr() {
                @Override
                public String eval(XNode context, ExprContext exprContext) 
                    throws EvalException 
                {
                    Node node = null;
                    // Only the first node produced by the iterator is looked at; an empty set
                    // gives null and leads to the empty string.
                    XNode x = ((NodeSetExpr)ne).eval(context, exprContext).next();
                    if (x != null) {
                        if (x instanceof Attribute) {
                            // An attribute is replaced by the element stored in its element field,
                            // so the property is read from that element.
                            node = ((Attribute) x).element;
                        } else if (x instanceof Node) {
                            node = (Node) x;
                        }
                    }
                    
                    // An item that is neither an Attribute nor a Node leaves node null and yields
                    // the empty string without evaluating the name argument.
                    if (node != null) {
                        String property = ((StringExpr)se).eval(
                            context, exprContext);
                        // The name is parsed against the context node's prefixes, not the map
                        // given at parse time; when parsing returns null, Name.fromString is tried
                        // as a second form.
                        Name name = Name.parse(
                            property, true, context.namespacePrefixMap());
                        if (name == null) {
                            name = Name.fromString(property);
                        }

                        Object o;
                        // A name that cannot be built and a property that is absent both give the
                        // empty string, the same result as an empty node-set.
                        if (name != null && (o = node.getProperty(name)) != null) {
                            return o.toString();
                        }
                    }
                    return "";
                }
            };
    }
}

/*
  <xsl:value-of select="property('text:value')"/>
 */
