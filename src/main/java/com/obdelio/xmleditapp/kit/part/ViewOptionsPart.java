/*
 * Copies view preferences into settings shared by the whole application: long-word wrapping, the
 * font families behind the serif, sans-serif and monospace names, tree view fonts and colours,
 * asynchronous image loading and the image viewport mode. It keeps no state of its own and
 * reapplies everything on each applyPreferences call.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.form.AsyncImageLoading;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmledit.view.WordView;
import com.obdelio.xmleditapp.kit.AppPartBase;
import com.obdelio.xmleditapp.kit.Editor;

public final class ViewOptionsPart extends AppPartBase
{
  public void applyPreferences() {
    Preferences prefs = app.getPreferences();

    boolean wrapLongWords = prefs.getBoolean("wrapLongWords", false);
    // Both text layout classes get the same flag so that they wrap alike.
    WordView.setWrapLongWords(wrapLongWords);
    Paragraph.setWrapLongWords(wrapLongWords);

    String serifFontFamily = 
      prefs.getString("serifFontFamily", "Serif");
    String sansSerifFontFamily = 
      prefs.getString("sansSerifFontFamily", "SansSerif");
    String monospaceFontFamily =
      prefs.getString("monospaceFontFamily", "Monospaced");
    
    // Each generic family name is mapped to the family chosen in preferences.
    FontSpec.alias("serif", serifFontFamily);
    FontSpec.alias("sans-serif", sansSerifFontFamily);
    FontSpec.alias("monospace", monospaceFontFamily);

    // Fonts and colors of the tree view.
    String treeViewFontsAndColors =
      prefs.getString("treeViewFontsAndColors", null);

    // A missing or unparsable value leaves the current tree view settings as they are.
    if (treeViewFontsAndColors != null) {
      TreeViewSettings settings =
        TreeViewSettings.parseFontsAndColors(treeViewFontsAndColors);

      if (settings != null) {
        Editor.getTreeViewFontsAndColors().setFontsAndColors(settings);
      }
    }

    // asyncImageLoading
    String asyncImageLoading =
      prefs.getString("asyncImageLoading", "remote");
    AsyncImageLoading loading;

    // The default is "remote"; any value other than "remote" or "no" selects YES.
    if ("remote".equals(asyncImageLoading)) {
      loading = AsyncImageLoading.REMOTE_IMAGES_ONLY;
    } else if ("no".equals(asyncImageLoading)) {
      loading = AsyncImageLoading.NO;
    } else {
      loading = AsyncImageLoading.YES;
    }

    AsyncImageLoading.setPreference(loading);

    // imageViewportMode
    String imageViewportMode =
      prefs.getString("imageViewportMode", "image");

    ImageViewportMode mode;

    // The default is "image"; any value not recognized falls back to BOX.
    if ("image".equals(imageViewportMode)) {
      mode = ImageViewportMode.IMAGE;
    } else if ("thumbnail".equals(imageViewportMode)) {
      mode = ImageViewportMode.THUMBNAIL;
    } else {
      mode = ImageViewportMode.BOX;
    }

    ImageViewportMode.setAppMode(mode);
  }
}
