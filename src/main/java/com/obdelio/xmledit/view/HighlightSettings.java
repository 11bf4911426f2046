/*
 * Holds the color a highlight is drawn in, null unless a subclass assigns one.
 */
package com.obdelio.xmledit.view;

import java.awt.Color;

public abstract class HighlightSettings
{
    public Color color = null;
}
