/*
 * Lets the user add or remove a keyboard shortcut in the active customizable configuration. init
 * collects every key binding already in use and sorts them: default bindings, reserved menu-item
 * inputs, menu accelerators, bindings of the original configuration and bindings found only in the
 * active one. It shows them in a dialog that returns the chosen new shortcut, which exec then
 * applies. Both exec and the dialog's removeShortcut callback go through addOrRemoveShortcut. That
 * method updates the bindings of every editor view whose document uses the active configuration,
 * rewrites the configuration's binding and command entries, and stores it. init must run first,
 * because it sets the configuration fields the later steps read.
 */
package com.obdelio.xmleditapp.app.part;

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
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.part.AddKeyboardShortcutDialog.Shortcut;
import com.obdelio.xmleditapp.cmd.macro.MacroCommand;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.ShowDocumentationAction;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Also serves as the dialog's ShortcutRemover, so a removal made while the dialog is still open is
 * applied and stored right away, using the configurations captured by init.
 */
public final class AddKeyboardShortcutAction extends CustomizeConfigAction
    implements AddKeyboardShortcutDialog.ShortcutRemover
{
    public AddKeyboardShortcutAction()
    {
    }

    // Internal state ---------------------------------------------------------

    private CustomizableConfig activeConfig;
    /**
     * activeConfig is the configuration being edited; originalConfig is the one it was derived
     * from, used as the baseline of predefined bindings and as the source for restoring a binding
     * on removal.
     */
    private Configuration originalConfig;

    /**
     * Cached by documentationBaseURL() and kept across cleanUp, since it does not depend on the
     * configuration.
     */
    private URL documentationBaseURL;

    /**
     * The shortcut chosen in the dialog, kept from init until exec applies it.
     */
    private Shortcut newShortcut;

    // --

    protected boolean init()
    {
        // Without an active customizable configuration there is nothing to edit, so init reports
        // false.
        activeConfig = checkActiveCustomizableConfig();
        if( activeConfig == null )
            return false;

        assert( activeConfig.isRealized() );
        originalConfig = activeConfig.getOriginalConfig();

        // Keyed by the Shortcut itself, so a later put of an equal shortcut replaces the stored
        // value instead of adding a second entry; the order of the sources below decides which
        // description wins a clash.
        final HashMap usedUserInputs = new HashMap();

        // default/reserved key bindings ------------------------------------

        addBindingSpecs( app.getDefaultBindingSpecs(), true, false,
            usedUserInputs);

        // menu accelerators ------------------------------------------------

        {
            // A reserved action such as "MENU_ITEM=Save" marks a menu item, and the text after the
            // prefix ("Save") becomes the shortcut's label.
            final String prefix = "MENU_ITEM=";
            final int prefixLength = prefix.length();

            final Iterator iter =
                app.getReservedUserInput().entrySet().iterator();

            while( iter.hasNext() )
            {
                final Map.Entry entry = (Map.Entry) iter.next();
                final Binding binding = (Binding) entry.getKey();

                final String action = (String) entry.getValue();

                if( action.startsWith( prefix) )
                {
                    final Shortcut shortcut =
                        new Shortcut( binding.getUserInputs(), true, true,
                                      action.substring( prefixLength));

                    usedUserInputs.put( shortcut, shortcut);
                }
            }

            // Menu accelerators of the original configuration come after the reserved entries, so
            // they override any equal shortcut recorded above.
            addMenuInfo( originalConfig, usedUserInputs);
        }

        final BindingInfo bindingInfo0 =
            (BindingInfo) originalConfig.get( "binding");
        // Starts empty so the duplicate check below also works when the original configuration has
        // no binding entry.
        BindingSpec bindingSpecs0[] = BindingSpec.EMPTY_LIST;

        if( bindingInfo0 != null )
        {
            bindingSpecs0 = bindingInfo0.getBindingSpecs();
            // With checkMenuAccelerations true, original bindings whose inputs are menu
            // accelerators are skipped, leaving the menu entries recorded above in place.
            addBindingSpecs( bindingSpecs0, true, true, usedUserInputs);
        }

        // The map's values are copied into a list so the active configuration's own bindings can
        // be appended without being merged by equality.
        final ArrayList sortedUsedUserInputs = new ArrayList();
        sortedUsedUserInputs.addAll( usedUserInputs.values());

        // binding in activeConfig ------------------------------------------

        final BindingInfo bindingInfo1 =
            (BindingInfo) activeConfig.get( "binding");
        BindingSpec bindingSpecs1[] = BindingSpec.EMPTY_LIST;

        if( bindingInfo1 != null )
            bindingSpecs1 = bindingInfo1.getBindingSpecs();

        // Only bindings of the active configuration that match no original binding (per
        // sameBinding) are listed, and they are flagged as not predefined.
        for( int i = 0; i < bindingSpecs1.length; ++i )
        {
            final BindingSpec bindingSpec = bindingSpecs1[i];

            boolean notDuplicate = true;

            for( int j = 0; j < bindingSpecs0.length; ++j )
            {
                if( CustomizableConfig.sameBinding(
                        bindingSpec, bindingSpecs0[j]) )
                {
                    notDuplicate = false;
                    break;
                }
            }

            if( notDuplicate )
            {
                final Shortcut shortcut =
                    createShortcut( bindingSpec, false, true);

                if( shortcut != null )
                    sortedUsedUserInputs.add( shortcut);
            }
        }

        final Shortcut shortcuts[] =
            new Shortcut[sortedUsedUserInputs.size()];
        sortedUsedUserInputs.toArray( shortcuts);
        // Relies on Shortcut's natural ordering to present the list sorted in the dialog.
        Arrays.sort( shortcuts);

        // --

        final AddKeyboardShortcutDialog dialog =
            new AddKeyboardShortcutDialog(
                app.getHostComponent(), this.getDialogTitle(),
                this.documentationBaseURL(), this);

        final DocumentView dv = app.getActiveDocumentView();

        // The dialog receives the sorted shortcuts plus the active view's command history, last
        // recorded macro and prefix preferences; a null result means nothing was chosen, so state
        // is cleared and init returns false.
        newShortcut = dialog.getShortcut(
            shortcuts, commandHistory( dv), lastRecordedMacro( dv),
            prefixes( dv));

        if( newShortcut == null )
        {
            this.cleanUp();
            return false;
        }

        return true;
    }

    /**
     * Converts each spec through createShortcut and records the non-null results in the map under
     * themselves.
     */
    private void addBindingSpecs( BindingSpec[] bindingSpecs, boolean predefined,
                                  boolean checkMenuAccelerations, Map map)
    {
        for( int i = 0; i < bindingSpecs.length; ++i )
        {
            final BindingSpec bindingSpec = bindingSpecs[i];
            final Shortcut shortcut =
                createShortcut( bindingSpec, predefined, checkMenuAccelerations);

            if( shortcut != null )
                map.put( shortcut, shortcut);
        }
    }

    /**
     * Returns null for bindings that are not key bindings and, when checkMenuAccelerations is set,
     * for inputs that are menu accelerators. A menu binding keeps its menu, and any other binding
     * carries its command name and parameter.
     */
    private Shortcut createShortcut( BindingSpec bindingSpec, boolean predefined,
                                     boolean checkMenuAccelerations)
    {
        if( !bindingSpec.isKeyBinding() )
            return null;

        final UserInput userInputs[] = bindingSpec.getUserInputs();

        if( checkMenuAccelerations &&
            app.isMenuAccelerator( userInputs) )
            return null;

        final Shortcut shortcut;

        final BindingSpec.Menu menu = bindingSpec.getMenu();

        if( menu != null )
        {
            shortcut =
                new Shortcut( userInputs, predefined, false, menu);
        }
        else
        {
            shortcut =
                new Shortcut( userInputs, predefined, false,
                              bindingSpec.getCommandName(),
                              bindingSpec.getCommandParameter());
        }

        return shortcut;
    }

    /**
     * Walks every top-level menu of the configuration's "menu" entry; a configuration without one
     * adds nothing.
     */
    private void addMenuInfo( Configuration config, Map usedUserInputs)
    {
        final MenuInfo menuInfo = (MenuInfo) config.get( "menu");

        if( menuInfo == null )
            return;

        MenuInfo.Entry entries[] = menuInfo.getEntries();

        for( int i = 0; i < entries.length; ++i )
            addMenuAccelerators( entries[i].menuSpec, usedUserInputs);
    }

    /**
     * Recurses into submenus, so accelerators at any depth are recorded, labelled with the item's
     * button label.
     */
    private void addMenuAccelerators(
                     MenuInfo.MenuSpec menuSpec, Map usedUserInputs)
    {
        final MenuInfo.MenuItemSpec items[] = menuSpec.items;

        for( int i = 0; i < items.length; ++i )
        {
            final MenuInfo.MenuItemSpec item = items[i];

            if( item instanceof MenuInfo.MenuSpec )
            {
                addMenuAccelerators( (MenuInfo.MenuSpec) item, usedUserInputs);
            }
            else
            {
                final KeyStroke accelerator = item.accelerator;

                // Accelerators the app reserves are skipped here, as are those keyStrokeToBinding
                // cannot turn into a binding.
                if( accelerator != null &&
                    !app.isReservedKeyStroke( accelerator) )
                {
                    final Binding binding =
                        App.keyStrokeToBinding( accelerator);

                    if( binding != null )
                    {
                        final Shortcut shortcut =
                            new Shortcut( binding.getUserInputs(), true, true,
                                          DialogUtil.buttonLabel( item.label));

                        usedUserInputs.put( shortcut, shortcut);
                    }
                }
            }
        }
    }

    /**
     * Computed on first use and cached in the field.
     */
    private URL documentationBaseURL()
    {
        if( documentationBaseURL == null )
        {
            documentationBaseURL =
                ShowDocumentationAction.toDocumentationURL(
                    "commands/index.html", app);
        }

        return documentationBaseURL;
    }

    /**
     * Returns null when the document carries no command history property.
     */
    private CommandEntry[] commandHistory( DocumentView dv)
    {
        CommandEntry commands[] = null;
        CommandHistory commandHistory = (CommandHistory)
            dv.getDocument().getProperty( Constants.COMMAND_HISTORY_PROPERTY);

        if( commandHistory != null )
            commands = commandHistory.getCommands( true);

        return commands;
    }

    /**
     * Asks the "recordMacro" command for its "get" result. Yields null when there is no view, no
     * such command, prepareCommand refuses, or the result is not a String.
     */
    private String lastRecordedMacro( DocumentView dv)
    {
        String lastRecordedMacro = null;

        if( dv != null )
        {
            final Command command = Commands.getCommand("recordMacro");

            if( command != null &&
                command.prepareCommand( dv, "get", -1, -1) )
            {
                final Object result =
                    command.executeCommand( dv, "get", -1, -1);

                if( result != null &&
                    result instanceof String )
                {
                    lastRecordedMacro = (String) result;
                }
            }
        }

        return lastRecordedMacro;
    }

    private static final PrefixEntry[] prefixes( DocumentView dv)
    {
        return dv.getDocument().getPrefixPreferences( false);
    }

    /**
     * Drops the per-run state so a later init starts fresh.
     */
    private void cleanUp()
    {
        activeConfig = null;
        originalConfig = null;
        newShortcut = null;
    }

    // --

    protected void exec()
    {
        // Applies the shortcut confirmed in the dialog, then releases the state captured by init.
        addOrRemoveShortcut( newShortcut, true);
        cleanUp();
    }

    /**
     * Returns false only when a view rejects a binding with IllegalArgumentException; in that case
     * the configuration is neither updated nor stored.
     */
    private boolean addOrRemoveShortcut( Shortcut shortcut, boolean add)
    {
        // Name derived from the shortcut's inputs; it keys the unregistering on removal and the
        // macro entry in the configuration's command info.
        final String commandName =
            AddKeyboardShortcutDialog.userInputsToMacroName(
                shortcut.userInputs);

        if( add )
        {
            // A new macro is registered under the shortcut's own command name before any view sees
            // the binding that invokes it.
            if( shortcut.macroCommand != null )
                Commands.register( shortcut.commandName, shortcut.macroCommand);
        }
        else
        {
            Commands.unregister( commandName);
        }

        // .................................................................

        // "configured"

        BindingSpec bindingSpec = new BindingSpec(
            shortcut.userInputs, shortcut.commandName, shortcut.commandParameter);

        // updated

        BindingSpec bindingSpec2 = bindingSpec;
        // addBinding chooses replaceBindings over removeBindings in the views, and addBindingSpec
        // chooses whether activeConfig keeps an entry for the trigger.
        boolean addBinding = add;
        boolean addBindingSpec = add;

        // Removing may mean restoring an older binding for the same trigger rather than leaving
        // the keys unbound.
        if( !add )
        {
            // find in originalConfig

            BindingSpec bindingSpec3 =
                findBindingSpec( originalConfig, bindingSpec);

            // An original binding on a menu accelerator is not restored.
            if( bindingSpec3 != null &&
                app.isMenuAccelerator( bindingSpec3.getUserInputs()) )
            {
                bindingSpec3 = null;
            }

            // The original binding goes back into the views and is written back into activeConfig.
            if( bindingSpec3 != null )
            {
                bindingSpec2 = bindingSpec3;
                bindingSpec = bindingSpec3;
                addBinding = true;
                addBindingSpec = true;
            }
            else
            {
                // find in defaultBindingSpecs

                bindingSpec3 = findBindingSpec(
                                   app.getDefaultBindingSpecs(), bindingSpec);

                // A default binding is restored in the views, while addBindingSpec stays false, so
                // the trigger's entry is dropped from activeConfig.
                if( bindingSpec3 != null )
                {
                    bindingSpec2 = bindingSpec3;
                    addBinding = true;
                }
            }
        }

        // .................................................................

        final BindingSpec bindingSpecs[] = { bindingSpec2 };
        // If the app belongs to no app list, only its own documents are updated.
        List appList = AppList.getAppList( app);

        if( appList == null )
        {
            appList = new ArrayList();
            appList.add( app);
        }

        final Iterator iter1 = appList.iterator();

        while( iter1.hasNext() )
        {
            final App a = (App) iter1.next();
            final List documents = Arrays.asList(a.getOpenedDocuments());
            final Iterator iter2 = documents.iterator();

            while( iter2.hasNext() )
            {
                final OpenedDocument od = (OpenedDocument) iter2.next();

                // Identity comparison: only documents using this exact configuration object are
                // affected.
                if( od.getConfiguration() == activeConfig )
                {
                    final List editors = Arrays.asList(a.getEditors( od));
                    final Iterator iter3 = editors.iterator();

                    while( iter3.hasNext() )
                    {
                        final Editor editor = (Editor) iter3.next();
                        final DocumentView dv = editor.getDocumentView();

                        if( addBinding )
                        {
                            try
                            {
                                dv.replaceBindings( bindingSpecs);
                            }
                            catch( IllegalArgumentException e)
                            {
                                Alert.showError(
                                    app.getHostComponent(),
                                    Msg.msg(
                                        "AKSA.cannotReplaceBinding",
                                        shortcut.getTrigger(),
                                        editor.getLabel(),
                                        ThrowableUtil.reason( e)));

                                // Stops at the first rejecting view. Views handled earlier keep
                                // the change, and activeConfig is left untouched and is not
                                // stored.
                                return false;
                            }
                        }
                        else
                        {
                            dv.removeBindings( bindingSpecs);
                        }
                    }
                }
            }
        }

        // bindingSpec is still the configured spec when a default was restored, so its trigger
        // selects the entry to drop.
        addOrRemoveBindingSpec( activeConfig, bindingSpec, addBindingSpec);
        // The macro entry survives only when adding a shortcut that carries a macro. Any removal,
        // or an add without a macro, drops the entry named commandName.
        addOrRemoveMacro( activeConfig, commandName, shortcut.macroCommand,
                          add && shortcut.macroCommand != null);

        app.storeCustomizedConfiguration( activeConfig);

        return true;
    }

    /**
     * Returns the first binding in the configuration's "binding" entry with the same trigger, or
     * null when there is none or the entry is absent.
     */
    private static final BindingSpec findBindingSpec(
                                         Configuration config,
                                         BindingSpec bindingSpec2)
    {
        BindingSpec bindingSpec = null;

        final BindingInfo info = (BindingInfo) config.get( "binding");

        if( info != null )
        {
            bindingSpec =
                findBindingSpec( info.getBindingSpecs(), bindingSpec2);
        }

        return bindingSpec;
    }

    /**
     * Linear scan; only the first spec with the same trigger is returned.
     */
    private static final BindingSpec findBindingSpec(
                                         BindingSpec bindingSpecs[],
                                         BindingSpec bindingSpec)
    {
        for( int i = 0; i < bindingSpecs.length; ++i )
        {
            final BindingSpec other = bindingSpecs[i];

            if( other.hasSameTrigger( bindingSpec) )
                return other;
        }

        return null;
    }

    /**
     * Drops every spec with the same trigger and appends the new one when adding. Example: three
     * specs with one matching and add true gives index 2 after the loop, then 3, so the entry
     * still holds three specs.
     */
    private static final void addOrRemoveBindingSpec(
                                  Configuration config, BindingSpec bindingSpec,
                                  boolean add)
    {
        BindingInfo info = (BindingInfo) config.get( "binding");
         
        if( info == null )
        {
            // Without an existing entry, removal is a no-op and adding creates an entry holding
            // just this spec.
            if( add )
            {
                info = new BindingInfo( new BindingSpec[] { bindingSpec });
                config.replace( info);
            }

            return;
        }

        final BindingSpec bindingSpecs[] = info.getBindingSpecs();
        // One extra slot leaves room for the appended spec even when no existing one matched.
        final BindingSpec newBindingSpecs[] =
            new BindingSpec[bindingSpecs.length+1];
        int index = 0;

        for( int i = 0; i < bindingSpecs.length; ++i )
        {
            final BindingSpec other = bindingSpecs[i];

            if( !other.hasSameTrigger( bindingSpec) )
            {
                newBindingSpecs[index] = other;
                ++index;
            }
        }

        if( add )
        {
            newBindingSpecs[index] = bindingSpec;
            ++index;
        }

        // An empty result removes the whole "binding" entry instead of storing an empty one.
        if( index == 0 )
            config.remove( "binding");
        else
        {
            final BindingSpec newBindingSpecs0[] =
                ArrayUtil.trimToSize( newBindingSpecs, index);
            info = new BindingInfo( newBindingSpecs0);
            config.replace( info);
        }
    }

    /**
     * Same pattern as addOrRemoveBindingSpec, but entries are matched by command name.
     */
    private static final void addOrRemoveMacro(
                                  Configuration config, String commandName,
                                  MacroCommand macroCommand, boolean add)
    {
        CommandInfo info = (CommandInfo) config.get( "command");

        if( info == null )
        {
            if( add )
            {
                info = new CommandInfo( new CommandInfo.Entry[]
                    { new CommandInfo.Entry( commandName, macroCommand) });
                config.replace( info);
            }

            return;
        }

        final CommandInfo.Entry entries[] = info.getEntries();
        final CommandInfo.Entry newEntries[] =
            new CommandInfo.Entry[entries.length+1];
        int index = 0;

        for( int i = 0; i < entries.length; ++i )
        {
            final CommandInfo.Entry entry = entries[i];

            if( !entry.commandName.equals( commandName) )
            {
                newEntries[index] = entry;
                ++index;
            }
        }

        if( add )
        {
            newEntries[index] =
                new CommandInfo.Entry( commandName, macroCommand);
            ++index;
        }

        if( index == 0 )
            config.remove( "command");
        else
        {
            final CommandInfo.Entry newEntries0[] =
                ArrayUtil.trimToSize( newEntries, index);
            info = new CommandInfo( newEntries0);
            config.replace( info);
        }
    }

    // AddKeyboardShortcutDialog.ShortcutRemover ------------------------------

    public boolean removeShortcut( Shortcut shortcut)
    {
        // Called by the dialog; reverts the shortcut's trigger to its original or default binding,
        // or unbinds it.
        return addOrRemoveShortcut( shortcut, false);
    }  
}
