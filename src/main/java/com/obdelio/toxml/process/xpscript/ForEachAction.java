/*
 * Implements the for-each action: evaluates its XPath expression against the context node,
 * converts the result to a node set and runs its nested actions once per node, with that node as
 * context. Nested break and continue commands surface as ForEachException, which ends the loop or
 * skips to the next node. resolveCommands passes command resolution down to every nested action.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;

final class ForEachAction extends Action
{
    public final XPathExpr expr;
    public final Action[] actions;

    public ForEachAction(XPathExpr expr, Action[] actions)
    {
        super("for-each");
        this.expr = expr;
        this.actions = actions;
    }

    public void resolveCommands(Script script)
        throws ScriptLoadException
    {
        for (Action action: actions) {
            action.resolveCommands(script);
        }
    }

    public void performAction(XNode contextNode, ExprContext exprContext,
        NamespacePrefixMap nsPrefixMap, Console console)
        throws EvalException, ActionException
    {
        NodeIterator iter = expr.expr.eval(
            contextNode, exprContext
        ).makePermanent().convertToNodeSet();

        while (true) {
            XNode n = iter.next();
            if (n == null) {
                break;
            }

            try {
                performActions(
                    actions, n, exprContext, nsPrefixMap, console
                );
            }
            catch (ForEachException x) {
                // A break flag ends the whole loop; a continue flag falls through to the next
                // node, with the rest of the body for the current node skipped.
                if (x.breakForEach) { // i.e. !continue
                    break;
                }
            }
        }
    }

    /**
     * Runs actions in sequence, stopping at the first failure.
     */
    static void performActions(Action[] actions, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws ActionException
    {
        for (Action action: actions) {
            try {
                action.performAction(
                    contextNode, exprContext, nsPrefixMap, console
                );
            }
            catch (ActionException x) {
                throw x;
            }
            catch (Exception x) {
                // Wrap the original exception.
                throw new ActionException(
                    action.name, action.scriptURL, action.lineNumber,
                    action.columnNumber, ThrowableUtil.reason(x)
                );
            }
        }
    }

    /**
     * Nested actions are printed four columns deeper than the for-each line, one per line, inside
     * braces.
     */
    public void toString(int indentLevel, StringBuilder buf)
    {
        indent(indentLevel, buf);
        buf.append("for-each ");
        buf.append(expr);
        buf.append(" {\n");

        for (Action a: actions) {
            a.toString(indentLevel + 4, buf);
            buf.append('\n');
        }

        indent(indentLevel, buf);
        buf.append('}');
    }
}
