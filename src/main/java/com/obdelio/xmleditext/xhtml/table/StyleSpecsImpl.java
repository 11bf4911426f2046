/*
 * Maps HTML table attributes (border, frame, rules, align, valign, rowspan, colspan) and
 * col/colgroup widths and backgrounds onto style specs for table, row group, row and cell
 * elements. findStyleSpec dispatches on the element's local name. For a cell, addCellStyle first
 * locates the row container and sizes it, then compiles the column groups of the innermost
 * enclosing table, then replays every cell of the container through a SpanHelper to find the
 * cell's column. Only after that does it derive alignment, spans, width, borders and background.
 * This per-cell state lives in instance fields and in reused StyleValue objects, so each styled
 * cell overwrites the values left by the previous one.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.table.SpanHelper;
import com.obdelio.xmledit.styledgadget.BackgroundGradient;
import com.obdelio.xmledit.styledgadget.BackgroundImage;
import com.obdelio.xmledit.styledgadget.BackgroundPaint;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ColumnView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
import com.obdelio.xmledit.stylesheet.StyleValue.Type;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;

public class StyleSpecsImpl extends StyleSpecsBase
{
    /**
     * A run of span columns starting at column index first, with the col/colgroup values that
     * cells in those columns may inherit; a null field means the value was not specified.
     */
    private static class ColGroup {
	public int first;
	public int span;

	public String width;
	public String align;
	public String valign;
	public Color backgroundColor;
	public BackgroundPaint backgroundPaint;

	/**
	 * Resets every field so that pooled instances handed out again by addColGroup or
	 * addColSubgroup carry nothing over from the previous cell.
	 */
	public void clear() {
	    span   = 0;
	    first = 0;

	    width   = null;
	    align   = null;
	    valign  = null;
	    backgroundColor = null;
	    backgroundPaint = null;
	}
    }

    /**
     * One col element, or the implied col of a colgroup without col children; group is the
     * ColGroup that owns it, and its fields already hold the group's values wherever the col
     * specified none.
     */
    private static final class ColSubgroup extends ColGroup {
	public ColGroup group;

	@Override
        public void clear() {
	    group = null;
	    super.clear();
	}
    }

    /**
     * Values of the table frame attribute, selecting which outer sides of the table get a solid
     * border in addTableStyle.
     */
    private static enum Frame {
	VOID,
	ABOVE,
	BELOW,
	HSIDES,
	VSIDES,
	LHS,
	RHS,
	BOX,
	BORDER
    }

    /**
     * Values of the table rules attribute, selecting which sides of each cell get a solid border
     * in addCellStyle.
     */
    private static enum Rules {
	NONE,
	GROUPS,
	ROWS,
	COLS,
	ALL
    }

    /**
     * Flat list of (element local name, attribute name) pairs; the constructor reads it two
     * entries at a time, so its length must stay even.
     */
    protected static final String[] DEPENDENCIES = {
	"table", "border",
	"table", "frame",
	"table", "rules",

	"thead", "align",
	"thead", "valign",
	"tfoot", "align",
	"tfoot", "valign",
	"tbody", "align",
	"tbody", "valign",

	"tr",    "align",
	"tr",    "valign",

	"td",    "align",
	"td",    "valign",
	"td",    "colspan",
	"td",    "rowspan",
	"th",    "align",
	"th",    "valign",
	"th",    "colspan",
	"th",    "rowspan"
    };

    /**
     * Its index among the document's listeners keys the per-element listener data where ColumnView
     * objects for col and colgroup are read.
     */
    private final DocumentView docView;
    private final boolean showGridlines;

    /**
     * Per-cell state set by initRowContainer: the nearest row group or table, whether no row group
     * sibling precedes or follows it, how many rows it covers including rowspan overhang, and the
     * styled cell's row index within it.
     */
    private Element rowContainer;
    private boolean isFirstRowContainer;
    private boolean isLastRowContainer;
    private int rowContainerSize;
    private int cellRowWithinContainer;

    /**
     * Pool of column groups; only the first colGroupCount entries belong to the current table, and
     * the others are spare objects kept for reuse.
     */
    private ColGroup[] colGroups = new ColGroup[0];
    private int colGroupCount;

    /**
     * Pool of column subgroups, handled exactly like colGroups.
     */
    private ColSubgroup[] colSubgroups = new ColSubgroup[0];
    private int colSubgroupCount;

    /**
     * Replays the rows and cells of the container so the column index assigned to each cell
     * accounts for the spans of the cells before it.
     */
    private SpanHelper spanHelper = new SpanHelper();
    private int cellColumn;
    private int columnCount;
    private ColGroup cellColGroup;
    private ColSubgroup cellColSubgroup;

    /**
     * Shared mutable values: the set methods reinitialize these objects and assign the same
     * instance to every spec they fill.
     */
    private StyleValue textAlignValue =
	    StyleValue.createIdentifier(Keyword.LEFT);
    private StyleValue verticalAlignValue =
	    StyleValue.createIdentifier(Keyword.BASELINE);
    private StyleValue rowSpanValue = StyleValue.createNumber(1);
    private StyleValue columnSpanValue = StyleValue.createNumber(1);

    /**
     * One-element out parameter written by getRules; a null element means the table has no border
     * attribute.
     */
    private Boolean[] tableHasBorder = new Boolean[1];
    /**
     * Reused by parseColWidth to carry a column width into the cell's width property.
     */
    private StyleValue widthValue = StyleValue.createDimension(1, "*");

    private static final StyleValue middleValue =
	    StyleValue.createIdentifier(Keyword.MIDDLE);
    private static final StyleValue inheritValue =
	    StyleValue.createIdentifier(Keyword.INHERIT);

    /**
     * Value for a side without a border; with gridlines shown it is the "gridline" identifier
     * instead of none.
     */
    private final StyleValue noneValue;
    private static final StyleValue solidValue =
	    StyleValue.createIdentifier(Keyword.SOLID);

    /**
     * Registers the attribute dependencies with the factory.
     */
    public StyleSpecsImpl(StyledViewFactory factory, boolean showGridlines)
    {
	this(factory, showGridlines, true);
    }

    /**
     * Passing false for addDependencies leaves factory registration to the caller, for example a
     * subclass with its own list.
     */
    protected StyleSpecsImpl(StyledViewFactory factory, boolean showGridlines,
	boolean addDependencies)
    {
	docView = factory.getDocumentView();
	this.showGridlines = showGridlines;

	if (showGridlines) {
	    this.noneValue = StyleValue.createIdentifier("gridline");
	} else {
	    this.noneValue = StyleValue.createIdentifier(Keyword.NONE);
	}

	if (addDependencies) {
	    // Each pair is registered with no namespace on the attribute.
	    for (int i = 0; i < DEPENDENCIES.length; i += 2) {
		factory.addDependency(null,
		    DEPENDENCIES[i], Namespace.NONE, DEPENDENCIES[i+1]);
	    }
	}
    }

    /**
     * Overridable hook used for the table lookups in this class, so a subclass can accept another
     * local name as a table.
     */
    protected boolean isTableName(String localName)
    {
	return "table".equals(localName);
    }

    // ------------------------------------------------------------------------
    // StyleSpecsBase's Methods
    // ------------------------------------------------------------------------

    @Override
    public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
    {
	// Only styleSpecs[0] is written. The method returns 1 for td, th, tr, row group and table
	// elements and 0, with the array untouched, for anything else.
	String localName = element.getLocalName();

	if (localName.equals("td") || localName.equals("th")) {
	    addCellStyle(element, styleSpecs[0]);
	    return 1;
	} else if (localName.equals("tr")) {
	    Element parent = element.getParentElement();
	    String parentLocalName =
		(parent != null) ? parent.getLocalName() : null;

	    // A tr inside a row group inherits vertical-align from the group, which is itself given
	    // middle below; a tr placed directly in the table gets middle on its own, so both cases
	    // default to middle.
	    if ("tbody".equals(parentLocalName) ||
		"thead".equals(parentLocalName) ||
		"tfoot".equals(parentLocalName)) {
		styleSpecs[0].verticalAlign = inheritValue;
	    } else {
		styleSpecs[0].verticalAlign = middleValue;
	    }

	    styleSpecs[0].backgroundColor = inheritValue;

	    return 1;
	} else if (localName.equals("tbody") ||
		   localName.equals("thead") ||
		   localName.equals("tfoot")) {
	    styleSpecs[0].verticalAlign = middleValue;
	    styleSpecs[0].backgroundColor = inheritValue;

	    return 1;
	} else if (isTableName(localName)) {
	    addTableStyle(element, styleSpecs[0]);
	    return 1;
	}

	return 0;
    }

    /**
     * The frame defaults to VOID, becomes BORDER when the border attribute is a positive integer
     * (or not an integer at all), and an explicit, exactly matching frame value overrides both.
     * Example: border="2" frame="above" gives a solid top side only; border="0" frame="box" gives
     * all four sides.
     */
    private void addTableStyle(Element element, StyleSpec styleSpec)
    {
	Frame frame = Frame.VOID;

	// hasBorder returns only null, Boolean.TRUE or Boolean.FALSE, so the identity comparison is
	// enough.
	if (hasBorder(element) == Boolean.TRUE) {
	    frame = Frame.BORDER;
	}

	String attributeValue =
	    element.getAttribute(TableAttributeName.FRAME);
	if (attributeValue != null) {
	    if (attributeValue.equals("hsides"))      frame = Frame.HSIDES;
	    else if (attributeValue.equals("vsides")) frame = Frame.VSIDES;
	    else if (attributeValue.equals("above"))  frame = Frame.ABOVE;
	    else if (attributeValue.equals("below"))  frame = Frame.BELOW;
	    else if (attributeValue.equals("lhs"))    frame = Frame.LHS;
	    else if (attributeValue.equals("rhs"))    frame = Frame.RHS;
	    else if (attributeValue.equals("box"))    frame = Frame.BOX;
	    else if (attributeValue.equals("border")) frame = Frame.BORDER;
	    else if (attributeValue.equals("void"))   frame = Frame.VOID;
	    else {
		// Invalid value. Keep default.
	    }
	}

	// BOX and BORDER draw the same four sides; VOID reaches the default branch and turns every
	// side off.
	switch (frame) {
	case HSIDES:
	    setBorderTop(styleSpec, true);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, true);
	    setBorderLeft(styleSpec, false);
	    break;
	case VSIDES:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, true);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, true);
	    break;
	case ABOVE:
	    setBorderTop(styleSpec, true);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, false);
	    break;
	case BELOW:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, true);
	    setBorderLeft(styleSpec, false);
	    break;
	case LHS:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, true);
	    break;
	case RHS:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, true);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, false);
	    break;
	case BOX:
	case BORDER:
	    setBorderTop(styleSpec, true);
	    setBorderRight(styleSpec, true);
	    setBorderBottom(styleSpec, true);
	    setBorderLeft(styleSpec, true);
	    break;
	default:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, false);
	    break;
	}
    }

    /**
     * Each side setter writes solid when on and otherwise noneValue, which is the gridline
     * identifier when gridlines are shown.
     */
    private void setBorderTop(StyleSpec styleSpec, boolean on)
    {
	if (on) {
	    styleSpec.borderTopStyle = solidValue;
	} else {
	    styleSpec.borderTopStyle = noneValue;
	}
    }

    private void setBorderBottom(StyleSpec styleSpec, boolean on)
    {
	if (on) {
	    styleSpec.borderBottomStyle = solidValue;
	} else {
	    styleSpec.borderBottomStyle = noneValue;
	}
    }

    private void setBorderLeft(StyleSpec styleSpec, boolean on)
    {
	if (on) {
	    styleSpec.borderLeftStyle = solidValue;
	} else {
	    styleSpec.borderLeftStyle = noneValue;
	}
    }

    private void setBorderRight(StyleSpec styleSpec, boolean on)
    {
	if (on) {
	    styleSpec.borderRightStyle = solidValue;
	} else {
	    styleSpec.borderRightStyle = noneValue;
	}
    }

    /**
     * The order matters: initRowContainer sets rowContainer and rowContainerSize, which
     * initColSubgroups and addCell read; initColSubgroups sets cellColumn and cellColGroup, which
     * getColSpan and the border rules read.
     */
    private void addCellStyle(Element element, StyleSpec styleSpec)
    {
	initRowContainer(element);
	// The listener index selects the ColumnView data attached to col and colgroup elements.
	initColSubgroups(
	    element, docView.getDocument().indexOfDocumentListener(docView, true));

	// Text alignment --------

	String value = element.getAttribute(TableAttributeName.ALIGN);

	// If not specified on the cell, inherit align from the enclosing
	// col/colgroup, then from the enclosing tr, tbody, thead or tfoot.

	if (value == null) {
	    // Align precedence: the cell itself, then its col (whose align already falls back to the
	    // colgroup's), then the enclosing tr and row group.
	    if (cellColSubgroup != null) {
		value = cellColSubgroup.align;
	    }

	    if (value == null) {
		Element ancestor = element.getParentElement();
		while (ancestor != null) {
		    String localName = ancestor.getLocalName();
		    // The walk stops at the first ancestor that is not a tr or row group, so a table or
		    // any other wrapper ends the search.
		    if (localName.equals("tr") ||
			localName.equals("tbody") ||
			localName.equals("thead") ||
			localName.equals("tfoot")) {
			value = ancestor.getAttribute(TableAttributeName.ALIGN);
			if (value != null) {
			    break;
			}
		    } else {
			break;
		    }

		    ancestor = ancestor.getParentElement();
		}
	    }
	}

	// Values are trimmed and compared exactly. justify and char fall back to left; any other value
	// leaves textAlign unset but still counts as found, so a th with it is not centered.
	if (value != null) {
	    value = value.trim();

	    if ("left".equals(value) ||
		"justify".equals(value) ||
		"char".equals(value)) {
		setTextAlign(styleSpec, Keyword.LEFT);
	    } else if ("center".equals(value)) {
		setTextAlign(styleSpec, Keyword.CENTER);
	    } else if ("right".equals(value)) {
		setTextAlign(styleSpec, Keyword.RIGHT);
	    }
	}

	// If no alignment was found and this cell is a header cell, use
	// center alignment for horizontal text alignment.

	if (value == null && "th".equals(element.getLocalName())) {
	    setTextAlign(styleSpec, Keyword.CENTER);
	}

	// Vertical alignment --------

	value = element.getAttribute(TableAttributeName.VALIGN);

	// Valign precedence differs from align: the tr and row group ancestors come before the column,
	// and the col's valign is used only when no ancestor specifies one.
	if (value == null) {
	    Element ancestor = element.getParentElement();
	    while (ancestor != null) {
		String localName = ancestor.getLocalName();
		if (localName.equals("tr") ||
		    localName.equals("tbody") ||
		    localName.equals("thead") ||
		    localName.equals("tfoot")) {
		    value = ancestor.getAttribute(TableAttributeName.VALIGN);
		    if (value != null) {
			break;
		    }
		} else {
		    break;
		}

		ancestor = ancestor.getParentElement();
	    }

	    if (value == null) {
		if (cellColSubgroup != null) {
		    value = cellColSubgroup.valign;
		}
	    }
	}

	if (value != null) {
	    value = value.trim();

	    if ("middle".equals(value)) {
		setVerticalAlign(styleSpec, Keyword.MIDDLE);
	    } else if ("top".equals(value)) {
		setVerticalAlign(styleSpec, Keyword.TOP);
	    } else if ("bottom".equals(value)) {
		setVerticalAlign(styleSpec, Keyword.BOTTOM);
	    } else if ("baseline".equals(value)) {
		setVerticalAlign(styleSpec, Keyword.BASELINE);
	    }
	}

	// With no valign anywhere, inherit lets the middle default of the row or row group apply.
	if (value == null) {
	    styleSpec.verticalAlign = inheritValue;
	}

	// Row/Column spans --------

	int rowSpan = getRowSpan(element);
	// A rowspan of 0 stretches the cell to the end of its row container; see getRowSpan.
	setRowSpan(styleSpec, rowSpan);

	int columnSpan = getColSpan(element);
	setColumnSpan(styleSpec, columnSpan);

	// Width --------
	// From the width of the enclosing col/colgroup.

	if (cellColSubgroup != null && cellColSubgroup.width != null) {
	    // Only single-column cells take a column width, because the width of one col says nothing
	    // about a cell spanning several. When parseColWidth rejects the text, width stays unset.
	    if (columnSpan == 1) {
		if (parseColWidth(cellColSubgroup.width, widthValue)) {
		    styleSpec.width = widthValue;
		}
	    }
	}

	// Borders --------

	Rules rules = getRules(element, tableHasBorder);

	// Effective rules: an explicit rules attribute wins; otherwise a bordered table gets ALL and
	// any other table NONE. Example: border="1" alone gives ALL, while border="1" rules="rows"
	// gives ROWS.
	Rules theRules = Rules.NONE;
	if (tableHasBorder[0] == Boolean.TRUE) {
	    theRules = Rules.ALL;
	}
	if (rules != null) {
	    theRules = rules;
	}

        switch (theRules) {
	case GROUPS:
	    // Vertical group rules go on the cell's left side only at the group's first column, and on
	    // its right side when the cell reaches the group's end. Example: group first=2 span=3 and
	    // a cell at column 3 with colspan 2 give 3+2=5 >= 5, so right is on and left is off.
	    if (cellColGroup == null) {
		setBorderLeft(styleSpec, false);
		setBorderRight(styleSpec, false);
	    } else {
		setBorderLeft(styleSpec, cellColumn == cellColGroup.first);
		setBorderRight(styleSpec,
		    (cellColumn + columnSpan) >=
		    (cellColGroup.first + cellColGroup.span));
	    }

	    // Horizontal group rules apply only inside a real row group; rows placed directly in the
	    // table get no top or bottom rule.
	    if (rowContainer != null &&
		!isTableName(rowContainer.getLocalName())) {
		setBorderTop(styleSpec, cellRowWithinContainer == 0);
		setBorderBottom(
		    styleSpec,
		    (cellRowWithinContainer + rowSpan) >= rowContainerSize);
	    } else {
		setBorderTop(styleSpec, false);
		setBorderBottom(styleSpec, false);
	    }
	    break;
	case ROWS:
	    setBorderTop(styleSpec, true);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, true);
	    setBorderLeft(styleSpec, false);
	    break;
	case COLS:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, true);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, true);
	    break;
	case ALL:
	    setBorderTop(styleSpec, true);
	    setBorderRight(styleSpec, true);
	    setBorderBottom(styleSpec, true);
	    setBorderLeft(styleSpec, true);
	    break;
	default:
	    setBorderTop(styleSpec, false);
	    setBorderRight(styleSpec, false);
	    setBorderBottom(styleSpec, false);
	    setBorderLeft(styleSpec, false);
	    break;
	}

	// With an explicit rules value other than none, sides lying on the table's outer edge are
	// turned off: the top of the first container's first row, the bottom of the last container's
	// last row, and the first and last columns. Those edges are left to the frame styled in
	// addTableStyle.
	if (rules != null && rules != Rules.NONE) {
	    if (isFirstRowContainer && cellRowWithinContainer == 0) {
		setBorderTop(styleSpec, false);
	    }
	    if (isLastRowContainer &&
		(cellRowWithinContainer + rowSpan) >= rowContainerSize) {
		setBorderBottom(styleSpec, false);
	    }
	    if (cellColumn == 0) {
		setBorderLeft(styleSpec, false);
	    }
	    // columnCount is measured over the cell's own row container only, not over the whole
	    // table.
	    if (cellColumn + columnSpan >= columnCount) {
		setBorderRight(styleSpec, false);
	    }
	}

	// Background --------
	// From the enclosing col/colgroup.

	if (cellColSubgroup != null && (cellColSubgroup.backgroundColor != null ||
	    cellColSubgroup.backgroundPaint != null)) {
	    // The column's color and paint are copied into new StyleValues; with neither set, the
	    // background is inherited from the row.
	    setBackground(
		styleSpec, cellColSubgroup.backgroundColor, cellColSubgroup.backgroundPaint);
	} else {
	    styleSpec.backgroundColor = inheritValue;
	}
    }

    /**
     * Reinitializes the shared textAlignValue, so every spec that received it shows the most
     * recent keyword.
     */
    private void setTextAlign(StyleSpec styleSpec, StyleValue.Keyword keyword)
    {
	textAlignValue.initIdentifier(keyword);
	styleSpec.textAlign = textAlignValue;
    }

    private void setVerticalAlign(StyleSpec styleSpec, StyleValue.Keyword keyword)
    {
	verticalAlignValue.initIdentifier(keyword);
	styleSpec.verticalAlign = verticalAlignValue;
    }

    /**
     * Mutates the shared rowSpanValue in place, in the same way as the alignment setters.
     */
    private void setRowSpan(StyleSpec styleSpec, int rowSpan)
    {
	rowSpanValue.number = rowSpan;
	styleSpec.rowSpan = rowSpanValue;
    }

    private void setColumnSpan(StyleSpec styleSpec, int columnSpan)
    {
	columnSpanValue.number = columnSpan;
	styleSpec.columnSpan = columnSpanValue;
    }

    /**
     * Color and paint are applied independently, and each gets freshly created StyleValues. Any
     * paint that is not a BackgroundImage must be a BackgroundGradient, since it is cast without a
     * check.
     */
    private static final void setBackground(
	StyleSpec styleSpec, Color color, BackgroundPaint paint)
    {
	if (color != null) {
	    styleSpec.backgroundColor = StyleValue.createColor(color);
	}

	if (paint != null) {
	    if (paint instanceof BackgroundImage) {
		BackgroundImage image = (BackgroundImage) paint;

		if (image.imageSpec != null) {
		    styleSpec.backgroundImage =
			StyleValue.createURI(image.imageSpec);
		}

		// Each axis is a percentage or a plain number according to its own flag, so the two axes
		// may mix units.
		StyleValue value0 = (image.xPercent)
		    ? StyleValue.createPercentage(image.xPos)
		    : StyleValue.createNumber(image.xPos);

		StyleValue value1 = (image.yPercent)
		    ? StyleValue.createPercentage(image.yPos)
		    : StyleValue.createNumber(image.yPos);

		styleSpec.backgroundPosition =
		    StyleValue.createList(new StyleValue[] { value0, value1 });

		StyleValue repeatValue;

		// Any repeat mode other than X, Y or XY maps to no-repeat.
		switch (image.repeat) {
		case X:
		    repeatValue =
			StyleValue.createIdentifier(Keyword.REPEAT_X);
		    break;
		case Y:
		    repeatValue =
			StyleValue.createIdentifier(Keyword.REPEAT_Y);
		    break;
		case XY:
		    repeatValue =
			StyleValue.createIdentifier(Keyword.REPEAT);
		    break;
		default:
		    repeatValue =
			StyleValue.createIdentifier(Keyword.NO_REPEAT);
		    break;
		}

		styleSpec.backgroundRepeat = repeatValue;
	    } else {
		BackgroundGradient gradient = (BackgroundGradient) paint;
		styleSpec.backgroundImage = gradient.toStyleValue();
	    }
	}
    }

    /**
     * Resets the row state and then climbs from the cell to the nearest row group or table.
     * Ancestors of other kinds, such as the tr, are passed over. When the table is reached first,
     * the rows sit directly in it, so the first/last tests look at the siblings of the cell's
     * parent instead.
     */
    private void initRowContainer(Element element)
    {
	rowContainer = null;
	isLastRowContainer = false;
	isFirstRowContainer = false;
	rowContainerSize = 0;
	cellRowWithinContainer = 0;

	Element parent = element.getParentElement();

	// Do not forget that the <tbody> element is optional or that another
	// table, say, a nested table, may start here.

	Element ancestor = parent;
	while (ancestor != null) {
	    String localName = ancestor.getLocalName();
	    if (localName.equals("tbody") ||
		localName.equals("thead") ||
		localName.equals("tfoot")) {
		rowContainer = ancestor;
		isFirstRowContainer = getPreviousTableBody(ancestor) == null;
		isLastRowContainer = getNextTableBody(ancestor) == null;
		break;
	    } else if (isTableName(localName)) {
		rowContainer = ancestor;
		isFirstRowContainer = getPreviousTableBody(parent) == null;
		isLastRowContainer = getNextTableBody(parent) == null;
		break;
	    }

	    ancestor = ancestor.getParentElement();
	}

	if (rowContainer == null) {
	    return;
	}

	int row = 0;

	// Only tr children advance the row counter. rowContainerSize becomes the largest row+rowspan;
	// for example three rows whose first cell has rowspan 4 give a size of 4.
	Node node = rowContainer.getFirstChild();
	while (node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element rowElement = (Element) node;

		if (rowElement.getLocalName().equals("tr")) {
		    Node childNode = rowElement.getFirstChild();
		    while (childNode != null) {
			if (childNode.getType() == Node.Type.ELEMENT) {
			    Element cell = (Element) childNode;
			    String localName = cell.getLocalName();

			    if (localName.equals("td") ||
				localName.equals("th")) {
				if (cell == element) {
				    cellRowWithinContainer = row;
				}

				// A minimum of 1 makes a rowspan of 0 count as a single row here, since the real
				// extent of such a span depends on the size being computed.
				int rowSpan = getIntAttribute(cell,
				    TableAttributeName.ROWSPAN, 1, 1);
				if ((row + rowSpan) > rowContainerSize) {
				    rowContainerSize = row + rowSpan;
				}
			    }
			}

			childNode = childNode.getNextSibling();
		    }

		    row++;
		}
	    }

	    node = node.getNextSibling();
	}
    }

    /**
     * Scans the earlier siblings, skipping text and non-row-group elements, and returns the
     * nearest thead, tbody or tfoot, or null when there is none.
     */
    private static Element getPreviousTableBody(Element element)
    {
	Node node = element.getPreviousSibling();

	while (node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		String localName = child.getLocalName();
		if (localName.equals("tbody") ||
		    localName.equals("thead") ||
		    localName.equals("tfoot")) {
		    return child;
		}
	    }

	    node = node.getPreviousSibling();
	}

	return null;
    }

    /**
     * The forward counterpart of getPreviousTableBody.
     */
    private static Element getNextTableBody(Element element)
    {
	Node node = element.getNextSibling();

	while (node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		String localName = child.getLocalName();
		if (localName.equals("tbody") ||
		    localName.equals("thead") ||
		    localName.equals("tfoot")) {
		    return child;
		}
	    }

	    node = node.getNextSibling();
	}

	return null;
    }

    /**
     * Compiles the table's column groups, then replays every cell of the row container through
     * spanHelper to learn the styled cell's starting column and the container's widest extent.
     * Finally it picks the first group and the first subgroup covering that column.
     */
    private void initColSubgroups(Element element, int listenerIndex)
    {
	compileColSubgroups(element, listenerIndex);

	cellColumn = 0;
	columnCount = 0;
	cellColGroup = null;
	cellColSubgroup = null;

	// The <tbody> element is optional and another table -- a nested
	// table -- may be starting here.

	if (rowContainer == null) {
	    // Without a container the cell is treated as column 0, with no column group and no column
	    // count.
	    return;
	}

	spanHelper.reset();

	Node node = rowContainer.getFirstChild();
	while (node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element rowElement = (Element) node;

		if (rowElement.getLocalName().equals("tr")) {
		    // Each tr starts a new row in spanHelper before its cells are added, so addCell sees
		    // the correct current row.
		    spanHelper.addRow();

		    Node childNode = rowElement.getFirstChild();
		    while (childNode != null) {
			if (childNode.getType() == Node.Type.ELEMENT) {
			    Element cell = (Element) childNode;
			    String localName = cell.getLocalName();

			    if (localName.equals("td") ||
				localName.equals("th")) {
				// The next column read before addCell is where this cell starts; the one read
				// after it marks where the cell ends, and the largest such end becomes
				// columnCount.
				int column = spanHelper.getNextColumn();
				if (cell == element) {
				    cellColumn = column;
				}

				addCell(spanHelper, cell);

				column = spanHelper.getNextColumn();
				if (column > columnCount) {
				    columnCount = column;
				}
			    }
			}

			childNode = childNode.getNextSibling();
		    }

		}
	    }

	    node = node.getNextSibling();
	}

	// The first matching group wins if groups overlap.
	for (int i = 0; i < colGroupCount; ++i) {
	    ColGroup colGroup = colGroups[i];
	    if (cellColumn >= colGroup.first &&
		cellColumn < colGroup.first + colGroup.span) {
		cellColGroup = colGroup;
		break;
	    }
	}

	for (int i = 0; i < colSubgroupCount; ++i) {
	    ColSubgroup colSubgroup = colSubgroups[i];
	    if (cellColumn >= colSubgroup.first &&
		cellColumn < colSubgroup.first + colSubgroup.span) {
		cellColSubgroup = colSubgroup;
		break;
	    }
	}
    }

    private void addCell(SpanHelper spanHelper, Element element)
    {
	// A rowspan of 0 reaches the end of the container, counted from the current row
	// getNextRow()-1; for example size 5 at row index 1 gives 4. A result of 0 or less falls back
	// to 1.
	int rowSpan = getIntAttribute(element, TableAttributeName.ROWSPAN, 0, 1);
	if (rowSpan == 0) {
	    rowSpan = rowContainerSize - (spanHelper.getNextRow() - 1);
	    if (rowSpan <= 0) {
		rowSpan = 1;
	    }
	}

	int colSpan = getIntAttribute(element, TableAttributeName.COLSPAN, 0, 1);

	// A colspan of 0 reaches the end of the column group that contains the start column; for
	// example group first=2 span=4 with a cell starting at column 3 gives 3. Outside any group the
	// span is 1.
	if (colSpan == 0) {
	    int column = spanHelper.getNextColumn();

	    // We cannot directly use cellColGroup because the latter is only
	    // set after the loop which calls this method ends.

	    for (int i = 0; i < colGroupCount; ++i) {
		ColGroup colGroup = colGroups[i];
		if (column >= colGroup.first &&
		    column < colGroup.first + colGroup.span) {
		    colSpan = colGroup.span - (column - colGroup.first);
		    break;
		}
	    }

	    if (colSpan <= 0) {
		colSpan = 1;
	    }
	}

	spanHelper.addCell(rowSpan, colSpan);
    }

    // Compiles the ColGroup[] and ColSubgroup[] lists of the innermost
    // enclosing table.

    private void compileColSubgroups(Element element, int listenerIndex)
    {
	// The counts are reset while the pooled objects are kept, so this cell's groups overwrite
	// those of the previous cell.
	colGroupCount = 0;
	colSubgroupCount = 0;

	// Locate the innermost, immediately enclosing <table> element.

	Element table = null;
	// lastChild ends as the table child that contains the cell, so only col and colgroup elements
	// placed before that child are read.
	Element lastChild = null;
	Element parent = element.getParentElement();

	while (parent != null) {
	    if (isTableName(parent.getLocalName())) {
		table = parent;
		break;
	    }

	    lastChild = parent;
	    parent = parent.getParentElement();
	}

	if (table == null) {
	    return;
	}

	int column = 0;
	ColGroup colGroup = null;

	Node node = table.getFirstChild();
	while (node != lastChild && node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		String localName = child.getLocalName();

		// A colgroup also closes any implicit group, so bare col elements that follow start a new
		// one.
		if (localName.equals("colgroup")) {
		    colGroup = addColGroup(column, child, listenerIndex);
		    column = colGroup.first + colGroup.span;

		    colGroup = null;
		} else if (localName.equals("col")) {
		    // Consecutive bare col elements placed directly in the table share one implicit group,
		    // whose span grows by each col's span.
		    if (colGroup == null) {
			colGroup = addColGroup();
			colGroup.first = column;
			colGroup.span = 0;
		    }

		    ColSubgroup colSubgroup =
			addColSubgroup(column, colGroup, child, listenerIndex);
		    column = colSubgroup.first + colSubgroup.span;

		    colGroup.span += colSubgroup.span;
		}
	    }

	    node = node.getNextSibling();
	}
    }

    private ColGroup addColGroup(
	int column, Element element, int listenerIndex)
    {
	// Span defaults to 1, and the width comes from the attribute or else from the ColumnView;
	// colgroup backgrounds come only from the view.
	ColGroup colGroup = addColGroup();
	colGroup.first = column;
	colGroup.span  = getIntAttribute(element, TableAttributeName.SPAN, 1, 1);

	colGroup.width   = element.getAttribute(TableAttributeName.WIDTH);
	if (colGroup.width == null) {
	    colGroup.width = getWidthFromView(element, listenerIndex);
	}

	colGroup.align   = element.getAttribute(TableAttributeName.ALIGN);
	colGroup.valign  = element.getAttribute(TableAttributeName.VALIGN);

	getBackgroundFromView(element, listenerIndex, colGroup);

	// Columns covered by col children replace the colgroup's own span; for example span="5"
	// holding cols of span 1 and 2 yields a span of 3.
	Node node = element.getFirstChild();
	while (node != null) {
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element) node;
		String localName = child.getLocalName();

		if (localName.equals("col")) {
		    ColSubgroup colSubgroup =
			addColSubgroup(column, colGroup, child, listenerIndex);
		    column += colSubgroup.span;
		}
	    }

	    node = node.getNextSibling();
	}

	if (column > colGroup.first) {
	    colGroup.span = column - colGroup.first;
	} else {
	    // No <col> found. The whole <colgroup> element is treated as
	    // one implied <col> element.

	    ColSubgroup colSubgroup = addColSubgroup();
	    colSubgroup.group = colGroup;
	    colSubgroup.first = colGroup.first;
	    colSubgroup.span  = colGroup.span;

	    colSubgroup.width   = colGroup.width;
	    colSubgroup.align   = colGroup.align;
	    colSubgroup.valign  = colGroup.valign;
	    colSubgroup.backgroundColor = colGroup.backgroundColor;
	    colSubgroup.backgroundPaint = colGroup.backgroundPaint;
	}

	return colGroup;
    }

    private ColGroup addColGroup()
    {
	// The pool grows to max(10, 2*count) and fills the new slots with objects, so a later call
	// only clears them; for example 0 grows to 10 and 10 grows to 20.
	if (colGroupCount == colGroups.length) {
	    int newLength = Math.max(10, 2 * colGroupCount);
	    ColGroup[] newColGroups = new ColGroup[newLength];
	    System.arraycopy(colGroups, 0, newColGroups, 0, colGroupCount);

	    for (int i = colGroupCount; i < newLength; ++i) {
		newColGroups[i] = new ColGroup();
	    }

	    colGroups = newColGroups;
	}

	ColGroup colGroup = colGroups[colGroupCount++];
	colGroup.clear();

	return colGroup;
    }

    private ColSubgroup addColSubgroup(
	int column, ColGroup colGroup, Element element, int listenerIndex)
    {
	// Each value falls back to the owning group's; the width goes from the attribute to the view
	// and then to the group.
	ColSubgroup colSubgroup = addColSubgroup();

	assert colGroup != null;
	colSubgroup.group = colGroup;
	colSubgroup.first = column;
	colSubgroup.span = getIntAttribute(element, TableAttributeName.SPAN, 1, 1);

	colSubgroup.width   = element.getAttribute(TableAttributeName.WIDTH);
	if (colSubgroup.width == null) {
	    colSubgroup.width = getWidthFromView(element, listenerIndex);
	    if (colSubgroup.width == null) {
		colSubgroup.width = colGroup.width;
	    }
	}

	colSubgroup.align  = element.getAttribute(TableAttributeName.ALIGN);
	if (colSubgroup.align == null) {
	    colSubgroup.align = colGroup.align;
	}

	colSubgroup.valign = element.getAttribute(TableAttributeName.VALIGN);
	if (colSubgroup.valign == null) {
	    colSubgroup.valign = colGroup.valign;
	}

	getBackgroundFromView(element, listenerIndex, colSubgroup);
	if (colSubgroup.backgroundColor == null) {
	    colSubgroup.backgroundColor = colGroup.backgroundColor;
	}
	if (colSubgroup.backgroundPaint == null) {
	    colSubgroup.backgroundPaint = colGroup.backgroundPaint;
	}

	return colSubgroup;
    }

    private ColSubgroup addColSubgroup()
    {
	// Grows in the same way as the ColGroup pool.
	if (colSubgroupCount == colSubgroups.length) {
	    int newLength = Math.max(10, 2 * colSubgroupCount);
	    ColSubgroup[] newColSubgroups = new ColSubgroup[newLength];
	    System.arraycopy(
		colSubgroups, 0, newColSubgroups, 0, colSubgroupCount);

	    for (int i = colSubgroupCount; i < newLength; ++i) {
		newColSubgroups[i] = new ColSubgroup();
	    }

	    colSubgroups = newColSubgroups;
	}

	ColSubgroup colSubgroup = colSubgroups[colSubgroupCount++];
	colSubgroup.clear();

	return colSubgroup;
    }

    private int getRowSpan(Element element)
    {
	// A rowspan of 0 reaches the end of the container; for example size 4 with the cell at row 1
	// gives 3. A negative value falls back to 1 via the minimum of 0.
	int rowSpan = getIntAttribute(element, TableAttributeName.ROWSPAN, 0, 1);
	if (rowSpan == 0) {
	    rowSpan = rowContainerSize - cellRowWithinContainer;
	    if (rowSpan <= 0) {
		rowSpan = 1;
	    }
	}
	return rowSpan;
    }

    private int getColSpan(Element element)
    {
	// A colspan of 0 reaches the end of cellColGroup; outside a group, or when the result is not
	// positive, the span is 1.
	int colSpan = getIntAttribute(element, TableAttributeName.COLSPAN, 0, 1);

	if (colSpan == 0) {
	    if (cellColGroup == null) {
		colSpan = 1;
	    } else {
		colSpan = cellColGroup.span - (cellColumn - cellColGroup.first);
		if (colSpan <= 0) {
		    colSpan = 1;
		}
	    }
	}

	return colSpan;
    }

    /**
     * Finds the nearest enclosing table, stores its border state into tableHasBorder[0], and
     * returns the rules value, or null when there is no table or the rules attribute is absent or
     * not one of the exact values.
     */
    private Rules getRules(Element element, Boolean[] tableHasBorder)
    {
	// Locate the enclosing <table> element.

	Element table = element.getParentElement();
	while (table != null && !isTableName(table.getLocalName())) {
	    table = table.getParentElement();
	}

	if (table == null) {
	    return null;
	}

	tableHasBorder[0] = hasBorder(table);
	Rules rules = null;

	String attributeValue =
	    table.getAttribute(TableAttributeName.RULES);
	if (attributeValue != null) {
	    if (attributeValue.equals("groups")) {
		rules = Rules.GROUPS;
	    } else if (attributeValue.equals("rows")) {
		rules = Rules.ROWS;
	    } else if (attributeValue.equals("cols")) {
		rules = Rules.COLS;
	    } else if (attributeValue.equals("all")) {
		rules = Rules.ALL;
	    } else if (attributeValue.equals("none")) {
		rules = Rules.NONE;
	    }
	}

	return rules;
    }

    private static final Boolean hasBorder(Element element)
    {
	// Returns null when the attribute is absent. Because parseInt falls back to 1, an unparsable
	// or negative value counts as a border and only 0 gives FALSE; for example border="" gives
	// TRUE.
	Boolean hasBorder = null;

	String attributeValue =
	    element.getAttribute(TableAttributeName.BORDER);
	if (attributeValue != null)  {
	    // A value which is not an integer counts as a border.

	    hasBorder = (parseInt(attributeValue, 0, 1) > 0)
		? Boolean.TRUE
		: Boolean.FALSE;
	}

	return hasBorder;
    }

    private static final int getIntAttribute(
	Element element, Name attributeName, int minValue, int defaultValue)
    {
	// A value below minValue is replaced by defaultValue.
	int value = element.getIntAttribute(attributeName, defaultValue);
	if (value < minValue) {
	    value = defaultValue;
	}

	return value;
    }

    /**
     * The text is trimmed first; a parse failure or a value below minValue both return
     * defaultValue.
     */
    private static final int parseInt(
	String repr, int minValue, int defaultValue)
    {
	try {
	    int value = Integer.parseInt(repr.trim());
	    if (value < minValue) {
		value = defaultValue;
	    }
	    return value;
	} catch (NumberFormatException e) {
	    // NOP
	}

	return defaultValue;
    }

    private static final boolean parseColWidth(String repr, StyleValue value)
    {
	// A trailing % gives a percentage, a trailing * a relative dimension and anything else a pixel
	// length, and only whole numbers parse. Examples: "25%" gives 25%, "3*" gives 3*, "120" gives
	// 120px, while "12.5" or "-4" returns false and leaves value untouched.
	repr = repr.trim();
	double number;

	Type type;
	String dimensionUnit = null;

	if (repr.endsWith("%")) {
	    type = Type.PERCENTAGE;
	    repr = repr.substring(0, repr.length() - 1);
	} else if (repr.endsWith("*")) {
	    dimensionUnit = "*";
	    type = Type.DIMENSION;
	    repr = repr.substring(0, repr.length() - 1);
	} else {
	    type = Type.LENGTH_PX;
	}

	if (type == Type.DIMENSION && repr.length() == 0) {
	    // A lone "*" means "1*".

	    number = 1;
	} else {
	    number = -1;
	    try {
		number = Integer.parseInt(repr);
	    } catch (NumberFormatException e) {
		// NOP
	    }
	    if (number < 0) {
		return false;
	    }
	}

	// Zero is rejected except in the relative form, so "0" returns false but "0*" is accepted.
	if (type != Type.DIMENSION && number == 0) {
	    return false;
	}

	switch (type) {
	case PERCENTAGE:
	    value.initPercentage(number);
	    break;
	case DIMENSION:
	    value.initDimension(number, dimensionUnit);
	    break;
	default:
	    value.initLength(number, type);
	    break;
	}

	return true;
    }

    private static final String getWidthFromView(Element element, int listenerIndex)
    {
	// Turns a positive width spec from the element's ColumnView into text such as "40" or "40%",
	// so it goes through the same parseColWidth path as a width attribute; otherwise it returns
	// null.
	int width = -1;
	boolean isPercent = false;

	Object o = element.getDocumentListenerData(listenerIndex);
	if (o != null && o instanceof ColumnView) {
	    ColumnView columnView = (ColumnView) o;
	    width = columnView.getWidthSpec();
	    isPercent = columnView.isWidthSpecPercent();
	}

	String repr = null;
	if (width > 0) {
	    repr = Integer.toString(width);
	    if (isPercent) {
		repr += "%";
	    }
	}

	return repr;
    }

    private static final void getBackgroundFromView(
	Element element, int listenerIndex, ColGroup colGroup)
    {
	// When the ColumnView has a style, both fields are copied even if null; without a view or
	// style the fields are left unchanged, which keeps their cleared null values.
	Style style = null;

	Object o = element.getDocumentListenerData(listenerIndex);
	if (o != null && o instanceof ColumnView) {
	    ColumnView columnView = (ColumnView) o;
	    style = columnView.getStyle();
	}

	if (style != null) {
	    colGroup.backgroundColor = style.backgroundColor;
	    colGroup.backgroundPaint = style.backgroundPaint;
	}
    }
}
