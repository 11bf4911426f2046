/*
 * Computes the styles of CALS table parts for a styled view. findStyleSpec picks tgroup, entry or
 * entrytbl by local name and fills the first StyleSpec with borders, alignment, spans, start
 * column and width. A tgroup gets frame borders from its table's frame attribute. A cell first
 * gets span and column data from rowGroupInfo.compute into cellInfo, then resolves align, valign,
 * colsep and rowsep outward through spanspec, colspec, tgroup and table. Every value placed in a
 * spec is an instance held in this object's fields and changed in place on later calls, so a
 * filled spec shows only the latest value set for each property.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
import com.obdelio.xmledit.stylesheet.StyleValue.Type;

import java.awt.Color;

/**
 * Supplies DocBook (CALS) table styles for entry, entrytbl and tgroup
 * (com.obdelio.xmleditext.docbook.StyleSpecsImpl adds the HTML-style tables
 * found inside DocBook).
 */
public class StyleSpecsImpl extends StyleSpecsBase
	implements TableAttributeName {
	/**
	 * Codes for the table's frame attribute, used only to pick a case in addTableGroupStyle.
	 */
	private static final int FRAME_NONE   = 0;
	private static final int FRAME_ALL    = 1;
	private static final int FRAME_SIDES  = 2;
	private static final int FRAME_TOP    = 3;
	private static final int FRAME_BOTTOM = 4;
	private static final int FRAME_TOPBOT = 5;

	// Pairs of element name, attribute name: a change of the attribute
	// requires the element to be restyled.
	private static final String[] DEPENDENCIES = {		
		"table",		"frame",
		"table",		"rowsep",
		"table",		"colsep",
		"informaltable",	"frame",
		"informaltable",	"rowsep",
		"informaltable",	"colsep",
		"tgroup",	"rowsep",
		"tgroup",	"colsep",
		"tgroup",	"align",
		"tgroup",	"cols",
		"thead",	"valign",
		"tfoot",	"valign",
		"tbody",	"valign",

		"row",		"valign",
		"row",		"rowsep",
		
		"entry",	"rowsep",
		"entry",	"colsep",
		"entry",	"valign",
		"entry",	"align",
		"entry",	"spanname",
		"entry",	"namest",
		"entry",	"nameend",
		"entry",	"colname",
		"entry",	"morerows",

		"entrytbl",	"rowsep",
		"entrytbl",	"colsep",
		"entrytbl",	"align",
		"entrytbl",	"spanname",
		"entrytbl",	"namest",
		"entrytbl",	"nameend",
		"entrytbl",	"colname",
		"entrytbl",	"cols"
	};

	/**
	 * A null borderColor turns off every border color this class sets, for tgroups and for cells.
	 */
	protected Color borderColor;
	protected Color noBorderColor;

	protected StyledViewFactory viewFactory;

	/**
	 * Scratch objects refilled by rowGroupInfo.compute for each cell; they hold only the latest
	 * cell's data.
	 */
	private RowGroupInfo rowGroupInfo = new RowGroupInfo();
	private CellInfo cellInfo = new CellInfo();

	/**
	 * Single mutable values handed to every spec; the setters below change them in place instead
	 * of creating new ones.
	 */
	private StyleValue borderTopColorValue = StyleValue.createColor(null); 
	private StyleValue borderBottomColorValue =
		StyleValue.createColor(null); 
	private StyleValue borderLeftColorValue = StyleValue.createColor(null); 
	private StyleValue borderRightColorValue =
		StyleValue.createColor(null); 

	private StyleValue textAlignValue = StyleValue.createIdentifier(Keyword.LEFT);
	private StyleValue verticalAlignValue = StyleValue.createIdentifier(Keyword.BASELINE);
	private StyleValue rowSpanValue = StyleValue.createNumber(0);
	private StyleValue columnSpanValue = StyleValue.createNumber(0);
	private StyleValue startColumnValue = StyleValue.createNumber(0);
	/**
	 * Output slot for parseColWidth, starting out as 1*.
	 */
	private StyleValue widthValue = StyleValue.createDimension(1, "*");

	// borderColor: color used to draw row/cell borders that are present.
	// Maybe null.
	// noBorderColor: color used to draw row/cell borders that are not present.
	public StyleSpecsImpl(StyledViewFactory viewFactory, 
			      Color borderColor, Color noBorderColor) {
		this.borderColor = borderColor;
		this.noBorderColor = noBorderColor;

		// Steps through DEPENDENCIES two entries at a time, element name then attribute name, so
		// the array must keep an even length; every attribute is registered in no namespace.
		for (int
			i = 0; 
			i < DEPENDENCIES.length;
			i += 2) {
			viewFactory.addDependency(null, 
				DEPENDENCIES[i], 
				Namespace.NONE, 
				DEPENDENCIES[i+1]
				);
		}

		this.viewFactory = viewFactory;
	}

	// Overrides
	// StyleSpecsBase.findStyleSpec(Element,StyleSpec[]).
	public int findStyleSpec(Element element, StyleSpec[] specs) {
		// Only specs[0] is filled: returning 1 tells the caller one spec was set, and 0 means no
		// table style applies, as for row or tbody, or when a helper declines.
		final String localName = element.getLocalName();

		if (localName.equals("entry")) {
			if (addCellStyle(element, false, specs[0])) {
				return 1;
			}
		} else if (localName.equals("entrytbl")) {
			if (addCellStyle(element, true, specs[0])) {
				return 1;
			}
		} else if (localName.equals("tgroup")) {
			if (addTableGroupStyle(element, specs[0])) {
				return 1;
			}
		}

		return 0;
	}

	// <tgroup>s
	// =========

	private boolean addTableGroupStyle(Element element, StyleSpec spec) {
		// A tgroup style carries nothing but border colors, so without a borderColor there is
		// nothing to add.
		if (borderColor == null) {
			return false;
		}

		Element table = element.getParentElement();

		// A parentless tgroup, or one under any element but table or informaltable, gets no frame
		// style.
		if (table == null) {
			return false;
		}

		{
			final String localName = table.getLocalName();

			if (!localName.equals("table") && 
			    !localName.equals("informaltable")) {
				return false;
			}
		}

		// The default frame is "all".
		int frame = FRAME_ALL;

		final String frameValue = table.getAttribute(FRAME);

		if (frameValue != null) {
			if (frameValue.equals("all")) {
				frame = FRAME_ALL;
			} else if (frameValue.equals("none")) {
				frame = FRAME_NONE;
			} else if (frameValue.equals("topbot")) {
				frame = FRAME_TOPBOT;
			} else if (frameValue.equals("sides")) {
				frame = FRAME_SIDES;
			} else if (frameValue.equals("top")) {
				frame = FRAME_TOP;
			} else if (frameValue.equals("bottom")) {
				frame = FRAME_BOTTOM;
			} else {
				// Unknown value: no frame.
				frame = FRAME_NONE;
			}
		}

		switch (frame) {
		case FRAME_NONE:
			setBorderTopColor(spec, noBorderColor);
			setBorderRightColor(spec, noBorderColor);
			setBorderBottomColor(spec, noBorderColor);
			setBorderLeftColor(spec, noBorderColor);
			break;

		// Example: with three tgroups and frame="all", the first gets top, left and right borders,
		// the middle only left and right, and the last bottom, left and right, so the groups stack
		// into one box.
		case FRAME_ALL:
			// Top and bottom borders only on the first and last table
			// groups.
			setBorderTopColor(spec,
				isFirstTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderRightColor(spec, borderColor);
			setBorderBottomColor(spec, 
				isLastTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderLeftColor(spec, borderColor);
			break;		

		case FRAME_SIDES:
			setBorderTopColor(spec, noBorderColor);
			setBorderRightColor(spec, borderColor);
			setBorderBottomColor(spec, noBorderColor);
			setBorderLeftColor(spec, borderColor);
			break;

		case FRAME_TOP:
			setBorderTopColor(spec,
				isFirstTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderRightColor(spec, noBorderColor);
			setBorderBottomColor(spec, noBorderColor);
			setBorderLeftColor(spec, noBorderColor);
			break;

		case FRAME_BOTTOM:
			setBorderTopColor(spec, noBorderColor);
			setBorderRightColor(spec, noBorderColor);
			setBorderBottomColor(spec, 
				isLastTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderLeftColor(spec, noBorderColor);
			break;
		case FRAME_TOPBOT:
			setBorderTopColor(spec, 
				isFirstTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderRightColor(spec, noBorderColor);
			setBorderBottomColor(spec, 
				isLastTableGroup(element) ?
					borderColor : noBorderColor
				);
			setBorderLeftColor(spec, noBorderColor);
			break;
		}

		return true;
	}

	/**
	 * Stores the shared value in the spec, so a spec filled earlier also sees this new color.
	 */
	private void setBorderTopColor(StyleSpec spec, Color borderTopColor) {
		borderTopColorValue.color = borderTopColor;
		spec.borderTopColor = borderTopColorValue;
	}

	private void setBorderBottomColor(StyleSpec spec, 
		Color borderBottomColor) {
		borderBottomColorValue.color = borderBottomColor;
		spec.borderBottomColor = borderBottomColorValue;
	}

	private void setBorderLeftColor(StyleSpec spec, Color borderLeftColor) {
		borderLeftColorValue.color = borderLeftColor;
		spec.borderLeftColor = borderLeftColorValue;
	}

	private void setBorderRightColor(StyleSpec spec, Color borderRightColor) {
		borderRightColorValue.color = borderRightColor;
		spec.borderRightColor = borderRightColorValue;
	}

	/**
	 * Only earlier element siblings named tgroup count; non-element nodes and other elements are
	 * passed over.
	 */
	private static boolean isFirstTableGroup(Element tableGroup) {
		for (Node
			prev = tableGroup.getPreviousSibling(); 
			prev != null;
			prev = prev.getPreviousSibling()) {

			if (prev instanceof Element) {
				if (((Element)prev).getLocalName().equals("tgroup")) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean isLastTableGroup(Element tableGroup) {
		for (Node
			next = tableGroup.getNextSibling(); 
			next != null;
			next = next.getNextSibling()) {

			if (next instanceof Element) {
				if (((Element)next).getLocalName().equals("tgroup")) {
					return false;
				}
			}
		}

		return true;
	}

	// <entry>s and <entrytbl>s
	// ========================

	private boolean addCellStyle(
			Element element, boolean entryTbl, StyleSpec spec) {
		// compute fills cellInfo (spanspec, start colspec, column, spans) and rowGroupInfo (tgroup
		// and row group); if it fails, the cell gets no table style at all.
		if (!rowGroupInfo.compute(element, cellInfo)) {
			return false;
		}

		// Horizontal alignment: cell, then spanspec, then colspec, then
		// tgroup.

		{
			// The first non-null value wins, so an empty align on the cell still blocks the
			// inherited ones; justify and char fall back to left, and any other value leaves
			// textAlign unset.
			String align = element.getAttribute(ALIGN);

			if (align == null) {
				if (cellInfo.spanSpec != null) {
					align = cellInfo.spanSpec.align;
				}

				if (align == null && cellInfo.startColSpec != null) {
					align = cellInfo.startColSpec.align;
				}

				if (align == null && rowGroupInfo.tableGroup != null) {
					align = rowGroupInfo.tableGroup.getAttribute(ALIGN);
				}
			}

			if (align != null) {
				align = align.trim();

				if ("left".equals(align) || "justify".equals(align) || 
				    "char".equals(align)) {
					setTextAlign(spec, Keyword.LEFT);
				} else if ("center".equals(align)) {
					setTextAlign(spec, Keyword.CENTER);
				} else if ("right".equals(align)) {
					setTextAlign(spec, Keyword.RIGHT);
				}
			}
		}

		// Only entry reads valign; an entrytbl never takes it from itself or its rows.
		if (!entryTbl) {
			// Vertical alignment: cell, then enclosing row and row group.
			String valign = element.getAttribute(VALIGN);

			if (valign == null) {
				Element parent = element.getParentElement();

				// Climbs through row, thead, tbody and tfoot, and stops at the first other element
				// such as tgroup or entrytbl, whose valign is never read.
				while (parent != null) {
					final String localName = parent.getLocalName();

					if (!localName.equals("row") &&
					    !localName.equals("tbody") &&
					    !localName.equals("thead") &&
					    !localName.equals("tfoot")) {
						break;
					}

					valign = parent.getAttribute(VALIGN);

					if (valign != null) {
						break;
					}

					parent = parent.getParentElement();
				}
			}

			if (valign != null) {
				valign = valign.trim();

				if ("middle".equals(valign)) {
					setVerticalAlign(spec, Keyword.MIDDLE);
				} else if ("top".equals(valign)) {
					setVerticalAlign(spec, Keyword.TOP);
				} else if ("bottom".equals(valign)) {
					setVerticalAlign(spec, Keyword.BOTTOM);
				}
			}
		}

		// Spans and start column are set on every cell that passed compute, even when no alignment
		// matched.
		setRowSpan(spec, cellInfo.rowSpan);
		setColumnSpan(spec, cellInfo.columnSpan);
		setStartColumn(spec, cellInfo.column);

		// The column width is only applied to cells spanning a single
		// column.
		if (cellInfo.startColSpec != null && 
		    cellInfo.startColSpec.width != null &&
		    cellInfo.columnSpan == 1 &&
		    parseColWidth(cellInfo.startColSpec.width, widthValue)) {

			// parseColWidth writes widthValue only when it returns true, so a bad width leaves
			// spec.width untouched.
			spec.width = widthValue;
		}

		// Border*Color's
		// ----------------
		
		if (borderColor != null) {
			// Only the right and bottom borders of a cell are drawn.
			setBorderTopColor(spec, noBorderColor);
			setBorderLeftColor(spec, noBorderColor);

			// Example: with cols="3", a last cell at column 1 with span 2 gives 1+2 == 3, so it
			// has no right border; column is counted from 0.
			final Color borderRightColor =
				(!spansLastColumn(cellInfo, rowGroupInfo.tableGroup) && 
				 hasColSep(cellInfo, rowGroupInfo.tableGroup)) ?
				borderColor : noBorderColor;
			setBorderRightColor(spec, borderRightColor);

			// The bottom border is drawn unless the cell reaches the last tbody row of the last
			// tgroup, and only when rowsep resolves to 1.
			final Color borderBottomColor =
				(!spansLastRow(cellInfo, rowGroupInfo.tableGroup, 
					rowGroupInfo.rowGroup) &&
				 hasRowSep(cellInfo, rowGroupInfo.tableGroup)) ?
				borderColor : noBorderColor;
			setBorderBottomColor(spec, borderBottomColor);
		}		

		return true;
	}

	private void setTextAlign(StyleSpec spec, Keyword textAlign) {
		textAlignValue.initIdentifier(textAlign);
		spec.textAlign = textAlignValue;
	}

	private void setVerticalAlign(StyleSpec spec, Keyword verticalAlign) {
		verticalAlignValue.initIdentifier(verticalAlign);
		spec.verticalAlign = verticalAlignValue;
	}

	private void setRowSpan(StyleSpec spec, int rowSpan) {
		rowSpanValue.number = rowSpan;
		spec.rowSpan = rowSpanValue;
	}

	private void setColumnSpan(StyleSpec spec, int columnSpan) {
		columnSpanValue.number = columnSpan;
		spec.columnSpan = columnSpanValue;
	}

	private void setStartColumn(StyleSpec spec, int startColumn) {
		startColumnValue.number = startColumn;
		spec.startColumn = startColumnValue;
	}

	// CALS col widths
	// ===============

	// Returns true iff width successfully parsed and stored in value.
	// Accepts e.g. "15pt", "*", "5*", "5*+15pt".
	private static boolean parseColWidth(String input, StyleValue value) {
		String fixed, star;
		int tmp;

		final String width = input.trim();

		// Text before the '+' is the star part and text after it the fixed part: "5*+15pt" splits
		// into "5*" and "15pt", while "15pt+5*" leaves "5*" as the fixed part and is rejected by
		// the check below.
		tmp = width.indexOf('+');

		if (tmp < 0) {
			// Without a '+', a trailing '*' makes the whole value relative; otherwise all of it is
			// a fixed length.
			if (width.endsWith("*")) {
				fixed = null;
				star = width;
			} else {
				fixed = width;
				star = null;
			}
		} else {
			star = width.substring(0, tmp);
			fixed = width.substring(tmp + 1);

			if (fixed.endsWith("*")) {
				return false;
			}
		}

		Type fixedType = null;
		double fixedSize = 0.0;
		String fixedUnit = null;

		if (fixed != null) {
			// Strips the suffixes pt, in, cm, mm and pi; a bare number such as "72" counts as
			// points, and fixedUnit stays null in every case.
			if (fixed.endsWith("pt")) {
				fixedType = Type.LENGTH_PT;
				fixed = fixed.substring(0, fixed.length() - 2);
			} else if (fixed.endsWith("in")) {
				fixedType = Type.LENGTH_IN;
				fixed = fixed.substring(0, fixed.length() - 2);
			} else if (fixed.endsWith("cm")) {
				fixedType = Type.LENGTH_CM;
				fixed = fixed.substring(0, fixed.length() - 2);
			} else if (fixed.endsWith("mm")) {
				fixedType = Type.LENGTH_MM;
				fixed = fixed.substring(0, fixed.length() - 2);
			} else if (fixed.endsWith("pi")) {
				fixedType = Type.LENGTH_PC;
				fixed = fixed.substring(0, fixed.length() - 2);
			} else {
				fixedType = Type.LENGTH_PT;
			}

			// An unparseable number becomes -1, so the single <= 0 check rejects it along with
			// zero and negatives; "" and "abcpt" both end here as false.
			try {
				fixedSize = Double.parseDouble(fixed);
			} catch (NumberFormatException ignored) {
				fixedSize = -1.0;
			}

			if (fixedSize <= 0.0) {
				return false;
			}
		}

		Type relType = null;
		double relative = 0.0;
		String relUnit = "*";

		if (star != null) {
			relType = Type.DIMENSION;

			if (!star.endsWith("*")) {
				return false;
			}

			// A lone "*" means 1*; "2.5*" gives 2.5, while "0*" or "x*" returns false.
			if ("*".equals(star)) {
				relative = 1.0;
			} else {
				star = star.substring(0, star.length() - 1);

				try {
					relative = Double.parseDouble(star);
				} catch (NumberFormatException ignored) {
					relative = -1.0;
				}

				if (relative <= 0) {
					return false;
				}
			}
		}

		// When both parts are present, the result is a two-item LIST, fixed length first:
		// "5*+15pt" yields [15 pt, 5 *].
		if (fixedType != null) {
			if (relType != null) {
				StyleValue row;
				StyleValue column;

				row = StyleValue.createDimension(0, null);
				row.type = fixedType;
				row.number = fixedSize;
				row.string = fixedUnit;

				column = StyleValue.createDimension(0, null);
				column.type = relType;
				column.number = relative;
				column.string = relUnit;

				value.type = Type.LIST;
				value.list = new StyleValue[] {row, column};
			} else {
				value.type = fixedType;
				value.number = fixedSize;
				value.string = fixedUnit;
			}
		} else if (relType != null) {
			value.type = relType;
			value.number = relative;
			value.string = relUnit;
		} else {
			return false;
		}

		return true;
	}

	// Returns true iff the cell described by 'info' spans the rightmost
	// 'tableGroup' column.
	private static boolean spansLastColumn(CellInfo info, Element tableGroup) {
		// A cell followed by another entry or entrytbl in its row can't reach the last column, so
		// this cheaper check comes first.
		if (!isLastCell(info.element)) {
			return false;		
		}

		final int n_cols = (tableGroup == null) ? -1 :
			tableGroup.getIntAttribute(COLS, 1, Integer.MAX_VALUE, -1);
		
		// A null tgroup gives -1, and any result of 0 or less means the column count is unknown,
		// so the cell is not treated as last.
		if (n_cols <= 0) {
			return false;
		}

		return info.column + info.columnSpan == n_cols;
	}

	// Returns true iff no entry or entrytbl follows this cell in its row.
	private static boolean isLastCell(Element cell) {
		for (Node
			next = cell.getNextSibling(); 
			next != null;
			next = next.getNextSibling()) {

			if (next instanceof Element) {
				final String localName = ((Element)next).getLocalName();

				if (localName.equals("entry") ||
				    localName.equals("entrytbl")) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean spansLastRow(CellInfo info, Element tableGroup, 
		Element rowGroup) {
		// Only the tbody of the last tgroup holds the table's last row; rows in thead or tfoot
		// never count as last.
		if (tableGroup == null || !isLastTableGroup(tableGroup)) {
			return false;
		}

		if (rowGroup == null || !rowGroup.getLocalName().equals("tbody")) {
			return false;
		}

		final Element row = info.element.getParentElement();

		if (row == null || !row.getLocalName().equals("row")) {
			return false;
		}

		// rowSpan - 1 is the number of following rows the cell covers.
		return isLastRow(row, info.rowSpan -1);
	}

	private static boolean isLastRow(Element row, int moreRows) {
		for (Node
			next = row.getNextSibling(); 
			next != null;
			next = next.getNextSibling()) {

			if (next instanceof Element &&
			    ((Element)next).getLocalName().equals("row")) {
				// Example: with rowSpan 2, moreRows is 1. If one row follows, it only decrements
				// moreRows and the method returns true. If two rows follow, the second finds 0 and
				// the method returns false.
				if (moreRows == 0) {
					return false;
				}

				--moreRows;
			}
		}

		return true;
	}

	/**
	 * Order: cell, spanspec, start colspec, tgroup, then table; the first attribute present
	 * decides through parseSep even when it is not "1". An entrytbl serving as the tgroup, or a
	 * table, without colsep defaults to true; a tgroup under any other parent gives false.
	 */
	private static boolean hasColSep(CellInfo info, Element tableGroup) {
		String colSep = info.element.getAttribute(COLSEP);

		if (colSep != null) {
			return parseSep(colSep);
		}

		if (info.spanSpec != null) {
			colSep = info.spanSpec.colSep;

			if (colSep != null) {
				return parseSep(colSep);
			}
		}

		if (info.startColSpec != null) {
			colSep = info.startColSpec.colSep;

			if (colSep != null) {
				return parseSep(colSep);
			}
		}

		if (tableGroup != null) {
			colSep = tableGroup.getAttribute(COLSEP);

			if (colSep != null) {
				return parseSep(colSep);
			}

			// Hard-coded default.
			if (tableGroup.getLocalName().equals("entrytbl")) {
				return true;
			}
		}

		final Element table =
			(tableGroup == null) ? null : tableGroup.getParentElement();

		if (table == null) {
			return false;
		}

		final String localName = table.getLocalName();

		if (!localName.equals("table") && 
		    !localName.equals("informaltable")) {
			return false;
		}

		colSep = table.getAttribute(COLSEP);

		if (colSep != null) {
			return parseSep(colSep);
		}

		// Hard-coded default.
		return true;
	}

	/**
	 * Same chain as hasColSep, with the row's rowsep checked right after the cell's own; a cell
	 * whose parent is not a row never gets a bottom separator.
	 */
	private static boolean hasRowSep(CellInfo info, Element tableGroup) {
		String rowSep = info.element.getAttribute(ROWSEP);

		if (rowSep != null) {
			return parseSep(rowSep);
		}

		final Element row = info.element.getParentElement();

		if (row == null || !row.getLocalName().equals("row")) {
			return false;
		}

		rowSep = row.getAttribute(ROWSEP);

		if (rowSep != null) {
			return parseSep(rowSep);
		}

		if (info.spanSpec != null) {
			rowSep = info.spanSpec.rowSep;

			if (rowSep != null) {
				return parseSep(rowSep);
			}
		}

		if (info.startColSpec != null) {
			rowSep = info.startColSpec.rowSep;

			if (rowSep != null) {
				return parseSep(rowSep);
			}
		}

		if (tableGroup != null) {
			rowSep = tableGroup.getAttribute(ROWSEP);

			if (rowSep != null) {
				return parseSep(rowSep);
			}

			// Hard-coded default.
			if (tableGroup.getLocalName().equals("entrytbl")) {
				return true;
			}
		}

		final Element table =
			(tableGroup == null) ? null : tableGroup.getParentElement();

		if (table == null) {
			return false;
		}

		final String localName = table.getLocalName();

		if (!localName.equals("table") && 
		    !localName.equals("informaltable")) {
			return false;
		}

		rowSep = table.getAttribute(ROWSEP);

		if (rowSep != null) {
			return parseSep(rowSep);
		}

		// Hard-coded default.
		return true;
	}

	/**
	 * Only "1", after trimming, means a separator; "0", "yes" or "" all mean none.
	 */
	private static boolean parseSep(String value) {
		return "1".equals(value.trim());
	}
}
