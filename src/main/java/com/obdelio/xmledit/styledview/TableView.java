/*
 * Builds and maintains the gadget tree for an element shown as a table or inline table. initView
 * fills a TableBodyVP with start-label rows, any custom-view rows and end-label rows, and records
 * the label row counts, caption side and column count that later edits rely on. Each child view
 * added or removed afterwards is routed by kind. Direct caption, col and colgroup children rebuild
 * a Division that wraps the body. When a fixed column count is set, all non-label cells are
 * reflowed. Otherwise cells are inserted or removed at positions computed by walking the element's
 * child views. initView must run first, since the add and remove paths read the fields it sets.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Dimension;
import java.util.IdentityHashMap;

/**
 View of an element displayed as a table or as an inline table.

 <p>
 Captions, columns and column groups are kept around the table body;
 all other child views are turned into table cells.
*/
public class TableView extends ContainerViewBase
{
    /**
     * The body itself, a Division wrapping the body once captions or columns exist, or the single
     * child that replaced the body for a custom view; getTable expects one of the first two.
     */
    private Gadget viewGadget;
    /**
     * Rows at the top of the body filled from the start label content; the reflow leaves them
     * alone, and addCells starts counting rows at this index.
     */
    private int startLabelRowCount;
    /**
     * Rows at the bottom of the body filled from the end label content; updateAnonymousRows stops
     * its reflow above them.
     */
    private int endLabelRowCount;
    /**
     * When true, addMetaInfo places captions after the body and the column containers instead of
     * before them.
     */
    private boolean bottomCaption;
    /**
     * A value greater than zero makes every non-label cell flow left to right into rows of this
     * many columns, instead of following the element's row structure.
     */
    private int columnCount;

    // ---------------------------------------------------------------------
    // Constructors and initialization
    // ---------------------------------------------------------------------

    /**
     Creates an unintialized table view.
    */
    public TableView(Element element, Style style) {
	// The fields stay at their defaults until initView runs, so getViewGadget returns null before
	// then.
	super(element, style);
    }

    /**
     * Builds the body rows in order: start label, custom view, end label. It then picks the view
     * gadget and finally calls super.initView. Each content field consumed here is set to null, so
     * the superclass call made last receives no content for those parts.
     */
    public void initView(ViewParameters parameters, ViewParameters fromStart,
			 Style styleFromStart, ViewParameters fromEnd, 
			 Style styleFromEnd, StyledViewFactory viewFactory)
    {
	boolean hasCustomView = (parameters.content != null);

	if (hasCustomView)
	    flags |= 1; // custom view

	if (parameters.display == StyleValue.Keyword.INLINE_TABLE)
	    flags |= 2; // inline display

	// The body's role records whether it hosts a custom view or the standard view.
	TableBodyVP tableVP = 
	    new TableBodyVP(style, this, 
			    hasCustomView ? 
			    StyledElementViewPart.Role.CUSTOM_VIEW :
			    StyledElementViewPart.Role.STANDARD_VIEW);
	tableVP.setHorizontalCellSpacing(parameters.borderHorizontalSpacing);
	tableVP.setVerticalCellSpacing(parameters.borderVerticalSpacing);

	// ------------------------------------------------------------
	// Add column/row labels?
	// ------------------------------------------------------------

	// Either requested by the style or enabled for the whole
	// document view.
	tableVP.setAddingColumnRowLabels(
	    parameters.showRowColumnLabels ||
	    isAddingColumnRowLabels((StyledDocumentView) viewFactory.getDocumentView()));

	// ------------------------------------------------------------

	this.bottomCaption = (parameters.captionSide == StyleValue.Keyword.BOTTOM);
	// Zero or negative leaves the table following its own row structure; see addChildViewGadgets.
	this.columnCount = parameters.columnCount;

	// addRowContent returns 0 when fromStart is null, has no content, or does not display as a row
	// or row group.
	this.startLabelRowCount = 
	    addRowContent(parameters.hideTags, fromStart, styleFromStart, 
			  StyledElementViewPart.Role.START_LABEL,
			  viewFactory, tableVP);

	if (hasCustomView) {
	    // addRows copies every row when the custom content is a TableBody; any other gadget
	    // becomes a single one-cell row.
	    addRows(contentToGadget(parameters.content, this.style, 
				    StyledElementViewPart.Role.CUSTOM_VIEW, 
				    false, viewFactory), 
		    tableVP, viewFactory);

	    parameters.content = null;
	}

	this.endLabelRowCount =
	    addRowContent(parameters.hideTags, fromEnd, styleFromEnd,
			  StyledElementViewPart.Role.END_LABEL, 
			  viewFactory, tableVP);

	// The body's child count is checked after both label parts have been added, so labels keep the
	// body in place.
	if (hasCustomView && tableVP.getChildCount() == 1) {
	    // Use the only child directly as the view gadget.

	    Gadget gadget = tableVP.getChild(0);
	    // The copy takes over this view's box, so the box is not lost when the body is dropped;
	    // the gadget must be a StyledElementViewPart or the cast fails.
	    if (style.hasBox()) {
	        // Move the box of this view onto the child.
	        StyledElementViewPart vp = (StyledElementViewPart) gadget;

	        Style newStyle = vp.getStyle().copy();
	        newStyle.copyBox(style);
	        vp.setStyle(viewFactory.shareStyle(newStyle));
	    }

	    this.viewGadget = gadget;
	} else {
	    // Covers the standard view and any custom view that produced more or fewer than one child.
	    this.viewGadget = tableVP;
	}

	super.initView(parameters, fromStart, styleFromStart, fromEnd, 
		       styleFromEnd, viewFactory);
    }

    /**
     * Client property key on the document pane; its presence turns on row and column labels for
     * every table in that view.
     */
    public static final String ADD_COLUMN_ROW_LABELS_PROP_NAME =
        "com.obdelio.xmledit.styledview.TableView.addColumnRowLabels";

