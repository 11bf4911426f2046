/*
 * Registers the editor's built-in commands with Commands by name, once per loaded class.
 * registerAll holds a flat array of name and class-name pairs grouped by package and hands each
 * pair to Commands.register in array order. The done flag makes every call after the first return
 * at once. Further commands can then be registered directly through Commands.register.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.Commands;

/** 
    Utility class which registers all the commands provided by this package to
    the <code>Commands</code> class.

    @see com.obdelio.xmledit.edit.Commands Commands
*/
public final class RegisterAll {
    /**
     * Private constructor: the class offers only the static registerAll and is never instantiated.
     */
    private RegisterAll() {}
    
    /**
     * Static flag shared by all callers; set by the first call to registerAll and never reset, so
     * the list below is registered at most once per loaded class.
     */
    private static boolean done = false;
    
    /**
        Registers all the commands provided by this package to the
        <code>Commands</code> class.
        
        <p>After calling this method, additional command of your own may
        be registered explicitly by calling {@link 
        com.obdelio.xmledit.edit.Commands#register Commands.register}.
    */
    public static void registerAll() {
        // Any call after the first does nothing.
        if (done) {
            return;
        }
        // Set before the loop, so even a call that stops part way through counts as done, and
        // later calls will not retry.
        done = true;
        
        // Each even index holds a command name and the following odd index the fully qualified
        // class name given to Commands.register. Names need not match class names. The two Replace
        // classes register as "replace" (cmd.edit) and "replaceText" (cmd.search). The two
        // SearchReplace classes register as "searchReplace" (cmd.search) and
        // "searchReplaceElement" (cmd.xsearch). "start" names cmd.run.Start, not the start
        // parameter of recordMacro. "{contextualMenuItems}xxeEditMenuItems" is passed exactly as
        // written. Class names are plain strings, so a misspelled or moved class is not caught by
        // the compiler.
        final String registrations[] = {
            /*----------------------------------------------------------*/
            // From the cmd package

            "clipboardGet", "com.obdelio.xmledit.cmd.ClipboardGet",
            "execute", "com.obdelio.xmledit.cmd.Execute",
            "insertString", "com.obdelio.xmledit.cmd.InsertString",
            "listBindings", "com.obdelio.xmledit.cmd.ListBindings",
            "recordMacro", "com.obdelio.xmledit.cmd.RecordMacro",

            /*----------------------------------------------------------*/
            // From the cmd.select package

            "bookmark", "com.obdelio.xmledit.cmd.select.Bookmark",
            "cancelSelection", "com.obdelio.xmledit.cmd.select.CancelSelection",
            "center", "com.obdelio.xmledit.cmd.select.Center",
            "extendSelectionAt", "com.obdelio.xmledit.cmd.select.ExtendSelectionAt",
            "moveDotTo", "com.obdelio.xmledit.cmd.select.MoveDotTo",
            "selectAt", "com.obdelio.xmledit.cmd.select.SelectAt",
            "selectNode", "com.obdelio.xmledit.cmd.select.SelectNode",
            "selectNodeAt", "com.obdelio.xmledit.cmd.select.SelectNodeAt",
            "selectText", "com.obdelio.xmledit.cmd.select.SelectText",
            "selectTo", "com.obdelio.xmledit.cmd.select.SelectTo",
            "showMatchingChar", "com.obdelio.xmledit.cmd.select.ShowMatchingChar",
            "refresh", "com.obdelio.xmledit.cmd.select.Refresh",
            "toggleCollapsed", "com.obdelio.xmledit.cmd.select.ToggleCollapsed",
            "selectById", "com.obdelio.xmledit.cmd.select.SelectById",

            /*----------------------------------------------------------*/
            // From the cmd.edit package

            "add", "com.obdelio.xmledit.cmd.edit.Add",
            "addBlockInFlow", "com.obdelio.xmledit.cmd.edit.AddBlockInFlow", 
            "changeElementName", "com.obdelio.xmledit.cmd.edit.ChangeElementName",
            "copy", "com.obdelio.xmledit.cmd.edit.Copy", 
            "convert", "com.obdelio.xmledit.cmd.edit.Convert", 
            "convertCase", "com.obdelio.xmledit.cmd.edit.ConvertCase", 
            "cut", "com.obdelio.xmledit.cmd.edit.Cut", 
            "delete", "com.obdelio.xmledit.cmd.edit.Delete", 
            "deleteChar", "com.obdelio.xmledit.cmd.edit.DeleteChar", 
            "deleteSelectionOrDeleteChar", "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrDeleteChar",
            "deleteSelectionOrJoinBlockOrDeleteChar", "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrJoinBlockOrDeleteChar",
            "deleteSelectionOrJoinOrDeleteChar", "com.obdelio.xmledit.cmd.edit.DeleteSelectionOrJoinOrDeleteChar",
            "deleteWord", "com.obdelio.xmledit.cmd.edit.DeleteWord", 
            "contextualMenu", "com.obdelio.xmledit.cmd.edit.ContextualMenu",
            "{contextualMenuItems}xxeEditMenuItems", "com.obdelio.xmledit.cmd.edit.EditMenuItems",
            "editMenu", "com.obdelio.xmledit.cmd.edit.EditMenu",
            "editPITarget", "com.obdelio.xmledit.cmd.edit.EditPITarget", 
            "insert", "com.obdelio.xmledit.cmd.edit.Insert", 
            "insertControlChar", "com.obdelio.xmledit.cmd.edit.InsertControlChar", 
            "insertNewlineOrSplitBlock", "com.obdelio.xmledit.cmd.edit.InsertNewlineOrSplitBlock", 
            "insertNode", "com.obdelio.xmledit.cmd.edit.InsertNode", 
            "insertOrOverwriteString", "com.obdelio.xmledit.cmd.edit.InsertOrOverwriteString", 
            "insertSameBlock", "com.obdelio.xmledit.cmd.edit.InsertSameBlock", 
            "insertTextOrMoveDot", "com.obdelio.xmledit.cmd.edit.InsertTextOrMoveDot", 
            "join", "com.obdelio.xmledit.cmd.edit.Join", 
            "joinOrDeleteChar", "com.obdelio.xmledit.cmd.edit.JoinOrDeleteChar",
            "moveElement", "com.obdelio.xmledit.cmd.edit.MoveElement", 
            "overwriteString", "com.obdelio.xmledit.cmd.edit.OverwriteString", 
            "overwriteMode", "com.obdelio.xmledit.cmd.edit.OverwriteMode", 
            "paste", "com.obdelio.xmledit.cmd.edit.Paste", 
            "pasteSystemSelection", "com.obdelio.xmledit.cmd.edit.PasteSystemSelection",
            "redo", "com.obdelio.xmledit.cmd.edit.Redo", 
            "repeat", "com.obdelio.xmledit.cmd.edit.Repeat", 
            "replace", "com.obdelio.xmledit.cmd.edit.Replace", 
            "setProperty", "com.obdelio.xmledit.cmd.edit.SetProperty", 
            "setReadOnly", "com.obdelio.xmledit.cmd.edit.SetReadOnly", 
            "split", "com.obdelio.xmledit.cmd.edit.Split", 
            "undo", "com.obdelio.xmledit.cmd.edit.Undo", 
            "wrap", "com.obdelio.xmledit.cmd.edit.Wrap", 

            /*----------------------------------------------------------*/
            // From the cmd.include package

            "copyAsInclusion", "com.obdelio.xmledit.cmd.include.CopyAsInclusion",
            "include", "com.obdelio.xmledit.cmd.include.Include",
            "reinclude", "com.obdelio.xmledit.cmd.include.Reinclude", 
            "uninclude", "com.obdelio.xmledit.cmd.include.Uninclude", 
            "updateInclusions", "com.obdelio.xmledit.cmd.include.UpdateInclusions", 
            "xIncludeText", "com.obdelio.xmledit.cmd.include.XIncludeText", 

            /*----------------------------------------------------------*/
            // From the cmd.attribute package

            "addAttribute", "com.obdelio.xmledit.cmd.attribute.AddAttribute", 
            "editAttribute", "com.obdelio.xmledit.cmd.attribute.EditAttribute", 
            "editAttributes", "com.obdelio.xmledit.cmd.attribute.EditAttributes", 
            "putAttribute", "com.obdelio.xmledit.cmd.attribute.PutAttribute", 
            "removeAttribute", "com.obdelio.xmledit.cmd.attribute.RemoveAttribute", 

            /*----------------------------------------------------------*/
            // From the cmd.character package

            "insertCharByName", "com.obdelio.xmledit.cmd.character.InsertCharByName", 
            "insertCharSequence", "com.obdelio.xmledit.cmd.character.InsertCharSequence", 
            "insertSpecialChars", "com.obdelio.xmledit.cmd.character.InsertSpecialChars", 

            /*----------------------------------------------------------*/
            // From the cmd.namespace package

            "declareNamespace", "com.obdelio.xmledit.cmd.namespace.DeclareNamespace", 

            /*----------------------------------------------------------*/
            // From the cmd.validate package

            "checkValidity", "com.obdelio.xmledit.cmd.validate.CheckValidity", 
            "showContentModel", "com.obdelio.xmledit.cmd.validate.ShowContentModel", 

            /*----------------------------------------------------------*/
            // From the cmd.run package

            "run", "com.obdelio.xmledit.cmd.run.Run", 
            "start", "com.obdelio.xmledit.cmd.run.Start", 
            "showElementReference", "com.obdelio.xmledit.cmd.run.ShowElementReference", 

            /*----------------------------------------------------------*/
            // From the cmd.search package

            "search", "com.obdelio.xmledit.cmd.search.Search", 
            "searchReplace", "com.obdelio.xmledit.cmd.search.SearchReplace", 
            "replaceText", "com.obdelio.xmledit.cmd.search.Replace", 
            "copyChars", "com.obdelio.xmledit.cmd.search.CopyChars", 

            /*----------------------------------------------------------*/
            // From the cmd.xsearch package

            "xpathSearch", "com.obdelio.xmledit.cmd.xsearch.XPathSearch", 
            "searchReplaceElement", "com.obdelio.xmledit.cmd.xsearch.SearchReplace",

            /*----------------------------------------------------------*/
            // From the cmd.spell package

            "spellCheck", "com.obdelio.xmledit.cmd.spell.SpellCheck", 
        };

        // Steps two at a time through the pairs, so the array must have even length or
        // registrations[i + 1] would be out of bounds. Example: i = 0 registers clipboardGet, i =
        // 2 registers execute, and so on up to spellCheck.
        for (int i = 0; i < registrations.length; i += 2) {
            // What register does with the class name is up to Commands; nothing here loads or
            // instantiates the classes. RecordMacro later looks up "clipboardGet" by name through
            // Commands.getCommand when it rewrites pastes.
            Commands.register(registrations[i], registrations[i + 1]);
        }
    }
}
