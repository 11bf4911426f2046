package com.obdelio.xmleditapp.cmd.imagemap;

/**
 * Position of number in each hotspot.
 */
public enum Position {
    /**
     * Order is not used for layout; writeNumber switches on each name.
     */
    NORTH_WEST,
    NORTH,
    NORTH_EAST,
    EAST,
    SOUTH_EAST,
    SOUTH,
    SOUTH_WEST,
    WEST,
    CENTER;
}