    /**
     * Any non-null value counts as enabled; only the property's presence is tested.
     */
    public static final boolean isAddingColumnRowLabels(StyledDocumentView docView)
    {
        StyledDocumentPane pane = (StyledDocumentPane) docView.getPanel();
        return (pane.getClientProperty(ADD_COLUMN_ROW_LABELS_PROP_NAME) != null);	
    }

    /**
     * Storing null for false makes isAddingColumnRowLabels report false afterwards.
     */
    public static final void setAddingColumnRowLabels(StyledDocumentView docView,
				                      boolean b)
    {
        StyledDocumentPane pane = (StyledDocumentPane) docView.getPanel();
        pane.putClientProperty(ADD_COLUMN_ROW_LABELS_PROP_NAME, 
			       b? Boolean.TRUE : null);
    }

    /**
     * Turns label content into rows only when it displays as TABLE_ROW or TABLE_ROW_GROUP. In that
     * case the content is cleared and the number of rows added is returned; any other display
     * leaves the content untouched and returns 0.
     */
    protected int addRowContent(boolean hideTags, ViewParameters parameters,
				Style style, StyledElementViewPart.Role role,
				StyledViewFactory viewFactory, TableBodyVP vp)
    {
	int rowCount = 0;

	if (parameters != null && parameters.content != null) {
	    switch (parameters.display) {
	    case TABLE_ROW:
	    case TABLE_ROW_GROUP:
		rowCount =
		    addRows(contentToGadget(parameters.content, style, role, 
					    false, viewFactory),
			    vp, viewFactory);
		parameters.content = null;
		break;
	    }
	}

	return rowCount;
    }

    /**
     * Returns how many rows were appended, which initView stores as a label row count. A TableBody
     * source contributes each of its rows as returned by getRow, and a non-table gadget counts as
     * one row.
     */
    protected static final int addRows(Gadget content, TableBody body,
				       StyledViewFactory viewFactory)
    {
	int rowCount;

	if (content instanceof TableBody) {
	    TableBody b = (TableBody) content;
	    rowCount = b.getRowCount();

	    for (int i = 0; i < rowCount; ++i) {
		body.addRow(b.getRow(i));
	    }
	} else {
	    // One cell spanning one column and one row, with -1 passed for both width specs and the
	    // start column.
	    body.addRow(new TableBody.Cell[] {
			gadgetToCell(content, 1, 1, -1, false, -1, -1, 
				     viewFactory) });
	    rowCount = 1;
	}

	return rowCount;
    }

    /**
     * Wraps a gadget in a cell that records span, width and start-column data along with the
     * gadget's original style. The gadget itself receives a shared copy of that style with the box
     * reset and the backgrounds cleared, so box and background are rendered once, by the cell. The
     * gadget must implement Styleable.
     */
    private static final TableBody.Cell gadgetToCell
	(Gadget gadget, int columnSpan, int rowSpan,
	 int widthSpec1, boolean widthSpec1IsPercent, int widthSpec2, 
	 int startColumn, StyledViewFactory viewFactory)
    {
	TableBody.Cell cell = new TableBody.Cell();

	cell.gadget = gadget;
	cell.columnSpan = columnSpan;
	cell.rowSpan = rowSpan;	
	cell.widthSpec1 = widthSpec1;
	cell.widthSpec1IsPercent = widthSpec1IsPercent;
	cell.widthSpec2 = widthSpec2;
	cell.startColumn = startColumn;

	Styleable styleable = (Styleable) gadget;
	cell.style = styleable.getStyle();

	// Editing a copy keeps cell.style with its box and background intact.
	Style newStyle = cell.style.copy();
        newStyle.resetBox();

	// The cell keeps the original style; the content loses its
	// box and background.
        newStyle.backgroundColor = null;
        newStyle.backgroundPaint = null;

	// shareStyle lets equal styles be represented by one shared instance held by the factory.
	styleable.setStyle(viewFactory.shareStyle(newStyle));
	return cell;
    }

    // ---------------------------------------------------------------------
    // Methods used for modifying the view tree
    // ---------------------------------------------------------------------

    protected Gadget getViewGadget() {
	// Callers place this gadget in the parent's gadget tree; it changes when addMetaInfo or
	// removeMetaInfo wraps or unwraps the body.
	return viewGadget;
    }
    
    // Add anonymous table cells for each added child view.
    public Gadget addChildViewGadgets(NodeView childView, int listenerId)
    {
        // Captions and columns are treated as meta info only when they are direct children of this
        // element. Deeper ones take the cell paths like any other view.
        if ((childView instanceof CaptionView ||
	     childView instanceof ColumnView ||
	     childView instanceof ColumnGroupView) &&
	    childView.getModel().getParentElement() == element) {
	    // Caption or Col or Colgroup child of a table element.
    	    return addMetaInfo(childView, listenerId);
    	} else if (columnCount > 0) {
	    // Table with a fixed column count => all the non-label rows
	    // are rearranged.
	    return addAnonymousRows(childView, listenerId);
	} else {
	    // Without a fixed column count, only the cells of childView are inserted, at positions
	    // derived from the element's structure.
	    return addCells(childView, listenerId);
	}
    }
    
    // Remove the corresponding anonymous table cells.
    public Gadget removeChildViewGadgets(NodeView childView, int listenerId)
    {
        // Unlike the add path, the parent is not checked here; removeMetaInfo falls back to
        // removeCells when the gadget is not where meta info would be.
        if (childView instanceof CaptionView ||
	    childView instanceof ColumnView ||
	    childView instanceof ColumnGroupView) {
	    // Caption or Col or Colgroup.
    	    return removeMetaInfo(childView, listenerId);
    	} else if (columnCount > 0) {
	    // Table with a fixed column count => all the non-label rows
	    // are rearranged.
	    return removeAnonymousRows(childView, listenerId);
	} else {
	    // Removes only childView's gadgets and then drops empty wrapper cells and rows.
	    return removeCells(childView, listenerId);
	}
    }

