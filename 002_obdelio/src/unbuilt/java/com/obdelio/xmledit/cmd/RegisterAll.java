/*
 * Registers the editor's built-in commands with Commands by pairing each command name with the
 * fully qualified name of its implementing class. A static flag makes the work happen once per
 * loaded class: later calls return immediately. The pairs are kept in one flat array and
 * registered in array order.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.edit.Commands;

/**
 * Registers all the %Commands implemented in the
 * com.obdelio.xmledit.cmd packages.
 *
 * @see Commands#register
 *
 */
final public class RegisterAll
{
	/**
	 * Set before any registration starts, so even if a registration throws, later calls still
	 * return at once without retrying.
	 */
	private static boolean done;

	// Cannot be instantiated.
	private RegisterAll()
	{
	}

	/**
	 * Registers all the %Commands implemented in the
	 * com.obdelio.xmledit.cmd packages. Can be called more than once.
	 */
	public static void registerAll()
	{
		// After the first call, every later call returns here, leaving the registrations made by
		// the first call in place.
		if (done) {
			return;
		} else {
			done = true;
		}
		
		// Flat list of pairs: each even index holds a command name and the next odd index holds
		// its class name, so the length must stay even or the loop reads past the end. Names are
		// distinct while simple class names may repeat, for example "replace" maps to edit.Replace
		// and "replaceText" to search.Replace. The command name "start" here registers run.Start,
		// which is unrelated to RecordMacro's "start" parameter.
		final String NAME_CLASS[] = {
			//====================================================
			// 1st level, 1st group.

			"execute",	"com.obdelio.xmledit.cmd.Execute",
			"insertString",	"com.obdelio.xmledit.cmd.InsertString",
			"listBindings",	"com.obdelio.xmledit.cmd.ListBindings",

			//====================================================
			// 1st level, 2nd group.

			"recordMacro",	"com.obdelio.xmledit.cmd.RecordMacro",

			//====================================================
			// 2nd level.

			"bookmark",			"com.obdelio.xmledit.cmd.select.Bookmark",
			"cancelSelection",		"com.obdelio.xmledit.cmd.select.CancelSelection",
			"center",			"com.obdelio.xmledit.cmd.select.Center",
			"moveDotTo",			"com.obdelio.xmledit.cmd.select.MoveDotTo",
			"selectAt",			"com.obdelio.xmledit.cmd.select.SelectAt",
			"selectNode",			"com.obdelio.xmledit.cmd.select.SelectNode",
			"selectNodeAt",			"com.obdelio.xmledit.cmd.select.SelectNodeAt",
			"selectText",			"com.obdelio.xmledit.cmd.select.SelectText",
			"selectTo",			"com.obdelio.xmledit.cmd.select.SelectTo",
			"showMatchingChar",		"com.obdelio.xmledit.cmd.select.ShowMatchingChar",
			"refresh",			"com.obdelio.xmledit.cmd.select.Refresh",
			"toggleCollapsed",		"com.obdelio.xmledit.cmd.select.ToggleCollapsed",

			"add",				"com.obdelio.xmledit.cmd.edit.Add",
			"addBlockInFlow",		"com.obdelio.xmledit.cmd.edit.AddBlockInFlow",
			"copy",				"com.obdelio.xmledit.cmd.edit.Copy",
			"convert",			"com.obdelio.xmledit.cmd.edit.Convert",
			"convertCase",			"com.obdelio.xmledit.cmd.edit.ConvertCase",
			"cut",				"com.obdelio.xmledit.cmd.edit.Cut",
			"delete",			"com.obdelio.xmledit.cmd.edit.Delete",
			"deleteChar",			"com.obdelio.xmledit.cmd.edit.DeleteChar",
			"deleteSelectionOrDeleteChar",	"com.obdelio.xmledit.cmd.edit.DeleteSelectionOrDeleteChar",
			"deleteSelectionOrJoinOrDeleteChar",	"com.obdelio.xmledit.cmd.edit.DeleteSelectionOrJoinOrDeleteChar",
			"deleteWord",			"com.obdelio.xmledit.cmd.edit.DeleteWord",
			"editMenu",			"com.obdelio.xmledit.cmd.edit.EditMenu",
			"editPITarget",			"com.obdelio.xmledit.cmd.edit.EditPITarget",
			"insert",			"com.obdelio.xmledit.cmd.edit.Insert",
			"insertControlChar",		"com.obdelio.xmledit.cmd.edit.InsertControlChar",
			"insertControlCharOrSplit",	"com.obdelio.xmledit.cmd.edit.InsertControlCharOrSplit",
			"insertNode",			"com.obdelio.xmledit.cmd.edit.InsertNode",
			"insertOrOverwriteString",	"com.obdelio.xmledit.cmd.edit.InsertOrOverwriteString",
			"insertTextOrMoveDot",		"com.obdelio.xmledit.cmd.edit.InsertTextOrMoveDot",
			"join",				"com.obdelio.xmledit.cmd.edit.Join",
			"joinOrDeleteChar",		"com.obdelio.xmledit.cmd.edit.JoinOrDeleteChar",
			"moveElement",			"com.obdelio.xmledit.cmd.edit.MoveElement",
			"overwriteString",		"com.obdelio.xmledit.cmd.edit.OverwriteString",
			"overwriteMode",		"com.obdelio.xmledit.cmd.edit.OverwriteMode",
			"paste",			"com.obdelio.xmledit.cmd.edit.Paste",
			"pasteSystemSelection",		"com.obdelio.xmledit.cmd.edit.PasteSystemSelection",
			"redo",				"com.obdelio.xmledit.cmd.edit.Redo",
			"repeat",			"com.obdelio.xmledit.cmd.edit.Repeat",
			"replace",			"com.obdelio.xmledit.cmd.edit.Replace",
			"setProperty",			"com.obdelio.xmledit.cmd.edit.SetProperty",
			"setReadOnly",			"com.obdelio.xmledit.cmd.edit.SetReadOnly",
			"split",			"com.obdelio.xmledit.cmd.edit.Split",
			"undo",				"com.obdelio.xmledit.cmd.edit.Undo",
			"wrap",				"com.obdelio.xmledit.cmd.edit.Wrap",

			"copyAsInclusion",		"com.obdelio.xmledit.cmd.include.CopyAsInclusion",
			"include",			"com.obdelio.xmledit.cmd.include.Include",
			"reinclude",			"com.obdelio.xmledit.cmd.include.Reinclude",
			"uninclude",			"com.obdelio.xmledit.cmd.include.Uninclude",
			"updateInclusions",		"com.obdelio.xmledit.cmd.include.UpdateInclusions",
			"xIncludeText",			"com.obdelio.xmledit.cmd.include.XIncludeText",

			"addAttribute",			"com.obdelio.xmledit.cmd.attribute.AddAttribute",
			"editAttributes",		"com.obdelio.xmledit.cmd.attribute.EditAttributes",
			"putAttribute",			"com.obdelio.xmledit.cmd.attribute.PutAttribute",
			"removeAttribute",		"com.obdelio.xmledit.cmd.attribute.RemoveAttribute",

			"insertCharByName",		"com.obdelio.xmledit.cmd.character.InsertCharByName",
			"insertCharSequence",		"com.obdelio.xmledit.cmd.character.InsertCharSequence",
			"insertSpecialChars",		"com.obdelio.xmledit.cmd.character.InsertSpecialChars",

			"declareNamespace",		"com.obdelio.xmledit.cmd.namespace.DeclareNamespace",

			"checkValidity",		"com.obdelio.xmledit.cmd.validate.CheckValidity",
			"showContentModel",		"com.obdelio.xmledit.cmd.validate.ShowContentModel",

			"run",				"com.obdelio.xmledit.cmd.run.Run",
			"start", 			"com.obdelio.xmledit.cmd.run.Start",

			"search",			"com.obdelio.xmledit.cmd.search.Search",
			"searchReplace",		"com.obdelio.xmledit.cmd.search.SearchReplace",
			"replaceText",			"com.obdelio.xmledit.cmd.search.Replace",
			"copyChars",			"com.obdelio.xmledit.cmd.search.CopyChars",

			"xpathSearch",			"com.obdelio.xmledit.cmd.xsearch.XPathSearch",

			"spellCheck",			"com.obdelio.xmledit.cmd.spell.SpellCheck",
		} ;

		// Steps by two over the pairs: i = 0 registers "execute" with its class, i = 2 registers
		// "insertString", and so on, in array order.
		for (int i = 0; i < NAME_CLASS.length; i += 2) {
			Commands.register(NAME_CLASS[i], NAME_CLASS[i + 1]);
		}
	}
}
