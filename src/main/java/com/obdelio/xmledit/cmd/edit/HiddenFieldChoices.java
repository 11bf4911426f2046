/*
 * Groups a non-empty list of field choices into one Field that has no single name and serves as
 * its own NameClass. A name belongs to it when it is the very same Name object as the name of some
 * choice's field. Its label comes from the labels of the first one or two choices, and
 * getFieldChoice maps a matched name back to its choice.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;

import java.util.List;

public final class HiddenFieldChoices implements Field, NameClass
{
    public HiddenFieldChoices(List<FieldChoice> list)
    {
	// The list must not be empty, because getFieldLabel reads its first element without checking.
	assert (list != null && list.size() > 0);
	this.list = list;
    }

    // Field ............................................................

    @Override
    public Name getFieldName()
    {
	return null;
    }

    @Override
    public NameClass getFieldNameClass()
    {
	return this;
    }

    @Override
    public String getFieldLabel(boolean qualified, 
	NamespaceToPrefixes nsDecl)
    {
	// With three or more choices, only the first two labels reach the message; a single choice
	// uses the singular message key.
	if (list.size() > 1)
	    return Msg.msg("hiddenFieldChoices", list.get(0).label, 
			      list.get(1).label);
	else
	    return Msg.msg("hiddenFieldChoice", list.get(0).label);
    }

    // NameClass ........................................................

    @Override
    public boolean containsName(Name name)
    {
	for (FieldChoice fc : list)
	{
	    Field fcField = fc.field;
	    assert (fcField != null && fcField.getFieldName() != null);

	    // Names are compared by identity, so an equal but distinct Name instance does not match.
	    if (fcField.getFieldName() == name)
		return true;
	}

	return false;
    }

    @Override
    public boolean containsAnyName()
    {
	return false;
    }

    // ...................................................................

    public FieldChoice getFieldChoice(Name name)
    {
	for (FieldChoice fc : list)
	{
	    Field fcField = fc.field;

	    if (fcField.getFieldName() == name)
		return fc;
	}

	return null;
    }

    // ...................................................................

    public final List<FieldChoice> list;
}
