/*
 * Builds and maintains the gadgets that render a table element: a TableBodyVP grid whose rows and
 * cells come from the element's child views, wrapped in a Division once caption or column views
 * appear. initView fills the grid from the start label, content and end label, then picks
 * viewGadget. addChildViewGadgets and removeChildViewGadgets send caption and column views to the
 * metadata path and all other views to the cell path. The cell path first walks the children with
 * findInRows, findInRow and findInCells to compute a row and column, then builds cells with
 * insertRows, insertRow, insertCells and insertCell. viewGadget is shared state read through
 * getTable, and addMetaInfo and removeMetaInfo swap it between the table and its Division.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Dimension;

/**
 * Table view.
 */
public class TableView extends ContainerView
{
    /**
     * Set by initView either to the table or to the table's only child. addMetaInfo later replaces
     * a TableBodyVP value with the wrapping Division, and removeMetaInfo puts the table back.
     */
    private Gadget viewGadget;
    /**
     * Rows taken by the start label in initView. addCells starts its row search at this value so
     * that those rows are skipped. It stays zero when there is no start label or its display code
     * is not 82 or 85.
     */
    private int startLabelRowCount;
    /**
     * Decides whether addMetaInfo places captions after the table and trailing columns instead of
     * before everything else.
     */
    private boolean bottomCaption;

    /**
     * Construct a TableView.
     */
    public TableView(Element element, Style style)
    {
        super(element, style);

        // The caption side is only known in initView, which may turn this on.
        bottomCaption = false;
    }

    /**
     * Appends rows to a fresh TableBodyVP in a fixed order: start label rows, content rows, then
     * end label rows. It then chooses viewGadget and calls the superclass last. The content of
     * each consumed parameter object is set to null after its rows are built, so the superclass
     * call receives those objects without content.
     */
    public void initView(
        ViewParameters viewParameters,
        ViewParameters startLabelViewParameters, Style startLabelStyle,
        ViewParameters endLabelViewParameters, Style endLabelStyle,
        StyledViewFactory factory)
    {
        // hasContent controls flag bit 1, the table's last constructor argument (3 rather than 1),
        // and whether viewGadget may collapse to a single child.
        boolean hasContent = (viewParameters.content != null);

        if (hasContent) {
            flags |= 1;
        }

        // Display code 79 is recorded as flag bit 2. Nothing else in this class reads that bit.
        if (viewParameters.display == 79) {
            flags |= 2;
        }

        // The table exists before any label or content is converted, because addRows appends into
        // it in call order.
        TableBodyVP table = new TableBodyVP(
            style, this,
            hasContent ? 3 : 1);
        table.setHorizontalCellSpacing(
            viewParameters.borderHorizontalSpacing);
        table.setVerticalCellSpacing(
            viewParameters.borderVerticalSpacing);
        table.setAddingColumnRowLabels(viewParameters.showRowColumnLabels);

        // Only caption side 68 moves captions below the table in addMetaInfo.
        if (viewParameters.captionSide == 68) {
            bottomCaption = true;
        }

        // Reset so the count reflects this call only.
        startLabelRowCount = 0;

        // Only display codes 82 and 85 turn the label into table rows. For any other display, the
        // label content is left untouched and passed on to the superclass.
        if (startLabelViewParameters != null &&
            startLabelViewParameters.content != null) {
            switch (startLabelViewParameters.display) {
            case 82:
            case 85:
                {
                    Gadget startLabel =
                        contentToGadget(
                            startLabelViewParameters.content,
                            startLabelStyle, 2, false,
                            factory);

                    // For example, a label that converts to a TableBody of two rows sets this to
                    // 2, so addCells begins counting at row 2.
                    startLabelRowCount = addRows(startLabel, table, factory);
                    startLabelViewParameters.content = null;
                }

                break;

            default:
                break;
            }
        }

        if (hasContent) {
            Gadget caption =
                contentToGadget(
                    viewParameters.content, style, 3, false,
                    factory);

            addRows(caption, table, factory);
            // Cleared only after the rows exist, so the superclass does not receive this content
            // again.
            viewParameters.content = null;
        }

        // The same display rule as for the start label applies here. These rows follow the content
        // rows. Their count is not kept because no search starts after them.
        if (endLabelViewParameters != null &&
            endLabelViewParameters.content != null) {
            switch (endLabelViewParameters.display) {
            case 82:
            case 85:
                {
                    Gadget endLabel =
                        contentToGadget(
                            endLabelViewParameters.content,
                            endLabelStyle, 4, false,
                            factory);

                    addRows(endLabel, table, factory);
                    endLabelViewParameters.content = null;
                }

                break;

            default:
                break;
            }
        }

        // When content exists and the table ends up with exactly one child gadget, that child is
        // used directly and the table gadget is not.
        if (hasContent && table.getChildCount() == 1) {
            Gadget child = table.getChild(0);

            // The child is cast to StyledElementViewPart only in this branch, so it must implement
            // that interface when the style has a box.
            if (style.hasBox()) {
                // Transfer our box to the child.

                StyledElementViewPart part = (StyledElementViewPart)child;
                // The child's style is copied and the table's box is put into the copy, so the box
                // still shows around the child. The merged style is then shared through the
                // factory.
                Style copy = part.getStyle().copy();
                copy.putBox(style);

                part.setStyle(factory.shareStyle(copy));
            }

            viewGadget = child;
        } else {
            viewGadget = table;
        }

        // Runs only after viewGadget is chosen and the consumed content fields are nulled.
        super.initView(
            viewParameters,
            startLabelViewParameters, startLabelStyle,
            endLabelViewParameters, endLabelStyle,
            factory);
    }

