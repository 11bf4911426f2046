/*
 * Registers, once per run, the misspelled-text highlight delegate and the "autoSpellChecker"
 * command with its implementing class name.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.edit.Commands;

public class RegisterAll
{
    // Registers only once; later calls do nothing.
    public static final void registerAll()
    {
        if (done) {
            return;
        }
        done = true;

        MisspelledTextHighlightFactory.registerAsDelegate();

        // The command is registered by class name string, not by a class reference.
        Commands.register("autoSpellChecker",
                          "com.obdelio.xmleditapp.autospell.AutoSpellCheckerControl");
    }

    private static boolean done;
}
