/*
 * Builds a string style value describing the first key binding of the document view whose command
 * matches the name given as the first argument, so a styled view can show how a command is
 * triggered. Bindings are scanned in array order and the first match wins. Macro labels containing
 * {0} are formatted directly; otherwise a localized description naming the trigger is produced.
 * Null results when arguments are empty, the name is null or no binding matches.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;

import java.text.MessageFormat;

public final class ExtensionMethods {
    private ExtensionMethods() {}

    public static StyleValue bindingDescription(
	StyleValue[] arguments, Node context, StyledViewFactory vf) {
	if (arguments.length == 0) {
	    return null;
	}

	String commandName = arguments[0].stringValue();
	if (commandName == null) {
	    return null;
	}

	String trigger = null;
	// A leading "*" turns on suffix matching: "*item" gives trigger "item".
	if (commandName.startsWith("*")) {
	    trigger = commandName.substring(1); // without "*"
	}

	String description = null;

	Binding[] bindings = vf.getDocumentView().getBindings();

	for (Binding binding : bindings) {
	    Command command = binding.getCommand();
	    if (command == null) {
		continue;
	    }

	    // Both "menu:item" and "item" should be matched.

	    String name = Commands.getName(command);
	    if (name == null) {
		continue;
	    }

	    // With trigger "item", name "menu:item" passes by suffix; without a trigger only an exact
	    // name match passes.
	    if (trigger == null || !name.endsWith(trigger)) {
		if (!name.equals(commandName)) {
		    continue;
		}
	    }

	    String param = binding.getParameter();

	    String label = null;
            String taskDescription = null;
	    if (command instanceof MacroCommand) {
		label = ((MacroCommand) command).getLabel();
		if (label != null) {
		    if (label.indexOf("{0}") >= 0) {
			// {0} is the trigger, {1} the command name,
			// {2} the parameter.
			taskDescription =
			    MessageFormat.format(label,
				   binding.triggerToString(),
				   name,
				   param == null ? "" : param);
		    } else {
			// A quoted label still gets wrapped with the trigger text below.
			label = "\"" + label + "\"";
		    }
		}
	    }

	    if (taskDescription == null) {
		if (label == null) {
                    taskDescription =
			Msg.msg("EM.commandDescription",
				name,
				(param == null ? "" : " " + param));
                } else {
                    taskDescription = label;
                }

		taskDescription =
		    Msg.msg("EM.bindingDescription",
			    binding.triggerToString(),
			    taskDescription);
            }

            description = taskDescription;
	    break;
	}

	return (description == null) ? null : StyleValue.createString(description);
    }
}
