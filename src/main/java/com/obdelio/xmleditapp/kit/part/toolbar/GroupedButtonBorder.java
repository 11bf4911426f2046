/*
 * Paints a flat button border for one segment of a horizontal button group, with the shape chosen
 * by the ToolPosition given at construction. START and MIDDLE draw no right edge, while MIDDLE and
 * END draw a separator line on their left edge, so adjacent segments share one dividing line.
 * Insets come from a static table shared by all instances and built on first use. The line colors
 * are derived from the component's background on the first paint.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public final class GroupedButtonBorder
    implements Border
{
    public final ToolPosition position;

    public GroupedButtonBorder(ToolPosition position)
    {
        this.position = position;
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public Insets getBorderInsets(Component c)
    {
        // Built once; the values from DialogUtil.getIconicInsets are added to each base inset. The
        // array is indexed by position ordinal, so it needs one entry per ToolPosition constant in
        // declaration order; the first two entries have no right inset.
        if( INSETS == null )
        {
            INSETS = new Insets[] {
                new Insets(2, 2, 2, 0),
                new Insets(2, 2, 2, 0),
                new Insets(2, 2, 2, 2),
                new Insets(2, 2, 2, 2)};

            Insets iconInsets = DialogUtil.getIconicInsets();
            for( Insets in :  INSETS )
            {
                in.top += iconInsets.top;
                in.left += iconInsets.left;
                in.bottom += iconInsets.bottom;
                in.right += iconInsets.right;
            }
        }

        return INSETS[position.ordinal()];
    }

    /**
     * Derived from the background of the first component painted and kept for all later paints of
     * this border.
     */
    private Color highlight;
    private Color separator;
    private Color border;

    public void paintBorder(Component c, Graphics g, 
        int x, int y, int width, int height)
    {
        if( border == null )
        {
            Color bg = c.getBackground();
            highlight = AWTUtil.toHighlightColor(bg);
            separator = AWTUtil.toShadowColor(bg);
            border = AWTUtil.toBorderColor(bg);
        }

        // Inclusive coordinates of the last column and row; for a 20x10 border at 0,0, right is 19
        // and bottom is 9.
        int right = x+width-1;
        int bottom = y+height-1;

        switch( position )
        {
        // The top and bottom lines start one pixel in, and the left line is one pixel shorter at
        // each end, leaving the left corners open for a rounded look. Separator-colored dots then
        // shade the inner left corners.
        case START :
            g.setColor(border);
            g.drawLine(x+1, y, right, y);
            g.drawLine(x+1, bottom, right, bottom);

            ++y; --bottom;
            g.drawLine(x, y, x, bottom);

            g.setColor(highlight);
            ++x;
            g.drawLine(x, y, right, y);
            g.drawLine(x, y, x, bottom);

            g.setColor(separator);
            g.drawLine(x, y, x, y);
            g.drawLine(x, bottom, x, bottom);
            break;
        
        // No corners are cut: the top and bottom lines run full width, a separator line on the
        // left edge divides this segment from the previous one, and highlight lines sit just
        // inside.
        case MIDDLE :
            g.setColor(border);
            g.drawLine(x, y, right, y);
            g.drawLine(x, bottom, right, bottom);

            g.setColor(separator);
            ++y; --bottom;
            g.drawLine(x, y, x, bottom);

            g.setColor(highlight);
            ++x;
            g.drawLine(x, y, x, bottom);
            g.drawLine(x, y, right, y);
            break;
        
        // Mirrors START on the right side: the top and bottom lines stop one pixel short of the
        // right edge, the right line is shortened at both ends, and separator dots shade the inner
        // right corners.
        case END :
            g.setColor(border);
            g.drawLine(x, y, right-1, y);
            g.drawLine(x, bottom, right-1, bottom);           
            g.drawLine(right, y+1, right, bottom-1);           
            
            g.setColor(separator);
            ++y; --bottom;
            g.drawLine(x, y, x, bottom);        

            g.setColor(highlight);
            ++x; --right;
            g.drawLine(x, y, x, bottom);
            g.drawLine(x, y, right, y);
            
            g.setColor(separator);
            g.drawLine(right, y, right, y); 
            g.drawLine(right, bottom, right, bottom); 
            break;
       
        // Any position not listed above, such as OTHER, is drawn as a standalone button with all
        // four corners cut and shaded.
        default :
            g.setColor(border);
            g.drawLine(x+1, y, right-1, y);
            g.drawLine(x+1, bottom, right-1, bottom);
            g.drawLine(x, y+1, x, bottom-1);
            g.drawLine(right, y+1, right, bottom-1);
            
            g.setColor(highlight);
            ++x; --right;
            ++y; --bottom;
            g.drawLine(x, y, x, bottom);
            g.drawLine(x, y, right, y);
            
            g.setColor(separator);
            g.drawLine(x, y, x, y); 
            g.drawLine(x, bottom, x, bottom); 
            g.drawLine(right, y, right, y); 
            g.drawLine(right, bottom, right, bottom); 
            break;
        }
    }

    /**
     * Filled on the first getBorderInsets call and shared by all instances.
     */
    private static Insets[] INSETS;
}
