/*
 * Shows one month of a shared Calendar as a grid of days with month and year controls above it,
 * and lets the user change the date. Buttons, popup menu items, key bindings on the table and
 * mouse clicks all turn into action commands that go to actionPerformed or setDay. These change
 * the calendar field and then call refresh, which relabels the month and year buttons, rebuilds
 * the MonthTableModel grid and selects the cell of the current day. After each change focus
 * returns to the table and the registered ChangeListeners are told. The refreshing flag makes
 * actionPerformed ignore commands that arrive while refresh is running.
 */
package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A date picker panel: month and year selectors above a table showing
 * the days of the current month.
 */
public class SetDatePane extends JPanel implements ActionListener
{
    //--------------------------------------------------------------------------
	// Fields 
	//--------------------------------------------------------------------------
    
    protected Calendar calendar;
    /**
     * Gives the locale's month names for the month button and menu, and the short weekday names
     * for the table's column headers.
     */
    protected DateFormatSymbols dateFormatSymbols;
    /**
     * Holds the ChangeListeners that notifyChangeListeners calls after every date change.
     */
    protected EventListenerList listenerList;

    protected JButton previousYearButton;
    protected JButton previousMonthButton;
    
    /**
     * Popup of month names; each item's command is "month_" plus its month index.
     */
    protected JPopupMenu setMonthMenu;
    protected JButton setMonthButton;
    /**
     * Popup of years, built once in the constructor around the year the calendar holds then;
     * refresh and setCalendar do not rebuild it.
     */
    protected JPopupMenu setYearMenu;
    protected JButton setYearButton;
    
    protected JButton nextMonthButton;
    protected JButton nextYearButton;
    
    protected JButton todayButton;
    
    /**
     * Its model is always a MonthTableModel; refresh and setDay cast to that type.
     */
    protected JTable monthTable;
    
    /**
     * True only while refresh runs; actionPerformed returns at once while it is set.
     */
    protected boolean refreshing;

    //--------------------------------------------------------------------------
	// Constructor 
	//--------------------------------------------------------------------------
	
    public SetDatePane()
    {
        // Uses a Calendar for the current time in the default time zone and locale, and the
        // default locale's names.
        this(Calendar.getInstance(), Locale.getDefault());
    }
    
