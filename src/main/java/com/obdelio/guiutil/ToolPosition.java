package com.obdelio.guiutil;

/**
 * Locations of a tool or dialog relative to its anchor window, as passed to
 * {@link Tool#setRelativeLocation}: an OR of NORTH or SOUTH with WEST or EAST. For example,
 * NORTH_EAST (9) puts the window at the right of its anchor, top edges aligned.
 */
public interface ToolPosition {
    public static final int NORTH      = 0x1;
    public static final int SOUTH      = 0x2;
    public static final int WEST       = 0x4;
    public static final int EAST       = 0x8;

    /**
     * Each combined value sets one vertical bit and one horizontal bit: NORTH_WEST is 5,
     * SOUTH_WEST is 6 and SOUTH_EAST is 10.
     */
    public static final int NORTH_WEST = NORTH | WEST;
    public static final int NORTH_EAST = NORTH | EAST;
    public static final int SOUTH_WEST = SOUTH | WEST;
    public static final int SOUTH_EAST = SOUTH | EAST;
}
