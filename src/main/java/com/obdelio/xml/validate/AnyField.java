package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Acts as an unconstrained Field.
 * <p>
 * AnyElementType returns this field from its
 * getAttributeFields() and getChildElementFields() methods.
 *
 * @see AnyElementType#getAttributeFields() 
 */
public final class AnyField implements Field {

    /**
     * Stateless shared instance; its identity is what callers compare and append.
     */
    public static final AnyField INSTANCE = 
        new AnyField();

    /**
     * Always returns null.
     */
    public Name getFieldName() {
        // Null because no single name applies; matching goes through getFieldNameClass, which
        // accepts every name. Callers must not read null here as a missing field.
        return null;
    }

    /**
     * Always returns AnyNameClass.INSTANCE.
     */
    public NameClass getFieldNameClass() {
        // Never null, so callers matching by name class always find this field matches every name.
        return AnyNameClass.INSTANCE;
    }

    /**
     * Always returns "*".
     */
    public String getFieldLabel(boolean qualified, 
        NamespaceToPrefixes nsBindings) {
        // The label is the same for every name and namespace binding.
        return "*";
    }

}
