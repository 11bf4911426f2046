/*
 * Appearance fields shared by the outline and attribute gadgets; a null background, icon or label
 * turns that part off.
 */
package com.obdelio.xmledit.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

public abstract class ViewSettings
{
    public Color backgroundColor;
    public Color textColor;
    public Color arcColor;
    public Font font;
    public Image icon;
    public String label;
    public boolean autoLabel;
}