    /**
     * The Calendar passed in is kept, not copied, so navigating in the panel changes the caller's
     * instance.
     */
    public SetDatePane(Calendar calendar, Locale locale)
    {
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        
        this.calendar = calendar;
        dateFormatSymbols = new DateFormatSymbols(locale);
        listenerList = new EventListenerList();
        
        JPanel controlPanel = new JPanel(new GridBagLayout());
        add(controlPanel, BorderLayout.NORTH);
        
        JPanel tablePanel = new JPanel(new BorderLayout(0, 0));
        tablePanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        add(tablePanel, BorderLayout.CENTER);
        
        // Must come after calendar and dateFormatSymbols are assigned, because the MonthTableModel
        // constructor reads both.
        monthTable = createMonthTable();
        JTableHeader tableHeader = monthTable.getTableHeader();
        Font font = tableHeader.getFont();
        tableHeader.setFont(new Font(font.getFamily(), Font.BOLD, font.getSize()));
        // The header is added by hand because the table is not inside a JScrollPane, which would
        // normally show it.
        tablePanel.add(tableHeader, BorderLayout.NORTH);
        tablePanel.add(monthTable, BorderLayout.CENTER);
        
        // One constraints object is reused for every button; gridx goes up by one per button so
        // they form a single row, and insets.left is widened to 8 to set groups apart.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top    = 2;
        constraints.insets.left   = 2;
        constraints.insets.bottom = 2;
        
        // The icon is loaded as a resource next to this class in its package.
        previousYearButton = new JButton(new ImageIcon(SetDatePane.class.getResource("previousYear.png")));
        DialogUtil.setIconic(previousYearButton);
        // The key hint in the tooltip matches the keystroke bound to the same command in
        // createMonthTable.
        previousYearButton.setToolTipText(toolTip(Msg.msg("SDP.previousYear"),
                                                  KeyEvent.VK_LEFT, MODIFIER|InputEvent.SHIFT_MASK));
        previousYearButton.setRolloverEnabled(true);
        previousYearButton.addActionListener(this);
        previousYearButton.setActionCommand("previousYear");
        
        constraints.gridx = 0;
        controlPanel.add(previousYearButton, constraints);
        
        previousMonthButton = new JButton(new ImageIcon(SetDatePane.class.getResource("previousMonth.png")));
        DialogUtil.setIconic(previousMonthButton);
        previousMonthButton.setToolTipText(toolTip(Msg.msg("SDP.previousMonth"),
                                                   KeyEvent.VK_LEFT, MODIFIER));
        previousMonthButton.setRolloverEnabled(true);
        previousMonthButton.addActionListener(this);
        previousMonthButton.setActionCommand("previousMonth");
        
        constraints.gridx++;
        controlPanel.add(previousMonthButton, constraints);
        
        String[] months = dateFormatSymbols.getMonths();
        setMonthMenu = new JPopupMenu();
        
        // getMonths can return a trailing empty name, which is skipped; the index i still equals
        // the Calendar.MONTH value, so "month_" + i maps straight back.
        for (int i = 0; i < months.length; ++i) {
            String month = months[i];
            if (month.length() > 0) {
                JMenuItem item = new JMenuItem(month);
                item.addActionListener(this);
                item.setActionCommand("month_" + i);
                setMonthMenu.add(item);
            }
        }
        // m0 and m1 hold the month here and are reused for the year below.
        int m0 = calendar.get(Calendar.MONTH);
        String m1 = months[m0];
        
        setMonthButton = new JButton(m1, new ImageIcon(SetDatePane.class.getResource("combo.png")));
        setMonthButton.setHorizontalTextPosition(SwingConstants.LEADING);
        setMonthButton.setRolloverEnabled(true);
        // Widens the button to fit the longest month name, so it keeps one size as its label
        // changes.
        setFixedWidth(setMonthButton, months, m0);
        
        setMonthButton.addActionListener(this);
        setMonthButton.setActionCommand("setMonth");
        
        constraints.gridx++;
        constraints.insets.left = 8;
        controlPanel.add(setMonthButton, constraints);
        addPopupMenu(setMonthButton, setMonthMenu);
        
        m0 = calendar.get(Calendar.YEAR);
        setYearMenu = new JPopupMenu();
        
        // Lists 21 years: for a start year Y, from Y-10 to Y+10.
        for (int i = m0 - 10; i <= m0 + 10; i++) {
            JMenuItem item = new JMenuItem(Integer.toString(i));
            item.addActionListener(this);
            item.setActionCommand("year_" + i);
            setYearMenu.add(item);
        }
        
        m1 = Integer.toString(m0);
        setYearButton = new JButton(m1, new ImageIcon(SetDatePane.class.getResource("combo.png")));
        setYearButton.setHorizontalTextPosition(SwingConstants.LEADING);
        // Sized for the wider of the current year and "-99999", so years of up to five digits, or
        // negative ones, fit without resizing.
        setFixedWidth(setYearButton, new String[] { m1, "-99999" }, 0);
        setYearButton.setRolloverEnabled(true);
        
        setYearButton.addActionListener(this);
        setYearButton.setActionCommand("setYear");
        
        constraints.gridx++;
        constraints.insets.left = 2;
        controlPanel.add(setYearButton, constraints);
        addPopupMenu(setYearButton, setYearMenu);
        
        nextMonthButton = new JButton(new ImageIcon(SetDatePane.class.getResource("nextMonth.png")));
        DialogUtil.setIconic(nextMonthButton);
        nextMonthButton.setToolTipText(toolTip(Msg.msg("SDP.nextMonth"),
                                               KeyEvent.VK_RIGHT, MODIFIER));
        nextMonthButton.setRolloverEnabled(true);
        nextMonthButton.addActionListener(this);
        nextMonthButton.setActionCommand("nextMonth");
        
        constraints.gridx++;
        constraints.insets.left = 8;
        controlPanel.add(nextMonthButton, constraints);
        
        nextYearButton = new JButton(new ImageIcon(SetDatePane.class.getResource("nextYear.png")));
        DialogUtil.setIconic(nextYearButton);
        nextYearButton.setToolTipText(toolTip(Msg.msg("SDP.nextYear"),
                                              KeyEvent.VK_RIGHT, MODIFIER|InputEvent.SHIFT_MASK));
        nextYearButton.setRolloverEnabled(true);
        nextYearButton.addActionListener(this);
        nextYearButton.setActionCommand("nextYear");
        
        constraints.gridx++;
        constraints.insets.left = 2;
        controlPanel.add(nextYearButton, constraints);
        
        todayButton = new JButton(new ImageIcon(SetDatePane.class.getResource("today.png")));
        DialogUtil.setIconic(todayButton);
        todayButton.setToolTipText(toolTip(Msg.msg("SDP.today"),
                                           KeyEvent.VK_HOME, 0));
        todayButton.setRolloverEnabled(true);
        todayButton.addActionListener(this);
        todayButton.setActionCommand("today");
        
        constraints.gridx++;
        constraints.insets.left = 8;
        constraints.insets.right = 2;
        controlPanel.add(todayButton, constraints);
        
        // Sets the button labels and selects the current day for the first time.
        refresh();
    }
    
