/*
 * Variable scope for one macro call: local variables live in this object's own table. Global
 * variables, keys and isChildElement go to the wrapped context, which must implement WithVariables
 * or the casts throw ClassCastException. getVariableValue checks locals first, so a parameter
 * shadows a global with the same name.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.DelegateExprContext;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

final
class MacroExprContext extends DelegateExprContext implements WithVariables {
    /**
     * Keys are compared by identity, so a lookup matches only the same Name instance that was
     * stored.
     */
    private IdentityLinearHashtable<Name,Variant> localVariables =
        new IdentityLinearHashtable<>();

    public
    MacroExprContext(ExprContext origContext) {
        super(origContext);
    }

    public Variant setLocalVariable(Name name, Variant value) {
        // A null value removes the binding; in both cases the previous value is returned.
        return (value == null ? localVariables.remove(name) :
                localVariables.put(name, value));
    }

    public Variant getLocalVariable(Name name, XNode contextNode) {
        // contextNode plays no part; a local's value does not depend on the node.
        return localVariables.get(name);
    }

    public Variant setGlobalVariable(Name name, Variant value) {
        return ((WithVariables) origContext).setGlobalVariable(name, value);
    }

    public
    Variant getGlobalVariable(Name name, XNode contextNode) throws EvalException
    {
        return ((WithVariables) origContext).getGlobalVariable(name, contextNode);
    }

    public
    Variant getVariableValue(Name qname, XNode contextNode) throws EvalException {
        Variant value = localVariables.get(qname);
        if (value == null) {
            value = getGlobalVariable(qname, contextNode);
        }
        return value;
    }

    public void updateKey(Name name, String value, XNode keyedNode) {
        ((WithVariables) origContext).updateKey(name, value, keyedNode);
    }

    public void deleteKey(Name name, String value) {
        ((WithVariables) origContext).deleteKey(name, value);
    }

    public boolean isChildElement(Name parentName, Name childName) {
        return ((WithVariables) origContext).isChildElement(parentName, childName);
    }
}
