/*
 * Base for script commands that change a whole document. executeCommand ignores its arguments,
 * takes the context node's owner document, and hands it to the subclass's edit together with the
 * expression context and console. The static helpers read optional settings from global variables
 * of that context.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.toxml.process.xpscript.Command;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.toxml.process.xpscript.WithVariables;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

abstract class EditStep extends Command 
{

    // Abstract method ---------------------------------------------------

    protected abstract void edit(Document ownerDoc, ExprContext exprContext, 
                           Console console);
    
    // Command interface --------------------------------------------------

    public void executeCommand(Object[] args, XNode contextNode, 
                               ExprContext exprContext, NamespacePrefixMap prefixMap, Console console)
        throws Exception
    {
        // Each step works on the entire owner document, not just the context node.
        edit((Document) contextNode.document(), exprContext, console);
    }

    // Utilities ---------------------------------------------------------

    protected static String getStringParam(ExprContext expr, String name,
                                           String defaultValue)
    {
        // Settings come only from contexts that implement WithVariables; any other context gets
        // the default. Any exception during lookup or conversion also yields the default.
        if (expr instanceof WithVariables) {
            try {
                // The variable name is taken in no namespace.
                Name gname = Name.get(Namespace.NONE, name);
                Variant gvar = ((WithVariables) expr).getGlobalVariable(gname, null);

                if (gvar == null) {
                    return defaultValue;
                } else {
                    return gvar.convertToString();
                }
            } catch (Exception ex) {
            }
        }

        return defaultValue;
    }

    protected static boolean getBooleanParam(ExprContext expr, String name,
                                             boolean defaultValue)
    {
        String value = getStringParam(expr, name, null);

        if (value != null) {
            // Matching is exact and case-sensitive: yes or 1 gives true, but Yes, TRUE or any
            // other text falls back to defaultValue, as does a missing variable.
            if ("true".equals(value) || "yes".equals(value) || "on".equals(value) || "1".equals(value)) {
                return true;
            }
            if ("false".equals(value) || "no".equals(value) || "off".equals(value) || "0".equals(value)) {
                return false;
            }
        }

        return defaultValue;
    }
    
}
