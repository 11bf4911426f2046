/*
 * Implements back, forward, mark and history commands over the shared NavigationHistory of
 * mark-based locations. setCommand picks one Op, and doIt acts only when the active document view
 * has a MarkManager. A Ctrl-click on the action runs the history chooser instead, for that one
 * invocation. Jumping to an entry builds a URL whose fragment is "mark(id)" plus any xpointer,
 * then opens it through the EditDocumentService. The action registers as a history listener in
 * initApp, so back and forward enablement tracks history changes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.EditDocumentService;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.SwingConstants;

public final class NavigateAction extends AppAction
        implements NavigationHistory.Listener {
    /**
     * Null until setCommand runs; getCommand, updateEnabled, navigationHistoryChanged and the
     * switch in doIt all dereference it, so setCommand must be called first.
     */
    private Op op;
    /**
     * One-shot flag: actionPerformed sets it from the click, and doIt clears it before
     * dispatching.
     */
    private boolean showHistory;

    public NavigateAction() {
    }

    public void setCommand(String cmd) {
        op = Op.fromString(cmd);

        // A null or unrecognized command falls back to BACK, so "up" behaves like "back".
        if (op == null) {
            op = Op.BACK;
        }
    }

    public String getCommand() {
        return op.toString();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        showHistory = wasCtrlClick(event);
        doIt();
    }

    @Override
    public void doIt() {
        MarkManager markManager = null;
        DocumentView view = app.checkActiveDocumentView();

        if (view != null) {
            markManager = view.getMarkManager();
        }

        // Without an active view or its mark manager, every command does nothing.
        if (markManager == null) {
            return;
        }

        Op theOp = op;

        // The flag is reset first, so a later doIt that does not come through actionPerformed runs
        // the configured op.
        if (showHistory) {
            showHistory = false;
            theOp = Op.HISTORY;
        }

        switch (theOp) {
            case BACK:
                go(null, false, markManager);
                break;

            case FORWARD:
                go(null, true, markManager);
                break;

            case MARK:
                addMark(markManager);
                break;

            case HISTORY:
                showHistory(markManager);
                break;

            default:
                break;
        }
    }

    /**
     * With a null entry, this steps back or forward from the current location and stops if there
     * is nothing in that direction. With an entry, it jumps straight there and the forward flag is
     * ignored. Either way, the current location taken from the marks is handed to
     * NavigationHistory.
     */
    private void go(NavigationHistory.Entry entry,
            boolean forward, MarkManager markManager) {
        NavigationHistory.Location location =
            NavigationHistory.locationFromMarks(markManager);

        if (entry == null) {
            if (forward) {
                entry = NavigationHistory.goForward(location);
            } else {
                entry = NavigationHistory.goBack(location);
            }

            if (entry == null) {
                return;
            }
        } else {
            NavigationHistory.go(entry, location);
        }

        StringBuilder buf = new StringBuilder();
        // For markId 3 and no xpointer the fragment is "mark(3)"; an xpointer is appended directly
        // after the closing parenthesis.
        buf.append("mark(").append(entry.markId).append(')');

        if (entry.xpointer != null) {
            buf.append(entry.xpointer);
        }

        URL url = URLUtil.setFragment(entry.documentURL, buf.toString());

        EditDocumentService service = app.getEditDocumentService();
        // With no edit service available, the history has already moved but no document is opened.
        if (service != null) {
            service.editDocument(url, true, false);
        }
    }

    private void addMark(MarkManager markManager) {
        NavigationHistory.Location location =
            NavigationHistory.locationFromMarks(markManager);
        // A null entry means nothing was added, so no status message is shown.
        NavigationHistory.Entry entry =
            NavigationHistory.add(app.getHostComponent(), location);

        if (entry == null) {
            return;
        }

        app.showStatus(Msg.msg("NA.markAdded"));
    }

    /**
     * Renders each history entry as an HTML label. The current entry gets an icon; the others get
     * a blank placeholder of the same size so their text stays aligned.
     */
    private static final class EntryRenderer extends ZebraRenderer {
        private final Component parentComponent;

        public EntryRenderer(Component parentComponent) {
            this.parentComponent = parentComponent;

            setIconTextGap(AWTUtil.px(2));
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setVerticalTextPosition(SwingConstants.TOP);
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {

            NavigationHistory.Entry entry = null;

            // Values that are not entries pass through unchanged to the superclass rendering.
            if (value instanceof NavigationHistory.Entry) {
                entry = (NavigationHistory.Entry) value;

                StringBuilder buf = new StringBuilder("<html>");
                entry.toHTMLLabel(buf);

                value = buf.toString();
            }

            super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);

            // Both icons are static and created on the first render; noIcon takes its size from
            // currentIcon.
            if (currentIcon == null) {
                currentIcon = new IconResource(NavigateAction.class, "item.png");
                noIcon = new PlaceholderIcon(currentIcon.getIconWidth(),
                        currentIcon.getIconHeight());
            }

            // Identity comparison: only the very object NavigationHistory reports as current gets
            // the marker.
            if (entry != null && entry == NavigationHistory.getCurrentEntry()) {
                setIcon(currentIcon);
                setDisabledIcon(currentIcon);
            } else {
                setIcon(noIcon);
                setDisabledIcon(noIcon);
            }

            return this;
        }

        private static Icon currentIcon, noIcon;
    }

    public static final class EntryChooser extends ItemChooserDialog {
        public EntryChooser(Component parentComponent) {
            super(parentComponent,
                    Msg.msg("NA.navigationHistory"),
                    10, -1);

            // singleClick is switched on for this chooser.
            singleClick = true;
        }

        @Override
        protected void initialize(Component parentComponent,
                int maxVisibleRowCount, int maxVisibleColumnCount) {
            super.initialize(parentComponent, maxVisibleRowCount,
                    maxVisibleColumnCount);

            Font font = list.getFont();
            // Keeps the list's font family and size but forces plain style.
            list.setFont(new Font(font.getFamily(), Font.PLAIN, font.getSize()));

            list.setCellRenderer(new EntryRenderer(parentComponent));
        }

        @Override
        protected Icon getIcon() {
            if (historyIcon == null) {
                historyIcon = new IconResource(NavigateAction.class, "history.png");
            }

            return historyIcon;
        }

        private static IconResource historyIcon;
    }

    private void showHistory(MarkManager markManager) {
        NavigationHistory.Entry[] entries = NavigationHistory.getAllEntries();
        int selectedIndex = NavigationHistory.getCurrentIndex();
        int size = NavigationHistory.getSize();

        // Present entries in a natural order.

        if (size > 1) {
            // Entries are reversed and the selected index is mirrored to match. With size 5 and
            // current index 1, the selection becomes 3. A negative index, meaning no current
            // entry, is left as is, and a single entry needs no change.
            ArrayUtil.reverse(entries);

            if (selectedIndex >= 0) {
                selectedIndex = (size - 1) - selectedIndex;
            }
        }

        EntryChooser entryChooser = new EntryChooser(app.getHostComponent());

        NavigationHistory.Entry entry = (NavigationHistory.Entry)
            entryChooser.chooseItem(entries, selectedIndex);

        if (entry == null) {
            return;
        }

        // The forward argument is irrelevant here because an explicit entry is passed.
        go(entry, false, markManager);
    }

    private static enum Op {
        BACK,
        FORWARD,
        MARK,
        HISTORY;

        /**
         * Exact, case-sensitive match; anything else, including null, returns null, which
         * setCommand turns into BACK.
         */
        public static Op fromString(String s) {
            if ("back".equals(s)) {
                return BACK;
            } else if ("forward".equals(s)) {
                return FORWARD;
            } else if ("mark".equals(s)) {
                return MARK;
            } else if ("history".equals(s)) {
                return HISTORY;
            } else {
                return null;
            }
        }

        /**
         * Inverse of fromString, so getCommand returns a string that setCommand maps back to the
         * same Op.
         */
        public String toString() {
            switch (this) {
                case BACK:
                    return "back";

                case FORWARD:
                    return "forward";

                case MARK:
                    return "mark";

                case HISTORY:
                    return "history";

                default:
                    return "???";
            }
        }
    }

    @Override
    public void updateEnabled() {
        // An active view is required for every command. BACK and FORWARD additionally need history
        // in their direction, while MARK and HISTORY are enabled whenever a view is active.
        boolean enable = (app.checkActiveDocumentView() != null);

        if (enable) {
            switch (op) {
                case BACK:
                    enable = NavigationHistory.canGoBack();
                    break;

                case FORWARD:
                    enable = NavigationHistory.canGoForward();
                    break;

                default:
                    break;
            }
        }

        setEnabled(enable);
    }

    @Override
    public void navigationHistoryChanged() {
        // Only BACK and FORWARD depend on the history contents, so the other commands ignore the
        // notification.
        switch (op) {
            case BACK:
            case FORWARD:
                updateEnabled();
                break;

            default:
                break;
        }
    }

    @Override
    public void initApp(App app, String id) {
        super.initApp(app, id);

        // Registration happens here, so history notifications reach the action only after initApp.
        NavigationHistory.addListener(this);
    }

    @Override
    public void activeEditorChanged() {
        super.activeEditorChanged();

        // Once the last document is closed, the history is emptied, since its entries point into
        // documents that are no longer open.
        if (app.getOpenedDocumentCount() == 0) {
            NavigationHistory.clear();
        }
    }

    @Override
    public String getToolTip() {
        // Without a base short description, no tooltip is shown at all.
        String toolTip = (String) getValue("ShortDescription");
        if (toolTip == null) {
            return null;
        }

        NavigationHistory.Entry entry = null;

        // For BACK and FORWARD, the tooltip also previews the entry the command would go to.
        if (op == Op.BACK || op == Op.FORWARD)  {
            if (NavigationHistory.getSize() > 0) {
                int currentIndex = NavigationHistory.getCurrentIndex();
                int size = NavigationHistory.getSize();

                // A negative current index with entries present is treated as one past the end for
                // BACK. For example, size 4 and index -1 become 4, so entry 3 is previewed.
                // FORWARD with a negative index gets no preview.
                if (currentIndex < 0 && size > 0 && op == Op.BACK) {
                    currentIndex = size;
                }

                if (currentIndex >= 0) {
                    if (op == Op.BACK) {
                        if (currentIndex - 1 >= 0) {
                            entry = NavigationHistory.getEntry(currentIndex - 1);
                        }
                    } else {
                        if (currentIndex + 1 < size) {
                            entry = NavigationHistory.getEntry(currentIndex + 1);
                        }
                    }
                }
            }
        }

        if (entry != null) {
            StringBuilder buf = new StringBuilder("<html>");

            // The base text is escaped because the whole tooltip becomes HTML. Two line breaks
            // then leave a blank line before the entry label.
            XMLText.escapeXML(toolTip, buf);
            buf.append("<br>\n")
                .append("<br>\n");

            entry.toHTMLLabel(buf);
            toolTip = buf.toString();
        }

        return toolTip;
    }
}