    /**
     * Builds text like "Next month [Ctrl-Right]": the key hint is in brackets, and the modifier
     * text and a dash are left out when modifiers is 0, as in "Today [Home]".
     */
    protected static final String toolTip(String text, int keyCode, int modifiers)
    {
        StringBuilder buffer = new StringBuilder(text);
        buffer.append(" [");
        
        if (modifiers != 0) {
            buffer.append(KeyEvent.getKeyModifiersText(modifiers));
            buffer.append('-');
        }
        
        buffer.append(KeyEvent.getKeyText(keyCode));
        buffer.append(']');
        return buffer.toString();
    }
    
    /**
     * Adds the gap between the widest text and the selected text to the button's preferred width;
     * for example, selected 40 px, widest 70 px and a preferred width of 100 give 130. It also
     * fixes the minimum and maximum sizes so layouts keep that width. If selected is out of range,
     * sw stays 0 and the full widest width is added.
     */
    protected static final void setFixedWidth(JButton button, String[] texts, int selected)
    {
        Dimension size = button.getPreferredSize();
        FontMetrics metrics = button.getFontMetrics(button.getFont());
        
        int sw = 0, mw = 0;
        for (int i = 0; i < texts.length; ++i) {
            int w =  metrics.stringWidth(texts[i]);
            if (i == selected) {
                sw = w;
            }
            if (w > mw) {
                mw = w;
            }
        }
        
        size.width += mw - sw;
        
        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMaximumSize(size);
    }
    
    /**
     * A plain click reaches actionPerformed through the button's command; this listener shows the
     * menu on the platform's popup trigger, which some platforms report on press and others on
     * release, so both are checked.
     */
    protected void addPopupMenu(JButton button, JPopupMenu menu) 
    {
        button.addMouseListener(new MouseAdapter() {
        	
                public void mousePressed(MouseEvent e)
                {
                    showMenu(e);
                }

                public void mouseReleased(MouseEvent e)
                {
                    showMenu(e);
                }
                
                private void showMenu(MouseEvent e)
                {
                    if (e.isPopupTrigger()) {
                        DialogUtil.showMenu(menu, button);
                    }
                }
        });
    }
    
    //--------------------------------------------------------------------------
    /**
     * Month table model.
     */
    protected class MonthTableModel extends AbstractTableModel
    {
        /**
         * Calendar constant of the weekday shown in column 0, taken from the calendar's locale
         * settings.
         */
        public int firstDayOfWeek;
        public String[] columnNames;  // starting with firstDayOfWeek
        
        public int rowCount;
        public int columnCount;
        /**
         * Day of month shown in each cell, including days of the neighbouring months.
         */
        public Integer[][] values;  // day of month
        /**
         * Time in milliseconds of each cell's date, at the time of day the calendar held when the
         * grid was built; setDay reads these.
         */
        public long[][] dates;
        
        /**
         * Grid positions of the displayed month's first and last days; DayRenderer disables cells
         * outside them.
         */
        public int rowOfFirstDay;
        public int columnOfFirstDay;
        public int rowOfLastDay;
        public int columnOfLastDay;
        
        /**
         * Position of the calendar's current day; the pane's refresh selects this cell.
         */
        public int rowOfCurrentDay;
        public int columnOfCurrentDay;
        
