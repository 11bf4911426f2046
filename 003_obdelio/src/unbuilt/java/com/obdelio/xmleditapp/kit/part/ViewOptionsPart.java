/*
 * An application part whose only work is done in applyPreferences: it reads view-related
 * preferences and pushes them into static editor settings. These cover long-word wrapping, the CSS
 * generic font family mapping, tree-view fonts and colors, asynchronous image loading and the
 * image viewport mode. It writes nothing back and ignores every other application event. initApp
 * must run before applyPreferences, since that is where app is set.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.form.AsyncImageLoading;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledview.FontMap;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmledit.view.WordView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.Editor;

public final class ViewOptionsPart implements AppPart
{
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
        Preferences prefs = app.getPreferences();

        // Wrap long words or not ?

        boolean wrapLongWords = prefs.getBoolean("wrapLongWords", false);
        // The same flag goes to both word views and paragraphs so they wrap long words alike.
        WordView.setWrapLongWords(wrapLongWords);
        Paragraph.setWrapLongWords(wrapLongWords);

        // CSS font-family mapping.

        String serif = prefs.getString("serifFontFamily", "Serif");
        String sansSerif = prefs.getString("sansSerifFontFamily", "SansSerif");
        String monospace = prefs.getString("monospaceFontFamily", "Monospaced");

        // Each CSS generic family name is mapped to a font family name, defaulting to Java's
        // logical fonts.
        FontMap fmap = Editor.getFontMap();
        fmap.map("serif", serif);
        fmap.map("sans-serif", sansSerif);
        fmap.map("monospace", monospace);

        // Tree view's fonts and colors. 

        String fontsAndColors = prefs.getString("treeViewFontsAndColors", null);
        // A missing or unparsable value leaves the current tree view settings untouched.
        if(fontsAndColors != null) {
            TreeViewSettings opt = 
                TreeViewSettings.parseFontsAndColors(fontsAndColors);
            if(opt != null) {
                Editor.getTreeViewFontsAndColors().setFontsAndColors(opt);
            }
        }

        // Asynchronous image loading.

        AsyncImageLoading aip;
        {
            String tmp = prefs.getString("asyncImageLoading", "remote");
            // Any unrecognized value selects YES rather than the default; e.g. "always" gives YES,
            // while a missing preference gives REMOTE_IMAGES_ONLY.
            if("remote".equals(tmp)) {
                aip = AsyncImageLoading.REMOTE_IMAGES_ONLY;
            } else if("no".equals(tmp)) {
                aip = AsyncImageLoading.NO;
            } else {
                aip = AsyncImageLoading.YES;
            }
        }
        AsyncImageLoading.setPreference(aip);

        // Image Viewport Mode

        ImageViewportMode ivmode;
        {
            String tmp = prefs.getString("imageViewportMode", "image");
            // Any value other than "image" or "thumbnail", including a typo, selects BOX.
            if("image".equals(tmp)) {
                ivmode = ImageViewportMode.IMAGE;
            } else if("thumbnail".equals(tmp)) {
                ivmode = ImageViewportMode.THUMBNAIL;
            } else {
                ivmode = ImageViewportMode.BOX;
            }
        }
        ImageViewportMode.setAppMode(ivmode);
    }

    public void flushPreferences()
    {
        // nop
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

    public void editingContextChanged() 
    {
        // nop
    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void activeEditorChanged()
    {
        // nop
    }

    public void destroyApp()
    {
        // nop
    }

    private App app;
    private String id;
}
