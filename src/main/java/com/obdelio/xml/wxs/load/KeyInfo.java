/*
 * Turns a loaded key-style identity constraint into a validation IdentityConstraint of kind 1. It
 * registers itself by name in the shared LoadState, so a later definition with the same name but
 * different content is reported as a duplicate.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.IdentityConstraint;

final class KeyInfo extends IdentityConstraintInfo
{
    public KeyInfo(Info parent)
    {
        super(parent);
    }

    /**
     * Names are compared by reference, so two keys are equal only when they share the same Name
     * object and sameXPaths holds.
     */
    public boolean equals(Object o)
    {
        if (o != null && o instanceof KeyInfo)
        {
            KeyInfo other = (KeyInfo)o;
            return (name==other.name && sameXPaths(other));
        }
        return false;
    }

    public IdentityConstraint toIdentityConstraint(LoadState state)
    {
        // put replaces and returns any earlier entry under this name. An identical redefinition
        // passes silently, while a differing one is reported; any non-KeyInfo entry always
        // differs.
        IdentityConstraintInfo original =
            (IdentityConstraintInfo)
            state.identityConstraints.put(name, this);

        if (original != null && !original.equals(this))
        {
            state.errors.append(this, "x-c-props-correct",
                                "duplicateIdentityConstraint",
                                name.format(false, this));
        }

        // Make a local copy.
        return new IdentityConstraint(
            1, name, selector, fields, null
        );
    }
}
