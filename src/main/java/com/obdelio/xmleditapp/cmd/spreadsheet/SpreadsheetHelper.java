/*
 * Keeps application-wide spreadsheet defaults and attaches a configured Spreadsheet to a document.
 * setSpreadsheet copies the current maxIterations and autoRecalc values into each new spreadsheet,
 * so changing a default later affects only spreadsheets created afterwards. Spreadsheet messages
 * are shown in the status bar.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;

import java.awt.Component;

public final class SpreadsheetHelper implements Constants
{
    /**
     * Starting auto-recalc state for each new spreadsheet; by default it is true.
     */
    private static boolean autoRecalc = true;
    /**
     * Iteration limit copied into each new spreadsheet; by default it is 20.
     */
    private static int maxIterations = 20;
    private static boolean cacheDocuments = true;

    public static void setAutoRecalc(boolean newValue)
    {
        autoRecalc = newValue;
    }

    public static boolean isAutoRecalc()
    {
        return autoRecalc;
    }

    public static void setCachingDocuments(boolean newValue)
    {
        cacheDocuments = newValue;
    }

    public static boolean isCachingDocuments()
    {
        return cacheDocuments;
    }

    public static void setMaxIterations(int newValue)
    {
        maxIterations = newValue;
    }

    public static int getMaxIterations()
    {
        return maxIterations;
    }

    public static void setSpreadsheet(Document document, Component windowOrPanel)
    {
        // Configuration documents never get a spreadsheet.
        if (document.getRootElement().getNamespace() == Namespace.CONFIGURATION) {
            return;
        }

        // The console turns each spreadsheet message into one status line: whitespace is collapsed
        // and a message id is chosen by severity.
        Spreadsheet spreadsheet = new Spreadsheet(new Console() {
            public void showMessage(String message, MessageType severityType) {
                message = XMLText.collapseWhiteSpace(message);

                String id = "spreadsheetError";

                switch (severityType) {
                // Info and warning have their own message; any other severity is shown as an error.
                case INFO:
                    id = "spreadsheetInfo";
                    break;
                case WARNING:
                    id = "spreadsheetWarning";
                    break;
                }
                
                ShowStatus.showStatus(Msg.msg(id, message));
            }
        });
        spreadsheet.setMaxIterations(maxIterations);
        spreadsheet.setAutoRecalc(autoRecalc);

        // The property is stored before setDocument is called, so anything that reads
        // SPREADSHEET_PROPERTY while setDocument runs already finds the spreadsheet.
        document.putProperty(SPREADSHEET_PROPERTY, spreadsheet);
        spreadsheet.setDocument(document);

        // Shown only when a spreadsheet was attached; configuration documents return earlier with
        // no message.
        ShowStatus.showStatus(Msg.msg("spreadsheetActivated"));
    }
}
