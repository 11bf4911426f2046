package com.obdelio.xmledit.cmd.character;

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

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.EventListenerList;

/**
 * Utility class for displaying a table of characters.
 * By default, this table displays 256 characters (starting
 * at the first displayed character, see
 * {@link #setFirstDisplayedChar setFirstDisplayedChar}).
 *
 * <h3>Mapped characters</h3>
 * <p>
 * A character map maps private use Unicode characters U+E000-U+F8FF
 * somewhere else, typically to characters which are absent from the default
 * font used by this table. The array of characters returned by
 * method {@link #getPrivateUseAreaMap getPrivateUseAreaMap} is used for
 * mapping characters.
 * Let's assume that {@link #getPrivateUseAreaMap getPrivateUseAreaMap}
 * returns a 2-element array: map[0]='\u0000', map[1]='\u0001' and
 * {@link #getFirstMappedChar getFirstMappedChar} returns '\uE000'. Then:
 * <ul>
 * <li>mapped character '\uE000' is displayed as character '\u0000';
 * <li>mapped character '\uE001' is displayed as character '\u0001';
 * <li>any other character is displayed as itself (e.g., character
 * 'A' is displayed as itself),
 * </ul>
 */
public class CharacterTable extends JComponent implements Scrollable {
	public CharacterTable() {
		setToolTipText("");

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 1) {
					CharacterTable.this.notifyListeners(
						event.getModifiers(), event.getPoint());
                }
			}
		});
	}

	public void setTableColor(Color color) {
		tableColor = color;
		repaint(); // Assuming that color is different from the current one.
	}

	public Color getTableColor() {
		return tableColor;
	}

	public void setPrivateUseAreaColor(Color color) {
		privateUseAreaColor = color;
		repaint(); // Assuming that color is different from the current one.
	}

	public Color getPrivateUseAreaColor() {
		return privateUseAreaColor;
	}

	public void setGridColor(Color color) {
		gridColor = color;
		repaint(); // Assuming that color is different from the current one.
	}
    
	public Color getGridColor() {
		return gridColor;
	}

	public void setPaddingWidth(int pad) {
		if (pad < 0) {
			pad = 0;
		}

		paddingWidth = pad;
		revalidate(); // Assuming that new paddingWidth is different from current one.
		repaint();
	}

	public int getPaddingWidth() {
		return paddingWidth;
	}

	public void setPaddingHeight(int pad) {
		if (pad < 0) {
			pad = 0;
		}

		paddingHeight = pad;
		revalidate(); // Assuming that new paddingHeight is different from current one.
		repaint();
	}

	public int getPaddingHeight() {
		return paddingHeight;
	}

    public void setFont(Font font) {
		super.setFont(font);
		revalidate(); // Assuming that the new font is different from the current one.
		repaint();
	}

	public Insets getInsets() {
		return super.getInsets(insets);
	}

	public void addCharacterTableListener(CharacterTableListener listener) {
		listenerList.add(CharacterTableListener.class, listener);
	}

	public void removeCharacterTableListener(CharacterTableListener listener) {
		listenerList.remove(CharacterTableListener.class, listener);
	}

    /**
     * @param modifiers the modifiers of the mouse event, i.e. a combination
     * of the constants found in InputEvent.
     */
	private void notifyListeners(int modifiers, Point point) {
		char ch = pickChar(point.x, point.y);

		CharacterTableEvent event = new CharacterTableEvent(
			this, modifiers, point, ch);
		fireCharacterSelected(event);
	}

	private void fireCharacterSelected(CharacterTableEvent event) {
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == CharacterTableListener.class) {
				((CharacterTableListener) listeners[i+1]).characterSelected(event);
			}
		}
	}

	public void setFirstDisplayedChar(char firstDisplayedChar) {
		if (firstDisplayedChar < 0x0000) {
			firstDisplayedChar = 0x0000;
		} else if (firstDisplayedChar > 0xFEFF) {
			firstDisplayedChar = 0xFEFF;
        }

		if (firstDisplayedChar != this.firstDisplayedChar) {
			this.firstDisplayedChar = firstDisplayedChar;
			repaint();
        }
	}

	public char getFirstDisplayedChar() {
		return firstDisplayedChar;
	}

    /**
     * <code>remapPrivateUseArea(map, PRIVATE_USE_AREA_FIRST)</code>.
     */
	public void remapPrivateUseArea(char[] map) {
		remapPrivateUseArea(map, PRIVATE_USE_AREA_FIRST);
	}

    /**
     * Maps a portion of the private use unicode characters. The characters
     * U+E000 ... U+F8FF can be mapped to other characters.
     *
     * @param map map array; set it to null to disable character mapping;
     * @param from first mapped character; must be a value between U+E000 and
     * U+F8FF such that (from+map.length) does not goes beyond U+F8FF; ignored
     * if map is null.
     *
     * @exception IllegalArgumentException second parameter leads to a
     * state of affairs that does not fulfil the pre-conditions listed in above.
     */
	public void remapPrivateUseArea(char[] map, char from) {
		if (map != null && map.length == 0) {
			// Nothing to map.
			map = null;
        }

		if (map == null) {
			from = 0;
		} else {
			if (from < PRIVATE_USE_AREA_FIRST ||
				(from + map.length) > PRIVATE_USE_AREA_LAST) {

                throw new IllegalArgumentException(
                   "arguments from,map specify a range which is outside "+
				   "private use area U+E000-U+F8FF");
			}
        }

		privateUseAreaMap   = map;
		firstMappedChar = from;

		// Assuming that new character map is different from the current one...
		repaint();
	}

    /**
     * @return the character map or null if character mapping is disabled;
     * do not modify the returned array.
     */
	public char[] getPrivateUseAreaMap() {
		return privateUseAreaMap;
	}

    /**
     * @return the first mapped character U+E000 ... U+F8FF or 0x0000.
     */
	public char getFirstMappedChar() {
		return firstMappedChar;
	}

	public char getMappedChar(char ch) {
		if (isMappedChar(ch)) {
			return privateUseAreaMap[ch - firstMappedChar];
		} else {
			return ch;
        }
	}

	public boolean isMappedChar(char ch) {
		return (privateUseAreaMap != null) &&
			(ch >= firstMappedChar) &&
			(ch < firstMappedChar + privateUseAreaMap.length);
	}

	// Preferred size.

	public Dimension getPreferredSize() {
		Dimension size = new Dimension();
        FontMetrics fm = getFontMetrics(getFont());

		size.width  = 1 + columnCount * (fm.getMaxAdvance() + 2*paddingWidth + 1);
		size.height = 1 + ((256+columnCount-1) / columnCount) *
			(fm.getAscent() + fm.getDescent() + 2*paddingHeight + 1);

		Insets ins = getInsets();
		size.width  += ins.left + ins.right;
		size.height += ins.top + ins.bottom;

		return size;
	}

	// Scrolling.

	public int getScrollableUnitIncrement(
			Rectangle visibleRect, int orientation, int direction) {
		return scrollableUnit;
	}

	public int getScrollableBlockIncrement(
			Rectangle visibleRect, int orientation, int direction) {
		return scrollableUnit;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public boolean getScrollableTracksViewportWidth() {
		Container vp = getParent();

		if (vp instanceof JViewport) {
			int width = ((JViewport) vp).getWidth();

			FontMetrics fm = getFontMetrics(getFont());
			int itemWidth = fm.getMaxAdvance() + 2*paddingWidth + 1;

			Insets ins = getInsets();
			int getWidth = ins.left + ins.right;

			columnCount = (width - 1 - getWidth) / itemWidth;

			if (columnCount < 1) {
				columnCount = 1;
            } else if (columnCount > 256) {
				columnCount = 256;
            }

			return true;
		} else {
			return false;
        }
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	// Painting.

    /**
	 * Paints this character table.
     */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g); // Paint opaque background...

		Insets ins = getInsets();
		Graphics g2 = g.create();
		g2.translate(ins.left, ins.top);

		g2.setFont(getFont());
 		FontMetrics fm = g2.getFontMetrics();
        
        int maxAdvance  = fm.getMaxAdvance();
        int ascent      = fm.getAscent(); 
        int width       = maxAdvance + 2*paddingWidth + 1;
        int height      = ascent + fm.getDescent() + 2*paddingHeight + 1;

		scrollableUnit  = height;
        
        int rows = (256+columnCount-1) / columnCount;
 
        int w = 1 + columnCount * width;
        int h = 1 + rows * height;

		if (tableColor != null) {
			g2.setColor(tableColor);
			g2.fillRect(0,0, w,h);
		}

		Color color = getForeground();
		g2.setColor(color);

		char[] chars = new char[1];

		int x = 1+paddingWidth; // First character.
        int y = 1+paddingHeight + ascent;
        int keepX = x;

		int ch = firstDisplayedChar; // Current character.
        int lastCh = firstDisplayedChar + 256;

		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columnCount; ++col) {
				if (ch <= lastCh) {
					int charWidth = fm.charWidth(ch);
                    
					chars[0] = (char) ch;
					++ch;

					if (privateUseAreaMap != null && 
						chars[0] >= firstMappedChar && 
						chars[0] < firstMappedChar + privateUseAreaMap.length) {

						// Mapped private use character. 
						//
						// Normally the table should use a font solely for mapped
						// characters and to make a difference with normal 
						// characters, we can paint a colored background as 
						// shown below.
						chars[0] = privateUseAreaMap[chars[0] - firstMappedChar];

						if (privateUseAreaColor != null) {
							g2.setColor(privateUseAreaColor);
							g2.fillRect(x-(1+paddingWidth), y-(1+paddingHeight+ascent),
								width, height);
							g2.setColor(color);
                        }
                    }
					
					g2.drawChars(chars,0, 1,
						// Let's assume that non-mapped non-private use Unicode
						// character belongs to the font used by the table and
						// that the table uses a fixed-size font. ==> Otherwise
						// this code does not work.
						x + (maxAdvance - charWidth)/2, y);
                }

                x += width;
            }

			x = keepX;
			y += height;
        }
                                                 
		if (gridColor != null) {
			g2.setColor(gridColor);
        }

		int yy = 0;
		int maxX = w-1;

		// Paint horizontal lines.

		for (int row = 0; row < rows; ++row) {
			g2.drawLine(0,yy, maxX,yy);
			yy += height;
        }
        
		g2.drawLine(0,yy, maxX,yy);
        
		int xx = 0;
		int maxY = h-1;

		// Paint vertical lines.

		for (int col = 0; col < columnCount; ++col) {
			g2.drawLine(xx,0, xx,maxY);
			xx += width;
		}

		g2.drawLine(xx,0, xx,maxY);

		g2.dispose();
	}

	/**
	 * Equivalent to <code>pickChar(x,y,true)</code>.
	 */
	public char pickChar(int x, int y) {
		return pickChar(x, y, true);
	}

	/**
	 * Returns character displayed at <code>(x,y)</code> i.e. the character
	 * in the table's cell under <code>(x,y)</code>.
	 *
	 * @param x horizontal coordinate within this table;
	 * @param y vertical coordinate within this table.
	 * @param mapped true in order to return the character mapped 
	 * (unmapped) if it is mapped;
	 * @return the character displayed in cell picked up at (x,y).
	 */
	public char pickChar(int x, int y, boolean mapped) {
		Insets ins = getInsets();
		x -= (ins.left+1);
		y -= (ins.top+1);

		FontMetrics fm = getFontMetrics(getFont());
		int width  = fm.getMaxAdvance() + 2*paddingWidth + 1;
		int height = fm.getAscent() + fm.getDescent() + 2*paddingHeight + 1;
		int rows = (256+columnCount-1) / columnCount;

		int row;

        if (y < 0) {
            row = 0;
        } else if (y >= rows*height) {
            row = rows-1;
        } else {
            row = y / height;
        }
        
		int col;

        if (x < 0) {
            col = 0; 
        } else if (x >= columnCount*width) {
            col = columnCount-1;
		} else {
            col = x / width;
        }
        
		int position = row*columnCount + col;

		if (position > 256) {
			position = 256;
        }
        
		char ch = (char) (firstDisplayedChar + position);
        
		if (mapped) {
			ch = getMappedChar(ch);
        }
        
		return ch;
	}

    /**
     * Picks up character at (x,y) i.e. the character displayed in the table's
     * cell under (x,y) (x,y) contains the current mouse coordinates.
     */
    public String getToolTipText(MouseEvent event) {
		char ch = pickChar(event.getX(), event.getY());
		char org = ch;

		StringBuilder buf = new StringBuilder();
		Font font = getFont();
		int style = font.getStyle();

		buf.append("<html><span style=\"font-family: '");
		buf.append(font.getFamily());
		buf.append("'; font-weight: ");
		buf.append( ((style & Font.BOLD) != 0) ? "bold" : " normal");
		buf.append("; font-style: ");
		buf.append( ((style & Font.ITALIC) != 0) ? "italic" : " normal");
		buf.append("; font-size: 200%; color: #B00000;\">");
		buf.append(ch);
		buf.append("</span><br>");

		String n = Integer.toString(org, 16);

		buf.append(" 0x");

		for (int i = n.length(); i < 4; ++i) {
			buf.append('0');
        }
        
		buf.append(n); // Unicode position in hex.
		buf.append(' ');
		buf.append(Integer.toString(org)); // Unicode position in dec.

		buf.append(" 0");
		buf.append(Integer.toString(org, 8)); // Unicode position in oct.

		return buf.toString();
	}

	public static final char PRIVATE_USE_AREA_FIRST = 0xE000;
	public static final char PRIVATE_USE_AREA_LAST  = 0xF8FF;

	private char firstDisplayedChar = 0x0000;
	private char firstMappedChar    = 0x0000;
	private char[] privateUseAreaMap    = null;

	private EventListenerList listenerList = new EventListenerList();

	private Color tableColor = null;
	private Color privateUseAreaColor = null;
	private Color gridColor = null;
    
	private int paddingWidth  = 0;
	private int paddingHeight = 1;

	private int columnCount = 16;
	private int scrollableUnit = 10;
    
	private Insets insets = new Insets(0,0,0,0);
}