    /**
     * Appends the rows that gadget yields to table and returns how many rows were added. A
     * TableBody has each of its Cell arrays appended in order. Any other gadget becomes one
     * single-cell row, spanning one row and one column, with width specs and start column set to
     * -1. For example, a body of 3 rows returns 3, and a plain gadget returns 1.
     */
    private static final int addRows(
        Gadget gadget, TableBody table, StyledViewFactory factory)
    {
        int rowCount;

        if (gadget instanceof TableBody) {
            TableBody body = (TableBody)gadget;

            rowCount = body.getRowCount();

            for (int i = 0; i < rowCount; ++i) {
                TableBody.Cell[] row = body.getRow(i);
                table.addRow(row);
            }
        } else {
            rowCount = 1;
            TableBody.Cell cell = gadgetToCell(
                gadget, 1, 1, -1, false, -1, -1, factory);
            TableBody.Cell[] row = new TableBody.Cell[] {cell};
            table.addRow(row);
        }

        return rowCount;
    }

    /**
     * Builds a TableBody.Cell holding gadget, with the given spans, width specs and start column.
     * gadget must implement Styleable because it is cast to that type.
     */
    private static final TableBody.Cell gadgetToCell(
        Gadget gadget,
        int columnSpan, int rowSpan,
        int widthSpec1, boolean widthSpec1IsPercent, int widthSpec2,
        int startColumn,
        StyledViewFactory factory)
    {
        TableBody.Cell cell = new TableBody.Cell();

        cell.gadget = gadget;

        cell.columnSpan = columnSpan;
        cell.rowSpan    = rowSpan;

        cell.widthSpec1          = widthSpec1;
        cell.widthSpec1IsPercent = widthSpec1IsPercent;
        cell.widthSpec2          = widthSpec2;

        cell.startColumn = startColumn;

        Styleable styleable = (Styleable)gadget;
        // The style is read before the gadget's own style is replaced below, so the cell keeps the
        // box settings.
        cell.style = styleable.getStyle();

        // The cell keeps the original style; the gadget gets it without box.

        Style copy = cell.style.copy();
        copy.resetBox();

        Style shared = factory.shareStyle(copy);
        // setStyle receives the shared copy produced by the factory, not the copy itself.
        styleable.setStyle(shared);

        return cell;
    }

    /**
     * The result can change after addMetaInfo or removeMetaInfo runs, so callers should not keep
     * it across child changes.
     */
    protected Gadget getViewGadget()
    {
        return viewGadget;
    }

    /**
     * Routes caption, column and column group views to addMetaInfo only when they are direct
     * children of this element. Nested ones, and all other views, are treated as cell content.
     * Returns the container whose children changed.
     */
    public Gadget addChildViewGadgets(NodeView nodeView, int docListenerIndex)
    {
        if ((nodeView instanceof CaptionView ||
             nodeView instanceof ColumnView ||
             nodeView instanceof ColumnGroupView) &&
            nodeView.getModel().getParentElement() == element) {
            return addMetaInfo(nodeView, docListenerIndex);
        } else {
            return addCells(nodeView, docListenerIndex);
        }
    }

    /**
     * Unlike the add path, this does not check the parent. removeMetaInfo itself falls back to
     * removeCells when the gadget is not where addMetaInfo would have put it.
     */
    public Gadget removeChildViewGadgets(
        NodeView nodeView, int docListenerIndex)
    {
        if (nodeView instanceof CaptionView ||
            nodeView instanceof ColumnView ||
            nodeView instanceof ColumnGroupView) {
            return removeMetaInfo(nodeView, docListenerIndex);
        } else {
            return removeCells(nodeView, docListenerIndex);
        }
    }

