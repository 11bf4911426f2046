/*
 * Lets the user edit the preprocessing options of each command in the active configuration that
 * invokes the DITA preprocessing method, and saves the edits as properties of the customized
 * configuration. init builds one Entry per such command from the original configuration, layers on
 * any option strings already held in system properties, and runs the editor. exec relies on the
 * entries and configurations that init left behind. It turns each changed, unlocked entry into a
 * property named with the configuration-name prefix, mirrors it into the system properties, saves
 * the customization and clears the state. Both Command methods do nothing.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.part.CustomizeConfigAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
   Action that allows to customize the default preprocessing options.
*/
public class PreprocessingOptions extends CustomizeConfigAction 
    implements Command
{
    /**
     * Set by init and cleared by cleanUp; exec reads these, so it needs a successful init before
     * it.
     */
    private Configuration originalConfig;
    private CustomizableConfig customConfig;
    private String customPrefix;
    private Entry[] entries;
    /**
     * Not touched by cleanUp, so the editor reopens on the entry that was selected last time.
     */
    private String lastSelectedLabel;
    
    /**
     * One editable option set, tied to the property whose name follows -options in a command's
     * invocation; comparing by label gives the display order.
     */
    private static final class Entry implements Comparable<Entry>
    {
        public String label;
        public String propName;
	public PreProcessOptions originalOptions;
        public PreProcessOptions editedOptions;
        /**
         * Lock mask handed to the editor; -1 marks options fixed by a default system property,
         * which exec never saves.
         */
        public int locks;

        public int compareTo(Entry other)
        {
            return label.compareTo(other.label);
        }
    }

    /**
     * Takes the active customizable configuration and its original, shows the editor and stores
     * the accepted options in entries. Returns false when the active configuration cannot be
     * customized, when no command has preprocessing options, or on cancel. Only the second one
     * clears state; a cancel keeps lastSelectedLabel for the next run.
     */
    protected boolean init()
    {
        // The active configuration, customizations included, is edited in place; saving it
        // writes what differs from its original configuration.
        customConfig = checkActiveCustomizableConfig();
        if (customConfig == null) {
            return false;
        }
        originalConfig = customConfig.getOriginalConfig();

	String name = originalConfig.getName();
        // A custom property is named by this prefix plus the entry's property name, e.g.
        // configuration X and property P give X.P; loadEntries already uses it, so it must be set
        // first.
        customPrefix = name + '.';                            

        entries = loadEntries(originalConfig);
	if (entries == null) {
	    Alert.showError(app.getDialogParent(),
			    Msg.msg("PO.noPreprocessingOptions"));

	    cleanUp();
	    return false;	
        }
	
	PreprocessingOptionsEditor editor = 
            new PreprocessingOptionsEditor(app.getDialogParent(),
                                           getDialogTitle());
        int n = entries.length;
        PreProcessOptions[] initialOptions = new PreProcessOptions[n];
        int[] locks = new int[n];
        String[] labels = new String[n];
        
        for (int i = 0; i < n; ++i) {
            Entry e = entries[i];
            initialOptions[i] = e.editedOptions;
            locks[i] = e.locks;
            labels[i] = e.label;
        }

	PreProcessOptions[] newOptions = 
            editor.edit(initialOptions, locks, labels, lastSelectedLabel);
        // Read before the cancel check, so the selection is remembered whether or not the edit is
        // accepted.
        lastSelectedLabel = editor.getSelectedLabel();

	if (newOptions == null) {
	    return false; // Cancelled.
        }

        // The editor's result is applied by position, so newOptions must be in the same order as
        // entries.
        for (int i = 0; i < n; ++i) {
            Entry e = entries[i];
            e.editedOptions = newOptions[i];
        }

        return true;
    }

    private void cleanUp()
    {
        customConfig = null;
        originalConfig = null;
        customPrefix = null;
        entries = null;
    }

    /**
     * Returns the qualifying entries sorted by label, or null when no command qualifies.
     */
    private Entry[] loadEntries(Configuration config)
    {
        ArrayList<Entry> list = new ArrayList<Entry>();

	/*
	Inspect each command in CommandInfo.
	*/

	CommandInfo commandInfo = (CommandInfo) config.get("command");
	if (commandInfo != null) {
	    CommandInfo.Entry[] commandEntries = commandInfo.getEntries();

	    for (int i = 0; i < commandEntries.length; ++i) {
		ProcessCommand c = commandEntries[i].processCommand;
		if (c == null) {
		    continue;
                }

		ProcessCommandItem[] items = c.getItems();
                // One Entry per command; if a command has several matching InvokeItems or
                // TransformItems, the last one of each sets the fields.
                Entry e = new Entry();

		for (int j = 0; j < items.length; ++j) {
		    ProcessCommandItem item = items[j];
		    
		    if (item instanceof InvokeItem) {
                        initEntry((InvokeItem) item, e);
                    } else if (item instanceof TransformItem) {
                        // The label is taken from the TransformItem.
                        TransformItem.Info info = ((TransformItem) item).getInfo();
                        e.label = (info == null) ? null : info.label;
                    }
		}

                // A command lacking an -options property name, parsable arguments or a label is
                // dropped.
                if (e.propName != null && 
                    e.originalOptions != null && 
                    e.label != null) {
                    list.add(e);
                }
	    }
	}

        int n = list.size();

	/*
	Examine the environment in order to discover which property is
	defined as a default PreProcessOptions and which one is currently
	overriden by user defined PreProcessOptions.
	*/

	for (int i = 0; i < n; ++i) {
            Entry e = list.get(i);
            // Edits start from a copy so that exec can compare them with the options from the
            // command's own arguments.
            e.editedOptions = e.originalOptions.copy();

            // Lock mask passed to the editor.
            e.locks = 32;

            // It may happen that getProperty(e.propName) != null.
            // In this case e's options are read-only.
	    String defaultOptions = System.getProperty(e.propName);
	    if (defaultOptions != null) {
                if (addOptions(defaultOptions, e.editedOptions)) {
                    e.locks = -1;
                }
            }

            // The prefixed custom property is parsed after the unprefixed default onto the same
            // options, so it is applied last.
            String otherOptions = System.getProperty(customPrefix + e.propName);
	    if (otherOptions != null) {
                addOptions(otherOptions, e.editedOptions);
            }
	}

        if (n == 0) {
            return null;
        }

        Entry[] entries = new Entry[n];
        list.toArray(entries);

        // Sort by label.
        if (n > 1) {
            Arrays.sort(entries);
        }

	return entries;
    }

    /**
     * Only invocations of the preprocessing method count. propName is the trimmed argument after
     * the first -options, or null if that argument is missing or blank. originalOptions is null
     * when the arguments fail to parse.
     */
    private static final void initEntry(InvokeItem item, Entry e)
    {
        if (!"com.obdelio.xmleditext.dita.PreProcess.process".
            equals(item.getMethodName())) {
            return;
        }

        String[] args = item.getArguments();
        if (args == null) {
            return;
        }

        for (int i = 0; i < args.length; ++i) {
            if ("-options".equals(args[i])) {
                if (i+1 < args.length) {
                    e.propName = args[i+1].trim();
                    if (e.propName.length() == 0) {
                        e.propName = null;
                    }
                }
                break;
            }
        }

        e.originalOptions = new PreProcessOptions();
        if (!e.originalOptions.parse(args, null)) {
            e.originalOptions = null;
        }
    }

    /**
     * Returns false only for a string with no arguments; the parse result is ignored, so any
     * non-blank default still locks its entry.
     */
    private static final boolean addOptions(String s_options, 
                                            PreProcessOptions newOptions)
    {
        String[] options = StringUtil.splitArguments(s_options);
        if (options.length == 0) {
            return false;
        }

        newOptions.parse(options, null);
        return true;
    }

    protected void exec()
    {
        // options[i] stays null for entries that are unchanged or locked, and the loop below then
        // deletes their custom property.
        int n = entries.length;
	String[] options = new String[n];
	
	for (int i = 0; i < n; ++i) {
	    Entry e = entries[i];
	    if (!e.editedOptions.equals(e.originalOptions) && e.locks != -1) {
		options[i] = e.editedOptions.toString();
            }
        }

	/*
	Update customConfig's PropertyInfo.
	*/

        HashMap<String, PropertyInfo.Entry> custEntries = 
            new HashMap<String, PropertyInfo.Entry>();

        // Existing custom properties are keyed by name, so an edited entry replaces its old value
        // instead of adding a duplicate, and unrelated properties are kept.
        PropertyInfo propertyInfo = (PropertyInfo) 
            customConfig.get("property");
        if (propertyInfo != null) {
            PropertyInfo.Entry[] propertyEntries = propertyInfo.getEntries();
            
            for (int i = 0; i < propertyEntries.length; ++i) {
                PropertyInfo.Entry e = propertyEntries[i];
                custEntries.put(e.name, e);
            }
        }

        // Update entries.
        Properties sysProps = System.getProperties();

	for (int i = 0; i < n; ++i) {
	    Entry e = entries[i];

            String custPropName = customPrefix + e.propName;
            String custOptions = options[i];

	    if (custOptions == null) {
                custEntries.remove(custPropName);
                sysProps.remove(custPropName);
	    } else {
                PropertyInfo.Entry custEntry = 
                    new PropertyInfo.Entry(custPropName, custOptions);
                custEntries.put(custPropName, custEntry);
                // The system property is updated too, so a later loadEntries in the same session
                // sees the new value.
                sysProps.setProperty(custPropName, custOptions);
            }
        }

        // 
        // entries -> customConfig
        //

        n = custEntries.size();
        // An empty map removes the property section instead of storing an empty one; the HashMap
        // gives the stored entries no particular order.
        if (n == 0) {
            customConfig.remove("property");
        } else {
            PropertyInfo.Entry[] custEntryArray = 
                new PropertyInfo.Entry[n];
            custEntries.values().toArray(custEntryArray);

            PropertyInfo custPropertyInfo = 
                new PropertyInfo(custEntryArray);
            customConfig.replace(custPropertyInfo);
	}
	
	customConfig.saveCustomization(app);

	// Clears the state so that the next init takes the configurations afresh.
	cleanUp();
    }

    public boolean prepareCommand(Gadget currentGadget, String data, int x, 
                                  int y)
    {
        return false;
    }

    public Object executeCommand(Gadget currentGadget, String data, int x, 
                                 int y)
    {
        return null;
    }
}
