/*
 * Runs an if/elseif/else chain of script actions: each TestCase pairs an optional XPath condition
 * with a block of actions. performAction tests the cases in array order, runs only the first block
 * whose condition holds, and then stops. A case with no expression always passes, so it acts as
 * the else branch. resolveCommands must reach every block before execution, and toString renders
 * the chain back as script text.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;

final
class IfAction extends Action {
    public static final
    class TestCase {
        public final XPathExpr expr;
        public final Action[] actions;

        public TestCase(XPathExpr expr,
                        Action[] actions) {
            this.expr = expr;
            this.actions = actions;
        }
    }

    public final TestCase[] testCases;

    public IfAction(TestCase[] testCases) {
        super("if");
        this.testCases = testCases;
    }

    /**
     * Resolves commands in every branch, not just one, because which branch runs is only known
     * when the conditions are evaluated at perform time.
     */
    public void resolveCommands(Script script) throws ScriptLoadException {
        for (TestCase tc : testCases) {
            for (Action a : tc.actions) {
                a.resolveCommands(script);
            }
        }
    }

    public void performAction(XNode contextNode, ExprContext contextEnv,
                              NamespacePrefixMap nspmap, Console console)
        throws EvalException, ActionException {

        TestCase[] tests = testCases;
        for (int i = 0, iSize = tests.length; i < iSize; ++i) {
            TestCase tc = tests[i];

            boolean test = true;
            if (tc.expr != null) {
                // Evaluation failures escape as EvalException without wrapping, because this call
                // is outside the try below.
                test = tc.expr.expr.eval(contextNode, contextEnv).convertToBoolean();
            }

            if (test) {
                Action[] actions = tc.actions;
                for (int j = 0, jSize = actions.length; j < jSize; ++j) {
                    Action a = actions[j];
                    // ActionException passes through unchanged; any other exception is wrapped
                    // with the failing action's name and script position, so the report points at
                    // that action.
                    try {
                        a.performAction(contextNode, contextEnv, nspmap, console);
                    } catch (ActionException e) {
                        throw e;
                    } catch (Exception e) { // runtime exception
                        throw new ActionException(
                            a.name, a.scriptURL, a.lineNumber, a.columnNumber,
                            ThrowableUtil.reason(e));
                    }
                }
                // Leaving after the first matching branch keeps every later elseif or else branch
                // from running.
                break;
            }
        }
    }

    public void toString(int level, StringBuilder buf) {
        int last = testCases.length - 1;
        for (int i = 0; i <= last; ++i) {
            TestCase tc = testCases[i];
            indent(level, buf);
            // For three cases this writes "if A {", "} elseif B {", "} else {" and then the
            // closing brace; a single case is just "if". Child actions are indented four more.
            buf.append(i == 0 ? "if " :
                       (i == last ? "} else" : "} elseif "));

            if (tc.expr != null) {
                buf.append(tc.expr);
            }
            buf.append(" {\n");

            Action[] actions = tc.actions;
            for (Action a : actions) {
                a.toString(level+4, buf);
                buf.append('\n');
            }
        }
        indent(level, buf);
        buf.append('}');
    }
}
