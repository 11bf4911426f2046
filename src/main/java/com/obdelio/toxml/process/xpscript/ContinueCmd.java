/*
 * Implements the continue command: it always throws a ForEachException with its break flag false,
 * which the enclosing for-each loop catches to move on to its next node.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class ContinueCmd extends Command
{
    public void executeCommand(Object[] args, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws ForEachException
    {
        throw new ForEachException(false); // !breakForEach
    }
}
