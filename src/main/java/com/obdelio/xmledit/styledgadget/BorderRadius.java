/*
 * Holds horizontal and vertical radii for the four corners of a rounded border, in the order
 * top-right, bottom-right, bottom-left, top-left. Every value passed through the constructor or
 * the init methods goes through toShort, which clamps it into the short range instead of wrapping
 * it. hasRoundCorners tells callers whether any corner is actually curved. Equality compares all
 * eight values and the hash XORs them.
 */
package com.obdelio.xmledit.styledgadget;

public final class BorderRadius implements Cloneable {
    public short topRightH;
    public short topRightV;

    public short bottomRightH;
    public short bottomRightV;

    public short bottomLeftH;
    public short bottomLeftV;

    public short topLeftH;
    public short topLeftV;

    public BorderRadius(
            int topRightH, int topRightV,
            int bottomRightH, int bottomRightV,
            int bottomLeftH, int bottomLeftV,
            int topLeftH, int topLeftV) {

        initTopRight(topRightH, topRightV);
        initBottomRight(bottomRightH, bottomRightV);
        initBottomLeft(bottomLeftH, bottomLeftV);
        initTopLeft(topLeftH, topLeftV);
    }

    /**
     * Leaves every radius at 0, so hasRoundCorners is false until an init method sets a corner.
     */
    public BorderRadius() {
    }

    public void initTopRight(int h, int v) {
        topRightH = toShort(h);
        topRightV = toShort(v);
    }

    public void initBottomRight(int h, int v) {
        bottomRightH = toShort(h);
        bottomRightV = toShort(v);
    }

    public void initBottomLeft(int h, int v) {
        bottomLeftH = toShort(h);
        bottomLeftV = toShort(v);
    }

    public void initTopLeft(int h, int v) {
        topLeftH = toShort(h);
        topLeftV = toShort(v);
    }

    /**
     * Clamps instead of casting: 40000 becomes 32767, whereas a plain cast would wrap it to
     * -25536.
     */
    private static final short toShort(int r) {
        if (r > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else if (r < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        } else {
            return (short) r;
        }
    }

    /**
     * Returns true if at least one corner has both a non-zero horizontal
     * and a non-zero vertical radius.
     */
    public boolean hasRoundCorners() {
        return (topRightH != 0 && topRightV != 0) ||
                (bottomRightH != 0 && bottomRightV != 0) ||
                (bottomLeftH != 0 && bottomLeftV != 0) ||
                (topLeftH != 0 && topLeftV != 0);
    }

    //-----------------------------------------------------------------------------
    // Object

    @Override
    public int hashCode() {
        // Each short widens to int before the XOR; equal instances have equal fields and therefore
        // equal hashes.
        return topRightH ^ topRightV ^
                bottomRightH ^ bottomRightV ^
                bottomLeftH ^ bottomLeftV ^
                topLeftH ^ topLeftV;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BorderRadius)) {
            return false;
        }
        BorderRadius that = (BorderRadius) other;

        return this.topRightH == that.topRightH &&
                this.topRightV == that.topRightV &&
                this.bottomRightH == that.bottomRightH &&
                this.bottomRightV == that.bottomRightV &&
                this.bottomLeftH == that.bottomLeftH &&
                this.bottomLeftV == that.bottomLeftV &&
                this.topLeftH == that.topLeftH &&
                this.topLeftV == that.topLeftV;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("BorderRadius[");
        sb.append("topRightH=");
        sb.append(topRightH);
        sb.append(", topRightV=");
        sb.append(topRightV);

        sb.append(", bottomRightH=");
        sb.append(bottomRightH);
        sb.append(", bottomRightV=");
        sb.append(bottomRightV);

        sb.append(", bottomLeftH=");
        sb.append(bottomLeftH);
        sb.append(", bottomLeftV=");
        sb.append(bottomLeftV);

        sb.append(", topLeftH=");
        sb.append(topLeftH);
        sb.append(", topLeftV=");
        sb.append(topLeftV);

        sb.append(']');
        return sb.toString();
    }
}