        public MonthTableModel()
        {
            // The weekday names are indexed by the Calendar constants 1 to 7, and index 0 is
            // unused; that is why the loop below wraps to SUNDAY.
            String[] shortWeekdays = dateFormatSymbols.getShortWeekdays();
            
            firstDayOfWeek = calendar.getFirstDayOfWeek(); // 1=sunday, 7=saturday
            
            // columnCount = to Calendar.SATURDAY - from Calendar.SUNDAY + 1
            columnCount = (calendar.getMaximum(Calendar.DAY_OF_WEEK)  - 
                           calendar.getMinimum(Calendar.DAY_OF_WEEK) + 1);
            
            columnNames = new String[columnCount];
            
            // For example, with MONDAY (2) first, d runs 2 to 7, then reaches the array length 8
            // and wraps to 1, giving Mon to Sat, then Sun.
            for (int i = 0, d = firstDayOfWeek; i < columnCount; ++i) {
                if (d == shortWeekdays.length) {
                    d = Calendar.SUNDAY;
                }
                columnNames[i] = shortWeekdays[d++];
            }
            
            // Longest possible month, e.g. 31 days.
            int m = calendar.getMaximum(Calendar.DAY_OF_MONTH) -
                    calendar.getMinimum(Calendar.DAY_OF_MONTH) + 1;
            
            // Rounded-up division: (31 + 6) / 7 = 5 rows, which becomes 6 after the increment
            // below.
            rowCount = (m + (columnCount - 1)) / columnCount;
            
            // One extra row: the first row always shows at least one day of
            // the previous month.
            ++rowCount;
            
            values = new Integer[rowCount][];
            
            for (int i = 0; i < rowCount; ++i) {
                values[i] = new Integer[columnCount];
            }
            
            dates = new long[rowCount][];
            
            for (int i = 0; i < rowCount; ++i) {
                dates[i] = new long[columnCount];
            }
            
            // Fills the grid without firing events, since no table is listening yet.
            doRefresh();
        }
        
        public String[] getColumnNames()
        {
            return columnNames;
        }
        
        /**
         * Fires a whole-table change so the JTable repaints; the pane's refresh sets the selection
         * afterwards.
         */
        public void refresh()
        {
            doRefresh();
            fireTableDataChanged();
        }
        
        private void doRefresh()
        {
            // Works on a clone so that walking the grid day by day leaves the shared calendar
            // alone.
            Calendar c = (Calendar) calendar.clone();
            
            int aMinDayOfMonth = c.getActualMinimum(Calendar.DAY_OF_MONTH);  // 1
            int aMaxDayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);  // 28..31
            
            int aMonth = c.get(Calendar.MONTH);          // 0..11
            int aDayOfMonth = c.get(Calendar.DAY_OF_MONTH);  // 1..28..31
            
            // Moves the clone to the 1st, whose weekday fixes the column where the month starts.
            c.set(Calendar.DAY_OF_MONTH, aMinDayOfMonth);
            
            // Steps back to the top-left cell. For example, if the 1st is a Wednesday and weeks
            // start on Sunday, col is 3 and the grid starts 3 days earlier. If the 1st falls in
            // column 0, a full week is stepped back, so row 0 is always the previous month.
            int col = dayToCol(c.get(Calendar.DAY_OF_WEEK));
            if (col > 0) {
                c.add(Calendar.DATE, -col);
            } else {
                c.add(Calendar.DATE, -columnCount);
            }
            
            // Cleared each time because the positions move from month to month.
            columnOfFirstDay = -1;
            rowOfFirstDay = -1;
            
            columnOfLastDay = -1;
            rowOfLastDay = -1;
            
            columnOfCurrentDay = -1;
            rowOfCurrentDay = -1;
            
