/*
 * Adapts the generic search-and-replace pane to the application's part framework. It binds Escape
 * to cancel and returns focus to the document view after cancelling. Each plain search that starts
 * successfully is reported to the active view's command listeners. The pane keeps the wrap-search
 * toggle in preferences, follows the active document view, and marks the search done once the
 * editor's selection no longer matches the last match.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.search.SearchReplacePane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class TextSearchReplacePane
    extends SearchReplacePane
    implements AppPane
{
    public TextSearchReplacePane()
    {
        super(false);
    }

    protected void registerKeyBoardActions()
    {
        super.registerKeyBoardActions();

        // Registered with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape fires while focus is on
        // any child of the pane, such as its text fields.
        registerKeyboardAction(this, "cancel", KeyStroke.getKeyStroke(
            KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Only a search that super.start accepted is reported, and only when it has no replacement.
     * Example: ignore case and backwards set, searching "foo", produces "[ib] " followed by "foo"
     * as quoted by StringUtil.quoteArgument, sent as a "search" command with -1, -1.
     */
    protected boolean start()
    {
        boolean ok = super.start();

        if (ok && searchReplaceInfo.replacement == null) {
            // Report a plain search to the command listeners of the
            // active document view.

            DocumentView editor = app.getActiveDocumentView();

            // The description is built only when the view has listeners to receive it.
            if (editor.hasCommandListeners()) {
                StringBuilder buf = new StringBuilder();

                // Flag letters always appear in the order i, w, r, s, b; with no flag set the
                // prefix is "[] ".
                buf.append('[');
                if (searchReplaceInfo.ignoreCase) {
                    buf.append('i');
                }
                if (searchReplaceInfo.wholeWord) {
                    buf.append('w');
                }
                if (searchReplaceInfo.regularExpression) {
                    buf.append('r');
                }
                if (searchReplaceInfo.smartMode) {
                    buf.append('s');
                }
                if (searchReplaceInfo.backwards) {
                    buf.append('b');
                }
                buf.append("] ");

                buf.append(StringUtil.quoteArgument(
                               searchReplaceInfo.searched));

                editor.notifyCommandListeners(
                    "search", buf.toString(), -1, -1);
            }
        }

        return ok;
    }

    public void cancel()
    {
        super.cancel();

        // docView may be null, so focus is returned only when a view is attached.
        if (docView != null) {
            docView.requestFocus();
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    public String getHelpId()
    {
        return helpId;
    }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * A missing key leaves wrapping off.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();
        wrapSearchToggle.setSelected(
            prefs.getBoolean("wrapSearch", false));
    }

    public void flushPreferences()
    {
        app.getPreferences().putBoolean("wrapSearch",
            wrapSearchToggle.isSelected());
    }

    /**
     * Retargets the pane to whichever view is now active.
     */
    public void activeEditorChanged()
    {
        setDocumentView(app.getActiveDocumentView());
    }

    /**
     * Only ever sets done to true, never back to false.
     */
    public void editingContextChanged()
    {
        // The search is done as soon as the text selection no longer
        // matches the last match.

        if (done || selectionMark == null || selectionDot == null) {
            // Nothing to compare when the search already ended or no last match was recorded.
            return;
        }

        if (docView == null) {
            // Done.
            setDone(true);
            return;
        }

        MarkManager marks = docView.getMarkManager();
        if (marks == null) {
            // Done.
            setDone(true);
            return;
        }

        // A selected node in either slot ends the search.
        if (marks.getSelected() != null ||
            marks.getSelected2() != null) {

            // Done.
            setDone(true);
            return;
        }

        TextLocation mark = marks.getMark();
        TextLocation dot = marks.getDot();
        boolean neu;

        // Text nodes are compared by identity and offsets by value, and the dot is checked only
        // when the mark still matches. Example: mark unchanged but dot moved from offset 7 to 8
        // ends the search.
        if (mark == null) {
            neu = true;
        } else {
            neu = mark.getTextNode() != selectionMark.text ||
                mark.getOffset() != selectionMark.offset;
        }

        if (!neu) {
            if (dot == null) {
                neu = true;
            } else {
                neu = dot.getTextNode() != selectionDot.text ||
                    dot.getOffset() != selectionDot.offset;
            }
        }

        if (neu) {
            // Done.
            setDone(true);
        }
    }

    /**
     * True because editingContextChanged above reacts to selection changes.
     */
    public boolean isEditingContextSensitive()
    {
        return true;
    }

    public void validityStateChanged() {}
    public void namespacePrefixesChanged() {}
    public void undoStateChanged() {}
    public void saveStateChanged() {}

    public void destroyApp() {}

    private String label;
    private Icon icon;
    private String helpId;
    private App app;
    private String id;
}
