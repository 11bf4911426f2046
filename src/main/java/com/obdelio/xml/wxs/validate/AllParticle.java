/*
 * Models a particle of type ALL: an array of child particles plus the group's own minOccurs and
 * maxOccurs. rangeMin and rangeMax add up the children's bounds and scale the sum by the group's
 * bounds. Element and wildcard children are read by their own counts, while group children are
 * asked recursively. simplify rebuilds the group bottom-up, dropping children that vanish and
 * splicing in nested all-groups that occur exactly once. toString renders the children joined by
 * '&'.
 */
package com.obdelio.xml.wxs.validate;

import java.util.ArrayList;

public final class AllParticle extends Particle {
    private Particle[] particles;

    public AllParticle(Particle[] particles, int minOccurs, int maxOccurs) {
        super(minOccurs, maxOccurs);
        this.particles = particles;
    }

    @Override
    public Type getType() {
        return Type.ALL;
    }

    public Particle[] getParticles() {
        return particles;
    }

    @Override
    public int rangeMin() {
        int min = 0;

        // Group children already fold their own minOccurs into rangeMin, so only element and
        // wildcard children are read directly; e.g. child minimums 1, 0 and 2 with minOccurs 2
        // give 2 * 3 = 6.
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

            min += particleMin;
        }

        return minOccurs * min;
    }

    @Override
    public int rangeMax() {
        int max = 0;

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

            // A child whose maximum is 0 never triggers the unbounded return, so it adds nothing;
            // e.g. child maxima 1 and 3 with maxOccurs 2 give 2 * 4 = 8, and an unbounded group
            // whose children all have maximum 0 ends with a product over 0, which is 0.
            max += particleMax;
        }

        return maxOccurs * max;
    }

    @Override
    public Particle simplify() {
        // A group that may occur zero times at most, or has no children, matches nothing, so it
        // simplifies away to null and the parent drops it.
        if (minOccurs == 0 && maxOccurs == 0)
            return null;

        if (particles.length == 0)
            return null;

        // `(A & B & C) & D' -> `(A & B & C & D)'

        ArrayList list = new ArrayList();

        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i].simplify();
            if (p == null)
                continue;

            // Only a nested all-group that occurs exactly once can be spliced in without changing
            // the counts, e.g. (A & (B & C)) becomes (A & B & C); its children were already
            // simplified by the recursive call.
            if (p instanceof AllParticle &&
                    p.minOccurs == 1 && p.maxOccurs == 1) {
                Particle[] children = ((AllParticle) p).particles;
                for (int j = 0; j < children.length; j++)
                    list.add(children[j]);
            } else
                list.add(p);
        }

        int size = list.size();
        if (size == 0)
            return null;

        // A lone child replaces the group only when the group occurs exactly once; otherwise its
        // bounds are kept by wrapping the child in a new one-child group.
        if (size == 1 && minOccurs == 1 && maxOccurs == 1)
            return (Particle) list.get(0);

        Particle[] children = new Particle[size];
        list.toArray(children);
        return new AllParticle(children, minOccurs, maxOccurs);
    }

    /**
     * Each child is appended through StringBuilder.append(Object), so nested groups render
     * recursively, e.g. (A&(B|C)).
     */
    protected void toString(StringBuilder sb) {
        sb.append('(');
        for (int i = 0; i < particles.length; i++) {
            if (i > 0)
                sb.append('&');
            sb.append(particles[i]);
        }
        sb.append(')');
    }
}
