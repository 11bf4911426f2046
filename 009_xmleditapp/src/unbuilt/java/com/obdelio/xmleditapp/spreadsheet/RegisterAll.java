/*
 * Registers a new spreadsheet control and three other command objects with Commands under fixed
 * names, each with the flag true. Until registerAll has run, none of these names is registered.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.edit.Commands;

/**
 * @exclude Exclude this class from public API documentation.
 */
public class RegisterAll
{
    public RegisterAll()
    {
    }

    public static final void registerAll()
    {
        Commands.register("spreadsheet", new SpreadsheetControl(), true);

        Commands.register("setFormula", new SetFormula(), true);
        Commands.register("removeFormulas", new RemoveFormulas(), true);
        Commands.register("showColumnRowLabels", new ShowColumnRowLabels(),
                          true);
    }
}
