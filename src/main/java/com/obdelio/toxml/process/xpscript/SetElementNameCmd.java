/*
 * Implements set-element-name. The first argument, typed ElementName in the spec, replaces the
 * name of the target element through setName.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class SetElementNameCmd extends Command {
    @Override
    public void
    executeCommand(Object[] arguments, XNode node, ExprContext context,
            NamespacePrefixMap prefixMap, Console errorConsole)
        throws IllegalArgumentException
    {
        // args follows ARG_SPEC order, so index 0 is the name and index 1 the element, whose third
        // spec field is "(context node)".
        Object[] args = parseArguments(arguments, ARG_SPEC, "set-element-name",
            node, context, prefixMap);

        Name name = (Name)args[0];
        Element element = (Element)args[1];

        element.setName(name);
    }

    ///

    private static final String[] ARG_SPEC = {
        "name", "ElementName", null,
        "element", "Element", "(context node)"
    };
}
