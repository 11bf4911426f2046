/*
 * Lays out, paints and drives a Swing panel that shows tab components in one frame or, when some
 * tabs are start tabs and others end tabs, in two frames split by a draggable separator. Public
 * mutators change the tabs array or the placement flags, recompute each tab's side through
 * tabSide, then revalidate so the nested Layout writes frame, tab-area, button and separator
 * rectangles into the pane's int fields. doPaintComponent and MouseHandler read those same fields,
 * so they only hold after a layout pass. Selection keeps one selected tab per non-empty group and
 * reports each change to ItemListeners as an ItemEvent.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.MouseInputAdapter;

/**
 * A TabbedSplitPane can manage one or two ways of tab arrangement on
 * screen: either a single tabbed pane, or two tabbed panes separated
 * by a draggable splitter.
 * <p>
 * The tabs of a TabbedSplitPane may be oriented horizontally (on the
 * top or bottom edge of the pane) or vertically (on the right or left
 * edge of the pane). In addition, when the pane is split into two
 * "panes", two modes of tab arrangements are possible: the start
 * and end tabs can be arranged at opposite sides of the tabbed pane,
 * or start and end tabs can all be clustered at the same (= top,
 * right, bottom or left) side of the tabbed pane.
 * <p>
 * Tabs must be added using {@link #addTab(Tab)} and removed using
 * {@link #removeTab(Tab)}. The add and remove methods inherited from
 * Container throw an UnsupportedOperationException.
 * <p>
 * Listeners registered using {@link #addItemListener(ItemListener)}
 * are notified when a tab is selected or deselected.
 */
public class TabbedSplitPane extends JPanel implements ItemSelectable {

    /**
     * Tabs in display order. Every add or remove replaces this with a new array, and positions
     * here match the child order given to addImpl and remove(int), so tab i owns child i.
     */
    protected Tab[] tabs;

    /**
     * Side of the pane where the tabs are placed.
     */
    private Tab.Side tabPlacement;

    /**
     * True when the two tabbed frames are side by side (the separator
     * is vertical). False when one frame is above the other.
     */
    private boolean verticalSplit;

    /**
     * The fraction of the available height given to the start frame
     * when the two frames are one above the other.
     * Comprised between 0.0 and 1.0.
     */
    private double horizontalRatio;

    /**
     * The fraction of the available width given to the start frame
     * when the two frames are side by side.
     * Comprised between 0.0 and 1.0.
     */
    private double verticalRatio;

    /**
     * Whether the tabs of the end frame are placed at the side opposite
     * to the tab placement.
     */
    private boolean endTabAtOppositeSide;

    // Separator drawn raised (default) or flat; grip drawn in its middle or not.
    private boolean separatorRelief = true;
    private boolean separatorHandle;
    // Frames drawn around the tab areas (default) or not.
    private boolean showTabFrame = true;

    /**
     * Holds the ItemListeners that fireItemStateChanged notifies on every selection and
     * deselection.
     */
    private EventListenerList listenerList = new EventListenerList();


    /* --- Anything below this point is related to geometry. --- */

    // Starting (= "left" or "top") group of tabs and tabbed frame.

    private int startTabAreaX;
    /**
     * The tab area is set by Layout.layoutContainer and shortened by relayoutTabs when the
     * overflow button is needed; isVisibleTab tests each tab against it.
     */
    private int startTabAreaY;
    private int startTabAreaW;
    private int startTabAreaH;

    // Button displayed when the start tabs overflow their area.
    private int startButtonX, startButtonY;
    /**
     * Width and height stay zero unless relayoutTabs finds an overflow; painting and popupMenu
     * check startButtonW > 0 before using the button.
     */
    private int startButtonW, startButtonH;

    /**
     * Start frame, which holds the selected start component inset by COMPONENT_MARGIN; all zero
     * when only end tabs exist.
     */
    private int startFrameX;
    private int startFrameY;
    private int startFrameW;
    private int startFrameH;

    // When there's only one tabbed frame, separatorX, separatorY,
    // separatorW and separatorH are all zero.

    private int separatorX;
    private int separatorY;
    private int separatorW;
    private int separatorH;

    // Ending (= "right" or "bottom") group of tabs and tabbed frame.

    private int endTabAreaX;
    private int endTabAreaY;
    private int endTabAreaW;
    private int endTabAreaH;

    // Button displayed when the end tabs overflow their area.
    private int endButtonX, endButtonY;
    private int endButtonW, endButtonH;

    /**
     * Takes the whole frame area when only end tabs exist, and stays zero when there are only
     * start tabs or no tabs at all.
     */
    private int endFrameX;
    private int endFrameY;
    private int endFrameW;
    private int endFrameH;

    /**
     * Cursors shared by every pane and created once, by the first constructor call; a null
     * normalCursor means they have not been created yet.
     */
    private static Cursor normalCursor = null;
    private static Cursor verticalResizeCursor = null;
    private static Cursor horizontalResizeCursor = null;
    private static Cursor clickButtonCursor = null;


    /**
     * Creates an initially empty TabbedSplitPane with
     * the following properties:
     * <ul>
     * <li> tabPlacement = Tab.Side.TOP
     * <li> verticalSplit = false
     * <li> verticalRatio = 0.5
     * <li> horizontalRatio = 0.5
     * <li> endTabAtOppositeSide = true
     * </ul>
     * <p>
     * Use {@link #addTab(Tab)} to add tabs.
     */
    public TabbedSplitPane() {
	tabs = new Tab[0];

	tabPlacement = Tab.Side.TOP;
	verticalSplit = false;
	verticalRatio = 0.5;
	horizontalRatio = 0.5;
	endTabAtOppositeSide = true;

	// Layout computes all geometry into this pane's private fields, and selectTab casts
	// getLayout() to Layout, so another layout manager would leave those fields unset and make
	// selectTab throw.
	setLayout(new Layout());

	setFont(UIManager.getFont("TabbedPane.font"));

	// A non-null tool tip text registers the pane with Swing's tool tip manager; the text actually
	// shown comes from getToolTipText(MouseEvent), per tab.
	setToolTipText("(dynamic)");

	// Create shared cursors.
	if ( normalCursor == null ) {
	    normalCursor = Cursor.getDefaultCursor();

	    Toolkit toolkit = getToolkit();
	    // Without a display (a test laying out the GUI), no custom cursor can be made: a 0x0
	    // size makes CursorResource return the predefined cursors.
	    Dimension dim = GraphicsEnvironment.isHeadless() ?
		new Dimension() : toolkit.getBestCursorSize(16, 16);

	    // The last argument is the predefined cursor type CursorResource.create falls back on when
	    // no custom image cursor can be made, such as with the 0x0 size used headless.
	    verticalResizeCursor =
		CursorResource.create(toolkit, dim.width, dim.height,
				      TabbedSplitPane.class,
				      "verticalResizeCursor.png", 7, 7, 
				      Cursor.E_RESIZE_CURSOR);

	    horizontalResizeCursor =
		CursorResource.create(toolkit, dim.width, dim.height,
				      TabbedSplitPane.class,
				      "horizontalResizeCursor.png", 7, 7, 
				      Cursor.N_RESIZE_CURSOR);

	    clickButtonCursor =
		CursorResource.create(toolkit, dim.width, dim.height,
				      TabbedSplitPane.class,
				      "clickButtonCursor.png", 0, 2, 
				      Cursor.DEFAULT_CURSOR);
	}

	// Every pane starts with the normal cursor; updateCursor swaps it as the pointer crosses the
	// separator or tab buttons.
	setCursor(normalCursor);

	// One handler takes both button and motion events, so drag state set in mousePressed is the
	// state that mouseDragged and mouseReleased see.
	MouseHandler mouseHandler = new MouseHandler();
	addMouseListener(mouseHandler);
	addMouseMotionListener(mouseHandler);
    }

    /**
     * Placement decides where end tabs go, so refresh recomputes every tab's side before relayout;
     * setting the same value does nothing.
     */
    public void setTabPlacement(Tab.Side tabPlacement) {
	if ( this.tabPlacement != tabPlacement ) {
	    this.tabPlacement = tabPlacement;
	    refresh();
	}
    }

    /**
     * Sides must be updated before revalidate, because both layoutSize and layoutContainer switch
     * on tab.side.
     */
    private void refresh() {
	updateTabSides();
	revalidate();
	repaint();
    }

    /**
     * Writes each tab's side from its group and the pane's current placement and split settings.
     */
    private void updateTabSides() {
	for (int i = 0; i < tabs.length; ++i)  {
	    Tab t = tabs[i];
	    t.side = tabSide(t.atStart);
	}
    }

    /**
     * Decides the side a start or end tab is drawn on. When the split runs across the tab edge
     * (frames stacked with top or bottom tabs, side by side with left or right tabs), end tabs go
     * to the opposite edge in both modes; when it runs along the tab edge, both groups share
     * tabPlacement. The flag only matters when a single group exists: an end-only group then goes
     * opposite with endTabAtOppositeSide, else stays at tabPlacement. Example: TOP, not split, end
     * tab gives BOTTOM or TOP.
     */
    private Tab.Side tabSide(boolean atStart) {
	boolean split = isSplit();

	if ( endTabAtOppositeSide ) {
	    // default case

	    switch ( tabPlacement ) {
	    default:
	    case TOP:
		return ( verticalSplit && split )? 
		    Tab.Side.TOP : ( atStart? Tab.Side.TOP : Tab.Side.BOTTOM );

	    case BOTTOM:
		return ( verticalSplit && split )? 
		    Tab.Side.BOTTOM : ( atStart? Tab.Side.BOTTOM : Tab.Side.TOP );

	    case RIGHT:
		return ( !verticalSplit && split )? 
		    Tab.Side.RIGHT : ( atStart? Tab.Side.RIGHT : Tab.Side.LEFT );

	    case LEFT:
		return ( !verticalSplit && split )? 
		    Tab.Side.LEFT : ( atStart? Tab.Side.LEFT : Tab.Side.RIGHT );
	    }
	}
	else {
	    // not default

	    switch ( tabPlacement ) {
	    default:
	    case TOP:
		return ( split && !verticalSplit )? ( atStart ? 
		    Tab.Side.TOP : Tab.Side.BOTTOM ) : Tab.Side.TOP;

	    case BOTTOM:
		return ( split && !verticalSplit )? ( atStart ? 
		    Tab.Side.BOTTOM : Tab.Side.TOP ) : Tab.Side.BOTTOM;

	    case RIGHT:
		return ( split && verticalSplit )? ( atStart ? 
		    Tab.Side.RIGHT : Tab.Side.LEFT ) : Tab.Side.RIGHT;

	    case LEFT:
		return ( split && verticalSplit )? ( atStart ? 
		    Tab.Side.LEFT : Tab.Side.RIGHT ) : Tab.Side.LEFT;
	    }
	}
    }

