/*
 * Models a particle of type CHOICE: an array of child particles plus the group's own occurrence
 * bounds. rangeMin takes the smallest child minimum and rangeMax the largest child maximum, each
 * scaled by the group's bounds. Element and wildcard children are read by their own counts, while
 * group children are asked recursively. simplify rebuilds the group from simplified children and
 * flattens nested choices that occur exactly once. It lowers the minimum to 0 when any child
 * simplifies away, and toString joins children with '|'.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

public final class ChoiceParticle extends Particle {
    private Particle[] particles;

    public ChoiceParticle(Particle[] particles, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        this.particles = particles;
    }

    @Override
    public Type getType() {
        return Type.CHOICE;
    }

    public Particle[] getParticles() {
        return particles;
    }

    @Override
    public int rangeMin() {
        // Integer.MAX_VALUE marks that no child has been seen, so an empty choice yields 0; e.g.
        // child minimums 2, 1 and 3 with minOccurs 2 give 2 * 1 = 2.
        int min = Integer.MAX_VALUE;

        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            int particleMin;
            switch (particle.getType()) {
                case ELEMENT:
                case WILDCARD:
                    particleMin = particle.minOccurs;
                    break;
                default:
                    particleMin = particle.rangeMin();
                    break;
            }

            if (particleMin < min)
                min = particleMin;
        }

        return (min == Integer.MAX_VALUE) ? 0 : minOccurs * min;
    }

    @Override
    public int rangeMax() {
        // Integer.MIN_VALUE plays the same role for the maximum; e.g. child maxima 1 and 4 with
        // maxOccurs 3 give 3 * 4 = 12, while any unbounded child, or any positive child under an
        // unbounded group, returns UNBOUNDED at once.
        int max = Integer.MIN_VALUE;

        for (int i = 0; i < particles.length; i++) {
            Particle particle = particles[i];
            int particleMax;
            switch (particle.getType()) {
                case ELEMENT:
                case WILDCARD:
                    particleMax = particle.maxOccurs;
                    break;
                default:
                    particleMax = particle.rangeMax();
                    break;
            }

            // -1 means unbounded.
            if (particleMax == UNBOUNDED ||
                    (particleMax > 0 && maxOccurs == UNBOUNDED))
                return UNBOUNDED;

            if (particleMax > max)
                max = particleMax;
        }

        return (max == Integer.MIN_VALUE) ? 0 : maxOccurs * max;
    }

    @Override
    public Particle simplify() {
        if (minOccurs == 0 && maxOccurs == 0)
            return null;

        if (particles.length == 0)
            return null;

        // `(A | B | C) | D' -> `(A | B | C | D)'

        ArrayList list = new ArrayList();
        // min starts at the group's own minimum and drops to 0 once any alternative simplifies to
        // null, since choosing that alternative needs no content.
        int min = minOccurs;

        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i].simplify();
            if (p == null) {
                // E.g. (A | X), where X is a group occurring 0..0, becomes a choice of A alone
                // with bounds 0..1 instead of plain A.
                min = 0;
                continue;
            }

            // As with all-groups, only a nested choice occurring exactly once can be spliced in,
            // e.g. (A | (B | C)) becomes (A | B | C).
            if (p instanceof ChoiceParticle &&
                    p.minOccurs == 1 && p.maxOccurs == 1) {
                Particle[] children = ((ChoiceParticle) p).particles;
                for (int j = 0; j < children.length; j++)
                    list.add(children[j]);
            } else
                list.add(p);
        }

        int size = list.size();
        if (size == 0)
            return null;

        // Uses the possibly lowered min, so a lone child is unwrapped only when the group still
        // requires exactly one occurrence.
        if (size == 1 && min == 1 && maxOccurs == 1)
            return (Particle) list.get(0);

        Particle[] children = new Particle[size];
        list.toArray(children);
        return new ChoiceParticle(children, min, maxOccurs);
    }

    /**
     * Children are appended through StringBuilder.append(Object), so nested groups render
     * recursively, e.g. (A|(B&C)).
     */
    protected void toString(StringBuilder sb) {
        sb.append('(');

        for (int i = 0; i < particles.length; i++) {
            if (i > 0)
                sb.append('|');
            sb.append(particles[i]);
        }

        sb.append(')');
    }
}
