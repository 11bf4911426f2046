/*
 * Holds a template element already passed through Templates.prepare, together with its source
 * text. format writes it back as XML and expand produces an evaluated copy for a context node,
 * both by delegating to Templates.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ParseException;

// --- XMLTemplate --------------------------------------------------

final class XMLTemplate
{
    private final Element element;
    private final String stringForm;

    public XMLTemplate(Element element, String stringForm,
                       PrefixToNamespace prefixMap)
         throws ParseException
    {
        // Parse errors in any of the template's expressions surface here, when the template is
        // built.
        this.element = (Element) Templates.prepare(element, prefixMap);
        this.stringForm = stringForm;
    } 

    public String format(boolean pretty, PrefixEntry[] prefixPrefs)
    {
        return Templates.format(this.element, pretty, prefixPrefs);
    }

    public Element expand(XNode contextNode, ExprContext context)
         throws EvalException 
    {
        return (Element) Templates.expand(this.element, contextNode, context);
    }

    /**
     * Returns the source text given at construction, not the output of format.
     */
    public String toString()
    {
        return this.stringForm;
    } 
}