    /**
     * Tells whether there are tabs both at the start and at the end.
     */
    public boolean isSplit() {
	boolean atStart = false;
	boolean atEnd = false;

	// An empty pane, or one whose tabs all sit in the same group, is not split.
	for (int i = 0; i < tabs.length; ++i) {
	    if ( tabs[i].atStart ) {
		atStart = true;
	    } else {
		atEnd = true;
	    }
	}

	return ( atStart && atEnd );
    }
 
    public Tab.Side getTabPlacement() {
	return tabPlacement;
    }

    /**
     * Checks only tabPlacement, not each tab's side; tabSide never mixes horizontal and vertical
     * sides, so this tells every caller whether tabs run down a column or along a row.
     */
    public boolean isVerticalTabPlacement() {
	switch ( tabPlacement ) {
	case RIGHT:
	case LEFT:
	    return true;
	}

	return false;
    }

    /**
     * tabSide depends on verticalSplit, so sides are recomputed as well as the layout.
     */
    public void setVerticalSplit(boolean verticalSplit) {
	if ( this.verticalSplit != verticalSplit ) {
	    this.verticalSplit = verticalSplit;
	    refresh();
	}
    }

    public boolean isVerticalSplit() {
	return verticalSplit;
    }

    /**
     * Out-of-range input is clamped first, so 1.4 becomes 1.0 and -0.2 becomes 0.0. Tab sides do
     * not depend on the ratio, so a revalidate and repaint suffice.
     */
    public void setHorizontalRatio(double horizontalRatio) {
	if ( horizontalRatio < 0.0 ) {
	    horizontalRatio = 0.0;
	} else if ( horizontalRatio > 1.0 ) {
	    horizontalRatio = 1.0;
	}

	if ( this.horizontalRatio != horizontalRatio ) {
	    this.horizontalRatio = horizontalRatio;
	    revalidate();
	    repaint();
	}
    }

    public double getHorizontalRatio() {
	return horizontalRatio;
    }

    /**
     * Clamped to the range 0.0 to 1.0 like setHorizontalRatio; only the frame widths change, so no
     * side update is needed.
     */
    public void setVerticalRatio(double verticalRatio) {
	if ( verticalRatio < 0.0 ) {
	    verticalRatio = 0.0;
	} else if ( verticalRatio > 1.0 ) {
	    verticalRatio = 1.0;
	}

	if ( this.verticalRatio != verticalRatio ) {
	    this.verticalRatio = verticalRatio;
	    revalidate();
	    repaint();
	}
    }

    public double getVerticalRatio() {
	return verticalRatio;
    }

    /**
     * The flag feeds tabSide, so sides are recomputed and the pane relaid out.
     */
    public void setEndTabAtOppositeSide(boolean endTabAtOppositeSide) {
	if ( endTabAtOppositeSide != this.endTabAtOppositeSide ) {
	    this.endTabAtOppositeSide = endTabAtOppositeSide;
	    refresh();
	}
    }

    public boolean isEndTabAtOppositeSide() {
	return endTabAtOppositeSide;
    }

    /**
     * Whether the separator between the two tab areas is drawn raised (true,
     * the default) or flat.
     */
    public void setSeparatorRelief(boolean separatorRelief) {
	// Only painting reads this flag, so a repaint without revalidate is enough; the same holds for
	// the two setters below.
	this.separatorRelief = separatorRelief;
	repaint();
    }

    /**
     * Whether a grip is drawn in the middle of the separator (default:
     * false).
     */
    public void setSeparatorHandle(boolean separatorHandle) {
	this.separatorHandle = separatorHandle;
	repaint();
    }

    /**
     * Whether a frame is drawn around the tab areas (true, the default).
     */
    public void setShowTabFrame(boolean showTabFrame) {
	this.showTabFrame = showTabFrame;
	repaint();
    }

    /**
     * Appends after the last tab.
     */
    public void addTab(Tab tab) {
	addTab(tab, tabs.length);
    }

    /**
     * Builds an array one longer with the tab at index and later tabs shifted right; index must
     * lie in 0 to tabs.length or arraycopy throws. Example: [A,B,C] with index 1 copies A, then
     * copies B and C to slots 2 and 3, giving [A,T,B,C].
     */
    public void addTab(Tab tab, int index) {
	Tab[] t = new Tab[tabs.length + 1];

	if ( index > 0 ) {
	    System.arraycopy(tabs, 0, t, 0, index);
	}

	int count = tabs.length - index;

	if ( count > 0 ) {
	    System.arraycopy(tabs, index, t, index + 1, count);
	}

	t[index] = tab;

	// The new tab starts deselected and hidden; checkSelected then selects it only when its group
	// had no selected tab, that is when it is that group's first tab.
	tab.pane = this;
	tab.selected = false;
	tab.component.setVisible(false);

	tabs = t;

	// The add overloads throw, so the superclass addImpl inserts the component at the same index,
	// keeping children in step with tabs.
	super.addImpl(tab.component, null, index);

	tabsChanged();
    }

    /**
     * Repairs selection before refresh, because selection events should fire while sides and
     * layout are then recomputed for the new tab set.
     */
    private void tabsChanged() {
	checkSelected();
	refresh();
    }

    /**
     * Keeps one selected tab per non-empty group in array order: selected tabs after the first are
     * deselected, hidden and announced, and a group with none gets its first tab selected, shown
     * and announced. Example: start tabs A and B both selected plus C keeps A and deselects B; end
     * tabs D and E with none selected selects D.
     */
    private void checkSelected() {
	Tab at = null;
	Tab atSelected = null;

	Tab end = null;
	Tab endSelected = null;

	for (int i = 0; i < tabs.length; ++i) {
	    Tab tab = tabs[i];

	    if ( tab.atStart ) {
		if ( at == null ) {
		    at = tab;
		}

		if ( tab.selected ) {
		    if ( atSelected == null ) {
			atSelected = tab;
		    } else {
			tab.selected = false;
			tab.component.setVisible(false);
			tabDeselected(tab);
		    }
		}
	    } else {
		if ( end == null ) {
		    end = tab;
		}

		if ( tab.selected ) {
		    if ( endSelected == null ) {
			endSelected = tab;
		    } else {
			tab.selected = false;
			tab.component.setVisible(false);
			tabDeselected(tab);
		    }
		}
	    }
	}

	if ( at != null && atSelected == null ) {
	    at.selected = true;
	    at.component.setVisible(true);
	    tabSelected(at);
	}

	if ( end != null && endSelected == null ) {
	    end.selected = true;
	    end.component.setVisible(true);
	    tabSelected(end);
	}
    }

    /**
     * A tab not in this pane is ignored.
     */
    public void removeTab(Tab tab) {
	int index = indexOfTab(tab);

	if ( index < 0 ) {
	    return;
	}

	removeTab(index);
    }

    public int indexOfTab(Tab tab) {
	for (int i = 0; i < tabs.length; ++i) {
	    if ( tab == tabs[i] ) {
		return i;
	    }
	}

	return -1;
    }

    /**
     * An out-of-range index throws at the array access before anything changes. The removed tab
     * keeps its selected flag and no event is fired for it here; tabsChanged then selects the
     * first remaining tab of its group if needed.
     */
    public Tab removeTab(int index) {
	Tab tab = tabs[index];
	tab.pane = null;

	Tab[] t = new Tab[tabs.length - 1];

	if ( index > 0 ) {
	    System.arraycopy(tabs, 0, t, 0, index);
	}

	int from = index + 1;
	int count = tabs.length - from;

	if ( count > 0 ) {
	    System.arraycopy(tabs, from, t, index, count);
	}

	tabs = t;

	// Container.remove(int) is not overridden, so it still works here, unlike remove(Component);
	// it removes the child at the same position as the tab.
	remove(index);

	tabsChanged();

	return tab;
    }

    /**
     * Clears tabs and children in one step, without running checkSelected or firing item events;
     * with no tabs left there are no sides to update.
     */
    public void removeAllTabs() {
	if ( tabs.length == 0 ) {
	    return;
	}

	tabs = new Tab[0];
	removeAll();

	revalidate();
	repaint();
    }

    public int getTabCount() {
	return tabs.length;
    }

    public Tab getTab(int index) {
	return tabs[index];
    }

    /**
     * Returns the live internal array, not a copy; add and remove replace it, so a held reference
     * stops tracking the pane.
     */
    public Tab[] getAllTabs() {
	return tabs;
    }

    /**
     * Find the Tab whose Component is "component".
     */
    public Tab findTab(Component component) {
	// Compares by identity and returns null when no tab owns the component.
	for (Tab tab : tabs) {
	    if ( tab.getComponent() == component ) {
		return tab;
	    }
	}

	return null;
    }