    // Add optional internal ColContainer children, captions
    private Gadget addMetaInfo(NodeView childView, int listenerId)
    {
        // Rebuilds the wrapper's children from the element's current child views: top captions,
        // leading column container, body, trailing column container, then bottom captions. On
        // first use, a Division is created, the body's margins move onto it, and it takes the
        // body's place in the body's parent. Returns the container whose children changed.
        GadgetContainer gadget;
	GadgetContainer outer;

	if (viewGadget instanceof TableBodyVP) {
	    // currently, no col, no caption => no ColContainer, no DivisionVP

            TableBodyVP body = (TableBodyVP) viewGadget;

	    StyledViewFactory viewFactory = getViewFactory(listenerId);

	    // Must insert new DivisionVP between TableBodyVP and its parent.

	    Division division = 
	    	createDivision(viewFactory.shareStyle(Box.DEFAULT_STYLE), this, 
				       StyledElementViewPart.Role.STANDARD_VIEW);

	    // Move margins from TableBodyVP to DivisionVP.

	    transferMargins(body, division, viewFactory);

	    // A body with no parent yet is only wrapped; the new Division becomes the view gadget.
	    outer = body.parent;
	    if (outer != null)
	    	outer.replaceChild(body, division);

	    division.addChild(body);

	    gadget = division;
	    this.viewGadget = division;
        } else {
	    gadget = (GadgetContainer) viewGadget; // DivisionVP
	    outer = gadget;
        }

	// ---------------------------------------------------------------------

	Gadget[] captions = new Gadget[element.getChildCount()]; // max possible
	int captionCount = 0;
	Gadget[] leadingCol = new Gadget[captions.length]; 
	int leadingColCount = 0;
	Gadget[] trailingCol = new Gadget[captions.length];
	int trailingColCount = 0;
	// Becomes true at the first child view that is neither a caption nor a column. Columns before
	// it go in front of the body and those after it go behind; for children col, tr, col, each
	// side gets one container.
	boolean tableFound = false;

	// ---------------------------------------------------------------------

	TableBodyVP table = getTable();

	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    NodeView v = (NodeView) child.getDocumentListenerData(listenerId);
    	    if (v != null) {
		if (v instanceof CaptionView) {
		    Gadget g = ((CaptionView) v).getGadget();
		    captions[captionCount++] = g;
    	    	} else if (v instanceof ColumnGroupView ||
		    	   v instanceof ColumnView) {
		    Gadget g = (Gadget) v;

		    if (tableFound) 
			trailingCol[trailingColCount++] = g;
		    else
			leadingCol[leadingColCount++] = g;
    	    	} else {
		    tableFound = true;
		    // must do nothing else! we must iterate until all
		    // caption, colgroup and col children have been found
    	    	}
    	    }
	}

	// Clear *before* add.
	for (int i = gadget.getChildCount() - 1; i >= 0; --i)
	    gadget.removeChild(i);

	// The clearing loop above runs from the last index down, so removals never shift a child that
	// has not yet been removed.
	if (!bottomCaption) {
	    for (int i = 0; i < captionCount; ++i)
		gadget.addChild(captions[i]);
    	}

	// Column containers are created fresh on every rebuild; old ones are dropped by the clear.
	if (leadingColCount > 0) {
	    ColContainer cg = new ColContainer();
	    for (int i = 0; i < leadingColCount; ++i)
		cg.addChild(leadingCol[i]);

	    gadget.addChild(cg);
    	}

	// table was looked up before the clear; getTable searches the division's children and would no
	// longer find it afterwards.
	gadget.addChild(table);

	if (trailingColCount > 0) {
	    ColContainer cg = new ColContainer();
	    for (int i = 0; i < trailingColCount; ++i)
		cg.addChild(trailingCol[i]);

	    gadget.addChild(cg);
	}

	if (bottomCaption) {
	    for (int i = 0; i < captionCount; ++i)
		gadget.addChild(captions[i]);
	}

