/*
 * Lets the user add or remove a keyboard shortcut in the custom configuration. init loads the
 * original and custom configurations, collects the existing key bindings and menu accelerators as
 * Shortcut objects, and opens the dialog. It returns true only when the dialog yields a shortcut,
 * which exec then adds. While the dialog is open it can call removeShortcut. Both paths run
 * through addOrRemoveShortcut, which updates the command registry, the document views using the
 * active configuration, the active and custom configurations, and finally stores the custom
 * configuration. The two configurations and newShortcut are set by init and cleared by cleanUp.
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
import com.obdelio.xmleditapp.kit.part.AddKeyboardShortcutDialog.Shortcut;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.KeyStroke;

/**
* The "Tools&nbsp;>&nbsp;Customize&nbsp;>&nbsp;Add or Remove
* Keyboard&nbsp;Shortcut..." command.
*/
public final class AddKeyboardShortcutAction extends CustomizeConfigAction
	implements AddKeyboardShortcutDialog.ShortcutRemover
{
    /**
     * Filled lazily by documentationBaseURL() and kept for later calls.
     */
    private URL documentationBaseURL = null;

    /**
     * Only read, to find a binding to restore when a shortcut is removed.
     */
    private Configuration originalConfig;
    /**
     * Edited by each add or remove and then stored.
     */
    private Configuration customConfig;

    /**
     * Shortcut returned by the dialog in init and added by exec.
     */
    private AddKeyboardShortcutDialog.Shortcut newShortcut;

    /**
    * Does the reading and processing of:
    * <ul>
    * <li>default command bindings,
    * <li>menu accelerators reserved by the application,
    * <li>menu accelerators and bindings in the original configuration,
    * <li>custom bindings if any.
    * </ul>
    *
    */
    @Override
    protected boolean init()
    {
	// If either load fails, the error is shown and the fields are cleared before returning false,
	// so no half-loaded state is left behind.
	try {
	    originalConfig = loadOriginalConfiguration();
	    customConfig = loadCustomConfiguration();
	} catch (IOException e) {
	    Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
	    cleanUp();
	    return false;
	}

	// Used as a set, with each Shortcut as its own key. A later put with an equal shortcut
	// replaces the value stored for that key.
	HashMap<Shortcut, Shortcut> shortcuts = 
	    new HashMap<Shortcut, Shortcut>();

	// Default command bindings.

	addBindingSpecs(app.getDefaultBindingSpecs(), true, false, shortcuts);

	// Prefix length, so that substring(length) keeps only the text after the prefix: "MENU_ITEM=X"
	// yields "X".
	int length = "MENU_ITEM=".length();

	Iterator<Map.Entry<Binding, String>> iter = 
	    app.getReservedUserInput().entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry<Binding, String> e = iter.next();
	    Binding binding = e.getKey();
	    String user_input = e.getValue();

	    // Only reserved inputs whose value starts with the prefix are listed; the other reserved
	    // inputs are skipped.
	    if (user_input.startsWith("MENU_ITEM=")) {
		// A reserved menu accelerator.

		Shortcut shortcut = new Shortcut(binding.getUserInputs(), 
			true, true, user_input.substring(length));
		shortcuts.put(shortcut, shortcut);
	    }
	}

	// Keyboard shortcuts defined by the original configuration document.

	addMenuInfo(originalConfig, shortcuts);
	// Added after the defaults, so a binding from the original configuration that equals a default
	// one replaces it in the map.
	addBindingInfo(originalConfig, true, shortcuts);

	// The map's contents are copied out before it is cleared. Custom shortcuts are then gathered
	// separately, so they cannot replace the default and original ones; both sets end up in the
	// list.
	ArrayList<Shortcut> list = new ArrayList<Shortcut>();
	list.addAll(shortcuts.values());

	shortcuts.clear();
	addBindingInfo(customConfig, false, shortcuts);
	list.addAll(shortcuts.values());

	Shortcut[] array = new Shortcut[list.size()];
	list.toArray(array);
	// Sorted in Shortcut's natural order before being handed to the dialog.
	Arrays.sort(array);

	AddKeyboardShortcutDialog dlg = new AddKeyboardShortcutDialog(
	    app.getDialogParent(), getDialogTitle(), documentationBaseURL(), this);

	DocumentView view = app.getActiveDocumentView();
	// Besides the existing shortcuts, the dialog receives the active view's command history, its
	// last recorded macro and its prefix preferences. A null result means no shortcut was chosen.
	newShortcut = dlg.getShortcut(
	    array,
	    commandHistory(view),
	    lastRecordedMacro(view),
	    prefixes(view));
	if (newShortcut == null)
	{
	    cleanUp();
	    return false;
	} 

	return true;
    }

    /**
    * @param config configuration whose Binding part, if any, is added.
    */
    private void addBindingInfo(Configuration config, boolean isDefault,
	HashMap<Shortcut, Shortcut> shortcuts)
    {
	// A configuration without a "binding" part adds nothing. skipMenuAccelerator is true, so keys
	// that are menu accelerators are not listed a second time as bindings.
	BindingInfo info = (BindingInfo) config.get("binding");
	if (info != null) {
	    addBindingSpecs(info.getBindingSpecs(), isDefault, true, shortcuts);
	}
    }

    /**
    * Only BindingSpecs describing key bindings need to be added.
    */
    private void addBindingSpecs(BindingSpec[] bindingSpecs, boolean isDefault,
	boolean skipMenuAccelerator, HashMap<Shortcut, Shortcut> shortcuts)
    {
	// Non-key specs are skipped. A spec that has a menu becomes a menu shortcut; otherwise the
	// shortcut keeps the command name and parameter.
	for (int i = 0; i < bindingSpecs.length; ++i) {
	    BindingSpec spec = bindingSpecs[i];
	    if (!spec.isKeyBinding()) {
		continue;
	    }

	    UserInput[] userInputs = spec.getUserInputs();

	    if (skipMenuAccelerator && app.isMenuAccelerator(userInputs)) {
		continue;
	    }

	    Shortcut shortcut;
	    BindingSpec.Menu menu = spec.getMenu();
	    if (menu != null) {
		shortcut = new Shortcut(userInputs, isDefault, false, menu);
	    } else {
		shortcut = new Shortcut(userInputs, isDefault, false,
			spec.getCommandName(), spec.getCommandParameter());
	    }

	    shortcuts.put(shortcut, shortcut);
	}
    }

    /**
     * @param shortcuts where to add AddKeyboardShortcutDialog.Shortcut's 
     */
    private void addMenuInfo(Configuration config, 
	HashMap<Shortcut, Shortcut> shortcuts)
    {
	// A configuration without a "menu" part adds nothing.
	MenuInfo info = (MenuInfo) config.get("menu");
	if (info == null) {
	    return;
	}

	MenuInfo.Entry[] entries = info.getEntries();
	for (int i = 0; i < entries.length; ++i) {
	    addMenuAccelerators(entries[i].menuSpec, shortcuts);
	}
    }

    /**
     * Recurses into submenus. A leaf item becomes a default menu-accelerator shortcut, labelled
     * with the item's button label, only if it has an accelerator, that accelerator is not
     * reserved, and it converts to a Binding. Reserved keys were already added in init from the
     * reserved user input.
     */
    private void addMenuAccelerators(MenuInfo.MenuSpec menuSpec,
	HashMap<Shortcut, Shortcut> shortcuts)
    {
	MenuInfo.MenuItemSpec[] items = menuSpec.items;
	for (int i = 0; i < items.length; ++i) {
	    MenuInfo.MenuItemSpec item = items[i];
	    if (item instanceof MenuInfo.MenuSpec) {
		addMenuAccelerators((MenuInfo.MenuSpec) item, shortcuts);
	    } else {
		KeyStroke keyStroke = item.accelerator;
		if (keyStroke != null) {
		    if (!app.isReservedKeyStroke(keyStroke)) { 
			Binding binding = App.keyStrokeToBinding(keyStroke);
			if (binding != null) {
			    Shortcut shortcut = new Shortcut(
				binding.getUserInputs(), true, true, 
				DialogUtil.buttonLabel(item.label));

			    shortcuts.put(shortcut, shortcut);
			}
		    }
		}
	    }
	}
    }

    private URL documentationBaseURL()
    {
	if (documentationBaseURL == null) {
	    documentationBaseURL = ShowDocumentationAction.toDocumentationURL(
		    "commands/index.html", app);
	}

	return documentationBaseURL;
    }

    /**
     * Returns null when the document has no command history property.
     */
    private CommandEntry[] commandHistory(DocumentView view)
    {
	CommandEntry[] commands = null;

	CommandHistory history;
	history = (CommandHistory) 
	    view.getDocument().getProperty(Constants.COMMAND_HISTORY_PROPERTY);
	if (history != null) {
	    commands = history.getCommands(true);
	}

	return commands;
    }

    /**
     * Runs "get" on the recordMacro command, first preparing it and then executing it. Returns
     * null for a null view, a missing command, a failed prepare or a non-String result.
     */
    private String lastRecordedMacro(DocumentView view)
    {
	// Asks the recordMacro command for the last recorded macro, if any.

	String macroBody = null;

	if (view != null) {
	    Command cmd = Commands.getCommand("recordMacro");

	    if ((cmd != null) && 
		cmd.prepareCommand(view, "get", -1, -1)) {

		Object data = cmd.executeCommand(view, "get", -1, -1);

		if ((data != null) && (data instanceof String)) {
		    macroBody = (String) data;
		}
	    }
	}

	return macroBody;
    }

    private static final PrefixEntry[] prefixes(DocumentView view)
    {
	return view.getDocument().getPrefixPreferences(false);
    }

    /**
     * Drops the loaded configurations and the chosen shortcut once they are no longer needed.
     */
    private void cleanUp()
    {
	customConfig = null;
	originalConfig = null;
	newShortcut = null;
    }

    //--------------------------------------------------------------------
    // CustomizeConfigAction
    //--------------------------------------------------------------------

    @Override
    protected void exec()
    {
	// The result is ignored here, and the fields are cleared whether or not the add succeeded.
	addOrRemoveShortcut(newShortcut, true);
	cleanUp();
    }

    /**
    * @return true in case of success, false in case of failure (due to
    * failure to replace bindings in open document views).
    */
    private boolean addOrRemoveShortcut(Shortcut shortcut, boolean add)
    {
	// This name is derived from the shortcut's user inputs. It is used to unregister on removal
	// and as the macro entry name in the custom configuration.
	String commandName = 
	    AddKeyboardShortcutDialog.userInputsToMacroName(shortcut.userInputs);

	if (add) {
	    if (shortcut.macroCommand != null) {
		// Pretend that a macro has been recorded and registered.
		Commands.register(shortcut.commandName, shortcut.macroCommand);
	    }
	} else {
	    Commands.unregister(commandName);
	}

	Configuration activeConfig;
	activeConfig = checkActiveConfiguration();

	// With add, views get the binding and the active configuration gets it. With remove, both
	// default to dropping the binding, unless a binding to restore is found below.
	boolean addToActiveConfig = add;
	boolean documentViewNeedsUpdate = add;

	BindingSpec bindingSpec, activeSpec, replacement;
	bindingSpec = new BindingSpec(
	    shortcut.userInputs, shortcut.commandName, shortcut.commandParameter);
	activeSpec = bindingSpec;
	replacement = bindingSpec;

	// Example: removing a custom Ctrl+K. If the original configuration binds Ctrl+K to X, and that
	// binding is not a menu accelerator, X goes back into both the active configuration and the
	// views. If only a default binds Ctrl+K to Y, the views get Y while the active configuration
	// drops Ctrl+K.
	if (!add) {
	    BindingSpec other;
	    other = findBindingSpec(originalConfig, bindingSpec);
	    if ((other != null) && app.isMenuAccelerator(other.getUserInputs())) {
		// Keep menu accelerators untouched.
		other = null;
	    }

	    if (other != null) {
		// Restore the binding of the original configuration, both in
		// the active configuration and in the document views.
		activeSpec = other;
		replacement = other;
		addToActiveConfig = true;
		documentViewNeedsUpdate = true;
	    } else {
		other = findBindingSpec(app.getDefaultBindingSpecs(), bindingSpec);
		if (other != null) {
		    // Restore the default binding in the document views only.
		    replacement = other;
		    documentViewNeedsUpdate = true;
		}
	    }
	}

	// A single-element array holding the binding the views will get or lose.
	BindingSpec[] replacements = new BindingSpec[] { replacement };
	DocumentView activeView;
	OpenedDocument[] openedDocuments = app.getOpenedDocuments();
	for (int i = 0; i < openedDocuments.length; ++i) {
	    OpenedDocument openedDocument = openedDocuments[i];
	    // Only documents whose configuration is the very same object as the active one are
	    // updated.
	    if (openedDocument.getConfiguration() == activeConfig) {
		Editor[] editors = app.getEditors(openedDocument);
		for (int j = 0; j < editors.length; ++j) {
		    activeView = editors[j].getDocumentView();

		    if (documentViewNeedsUpdate) {
			try {
			    // On failure the error is shown and false is returned at once. The configurations
			    // are then neither edited nor stored.
			    activeView.replaceBindings(replacements);
			} catch (IllegalArgumentException e) {
			    Alert.showError(app.getDialogParent(),
				Msg.msg("AKSA.cannotReplaceBinding",
				    shortcut.getTrigger(),
				    editors[j].getLabel(),
				    ThrowableUtil.reason(e)));
			    return false;
			}
		    } else {
			// When nothing is restored, the views just drop the binding.
			activeView.removeBindings(replacements);
		    }
		}
	    }
	}

	// The active configuration gets activeSpec, which may be a restored original binding. The
	// custom configuration always gets or loses the user's own bindingSpec.
	addOrRemoveBindingSpec(activeConfig, activeSpec, addToActiveConfig);
	addOrRemoveBindingSpec(customConfig, bindingSpec, add);
	// A macro entry is written only when adding a macro shortcut. In every other case any entry
	// with that name is removed.
	addOrRemoveMacro(customConfig, commandName, shortcut.macroCommand, 
		add && (shortcut.macroCommand != null));

	app.showStatus(Msg.msg(
		    add ? "AKSA.addingShortcut" : "AKSA.removingShortcut", 
		    shortcut.getTrigger()));

	// A storage failure is reported but true is still returned; false comes only from a failed
	// view replacement.
	try {
	    storeCustomConfiguration(customConfig);

	    app.showStatus(Msg.msg(
			add ? "AKSA.shortcutAdded" : "AKSA.shortcutRemoved", 
			shortcut.getTrigger()));
	} catch (IOException e) {
	    app.showStatus("");

	    Alert.showError(app.getDialogParent(),
		Msg.msg(add ? "AKSA.cannotAddShortcut" : "AKSA.cannotRemoveShortcut",
		    shortcut.getTrigger(),
		    ThrowableUtil.reason(e)));
	}

	return true;
    }

    /**
     * Returns null when the configuration has no "binding" part or no spec with the same trigger.
     */
    private static final BindingSpec findBindingSpec(Configuration config,
	BindingSpec target)
    {
	BindingSpec spec = null;

	BindingInfo info = (BindingInfo) config.get("binding");
	if (info != null) {
	    spec = findBindingSpec(info.getBindingSpecs(), target);
	}

	return spec;
    }

    /**
     * Returns the first spec whose trigger matches target, or null if none does.
     */
    private static final BindingSpec findBindingSpec(BindingSpec[] specs,
	BindingSpec target)
    {
	for (int i = 0; i < specs.length; ++i) {
	    BindingSpec spec = specs[i];
	    if (spec.hasSameTrigger(target)) {
		return spec;
	    }
	}

	return null;
    }

    /**
     * Rebuilds the specs: every spec with the target's trigger is dropped, then target is appended
     * if add. Example: [A on Ctrl+K, B on Ctrl+L] with target on Ctrl+K gives [B, target] on add
     * and [B] on remove. An empty result removes the part. The array has one spare slot for the
     * appended target and is then trimmed.
     */
    private static final void addOrRemoveBindingSpec(Configuration config,
	BindingSpec target, boolean add)
    {
	BindingInfo info = (BindingInfo) config.get("binding");
	if (info == null) {
	    if (add) {
		info = new BindingInfo(new BindingSpec[] { target });
		config.replace(info);
	    }
	    return;
	}

	BindingSpec[] srcSpecs = info.getBindingSpecs();
	BindingSpec[] destSpecs = new BindingSpec[srcSpecs.length+1];
	int count=0;

	for (int i = 0; i < srcSpecs.length; ++i) {
	    BindingSpec spec = srcSpecs[i];
	    if (!spec.hasSameTrigger(target)) {
		destSpecs[count++] = spec;
	    }
	}
	if (add) {
	    destSpecs[count++] = target;
	}

	if (count == 0) {
	    config.remove("binding");
	    return;
	}

	destSpecs = ArrayUtil.trimToSize(destSpecs, count);
	info = new BindingInfo(destSpecs);
	config.replace(info);
    }

    /**
     * Same rebuild as addOrRemoveBindingSpec, but entries are matched by command name. With no
     * "command" part, one is created only when adding.
     */
    private static final void addOrRemoveMacro(Configuration config, 
	String commandName, MacroCommand macroCommand, 
	boolean add)
    {
	CommandInfo info = (CommandInfo) config.get("command");
	if (info == null) {
	    if (add) {
		info = new CommandInfo(new CommandInfo.Entry[] { 
		    new CommandInfo.Entry(commandName, macroCommand) });

		config.replace(info);
	    }
	    return;
	}

	CommandInfo.Entry[] srcEntries = info.getEntries();
	CommandInfo.Entry[] destEntries=new CommandInfo.Entry[srcEntries.length+1];
	int count=0;

	for (int i = 0; i < srcEntries.length; ++i) {
	    CommandInfo.Entry entry = srcEntries[i];
	    if (!entry.commandName.equals(commandName)) {
		destEntries[count++] = entry;
	    }
	}
	if (add) {
	    destEntries[count++] = new CommandInfo.Entry(commandName, macroCommand);
	}

	if (count == 0) {
	    config.remove("command");
	    return;
	}

	destEntries = ArrayUtil.trimToSize(destEntries, count);
	info = new CommandInfo(destEntries);
	config.replace(info);
    }

    //--------------------------------------------------------------------
    // AddKeyboardShortcutDialog.ShortcutRemover
    //--------------------------------------------------------------------

    /**
    * @return true in case of success, false in case of failure (due to
    * failure to replace bindings in open document views).
    */
    @Override
    public boolean removeShortcut(Shortcut shortcut)
    {
	// Called back by the dialog while init waits for it, so the configurations loaded by init are
	// available.
	return addOrRemoveShortcut(shortcut, false);
    }
}
