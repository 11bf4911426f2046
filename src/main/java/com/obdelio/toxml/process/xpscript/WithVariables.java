package com.obdelio.toxml.process.xpscript;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;

/**
 * Implemented by expression contexts that hold global variables and keyed node indexes, and that
 * tell which element may contain which (used by the group command).
 */
public interface WithVariables
{
    public Variant setGlobalVariable(Name name, Variant value);

    public Variant getGlobalVariable(Name name, XNode contextNode)
        throws EvalException;

    public void updateKey(Name keyName, String keyValue, XNode keyedNode);

    public void deleteKey(Name keyName, String keyValue);

    /**
     * Whether an element named childName may be a child of an element named parentName.
     */
    public boolean isChildElement(Name parentName, Name childName);
}
