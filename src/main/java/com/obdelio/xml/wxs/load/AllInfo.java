/*
 * Builds an all-group particle after checking the placement and occurrence limits on all groups;
 * any breach is logged and yields null.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.AllParticle;
import com.obdelio.xml.wxs.validate.Particle;

final class AllInfo extends ModelGroupInfo {
    public AllInfo(Info parent) {
        super(parent);
    }

    protected Particle createParticle(Particle[] children, int occursMin,
                                      int occursMax, LoadState state) {
        // The group is allowed directly inside a named group or as the content of a complex type,
        // restriction or extension; any other parent is rejected.
        boolean topLevel = (parent instanceof GroupInfo);
        boolean context =
            ((parent instanceof ComplexTypeInfo) ||
             (parent instanceof RestrictionInfo) ||
             (parent instanceof ExtensionInfo));

        if (!topLevel && !context) {
            state.errors.append(this, "cos-all-limited.1",
                                "allGroupNotTopLevelParticle1");
            return null;
        }

        // Inside a type the group itself may occur only as 0..1 or 1..1, so for example minOccurs
        // 2 or maxOccurs 3 is rejected.
        if (context && !((occursMin == 0 || occursMin == 1) && occursMax == 1)) {
            state.errors.append(this, "cos-all-limited.1",
                                "allGroupNotTopLevelParticle2");
            return null;
        }

        // Each child must have maxOccurs 0 or 1, and the first child that breaks this ends the
        // check.
        for (int i = 0; i < children.length; i++) {
            int max = children[i].getMaxOccurs();
            if (max != 0 && max != 1) {
                state.errors.append(this, "cos-all-limited.2",
                                    "allGroupParticlesNotOptional");
                return null;
            }
        }

        return new AllParticle(children, occursMin, occursMax);
    }
}
