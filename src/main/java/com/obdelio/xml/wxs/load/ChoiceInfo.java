/*
 * Builds a choice particle from already converted children and the group's occurrence bounds, with
 * none of the extra checks that all groups apply.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.Particle;

final class ChoiceInfo extends ModelGroupInfo {
    public ChoiceInfo(Info parent) {
        super(parent);
    }

    protected Particle createParticle(Particle[] children,
                                      int occursMin, int occursMax,
                                      LoadState state) {
        return new ChoiceParticle(children, occursMin, occursMax);
    }
}
