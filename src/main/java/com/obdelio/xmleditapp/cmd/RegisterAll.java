/*
 * Registers, at most once per run, the highlight factories and named commands that the application
 * adds to the editing framework. It first installs the misspelled-text and diff highlight
 * delegates and a factory package for styled views. It then walks a flat array of name and
 * class-name pairs, passing each pair to Commands.register. The spreadsheet commands are handled
 * separately: in the restricted edition each of their names is bound to a Fail command object
 * instead of its class.
 */
package com.obdelio.xmleditapp.cmd;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmleditapp.cmd.autospell.MisspelledTextHighlightFactory;
import com.obdelio.xmleditapp.cmd.diff.DiffHighlightFactory;
import com.obdelio.xmleditapp.cmd.helper.Fail;
import com.obdelio.xmleditapp.edition.Edition;

/**
 * Helper class for registering all the application-specific commands.
 */
public final class RegisterAll
{
    private RegisterAll() {}

    public static final void registerAll()
    {
        // The done flag makes repeated calls do nothing; it is set before any registration, so a
        // call made while registering also returns at once.
        if (done)
            return;

        done = true;

        // MisspelledTextHighlightFactory keeps its own guard flag, so this call is harmless even
        // apart from the guard in registerAll.
        MisspelledTextHighlightFactory.registerAsDelegate();
        // The marks of compared revisions; remarks are drawn by the style sheet function
        // remark-indicator() (cmd.diff.RemarkIndicator).
        DiffHighlightFactory.registerAsDelegate();
        // Gives StyledViewFactory the diff command package name, alongside the diff highlight
        // delegate registered above.
        StyledViewFactory.addFactoryPackageName("com.obdelio.xmleditapp.cmd.diff");

        // Entries come in pairs: an even index holds the command name and the next index holds its
        // fully qualified class name. The length must stay even, since an odd final entry would
        // make lst[i + 1] run past the end.
        String[] lst = {
            // select

            "drag", "com.obdelio.xmleditapp.cmd.select.Drag",
            "ensureSelectionAt", "com.obdelio.xmleditapp.cmd.select.EnsureSelectionAt",
            "selectBlockAtY", "com.obdelio.xmleditapp.cmd.select.SelectBlockAtY",
            "selectLink", "com.obdelio.xmleditapp.cmd.select.SelectLink",
            "showTags", "com.obdelio.xmleditapp.cmd.select.ShowTags",
            "listAnchors", "com.obdelio.xmleditapp.cmd.select.ListAnchors",

            // link (the document's link scheme, configuration element linkScheme)

            "addLink", "com.obdelio.xmleditapp.cmd.link.AddLink",

            // object

            "editObject", "com.obdelio.xmleditapp.cmd.object.EditObject",
            "extractObject", "com.obdelio.xmleditapp.cmd.object.ExtractObject",
            "setObject", "com.obdelio.xmleditapp.cmd.object.SetObject",
            "viewObject", "com.obdelio.xmleditapp.cmd.object.ViewObject",
            "setImageMode", "com.obdelio.xmleditapp.cmd.object.SetImageMode",
            "resizeSVG", "com.obdelio.xmleditapp.command.ResizeSVG",
            "resizeImage", "com.obdelio.xmleditapp.cmd.object.ResizeImage",
            "setOnclick", "com.obdelio.xmleditapp.cmd.object.SetOnclick",

            // edit

            "drop", "com.obdelio.xmleditapp.cmd.edit.Drop",
            "formatTextAs", "com.obdelio.xmleditapp.cmd.edit.FormatTextAs",
            "pasteAfterAs", "com.obdelio.xmleditapp.cmd.edit.PasteAfterAs",
            "incrSectionLevel", "com.obdelio.xmleditapp.command.IncrSectionLevel",
            "decrSectionLevel", "com.obdelio.xmleditapp.command.DecrSectionLevel",
            "copyImage", "com.obdelio.xmleditapp.cmd.edit.CopyImage",
            "pasteAs", "com.obdelio.xmleditapp.cmd.edit.PasteAs",
            "pasteImageAs", "com.obdelio.xmleditapp.cmd.edit.PasteImageAs",
            "demoteListItem", "com.obdelio.xmleditapp.cmd.edit.DemoteListItem",
            "promoteListItem", "com.obdelio.xmleditapp.cmd.edit.PromoteListItem",
            "normalizeWhiteSpacePre", "com.obdelio.xmleditapp.cmd.edit.NormalizeWhiteSpacePre",
            "toggleTextStyle", "com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle",

            // table templates

            "resizeTableTemplate", "com.obdelio.xmleditapp.cmd.table.ResizeTableTemplate",
            "resizeCALSTableTemplate", "com.obdelio.xmleditapp.cmd.table.ResizeCALSTableTemplate",

            // ---------------------------------------------------------

            // helper

            "alert", "com.obdelio.xmleditapp.cmd.helper.Alert",
            "beep", "com.obdelio.xmleditapp.cmd.helper.Beep",
            "confirm", "com.obdelio.xmleditapp.cmd.helper.Confirm",
            "copyToClipboard", "com.obdelio.xmleditapp.command.CopyToClipboard",
            "fail", "com.obdelio.xmleditapp.cmd.helper.Fail",
            "makeParagraphs", "com.obdelio.xmleditapp.cmd.helper.MakeParagraphs",
            "pick", "com.obdelio.xmleditapp.cmd.helper.Pick",
            "pass", "com.obdelio.xmleditapp.cmd.helper.Pass",
            "preview", "com.obdelio.xmleditapp.cmd.helper.Preview",
            "prompt", "com.obdelio.xmleditapp.cmd.helper.Prompt",
            "selectConvertedFile", "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",
            "selectFile", "com.obdelio.xmleditapp.cmd.helper.SelectFile",
            "selectPrinter", "com.obdelio.xmleditapp.cmd.helper.SelectPrinter",
            "status", "com.obdelio.xmleditapp.cmd.helper.Status",
            "webSearch", "com.obdelio.xmleditapp.cmd.helper.WebSearch",

            // helper - auto spell

            "autoSpellChecker", "com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerControl",
            "autoSpellOrEditMenu", "com.obdelio.xmleditapp.cmd.autospell.AutoSpellOrEditMenu",
            "{contextualMenu}AutoSpellMenu", "com.obdelio.xmleditapp.cmd.autospell.AutoSpellMenu",

            // differences and remarks

            "remark", "com.obdelio.xmleditapp.cmd.diff.Remark",
            "diffSupport", "com.obdelio.xmleditapp.cmd.diff.DiffSupport",
        };

        // Steps by two so each pass reads one name and its class: i = 0 registers drag with its
        // Drag class, and i = 2 registers ensureSelectionAt.
        for (int i = 0; i < lst.length; i += 2) {
            Commands.register(lst[i], lst[i + 1]);
        }

        // Same name and class pairing, but registered separately because the outcome depends on
        // the edition.
        String[] lst2 = {
            // spreadsheet

            "spreadsheet", "com.obdelio.xmleditapp.cmd.spreadsheet.SpreadsheetControl",
            "setFormula", "com.obdelio.xmleditapp.cmd.spreadsheet.SetFormula",
            "removeFormulas", "com.obdelio.xmleditapp.cmd.spreadsheet.RemoveFormulas",
            "showColumnRowLabels", "com.obdelio.xmleditapp.cmd.spreadsheet.ShowColumnRowLabels",
        };

        // When restricted, the names stay registered, but each is bound to its own new Fail object
        // and the class names at odd indexes are not read.
        if (Edition.IS_RESTRICTED_EDITION) {
            // Illegal.

            for (int i = 0; i < lst2.length; i += 2) {
                Commands.register(lst2[i], new Fail());
            }
        } else {
            for (int i = 0; i < lst2.length; i += 2) {
                Commands.register(lst2[i], lst2[i + 1]);
            }
        }
    }

    /**
     * Process-wide flag read and set only by registerAll; it is never reset, so registration
     * happens at most once while the class is loaded.
     */
    private static boolean done;
}
