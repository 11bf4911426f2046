package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.EventListenerList;

/**
 * A simple Unicode character table component.
 * Supports Scrollable and provides ToolTips describing the character
 * under the mouse pointer.
 */
public class CharacterTable extends JComponent
    implements Scrollable
{
    public final static char PRIVATE_USE_AREA_FIRST = '\uE000';
    public final static char PRIVATE_USE_AREA_LAST  = '\uF8FF';

    private char firstDisplayedChar = '\u0000';

    private char firstMappedChar = '\u0000';
    private char[] privateUseAreaMap = null;

    private EventListenerList listenerList = new EventListenerList();

    private Color tableColor = null;
    private Color privateUseAreaColor = null;
    private Color gridColor = null;

    private int paddingWidth = 0;
    private int paddingHeight = 1;
    private int columnCount = 16;

    private int scrollableUnit = 10;

    private Insets insets = new Insets(0, 0, 0, 0);

    /**
     * Creates a {@code CharacterTable} component.
     */
    public CharacterTable() {
        this.setToolTipText(""); // Registers this component with the tooltip manager.

        this.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    if (event.getClickCount() == 1) {
                        CharacterTable.this.notifyListeners(
                            event.getModifiers(), event.getPoint());
                    }
                }
            }
        );
    }

    /**
     * Sets the table background color.
     *
     * @param tableColor the table background color or {@code null}.
     */
    public void setTableColor(Color tableColor) {
        this.tableColor = tableColor;
        this.repaint();
    }

    /**
     * Retrieves the table background color.
     *
     * @return the table background color or {@code null}.
     */
    public Color getTableColor() {
        return tableColor;
    }

    /**
     * Sets the color of a cell which contains a mapped character.
     *
     * @param privateUseAreaColor the color of a cell which contains a mapped
     * character or {@code null} if such cell should be displayed using the
     * table background color.
     */
    public void setPrivateUseAreaColor(Color privateUseAreaColor) {
        this.privateUseAreaColor = privateUseAreaColor;
        this.repaint();
    }

    /**
     * Retrieves the color of a cell which contains a mapped character.
     *
     * @return the color of a cell which contains a mapped character or 
     * {@code null}.
     */
    public Color getPrivateUseAreaColor() {
        return privateUseAreaColor;
    }

    /**
     * Sets the table grid color.
     *
     * @param gridColor the table grid color or {@code null}.
     */
    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
        this.repaint();
    }

    /**
     * Retrieves the table grid color.
     *
     * @return the table grid color or {@code null}.
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Sets the horizontal padding (number of pixels left and right of the 
     * character inside a table cell).
     *
     * @param paddingWidth horizontal padding.
     */
    public void setPaddingWidth(int paddingWidth) {
        if (paddingWidth < 0) {
            paddingWidth = 0;
        }

        this.paddingWidth = paddingWidth;
        this.revalidate();
        this.repaint();
    }

    /**
     * Retrieves the horizontal padding (number of pixels left and right of the 
     * character inside a table cell).
     *
     * @return horizontal padding.
     */
    public int getPaddingWidth() {
        return paddingWidth;
    }

    /**
     * Sets the vertical padding (number of pixels above and below the 
     * character inside a table cell).
     *
     * @param paddingHeight vertical padding.
     */
    public void setPaddingHeight(int paddingHeight) {
        if (paddingHeight < 0) {
            paddingHeight = 0;
        }

        this.paddingHeight = paddingHeight;
        this.revalidate();
        this.repaint();
    }

    /**
     * Retrieves the vertical padding (number of pixels above and below the 
     * character inside a table cell).
     *
     * @return vertical padding.
     */
    public int getPaddingHeight() {
        return paddingHeight;
    }

    // Overridden Component methods ...

    public void setFont(Font font) {
        super.setFont(font);
        this.revalidate();
        this.repaint();
    }

    public Insets getInsets() {
        return super.getInsets(insets);
    }

    // CharacterTableListener ...

    public void addCharacterTableListener(CharacterTableListener listener) {
        listenerList.add(CharacterTableListener.class, listener);
    }

    public void removeCharacterTableListener(CharacterTableListener listener) {
        listenerList.remove(CharacterTableListener.class, listener);
    }

    private void notifyListeners(int modifiers, Point point) {
        char ch = pickChar(point.x, point.y);
        CharacterTableEvent event = new CharacterTableEvent(this, modifiers, point, ch);
        fireCharacterSelected(event);
    }

    /**
     * Notifies all listeners that a character has been selected.
     *
     * @param event the fully populated character table event.
     */
    private void fireCharacterSelected(CharacterTableEvent event) {
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CharacterTableListener.class) {
                ((CharacterTableListener) listeners[i+1]).characterSelected(event);
            }
        }
    }

    // State ...

    /**
     * Sets the first displayed character of the 256 characters displayed 
     * by the table. Other displayed characters automatically follow in range to
     * cover the whole cell grid.
     * <p>Note that the default value of this property is U+0000.
     *
     * @param ch the first displayed character.
     */
    public void setFirstDisplayedChar(char ch) {
        if (ch < '\u0000') {
            ch = '\u0000';
        } else if (ch > '\uFEFF') {
            ch = '\uFEFF';
        }

        if (ch != firstDisplayedChar) {
            firstDisplayedChar = ch;
            this.repaint();
        }
    }

    /**
     * Retrieves the first displayed character.
     *
     * @return the first displayed character.
     *
     * @see #setFirstDisplayedChar
     */
    public char getFirstDisplayedChar() {
        return firstDisplayedChar;
    }

    /**
     * Maps all Unicode characters in the private use area from U+E000 to 
     * U+F8FF to a new set of characters. The characters contained in 
     * {@code map} are assigned to consecutive code positions starting with 
     * U+E000 and continuing to one code position before the range ends or 
     * the full array of characters in {@code map} has been consumed. Thus, 
     * at most 6399 characters can be mapped.
     *
     * @param map a new set of characters (0-relative) or {@code null} to 
     *            unmap previously mapped characters.
     *
     * @see #getMappedChar
     * @see #isMappedChar
     */
    public void remapPrivateUseArea(char[] map) {
        remapPrivateUseArea(map, '\uE000');
    }

    /**
     * Maps all Unicode characters in the private use area from U+E000 to 
     * U+F8FF to a new set of characters. The characters contained in 
     * {@code map} are assigned to consecutive code positions starting with 
     * {@code from} and continuing to one code position before the range ends 
     * or the full array of characters in {@code map} has been consumed.
     *
     * @param map a new set of characters (0-relative) or {@code null} to 
     *            unmap previously mapped characters.
     * @param from the character in U+E000-U+F8FF that begins the range of
     *             characters to be mapped.
     *
     * @see #getMappedChar
     * @see #isMappedChar
     */
    public void remapPrivateUseArea(char[] map, char from) {
        if (map != null) {
            if (map.length == 0) {
                map = null; // unmap
            }
        }

        if (map == null) {
            // unmap
            from = '\u0000';
        } else if (from < 0xE000 || (from + map.length > 0xF8FF)) {
            throw new IllegalArgumentException(
            "arguments from,map specify a range which is outside private use area U+E000-U+F8FF");
        }

        privateUseAreaMap = map;
        firstMappedChar = from;

        this.repaint();
    }

    /**
     * Retrieves the current mapping of Unicode characters in the private use 
     * area from U+E000 to U+F8FF to a new set of characters.
     *
     * @return the current mapping of Unicode characters in the private use 
     * area from U+E000 to U+F8FF to a new set of characters (0-relative) or 
     * {@code null} if no mapping has been established.
     *
     * @see #remapPrivateUseArea
     */
    public char[] getPrivateUseAreaMap() {
        return privateUseAreaMap;
    }

    /**
     * Retrieves the first mapped character.
     *
     * @return the first mapped character.
     *
     * @see #remapPrivateUseArea
     */
    public char getFirstMappedChar() {
        return firstMappedChar;
    }

    /**
     * Retrieves the mapped character corresponding to {@code ch} in the 
     * current mapping.
     *
     * @param ch unmapped character.
     *
     * @return the mapped character corresponding to {@code ch} if {@code ch} 
     * is actually a mapped character and {@code ch} otherwise.
     *
     * @see #remapPrivateUseArea
     */
    public char getMappedChar(char ch) {
        if (isMappedChar(ch)) {
            ch = privateUseAreaMap[ch - firstMappedChar];
        }

        return ch;
    }

    /**
     * Retrieves whether {@code ch} is a mapped character.
     *
     * @param ch character to check.
     *
     * @return {@code true} if {@code ch} is a mapped character and 
     * {@code false} otherwise.
     *
     * @see #remapPrivateUseArea
     */
    public boolean isMappedChar(char ch) {
        return (privateUseAreaMap != null) &&
            (ch >= firstMappedChar &&
             ch < firstMappedChar + privateUseAreaMap.length);
    }

    // Layout ...

    public Dimension getPreferredSize() {
        Dimension size = new Dimension();

        FontMetrics fm = this.getFontMetrics(this.getFont());

        size.width = 1 + columnCount * // 1 => border
            (fm.getMaxAdvance() + 2 * paddingWidth + 1/*border*/);

        size.height = 1 + ((256 + columnCount - 1)/columnCount) *
            (fm.getAscent() + fm.getDescent() + 2 * paddingHeight + 1/*border*/);

        Insets insets = this.getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;

        return size;
    }

    // Rendering ...

    protected void paintComponent(Graphics g) {
        super.paintComponent(g); // repaint background.

        Insets insets = this.getInsets();

        Graphics g0 = g.create();
        g0.translate(insets.left, insets.top);
        AWTUtil.setTextAntialiasing(g0);

        g0.setFont(this.getFont());
        FontMetrics fm = g0.getFontMetrics();
        int maxAdvance = fm.getMaxAdvance();
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();

        int cellWidth = maxAdvance + 2 * paddingWidth + 1/*border*/;
        int cellHeight = height + 2 * paddingHeight + 1/*border*/;
        scrollableUnit = cellHeight;

        int rowCount = (256 + columnCount - 1)/columnCount;
        int w = 1 + columnCount * cellWidth;
        int h = 1 + rowCount * cellHeight;

        if (tableColor != null) {
            g0.setColor(tableColor);
            g0.fillRect(0, 0, w, h);
        }

        Color fg = this.getForeground();
        g0.setColor(fg);

        int leftInset = 1 + paddingWidth;
        int topInset = 1 + paddingHeight + ascent;

        int x = leftInset;
        int y = topInset;

        int c = firstDisplayedChar;
        int last = firstDisplayedChar + 256;

        char[] chars = new char[1];

        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                if (c <= last) {
                    int w0 = fm.charWidth(c);

                    char ch = (char) c++;

                    // 0xE000-0xF8FF
                    if (privateUseAreaMap != null) {
                        if (ch >= firstMappedChar &&
                            ch < (firstMappedChar + privateUseAreaMap.length)) {

                            ch = privateUseAreaMap[ch - firstMappedChar];

                            if (privateUseAreaColor != null) {
                                g0.setColor(privateUseAreaColor);
                                g0.fillRect(x - (1 + paddingWidth), y - (1 + paddingHeight + ascent),
                                    cellWidth, cellHeight
                                );
                                g0.setColor(fg);
                            }
                        }
                    }

                    chars[0] = ch;
                    g0.drawChars(chars, 0, 1,
                                 x + (maxAdvance - w0)/2,
                                 y);
                }

                x += cellWidth;
            } // for each column

            y += cellHeight;
            x = leftInset;
        } // for each row

        if (gridColor != null) {
            g0.setColor(gridColor);
        }

        int x0 = 0;
        w = w - 1;

        y = 0;
        for (int i = 0; i < rowCount; ++i) {
            g0.drawLine(x0, y, w, y);
            y += cellHeight;
        }
        g0.drawLine(x0, y, w, y);

        y = 0;
        h = h - 1;

        x = 0;
        for (int j = 0; j < columnCount; ++j) {
            g0.drawLine(x, y, x, h);
            x += cellWidth;
        }
        g0.drawLine(x, y, x, h);

        g0.dispose();
    }

    /**
     * Retrieves the character displayed at location {@code (x, y)} in the 
     * {@code CharacterTable}. This method is used to provide relevant ToolTip 
     * text.
     *
     * @param x x-coordinate of a location in the {@code CharacterTable}.
     * @param y y-coordinate of a location in the {@code CharacterTable}.
     *
     * @return the character displayed at location {@code (x, y)} in the 
     * {@code CharacterTable}.
     */
    public char pickChar(int x, int y) {
        return pickChar(x, y, true);
    }

    /**
     * Retrieves the character displayed at location {@code (x, y)} in the 
     * {@code CharacterTable}. This method is used to provide relevant ToolTip 
     * text.
     *
     * @param x x-coordinate of a location in the {@code CharacterTable}.
     * @param y y-coordinate of a location in the {@code CharacterTable}.
     * @param mapped {@code true} to translate (if necessary) any character in
     * U+E000-U+F8FF to the mapped character.
     *
     * @return the character displayed at location {@code (x, y)} in the 
     * {@code CharacterTable}.
     */
    public char pickChar(int x, int y, boolean mapped) {
        Insets insets = this.getInsets();
        x -= insets.left + 1;
        y -= insets.top + 1;

        FontMetrics fm = this.getFontMetrics(this.getFont());
        int cellWidth = fm.getMaxAdvance() + 2 * paddingWidth + 1/*border*/;
        int cellHeight = fm.getAscent() + fm.getDescent() + 2 * paddingHeight + 1/*border*/;

        int rowCount = (256 + columnCount - 1)/columnCount;
        int row;
        if (y < 0) {
            row = 0;
        } else if (y >= (rowCount * cellHeight)) {
            row = rowCount - 1;
        } else {
            row = y/cellHeight;
        }

        int column;
        if (x < 0) {
            column = 0;
        } else if (x >= (columnCount * cellWidth)) {
            column = columnCount - 1;
        } else {
            column = x/cellWidth;
        }

        int index = row * columnCount + column;
        if (index > 256) {
            index = 256;
        }

        char ch = (char) (firstDisplayedChar + index);
        if (mapped) {
            ch = getMappedChar(ch);
        }

        return ch;
    }

    public String getToolTipText(MouseEvent event) {
        char ch = pickChar(event.getX(), event.getY());
        char c = ch;

        StringBuilder buf = new StringBuilder();
        Font f = this.getFont();
        int style = f.getStyle();

        buf.append("<html>" +
            "<span style=\"font-family: '");
        buf.append(f.getFamily());
        buf.append("'; font-weight: ");
        buf.append((style & Font.BOLD) != 0 ? "bold" : " normal");
        buf.append("; font-style: ");
        buf.append((style & Font.ITALIC) != 0 ? "italic" : " normal");
        buf.append("; font-size: 200%; color: #B00000;\">");
        buf.append(ch);
        buf.append("</span>");

        buf.append("<br>");
        buf.append(" 0x");
        String s = Integer.toString(c, 16);
        for (int i = s.length(); i < 4; ++i) {
            buf.append('0');
        }
        buf.append(s);

        buf.append(' ');
        buf.append(Integer.toString(c));

        buf.append(" 0");
        buf.append(Integer.toString(c, 8));

        String name = getCharName(c);
        if (name != null) {
            buf.append("<br><small>");
            XMLText.escapeXML(name, buf);
            buf.append("</small>");
        }

        return buf.toString();
    }

    private static Method getCharNameMethod;
    static {
        try {
            // Character.getName is looked up reflectively since it may be
            // unavailable at runtime.
            getCharNameMethod = Character.class.getMethod("getName", Integer.TYPE);
        } catch (Throwable e) {
        }
    }

    /**
     * Retrieves the name associated to a character code point.
     *
     * @param codePoint a character code point.
     *
     * @return name associated to {@code codePoint} or {@code null}.
     */
    public static String getCharName(int codePoint) {
        String name = null;

        if (getCharNameMethod != null) {
            try {
                name = (String) getCharNameMethod.invoke(null, codePoint/*static call*/);
            } catch (Throwable e) {
            }
        }

        return name;
    }

    // Scrollable ...

    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation, int direction) {
        return scrollableUnit;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction) {
        return scrollableUnit;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return this.getPreferredSize();
    }

    public boolean getScrollableTracksViewportWidth() {
        Container parent = this.getParent();
        if (!(parent instanceof JViewport)) {
            return false;
        }

        int w = ((JViewport) parent).getWidth();

        // Compute cellWidth.
        FontMetrics fm = this.getFontMetrics(this.getFont());
        int cellWidth = fm.getMaxAdvance() + 2 * paddingWidth + 1/*border*/;

        Insets insets = this.getInsets();

        columnCount = (w - 1 - (insets.left + insets.right))/cellWidth;
        if (columnCount < 1) {
            columnCount = 1;
        } else if (columnCount > 256) {
            columnCount = 256;
        }

        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        // The table only scrolls vertically.
        return false;
    }
}
