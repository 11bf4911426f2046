/*
 * Models a sequence group in a content model: an ordered list of child particles with its own
 * occurrence bounds. It computes how many items a match can span, simplifies nested groups, and
 * prints itself as a parenthesised, comma-separated list.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

public final class SequenceParticle extends Particle
{
    /**
     * Children in document order; the constructor stores the given array as is.
     */
    private Particle[] particles;

    public SequenceParticle(Particle[] particles, int minOccurs, int maxOccurs)
    {
        super(minOccurs, maxOccurs);

        this.particles = particles;
    }

    public Type getType()
    {
        return Type.SEQUENCE;
    }

    public Particle[] getParticles()
    {
        return particles;
    }

    /**
     * Element and wildcard children add their own minOccurs and nested groups their rangeMin; the
     * sum is multiplied by this sequence's minOccurs, so children with minimums 1 and 2 in a
     * sequence with minOccurs 3 give 9.
     */
    public int rangeMin()
    {
        int min = 0;

        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            switch (particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                min += particle.minOccurs;
                break;
            default:
                min += particle.rangeMin();
                break;
            }
        }

        return minOccurs * min;
    }

    /**
     * Children's maxima are summed and multiplied by maxOccurs; maxima 1 and 2 with maxOccurs 2
     * give 6.
     */
    public int rangeMax()
    {
        int max = 0;

        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i];

            int m;

            switch (particle.getType()) {
            case ELEMENT:
            case WILDCARD:
                m = particle.maxOccurs;
                break;
            default:
                m = particle.rangeMax();
                break;
            }

            // -1 stands for unbounded.
            if (m == UNBOUNDED || (m > 0 && maxOccurs == UNBOUNDED)) {
                return UNBOUNDED;
            }

            max += m;
        }

        return maxOccurs * max;
    }

    /**
     * Returns null when the sequence can occur at most zero times or has no children. It also
     * drops children that simplify to null and splices in the children of nested sequences that
     * occur exactly once. A single remaining child replaces a once-only sequence; otherwise a new
     * sequence with the same bounds is built.
     */
    public Particle simplify()
    {
        if (minOccurs == 0 && maxOccurs == 0) {
            // Useless.
            return null;
        }

        if (particles.length == 0) {
            return null;
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < particles.length; ++i) {
            Particle particle = particles[i].simplify();
            if (particle == null) {
                continue;
            }

            // Example: ((a,b),c) with the inner group 1..1 becomes (a,b,c).
            if (particle instanceof SequenceParticle &&
                particle.minOccurs == 1 &&
                particle.maxOccurs == 1) {
                SequenceParticle sp = (SequenceParticle) particle;
                Particle[] pp = sp.particles;

                for (int j = 0; j < pp.length; ++j) {
                    list.add(pp[j]);
                }
            } else {
                list.add(particle);
            }
        }

        int n = list.size();
        if (n == 0) {
            return null;
        } else if (n == 1 &&
                   minOccurs == 1 && maxOccurs == 1) {
            return (Particle) list.get(0);
        }

        Particle[] pp = new Particle[n];
        list.toArray(pp);

        return new SequenceParticle(pp, minOccurs, maxOccurs);
    }

    //--------------------------------------------------------------------

    protected void toString(StringBuilder sb)
    {
        sb.append('(');

        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }

            // Each child is appended in its own string form, giving for example (a,b).
            sb.append(particles[i]);
        }

        sb.append(')');
    }
}
