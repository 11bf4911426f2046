/*
 * Picks the location for saving a copy of the active document and remembers it. init proposes a
 * default URL, asks through ChooseURLSupport (with a chooser only if a preference allows it), and
 * leaves the result in the outURL field inherited from SaveAsAction. The last chosen copy URL is
 * kept in preferences to seed the next default.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.MalformedURLException;
import java.net.URL;

public class SaveCopyAction extends SaveAsAction
{
    public SaveCopyAction()
    {
        super(true);
    }

    protected boolean init()
    {
        OpenedDocument doc = app.getActiveOpenedDocument();
        if (doc == null) {
            return false;
        }

        URL location = doc.getLocation();
        URL defaultSaveCopyURL = location;

        Preferences prefs = app.getPreferences();
        URL lastSaveCopyURL = prefs.getURL(
            "lastSaveCopyURL", null);
        if (lastSaveCopyURL != null) {
            String baseName = URLUtil.getRawBaseName(location);
            if (baseName != null && baseName.length() > 0) {
                try {
                    // The document's base name is resolved against the last copy URL, placing it
                    // in that URL's directory; on a malformed result the document's own location
                    // stays the default.
                    defaultSaveCopyURL = new URL(lastSaveCopyURL, baseName);
                } catch (MalformedURLException e) {
                    //Nothing.
                }
            }
        }

        boolean doSelect = app.getURLChooserPreference(
            "useURLChooserToSaveCopy", true);
        // The general "useURLChooser" preference is consulted only when the save-copy specific one
        // is false.
        if (!doSelect) {
            doSelect = app.getURLChooserPreference(
                "useURLChooser", false);
        }
        
        outURL = ChooseURLSupport.getInstance(app).selectSaveURL(
            defaultSaveCopyURL, ChooseURLSupport.extensionOrXML(
                location),
            doSelect);
        if (outURL == null) {
            return false;
        }

        // Stored only after a URL was chosen, so cancelling keeps the previous value.
        prefs.putURL("lastSaveCopyURL", outURL);

        return true;
    }
}
