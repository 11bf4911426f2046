/*
 * Registers the application's commands by name against the fully qualified names of the classes
 * that implement them, and first installs two highlight factories as delegates. The work runs
 * once: a static flag makes every later call return at once. The command table is a flat array of
 * alternating name and class-name entries, which is walked two entries at a time and passed to
 * Commands.register.
 */
package com.obdelio.xmleditapp.cmd;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.cmd.autospell.MisspelledTextHighlightFactory;
import com.obdelio.xmleditapp.cmd.diff.DiffHighlightFactory;

public final class RegisterAll {
  /**
   * Registers all edit commands, dialog commands, etc., listed below.
   * Does nothing if already done.
   */
  public static final void registerAll() {
    if (done) {
    	return;
    }
    // The flag is set before any registration runs, so if a registration throws partway through,
    // later calls still return early and do not retry.
    done = true;

    // Both highlight factories are installed before any command is registered.
    MisspelledTextHighlightFactory.registerAsDelegate();
    DiffHighlightFactory.registerAsDelegate();

    // Installed command factories.
    String[] commands = {
      "drag", "com.obdelio.xmleditapp.cmd.select.Drag",
      
      "ensureSelectionAt",
      "com.obdelio.xmleditapp.cmd.select.EnsureSelectionAt",
       
      "selectLink",
      "com.obdelio.xmleditapp.cmd.select.SelectLink",
      
      "showTags",
      "com.obdelio.xmleditapp.cmd.select.ShowTags",

      "editObject", "com.obdelio.xmleditapp.cmd.object.EditObject",

      "extractObject",
      "com.obdelio.xmleditapp.cmd.object.ExtractObject",

      "setObject", "com.obdelio.xmleditapp.cmd.object.SetObject",

      "viewObject", "com.obdelio.xmleditapp.cmd.object.ViewObject",

      "setImageMode",
      "com.obdelio.xmleditapp.cmd.object.SetImageMode",

      "setOnclick", "com.obdelio.xmleditapp.cmd.object.SetOnclick",

      "resizeImage", "com.obdelio.xmleditapp.cmd.object.ResizeImage",

      "copyImage", "com.obdelio.xmleditapp.cmd.edit.CopyImage",

      "demoteListItem",
      "com.obdelio.xmleditapp.cmd.edit.DemoteListItem",

      "drop", "com.obdelio.xmleditapp.cmd.edit.Drop",

      "formatTextAs",
      "com.obdelio.xmleditapp.cmd.edit.FormatTextAs",

      "pasteAs", "com.obdelio.xmleditapp.cmd.edit.PasteAs",

      "pasteImageAs",
      "com.obdelio.xmleditapp.cmd.edit.PasteImageAs",

      "promoteListItem",
      "com.obdelio.xmleditapp.cmd.edit.PromoteListItem",

      "toggleTextStyle",
      "com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle",

      // Helper commands
      "alert", "com.obdelio.xmleditapp.cmd.helper.Alert",
      "beep", "com.obdelio.xmleditapp.cmd.helper.Beep",
      "confirm", "com.obdelio.xmleditapp.cmd.helper.Confirm",
      "fail", "com.obdelio.xmleditapp.cmd.helper.Fail",
      "pick", "com.obdelio.xmleditapp.cmd.helper.Pick",
      "pass", "com.obdelio.xmleditapp.cmd.helper.Pass",
      "preview", "com.obdelio.xmleditapp.cmd.helper.Preview",
      "prompt", "com.obdelio.xmleditapp.cmd.helper.Prompt",
      "selectConvertedFile",
      "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",
      "selectFile", "com.obdelio.xmleditapp.cmd.helper.SelectFile",
      "status", "com.obdelio.xmleditapp.cmd.helper.Status",
      "webSearch", "com.obdelio.xmleditapp.cmd.helper.WebSearch",

      // Automatic spell checker
      "autoSpellChecker",
      "com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerControl",
      "{contextualMenu}AutoSpellMenu",
      "com.obdelio.xmleditapp.cmd.autospell.AutoSpellMenu",

      // Differences and remarks
      "remark", "com.obdelio.xmleditapp.cmd.diff.Remark",

      "diffSupport", "com.obdelio.xmleditapp.cmd.diff.DiffSupport",

      // Template-based table editing
      "resizeTableTemplate",
      "com.obdelio.xmleditapp.cmd.table.ResizeTableTemplate",

      // CALS-Table
      "resizeCALSTableTemplate", "com.obdelio.xmleditapp.cmd.table.ResizeCALSTableTemplate",
    };

    // The array must have an even length, because each even index holds a command name and the
    // next index holds its class name. For example, i=0 registers "drag" with
    // com.obdelio.xmleditapp.cmd.select.Drag. With an odd length, commands[i + 1] would fall
    // outside the array.
    for (int i = 0, len = commands.length; i < len; i += 2) {
      Commands.register(commands[i], commands[i + 1]);
    }
  }

  // --------------------------------------------------------------------------

  private RegisterAll() {
  }

  /**
   * Defaults to false until the first call to registerAll.
   */
  private static boolean done;
}
