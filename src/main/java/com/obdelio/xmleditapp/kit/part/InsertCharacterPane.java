/*
 * Character table pane, built on CharacterPane, that keeps its displayed range, favorite
 * characters and font in the application preferences. Each change made through the pane is saved
 * at once by an override that calls the superclass and then the matching save method.
 * applyPreferences restores the three settings, touching only those that differ from the current
 * state. activeEditorChanged points the table at the active document view, and Escape sends focus
 * back to that view.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.character.CharacterPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public final class InsertCharacterPane extends CharacterPane
    implements AppPane
{
    public InsertCharacterPane()
    {
        setShowingFavorites(true);

        // Escape anywhere inside the pane returns keyboard focus to the active document view, if
        // there is one.
        registerKeyboardAction(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    DocumentView view = app.checkActiveDocumentView();
                    if(view != null)
                        view.requestFocus();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    //--------------------------------------------------------------------
    // CharacterPane overrides
    //--------------------------------------------------------------------

    protected void copyToClipboard()
    {
        // After copying, the view's mark manager tells its context change listeners, so any state
        // that depends on the editing context is updated.
        super.copyToClipboard();

        DocumentView view = app.checkActiveDocumentView();
        if(view != null)
            view.getMarkManager().notifyContextChangeListeners();
    }

    /**
     * The superclass applies the change first, so the saved value is the new first displayed
     * character. These overrides read app, so they rely on initApp having run.
     */
    protected void doChangeRange(char firstDisplayedChar)
    {
        super.doChangeRange(firstDisplayedChar);
        saveCharRange(app.getPreferences());
    }

    protected void doSetFavorites(char[] favoriteChars)
    {
        super.doSetFavorites(favoriteChars);
        saveFavorites(app.getPreferences());
    }

    protected void doChooseFont(Font characterFont)
    {
        super.doChooseFont(characterFont);
        saveFont(app.getPreferences());
    }

    //--------------------------------------------------------------------
    // AppPane
    //--------------------------------------------------------------------

    private String label;
    private Icon icon;
    private String helpId;
    private App app;
    private String id;

    public void setLabel(String label) { this.label = label; }    
    public String getLabel() { return label; }
    public void setIcon(Icon icon) { this.icon = icon; }
    public Icon getIcon() { return icon; }
    public void setHelpId(String helpId) { this.helpId = helpId; }    
    public String getHelpId() { return helpId; }

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id  = id;
    }

    public void destroyApp()
    {
    }

    public App getApp() { return app; }
    public String getId() { return id; }

    /**
     * Each stored value is compared with the current one, and its setter is called only when the
     * two differ.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        Font characterFont = getCharacterFont();
        Font font = prefs.getFont("specialCharsFont", characterFont);
        if(!font.equals(characterFont))
            setCharacterFont(font);

        String s = prefs.getString("favoriteCharsInTable", null);
        char[] favoriteChars = (s == null)?null:s.toCharArray();
        // A missing key gives null, and null matches only when the pane currently has no
        // favorites.
        if(!sameCharArray(favoriteChars, getFavorites()))
            setFavorites(favoriteChars);

        // The bounds 0 and 0xFFFF span the full char range, so the value fits the cast to char.
        int n = prefs.getInt("firstCharDisplayedByTable", 0, 0xFFFF, 0);
        if(n != getFirstDisplayedChar())
            setFirstDisplayedChar((char) n);
    }

    /**
     * Equal when both arrays are null, or when they have the same length and the same chars in
     * order; {'a','b'} versus {'a','c'} is false, and null versus an empty array is false.
     */
    private static final boolean sameCharArray(char[] chars1, char[] chars2)
    {
        if(chars1 == null)
            return chars2 == null;
        else {
            if(chars2 == null)
                return chars1 == null;
            else {
                if(chars1.length != chars2.length)
                    return false;

                for(int i = 0; i < chars1.length; ++i) {
                    if(chars1[i] != chars2[i])
                        return false;
                }

                return true;
            }
        }
    }

    /**
     * Writes all three settings in one pass; the individual overrides write only the setting that
     * changed.
     */
    public void flushPreferences()
    {
        Preferences prefs = app.getPreferences();

        saveCharRange(prefs);
        saveFavorites(prefs);
        saveFont(prefs);
    }

    private void saveCharRange(Preferences prefs)
    {
        prefs.putInt("firstCharDisplayedByTable", getFirstDisplayedChar());
    }

    /**
     * Null favorites remove the key, so a later applyPreferences reads null and restores the same
     * state.
     */
    private void saveFavorites(Preferences prefs)
    {
        char[] favoriteChars = getFavorites();
        if(favoriteChars == null)
            prefs.remove("favoriteCharsInTable");
        else
            prefs.putString("favoriteCharsInTable", new String(favoriteChars));
    }

    /**
     * A font equal to the default removes the key, so applyPreferences falls back to whatever font
     * the pane currently has.
     */
    private void saveFont(Preferences prefs)
    {
        Font characterFont = getCharacterFont();
        if(characterFont.equals(getDefaultCharacterFont()))
            prefs.remove("specialCharsFont");
        else
            prefs.putFont("specialCharsFont", characterFont);
    }

    public void activeEditorChanged()
    {
        setDocumentView(app.checkActiveDocumentView());
    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void editingContextChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    public void namespacePrefixesChanged()
    {
    }
}