            for (int row = 0; row < rowCount; row++) {
                Integer[] vals = values[row];
                long[] firstDates = dates[row];
                
                for (col = 0; col < columnCount; col++) {
                    int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                    int month = c.get(Calendar.MONTH);
                    vals[col] = new Integer(dayOfMonth);
                    firstDates[col] = c.getTimeInMillis();

                    // Only days of the displayed month count; otherwise, for example, day 30 of
                    // the previous month in row 0 could be taken for the last or current day.
                    if (month == aMonth) {
                        if (dayOfMonth == aMinDayOfMonth) {
                            rowOfFirstDay = row;
                            columnOfFirstDay = col;
                        }
                        if (dayOfMonth == aMaxDayOfMonth) {
                            rowOfLastDay = row;
                            columnOfLastDay = col;
                        }
                        if (dayOfMonth == aDayOfMonth) {
                            rowOfCurrentDay = row;
                            columnOfCurrentDay = col;
                        }
                    }
                    
                    // Adding to DATE crosses month and year boundaries, so the last rows go on
                    // into the next month.
                    c.add(Calendar.DATE, 1);
                }
            }
        }
        
        /**
         * Turns a weekday constant into its column, wrapping negatives: with MONDAY (2) first,
         * SUNDAY (1) gives -1 + 7 = 6.
         */
        private int dayToCol(int dayOfWeek)
        {
            int d = dayOfWeek - firstDayOfWeek;
            if (d < 0) {
                d += columnCount;
            }
            return d;
        }
        
        /**
         * Used by setDay to turn a selected cell back into a date.
         */
        public long getDate(int row, int col)
        {
            return dates[row][col];
        }
        
        public int getRowCount()
        {
            return rowCount;
        }
        
        public int getColumnCount()
        {
            return columnCount;
        }
        
        public Object getValueAt(int row, int col)
        {
            return values[row][col];
        }
        
