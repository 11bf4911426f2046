/*
 * Builds a toolbar control made of a toggle button and an optional menu button placed side by
 * side. RowLayout lines the two up at their preferred widths. setPosition gives each button a
 * GroupedButtonBorder chosen from both the control's place in its group and whether the menu
 * button exists, so the pair draws as segments of one button group. initMenuButton can add or
 * remove the menu button after construction and ends by calling setPosition, keeping the borders
 * in step.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.IconResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

class ComboToggle extends JComponent
{
    /**
     * Position of the whole control in its group; setPosition maps null to OTHER, so it is never
     * null after that call.
     */
    protected ToolPosition position;
    protected JToggleButton toggleButton;
    /**
     * Null when the control has no menu button; setPosition and setFocusable check for this.
     */
    protected JButton menuButton;

    public ComboToggle()
    {
        this(ToolPosition.OTHER, false);
    }

    /**
     * The position field is set through initMenuButton's call to setPosition, which must come
     * after the toggle button is created because it puts a border on it.
     */
    public ComboToggle(ToolPosition position, boolean menuButton)
    {
        setLayout(new RowLayout());

        toggleButton = new ToggleButton();
        toggleButton.setHorizontalAlignment(AbstractButton.LEFT);
        add(toggleButton);

        initMenuButton(menuButton, position);
    }
    
    /**
     * Removes any existing menu button first, so a second call doesn't leave two in the row. The
     * same icon is set as the disabled icon, so the button keeps its look when disabled.
     */
    public void initMenuButton(boolean menuButton, ToolPosition position)
    {
        if( this.menuButton != null )
        {
            remove(this.menuButton);
            this.menuButton = null;
        }

        if( menuButton )
        {
            IconResource icomboIcon = new IconResource(ComboToggle.class, "combo.png");
            this.menuButton = new JButton(icomboIcon);
            this.menuButton.setDisabledIcon(icomboIcon);
            this.menuButton.setContentAreaFilled(false);
            
            add(this.menuButton);
        }

        setPosition(position);
    }

    public void setPosition(ToolPosition position)
    {
        if( position == null )
        {
            position = ToolPosition.OTHER;
        }

        this.position = position;
        
        ToolPosition pos1;
        ToolPosition pos2;

        if( menuButton == null )
        {
            pos1 = position;
            pos2 = null;
        }
        else
        {
            // With a menu button the control covers two segments and the position is split between
            // them: for END the toggle becomes a MIDDLE segment and the menu button takes END, so
            // the group's right-hand edge is drawn by the menu button.
            switch( position )
            {
            case START :
                pos1 = ToolPosition.START;
                pos2 = ToolPosition.MIDDLE;
                break;
                
            case MIDDLE :
                pos1 = ToolPosition.MIDDLE;
                pos2 = ToolPosition.MIDDLE;
                break;
                
            case END :
                pos1 = ToolPosition.MIDDLE;
                pos2 = ToolPosition.END;
                break;
                
            case OTHER :
            default : 
                // Force menuButton to have round corners.
                pos1 = ToolPosition.START;
                pos2 = ToolPosition.END;
                break;
            }
        }

        toggleButton.setBorder(new GroupedButtonBorder(pos1));
        
        if( menuButton != null )
        {
            menuButton.setBorder(new GroupedButtonBorder(pos2));
        }
    }

    public ToolPosition getPosition()
    {
        return position;
    }

    public JToggleButton getToggleButton()
    {
        return toggleButton;
    }
    
    public JButton getMenuButton()
    {
        return menuButton;
    }

    /**
     * Passes the flag on to each child button that exists.
     */
    public void setFocusable(boolean focusable)
    {
        toggleButton.setFocusable(focusable);

        if( menuButton != null )
        {
            menuButton.setFocusable(focusable);
        }  
    }

    /**
     * Row layout that keeps no state, so the add, remove and invalidate callbacks are empty. Every
     * size query returns the preferred size, and layout ignores constraints and the container's
     * insets.
     */
    protected static final class RowLayout
        implements LayoutManager2
    {
        public RowLayout()
        {
        }

        /**
         * Sums the child widths and takes the tallest height; a 60x22 toggle and a 16x20 menu
         * button give 76x22.
         */
        public Dimension preferredLayoutSize(Container container)
        {
            int width = 0;
            int height = 0;

            int count = container.getComponentCount();
            for( int i = 0; i < count; ++i )
            {
                Component component = container.getComponent(i);
                Dimension pd = component.getPreferredSize();
                width += pd.width;
                height = Math.max(height, pd.height);
            }

            return new Dimension(width, height);
        }

        public Dimension minimumLayoutSize(Container container)
        {
            return preferredLayoutSize(container);
        }

        public Dimension maximumLayoutSize(Container container)
        {
            return preferredLayoutSize(container);
        }

        /**
         * Places children left to right from x = 0 at their preferred widths, each given the
         * tallest height; with the sizes above the toggle covers 0 to 60 and the menu button 60 to
         * 76, both 22 high.
         */
        public void layoutContainer(Container container)
        {
            int count = container.getComponentCount();
            int[] widtn = new int[count];

            int maxHeight = 0;
            for( int i = 0; i < count; ++i )
            {
                Component component = container.getComponent(i);
                Dimension pd = component.getPreferredSize();
                widtn[i] = pd.width;
                maxHeight = Math.max(maxHeight, pd.height);
            }

            int x = 0;

            for( int i = 0; i < count; ++i )
            {
                Component component = container.getComponent(i);
                component.setBounds(x, 0, widtn[i], maxHeight);
                x += widtn[i];
            }
        }
        
        public float getLayoutAlignmentX(Container container)
        {
            return 0f;
        }

        public float getLayoutAlignmentY(Container container)
        { 
            return 0.5f;
        }

        public void invalidateLayout(Container container)
        {
        }

        public void addLayoutComponent(Component component, Object constraints)
        {
        }

        public void addLayoutComponent(String name, Component component)
        {
        }

        public void removeLayoutComponent(Component component)
        {
        }
    }

    /**
     * Toggle whose content area is not filled by the look and feel. When selected it fills the
     * area inside its border insets itself, then lets super draw the icon and text on top.
     */
    protected static final class ToggleButton extends JToggleButton
    {
        private static final Color SELECTION_COLOR = new Color(184, 207, 229);

        public ToggleButton()
        {
            setContentAreaFilled(false);
        }

        protected void paintComponent(Graphics g)
        {
            if( isSelected() )
            {
                g.setColor(SELECTION_COLOR);
                
                Insets in = getInsets();
                g.fillRect(in.left, in.top, 
                    getWidth() - in.left - in.right, 
                    getHeight() - in.top - in.bottom);
            }

            super.paintComponent(g);
        }
    }
}
