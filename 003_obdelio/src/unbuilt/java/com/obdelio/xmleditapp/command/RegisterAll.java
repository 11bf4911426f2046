/*
 * Maps command names to implementing classes in Commands, using one flat table of name/class pairs
 * and then a separate entry for include. The work runs only on the first call to registerAll, and
 * later calls return at once. Whether include maps to the Include class name or to a
 * DisabledCommand object depends on Build.IS_RESTRICTED_EDITION.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.DisabledCommand;
import com.obdelio.xmledit.version.Build;

/**
 * Registers all commands.
 *
 * <ul>
 * <li>Prompt</li>
 * <li>Pick</li>
 * <li>SelectFile</li>
 * <li>SelectConvertedFile</li>
 * <li>ShowMatchingChar</li>
 * <li>MakeParagraphs</li>
 * <li>Alert</li>
 * <li>Confirm</li>
 * <li>Status</li>
 * <li>Beep</li>
 * <li>Include</li>
 * <li>InsertCharByName</li>
 * <li>InsertCharSequence</li>
 * <li>CopyAsInclusion</li>
 * <li>CopyInclusionEnabled</li>
 * <li>CutInclusionEnabled</li>
 * <li>PasteInclusionEnabled</li>
 * <li>SelectBlockAtY</li>
 * <li>XPathSearch</li>
 * <li>ShowContentModel</li>
 * <li>CopyChars</li>
 * <li>SelectPrinter</li>
 * <li>EnsureSelectionAt</li>
 * <li>MoveElement</li>
 * <li>SetObject</li>
 * <li>ExtractObject</li>
 * <li>ViewObject</li>
 * <li>EditObject</li>
 * </ul>
 *
 * @see Commands
 */
public class RegisterAll
{
    /**
     * Set on the first call and never reset, so registration runs at most once while this class
     * stays loaded.
     */
    private static boolean done = false;

    /**
     * Registers all commands.
     */
    public static final void registerAll()
    {
        if (done) {
            return;
        }

        // Set before any registration, so a later call returns early even if one of the
        // registrations below throws.
        done = true;

        // Flat array of pairs in which each even index holds a command name and the next odd index
        // holds its class name. The length must stay even, or the loop reads past the end.
        final String[] commands = {
            "prompt", "com.obdelio.xmleditapp.command.Prompt",
            "pick", "com.obdelio.xmleditapp.command.Pick",
            "selectFile", "com.obdelio.xmleditapp.command.SelectFile",
            "selectConvertedFile", "com.obdelio.xmleditapp.command.SelectConvertedFile",
            "showMatchingChar", "com.obdelio.xmleditapp.command.ShowMatchingChar",
            "makeParagraphs", "com.obdelio.xmleditapp.command.MakeParagraphs",
            "alert", "com.obdelio.xmleditapp.command.Alert",
            "confirm", "com.obdelio.xmleditapp.command.Confirm",
            "status", "com.obdelio.xmleditapp.command.Status",
            "beep", "com.obdelio.xmleditapp.command.Beep",
            "insertCharByName", "com.obdelio.xmleditapp.command.InsertCharByName",
            "insertCharSequence", "com.obdelio.xmleditapp.command.InsertCharSequence",
            "copyAsInclusion", "com.obdelio.xmleditapp.command.CopyAsInclusion",
            "copyInclusionEnabled", "com.obdelio.xmleditapp.command.CopyInclusionEnabled",
            "cutInclusionEnabled", "com.obdelio.xmleditapp.command.CutInclusionEnabled",
            "pasteInclusionEnabled", "com.obdelio.xmleditapp.command.PasteInclusionEnabled",
            "selectBlockAtY", "com.obdelio.xmleditapp.command.SelectBlockAtY",
            "xpathSearch", "com.obdelio.xmleditapp.command.XPathSearch",
            "showContentModel", "com.obdelio.xmleditapp.command.ShowContentModel",
            "copyChars", "com.obdelio.xmleditapp.command.CopyChars",
            "selectPrinter", "com.obdelio.xmleditapp.command.SelectPrinter",
            "ensureSelectionAt", "com.obdelio.xmleditapp.command.EnsureSelectionAt",
            "moveElement", "com.obdelio.xmleditapp.command.MoveElement",
            "setObject", "com.obdelio.xmleditapp.command.SetObject",
            "extractObject", "com.obdelio.xmleditapp.command.ExtractObject",
            "viewObject", "com.obdelio.xmleditapp.command.ViewObject",
            "editObject", "com.obdelio.xmleditapp.command.EditObject",

            // "include" is editionSpecific. See below.
        };

        // Steps by two. With 54 entries, i runs 0, 2, and so on up to 52, which registers 27
        // name/class pairs.
        for (int i = 0; i < commands.length; i += 2) {
            Commands.register(commands[i], commands[i + 1]);
        }

        // The name include is registered in both branches. The restricted edition passes a
        // DisabledCommand object instead of the Include class name.
        if (Build.IS_RESTRICTED_EDITION) {
            Commands.register("include", new DisabledCommand());
        } else {
            Commands.register("include", "com.obdelio.xmleditapp.command.Include");
        }
    }
}
