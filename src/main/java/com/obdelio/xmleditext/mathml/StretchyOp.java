package com.obdelio.xmleditext.mathml;

/**
 * A view (or part of a view) of an operator which may be stretched to the
 * size of its neighbours. The directions come from the operator flags
 * (see {@link Constants#STRETCH_X_FLAG} and {@link Constants#STRETCH_Y_FLAG}).
 */
public interface StretchyOp
{
    boolean hasMovablelimits();

    /**
     * The two directions are tested separately; an operator may report either, both or none.
     */
    boolean isStretchX();

    boolean isStretchY();

    /**
     * Stretches the operator, then lays it out.
     *
     * @param width the requested width in pixels; -1 leaves the width free
     * @param above the requested extent above the math axis; -1 (together
     * with below) leaves the height free
     * @param below the requested extent below the math axis
     */
    void stretchOp(int width, int above, int below);
}
