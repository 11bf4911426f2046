/*
 * Holds one background image with its placement and a CSS-like repeat mode, and paints the tiles
 * that cover a given visible rectangle. The pixel size is read once in the constructor and serves
 * as the tile step in paint. For each repeated axis, paint moves the first tile along the grid
 * anchored at (x0, y0) until it starts at or before the visible edge. It then steps one image size
 * at a time until the far edge is passed. Equality and hashing use the imageSpec string, offsets
 * and repeat mode, never the pixels.
 */
package com.obdelio.xmledit.styledgadget;

public final class BackgroundImage implements Cloneable {
    public static enum Repeat {
        /**
         * Corresponds to CSS value "no-repeat".
         */
        NO,
        /**
         * Corresponds to CSS value "repeat-x".
         */
        X,
        /**
         * Corresponds to CSS value "repeat-y".
         */
        Y,
        /**
         * Corresponds to CSS value "repeat".
         */
        XY
    }

    //-----------------------------------------------------------------------------

    /**
     * May not be null.
     */
    public final java.awt.Image image;

    /**
     * May be null.
     */
    public final String imageSpec;

    //-----------------------------------------------------------------------------

    /**
     * X offset of upper left corner of image relatively to upper left corner
     * of the styled-gadget on which this BackgroundImage is painted.
     */
    public final int x0;

    /**
     * Y offset of upper left corner of image relatively to upper left corner
     * of the styled-gadget on which this BackgroundImage is painted.
     */
    public final int y0;

    /**
     * Selects the case in paint; NO draws a single copy.
     */
    public Repeat repeat;

    //-----------------------------------------------------------------------------

    private final int imageW;
    private final int imageH;

    public BackgroundImage(
            java.awt.Image image, String imageSpec,
            int x0, int y0, Repeat repeat) {
        this.image = image;
        this.imageSpec = imageSpec;
        this.x0 = x0;
        this.y0 = y0;
        this.repeat = repeat;

        // Cached once here and used as the tile step by every paint call.
        imageW = image.getWidth(null);
        imageH = image.getHeight(null);
    }

    //-----------------------------------------------------------------------------
    // Object

    @Override
    public int hashCode() {
        // Equal instances share imageSpec, x0, y0 and repeat, so their XORs match; a null spec
        // contributes 0.
        return (imageSpec == null ? 0 : imageSpec.hashCode()) ^
                x0 ^ y0 ^ repeat.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof BackgroundImage)) {
            return false;
        }

        BackgroundImage that = (BackgroundImage) other;
        // Without an imageSpec on both sides the result is false, because the image pixels are
        // never compared.
        if (this.imageSpec == null || that.imageSpec == null) {
            return false;
        }

        return this.imageSpec.equals(that.imageSpec) &&
                this.x0 == that.x0 && this.y0 == that.y0 &&
                this.repeat == that.repeat;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("BackgroundImage[");
        sb.append("image=");
        if (imageSpec != null) {
            sb.append('"');
            sb.append(imageSpec);
            sb.append('"');
        } else {
            sb.append("(unknown location)");
        }

        sb.append(", x0=");
        sb.append(x0);
        sb.append(", y0=");
        sb.append(y0);

        sb.append(", repeat=");
        sb.append(repeat);

        sb.append(']');
        return sb.toString();
    }

    //-----------------------------------------------------------------------------

    public void paint(
            java.awt.Graphics graphics,
            int visibleX, int visibleY, int visibleWidth, int visibleHeight) {

        switch (repeat) {
            case XY: {
                int fx0;
                // Finds the tile start at or left of visibleX on the grid x0 + k * imageW.
                // Example: x0 5, imageW 20, visibleX 50 steps 5, 25, 45 and stops there because 65
                // passes 50; x0 70 steps back to 50.
                if (x0 < visibleX) {
                    fx0 = x0;
                    while (fx0 + imageW <= visibleX) {
                        fx0 += imageW;
                    }
                } else {
                    fx0 = x0;
                    while (fx0 > visibleX) {
                        fx0 -= imageW;
                    }
                }

                // x1 is the first grid line at or beyond the right visible edge, so tiles from fx0
                // up to x1 exclusive span the whole width. Example: fx0 45, visibleX 50, width 30
                // gives x1 85, drawing tiles at 45 and 65.
                int x1 = fx0;
                while (x1 < visibleX + visibleWidth) {
                    x1 += imageW;
                }

                int fy0;
                // Same alignment on the vertical axis, using imageH as the step.
                if (y0 < visibleY) {
                    fy0 = y0;
                    while (fy0 + imageH <= visibleY) {
                        fy0 += imageH;
                    }
                } else {
                    fy0 = y0;
                    while (fy0 > visibleY) {
                        fy0 -= imageH;
                    }
                }

                int y1 = fy0;
                while (y1 < visibleY + visibleHeight) {
                    y1 += imageH;
                }

                // Draws the grid column by column; every drawn tile overlaps the visible
                // rectangle, because fx0 and fy0 were chosen so that the first tile reaches past
                // the visible edge.
                int x = fx0;
                while (x < x1) {
                    int y = fy0;
                    while (y < y1) {
                        graphics.drawImage(image, x, y, null);
                        y += imageH;
                    }

                    x += imageW;
                }
                break;
            }

            case X: {
                // A horizontal strip is drawn only if the row from y0 to y0 + imageH overlaps the
                // visible rows; its columns are aligned as in XY.
                if (y0 < visibleY + visibleHeight && y0 + imageH > visibleY) {
                    int fx0;
                    if (x0 < visibleX) {
                        fx0 = x0;
                        while (fx0 + imageW <= visibleX) {
                            fx0 += imageW;
                        }
                    } else {
                        fx0 = x0;
                        while (fx0 > visibleX) {
                            fx0 -= imageW;
                        }
                    }

                    int x1 = fx0;
                    while (x1 < visibleX + visibleWidth) {
                        x1 += imageW;
                    }

                    int x = fx0;
                    while (x < x1) {
                        graphics.drawImage(image, x, y0, null);
                        x += imageW;
                    }
                }
                break;
            }

            case Y: {
                // A vertical strip at column x0, drawn only when it overlaps the visible columns.
                if (x0 < visibleX + visibleWidth && x0 + imageW > visibleX) {
                    int fy0;
                    if (y0 < visibleY) {
                        fy0 = y0;
                        while (fy0 + imageH <= visibleY) {
                            fy0 += imageH;
                        }
                    } else {
                        fy0 = y0;
                        while (fy0 > visibleY) {
                            fy0 -= imageH;
                        }
                    }

                    int y1 = fy0;
                    while (y1 < visibleY + visibleHeight) {
                        y1 += imageH;
                    }

                    int y = fy0;
                    while (y < y1) {
                        graphics.drawImage(image, x0, y, null);
                        y += imageH;
                    }
                }
                break;
            }

            default:
                // Draws only when the image rectangle at (x0, y0) intersects the visible one;
                // edges that merely touch count as outside.
                if (x0 < visibleX + visibleWidth && y0 < visibleY + visibleHeight &&
                        x0 + imageW > visibleX && y0 + imageH > visibleY) {

                    graphics.drawImage(image, x0, y0, null);
                }
                break;
        }
    }
}
