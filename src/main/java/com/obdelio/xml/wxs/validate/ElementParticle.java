package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

/**
 * An &lt;xsd:element> combined with its minOccurs, maxOccurs attributes.
 * The &lt;xsd:element> may have a ref attribute.
 */
public final class ElementParticle extends Particle {
    private Name elementName;

    public ElementParticle(Name elementName, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        this.elementName = elementName;
    }

    /**
     * Particle kind code 3 identifies an element particle.
     */
    public Type getType() {
        return Type.ELEMENT;
    }

    public Name getElementName() {
        return elementName;
    }

    /**
     * The range of an element particle is just its own occurrence bounds.
     */
    public int rangeMin() {
        return minOccurs;
    }

    public int rangeMax() {
        return maxOccurs;
    }

    protected void toString(StringBuilder buf) {
        buf.append(elementName.format(false, null));
    }
}
