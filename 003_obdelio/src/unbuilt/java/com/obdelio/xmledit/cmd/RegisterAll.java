/*
 * Registers the editor's built-in commands with Commands, mapping each command name to the fully
 * qualified name of the class that implements it. The table is one flat string array read two
 * entries at a time, name first and class second, and a static flag turns every call after the
 * first into a no-op.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.Commands;

/**
 * Holds only static state and cannot be instantiated, because the constructor is private.
 */
public final class RegisterAll 
{
    private RegisterAll() {}

    /**
     * Safe to call from several start-up paths: only the first call registers anything.
     */
    public static void registerAll() 
    {
	if (done) {
	    return;
	}

	// The flag is set before any registration, so a later call returns early even if a
	// registration below throws part way through.
	done = true;

        // Entries alternate between a command name at an even index and a class name at the next
        // odd index. A new command needs both strings added together, next to each other; a lone
        // string would shift every later pair and make the last one read past the end of the
        // array. Command names need not match class names: "replaceText" is bound to the search
        // package's Replace class, while "replace" is bound to the edit package's Replace class.
        // Classes are named only as strings here, so a misspelt class name shows up only where
        // Commands resolves it, not at compile time.
        String[] s =
	{
//       Command name             Java class name

            "execute",             "com.obdelio.xmledit.cmd.Execute",
            "insertString",        "com.obdelio.xmledit.cmd.InsertString",
            "listBindings",        "com.obdelio.xmledit.cmd.ListBindings",
            "recordMacro",         "com.obdelio.xmledit.cmd.RecordMacro",

            "cancelSelection",     "com.obdelio.xmledit.cmd.select.CancelSelection",
            "center",              "com.obdelio.xmledit.cmd.select.Center",
            "extendSelectionAt",   "com.obdelio.xmledit.cmd.select.ExtendSelectionAt",
            "moveDotTo",           "com.obdelio.xmledit.cmd.select.MoveDotTo",
            "selectAt",            "com.obdelio.xmledit.cmd.select.SelectAt",
            "selectNode",          "com.obdelio.xmledit.cmd.select.SelectNode",
            "selectNodeAt",        "com.obdelio.xmledit.cmd.select.SelectNodeAt",
            "selectText",          "com.obdelio.xmledit.cmd.select.SelectText",
            "selectTo",            "com.obdelio.xmledit.cmd.select.SelectTo",
            "showMatchingChar",    "com.obdelio.xmledit.cmd.select.ShowMatchingChar",
            "refresh",             "com.obdelio.xmledit.cmd.select.Refresh",
            "toggleCollapsed",     "com.obdelio.xmledit.cmd.select.ToggleCollapsed",

            "add",                   "com.obdelio.xmledit.cmd.edit.Add",
            "addBlockInFlow",        "com.obdelio.xmledit.cmd.edit.AddBlockInFlow",
            "copy",                  "com.obdelio.xmledit.cmd.edit.Copy",
            "convert",               "com.obdelio.xmledit.cmd.edit.Convert",
            "convertCase",           "com.obdelio.xmledit.cmd.edit.ConvertCase",
            "cut",                   "com.obdelio.xmledit.cmd.edit.Cut",
            "delete",                "com.obdelio.xmledit.cmd.edit.Delete",
            "deleteChar",            "com.obdelio.xmledit.cmd.edit.DeleteChar",
            "deleteSelectionOrDeleteChar",
                               "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrDeleteChar",
            "deleteSelectionOrJoinBlockOrDeleteChar",
                   "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrJoinBlockOrDeleteChar",
            "deleteWord",            "com.obdelio.xmledit.cmd.edit.DeleteWord",
            "contextualMenu",        "com.obdelio.xmledit.cmd.edit.ContextualMenu",
            "{contextualMenuItems}xxeEditMenuItems", "com.obdelio.xmledit.cmd.edit.EditMenuItems",
            "editPITarget",          "com.obdelio.xmledit.cmd.edit.EditPITarget",
            "insert",                "com.obdelio.xmledit.cmd.edit.Insert",
            "insertControlChar",     "com.obdelio.xmledit.cmd.edit.InsertControlChar",
            "insertNewlineOrSplitBlock",   
                               "com.obdelio.xmledit.cmd.edit.InsertNewlineOrSplitBlock",
            "insertNode",            "com.obdelio.xmledit.cmd.edit.InsertNode",
            "insertOrOverwriteString",
                             "com.obdelio.xmledit.cmd.edit.InsertOrOverwriteString",
            "insertSameBlock",       "com.obdelio.xmledit.cmd.edit.InsertSameBlock",
            "insertTextOrMoveDot",   "com.obdelio.xmledit.cmd.edit.InsertTextOrMoveDot",
            "join",                  "com.obdelio.xmledit.cmd.edit.Join",
            "moveElement",           "com.obdelio.xmledit.cmd.edit.MoveElement",
            "overwriteString",       "com.obdelio.xmledit.cmd.edit.OverwriteString",
            "overwriteMode",         "com.obdelio.xmledit.cmd.edit.OverwriteMode",
            "paste",                 "com.obdelio.xmledit.cmd.edit.Paste",
            "pasteSystemSelection",  "com.obdelio.xmledit.cmd.edit.PasteSystemSelection",
            "redo",                  "com.obdelio.xmledit.cmd.edit.Redo",
            "repeat",                "com.obdelio.xmledit.cmd.edit.Repeat",
            "replace",               "com.obdelio.xmledit.cmd.edit.Replace",
            "setProperty",           "com.obdelio.xmledit.cmd.edit.SetProperty",
            "setReadOnly",           "com.obdelio.xmledit.cmd.edit.SetReadOnly",
            "split",                 "com.obdelio.xmledit.cmd.edit.Split",
            "undo",                  "com.obdelio.xmledit.cmd.edit.Undo",
            "wrap",                  "com.obdelio.xmledit.cmd.edit.Wrap",

            "copyAsInclusion",       "com.obdelio.xmledit.cmd.include.CopyAsInclusion",
            "include",               "com.obdelio.xmledit.cmd.include.Include",
            "reinclude",             "com.obdelio.xmledit.cmd.include.Reinclude",
            "uninclude",             "com.obdelio.xmledit.cmd.include.Uninclude",
            "updateInclusions",      "com.obdelio.xmledit.cmd.include.UpdateInclusions",
            "xIncludeText",          "com.obdelio.xmledit.cmd.include.XIncludeText",

            "addAttribute",          "com.obdelio.xmledit.cmd.attribute.AddAttribute",
            "editAttributes",        "com.obdelio.xmledit.cmd.attribute.EditAttributes",
            "putAttribute",          "com.obdelio.xmledit.cmd.attribute.PutAttribute",
            "removeAttribute",       "com.obdelio.xmledit.cmd.attribute.RemoveAttribute",

            "insertCharByName",      "com.obdelio.xmledit.cmd.character.InsertCharByName",
            "insertCharSequence",    "com.obdelio.xmledit.cmd.character.InsertCharSequence",
            "insertSpecialChars",    "com.obdelio.xmledit.cmd.character.InsertSpecialChars",

            "declareNamespace",      "com.obdelio.xmledit.cmd.namespace.DeclareNamespace",

            "checkValidity",         "com.obdelio.xmledit.cmd.validate.CheckValidity",
            "showContentModel",      "com.obdelio.xmledit.cmd.validate.ShowContentModel",

            "run",                   "com.obdelio.xmledit.cmd.run.Run",
            "start",                 "com.obdelio.xmledit.cmd.run.Start",
            "showElementReference",  "com.obdelio.xmledit.cmd.run.ShowElementReference",

            "search",                "com.obdelio.xmledit.cmd.search.Search",
            "searchReplace",         "com.obdelio.xmledit.cmd.search.SearchReplace",
            "replaceText",           "com.obdelio.xmledit.cmd.search.Replace",
            "copyChars",             "com.obdelio.xmledit.cmd.search.CopyChars",

            "xpathSearch",           "com.obdelio.xmledit.cmd.xsearch.XPathSearch",

            "spellCheck",            "com.obdelio.xmledit.cmd.spell.SpellCheck"
	};

	// Steps by two so that s[i] is always a command name and s[i + 1] the class registered under
	// it.
	for (int i = 0; i < s.length; i += 2) {
	    Commands.register(s[i], s[i + 1]);
	}
    }

    /**
     * Static, so the guard holds for the whole class loader rather than per caller.
     */
    private static boolean done;
}
