/*
 * Adapts the generic search-and-replace pane to the application's pane protocol: it stores the
 * label, icon, help id, app and id that the application hands it, and keeps the wrap-search toggle
 * in step with the "wrapSearch" preference. It follows the active document view, and when a plain
 * search (no replacement) starts successfully on a view that has command listeners, it reports
 * that search to them as a "search" command. It marks itself done as soon as the editing context
 * stops matching the recorded selection ends. Escape cancels the pane and gives focus back to the
 * document view.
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

public final class TextSearchReplacePane extends SearchReplacePane 
    implements AppPane
{    
    public TextSearchReplacePane()
    {
        super(false);
        this.textSelectionMaxLength = 256;
    }

    protected void registerKeyBoardActions()
    {
        super.registerKeyBoardActions();
        
        // Binds Escape, while focus is anywhere inside this pane, to an action event with command
        // "cancel" sent to this pane, on top of the bindings the superclass registers.
        registerKeyboardAction(this, "cancel", 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected boolean start()
    {
        boolean ok = super.start();
        
        // Only searches, not replacements, are reported, and only after the superclass accepted
        // the start; a null replacement marks a plain search.
        if(ok && searchReplaceInfo.replacement == null) {
            DocumentView docView = app.getActiveDocumentView();
            // The argument string is built only when someone listens.
            if(docView.hasCommandListeners()) {
                StringBuilder buf = new StringBuilder();
                
                // Options become letters inside brackets in the fixed order i, w, r, s, b; e.g. a
                // case-insensitive backward search gives "[ib] " followed by the searched text as
                // quoted by StringUtil.quoteArgument.
                buf.append('[');
                if(searchReplaceInfo.ignoreCase) {
                    buf.append('i');
                }
                if(searchReplaceInfo.wholeWord) {
                    buf.append('w');
                }
                if(searchReplaceInfo.regularExpression) {
                    buf.append('r');
                }
                if(searchReplaceInfo.smartMode) {
                    buf.append('s');
                }
                if(searchReplaceInfo.backwards) {
                    buf.append('b');
                }
                buf.append("] ");
                
                buf.append(StringUtil.quoteArgument(searchReplaceInfo.searched));
                
                docView.notifyCommandListeners("search", buf.toString(), 
                    -1, -1);
            }
        }
        
        return ok;
    }

    public void cancel()
    {
        super.cancel();

        // docView can be null when no document view is bound, so focus is only handed back when
        // one exists.
        if(docView != null) {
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

    public void applyPreferences()
    { 
        // Reads wrapSearch with a default of false; like flushPreferences below, this dereferences
        // app and so requires initApp to have run first.
        Preferences prefs = app.getPreferences();

        wrapSearchToggle.setSelected(prefs.getBoolean("wrapSearch", false));
    }

    public void flushPreferences()
    { 
        Preferences prefs = app.getPreferences();

        prefs.putBoolean("wrapSearch", wrapSearchToggle.isSelected());
    }

    public void namespacePrefixesChanged()
    {
        // nop
    }

    public void saveStateChanged()
    {
        // nop
    }

    public void validityStateChanged()
    {
        // nop
    }

    public void undoStateChanged()
    {
        // nop
    }

    public void activeEditorChanged()
    {
        // Rebinds the pane to whatever view the app now reports as active.
        setDocumentView(app.checkActiveDocumentView());
    }

    public void editingContextChanged()
    {
        // Checks only while the search is still running and both ends of a selection were
        // recorded; a missing view or mark manager also ends the session.
        if(!done && selectionMark != null && selectionDot != null) {
            if(docView == null) {
                setDone(true);
                return;
            }

            MarkManager mgr = docView.getMarkManager();
            if(mgr == null) {
                setDone(true);
                return;
            }

            if(mgr.getSelected() != null || mgr.getSelected2() != null) {
                // Don't even THINK of using a selection.

                setDone(true);
                return;
            }

            TextLocation mark = mgr.getMark();
            TextLocation dot = mgr.getDot();
            // Text nodes are compared by identity and offsets by value against selectionMark and
            // selectionDot; the session survives only if both mark and dot are exactly where they
            // were recorded.
            if(mark == null || 
               mark.getTextNode() != selectionMark.text ||
               mark.getOffset() != selectionMark.offset ||
               dot == null ||
               dot.getTextNode() != selectionDot.text ||
               dot.getOffset() != selectionDot.offset) {

                // Selection changed.

                setDone(true);
            }
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    public void destroyApp()
    {
        // nop
    }

    /**
     * Metadata set by the application through the setters and only returned by the getters.
     */
    private String label;
    private Icon icon;
    private String helpId;

    /**
     * Set by initApp; applyPreferences, flushPreferences, start and activeEditorChanged all
     * dereference app.
     */
    private App app;
    private String id;
}
