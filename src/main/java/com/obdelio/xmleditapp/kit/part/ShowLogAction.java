/*
 * Shows the application's status log, using a filter that initApp() derives once from the log
 * name: the text between a leading "{" and the last "}", otherwise empty.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

/**
 * The Show Log action.
 */
public final class ShowLogAction extends AppAction {
    private String[] filters;

    @Override
    public void initApp(App app, String id) {
        super.initApp(app, id);

        String filter = app.getStatusLogName();

        int k;
        // Example: "{abc}x" gives k = 4 and the filter "abc"; "{}" gives k = 1 and an empty
        // filter; a name without braces gives an empty filter.
        if (filter.startsWith("{") && (k = filter.lastIndexOf('}')) >= 1) {
            filter = filter.substring(1, k);
        } else {
            filter = "";
        }

        filters = new String[]{filter, null, "", null};
    }

    @Override
    public void doIt() {
        ShowLog.showLog(app.getHostComponent(), app.getStatusLogName(),
                filters, 5000);
    }

    @Override
    public void updateEnabled() {
        // nothing to do
    }
}

// end of file