    /**
     * On the first metadata child, wraps the TableBodyVP in a new Division that takes over its top
     * and bottom margins. In every case it then rebuilds all of the division's children from the
     * element's current child views, in this order: captions (unless placed at the bottom),
     * leading columns in one ColContainer, the table, trailing columns in another ColContainer,
     * then bottom captions. Returns the table's former parent when wrapping (which may be null),
     * otherwise the division.
     */
    private Gadget addMetaInfo(NodeView nodeView, int docListenerIndex)
    {
        GadgetContainer parent;
        GadgetContainer viewGadget2;

        if (viewGadget instanceof TableBodyVP) {
            // We've just discovered the first metadata gadget of this
            // table (caption, columns, or col group).  So we have to
            // transform our viewGadget from a TableBodyVP into a Division.

            TableBodyVP table = (TableBodyVP)viewGadget;

            // Moving the margins onto the division, and zeroing them on the table below, keeps the
            // outer spacing unchanged after wrapping.
            Style style = new Style();
            Style tableStyle = table.getStyle();
            {
                // Transfer table's margins to the division.

                style.marginTop    = tableStyle.marginTop;
                style.marginBottom = tableStyle.marginBottom;
            }

            StyledViewFactory factory = getViewFactory(docListenerIndex);

            {
                // Reset margins of table.

                Style copy = tableStyle.copy();
                copy.marginTop    = 0;
                copy.marginBottom = 0;

                table.setStyle(factory.shareStyle(copy));
            }

            Division division = createDivision(
                factory.shareStyle(style), this, 1);

            // The division takes the table's place in the parent before the table is moved into
            // it. Without a parent, only the wrapping happens.
            parent = table.parent;
            if (parent != null) {
                parent.replaceChild(table, division);
            }
            division.addChild(table);

            // Now we can update the value of viewGadget.
            viewGadget2 = division;
            // From here getTable must search the division's children.
            viewGadget = viewGadget2;
        } else {
            parent = (GadgetContainer)viewGadget;
            viewGadget2 = parent;
        }

        // Each array is sized by the element's child count, which bounds every kind because each
        // child adds at most one entry.
        Gadget[] caption = new Gadget[element.getChildCount()];
        int captionCount = 0;

        Gadget[] headColumn = new Gadget[caption.length];
        int headColumnCount = 0;

        Gadget[] tailColumn = new Gadget[caption.length];
        int tailColumnCount = 0;
        // Columns count as leading until the first child view that is neither a caption nor a
        // column. Captions do not change this flag.
        boolean afterTableBody = false;

        // In the wrapping case the table was already added to the division above, so the search
        // finds it. It is removed and re-added in its proper place below.
        TableBodyVP table = getTable();

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Views are stored per listener index. Children without a view for this index are
            // skipped.
            NodeView childNodeView = (NodeView)
                child.getDocumentListenerData(docListenerIndex);

            if (childNodeView == null) {
                continue;
            }

            if (childNodeView instanceof CaptionView) {
                CaptionView captionView = (CaptionView)childNodeView;
                Gadget captionViewGadget = captionView.getGadget();
                caption[captionCount++] = captionViewGadget;
            } else if (childNodeView instanceof ColumnGroupView ||
                childNodeView instanceof ColumnView) {
                Gadget column = (Gadget)childNodeView;

                if (afterTableBody) {
                    tailColumn[tailColumnCount++] = column;
                } else {
                    headColumn[headColumnCount++] = column;
                }
            } else {
                afterTableBody = true;
            }
        }

        // Start with a clean slate.

        for (int i = viewGadget2.getChildCount() - 1; i >= 0; --i) {
            // Removing from the last index down keeps the remaining indices valid.
            viewGadget2.removeChild(i);
        }

        // Captions at the top.

        {
            if (!bottomCaption) {
                for (int i = 0; i < captionCount; ++i) {
                    viewGadget2.addChild(caption[i]);
                }
            }
        }

        // Columns before the table body.

        if (headColumnCount > 0) {
            // A ColContainer is created only when at least one column exists, so an empty one is
            // never added.
            ColContainer container = new ColContainer();
            for (int i = 0; i < headColumnCount; ++i) {
                container.addChild(headColumn[i]);
            }

            viewGadget2.addChild(container);
        }

        // The table itself.

        viewGadget2.addChild(table);

        // Columns after the table body.

        if (tailColumnCount > 0) {
            ColContainer container = new ColContainer();
            for (int i = 0; i < tailColumnCount; ++i) {
                container.addChild(tailColumn[i]);
            }

            viewGadget2.addChild(container);
        }

        if (bottomCaption) {
            for (int i = 0; i < captionCount; ++i) {
                viewGadget2.addChild(caption[i]);
            }
        }

