/*
 * Runs the recalc and auto-recalc commands on the Spreadsheet stored in the document's
 * SPREADSHEET_PROPERTY. prepare accepts a command only when such a spreadsheet is attached and the
 * command is one of five known names. doExecute relies on that check and casts the property
 * without testing it again.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
Execute controlling command such as "recalc".
*/
public class SpreadsheetControl extends RecordableCommand 
    implements Constants
{                                   
    public SpreadsheetControl()
    {}

    public boolean prepare(
        DocumentView view, String command, int mx, int my)
    {
        Document document = view.getDocument();
        if (document == null) {
            return false;
        }

        // When setSpreadsheet skipped the document, for example a configuration document, the
        // property is missing and every command here is disabled.
        Object value = document.getProperty(SPREADSHEET_PROPERTY);
        if (value == null || !(value instanceof Spreadsheet)) {
            return false;
        }

        if ("recalc".equals(command) ||
            "toggleAutoRecalc".equals(command) ||
            "autoRecalcOn".equals(command) ||
            "autoRecalcOff".equals(command) ||
            "isAutoRecalc".equals(command)) 
        {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "recalc" returns null; the other four commands return the resulting auto-recalc state as a
     * Boolean, and "isAutoRecalc" only reads it.
     */
    protected Object doExecute(
        DocumentView view, String command, int mx, int my)
    {
        Document document = view.getDocument();
        Spreadsheet spreadsheet = (Spreadsheet) document.getProperty(
            SPREADSHEET_PROPERTY);

        if ("recalc".equals(command)) {
            spreadsheet.recalc();
            return null;
        }

        // All remaining commands should return new autoRecalc value.

        boolean autoRecalc = spreadsheet.isAutoRecalc();

        if ("toggleAutoRecalc".equals(command)) {
            autoRecalc = !autoRecalc;
            spreadsheet.setAutoRecalc(autoRecalc);

        } else if ("autoRecalcOn".equals(command)) {
            // The setter is called only when the state actually changes, so "autoRecalcOn" while
            // already on returns TRUE without calling setAutoRecalc.
            if (!autoRecalc) {
                autoRecalc = true;
                spreadsheet.setAutoRecalc(autoRecalc);
            }
        } else if ("autoRecalcOff".equals(command)) {
            if (autoRecalc) {
                autoRecalc = false;
                spreadsheet.setAutoRecalc(autoRecalc);
            }
        }

        return ((autoRecalc) ? Boolean.TRUE : Boolean.FALSE);
    }
}
