package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.ChoiceParticle;
import com.obdelio.xmledit.xsd.validate.Particle;

/**
 * A choice, unlike an all group, puts no limits here on its context or on its children's
 * occurrences.
 */
final class ChoiceInfo extends ModelGroupInfo {
    public ChoiceInfo(Info parent) {
        super(parent);
    }

    protected Particle createParticle(Particle[] buffer,
                                      int occursMin, int occursMax,
                                      LoadState state) {
        return new ChoiceParticle(buffer, occursMin, occursMax);
    }
}
