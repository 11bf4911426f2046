/*
 * Registers this definition by name in the load state, reports a differing earlier one, and builds
 * an IdentityConstraint from its name, selector and fields.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.IdentityConstraint;

final class UniqueInfo extends IdentityConstraintInfo
{
    public
    UniqueInfo(Info source)
    {
	super(source);
    }

    public boolean
    equals(Object obj)
    {
	if(obj == null || !(obj instanceof UniqueInfo))
	    return false;

	UniqueInfo uniqueInfo = (UniqueInfo) obj;
	// Names are compared by reference, then the XPaths through sameXPaths.
	return this.name == uniqueInfo.name && sameXPaths(uniqueInfo);
    }

    public IdentityConstraint
    toIdentityConstraint(LoadState state)
    {
	// A differing earlier entry is reported, but this one still replaces it and is built.
	IdentityConstraintInfo old = 
	    (IdentityConstraintInfo) state.identityConstraints.put(name, this);
	if(old != null && !old.equals(this))
	{
	    state.errors.append(this, "x-c-props-correct", 
                "duplicateIdentityConstraint", name.format(false, this));
	}

	return new IdentityConstraint(0,
				      name, selector, fields, null);
    }
}
