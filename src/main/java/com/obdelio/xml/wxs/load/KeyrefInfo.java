/*
 * Represents a keyref-style identity constraint. It adds one property, the referenced name read by
 * init after the shared initialisation, and converts into an IdentityConstraint of kind 2 that
 * carries that name. Like a key, it registers itself by name in LoadState so that a differing
 * same-named constraint is reported.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

final class KeyrefInfo extends IdentityConstraintInfo
{
    public KeyrefInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context, SchemaErrors errors, SchemaErrors loadErrors)
    {
        super.init(element, schemaInfo, context, errors, loadErrors);

        // The default passed for a missing attribute is null, and that null then flows into equals
        // and into the built constraint.
        this.refer = getQNameAttribute(element, _REFER, null);
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof KeyrefInfo)
        {
            KeyrefInfo other = (KeyrefInfo)o;

            // refer is compared by reference like name, so both keyrefs must point at the same
            // Name object to be equal.
            return (name==other.name && this.refer==other.refer &&
                    sameXPaths(other));
        }
        return false;
    }

    public IdentityConstraint toIdentityConstraint(LoadState state)
    {
        // A key and a keyref with the same name never compare equal here, so defining both under
        // one name is reported as a duplicate.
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
            2, name, selector, fields, refer
        );
    }

    // properties

    public Name refer = null;
}