        public String getColumnName(int col)
        {
            // Returns an empty name for any column index outside the array.
            return (col >= 0 && col < columnNames.length) ? columnNames[col] : "";
        }
    }
    //--------------------------------------------------------------------------
    /**
     * Cell renderer.
     */
    protected class DayRenderer extends DefaultTableCellRenderer
    {
        /**
         * A single instance renders every column; like any DefaultTableCellRenderer it is
         * reconfigured on each call.
         */
        private MonthTableModel tableModel;
        private Border normalBorder, focusBorder, currentDayBorder;
        
        public DayRenderer(JTable table)
        {
            tableModel = (MonthTableModel) table.getModel();
            // The empty border is 1 px, like the line borders, so text does not shift when a
            // cell's border changes.
            normalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
            focusBorder = BorderFactory.createLineBorder(table.getSelectionBackground().darker());
            currentDayBorder = BorderFactory.createLineBorder(Color.red);
            setBorder(normalBorder);
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                                       boolean isSelected, 
                                                       boolean hasFocus, 
                                                       int row, int col)
        {
            super.getTableCellRendererComponent(table, value, 
                                                isSelected, hasFocus, row, col);
           
            // Compares (row, col) in reading order against the first and last days; for example,
            // with the 1st at row 0, col 3, cell (0, 2) is before it.
            boolean insideRange = 
                ((row > tableModel.rowOfFirstDay || (row == tableModel.rowOfFirstDay && col >= tableModel.columnOfFirstDay)) &&
                 (row < tableModel.rowOfLastDay || (row == tableModel.rowOfLastDay && col <= tableModel.columnOfLastDay)));
            
            // Days of the neighbouring months are only greyed out; they can still be clicked, and
            // setDay then moves to that month.
            setEnabled(insideRange);
            
            // The red current-day border wins over the focus border.
            if (row == tableModel.rowOfCurrentDay && col == tableModel.columnOfCurrentDay) {
                setBorder(currentDayBorder);
            } else if (hasFocus) {
                setBorder(focusBorder);
            } else {
                setBorder(normalBorder);
            }
            
            return this;
        }        
    }
    //--------------------------------------------------------------------------
    /**
     * Month table.
     */
    protected JTable createMonthTable()
    {
        // The model is built first because the renderer and column setup below read from it.
        MonthTableModel tableModel = new MonthTableModel();
        JTable table = new JTable(tableModel);
        
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(true);
        table.setDragEnabled(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        // With auto-resize off, the columns keep the preferred widths set below.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        TableColumnModel columnModel = table.getColumnModel();
        FontMetrics metrics = table.getFontMetrics(table.getFont());
        // Every column is at least two digit-widths wide.
        int averageWidth = metrics.charWidth('9');
        int minWidth = 2 * averageWidth;
        
        String[] columnNames = tableModel.columnNames;
        int columnCount = tableModel.columnCount;
        int cellWidth = 0;
        // cellWidth is the largest of each header name's width plus 8 and minWidth, and is applied
        // to every column so the grid is even.
        for (int j = 0; j < columnCount; ++j) {
            int width = metrics.stringWidth(columnNames[j]) + 8;
            width = Math.max(width, minWidth);
            
            if (width > cellWidth) {
                cellWidth = width;
            }
        }
        
        DayRenderer cellRenderer = new DayRenderer(table);
        
        for (int n = 0; n < columnCount; n++) {
            TableColumn column = columnModel.getColumn(n);
            column.setHeaderValue(columnNames[n]);
            column.setPreferredWidth(cellWidth);
            column.setResizable(false);
            column.setCellRenderer(cellRenderer);
        }
        
        // This map serves the table while it has focus.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();
        
        KeyStroke[] ignoredKeyStrokes = { 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0)
        };
        
        for (int i = 0; i < ignoredKeyStrokes.length; ++i) {
            // No action is registered under "no-op", so the table's own handling of Escape, Enter
            // and F2 is replaced and the keys are not consumed by it.
            inputMap.put(ignoredKeyStrokes[i], "no-op");
        }
        
        // Paired by index with actionCommands below; both arrays must stay the same length and in
        // the same order.
        KeyStroke[] keyStrokes = { 
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),  // setDay
            
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MODIFIER|InputEvent.SHIFT_MASK), // previousYear
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MODIFIER),                       // previousMonth
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MODIFIER),                      // nextMonth
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MODIFIER|InputEvent.SHIFT_MASK),// nextYear
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0)                               // today
        };

        String[] actionCommands = { 
            "setDay", 
            "previousYear", "previousMonth", "nextMonth", "nextYear",
            "today"
        };
        
        for (int i = 0; i < keyStrokes.length; ++i) {
            String actionCommand = actionCommands[i];
            
            inputMap.put(keyStrokes[i], actionCommand);
            
            // Each action sends the event on to the pane's actionPerformed; the ACTION_COMMAND_KEY
            // value becomes the event's command, and the dispatch there depends on it.
            AbstractAction action = new AbstractAction() {
                    public void actionPerformed(ActionEvent event)
                    {
                        SetDatePane.this.actionPerformed(event);
                    }
                };
            action.putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommand);
            actionMap.put(actionCommand, action);
        }
        
        table.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e)
                {
                    // The click has already moved the table selection, which setDay reads.
                    if (e.getClickCount() == 1) {  
                        // 1 click is enough, consistent with Space
                        setDay();
                    }
                }
            });
        
        return table;
    }
    
    /**
     * Command (Meta) on macOS, Ctrl elsewhere; used by both the tooltips and the key bindings.
     */
    protected static final int MODIFIER =
        SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
    
    //--------------------------------------------------------------------------
    /**
     * Actions. 
     */
    
    public void actionPerformed(ActionEvent e)
    {
        // Drops any command that arrives during refresh.
        if (refreshing) {
            return;
        }
        
        String cmd = e.getActionCommand();
        
        // setDay refreshes and notifies by itself, so the shared tail below is skipped.
        if ("setDay".equals(cmd)) {
            setDay();
            return;
        }
        
        // Opening a menu changes no date, so there is no refresh or notify.
        if ("setMonth".equals(cmd)) {
            DialogUtil.showMenu(setMonthMenu, setMonthButton);
            return;
        }
        
        if ("setYear".equals(cmd)) {
            DialogUtil.showMenu(setYearMenu, setYearButton);
            return;
        }
        
        // Month steps use add(), which rolls over the year and keeps the day of month within the
        // new month.
        if ("previousYear".equals(cmd)) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)-1);
        } else if ("previousMonth".equals(cmd)) {
            calendar.add(Calendar.MONTH, -1);
        } else if (cmd.startsWith("month_")) {
            // Strips the 6-character "month_" prefix and adds the difference instead of setting
            // MONTH, so the day is clamped; for example, from the 31st, picking index 1 gives
            // February's last day.
            int t = Integer.parseInt(cmd.substring(6));
            calendar.add(Calendar.MONTH, t - calendar.get(Calendar.MONTH));
        } else if (cmd.startsWith("year_")) {
            // Strips the 5-character "year_" prefix.
            int t = Integer.parseInt(cmd.substring(5));
            calendar.set(Calendar.YEAR, t);
        } else if ("nextMonth".equals(cmd)) {
            calendar.add(Calendar.MONTH, 1);
        } else if ("nextYear".equals(cmd)) {
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
        } else if ("today".equals(cmd)) {
            // Only sets the fields; the refresh and notify below finish the job.
            today();
        }
        
        refresh();
        
        // Focus could have been in a menu or on any other button. Give it back
        // to monthTable.
        monthTable.requestFocus();
        
        // Runs after the table and labels show the new date, so listeners calling getCalendar see
        // a consistent panel.
        notifyChangeListeners();
    }
    
    /**
     * Copies only year, month and day from the selected cell, so the calendar's time of day is
     * kept; it does nothing when no cell is selected.
     */
    protected void setDay()
    {
        int row = monthTable.getSelectedRow();
        int col = monthTable.getSelectedColumn();
        if (row < 0 || col < 0) {
            return;
        }
        
        // The clone keeps the calendar's time zone and type when decoding the cell's milliseconds.
        Calendar c = (Calendar) calendar.clone();
        c.setTimeInMillis(((MonthTableModel) monthTable.getModel()).getDate(row, col));
        
        calendar.set(Calendar.YEAR,        c.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH,       c.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        
        refresh();
        
        monthTable.requestFocus();
        
        notifyChangeListeners();
    }
    
    /**
     * Uses the same field copy as setDay, keeping the time of day; the caller must refresh
     * afterwards.
     */
    protected void today()
    {
        Calendar c = (Calendar) calendar.clone();
        c.setTimeInMillis(System.currentTimeMillis());
        
        calendar.set(Calendar.YEAR,        c.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH,       c.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
    }
    
    //--------------------------------------------------------------------------

    public void addChangeListener(ChangeListener l)
    {
        // Listeners are stored in listenerList under ChangeListener.class.
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listenerList.remove(ChangeListener.class, l);
    }
    
    /**
     * getListenerList returns flat pairs of (class, listener), hence the step of 2 from the end.
     * One ChangeEvent is created on first need and shared by all listeners.
     */
    protected void notifyChangeListeners()
    {
        // Perform lazy initialization of changeEvent. 
        ChangeEvent changeEvent = null;
        Object[] listeners = listenerList.getListenerList();
        
        // Process the listeners last to first, notifying those that are interested
        // in this event.
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i] == ChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i+1]).stateChanged(changeEvent);
            }
        }
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * Request keyboard focus for this panel.
     */
    public void focusForm()
    {
        monthTable.requestFocus();
    }
    
    /**
     * Get calendar shown by this panel.
     * Same Calendar with updated date, on each call.
     */
    public Calendar getCalendar()
    {
        return calendar;
    }
    
    /**
     * Refresh the form of this panel.
     */
    public void refresh()
    {
        // Set first so that any action fired while labels and selection change is ignored.
        refreshing = true;
        
        int m = calendar.get(Calendar.MONTH);
        String[] months = dateFormatSymbols.getMonths();
        // The calendar's MONTH value indexes the locale's month names directly.
        setMonthButton.setText(months[m]);
        
        m = calendar.get(Calendar.YEAR);
        setYearButton.setText(Integer.toString(m));
        
        MonthTableModel tableModel = (MonthTableModel) monthTable.getModel();
        tableModel.refresh();
        // Selects the current day's cell so the selection always matches the calendar, which Space
        // and setDay depend on.
        monthTable.setRowSelectionInterval(tableModel.rowOfCurrentDay,
                                           tableModel.rowOfCurrentDay);
        monthTable.setColumnSelectionInterval(tableModel.columnOfCurrentDay,
                                              tableModel.columnOfCurrentDay);
        
        refreshing = false;
    }
    
    /**
     * Set new Calendar to be represented by this panel and refresh this panel.
     */
    public void setCalendar(Calendar calendar)
    {
        // The given instance is kept and changed by later navigation; the year menu keeps the
        // range built in the constructor.
        this.calendar = calendar;
        refresh();
    }
}
