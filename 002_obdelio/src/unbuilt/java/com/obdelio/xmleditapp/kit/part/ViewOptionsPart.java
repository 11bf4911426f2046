/*
 * Copies view-related user preferences into editor-wide static settings each time applyPreferences
 * is called: long-word wrapping, image viewport mode, the mapping of the serif, sans-serif and
 * monospace generic families to font families, and the tree view's fonts and colors. initApp must
 * run first because applyPreferences reads the preferences through the stored app. The remaining
 * lifecycle callbacks do nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledview.FontMap;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmledit.view.WordView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.Editor;

public class ViewOptionsPart implements AppPart {
    /**
     * Set by initApp; null before that.
     */
    private App app;
    private String id;

    // AppPart
    @Override
    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;
    }

    // AppPart
    @Override
    public App getApp() {
        return app;
    }

    // AppPart
    @Override
    public String getId() {
        return id;
    }

    // AppPart ----------------------------------------------------

    @Override
    public void applyPreferences() {
        Preferences prefs = app.getPreferences();

        boolean wrapLongWords = prefs.getBoolean("wrapLongWords", false);
        // The same flag goes to word views and styled paragraphs, so both rendering paths wrap
        // alike.
        WordView.setWrapLongWords(wrapLongWords);
        Paragraph.setWrapLongWords(wrapLongWords);

        String mode = prefs.getString("imageViewportMode", "image");
        ImageViewportMode appMode;

        // Any stored value other than "image" or "thumbnail", including a misspelled one, selects
        // BOX; the "image" default is used only when the preference has no value.
        if ("image".equals(mode)) {
            appMode = ImageViewportMode.IMAGE;
        } else if ("thumbnail".equals(mode)) {
            appMode = ImageViewportMode.THUMBNAIL;
        } else {
            appMode = ImageViewportMode.BOX;
        }
        ImageViewportMode.setAppMode(appMode);

        String serifFontFamily = prefs.getString(
	    "serifFontFamily", "Serif");

        String sansSerifFontFamily = prefs.getString(
	    "sansSerifFontFamily", "SansSerif");

        String monospaceFontFamily = prefs.getString(
            "monospaceFontFamily", "Monospaced");

        FontMap fontMap = Editor.getFontMap();
        fontMap.map("serif", serifFontFamily);
        fontMap.map("sans-serif", sansSerifFontFamily);
        fontMap.map("monospace", monospaceFontFamily);

        String fontsAndColors = prefs.getString("treeViewFontsAndColors",
            null);
        // With no stored value, or one that parseFontsAndColors returns null for, the current tree
        // view fonts and colors are left untouched.
        if (fontsAndColors != null) {
            TreeViewSettings settings = 
                TreeViewSettings.parseFontsAndColors(fontsAndColors);
            if (settings != null) {
                Editor.getTreeViewFontsAndColors().setFontsAndColors(settings);
            }
        }
    }

    @Override
    public void flushPreferences() {
    }

    @Override
    public void namespacePrefixesChanged() {
    }

    @Override
    public void saveStateChanged() {
    }

    @Override
    public void validityStateChanged() {
    }

    @Override
    public void undoStateChanged() {
    }

    @Override
    public void editingContextChanged() {
    }

    @Override
    public boolean isEditingContextSensitive() {
        return false;
    }

    @Override
    public void activeEditorChanged() {
    }

    @Override
    public void destroyApp() {
    }
}
