/*
 * Carries a dropped string and an optional URL of the dragged selection as a "drop" application
 * event. getInfo turns them into name/value pairs on first call and caches the array. Entries come
 * in a fixed order: "value" always; then "url", and "file" only after a url, when the value
 * resolves through URLUtil; then "dragged-selection-in" when that URL is set. The count is worked
 * out first so the array has exactly that size; a value that resolves to a local file plus a
 * selection URL gives 4 entries.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.AppEvent;

import java.io.File;
import java.net.URL;

public final class DropEvent extends AppEvent
{
    public final String value;
    public final URL draggedSelectionIn;

    public DropEvent(Object source, String spec, URL url, int x, int y)
    {
        super(source, "drop", x, y);

        value = spec;
        draggedSelectionIn = url;
    }

    private Info[] info;

    public Info[] getInfo()
    {
        if (info == null) {
            URL url = URLUtil.urlOrFile(value, true, true);
            File file = null;
            if (url != null) {
                file = URLUtil.urlToFile(url);
            }

            int count = 1;
            if (url != null) {
                ++count;
                if (file != null) {
                    ++count;
                }
            }
            if (draggedSelectionIn != null) {
                ++count;
            }

            info = new Info[count];
                
            int i = 0;

            info[i++] = new Info("value", value);
            if (url != null) {
                info[i++] = new Info("url", url.toExternalForm());
                if (file != null) {
                    info[i++] = new Info("file", file.getPath());
                }
            }
            if (draggedSelectionIn != null) {
                info[i++] = new Info("dragged-selection-in", 
                                     draggedSelectionIn.toExternalForm());
            }
        }

        return info;
    }
}