    /**
     * Selecting a tab that is already selected does nothing. Otherwise the new tab is shown and
     * announced first, then the previous selection of the same group is hidden and announced, so
     * listeners get SELECTED before DESELECTED. The other group's selection is untouched.
     */
    public Tab selectTab(int index) {
	Tab tab = tabs[index];

	if ( tab.selected == false ) {
	    tab.selected = true;
	    tab.component.setVisible(true);
	    tabSelected(tab);

	    for (int i = 0; i < tabs.length; ++i) {
		Tab t = tabs[i];

		if ( t != tab && t.selected == true && 
		     t.atStart == tab.atStart ) {
		    t.selected = false;
		    t.component.setVisible(false);
		    tabDeselected(t);
		}
	    }

	    // While showing, only this group's tabs are repositioned, which also scrolls the new
	    // selection into view and updates the overflow button; otherwise the next full layout pass
	    // does it.
	    if ( isShowing() ) {
		Layout layout = (Layout) getLayout();
		layout.relayoutTabs(this, tab.atStart);
	    } else {
		revalidate();
	    }
		
	    repaint();
	}

	return tab;
    }
    
    public void selectTab(Tab tab) {
	int index = indexOfTab(tab);

	if ( index < 0 ) {
	    return;
	}

	selectTab(index);
    }

    /**
     * Return the currently selected Tabs.
     * 
     * @return an array containing two elements (when two Tabs are
     * selected, the start Tab first), or fewer elements otherwise
     */
    public Tab[] getSelectedTabs() {
	// Two slots are enough because each group has at most one selected tab.
	Tab[] selected = new Tab[2];
	int n = 0;

	for (int i = 0; i < tabs.length; ++i) {
	    Tab tab = tabs[i];

	    if ( tab.selected == true ) {
		selected[n++] = tab;
	    }
	}

	// With zero or one selection a trimmed copy is returned; with two, they are swapped if needed
	// so the start tab comes first.
	if ( n != 2 ) {
	    Tab[] t = new Tab[n];
	    
	    System.arraycopy(selected, 0, t, 0, n); 
	    selected = t;
	} else {
	    if ( selected[0].atStart == false ) {
		Tab swap = selected[0];
		selected[0] = selected[1]; selected[1] = swap;
	    }
	}

	return selected;
    }
    
    /**
     * Moving a tab to the other group deselects and hides it, firing DESELECTED only if it was
     * selected. tabsChanged then selects the first tab of any group left without a selection and
     * recomputes sides, since the move can turn the split on or off.
     */
    public Tab moveTab(int index, boolean atStart) {
	Tab tab = tabs[index];

	if ( tab.atStart != atStart ) {
	    tab.atStart = atStart;

	    boolean wasSelected = tab.selected;

	    tab.selected = false;
	    tab.component.setVisible(false);

	    if ( wasSelected ) {
		tabDeselected(tab);
	    }

	    tabsChanged();
	}

	return tab;
    }

    public void moveTab(Tab tab, boolean atStart) {
	int index = indexOfTab(tab);

	if ( index < 0 ) {
	    return;
	}

	moveTab(index, atStart);
    }

    /**
     * A tab is visible when it lies wholly inside its group's tab area along the run axis: the y
     * range for left or right placement, the x range otherwise. Example: area x from 10 to 110 and
     * a tab at x 90, width 30, ends at 120, so it is hidden.
     */
    public boolean isVisibleTab(Tab tab) {
	if ( tab.atStart ) {
	    if ( isVerticalTabPlacement() ) {
		return ( tab.y >= startTabAreaY && 
			 tab.y + tab.height <= startTabAreaY + startTabAreaH );
	    } else {
		return ( tab.x >= startTabAreaX && 
			 tab.x + tab.width <= startTabAreaX + startTabAreaW );
	    }
	} else {
	    if ( isVerticalTabPlacement() ) {
		return ( tab.y >= endTabAreaY && 
			 tab.y + tab.height <= endTabAreaY + endTabAreaH );
	    } else {
		return ( tab.x >= endTabAreaX && 
			 tab.x + tab.width <= endTabAreaX + endTabAreaW );
	    }
	}
    }

    /**
     * Tabs scrolled out of their area are not repainted.
     */
    public void repaintTab(Tab tab) {
	if ( isVisibleTab(tab) ) {
	    repaint(tab.x, tab.y, tab.width, tab.height);
	}
    }

    /**
     * Areas with zero size, such as a group that does not exist, are skipped.
     */
    public void repaintAllTabs() {
	if ( startTabAreaW > 0 && startTabAreaH > 0 ) {
	    repaint(startTabAreaX, startTabAreaY, startTabAreaW, startTabAreaH);
	}

	if ( endTabAreaW > 0 && endTabAreaH > 0 ) {
	    repaint(endTabAreaX, endTabAreaY, endTabAreaW, endTabAreaH);
	}
    }


    //
    // Implementation of ItemSelectable.
    //

    @Override
    public Object[] getSelectedObjects() {
	// Returns Tab objects, the start tab first when both groups have a selection.
	return getSelectedTabs();
    }

    @Override
    public void addItemListener(ItemListener listener) {
	listenerList.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
	listenerList.remove(ItemListener.class, listener);
    }

    private void tabSelected(Tab tab) {
	fireItemStateChanged(tab, ItemEvent.SELECTED); 
    }

    private void tabDeselected(Tab tab) {
	fireItemStateChanged(tab, ItemEvent.DESELECTED); 
    }

