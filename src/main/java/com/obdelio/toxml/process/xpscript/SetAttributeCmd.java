/*
 * Implements the set-attribute script command. It converts the raw arguments against ARG_SPEC,
 * then stores the value as an attribute with the given name on the target element through
 * putAttribute.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

final class SetAttributeCmd extends Command {
    @Override
    public void
    executeCommand(Object[] arguments, XNode node, ExprContext context,
            NamespacePrefixMap prefixMap, Console errorConsole)
        throws IllegalArgumentException
    {
        // The casts below rely on parseArguments returning values in ARG_SPEC order: name, value,
        // then element.
        Object[] args = parseArguments(arguments, ARG_SPEC, "set-attribute",
            node, context, prefixMap);

        Name name = (Name)args[0];
        String value = (String)args[1];
        Element element = (Element)args[2];

        element.putAttribute(name, value);
    }

    ///

    private static final String[] ARG_SPEC = {
        "name", "Name", null,
        "value", "String", null,
        "element", "Element", "(context node)"
    };
}