	// outer is the body's former parent when wrapping happened here, otherwise the division
	// itself.
	return outer;
    }

    /**
     * Factory hook for the wrapper created by addMetaInfo; it receives the shared default box
     * style and this view.
     */
    protected Division createDivision(Style style, StyledElementView elementView,
		    	       StyledElementViewPart.Role role)
    {
	return new DivisionVP(style, elementView, role);
    }

    /**
     * Returns the body when it is the view gadget. Otherwise it scans the division's direct
     * children for a TableBodyVP whose element view is this view, and returns null when none
     * matches.
     */
    private TableBodyVP getTable()
    {
	if (viewGadget instanceof TableBodyVP)
	    return (TableBodyVP) viewGadget;
	else {
	    Division division = (Division) viewGadget;
	    Gadget children[] = division.getChildren();

	    for (int i = 0; i < children.length; ++i) {
		Gadget child = children[i];
		if (child instanceof TableBodyVP) {
		    TableBodyVP body = (TableBodyVP) child;
		    if (body.getElementView() == this)
			return body;
		}
	    }
	}

	return null;
    }

    /**
     * Detaches a caption or column gadget from the wrapper. A caption not parented by the
     * division, or a column not inside a ColContainer, is removed as ordinary cells instead, and
     * an emptied ColContainer is dropped. When the body is the only child left, the division is
     * dissolved: its margins go back to the body, and the body takes its place.
     */
    private Gadget removeMetaInfo(NodeView childView, int listenerId)
    {
	if (!(viewGadget instanceof Division))
	    return removeCells(childView, listenerId);

	Division division = (Division) viewGadget;

	if (childView instanceof CaptionView) {
	    Gadget g = ((CaptionView) childView).getGadget();
    	    if (g.parent != viewGadget)
        	return removeCells(childView, listenerId);
    	    division.removeChild(g);
    	} else {
	    Gadget g = (Gadget) childView;
	    if (!(g.parent instanceof ColContainer))
		return removeCells(childView, listenerId);

	    ColContainer cg = (ColContainer) g.parent;

    	    cg.removeChild(g);

    	    if (cg.getChildCount() == 0) {
		division.removeChild(cg);
    	    }
    	}

	// ---------------------------------------------------------------------

	if (division.getChildCount() != 1)
	    return division; // nope: must not destroy DivisionVP

	// With captions and column containers gone, the remaining child is the body that addMetaInfo
	// wrapped.
	TableBodyVP table = (TableBodyVP) division.getChild(0);
	transferMargins(division, table, getViewFactory(listenerId));

	GadgetContainer outer = division.parent; // can't be null

	outer.replaceChild(division, table);
	// Later meta-info additions see a TableBodyVP again and rewrap it.
	this.viewGadget = table;

	return outer;
    }

    /**
     * Moves the four margins from source to target and zeroes them on source, each through a new
     * shared style. The target's own margins are overwritten, not added to: source top 10 and
     * target top 4 give target 10 and source 0. When all eight margins are zero, both styles are
     * left as they are.
     */
    private static final void transferMargins(GadgetContainer source, 
					      GadgetContainer target,
					      StyledViewFactory viewFactory)
    {
	StyledElementViewPart spart = (StyledElementViewPart) source;
	Style source_style = spart.getStyle();

	StyledElementViewPart tpart = (StyledElementViewPart) target;
	Style target_style = tpart.getStyle();

	if (source_style.marginTop != 0 || 
	    source_style.marginRight != 0 || 
	    source_style.marginBottom != 0 ||
	    source_style.marginLeft != 0 ||
	    // Probably paranoiac...
	    target_style.marginTop != 0 || 
	    target_style.marginRight != 0 || 
	    target_style.marginBottom != 0 ||
	    target_style.marginLeft != 0) {

	    Style newStyle = target_style.copy();
	    newStyle.marginTop = source_style.marginTop;
	    newStyle.marginRight = source_style.marginRight;
	    newStyle.marginBottom = source_style.marginBottom;
	    newStyle.marginLeft = source_style.marginLeft;
	
	    tpart.setStyle(viewFactory.shareStyle(newStyle));

	    newStyle = source_style.copy();
	    newStyle.marginTop = 0;
	    newStyle.marginRight = 0;
	    newStyle.marginBottom = 0;
	    newStyle.marginLeft = 0;
	    
	    spart.setStyle(viewFactory.shareStyle(newStyle));
	}
    }

    // ---------------------------------------------------------------------

    private Gadget addAnonymousRows(NodeView childView, int listenerId)
    {
	// Adding is a full reflow; childView is passed so its gadgets are turned into fresh cells
	// while every other view reuses its existing cells.
	return updateAnonymousRows(childView, listenerId);
    }

    // rearrange all non-label rows
    private Gadget updateAnonymousRows(NodeView childView, int listenerId)
    {
	// Reflows all non-label rows in two phases. First it gathers existing cells by owning view and
	// deletes those rows. Then it walks the element's child views in document order, placing cells
	// left to right, and starts a new row whenever columnCount is reached or a cell's start column
	// is already taken.
	TableBodyVP table = getTable();

	// Collect the cells of all the non-label rows, grouped by the
	// child view they belong to, then remove these rows.

	// A cell belonging to 'this' view and having exactly one child
	// is attributed to the view of that child.
	IdentityHashMap anonymousCells = new IdentityHashMap();

	// Index of the last non-label row; with 7 rows, 1 start-label row and 2 end-label rows it is
	// 4, so rows 1 to 4 are collected.
	final int end = table.getRowCount() - endLabelRowCount - 1;

	// Rows are scanned from the bottom, matching the removal loop below.
	for (int row = end; row >= startLabelRowCount; --row) {
	    TableBody.Cell[] cells = table.getRow(row);

	    for (int i = 0; i < cells.length; ++i) {
		TableBody.Cell cell = cells[i];
		Gadget gadget = cell.gadget;

		if (gadget instanceof NodeViewPart) {
		    NodeView v = ((NodeViewPart) gadget).getView();

		    // A container of this view holding exactly one child, such as a paragraph wrapped
		    // around a ParagraphText, is credited to that child's view so it can be found again by
		    // view.
		    if (v == this && gadget instanceof GadgetContainer &&
			((GadgetContainer) gadget).getChildCount() == 1) {

			gadget = ((GadgetContainer) gadget).getChild(0);

			if (gadget instanceof NodeViewPart)
			    v = ((NodeViewPart) gadget).getView();
			else
			    v = null; // error!
		    }

		    // Cells whose owning view cannot be found are not collected, so they vanish when their
		    // rows are removed below.
		    if (v != null) {
			TableBody.Cell[] cellList = 
			    (TableBody.Cell[]) anonymousCells.get(v);

			if (cellList == null) {
			    cellList = new TableBody.Cell[] { cell };
			} else {
			    cellList = 
				ArrayUtil.append(cellList, cell);
			}

	    		// The map is keyed by identity, so each view object gets its own list even if
	    		// views compare equal.
	    		anonymousCells.put(v, cellList);
		    }
		}
	    }
	}

	// Removing from the bottom keeps the indices of rows not yet removed valid.
	for (int row = end; row >= startLabelRowCount; --row)
	    table.removeRow(row);

	// ---------------------------------------------------------------------

	StyledViewFactory viewFactory = getViewFactory(listenerId);

	int cellRow;
	int cellColumn = 0;
	// Starting full forces a new row before the first cell.
	int cellColumnCount = columnCount;

	TableBody.Cell[] cellList;
	TableBody.Cell cell;

	// One above the first non-label row, since the first placed cell always increments it before
	// inserting.
	cellRow = startLabelRowCount - 1;

	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    NodeView v = (NodeView) child.getDocumentListenerData(listenerId);

    	    // Label rows live outside this range, and meta-info children are not cells, so both
    	    // are skipped.
    	    if (v != null &&
		!(v instanceof CaptionView) &&
		!(v instanceof ColumnView) &&
		!(v instanceof ColumnGroupView)) {
		// v is the normal table cell or group (row) view.

		if (v == childView) {
		    // Can be: TableCellView or anything else.
		    if (v instanceof TableCellView) {
			// A table cell view yields one cell carrying its own spans, widths and start column.
			TableCellView tv = (TableCellView) v;

			cell = gadgetToCell(tv.getGadget(),
					    tv.getColumnSpan(), tv.getRowSpan(),
					    tv.getWidthSpec1(), 
					    tv.isWidthSpec1Percent(), 
					    tv.getWidthSpec2(), 
					    tv.getStartColumn(), viewFactory);
			cellList = new TableBody.Cell[] { cell };
		    } else {
			// Any other view gives one single-span cell per gadget; a ParagraphText gadget is
			// first wrapped in a paragraph owned by this view.
			GadgetListImpl gadgets = new GadgetListImpl();
			childView.getGadgets(gadgets, listenerId);

			cellList = new TableBody.Cell[gadgets.size];

			for (int i = 0; i < gadgets.size; ++i) {
			    Gadget g = gadgets.list[i];

			    if (g instanceof ParagraphText) {
				// Put each insertable object like an image
				// in a paragraph of its own.
				ParagraphVP pvp = new ParagraphVP
				    (Box.DEFAULT_STYLE, this,
				     StyledElementViewPart.Role.STANDARD_VIEW);
				pvp.addChild(g);
				g = pvp;
			    }

			    cellList[i] = 
				gadgetToCell(g, 1, 1, -1, false, -1, -1, 
					     viewFactory);
			}
		    }
		} else if (v != null) {
		    // Views other than childView reuse the cells collected above; a view with none
		    // collected contributes nothing. When called with null, every view takes this branch.
		    cellList = (TableBody.Cell[]) anonymousCells.get(v);
		} else {
		    cellList = null;
		}

		if (cellList != null) {
		    for (int i = 0; i < cellList.length; ++i) {
			// Wraps when the previous cells reached columnCount; with 3 columns, a fourth
			// single-span cell starts a new row.
			if (cellColumnCount >= columnCount) {
			    // Start of a fresh row.
			    ++cellRow;
			    table.insertRow(cellRow);

			    cellColumn = 0;
			    cellColumnCount = 0;
			}

			int startColumn;
			int columnSpan;

			if (v instanceof TableCellView) {
			    TableCellView tv = (TableCellView) v;

			    // Warning: startColumn could be beyond the end
			    // of a row!
			    startColumn = tv.getStartColumn();

			    // A negative start column means placing the cell right after the previous one.
			    if (startColumn < 0) {
				// flush with previous cell
				startColumn = cellColumnCount;
			    } else if (startColumn >= columnCount) {
				// Start columns past the last column are clamped to the last one.
				startColumn = columnCount - 1;
			    }

			    // A requested start left of the columns already used forces a new row. With 3
			    // columns, a plain cell A followed by a cell view B at start 0, span 2 puts B on a
			    // new row using columns 0 and 1; a following plain cell C lands at column 2, and
			    // the next cell wraps.
			    if (startColumn < cellColumnCount) {
				// Nope: start a new row to host this cell.
				++cellRow;
				table.insertRow(cellRow);

				cellColumn = 0;
			    }

			    columnSpan = tv.getColumnSpan();
			} else {
			    // Non-cell views always take the next free column and span one.
			    startColumn = cellColumnCount;
			    columnSpan = 1;
			}

			// cellColumn is the index in the row's cell array, while cellColumnCount tracks
			// logical columns, including spans and skipped columns.
			table.insertCell(cellRow, cellColumn, cellList[i]);

			++cellColumn;
			cellColumnCount = startColumn + columnSpan;
		    }
		}
	    }
	}
	
	return table;
    }

    /**
     * The removed view's gadgets are detached first, so the reflow, called without a new view,
     * only regroups the cells that remain.
     */
    private Gadget removeAnonymousRows(NodeView childView, int listenerId)
    {
	// remove only the corresponding anonymous table cells
	removeCells(childView, listenerId);
	// rearrange the table
	return updateAnonymousRows(null, listenerId);
    }

    /**
     * Locates childView by walking the element's child views with findInRows, starting below the
     * start-label rows. A column of -1 means its gadgets become new rows at that row; otherwise
     * they are inserted as cells into the existing row at that column. The gadget list is scratch
     * space shared by every helper.
     */
    private Gadget addCells(NodeView childView, int listenerId)
    {
	GadgetListImpl gadgets = new GadgetListImpl();

	// get the row and column of the containing cell 
	int[] position = new int[2];
	int row = startLabelRowCount;
	int column = -1;

	for (Node child = element.getFirstChild(); child != null;
	     child = child.getNextSibling()) {
	    NodeView v = (NodeView) child.getDocumentListenerData(listenerId);

	    if (v != null &&
		!(v instanceof CaptionView) &&
		!(v instanceof ColumnView) &&
		!(v instanceof ColumnGroupView)) {
	        
		// Even when childView is not inside v, position[0] is advanced past the rows v occupies.
		if (findInRows(childView, v, row, position, listenerId, gadgets)) {
		    row = position[0];
		    column = position[1];
		    break;
		}

		row = position[0];
	    }
	}
	
	// update the table view

	TableBodyVP table = getTable();
	StyledViewFactory viewFactory = getViewFactory(listenerId);

	// column stays -1 when no child view contained childView, so new rows are inserted after all
	// counted rows.
	if (column < 0) {
	    // insert new rows
	    insertRows(table, row, childView, listenerId, viewFactory, gadgets);
	} else {
	    // insert new cells in the row at the given column
	    insertCells(table, row, column, childView, listenerId, 
			viewFactory, gadgets);
	}

	return table;
    }
    
    // Find the row and column for the given childView (column==-1
    // if childView must be inserted as new rows).

    private static boolean findInRows(NodeView childView, NodeView ancestor,
				      int ancestorRow, int[] result,
				      int listenerId, GadgetListImpl gadgets)
    {
	// Returns true with the position of childView when it is ancestor or lies inside it. Otherwise
	// it returns false with result[0] set to the row after those ancestor occupies, and result[1]
	// set to -1. A group starting at row 2 with one start label, two non-empty rows and one end
	// label fills rows 2 to 5 and yields 6.
	if (ancestor == childView) {
	    result[0] = ancestorRow;
	    result[1] = -1;
	    return true;
	}
	
	if (ancestor instanceof GroupView) {
	    if (ancestor instanceof RowView) {
		if (findInRow(childView, (RowView) ancestor, ancestorRow,
			      result, listenerId, gadgets)) {
		    return true;
		}

		// findInRow already stored the next row in result[0], even when it returned false.
		ancestorRow = result[0];
    	    } else {
	        GroupView group = (GroupView) ancestor;

		gadgets.removeAll();
		// The gadget list is reused through the recursion, so it is emptied before each fill and
		// its contents are read before any recursive call.
		group.getStartLabelGadgets(gadgets);

		int row = ancestorRow + gadgets.size;

		gadgets.removeAll();
		group.getCustomViewGadgets(gadgets);

		// A group with a custom view counts one row per custom gadget and its child elements are
		// not visited; insertRows uses the same rule.
		if (gadgets.size > 0) {
	    	    row += gadgets.size;
	    	} else {
		    for (Node child = group.getElement().getFirstChild(); 
		         child != null; child = child.getNextSibling()) {
			NodeView s = (NodeView) 
			    child.getDocumentListenerData(listenerId);

		        if (s != null) {
			    if (findInRows(childView, s, row, result, 
					   listenerId, gadgets)) {
				return true;
			    }

			    row = result[0];
			}
		    }
		}

		gadgets.removeAll();
		group.getEndLabelGadgets(gadgets);
		row += gadgets.size;

		ancestorRow = row;
    	    }
	} else if (ancestor instanceof TableCellView) {
	    // A table cell directly inside a row group stands alone in one row.
	    ++ancestorRow;
	} else {
	    // A standard or custom view => one row per gadget.
	    // Note: counts as one when starting with a ParagraphText.
	    gadgets.removeAll();
	    ancestor.getGadgets(gadgets, listenerId);
	    // Other views take one row per gadget, counted by gadgetCount.
	    ancestorRow += gadgetCount(gadgets);
	}

	result[0] = ancestorRow;
	result[1] = -1;
	return false;
    }

    /**
     * A list of more than one gadget starting with a ParagraphText counts as one: three
     * paragraph-text gadgets give 1, and an empty list gives 0.
     */
    private static final int gadgetCount(GadgetListImpl gadgets)
    {
	if (gadgets.size > 1 && gadgets.list[0] instanceof ParagraphText)
	    return 1;
	else
	    return gadgets.size;
    }

    private static boolean findInRow(NodeView childView, RowView ancestor,
				     int ancestorRow, int[] result, 
				     int listenerId, GadgetListImpl gadgets)
    {
	// same row?
	if (ancestor == childView) {
	    // The row itself was added, so its whole row is inserted at this index.
	    result[0] = ancestorRow;
	    result[1] = -1;
	    return true;
	}
	
	// Counts the row's logical columns in the same order insertRow fills them: start label, custom
	// gadget or child cells, then end label.
	int column = 0;
	boolean atMiddle = false;

	if (ancestor.getStartLabelGadget() != null)
	    ++column;

	if (ancestor.getCustomViewGadget() != null) {
	    ++column;
	} else {	
	    // can contain cells, colgroups and anything else =
	    // normal nodes
	    for (Node child = ancestor.getElement().getFirstChild();
		 child != null; child = child.getNextSibling()) {
		NodeView v = (NodeView) child.getDocumentListenerData(listenerId);

		if (v != null) {
		    if (findInCells(childView, v, ancestorRow, column, result, 
				    listenerId, gadgets)) {
			// childView found past the first column: its cells go into this row at that column.
			if (column > 0) {
			    return true;
			}

	    		// childView found but anchored at column=0
	    		// => continue counting the cells of this row
			atMiddle = true;
		    }

		    // findInCells leaves the column after v in result[1], found or not.
		    column = result[1];
		}
	    }
	}
	
	if (ancestor.getEndLabelGadget() != null)
	    ++column;

	// Found at column 0: result points at column 0 of this row when the row has any column,
	// otherwise it asks for a new row.
	if (atMiddle) {
	    result[0] = ancestorRow;
	    result[1] = (column > 0)? 0 : -1;
	} else {
	    // A row with no columns contributes no row, so the next row index stays the same.
	    result[0] = (column > 0)? ancestorRow + 1 : ancestorRow;
	    result[1] = -1;
	}

	return atMiddle;
    }

    /**
     * Column counterpart of findInRows. A group adds its start labels, then its custom gadgets or
     * its children recursively, then its end labels; a cell adds one, and any other view adds
     * gadgetCount columns. It returns false with result[1] set to the next column.
     */
    private static boolean findInCells(NodeView childView, NodeView ancestor,
				       int ancestorRow, int ancestorColumn, 
				       int[] result, int listenerId,
				       GadgetListImpl gadgets)
    {
	// same cell?
	if (ancestor == childView) {
	    result[0] = ancestorRow;
	    result[1] = ancestorColumn;
	    return true;
	}
	
	if (ancestor instanceof GroupView) {
	    GroupView group = (GroupView) ancestor;

	    gadgets.removeAll();
	    group.getStartLabelGadgets(gadgets);
	    int column = ancestorColumn + gadgets.size;

	    gadgets.removeAll();
	    group.getCustomViewGadgets(gadgets);

	    if (gadgets.size > 0) {
		column += gadgets.size;
	    } else {
		for (Node child = group.getElement().getFirstChild(); 
		     child != null; child = child.getNextSibling()) {
		    NodeView v = (NodeView) 
			child.getDocumentListenerData(listenerId);

		    if (v != null) {
			if (findInCells(childView, v, ancestorRow, column, result,
					listenerId, gadgets)) {
			    return true;
			}

			column = result[1];
		    }
		}
	    }

	    gadgets.removeAll();
	    group.getEndLabelGadgets(gadgets);
	    column += gadgets.size;

	    ancestorColumn = column;
	} else if (ancestor instanceof TableCellView) {
	    ++ancestorColumn;
	} else {
	    // A standard or custom view => one cell per gadget.
	    // Note: counts as one when starting with a ParagraphText.
	    gadgets.removeAll();
	    ancestor.getGadgets(gadgets, listenerId);
	    ancestorColumn += gadgetCount(gadgets);
	}

	result[0] = ancestorRow;
	result[1] = ancestorColumn;
	return false;
    }

    // Return next row to insert rows of next viewChild.
    private static int insertRows(TableBodyVP table, int row, 
				  NodeView viewChild, int listenerId, 
				  StyledViewFactory viewFactory,
				  GadgetListImpl gadgets)
    {
	// Inserts rows for viewChild starting at row and returns the next free row. A row view becomes
	// one row and a table cell one single-cell row. A group gets one row per start label, its
	// custom gadgets or its children's rows, then one row per end label, and other views get one
	// row per gadget.
	if (viewChild instanceof GroupView) {
	    if (viewChild instanceof RowView) {
		insertRow(table, row, (RowView) viewChild, listenerId, 
			  viewFactory, gadgets);
		++row;
    	    } else {
	        GroupView group = (GroupView) viewChild;

	        gadgets.removeAll();
	        group.getStartLabelGadgets(gadgets);
		int n = gadgets.size;
		int column;

	        for (int i = 0; i < n; ++i) {
		    table.insertRow(row);

		    column = 0;
		    insertCell(table, row, column, gadgets.list[i], viewFactory);

		    ++row;
		}

	        gadgets.removeAll();
	        group.getCustomViewGadgets(gadgets);
	    
		n = gadgets.size;

		// A custom view replaces the group's children entirely.
		if (n > 0) {
		    // ignore everything else
		    for (int i = 0; i < n; ++i) {
			table.insertRow(row);

			column = 0;
    			insertCell(table, row, column, gadgets.list[i], viewFactory);

			++row;
		    }
		} else {
		    for (Node child = group.getElement().getFirstChild(); 
		         child != null; child = child.getNextSibling()) {
			NodeView v = (NodeView) 
			    child.getDocumentListenerData(listenerId);

			if (v != null) {
			    row = insertRows(table, row, v, listenerId, 
					     viewFactory, gadgets);
			}
		    }
		}

	        gadgets.removeAll();
	        group.getEndLabelGadgets(gadgets);
	    
		n = gadgets.size;
	
	        for (int i = 0; i < n; ++i) {
		    table.insertRow(row);

		    column = 0;
		    insertCell(table, row, column, gadgets.list[i], viewFactory);

		    ++row;
		}
	    }
	} else if (viewChild instanceof TableCellView) {
	    table.insertRow(row);

	    int column = 0;
	    insertCell(table, row, column, (TableCellView) viewChild, viewFactory);

	    ++row;
	} else {
	    // one row per gadget
	    gadgets.removeAll();
	    viewChild.getGadgets(gadgets, listenerId);

	    for (int i = 0; i < gadgets.size; ++i) {
		table.insertRow(row);

		int column = 0;
		insertCell(table, row, column, gadgets.list[i], viewFactory);

		++row;
	    }
	}

	return row;
    }

    // Insert a new row containing the cells of ancestorRow (start_label,
    // custom_view|cells and end_label).
    private static void insertRow(TableBodyVP table, int row, RowView ancestorRow,
				  int listenerId, StyledViewFactory viewFactory,
				  GadgetListImpl gadgets)
    {
	// Builds one row in the same column order findInRow counts: start label, custom gadget or
	// child cells, then end label.
	table.insertRow(row);
	    
	int column = 0;

	Gadget g = ancestorRow.getStartLabelGadget();
        if (g != null) {
	    insertCell(table, row, column, g, viewFactory);
	    ++column;
	}

        g = ancestorRow.getCustomViewGadget();
        if (g != null) {
	    insertCell(table, row, column, g, viewFactory);
	    ++column;
        } else {
	    for (Node child = ancestorRow.getElement().getFirstChild(); 
	         child != null; child = child.getNextSibling()) {
		NodeView v = (NodeView) 
		    child.getDocumentListenerData(listenerId);

		if (v != null) {
		    // insertCells returns the next column, so nested groups append after one another.
		    column = insertCells(table, row, column, v, listenerId,
					 viewFactory, gadgets);
		}
	    }
	}

        g = ancestorRow.getEndLabelGadget();
        if (g != null) {
	    insertCell(table, row, column, g, viewFactory);
	    ++column;
        }
    }

    // Return next column to insert cells of next viewChild.
    private static int insertCells(TableBodyVP table, int row, int column,
				   NodeView viewChild, int listenerId, 
				   StyledViewFactory viewFactory,
				   GadgetListImpl gadgets)
    {
	// Inserts viewChild's cells into an existing row starting at column and returns the next
	// column, using the same grouping rules as insertRows but along the row.
	if (viewChild instanceof GroupView) {
	    GroupView group = (GroupView) viewChild;

	    gadgets.removeAll();
	    group.getStartLabelGadgets(gadgets);

	    int n = gadgets.size;

	    for (int i = 0; i < n; ++i) {
    	    	insertCell(table, row, column, gadgets.list[i], viewFactory);
		++column;
	    }

	    gadgets.removeAll();
	    group.getCustomViewGadgets(gadgets);
	    
	    n = gadgets.size;

	    if (n > 0) {
		// ignore everything else
		for (int i = 0; i < n; ++i) {
	    	    insertCell(table, row, column, gadgets.list[i], viewFactory);
		    ++column;
		}
	    } else {
		for (Node child = group.getElement().getFirstChild(); 
		     child != null; child = child.getNextSibling()) {
		    NodeView v = (NodeView) 
			child.getDocumentListenerData(listenerId);

		    if (v != null) {
			column = insertCells(table, row, column, v, listenerId, 
					     viewFactory, gadgets);
		    }
		}
	    }

	    gadgets.removeAll();
	    group.getEndLabelGadgets(gadgets);
	    
	    n = gadgets.size;

	    for (int i = 0; i < n; ++i) {
	        insertCell(table, row, column, gadgets.list[i], viewFactory);
		++column;
	    }
	} else if (viewChild instanceof TableCellView) {
            insertCell(table, row, column, (TableCellView) viewChild, viewFactory);
	    ++column;
	} else {
	    // one cell per gadget
	    gadgets.removeAll();
	    viewChild.getGadgets(gadgets, listenerId);

	    for (int i = 0; i < gadgets.size; ++i) {
	    	insertCell(table, row, column, gadgets.list[i], viewFactory);
		++column;
	    }
	}

	return column;
    }


    // Insert cell at column.
    private static void insertCell(TableBodyVP table, int row, int column,
				   TableCellView viewChild, 
				   StyledViewFactory viewFactory)
    {
	// Carries the cell view's spans, width specs and start column into the table cell.
	TableBody.Cell cell = gadgetToCell(viewChild.getGadget(), 
					   viewChild.getColumnSpan(), 
					   viewChild.getRowSpan(), 
					   viewChild.getWidthSpec1(), 
					   viewChild.isWidthSpec1Percent(), 
					   viewChild.getWidthSpec2(), 
					   viewChild.getStartColumn(),
					   viewFactory);
	table.insertCell(row, column, cell);
    }

    private static void insertCell(TableBodyVP table, int row, int column,
				   Gadget gadget, StyledViewFactory viewFactory)
    {
	// The wrapping paragraph is owned by the body's element view, so sweepEmptyRows can drop it
	// once it empties.
	if (gadget instanceof ParagraphText) {
	    // Put any insertable object like an image in a paragraph
	    // of its own.
	    ParagraphVP pvp = new ParagraphVP
		(Box.DEFAULT_STYLE, table.getStyledElementView(), 
		 StyledElementViewPart.Role.STANDARD_VIEW);
	    pvp.addChild(gadget);
	    gadget = pvp;
	}

	table.insertCell(row, column, 
			 gadgetToCell(gadget, 1, 1, -1, false, -1, -1, viewFactory));
    }

    // The gadgets which belong to childView may reside in different
    // cells.

    private Gadget removeCells(NodeView childView, int listenerId)
    {
	// The gadgets of childView may sit in separate cells or wrapper paragraphs, so each is
	// detached from its own parent, which must exist at this point. The sweep then clears wrappers
	// and rows left empty.
	GadgetListImpl gadgets = new GadgetListImpl();
	childView.getGadgets(gadgets, listenerId);
	
	for (int i = 0; i < gadgets.size; ++i) {
	    Gadget gadget = gadgets.list[i];
	    GadgetContainer parent = gadget.parent;

	    parent.removeChild(gadget);
	}

	TableBodyVP table = getTable();
	sweepEmptyRows(table);

	return table;
    }

    // Remove the empty container cells belonging to this view, then the
    // rows having no cells left.
    private void sweepEmptyRows(TableBodyVP table)
    {
	// Scans bottom-up and right-to-left, so removing a cell or row never shifts one still to be
	// visited. Only containers owned by this view are removed, and any row left with no cells is
	// deleted, label rows included.
	for (int row = table.getRowCount() - 1; row >= 0; --row) {
	    TableBody.Cell[] cells = table.getRow(row);

	    for (int i = cells.length - 1; i >= 0; --i) {
		TableBody.Cell cell = cells[i];
		Gadget gadget = cell.gadget;

		if (gadget instanceof StyledElementViewPart &&
		    (((StyledElementViewPart) gadget).getElementView() == this) &&
		    gadget instanceof GadgetContainer) {

		    if (((GadgetContainer) gadget).getChildCount() == 0) {
			table.removeCell(row, i);
		    }
		}
	    }

	    if (table.getCellCount(row) == 0) {
		table.removeRow(row);
	    }
	}
    }

    /**
     * Holds the col and colgroup gadgets on one side of the body inside the wrapper Division. It
     * reports this table as its view, a fixed default style and no dynamic margins.
     */
    private class ColContainer extends GadgetContainer 
	implements StyledElementViewPart
    {
	// style is fixed
	public void setStyle(Style style) {
	}
    
	// does not really have a style!
	public Style getStyle() {
	    return Box.DEFAULT_STYLE;
	}

	public boolean hasDynamicVerticalMargins() {
	    return false;
	}

	public int getMarginTop()
	{
	    return Box.DEFAULT_STYLE.marginTop;
	}

	public int getMarginBottom()
	{
	    return Box.DEFAULT_STYLE.marginBottom;
	}
    
	// lay out the children side by side, 1 pixel apart
	public void layout(int widthHint, int heightHint, boolean force)
	{
	    // Places children left to right, 1 pixel apart, and re-lays each one out only when force
	    // is set. Widths 3 and 5 put them at x 0 and 4, giving a width of 10; with no children the
	    // size is 1 by 1.
	    int width = 0;
	    int height = 0;
	    
	    for (int i = 0; i < children.length; ++i) {
		Gadget child = children[i];
		
		// layout the current child
		if (force) child.layout(1, -1, force);

    	    	child.x = width;
    	    	child.y = 0;

		width += child.width + 1;
		if (child.height > height)
		    height = child.height;
	    }

	    this.width = (width == 0)? 1 : width;
	    this.height = (height == 0)? 1 : height;
	}
    
	public void getSizeConstraints(Gadget child, Dimension constraints)
	{
	    // Every child is given a width hint of 1 and a height of -1, matching the forced layout
	    // above.
	    constraints.width = 1;
	    constraints.height = -1;
	}

	public NodeView getView() {
	    return TableView.this;
	}

	public ElementView getElementView() {
	    return TableView.this;
	}

	public StyledElementView getStyledElementView() {
	    return TableView.this;
	}

	public StyledElementViewPart.Role getRole() {
	    return StyledElementViewPart.Role.STANDARD_VIEW;
	}
    
	/**
	 * Nothing to release; the container holds only gadgets of other views.
	 */
	public void detachingViewFromModel(Document doc, int listenerId) {
	}
    }

    // ---------------------------------------------------------------------
    // Other public methods
    // ---------------------------------------------------------------------

    public StyledView.Display getDisplay() {
	// Inline display comes from the flag bit set in initView when the style asked for an inline
	// table.
	return isInlineDisplay()? StyledView.Display.INLINE_TABLE :
	                          StyledView.Display.TABLE;
    }

    public boolean isInlineDisplay() {
	// Bit 2 is set by initView; bit 1 marks a custom view.
	return ((flags & 2) != 0);
    }
}
