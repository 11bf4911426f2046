/*
 * A ModelGroupInfo whose particle is a SequenceParticle built from the given child particles and
 * their minOccurs and maxOccurs bounds.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.SequenceParticle;

final class SequenceInfo extends ModelGroupInfo
{
    public SequenceInfo(Info parent)
    {
        super(parent);
    }

    protected Particle createParticle(Particle[] children,
        int minOccurs, int maxOccurs, LoadState state)
    {
        return new SequenceParticle(children, minOccurs, maxOccurs);
    }
}