        // When no wrapping happened, parent is the division itself.
        return parent;
    }

    /**
     * Factory hook used by addMetaInfo, which passes role 1. A subclass can override it to supply
     * a different Division.
     */
    protected Division createDivision(
        Style style, StyledElementView elementView, int role)
    {
        return new DivisionVP(style, elementView, role);
    }

    /**
     * Returns viewGadget when it is the table. Otherwise viewGadget is cast to Division, and the
     * first TableBodyVP child owned by this view is returned, or null if none matches.
     */
    private TableBodyVP getTable()
    {
        TableBodyVP table;

        if (viewGadget instanceof TableBodyVP) {
            table = (TableBodyVP)viewGadget;
        } else {
            Gadget[] child = ((Division)viewGadget).getChildren();

            table = null;

            for (int i = 0; i < child.length; ++i) {
                Gadget gadget = child[i];

                if (gadget instanceof TableBodyVP) {
                    TableBodyVP t = (TableBodyVP)gadget;

                    // The owner check skips TableBodyVP children that belong to other views.
                    if (t.getElementView() == this) {
                        // We found it.
                        table = t;
                        break;
                    }
                }
            }
        }

        return table;
    }

    /**
     * Removes a caption gadget from the division, or a column gadget from its ColContainer
     * (dropping the container once it is empty). When only one child remains, undoes addMetaInfo:
     * margins return to the table, the table replaces the division in its parent, and viewGadget
     * points at the table again. Returns the changed container.
     */
    private Gadget removeMetaInfo(NodeView nodeView, int docListenerIndex)
    {
        // Without a division, no metadata gadget has been placed, so the view can only be holding
        // cells.
        if (!(viewGadget instanceof Division)) {
            // No metadata gadget.
            return removeCells(nodeView, docListenerIndex);
        }

        // There's at least one metadata gadget.

        Division division = (Division)viewGadget;

        if (nodeView instanceof CaptionView) {
            CaptionView captionView = (CaptionView)nodeView;
            Gadget captionViewGadget = captionView.getGadget();
            // A caption whose gadget is not a direct child of the division was placed as cell
            // content, so it is removed that way.
            if (captionViewGadget.parent != viewGadget) {
                return removeCells(nodeView, docListenerIndex);
            }

            division.removeChild(captionViewGadget);
        } else {
            // Remove the ColumnView/ColumnGroupView or their enclosing
            // ColContainer.

            Gadget column = (Gadget)nodeView;
            // A column outside any ColContainer was placed as cell content.
            if (!(column.parent instanceof ColContainer)) {
                return removeCells(nodeView, docListenerIndex);
            }

            ColContainer container = (ColContainer)column.parent;
            container.removeChild(column);
            if (container.getChildCount() == 0) {
                division.removeChild(container);
            }
        }

        // The single remaining child is cast to TableBodyVP, so only the table may be left at this
        // point.
        if (division.getChildCount() == 1) {
            // There are no more metadata gadgets. We must undo what
            // happened in addMetaInfo().

            TableBodyVP table = (TableBodyVP)division.getChild(0);

            Style copy = table.getStyle().copy();

            Style style = division.getStyle();
            {
                // Transfer division's margins to the table.

                copy.marginTop    = style.marginTop;
                copy.marginBottom = style.marginBottom;
            }

            StyledViewFactory factory = getViewFactory(docListenerIndex);
            table.setStyle(factory.shareStyle(copy));

            // Remove the overall division.

            GadgetContainer parent = division.parent;
            // division.parent is used without a null check, so the division must still be attached
            // here.
            parent.replaceChild(division, table);

            // Update the value of viewGadget.
            viewGadget = table;

            return parent;
        } else {
            return division;
        }
    }

    /**
     * Walks this element's non-metadata child views in order, starting the row count at
     * startLabelRowCount, until nodeView is located. A column of -1 means the view spans whole
     * rows, so rows are inserted. Otherwise cells are inserted into the found row at that column.
     * If the view is never found, rowNumber ends after all counted rows and the rows are inserted
     * there. Returns the table.
     */
    private Gadget addCells(NodeView nodeView, int docListenerIndex)
    {
        GadgetListImpl gadgets = new GadgetListImpl();

        // Search starts after the start label rows, if any.

        int rowNumber = startLabelRowCount;
        int columnNumber = -1;

        // Shared output of the find methods: xy[0] holds the row and xy[1] the column.
        int[] xy = new int[2];

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            NodeView childNodeView = (NodeView)
                child.getDocumentListenerData(docListenerIndex);

            if (childNodeView == null ||
                childNodeView instanceof CaptionView ||
                childNodeView instanceof ColumnView ||
                childNodeView instanceof ColumnGroupView) {
                continue;
            }

            // When the view is not found, each call leaves the next free row in xy[0], so counting
            // continues across siblings.
            if (findInRows(nodeView, childNodeView, rowNumber, xy, docListenerIndex, gadgets)) {
                // Found.
                rowNumber    = xy[0];
                columnNumber = xy[1];
                break;
            } else {
                rowNumber = xy[0];
            }
        }

        TableBodyVP table = getTable();

        StyledViewFactory factory = getViewFactory(docListenerIndex);

        if (columnNumber < 0) {
            insertRows(table, rowNumber, nodeView, docListenerIndex, factory, gadgets);
        } else {
            insertCells(table, rowNumber, columnNumber, nodeView, docListenerIndex, factory, gadgets);
        }

        return table;
    }

    // [0]=rowNumber, [1]=columnNumber
    private static boolean findInRows(
        NodeView nodeView, NodeView childNodeView,
        int rowNumber, int[] xy, int docListenerIndex,
        GadgetListImpl gadgets)
    {
        // Reports whether nodeView is childNodeView or lies inside it, and otherwise counts how
        // many rows childNodeView uses. On success xy holds the position. On failure it returns
        // false with the following row in xy[0] and -1 in xy[1]. A direct match means whole rows
        // are inserted, so the column is -1.
        if (childNodeView == nodeView) {
            xy[0] = rowNumber;
            xy[1] = -1;

            return true;
        }

        // A RowView is searched cell by cell. Any other GroupView adds one row per start label
        // gadget, then either one per custom view gadget or the rows of its children, then one per
        // end label gadget. For example, one start label, no custom view and two TableCellView
        // children advance the row by 3.
        if (childNodeView instanceof GroupView) {
            if (childNodeView instanceof RowView) {
                if (findInRow(
                    nodeView, (RowView)childNodeView, rowNumber,
                    xy, docListenerIndex, gadgets)) {
                    // Found.
                    return true;
                } else {
                    // Not found. The next row number is returned in xy[0].
                    rowNumber = xy[0];
                }
            } else {
                GroupView groupView = (GroupView)childNodeView;

                // The gadget list is reused across calls and recursion, so it is cleared before
                // every fill.
                gadgets.removeAll();
                groupView.getStartLabelGadgets(gadgets);
                rowNumber += gadgets.size;

                gadgets.removeAll();
                groupView.getCustomViewGadgets(gadgets);

                if (gadgets.size > 0) {
                    rowNumber += gadgets.size;
                } else {
                    for (Node child =
                             groupView.getElement().getFirstChild(); child != null;
                         child = child.getNextSibling()) {
                        NodeView childNodeView2 = (NodeView)
                            child.getDocumentListenerData(docListenerIndex);

                        if (childNodeView2 != null) {
                            if (findInRows(
                                nodeView, childNodeView2, rowNumber,
                                xy, docListenerIndex, gadgets)) {
                                // Found.
                                return true;
                            } else {
                                rowNumber = xy[0];
                            }
                        }
                    }
                }

                gadgets.removeAll();
                groupView.getEndLabelGadgets(gadgets);
                rowNumber += gadgets.size;
            }
        } else if (childNodeView instanceof TableCellView) {
            // A TableCellView outside a row takes a row of its own, as in insertRows.
            ++rowNumber;
        } else {
            // Any other gadget.
            gadgets.removeAll();
            // Takes one row per gadget, matching the other-view branch of insertRows.
            childNodeView.getGadgets(gadgets, docListenerIndex);
            rowNumber += gadgets.size;
        }

        xy[0] = rowNumber;
        xy[1] = -1;

        return false;
    }

    /**
     * Used by findInCells to advance the column for views that are neither groups nor table cells.
     * Only the first entry's type is tested. Two gadgets whose first is a ParagraphText count as
     * 1, while two gadgets starting with another type count as 2, and a single gadget counts as 1.
     */
    private static final int gadgetCount(GadgetListImpl gadgets)
    {
        int count;
    
        // Several ParagraphText gadgets are wrapped into one cell by insertCell, so they count as
        // one column. For example, three paragraph texts count as 1.
        if (gadgets.size > 1 && gadgets.list[0] instanceof ParagraphText) {
            // Several paragraph text gadgets count as a single one.
            count = 1;
        } else {
            count = gadgets.size;
        }

        return count;
    }

    // [0]=rowNumber, [1]=columnNumber
    private static boolean findInRow(
        NodeView nodeView, RowView rowView, int rowNumber, int[] xy, int docListenerIndex,
        GadgetListImpl gadgets)
    {
        // Searches one RowView for nodeView, starting at column 1 if the row has a start label and
        // at 0 otherwise. A custom view gadget takes one column and hides the children; otherwise
        // each child is searched with findInCells. A match at a column above 0 returns at once. A
        // match at column 0 is only remembered while counting goes on.
        if (rowView == nodeView) {
            xy[0] = rowNumber;
            xy[1] = -1;

            return true;
        }

        boolean found = false;
        int columnNumber = rowView.getStartLabelGadget() == null ? 0 : 1;

        if (rowView.getCustomViewGadget() != null) {
            ++columnNumber;
        } else {
            for (Node child = rowView.getElement().getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                NodeView childNodeView = (NodeView)
                    child.getDocumentListenerData(docListenerIndex);

                if (childNodeView == null) {
                    continue;
                }

                if (findInCells(
                    nodeView, childNodeView, rowNumber, columnNumber,
                    xy, docListenerIndex, gadgets)) {
                    // A match at column 0 is deferred: the final result depends on whether the row
                    // has other columns.
                    if (columnNumber > 0) {
                        return true;
                    } else {
                        found = true;
                    }
                }

                // xy[1] holds the next column after this child, both on a match and when there is
                // none.
                columnNumber= xy[1];
            }
        }

        if (rowView.getEndLabelGadget() != null) {
            ++columnNumber;
        }

        // A deferred match reports column 0 when any column was counted. Otherwise it reports -1,
        // so addCells inserts a new row.
        if (found) {
            xy[0] = rowNumber;
            xy[1] = columnNumber > 0 ? 0 : -1;

            return true;
        } else {
            // A row that counted no columns uses no row number. For example, a row with a start
            // label and two cells counts 3 columns and moves the row from r to r+1.
            xy[0] = columnNumber > 0 ? (rowNumber + 1) : rowNumber;
            xy[1] = -1;

            return false;
        }
    }

    // [0]=rowNumber, [1]=columnNumber
    private static boolean findInCells(
        NodeView nodeView, NodeView childNodeView,
        int rowNumber, int columnNumber, int[] xy, int docListenerIndex,
        GadgetListImpl gadgets)
    {
        // The column-wise counterpart of findInRows. Group start labels, custom view gadgets or
        // children, and end labels each advance the column, a TableCellView takes one column, and
        // other views advance by gadgetCount. For example, starting at column 0, a group with one
        // start label and a TableCellView child placed before nodeView yields column 2.
        if (childNodeView == nodeView) {
            xy[0] = rowNumber;
            xy[1] = columnNumber;

            return true;
        }

        if (childNodeView instanceof GroupView) {
            GroupView groupView = (GroupView)childNodeView;
    
            gadgets.removeAll();
            groupView.getStartLabelGadgets(gadgets);
            columnNumber += gadgets.size;
    
            gadgets.removeAll();
            groupView.getCustomViewGadgets(gadgets);
            if (gadgets.size > 0) {
                columnNumber += gadgets.size;
            } else {
                for (Node child = groupView.getElement().getFirstChild(); child != null;
                     child = child.getNextSibling()) {
                    NodeView childNodeView2 = (NodeView)
                        child.getDocumentListenerData(docListenerIndex);
    
                    if (childNodeView2 != null) {
                        if (findInCells(
                            nodeView, childNodeView2, rowNumber, columnNumber,
                            xy, docListenerIndex, gadgets)) {
                            // Found.
                            return true;
                        } else {
                            columnNumber = xy[1];
                        }
                    }
                }
            }
    
            gadgets.removeAll();
            groupView.getEndLabelGadgets(gadgets);
            columnNumber += gadgets.size;
        } else if (childNodeView instanceof TableCellView) {
            ++columnNumber;
        } else {
            // Any other gadget.
            gadgets.removeAll();
            childNodeView.getGadgets(gadgets, docListenerIndex);
            columnNumber += gadgetCount(gadgets);
        }

        xy[0] = rowNumber;
        xy[1] = columnNumber;

        return false;
    }

    private static int insertRows(
        TableBodyVP table, int rowNumber, NodeView nodeView, int docListenerIndex,
        StyledViewFactory factory,
        GadgetListImpl gadgets)
    {
        // Inserts nodeView's gadgets as new rows starting at rowNumber and returns the row after
        // the last one inserted. The branches mirror findInRows so that counted and inserted
        // positions agree.
        if (nodeView instanceof GroupView) {
            if (nodeView instanceof RowView) {
                // nodeView is the row to insert.
                insertRow(table, rowNumber, (RowView)nodeView, docListenerIndex, factory, gadgets);
                ++rowNumber;
            } else {
                // Each label or custom view gadget of the group gets
                // a row of its own.

                GroupView groupView = (GroupView)nodeView;

                gadgets.removeAll();
                groupView.getStartLabelGadgets(gadgets);
                // Each label gadget gets a row of its own, holding a single cell at column 0.
                for (int i = 0; i < gadgets.size; ++i) {
                    table.insertRow(rowNumber);
                    insertCell(table, rowNumber, 0, gadgets.list[i], factory);
                    ++rowNumber;
                }

                gadgets.removeAll();
                groupView.getCustomViewGadgets(gadgets);

                if (gadgets.size > 0) {
                    for (int i = 0; i < gadgets.size; ++i) {
                        table.insertRow(rowNumber);
                        insertCell(table, rowNumber, 0, gadgets.list[i], factory);
                        ++rowNumber;
                    }
                } else {
                    for (Node child =
                             groupView.getElement().getFirstChild(); child != null;
                         child = child.getNextSibling()) {
                        NodeView childNodeView = (NodeView)
                            child.getDocumentListenerData(docListenerIndex);

                        if (childNodeView != null) {
                            // Recursion reuses the gadgets list, which is why the end label list
                            // is filled again afterwards.
                            rowNumber = insertRows(
                                table, rowNumber, childNodeView, docListenerIndex,
                                factory, gadgets);
                        }
                    }
                }

                gadgets.removeAll();
                groupView.getEndLabelGadgets(gadgets);
                for (int i = 0; i < gadgets.size; ++i) {
                    table.insertRow(rowNumber);
                    insertCell(table, rowNumber, 0, gadgets.list[i], factory);
                    ++rowNumber;
                }
            }
        } else if (nodeView instanceof TableCellView) {
            // A TableCellView keeps its spans and width specs, through the TableCellView overload
            // of insertCell.
            table.insertRow(rowNumber);
            insertCell(table, rowNumber, 0, (TableCellView)nodeView, factory);
            ++rowNumber;
        } else {
            // Any other gadget.
            gadgets.removeAll();
            nodeView.getGadgets(gadgets, docListenerIndex);

            for (int i = 0; i < gadgets.size; ++i) {
                table.insertRow(rowNumber);
                insertCell(table, rowNumber, 0, gadgets.list[i], factory);
                ++rowNumber;
            }
        }

        return rowNumber;
    }

    private static void insertRow(
        TableBodyVP table, int rowNumber, RowView rowView, int docListenerIndex,
        StyledViewFactory factory,
        GadgetListImpl gadgets)
    {
        // Inserts one empty row, then fills it from left to right: start label, then either the
        // custom view gadget or the children through insertCells, then end label. This follows the
        // column counting in findInRow.
        table.insertRow(rowNumber);
        int columnNumber = 0;

        Gadget startLabelGadget = rowView.getStartLabelGadget();
        if (startLabelGadget != null) {
            insertCell(table, rowNumber, columnNumber, startLabelGadget, factory);
            ++columnNumber;
        }

        Gadget viewGadget = rowView.getCustomViewGadget();
        if (viewGadget == null) {
            for (Node child = rowView.getElement().getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                NodeView childNodeView = (NodeView)
                    child.getDocumentListenerData(docListenerIndex);

                if (childNodeView != null) {
                    columnNumber = insertCells(
                        table, rowNumber, columnNumber, childNodeView, docListenerIndex,
                        factory, gadgets);
                }
            }
        } else {
            insertCell(table, rowNumber, columnNumber, viewGadget, factory);
            ++columnNumber;
        }

        Gadget endLabelGadget = rowView.getEndLabelGadget();
        if (endLabelGadget != null) {
            insertCell(table, rowNumber, columnNumber, endLabelGadget, factory);
            ++columnNumber;
        }
    }

    private static int insertCells(
        TableBodyVP table, int rowNumber, int columnNumber, NodeView nodeView,
        int docListenerIndex, StyledViewFactory factory,
        GadgetListImpl gadgets)
    {
        // Inserts nodeView's gadgets into row rowNumber starting at columnNumber and returns the
        // next free column. Groups expand into their labels, custom view gadgets or children,
        // recursively.
        if (nodeView instanceof GroupView) {
            GroupView groupView = (GroupView)nodeView;

            gadgets.removeAll();
            groupView.getStartLabelGadgets(gadgets);
            for (int i = 0; i < gadgets.size; ++i) {
                insertCell(table, rowNumber, columnNumber, gadgets.list[i], factory);
                ++columnNumber;
            }

            gadgets.removeAll();
            groupView.getCustomViewGadgets(gadgets);
            if (gadgets.size > 0) {
                for (int i = 0; i < gadgets.size; ++i) {
                    insertCell(table, rowNumber, columnNumber, gadgets.list[i], factory);
                    ++columnNumber;
                }
            } else {
                for (Node child = groupView.getElement().getFirstChild(); child != null;
                     child = child.getNextSibling()) {
                    NodeView childNodeView = (NodeView)
                        child.getDocumentListenerData(docListenerIndex);

                    if (childNodeView != null) {
                        columnNumber = insertCells(
                            table, rowNumber, columnNumber, childNodeView, docListenerIndex,
                            factory, gadgets);
                    }
                }
            }

            gadgets.removeAll();
            groupView.getEndLabelGadgets(gadgets);
            for (int i = 0; i < gadgets.size; ++i) {
                insertCell(table, rowNumber, columnNumber, gadgets.list[i], factory);
                ++columnNumber;
            }
        } else if (nodeView instanceof TableCellView) {
            insertCell(table, rowNumber, columnNumber, (TableCellView)nodeView, factory);
            ++columnNumber;
        } else {
            // Any other gadget.
            gadgets.removeAll();
            nodeView.getGadgets(gadgets, docListenerIndex);

            // Each gadget here takes its own column.
            for (int i = 0; i < gadgets.size; ++i) {
                // Add entry at proper column number.
                insertCell(table, rowNumber, columnNumber, gadgets.list[i], factory);
                ++columnNumber;
            }
        }

        return columnNumber;
    }

    private static void insertCell(
        TableBodyVP table, int rowNumber, int columnNumber, TableCellView cellView,
        StyledViewFactory factory)
    {
        // The cell takes its spans, width specs and start column from the cell view instead of the
        // 1x1 defaults.
        table.insertCell(
            rowNumber, columnNumber,
            gadgetToCell(
                cellView.getGadget(),
                cellView.getColumnSpan(),
                cellView.getRowSpan(),
                cellView.getWidthSpec1(),
                cellView.isWidthSpec1Percent(),
                cellView.getWidthSpec2(),
                cellView.getStartColumn(),
                factory));
    }

    private static void insertCell(
        TableBodyVP table, int rowNumber, int columnNumber, Gadget viewGadget,
        StyledViewFactory factory)
    {
        // A bare ParagraphText is wrapped in a new ParagraphVP that uses the default box style and
        // is owned by the table's styled element view. The wrapper, not the text, becomes the cell
        // gadget.
        if (viewGadget instanceof ParagraphText) {
            // Wrap paragraph text inside a ParagraphVP.

            ParagraphVP paragraph = new ParagraphVP(
                Box.DEFAULT_STYLE, table.getStyledElementView(), 1);
            paragraph.addChild(viewGadget);

            viewGadget = paragraph;
        }

        // Plain gadgets become 1x1 cells with width specs and start column set to -1.
        table.insertCell(
            rowNumber, columnNumber,
            gadgetToCell(viewGadget, 1, 1, -1, false, -1, -1, factory));
    }

    /**
     * Detaches each gadget of nodeView from its parent, then drops cells and rows left empty. Each
     * gadget must have a parent, because parent is used without a check. Returns the table.
     */
    private Gadget removeCells(NodeView nodeView, int docListenerIndex)
    {
        GadgetListImpl gadgets = new GadgetListImpl();
        nodeView.getGadgets(gadgets, docListenerIndex);

        for (int i = 0; i < gadgets.size; ++i) {
            Gadget gadget = gadgets.list[i];
            gadget.parent.removeChild(gadget);
        }

        TableBodyVP table = getTable();
        sweepEmptyRows(table);

        return table;
    }

    /**
     * Removes cells whose gadget is a container owned by this view and left with no children, for
     * example one whose only child removeCells just detached. Rows left with no cells are removed
     * too. Iteration goes from the last row and last cell downwards, so removals do not shift
     * entries not yet visited.
     */
    private void sweepEmptyRows(TableBodyVP table)
    {
        for (int i = table.getRowCount() - 1; i >= 0; --i) {
            TableBody.Cell[]  row = table.getRow(i);

            for (int j = row.length - 1; j >= 0; --j) {
                Gadget gadget = row[j].gadget;

                if (gadget instanceof StyledElementViewPart &&
                    ((StyledElementViewPart)gadget).getElementView() == this) {
                    // Empty container belonging to this view.

                    if (gadget instanceof GadgetContainer &&
                        ((GadgetContainer)gadget).getChildCount() == 0) {
                        table.removeCell(i, j);
                    }
                }
            }

            // Runs for every row, so a row that had no cells before the sweep is removed as well.
            if (table.getCellCount(i) == 0) {
                table.removeRow(i);
            }
        }
    }

    /**
     * Holds the column and column group gadgets that addMetaInfo places before or after the table.
     * Its style is fixed at Box.DEFAULT_STYLE, and it reports this TableView as its view and
     * element view, with role 1.
     */
    private class ColContainer extends GadgetContainer implements StyledElementViewPart
    {
        /**
         * The argument is ignored, so getStyle keeps returning the default style.
         */
        public void setStyle(Style style)
        {
        }

        public Style getStyle()
        {
            return Box.DEFAULT_STYLE;
        }

        /**
         * Places the children left to right on a single line, each at the running width with a gap
         * of one unit after it, and makes the height that of the tallest child. For example, child
         * widths 3 and 5 give x positions 0 and 4 and a total width of 10.
         */
        public void layout(int widthSpec, int heightSpec, boolean tree)
        {
            width = 0;
            height = 0;

            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];

                // Children are laid out again, with specs 1 and -1, only when tree is set.
                // Otherwise their current sizes are used as they are.
                if (tree) {
                    child.layout(1, -1, true);
                }

                child.x = width;
                child.y = 0;

                width += child.width + 1;

                if (child.height > height) {
                    height = child.height;
                }
            }

            // An empty container still measures 1x1, so it never has zero size.
            if (width == 0) {
                width = 1;
            }

            if (height == 0) {
                height = 1;
            }
        }

        /**
         * Every child gets the same constraints, matching the specs passed to child.layout above.
         */
        public void getSizeConstraints(Gadget child, Dimension dim)
        {
            dim.width = 1;
            dim.height = -1;
        }

        public NodeView getView()
        {
            return TableView.this;
        }

        public ElementView getElementView()
        {
            return TableView.this;
        }

        public StyledElementView getStyledElementView()
        {
            return TableView.this;
        }

        public int getRole()
        {
            return 1;
        }

        public void detachingViewFromModel(Document doc, int docListenerIndex)
        {
        }
    }
}