    private void fireItemStateChanged(Tab tab, int stateChange) {    
	// The array holds class and listener pairs; walking from the end in steps of two notifies the
	// newest listener first, and no event is built when there are no listeners.
	Object[] listeners = listenerList.getListenerList();

	if ( listeners.length == 0 ) {
	    return; 
	}

	ItemEvent event = new ItemEvent(this, 
					ItemEvent.ITEM_STATE_CHANGED,
					tab,
					stateChange);

	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if ( listeners[i] == ItemListener.class ) {
		((ItemListener)listeners[i+1]).itemStateChanged(event);
	    }
	}
    }


    //
    //
    //

    /**
     * Neither Container.add() nor Container.remove() may be called on
     * a TabbedSplitPane (since you cannot display arbitrary components
     * at arbitrary location). Use {@link TabbedSplitPane#addTab(Tab)} and 
     * {@link TabbedSplitPane#removeTab(Tab)} instead.
     */
    @Override
    public Component add(Component comp) {
	throw new UnsupportedOperationException("use addTab");
    }

    @Override
    public Component add(String name, Component comp) {
	throw new UnsupportedOperationException("use addTab");
    }

    @Override
    public Component add(Component comp, int index) {
	throw new UnsupportedOperationException("use addTab");
    }

    @Override
    public void add(Component comp, Object constraints) {
	throw new UnsupportedOperationException("use addTab");
    }

    @Override
    public void add(Component comp, Object constraints, int index) {
	throw new UnsupportedOperationException("use addTab");
    }

    /**
     * remove(int) and removeAll stay usable, and removeTab and removeAllTabs rely on them.
     */
    @Override
    public void remove(Component comp) {
	throw new UnsupportedOperationException("use removeTab");
    }

    @Override
    public String getToolTipText(MouseEvent event) {
	// Hit-tests every tab's rectangle, including tabs scrolled out of their area, and returns the
	// first match's tip; null outside all tabs shows no tip.
	int x = event.getX();
	int y = event.getY();

	for (int i = 0; i < tabs.length; ++i) {
	    Tab tab = tabs[i];

	    if ( x >= tab.x && x < tab.x + tab.width &&
		 y >= tab.y && y < tab.y + tab.height ) {	
		return tab.getToolTip();
	    }
	}

	return null;
    }


    //
    // paintComponent
    //

    @Override
    protected void paintComponent(Graphics g) {
	// super paints the background; drawing then goes to a copy of the Graphics so the rendering
	// hints set below do not carry over to later painting, and the copy is disposed afterwards.
	super.paintComponent(g);

	Graphics gg = g.create();

        if ( AWTUtil.SET_TEXT_ANTIALIASING ) {
            Graphics2D g2d = (Graphics2D) gg;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                 RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        }

	doPaintComponent(gg);
	gg.dispose();
    }

    /**
     * Paint order is: unselected visible tabs, both frames, separator, selected tabs drawn over
     * the frame edge, then overflow buttons. A selected tab with its own background colours its
     * whole frame too, so tab and frame read as one surface; unselected tabs use their own colours
     * or the pane's.
     */
    protected void doPaintComponent(Graphics g) {
	Color bg = getBackground();
        Color bg_highlight = AWTUtil.toHighlightColor(bg);
        Color bg_shadow = AWTUtil.toShadowColor(bg);
        Color bg_border = AWTUtil.toBorderColor(bg);
        Color fg = getForeground();

	// Frame colours default to the pane's and are replaced below by the selected tab's background,
	// one set per group.
	Color startBg = bg, startBg_highlight = bg_highlight;
 	Color startBg_shadow = bg_shadow, startBg_border = bg_border;

	Color endBg = bg, endBg_highlight = bg_highlight;
 	Color endBg_shadow = bg_shadow, endBg_border = bg_border;

	//

	int nTabs = tabs.length;

	for (int i = 0; i < nTabs; ++i) {
	    Tab tab = tabs[i];
	    Color tabBg = tab.getBackground();

	    if ( tab.selected ) {
		// A selected tab tints its frame only while it is visible in its tab area.
		if ( tabBg != null && isVisibleTab(tab) ) { 
		    if ( tab.atStart ) {
			startBg = tabBg;
			startBg_highlight = AWTUtil.toHighlightColor(tabBg);
			startBg_shadow = AWTUtil.toShadowColor(tabBg);
			startBg_border = AWTUtil.toBorderColor(tabBg);		    
		    } else {
			endBg = tabBg;
			endBg_highlight = AWTUtil.toHighlightColor(tabBg);
			endBg_shadow = AWTUtil.toShadowColor(tabBg);
			endBg_border = AWTUtil.toBorderColor(tabBg);		    
		    }
		}
	    }
	    else {
		if ( isVisibleTab(tab) ) { 
		    if ( tabBg != null ) {
			Color bg_highlight_ = AWTUtil.toHighlightColor(tabBg);
			Color bg_shadow_ = AWTUtil.toShadowColor(tabBg);
			Color bg_border_ = AWTUtil.toBorderColor(tabBg);
			
			tab.paint(g, tabBg, bg_border_, 
				  bg_highlight_, bg_shadow_, fg);
		    } else {
			tab.paint(g, bg, bg_border, bg_highlight, bg_shadow, fg);		
		    }
		}
	    }
	}

	// Zero-size frames are skipped, for example the start frame when only end tabs exist.
	if ( showTabFrame && startFrameW > 0 && startFrameH > 0 ) {
	    paintFrame(g, 
		       startBg, startBg_border, 
		       startBg_highlight, startBg_shadow, fg, 
		       startFrameX, startFrameY, startFrameW, startFrameH);
	}

	if ( showTabFrame && endFrameW > 0 && endFrameH > 0 ) {
	    paintFrame(g,
		       endBg, endBg_border, 
		       endBg_highlight, endBg_shadow, fg, 
		       endFrameX, endFrameY, endFrameW, endFrameH);
	}

	// The separator has a size only when the pane is split.
	if ( separatorW > 0 && separatorH > 0 ) {
	    paintSeparator(g, bg, bg_border, bg_highlight, bg_shadow, fg,
			   separatorX, separatorY, separatorW, separatorH);
	}

	// Paint selected tab last = draw "on top".

	for (int i = 0; i < nTabs; ++i) {
	    Tab tab = tabs[i];

	    if ( tab.selected && isVisibleTab(tab) ) {
		if ( tab.atStart ) {
		    tab.paint(g, startBg, startBg_border, 
			      startBg_highlight, startBg_shadow, fg);
		} else {
		    tab.paint(g, endBg, endBg_border, 
			      endBg_highlight, endBg_shadow, fg);
		}
	    }
	}

	// Paint buttons last (similar to selected tabs).

	if ( startButtonW > 0 && startButtonH > 0 ) {
	    // The arrow direction comes from the side tabSide gives the button's group.
	    paintButton(g, bg, bg_border, bg_highlight, bg_shadow, fg,
			startButtonX, startButtonY, 
			startButtonW, startButtonH, tabSide(true));
	} 

	if ( endButtonW > 0 && endButtonH > 0 ) {
	    paintButton(g, bg, bg_border, bg_highlight, bg_shadow, fg,
			endButtonX, endButtonY, 
			endButtonW, endButtonH, tabSide(false));
	}
    }

    private void paintFrame(Graphics g, 
			    Color bg, Color bg_border, 
			    Color bg_highlight, Color bg_shadow, 
			    Color fg, 
			    int x, int y, int w, int h) {

	// Fills, then draws a one-pixel border around the full rectangle, then a bevel one pixel
	// inside it: shadow on the right and bottom, highlight on the top and left. Example: x 0 and w
	// 10 give border columns 0 and 9 and bevel columns 1 and 8.
	g.setColor(bg); g.fillRect(x, y, w, h);
	g.setColor(bg_border); g.drawRect(x, y, w - 1, h - 1);

	int x2 = x + w - 1;
	int y2 = y + h - 1;

	x += 1; y += 1; x2 -= 1; y2 -= 1;

	g.setColor(bg_shadow);
	g.drawLine(x2, y, x2, y2);
	g.drawLine(x2, y2, x, y2);

	g.setColor(bg_highlight);
	g.drawLine(x2, y, x, y);
	g.drawLine(x, y, x, y2);
    }

    private void paintSeparator(Graphics g, 
				Color bg, Color bg_border, 
				Color bg_highlight, Color bg_shadow, 
				Color fg,
				int x, int y, int w, int h) {

	// With relief, the separator is drawn like a frame.
	if (separatorRelief) {
	    // With relief the separator gets the same border and bevel as a frame; without it, only a
	    // flat fill.
	    paintFrame(g, 
		       bg, bg_border, 
		       bg_highlight, bg_shadow, fg, 
		       x, y, w, h);
	} else {
	    g.setColor(bg); g.fillRect(x, y, w, h);
	}

	if (separatorHandle) {
	    // A row of dots along the middle third of the separator.
	    g.setColor(bg_border);
	    // The longer side decides the orientation: a wide separator gets a row of dots along x.
	    // Example: w 300 and h 5 give dot 2 (5/3 is 1, raised to 2), dy at y+1, and dots every 4
	    // pixels from x+100 while dx+2 stays within x+200.
	    if (w >= h) {
		int dot = Math.max(2, h / 3);
		int dy = y + (h - dot) / 2;
		for (int dx = x + w / 3; dx + dot <= x + 2 * w / 3; dx += 2 * dot) {
		    g.fillRect(dx, dy, dot, dot);
		}
	    } else {
		int dot = Math.max(2, w / 3);
		int dx = x + (w - dot) / 2;
		for (int dy = y + h / 3; dy + dot <= y + 2 * h / 3; dy += 2 * dot) {
		    g.fillRect(dx, dy, dot, dot);
		}
	    }
	}
    } 

    private void paintButton(Graphics g, 
			     Color bg, Color bg_border, 
			     Color bg_highlight, Color bg_shadow, 
			     Color fg,
			     int x, int y, int w, int h, Tab.Side side) {

	// Draws a two-tone bevel, a shadow rectangle and a highlight one shifted by one pixel, then a
	// filled triangle in the inner area, two pixels in on each side. For left or right groups the
	// triangle points down, otherwise it points right.
	g.setColor(bg_shadow); 
	g.drawRect(x, y, w - 2, h - 2);

	g.setColor(bg_highlight); 
	g.drawRect(x + 1, y + 1, w - 2, h - 2);

	x += 2; y += 2; w -= 4; h -= 4;

	int[] px = new int[3];
	int[] py = new int[3];

	// Example: a 15x15 button leaves an 11x11 inner area and arrow 5; a downward arrow then spans
	// x from 2 to 12 and y from 5 to 10 of the button.
	int arrow = Math.min(w / 2, h / 2);

	switch ( side ) {
	case RIGHT:
	case LEFT:
	    {  
		int dx = x + (w - (2 * arrow + 1)) / 2;
		int dy = y + (1 + (h - (arrow + 1)) / 2);

		px[0] = dx; py[0] = dy;
		px[1] = dx + arrow; py[1] = dy + arrow;
		px[2] = dx + 2*arrow; py[2] = dy;
	    }
	    break;

	default:
	    {
		int dx = x + (1 + (w - (arrow + 1)) / 2);
		int dy = y + (h - (2 * arrow + 1)) / 2;
		
		px[0] = dx; py[0] = dy; 
		px[1] = dx + arrow; py[1] = dy + arrow;
		px[2] = dx; py[2] = dy + 2*arrow;
	    }
	    break;
	}

	g.setColor(fg);
	g.fillPolygon(px, py, 3);
    }


    //
    // Layout management.
    //

    private static final class Layout implements LayoutManager {

	Layout() {
	}

	/**
	 * Components are tracked through the pane's tabs array, not through these callbacks, so they
	 * do nothing.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
	    return layoutSize((TabbedSplitPane) parent, true);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
	    return layoutSize((TabbedSplitPane) parent, false);
	}

	/**
	 * Each group needs room for its largest component plus COMPONENT_MARGIN on each side, widened
	 * by its tab runs: a horizontal run adds its summed tab widths along x and the tallest tab
	 * along y, a vertical run the reverse. Two groups combine across the split with
	 * SEPARATOR_THICKNESS between them; insets are added last and the result is at least 1x1.
	 */
	private Dimension layoutSize(TabbedSplitPane tabbedSplitPane,
				     boolean minimum) {
	    Tab[] tabs = tabbedSplitPane.tabs;

	    int nTabs = tabs.length;
	    int startTabBoundingW = 0, startTabBoundingH = 0;
	    int endTabBoundingW = 0, endTabBoundingH = 0;

	    // For the minimum size, each present group and each used side count as 1x1, and the button
	    // clamps below lift them, so the minimum never depends on component or tab sizes. Example:
	    // one start tab on TOP gives 7x7 content and a 20x15 top run, so 20 wide and 7+15 = 22
	    // high before insets.
	    if ( minimum ) {
		for (int i = 0; i < nTabs; ++i) {
		    if ( tabs[i].atStart ) {
                        startTabBoundingW = startTabBoundingH = 1;
                    } else {
                        endTabBoundingW = endTabBoundingH = 1;
                    }
                }
	    } else {
		// The preferred size of a TabbedSplitPane is based
		// exclusively on the sizes of the content components
		// (= tab.component.getPreferredSize()).
		// The preferred size of tabs is only considered in order
		// to compute the minimum bounding box for the tabs.
		for (int i = 0; i < nTabs; ++i) {
		    Tab tab = tabs[i];
		    Dimension pref = tab.component.getPreferredSize();

                    // Each content size counts at least 1x1, so a group whose components report
                    // zero still gets a margin.
                    if ( pref.width < 1 ) { pref.width = 1; }
                    if ( pref.height < 1 ) { pref.height = 1; }

		    if ( tab.atStart ) {
			startTabBoundingW = Math.max(startTabBoundingW, pref.width);
			startTabBoundingH = Math.max(startTabBoundingH, pref.height);
		    } else {
			endTabBoundingW = Math.max(endTabBoundingW, pref.width);
			endTabBoundingH = Math.max(endTabBoundingH, pref.height);
		    }
                }
	    }

            // Margins are added only for groups that exist, so an absent group stays at zero and
            // is not counted below.
            if ( startTabBoundingW > 0 ) {
		startTabBoundingW += 2 * COMPONENT_MARGIN;
		startTabBoundingH += 2 * COMPONENT_MARGIN;
	    }

	    if ( endTabBoundingW > 0 ) {
		endTabBoundingW += 2 * COMPONENT_MARGIN;
		endTabBoundingH += 2 * COMPONENT_MARGIN;
	    }

	    //

	    for (int j = 0; j < 2; ++j) {
		boolean atStart = ( j == 0 );
		
		int minTopW = 0, minTopH = 0;
		int minRightW = 0, minRightH = 0;
		int minBottomW = 0, minBottomH = 0;
		int minLeftW = 0, minLeftH = 0;
		
		for (int i = 0; i < nTabs; ++i) {
		    Tab tab = tabs[i];

		    if ( tab.atStart != atStart ) {
			continue;
		    }
		    
		    if ( minimum ) {
                        switch ( tab.side ) {
                        default:
			case TOP:
                            minTopW = minTopH = 1;
			    break;
                            
                        case RIGHT:
                            minRightW = minRightH = 1;
			    break;
                            
                        case BOTTOM:
                            minBottomW = minBottomH = 1;
			    break;
                            
                        case LEFT:
                            minLeftW = minLeftH = 1;
			    break;
                        }
                    } else { 
                        Dimension npref = tab.getIntrinsicSize();
                        
                        switch ( tab.side ) {
                        default:
			case TOP:
                            minTopW += npref.width;
                            minTopH = Math.max(minTopH, npref.height);
			    break;
                            
                        case RIGHT:
                            minRightW = Math.max(minRightW, npref.width);
                            minRightH += npref.height;
			    break;
                            
                        case BOTTOM:
                            minBottomW += npref.width;
                            minBottomH = Math.max(minBottomH, npref.height);
			    break;
                            
                        case LEFT:
                            minLeftW = Math.max(minLeftW, npref.width);
                            minLeftH += npref.height;
			    break;
                        } 
                    }
		}
		
		// A used side must fit the overflow button plus its gap along the run and the button
		// across it, e.g. a right strip at least 15 wide and 20 high.
		if ( minRightW > 0 ) {
                    minRightW = Math.max(minRightW, BUTTON_WIDTH);
                    minRightH = Math.max(minRightH, BUTTON_HEIGHT + BUTTON_GAP);
                }
		
		if ( minLeftW > 0 ) {
                    minLeftW = Math.max(minLeftW, BUTTON_WIDTH);
                    minLeftH = Math.max(minLeftH, BUTTON_HEIGHT + BUTTON_GAP);
                }
		
		if ( minBottomW > 0 ) {
                    minBottomW = Math.max(minBottomW, BUTTON_WIDTH + BUTTON_GAP);
                    minBottomH = Math.max(minBottomH, BUTTON_HEIGHT);
                }
		
		if ( minTopW > 0 ) {
                    minTopW = Math.max(minTopW, BUTTON_WIDTH + BUTTON_GAP);
                    minTopH = Math.max(minTopH, BUTTON_HEIGHT);
                }
		
		// Example: content 106 wide, a top run of 120 and no side strips give a width of 120; side
		// strips, when used, add on top of the larger of the two.
		if ( atStart ) {
		    startTabBoundingW = 
			Math.max(startTabBoundingW, 
				 Math.max(minTopW, minBottomW)) + minLeftW + minRightW;
		    startTabBoundingH = 
			Math.max(startTabBoundingH, 
				 Math.max(minLeftH, minRightH)) + minTopH + minBottomH;
		} else {
		    endTabBoundingW = 
			Math.max(endTabBoundingW, 
				 Math.max(minTopW, minBottomW)) + minLeftW + minRightW;		    
		    endTabBoundingH = 
			Math.max(endTabBoundingH, 
				 Math.max(minLeftH, minRightH)) + minTopH + minBottomH;	
		}
	    }   // end of for atStart/atEnd
	
	    // Now compute the size of the two possible "panes".
	    
	    int pw, ph;

	    // Along the split axis the sizes add with the separator; across it only the largest
	    // counts. Example: start 100x80 and end 60x90, stacked, give width max(100, 5, 60) = 100
	    // and height 80+5+90 = 175.
	    if ( startTabBoundingW > 0 ) {
		if ( endTabBoundingW > 0 ) {
		    if ( tabbedSplitPane.verticalSplit ) { 
			pw = startTabBoundingW + SEPARATOR_THICKNESS + endTabBoundingW;
			ph = Math.max(startTabBoundingH, 
				      Math.max(SEPARATOR_THICKNESS, endTabBoundingH)); 
		    } else {
			pw = Math.max(startTabBoundingW, 
				      Math.max(SEPARATOR_THICKNESS, endTabBoundingW));
			ph = startTabBoundingH + SEPARATOR_THICKNESS + endTabBoundingH;
		    }
		} else {
		    pw = startTabBoundingW;
		    ph = startTabBoundingH;
		}
	    } else {
		pw = endTabBoundingW;
		ph = endTabBoundingH;
	    }
	    
	    // At long last, add insets.
	    
	    Insets insets = tabbedSplitPane.getInsets();
	    
	    pw += (insets.left + insets.right);
	    ph += (insets.top + insets.bottom);

            if ( pw < 1 ) { pw = 1; }
            if ( ph < 1 ) { ph = 1; }

	    return new Dimension(pw, ph);
	}

	@Override
	public void layoutContainer(Container parent) { 
	    // Resets all geometry, measures the tab strips on each side, splits the content area into
	    // frames by the ratio, sizes every component to its frame, lines tabs up on their sides,
	    // and lets relayoutTabs handle overflow for each group. The area used is at least the
	    // computed minimum, so in a pane that is too small the frames extend past its bounds.
	    TabbedSplitPane t = (TabbedSplitPane) parent;
	    Tab[] tabs = t.tabs;

	    // 
	    // Compute the position and size of the "empty" areas
	    // which are used to display the tabs.
	    // All "empty" areas are "parallel" to their respective
	    // tabbed frames.
	    //

	    t.startTabAreaX = t.startTabAreaY = t.startTabAreaW = t.startTabAreaH = 0;
	    t.startButtonX = t.startButtonY = t.startButtonW = t.startButtonH = 0;
	    t.startFrameX = t.startFrameY = t.startFrameW = t.startFrameH = 0;

	    // A zero separator means no split; painting, cursor and drag code all test separatorW > 0.
	    t.separatorX = t.separatorY = t.separatorW = t.separatorH = 0;

	    t.endTabAreaX = t.endTabAreaY = t.endTabAreaW = t.endTabAreaH = 0;
	    t.endButtonX = t.endButtonY = t.endButtonW = t.endButtonH = 0;
	    t.endFrameX = t.endFrameY = t.endFrameW = t.endFrameH = 0;

	    //

	    int topTabAreaH = 0;
	    int bottomTabAreaH = 0;
	    int leftTabAreaW = 0;
	    int rightTabAreaW = 0;

	    boolean atStart = false;
	    boolean atEnd = false;

	    // A strip's thickness is the largest tab across its run, over both groups on that side;
	    // each tab's width and height are refreshed here from getIntrinsicSize.
	    for (int i = 0; i < tabs.length; ++i) {
		Dimension d;
		Tab tab = tabs[i];

		d = tab.getIntrinsicSize();
		tab.width = d.width; tab.height = d.height;

		switch ( tab.side ) {
		case RIGHT:
		    rightTabAreaW = Math.max(rightTabAreaW, tab.width); 
		    break;
		case LEFT:
		    leftTabAreaW = Math.max(leftTabAreaW, tab.width); 
		    break;
		case BOTTOM:
		    bottomTabAreaH = Math.max(bottomTabAreaH, tab.height); 
		    break;
		default:
		    // Tab.Side.TOP:
		    topTabAreaH = Math.max(topTabAreaH, tab.height); 
		    break;
		}

		if ( tab.atStart ) {
		    atStart = true;
		} else {
		    atEnd = true;
		}
	    }    // end of for

	    // A strip in use must be thick enough for the 15-pixel overflow button.
	    if ( rightTabAreaW > 0 ) {
		rightTabAreaW = Math.max(rightTabAreaW, BUTTON_WIDTH);
	    }

	    if ( leftTabAreaW > 0 ) {
		leftTabAreaW = Math.max(leftTabAreaW, BUTTON_WIDTH);
	    }

	    if ( bottomTabAreaH > 0 ) {
		bottomTabAreaH = Math.max(bottomTabAreaH, BUTTON_HEIGHT);
	    }

	    if ( topTabAreaH > 0 ) {
		topTabAreaH = Math.max(topTabAreaH, BUTTON_HEIGHT);
	    }

	    //

	    boolean split = atStart && atEnd;
	    int splitterW, splitterH;

	    // Least room for the frames: when split, two minimal frames plus the separator along the
	    // split axis.
	    if ( split ) {
		if ( t.verticalSplit ) {
		    splitterW = SEPARATOR_THICKNESS + 2 * MIN_FRAME_WIDTH; 
		    splitterH = Math.max(MIN_FRAME_HEIGHT, SEPARATOR_THICKNESS); 
		} else {
		    splitterW = Math.max(MIN_FRAME_WIDTH, SEPARATOR_THICKNESS); 
		    splitterH = SEPARATOR_THICKNESS + 2 * MIN_FRAME_HEIGHT;
		}
	    } else {
		splitterW = MIN_FRAME_WIDTH;
		splitterH = MIN_FRAME_HEIGHT;
	    }

	    // Minimum size for the whole tabbed split pane. 

	    int minW, minH;

	    // tabSide gives only top or bottom sides for top or bottom placement and only left or
	    // right for left or right placement, so one branch covers all strips. With side strips,
	    // their widths add and the height must fit a button plus gap; otherwise strip heights add
	    // and the width must fit a button plus gap.
	    if ( leftTabAreaW > 0 || rightTabAreaW > 0 ) {
		minW = splitterW + leftTabAreaW + rightTabAreaW;
		minH = Math.max(splitterH, BUTTON_HEIGHT + BUTTON_GAP);
	    } else {
		minW = Math.max(splitterW, BUTTON_WIDTH + BUTTON_GAP);
		minH = splitterH + topTabAreaH + bottomTabAreaH;
	    }

	    Insets insets = t.getInsets();

	    int startX = insets.left;
	    int startY = insets.top;
	    int width = Math.max(minW, t.getWidth() - insets.left - insets.right);
	    int height = Math.max(minH, t.getHeight() - insets.top - insets.bottom);

	    // Size and position for the two tabbed frames (and separator).

	    int frame1X = startX + leftTabAreaW;
	    int frame1Y = startY + topTabAreaH;
	    int frame1W = width - leftTabAreaW - rightTabAreaW;
	    int frame1H = height - topTabAreaH - bottomTabAreaH;

	    if ( split ) {
		if ( t.verticalSplit ) {
		    // The start frame sits on the left except with right placement, and the ratio always
		    // measures the start frame, so then the left width uses 1 - verticalRatio. Example:
		    // frame1W 405, ratio 0.25, tabs on the right: left = rint(400 * 0.75) = 300 is the end
		    // frame, the separator is at +300, and right = 405-5-300 = 100 is the start frame.
		    boolean atStartLeft = ( t.tabPlacement != Tab.Side.RIGHT );

		    // Left area.
		    int leftW = (int) Math.rint((frame1W - SEPARATOR_THICKNESS) * 
						(atStartLeft? t.verticalRatio : 1.0 - t.verticalRatio));
		    // Each side is lifted to MIN_FRAME_WIDTH on its own, so when space is short both
		    // frames plus the separator can exceed frame1W.
		    if ( leftW < MIN_FRAME_WIDTH ) {
			leftW = MIN_FRAME_WIDTH;
		    }

		    t.separatorX = frame1X + leftW;
		    t.separatorY = frame1Y;
		    t.separatorW = SEPARATOR_THICKNESS;
		    t.separatorH = frame1H;

		    // Right area.
		    int rightX = t.separatorX + t.separatorW;
		    int rightW = frame1W - SEPARATOR_THICKNESS - leftW;
		    if ( rightW < MIN_FRAME_WIDTH ) {
			rightW = MIN_FRAME_WIDTH;
		    }

		    if ( atStartLeft ) {
			t.startFrameX = frame1X; t.startFrameY = frame1Y; t.startFrameW = leftW; t.startFrameH = frame1H;
			t.endFrameX = rightX; t.endFrameY = frame1Y; t.endFrameW = rightW; t.endFrameH = frame1H;
		    } else {
			t.startFrameX = rightX; t.startFrameY = frame1Y; t.startFrameW = rightW; t.startFrameH = frame1H;
			t.endFrameX = frame1X; t.endFrameY = frame1Y; t.endFrameW = leftW; t.endFrameH = frame1H;
		    }
		} else {
		    // Same scheme vertically: the start frame is on top unless tabs are at the bottom,
		    // where its height uses 1 - horizontalRatio.
		    boolean atStartTop = ( t.tabPlacement != Tab.Side.BOTTOM );

		    // Top area.
		    int topH = (int) Math.rint((frame1H - SEPARATOR_THICKNESS) * 
					       (atStartTop? t.horizontalRatio : 1.0 - t.horizontalRatio));
		    if ( topH < MIN_FRAME_HEIGHT ) {
			topH = MIN_FRAME_HEIGHT;
		    }

		    t.separatorX = frame1X;
		    t.separatorY = frame1Y + topH;
		    t.separatorW = frame1W;
		    t.separatorH = SEPARATOR_THICKNESS;

		    // Bottom area.
		    int bottomY = t.separatorY + t.separatorH;
		    int bottomH = frame1H - SEPARATOR_THICKNESS - topH;
		    if ( bottomH < MIN_FRAME_HEIGHT ) {
			bottomH = MIN_FRAME_HEIGHT;
		    }

		    if ( atStartTop ) {
			t.startFrameX = frame1X; t.startFrameY = frame1Y; t.startFrameW = frame1W; t.startFrameH = topH;
			t.endFrameX = frame1X; t.endFrameY = bottomY; t.endFrameW = frame1W; t.endFrameH = bottomH;
		    } else {
			t.startFrameX = frame1X; t.startFrameY = bottomY; t.startFrameW = frame1W; t.startFrameH = bottomH;
			t.endFrameX = frame1X; t.endFrameY = frame1Y; t.endFrameW = frame1W; t.endFrameH = topH;
		    }
		}
	    } else {
		// Unsplit: whichever group exists takes the whole frame area; with no tabs the start frame
		// takes it.
		if ( atEnd ) {
		    t.endFrameX = frame1X; t.endFrameY = frame1Y; t.endFrameW = frame1W; t.endFrameH = frame1H;
		} else {
		    t.startFrameX = frame1X; t.startFrameY = frame1Y; t.startFrameW = frame1W; t.startFrameH = frame1H;
		}
	    }

	    //

            for (int i = 0; i < tabs.length; ++i) {
                Tab tab = tabs[i];
                // Every component of a group gets the same bounds, inset by COMPONENT_MARGIN; only
                // the selected one is visible, so switching tabs needs no new bounds.
                if ( tab.atStart ) {
                    tab.component.setBounds(t.startFrameX + COMPONENT_MARGIN, 
                                            t.startFrameY + COMPONENT_MARGIN, 
                                            t.startFrameW - 2 * COMPONENT_MARGIN, 
                                            t.startFrameH - 2 * COMPONENT_MARGIN);
                } else {
                    tab.component.setBounds(t.endFrameX + COMPONENT_MARGIN, 
                                            t.endFrameY + COMPONENT_MARGIN, 
                                            t.endFrameW - 2 * COMPONENT_MARGIN, 
                                            t.endFrameH - 2 * COMPONENT_MARGIN);
                }
            }

	    //
	    // Tab positions.
	    //

	    Tab lastStartRight = null;
	    Tab lastStartBottom = null;
	    Tab lastStartLeft = null;
	    Tab lastStartTop = null;
	    Tab lastEndRight = null;
	    Tab lastEndBottom = null;
	    Tab lastEndLeft = null;
	    Tab lastEndTop = null;

	    // Tabs of each group and side are chained: the first sets the tab area next to its frame,
	    // and each next one starts where the previous ended. Every tab touches its frame edge, so
	    // shorter tabs leave a gap on the outer side. Example: strip height 24 and a top tab 20
	    // high put it at y = frameY - 20, 4 pixels below the strip top.
	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		if ( tab.atStart ) {
		    switch ( tab.side ) {
		    default:
		    case TOP:
			if ( lastStartTop == null ) {
			    t.startTabAreaX = t.startFrameX;
			    t.startTabAreaY = t.startFrameY - topTabAreaH;
			    t.startTabAreaW = t.startFrameW;
			    t.startTabAreaH = topTabAreaH;
			    tab.x = t.startTabAreaX;
			} else {
			    tab.x = lastStartTop.x + lastStartTop.width;
			}
			tab.y = t.startFrameY - tab.height;
			lastStartTop = tab;
			break;

		    case BOTTOM:
			if ( lastStartBottom == null ) {
			    t.startTabAreaX = t.startFrameX;
			    t.startTabAreaY = t.startFrameY + t.startFrameH;
			    t.startTabAreaW = t.startFrameW;
			    t.startTabAreaH = bottomTabAreaH;
			    tab.x = t.startTabAreaX;
			} else {
			    tab.x = lastStartBottom.x + lastStartBottom.width;
			}
			tab.y = t.startTabAreaY;
			lastStartBottom = tab;
			break;

		    case RIGHT:
			if ( lastStartRight == null ) {
			    t.startTabAreaX = t.startFrameX + t.startFrameW;
			    t.startTabAreaY = t.startFrameY;
			    t.startTabAreaW = rightTabAreaW;
			    t.startTabAreaH = t.startFrameH;
			    tab.y = t.startTabAreaY;
			} else {
			    tab.y = lastStartRight.y + lastStartRight.height;
			}
			tab.x = t.startTabAreaX;
			lastStartRight = tab;
			break;

		    case LEFT:
			if ( lastStartLeft == null ) {
			    t.startTabAreaX = t.startFrameX - leftTabAreaW;
			    t.startTabAreaY = t.startFrameY;
			    t.startTabAreaW = leftTabAreaW;
			    t.startTabAreaH = t.startFrameH;
			    tab.y = t.startTabAreaY;
			} else {
			    tab.y = lastStartLeft.y + lastStartLeft.height;
			}
			tab.x = t.startFrameX - tab.width;
			lastStartLeft = tab;
			break;
		    }
		} else {
		    switch ( tab.side ) {
		    default:
		    case TOP:
			if ( lastEndTop == null ) {
			    t.endTabAreaX = t.endFrameX;
			    t.endTabAreaY = t.endFrameY - topTabAreaH;
			    t.endTabAreaW = t.endFrameW;
			    t.endTabAreaH = topTabAreaH;
			    tab.x = t.endTabAreaX;
			} else {
			    tab.x = lastEndTop.x + lastEndTop.width;
			}
			tab.y = t.endFrameY - tab.height;
			lastEndTop = tab;		    
			break;

                    case BOTTOM:
			if ( lastEndBottom == null ) {
			    t.endTabAreaX = t.endFrameX;
			    t.endTabAreaY = t.endFrameY + t.endFrameH;
			    t.endTabAreaW = t.endFrameW;
			    t.endTabAreaH = bottomTabAreaH;
			    tab.x = t.endTabAreaX;
			} else {
			    tab.x = lastEndBottom.x + lastEndBottom.width;
			}
			tab.y = t.endTabAreaY;
			lastEndBottom = tab;
			break;

                    case RIGHT:
			if ( lastEndRight == null ) {
			    t.endTabAreaX = t.endFrameX + t.endFrameW;  
			    t.endTabAreaY = t.endFrameY;
			    t.endTabAreaW = rightTabAreaW;
			    t.endTabAreaH = t.endFrameH;
			    tab.y = t.endTabAreaY;
			} else {
			    tab.y = lastEndRight.y + lastEndRight.height;
			}
			tab.x = t.endTabAreaX;
			lastEndRight = tab;
			break;

                    case LEFT:
			if ( lastEndLeft == null ) {
			    t.endTabAreaX = t.endFrameX - leftTabAreaW;
			    t.endTabAreaY = t.endFrameY;
			    t.endTabAreaW = leftTabAreaW;
			    t.endTabAreaH = t.endFrameH;
			    tab.y = t.endTabAreaY;
			} else {
			    tab.y = lastEndLeft.y + lastEndLeft.height;

                        }
			tab.x = t.endFrameX - tab.width;
			lastEndLeft = tab;
			break;

		    }
		}
	    }

	    //

	    if ( atStart ) {
		// relayoutTabs then restacks each group along its run and handles overflow.
		relayoutTabs(t, true);
	    }

	    if ( atEnd ) {
		relayoutTabs(t, false);
	    }
	}

	/**
	 * Runs in four steps for one group: stacks the tabs from the start of the tab area at fresh
	 * intrinsic sizes, counts tabs that do not fit and shortens the area to leave room for the
	 * button, scrolls tabs back until the selected one fits, then places the button after the last
	 * visible tab. Called from layoutContainer and from selectTab, which only repositions along
	 * the run.
	 */
	public void relayoutTabs(TabbedSplitPane t, boolean atStart) {
            Tab[] tabs = t.tabs;

	    Tab selectedTab = null;
	    boolean verticalTabPlacement = t.isVerticalTabPlacement();

	    // (1) Recompute the size of each tab of this group and place
	    //     the tabs one after the other, starting at the beginning
	    //     of the tab area.

	    int position = 0;

	    if ( verticalTabPlacement ) {
		position = (atStart)? t.startTabAreaY: t.endTabAreaY;

		for (int i = 0; i < tabs.length; ++i) {
		    Tab tab = tabs[i];

		    if ( tab.atStart != atStart ) {
                        continue;
                    }

		    if ( tab.selected ) {
			selectedTab = tab;
		    }

		    int oldWidth = tab.width;
		    Dimension d = tab.getIntrinsicSize();
		    tab.width = d.width; tab.height = d.height;

		    tab.y = position;
		    position += tab.height;

                    // Left tabs keep their right edge on the frame: when a tab grows, x moves left
                    // by the growth. Example: width 40 to 46 moves x left by 6.
                    if ( tab.side == Tab.Side.LEFT ) {
                        tab.x -= (d.width - oldWidth);
                    }
		}
	    } else {
		position = (atStart)? t.startTabAreaX: t.endTabAreaX;
	    
		for (int i = 0; i < tabs.length; ++i) {
		    Tab tab = tabs[i];

		    if ( tab.atStart != atStart ) {
                        continue;
                    }

		    if ( tab.selected ) {
			selectedTab = tab;
		    }
		    
		    int oldHeight = tab.height;
		    Dimension d = tab.getIntrinsicSize();
		    tab.width = d.width; tab.height = d.height;
		    
		    tab.x = position;
		    position += tab.width;
		    
		    // Top tabs keep their bottom edge on the frame the same way, moving up by any growth
		    // in height.
		    if ( tab.side == Tab.Side.TOP ) {
                        tab.y -= (tab.height - oldHeight);
                    }
		}
	    }

	    // (2) Check if an overflow has occured.

	    int total = 0;
	    int actual = 0;

	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		if ( tab.atStart != atStart ) {
                    continue;
                }

		++total;

		if ( t.isVisibleTab(tab) ) {
		    ++actual;
		}
	    }

	    // Any tab of the group that does not fit counts as overflow.
	    boolean overflow = ( total != actual );

	    // The tab area is reset to the full frame length and, on overflow, shortened by button
	    // plus gap. Example: horizontal tabs on a 300-wide frame leave 280 for tabs.
	    if ( atStart ) {
		if ( verticalTabPlacement ) {
		    t.startTabAreaH = t.startFrameH;
		    if ( overflow ) {
			t.startTabAreaH -= BUTTON_HEIGHT + BUTTON_GAP;
                    }
		} else {
		    t.startTabAreaW = t.startFrameW;    
		    if ( overflow ) {
			t.startTabAreaW -= BUTTON_WIDTH + BUTTON_GAP;
                    }
		}
	    } else {
		if ( verticalTabPlacement ) {
		    t.endTabAreaH = t.endFrameH;    
		    if ( overflow ) {
			t.endTabAreaH -= BUTTON_HEIGHT + BUTTON_GAP;
                    }
		} else {
		    t.endTabAreaW = t.endFrameW;
		    if ( overflow ) {
			t.endTabAreaW -= BUTTON_WIDTH + BUTTON_GAP;
                    }
		}
	    }

	    // Without overflow the button rectangle is zeroed, so painting and popupMenu ignore it.
	    if ( !overflow ) {
		if ( atStart ) {
		    t.startButtonX = t.startButtonY = t.startButtonW = t.startButtonH = 0;
		} else {
		    t.endButtonX = t.endButtonY = t.endButtonW = t.endButtonH = 0;
		}

		return;
	    }

	    // (3) Shift the tabs backwards until the selected tab is visible.
	
	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		// selectedTab is the group's selected tab recorded in step one.
		if ( t.isVisibleTab(selectedTab) ) {
		    break;
		}

		if ( tab.atStart != selectedTab.atStart ) {
                    continue;
                }

		if ( verticalTabPlacement ) {
		    int delta = tabs[i].height;

		    for (int j = i; j < tabs.length; ++j) { 
			Tab jtab = tabs[j];
                        
			if ( jtab.atStart != atStart ) {
                            continue;
                        }
			
			jtab.y -= delta;
		    }
		} else {
		    int delta = tabs[i].width;

		    for (int j = i; j < tabs.length; ++j) {
			Tab jtab = tabs[j];
                        
			if ( jtab.atStart != atStart ) {
                            continue;
                        }

			jtab.x -= delta;
		    }
		}
	    }

	    // (4) Place the button after the last visible tab.

	    Tab lastVisibleTab = null;

	    // The last visible tab in array order is the one at the far end of the visible run.
	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		if ( tab.atStart != atStart ) {
                    continue;
                }

		if ( t.isVisibleTab(tab) ) {
		    lastVisibleTab = tab;
		}
	    }

	    if ( atStart ) {
		t.startButtonW = BUTTON_WIDTH;
		t.startButtonH = BUTTON_HEIGHT;
			
		// For vertical runs the button sits BUTTON_GAP below the last visible tab, or below the
		// top of the area when none is visible, centred across the strip.
		if ( verticalTabPlacement ) {
		    if ( lastVisibleTab == null ) {
			t.startButtonY = t.startTabAreaY;
		    } else {
			t.startButtonY = lastVisibleTab.y + lastVisibleTab.height;
		    }

		    t.startButtonY += BUTTON_GAP;
		    
		    // Example: a strip 24 wide and a 15-wide button give an offset of (24-15)/2 = 4.
		    t.startButtonX = t.startTabAreaX + (t.startTabAreaW - t.startButtonW) / 2;
		} else {
		    if ( lastVisibleTab == null ) {
			t.startButtonX = t.startTabAreaX;
		    } else {
			t.startButtonX = lastVisibleTab.x + lastVisibleTab.width;    
		    }
		    
		    t.startButtonX += BUTTON_GAP;
		    
		    t.startButtonY = t.startTabAreaY + (t.startTabAreaH - t.startButtonH) / 2;
		}		
	    } else { // !atStart
		t.endButtonW = BUTTON_WIDTH;
		t.endButtonH = BUTTON_HEIGHT;
			
		if ( verticalTabPlacement ) {
		    if ( lastVisibleTab == null ) {
			t.endButtonY = t.endTabAreaY;
		    } else {
			t.endButtonY = lastVisibleTab.y + lastVisibleTab.height;
		    }

		    t.endButtonY += BUTTON_GAP;
		    
		    t.endButtonX = t.endTabAreaX + (t.endTabAreaW - t.endButtonW) / 2;
		} else {
		    if ( lastVisibleTab == null ) {
			t.endButtonX = t.endTabAreaX;
		    } else {
			t.endButtonX = lastVisibleTab.x + lastVisibleTab.width;
		    }

		    t.endButtonX += BUTTON_GAP;
		    
		    t.endButtonY = t.endTabAreaY + (t.endTabAreaH - t.endButtonH) / 2;
		}		
	    }
	}
    }


    /**
     * Tracks one press at a time: a press on a visible tab records the tab and the rectangle that
     * must also contain the release for the tab to get mouseReleased; a press elsewhere opens the
     * overflow menu or starts a separator drag.
     */
    private final class MouseHandler extends MouseInputAdapter {

	private Tab targetTab = null;
	private Rectangle targetButton = null;
	/**
	 * Index of the pressed tab button, or -1 when the tab body itself was pressed.
	 */
	private int targetButtonIndex = -1;

	/**
	 * dragX and dragY hold the last pointer position of a separator drag, and -1 between drags.
	 */
	private boolean dragging = false;
	private int dragX = -1;
	private int dragY = -1;

	public MouseHandler() {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	    // Each press clears the previous target, so a release only acts on the press that preceded
	    // it.
	    this.targetTab = null;
	    this.targetButton = null;
	    this.targetButtonIndex = -1;

	    int x = event.getX();
	    int y = event.getY();

	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		// Tabs are tested in array order; a tab scrolled outside its area is skipped even when its
		// rectangle contains the point.
		if ( x >= tab.x && x < tab.x + tab.width &&
		     y >= tab.y && y < tab.y + tab.height ) {

		    if ( isVisibleTab(tab) == false ) {
			continue;
		    }

		    // Only the selected tab's buttons respond; on any other tab the whole tab rectangle
		    // becomes the target.
		    if ( tab.selected ) {
			// Check if a button was pressed.
			    
			Rectangle[] buttons = tab.getButtons();
			    
			if ( buttons != null ) {
			    for (int j = 0; j < buttons.length; ++j) {
				Rectangle button = buttons[j];
                                
				if ( x >= button.x && x < button.x + button.width &&
				     y >= button.y && y < button.y + button.height ) {

				    this.targetTab = tab;
				    this.targetButton = button;
				    this.targetButtonIndex = j;
				    break;
				}
			    }
			}
		    }

		    if ( this.targetButton == null ) {
			this.targetTab = tab;
			this.targetButton = new Rectangle(tab.x, tab.y, 
							  tab.width, tab.height);
			this.targetButtonIndex = -1;
		    }

		    // The tab gets the button index, or -1 for its body.
		    tab.mousePressed(event, this.targetButtonIndex);
		    return;
		}
	    }

	    // The overflow buttons are checked before the separator.
	    if ( popupMenu(event) ) {
		return;
	    }

	    // Without a split there is no separator to drag.
	    if ( separatorW > 0 ) { 
		// Look for separator.
		startDrag(event);
	    }
	}

	@Override
	public void mouseReleased(MouseEvent event_) {
	    // A pending tab press is finished here, calling mouseReleased only if the pointer is still
	    // inside the pressed rectangle; otherwise the release ends any separator drag.
	    if ( this.targetButton != null ) {
		// Check if the mouse was released on the button (that was 
		// initially pressed).

		int x = event_.getX();
		int y = event_.getY();

		if ( x >= this.targetButton.x &&
		     x < this.targetButton.x + this.targetButton.width &&
		     y >= this.targetButton.y &&
		     y < this.targetButton.y + this.targetButton.height ) {

		    this.targetTab.mouseReleased(event_, this.targetButtonIndex);
		}

		this.targetButton = null;
		this.targetButtonIndex = -1;
		this.targetTab = null;

		return;
	    }

	    endDrag(event_);
	}

	@Override
	public void mouseClicked(MouseEvent event_) {
	}

	//

	private boolean popupMenu(MouseEvent event) {	
	    // Shows a menu below the pressed overflow button listing every tab of that group, visible
	    // or not, with the selected one checked. A tab without a label is shown by its 1-based
	    // position in the whole tabs array, such as #3.
	    int x = event.getX();
	    int y = event.getY();

	    boolean atStart = false;
	    int menuX = 0, menuY = 0;

	    if ( startButtonW > 0 &&
		 x >= startButtonX && x < startButtonX + startButtonW && 
		 y >= startButtonY && y < startButtonY + startButtonH ) {

		atStart = true;
		menuX = startButtonX;
		menuY = startButtonY + startButtonH;
	    } else if ( endButtonW > 0 &&
			x >= endButtonX && x < endButtonX + endButtonW && 
			y >= endButtonY && y < endButtonY + endButtonH ) {

		atStart = false;
		menuX = endButtonX;
		menuY = endButtonY + endButtonH;
	    } else {
		return false;
	    }

	    JPopupMenu menu = new JPopupMenu();
	    MenuHandler handler = new MenuHandler();

	    for (int i = 0; i < tabs.length; ++i) {
		Tab tab = tabs[i];

		if ( tab.atStart != atStart ) {
                    continue;
                }

		String label = tab.getLabel();
		if ( label == null ) {
		    label = "#" + Integer.toString(i + 1);
		}

		Icon menuIcon = tab.getIcon();

		JCheckBoxMenuItem menuItem = 
		    new JCheckBoxMenuItem(label, menuIcon, tab.selected);
		menuItem.addActionListener(handler);
		// The tab's index in tabs travels as the action command and MenuHandler parses it back.
		menuItem.setActionCommand(Integer.toString(i));
		menu.add(menuItem);
	    }

	    menu.show(TabbedSplitPane.this, menuX, menuY);

	    return true;
	}

	/**
	 * Parses the stored index and selects that tab, which also repositions the group so the tab
	 * comes into view.
	 */
	private final class MenuHandler implements ActionListener {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();

		int index = Integer.parseInt(actionCommand);
		selectTab(index);
	    }
	}

	//

	@Override
	public void mouseEntered(MouseEvent event) {
	    updateCursor(event);
	}

	@Override
	public void mouseExited(MouseEvent event) {
	    // Leaving the pane always restores the normal cursor.
	    if ( getCursor() != normalCursor ) {
		setCursor(normalCursor);
	    }
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	    updateCursor(event);
	}

	/**
	 * Resize cursor over the separator, chosen by split direction; the click cursor only over a
	 * button of a selected, visible tab; the normal cursor elsewhere. setCursor is only called
	 * when the cursor changes.
	 */
	private void updateCursor(MouseEvent event) {
	    Cursor myCursor = normalCursor;
	    int x = event.getX();
	    int y = event.getY();

	    if ( separatorW > 0 && 
		 x >= separatorX && x < separatorX + separatorW &&
		 y >= separatorY && y < separatorY + separatorH ) {
		myCursor = verticalSplit? verticalResizeCursor :
                    horizontalResizeCursor;
	    } else {
		for (int i = 0; i < tabs.length; ++i) {
		    Tab tab = tabs[i];

		    if ( tab.selected == false ) {
			continue;
		    }

		    if ( x >= tab.x && x < tab.x + tab.width &&
			 y >= tab.y && y < tab.y + tab.height ) {

			if ( isVisibleTab(tab) == false ) {
			    continue;
			}

			Rectangle[] buttons = tab.getButtons();

			if ( buttons != null ) {
			    for (int j = 0; j < buttons.length; ++j) {
				Rectangle b = buttons[j];

				if ( x >= b.x && x < b.x + b.width &&
				     y >= b.y && y < b.y + b.height ) {

				    myCursor = clickButtonCursor;
				    break;
				}
			    }
			}
		    }
		}
	    }

	    if ( getCursor() != myCursor ) {
		setCursor(myCursor);
	    }
	}

	@Override
	public void mouseDragged(MouseEvent event) {
	    // Drags that did not start on the separator are ignored.
	    if ( dragging ) {
		doDrag(event);
	    }
	}

	/**
	 * Only presses inside the separator start a drag; the point is stored so each drag event
	 * applies only its movement since the last one.
	 */
	private void startDrag(MouseEvent event) {
	    int x = event.getX();
	    int y = event.getY();

	    if ( x < separatorX || x >= separatorX + separatorW ||
		 y < separatorY || y >= separatorY + separatorH ) {
		return;
	    }

	    dragging = true;
	    dragX = x;
	    dragY = y;	    
	}
    
	/**
	 * Turns the pointer movement into a new ratio by scaling the current one with the start
	 * frame's new size: (startW + dx) * ratio / startW. Example: start frame 200 wide, ratio 0.5,
	 * drag right by 20 gives 220 * 0.5 / 200 = 0.55. The movement is negated when the start frame
	 * is on the right or bottom, so dragging toward it shrinks it.
	 */
	private void doDrag(MouseEvent event) {
	    int x = event.getX();
	    int y = event.getY();

	    int dx = x - dragX; int dy = y - dragY;

	    dragX = x;
	    dragY = y;

	    // Ignore the move if either frame would drop below its
	    // minimum size.

	    if ( verticalSplit ) {
		boolean atStartLeft = ( tabPlacement != Tab.Side.RIGHT ); 

		if ( atStartLeft == false ) {
		    dx = -dx;
		}

		int minWidth = MIN_FRAME_WIDTH;

		// With horizontal tabs each frame must still fit an overflow button plus gap across its
		// width, 20 pixels; otherwise the floor is MIN_FRAME_WIDTH, 7.
		if ( isVerticalTabPlacement() == false ) {
		    minWidth = Math.max(minWidth, BUTTON_WIDTH + BUTTON_GAP);
		}

		int startLeftWidth = startFrameW + dx;

		// The stored drag point has already advanced, so a rejected movement is dropped rather
		// than applied on a later event.
		if ( startLeftWidth < minWidth ) {
		    return;
		} else if ( endFrameW - dx < minWidth ) {
		    return;
		}

		//

		double ratio = (startLeftWidth * verticalRatio) / startFrameW;

		if ( ratio < 0.0 ) {
		    ratio = 0.0;
		} else if ( ratio > 1.0 ) {
		    ratio = 1.0;
		}

		// setVerticalRatio revalidates, and the next layout pass moves the separator and resizes
		// both frames.
		if ( ratio != verticalRatio ) {
		    setVerticalRatio(ratio);
		}
	    }
	    else { // !verticalSplit
		boolean atStartTop = ( tabPlacement != Tab.Side.BOTTOM );

		if ( atStartTop == false ) {
		    dy = -dy;
		}

		int minHeight = MIN_FRAME_HEIGHT;

		// With vertical tabs each frame must fit an overflow button plus gap down its height.
		if ( isVerticalTabPlacement() ) {
		    minHeight = Math.max(minHeight, BUTTON_HEIGHT + BUTTON_GAP);
		}

		int startTopHeight = startFrameH + dy;

		if ( startTopHeight < minHeight ) {
		    return;
		} else if ( endFrameH - dy < minHeight ) {
		    return;
		}

		//

		double ratio = (startTopHeight * horizontalRatio) / startFrameH;

		if ( ratio < 0.0 ) {
		    ratio = 0.0;
		} else if ( ratio > 1.0 ) {
		    ratio = 1.0;
		}

		if ( ratio != horizontalRatio ) {
		    // As with the vertical split, the new ratio only takes effect at the next layout pass.
		    setHorizontalRatio(ratio);
		}
	    }
	}

	/**
	 * Releases outside a drag do nothing.
	 */
	private void endDrag(MouseEvent event) {
	    if ( !dragging ) {
                return;
            }

	    dragX = dragY = -1;
	    dragging = false;
	}
    }


    //
    //
    //

    private final static int BUTTON_GAP = 5;
    /**
     * The overflow button is 15x15 and sits BUTTON_GAP after the last visible tab; on overflow the
     * tab area shrinks by size plus gap, 20 pixels.
     */
    private final static int BUTTON_WIDTH = 15;
    private final static int BUTTON_HEIGHT = 15;

    /**
     * Space between a frame edge and its component, counted twice in each group's preferred size.
     */
    private final static int COMPONENT_MARGIN = 3;

    // Smallest size of a tabbed frame.
    private final static int MIN_FRAME_WIDTH = 2 * COMPONENT_MARGIN + 1;
    private final static int MIN_FRAME_HEIGHT = 2 * COMPONENT_MARGIN + 1;

    /**
     * Width of the separator across the split, also counted in the minimum and preferred sizes
     * when split.
     */
    private final static int SEPARATOR_THICKNESS = 5;
}
