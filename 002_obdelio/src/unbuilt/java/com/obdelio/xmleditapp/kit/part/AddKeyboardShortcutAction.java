/*
 * Lets the user add a keyboard shortcut through a dialog, and remove an existing one through the
 * ShortcutRemover callback that the dialog calls. init loads the original and custom
 * configurations and gathers every existing key shortcut from the app defaults, the reserved
 * menu-item inputs, the original menus and bindings, and the custom bindings. It sorts them and
 * shows the dialog, keeping the chosen shortcut in a field until exec applies it.
 * addOrRemoveShortcut registers or unregisters the macro, updates the editors that share the
 * active configuration, edits the active and custom configurations, and stores the custom one.
 * cleanUp clears this per-run state.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.KeyStroke;

public class AddKeyboardShortcutAction extends CustomizeConfigAction
	implements AddKeyboardShortcutDialog.ShortcutRemover
{
	/**
	 * Cached by documentationBaseURL() on first use, so the URL is computed at most once per
	 * action instance.
	 */
	private URL documentationBaseURL = null;

	/**
	 * Both configurations are loaded by init and read by addOrRemoveShortcut, including during
	 * removeShortcut calls that the dialog makes while init is still running.
	 */
	private Configuration originalConfig;
	private Configuration customConfig;

	private AddKeyboardShortcutDialog.Shortcut newShortcut;

	/**
	 * Returns false, after cleanUp, when either configuration fails to load or the dialog yields
	 * no shortcut; returning true leaves newShortcut set for exec.
	 */
	protected boolean init() {
		try {
			originalConfig = loadOriginalConfiguration();
			customConfig = loadCustomConfiguration();
		} catch (IOException e) {
			Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
			cleanUp();
			return false;
		}

		// Compile list of existing Shortcuts.
		HashMap shortcutMap = new HashMap();

		// Bindings that come from: default configuration.
		addBindingSpecs(app.getDefaultBindingSpecs(), true, false, shortcutMap);

		// Reserved user inputs which invoke menu items.

		final String MENU_ITEM = "MENU_ITEM=";
		// Reserved inputs bound to "MENU_ITEM=<label>" are listed as default menu accelerators
		// labelled with the text after the prefix; for example "MENU_ITEM=Save" gives the label
		// "Save".
		final int MENU_ITEM_len = MENU_ITEM.length();

		for (Iterator iter = app.getReservedUserInput().entrySet().iterator();
		     iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			Binding binding = (Binding)entry.getKey();
			String command = (String)entry.getValue();

			if (command.startsWith(MENU_ITEM)) {
				AddKeyboardShortcutDialog.Shortcut shortcut =
					new AddKeyboardShortcutDialog.Shortcut(
						binding.getUserInputs(),
						true, true,
						command.substring(MENU_ITEM_len)); // A menu label.

				// The Shortcut is both key and value, so an equal Shortcut put later replaces the
				// value stored here.
				shortcutMap.put(shortcut, shortcut);
			}
		}

		// Menus that come from: original configuration.
		addMenuInfo(originalConfig, shortcutMap);
		// Bindings that come from: original configuration.
		addBindingInfo(originalConfig, true, shortcutMap);

		// Collect the Shortcuts found so far.
		ArrayList arrayList = new ArrayList();
		// Default and original shortcuts are copied out before the map is cleared, so custom
		// bindings are merged only among themselves and never replace a default entry; both can
		// appear in the list.
		arrayList.addAll(shortcutMap.values());

		shortcutMap.clear(); // Reused.

		// Bindings that come from: custom configuration.
		addBindingInfo(customConfig, false, shortcutMap);
		arrayList.addAll(shortcutMap.values());

		// Got that; now turn these Shortcuts into a sorted array.
		AddKeyboardShortcutDialog.Shortcut[] shortcuts =
			new AddKeyboardShortcutDialog.Shortcut[arrayList.size()];
		arrayList.toArray(shortcuts);
		// Sorting relies on Shortcut's natural ordering; an element that is not Comparable would
		// make Arrays.sort throw ClassCastException.
		Arrays.sort(shortcuts);

		// Present dialog.
		AddKeyboardShortcutDialog dialog = new AddKeyboardShortcutDialog(
			app.getDialogParent(), getDialogTitle(),
			documentationBaseURL(), this);
		// This view supplies the command history, the last recorded macro and the namespace
		// prefixes offered by the dialog.
		DocumentView view = app.getActiveDocumentView();

		newShortcut = dialog.getShortcut(
			shortcuts, commandHistory(view),
			lastRecordedMacro(view), prefixes(view));

		// A null shortcut means nothing will be added, so the loaded configurations are released
		// at once.
		if (newShortcut == null) {
			cleanUp();
			return false;
		}

		return true;
	}

	/**
	 * Reads the configuration's "binding" entry and adds nothing when it is absent; bindings from
	 * configurations always skip keys that are menu accelerators.
	 */
	private void addBindingInfo(
		Configuration config, boolean defaultConfig,
		HashMap shortcutMap)
	{
		BindingInfo bindingInfo = (BindingInfo)config.get("binding");

		if (bindingInfo != null) {
			addBindingSpecs(
				bindingInfo.getBindingSpecs(), defaultConfig,
				true, shortcutMap);
		}
	}

	/**
	 * Only key bindings are kept; a spec that names a menu becomes a menu shortcut, and any other
	 * spec becomes a command shortcut with its name and parameter. In every case the Shortcut is
	 * marked as not a menu accelerator.
	 */
	private void addBindingSpecs(
		BindingSpec[] bindingSpecs, boolean defaultConfig,
		boolean excludeMenuAccelerators,
		HashMap shortcutMap)
	{
		for (int i = 0; i < bindingSpecs.length; ++i) {
			BindingSpec bindingSpec = bindingSpecs[i];

			if (!bindingSpec.isKeyBinding()) {
				continue;
			}

			UserInput[] userInputs = bindingSpec.getUserInputs();

			if (excludeMenuAccelerators && app.isMenuAccelerator(userInputs)) {
				continue;
			}

			BindingSpec.Menu menu = bindingSpec.getMenu();
			AddKeyboardShortcutDialog.Shortcut shortcut;

			if (menu != null) {
				shortcut = new AddKeyboardShortcutDialog.Shortcut(
					userInputs, defaultConfig, false, menu);
			} else {
				shortcut = new AddKeyboardShortcutDialog.Shortcut(
					userInputs, defaultConfig, false,
					bindingSpec.getCommandName(),
					bindingSpec.getCommandParameter());
			}

			shortcutMap.put(shortcut, shortcut);
		}
	}

	private void addMenuInfo(
		Configuration config,
		HashMap shortcutMap)
	{
		// A configuration without a "menu" entry contributes no accelerators.
		MenuInfo menuInfo = (MenuInfo)config.get("menu");

		if (menuInfo == null) {
			return;
		}

		MenuInfo.Entry[] entries = menuInfo.getEntries();

		for (int i = 0; i < entries.length; ++i) {
			addMenuAccelerators(entries[i].menuSpec, shortcutMap);
		}
	}

	/**
	 * Walks nested submenus recursively. An item's accelerator is added only when it is not
	 * reserved and converts to a Binding. It is marked default and menu accelerator, and labelled
	 * with DialogUtil.buttonLabel of the item label.
	 */
	private void addMenuAccelerators(
		MenuInfo.MenuSpec menuSpec,
		HashMap shortcutMap)
	{
		MenuInfo.MenuItemSpec[] items = menuSpec.items;

		for (int i = 0; i < items.length; ++i) {
			MenuInfo.MenuItemSpec item = items[i];

			if (item instanceof MenuInfo.MenuSpec) {
				addMenuAccelerators((MenuInfo.MenuSpec)item, shortcutMap);
			} else {
				KeyStroke keyStroke = item.accelerator;

				if (keyStroke != null && !app.isReservedKeyStroke(keyStroke)) {
					Binding binding = App.keyStrokeToBinding(keyStroke);

					if (binding != null) {
						AddKeyboardShortcutDialog.Shortcut shortcut =
							new AddKeyboardShortcutDialog.Shortcut(
								binding.getUserInputs(),
								true, true,
								DialogUtil.buttonLabel(item.label));

						shortcutMap.put(shortcut, shortcut);
					}
				}
			}
		}
	}

	private URL documentationBaseURL() {
		if (documentationBaseURL == null) {
			documentationBaseURL = ShowDocumentationAction.toDocumentationURL(
				"commands/index.html",
				app);
		}

		return documentationBaseURL;
	}

	/**
	 * Returns null when the view's document has no command history property.
	 */
	private CommandEntry[] commandHistory(DocumentView view) {
		CommandEntry[] commands = null;

		CommandHistory history = (CommandHistory)view.getDocument().getProperty(
			Constants.COMMAND_HISTORY_PROPERTY);

		if (history != null) {
			commands = history.getCommands(true);
		}

		return commands;
	}

	/**
	 * Asks the "recordMacro" command for its "get" result. The answer is null when there is no
	 * view, no such command, the command declines to prepare, or the result is not a String.
	 */
	private String lastRecordedMacro(DocumentView view) {
		String lastMacro = null;

		if (view != null) {
			Command command = Commands.getCommand("recordMacro");

			if (command != null && command.prepareCommand(view, "get", -1, -1)) {
				Object result = command.executeCommand(view, "get", -1, -1);

				if (result != null && result instanceof String) {
					lastMacro = (String)result;
				}
			}
		}

		return lastMacro;
	}

	private static final PrefixEntry[] prefixes(DocumentView view) {
		return view.getDocument().getPrefixPreferences(false);
	}

	private void cleanUp() {
		customConfig = null;
		originalConfig = null;
		newShortcut = null;
	}

	/**
	 * Applies the shortcut chosen in init as an addition; the success flag is ignored because
	 * state is cleared either way.
	 */
	protected void exec() {
		addOrRemoveShortcut(newShortcut, true);
		cleanUp();
	}

	private boolean addOrRemoveShortcut(
		AddKeyboardShortcutDialog.Shortcut newShortcut, boolean add)
	{
		// The macro name derived from the trigger keys is the key used both to unregister the
		// macro and to find its entry in the custom configuration's "command" list.
		final String macroName =
			AddKeyboardShortcutDialog.userInputsToMacroName(
				newShortcut.userInputs);

		// 1. Register/unregister macro.

		if (add) {
			if (newShortcut.macroCommand != null) {
				Commands.register(
					newShortcut.commandName,
					null, newShortcut.macroCommand, false);
			}
		} else { // remove
			Commands.unregister(macroName);
		}

		// 2. Apply change to open editors.

		final Configuration applyConfig = getActiveConfiguration();

		// On add, this spec replaces any same-trigger binding in the editors and in both
		// configurations.
		BindingSpec newAppBindingSpec = new BindingSpec(
			newShortcut.userInputs,
			newShortcut.commandName, newShortcut.commandParameter);
		BindingSpec appBindingSpec = newAppBindingSpec;
		boolean addAppBindingSpec = add;

		BindingSpec defaultBindingSpec = newAppBindingSpec;
		boolean restore = add;

		// On removal, a same-trigger binding from the original configuration is restored in
		// editors and written to the active configuration, unless it is a menu accelerator.
		// Failing that, a matching app default is restored in editors only. With no match at all,
		// the editors just drop the binding.
		if (!add) { // remove
			BindingSpec builtInBindingSpec =
				findBindingSpec(originalConfig, newAppBindingSpec);

			if (builtInBindingSpec != null &&
			    app.isMenuAccelerator(builtInBindingSpec.getUserInputs()))
			{
				// Restoring this built-in binding would restore
				// a menu accelerator.
				builtInBindingSpec = null;
			}

			if (builtInBindingSpec != null) {
				defaultBindingSpec = builtInBindingSpec;
				appBindingSpec = builtInBindingSpec;
				restore = true;
				addAppBindingSpec = true;
			} else {
				builtInBindingSpec =
					findBindingSpec(app.getDefaultBindingSpecs(),
							newAppBindingSpec);

				if (builtInBindingSpec != null) {
					defaultBindingSpec = builtInBindingSpec;
					restore = true;
				}
			}
		}

		BindingSpec[] defaultBindingSpecs = {defaultBindingSpec};
		
		OpenedDocument[] documents = app.getOpenedDocuments();

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			// Identity comparison: only documents that use this exact configuration object have
			// their editors updated.
			if (document.getConfiguration() != applyConfig) {
				continue;
			}

			Editor[] editors = app.getEditors(document);

			for (int j = 0; j < editors.length; ++j) {
				DocumentView view = editors[j].getDocumentView();

				if (restore) {
					try {
						view.replaceBindings(defaultBindingSpecs);
					} catch (IllegalArgumentException e) {
						String message = Msg.msg(
							"AKSA.cannotReplaceBinding",
							newShortcut.getTrigger(),
							editors[j].getLabel(),
							ThrowableUtil.reason(e));

						Alert.showError(app.getDialogParent(), message);
						// Returning here leaves both configurations unchanged and unsaved, while
						// editors handled earlier in the loop keep the new binding.
						return false;
					}
				} else {
					view.removeBindings(defaultBindingSpecs);
				}
			}
		}

		// 3. Modify applyConfig.

		addOrRemoveBindingSpec(applyConfig, appBindingSpec, addAppBindingSpec);

		// 4. Modify customConfig (which might or might not be applyConfig).

		addOrRemoveBindingSpec(customConfig, newAppBindingSpec, add);
		// A command entry is written only when the shortcut carries a macro; on removal any entry
		// named macroName is dropped.
		addOrRemoveMacro(customConfig, macroName, newShortcut.macroCommand,
		                 add && newShortcut.macroCommand != null);

		// 5. Save customConfig.

		String message = Msg.msg(
			add ? "AKSA.addingShortcut" : "AKSA.removingShortcut",
			newShortcut.getTrigger());
		app.showStatus(message);

		// A failed store is reported to the user, but the method still returns true and the
		// in-memory configurations keep their changes.
		try {
			storeCustomConfiguration(customConfig);

			message = Msg.msg(
				add ? "AKSA.shortcutAdded" : "AKSA.shortcutRemoved",
				newShortcut.getTrigger());
			app.showStatus(message);
		} catch (IOException e) {
			app.showStatus("");

			message = Msg.msg(
				add ? "AKSA.cannotAddShortcut" : "AKSA.cannotRemoveShortcut",
				newShortcut.getTrigger(),
				ThrowableUtil.reason(e));
			Alert.showError(app.getDialogParent(), message);
		}

		return true;
	}

	private static final 
	BindingSpec findBindingSpec(
		Configuration config, BindingSpec newBindingSpec)
	{
		// Returns null when the configuration has no "binding" entry or no spec shares the
		// trigger.
		BindingSpec bindingSpec = null;

		BindingInfo bindingInfo = (BindingInfo)config.get("binding");

		if (bindingInfo != null) {
			bindingSpec = findBindingSpec(
				bindingInfo.getBindingSpecs(), newBindingSpec);
		}

		return bindingSpec;
	}

	private static final 
	BindingSpec findBindingSpec(
		BindingSpec[] bindingSpecs, BindingSpec newBindingSpec)
	{
		// Returns the first spec whose trigger matches; any later matches are ignored.
		for (int i = 0; i < bindingSpecs.length; ++i) {
			BindingSpec bindingSpec = bindingSpecs[i];

			if (bindingSpec.hasSameTrigger(newBindingSpec)) {
				return bindingSpec;
			}
		}

		return null;
	}

	// ----------------------------------------------------------------------
	// BindingSpecs
	// ----------------------------------------------------------------------

	private static final
	void addOrRemoveBindingSpec(
		Configuration config, BindingSpec newBindingSpec, boolean add)
	{
		// Rebuilds the binding list without any spec that shares the new spec's trigger, then
		// appends the new spec on add. The array has one spare slot for that append. For example,
		// 3 old specs with 1 match gives count 2, or 3 after the append, trimmed to 3. Removing
		// the only spec gives count 0, which deletes the "binding" entry.
		BindingInfo bindingInfo = (BindingInfo)config.get("binding");

		if (bindingInfo == null) {
			if (add) {
				config.replace(new BindingInfo(new BindingSpec[] { newBindingSpec }));
			}

			return;
		}

		BindingSpec[] oldBindingSpecs = bindingInfo.getBindingSpecs();
		BindingSpec[] newBindingSpecs =
			new BindingSpec[oldBindingSpecs.length + 1];

		int count = 0;

		for (int i = 0; i < oldBindingSpecs.length; ++i) {
			BindingSpec bindingSpec = oldBindingSpecs[i];

			if (!bindingSpec.hasSameTrigger(newBindingSpec)) {
				newBindingSpecs[count++] = bindingSpec;
			}
		}

		if (add) {
			newBindingSpecs[count++] = newBindingSpec;
		}

		if (count == 0) {
			config.remove("binding");
		} else {
			newBindingSpecs = ArrayUtil.trimToSize(newBindingSpecs, count);
			config.replace(new BindingInfo(newBindingSpecs));
		}
	}

	// ----------------------------------------------------------------------
	// CommandInfo
	// ----------------------------------------------------------------------

	private static final 
	void addOrRemoveMacro(
		Configuration config,
		String macroName, MacroCommand macroCommand,
		boolean add)
	{
		// Same rebuild as for bindings, keyed on an exact commandName match with macroName; an
		// empty result deletes the "command" entry.
		CommandInfo commandInfo = (CommandInfo)config.get("command");

		if (commandInfo == null) {
			if (add) {
				config.replace(new CommandInfo(
					new CommandInfo.Entry[] {
						new CommandInfo.Entry(macroName, macroCommand)
					}));
			}

			return;
		}

		CommandInfo.Entry[] oldEntries = commandInfo.getEntries();
		CommandInfo.Entry[] newEntries =
			new CommandInfo.Entry[oldEntries.length + 1];

		int count = 0;

		for (int i = 0; i < oldEntries.length; ++i) {
			CommandInfo.Entry oldEntry = oldEntries[i];

			if (!oldEntry.commandName.equals(macroName)) {
				newEntries[count++] = oldEntry;
			}
		}

		if (add) {
			newEntries[count++] =
				new CommandInfo.Entry(macroName, macroCommand);
		}

		if (count == 0) {
			config.remove("command");
		} else {
			newEntries = ArrayUtil.trimToSize(newEntries, count);
			config.replace(new CommandInfo(newEntries));
		}
	}

	// ----------------------------------------------------------------------
	// ShortcutRemover interface implementation
	// ----------------------------------------------------------------------

	public boolean removeShortcut(AddKeyboardShortcutDialog.Shortcut shortcut) {
		// Runs the shared path with add false, relying on the configurations that init has already
		// loaded.
		return addOrRemoveShortcut(shortcut, false);
	}
}
