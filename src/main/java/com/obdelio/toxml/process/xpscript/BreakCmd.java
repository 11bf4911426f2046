/*
 * Implements break by throwing a ForEachException built with true, which leaves the enclosing
 * loop.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

/**
 * The <code>break</code> command. Leaves the enclosing loop.
 */
final class BreakCmd extends Command
{
   @Override
   public void executeCommand(Object[] arguments,
                              XNode contextNode,
                              ExprContext exprContext,
                              NamespacePrefixMap prefixMap,
                              Console console)
      throws ForEachException
   {
      // The arguments and context are ignored; Commands registers break with zero arguments.
      throw new ForEachException(true);
   }
}
