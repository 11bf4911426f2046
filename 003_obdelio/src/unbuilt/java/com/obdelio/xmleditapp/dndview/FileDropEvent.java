/*
 * Event that carries the URL of a dropped file under the fixed name "file-drop"; getInfo exposes
 * that URL as its single "url" entry.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.AppEvent;

import java.net.URL;

public class FileDropEvent extends AppEvent {
    private URL url;

    public FileDropEvent(Object source, URL url, int eventKind, int eventId) {
        super(source, "file-drop", eventKind, eventId);

        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public AppEvent.Info[] getInfo() {
        return new AppEvent.Info[] {
            new AppEvent.Info("url", url),
        };
    }
}
