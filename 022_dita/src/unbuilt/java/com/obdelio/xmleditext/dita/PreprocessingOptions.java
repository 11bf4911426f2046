/*
 * Lets the user edit the options passed to each process command's PreProcess.process invocation,
 * and stores the changes as custom configuration properties. init loads the original and custom
 * configurations and builds one Entry per qualifying command through loadEntries. It then shows a
 * PreprocessingOptionsEditor and copies the edited options back into the entries. exec turns every
 * changed, unlocked entry into a property named by the document-type prefix plus the entry's
 * property name, and updates both the custom configuration and the System properties. exec reads
 * the entries, prefix and custom configuration that init sets, so it depends on init having run
 * and returned true.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.kit.part.CustomizeConfigAction;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class PreprocessingOptions extends CustomizeConfigAction 
    implements Command
{
    /**
     * Read only to find the process commands and the document type name; it is never written back.
     */
    private Configuration originalConfig;
    /**
     * The configuration that exec edits and saves; it is released by cleanUp.
     */
    private Configuration customConfig;

    /**
     * The document type name followed by a dot, so a configuration named X gives "X." as the
     * prefix of every custom property.
     */
    private String customPrefix;

    /**
     * Sorted by label and index-aligned with the arrays handed to the dialog; null after cleanUp.
     */
    private Entry[] entries;
    /**
     * Not cleared by cleanUp, so the next session reopens on the tab the user last selected.
     */
    private String lastSelectedLabel;

    /**
     * One editable process command: its tab label, the System property name taken from its
     * "-options" argument, the parsed original options and a working copy.
     */
    private static final class Entry implements Comparable<Entry> {
        public String label;
        public String propName;
        public PreProcessOptions originalOptions;

        public PreProcessOptions editedOptions;
        /**
         * Starts at 16 and becomes -1 when a System property under propName supplied options; it
         * is passed to the options pane and stops exec from writing a custom value.
         */
        public int locks;

        /**
         * Used by Arrays.sort in loadEntries; loadEntries keeps only entries whose label is
         * non-null.
         */
        public int compareTo(Entry entry) {
            return label.compareTo(entry.label);
        }
    }

    public PreprocessingOptions()
    {}

    // CustomizeConfigAction...

    protected boolean 
    init()
    {
        // A failure loading either configuration shows the reason, releases the fields and aborts
        // the action.
        try {
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();

        } catch(IOException e) {
            Alert.showError(app.getDialogParent(), ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        String docType = originalConfig.getName();
        customPrefix = docType + '.';

        // null means no command had an invocation, a property name and a label, so there is
        // nothing to edit.
        entries = loadEntries(originalConfig);
        if(entries == null) {
            Alert.showError(app.getDialogParent(),
                            Msg.msg("PO.noPreprocessingOptions"));
            cleanUp();
            return false;
        }

        // --

        PreprocessingOptionsEditor dialog =
            new PreprocessingOptionsEditor((Component) app.getDialogParent(),
                                           getDialogTitle());

        // Three parallel arrays in entry order, because the dialog takes plain arrays rather than
        // Entry objects.
        PreProcessOptions[] optionsList = new PreProcessOptions[entries.length];
        int[] locks = new int[entries.length];
        String[] labels = new String[entries.length];

        for(int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            optionsList[i] = entry.editedOptions;
            locks[i] = entry.locks;
            labels[i] = entry.label;
        }

        // The dialog returns null both on cancel and when OK is pressed with nothing changed, so
        // false here means exec has nothing to save.
        optionsList = dialog.edit(optionsList, locks, labels, 
                                  lastSelectedLabel);

        // Saved even when the dialog returns null, so a cancelled session still remembers its tab.
        lastSelectedLabel = dialog.getSelectedLabel();

        // The returned array is in the same order as the input, so index i still belongs to
        // entries[i].
        if(optionsList != null) {
            for(int i = 0; i < entries.length; ++i) {
                entries[i].editedOptions = optionsList[i];
            }
            return true;

        } else {
            return false;
        }
    }

    private void 
    cleanUp()
    {
        customConfig = null;
        originalConfig = null;
        customPrefix = null;
        entries = null;
    }

    private Entry[]
    loadEntries(Configuration config)
    {
        ArrayList list = new ArrayList();
        CommandInfo commands = (CommandInfo) config.get("command");
        if(commands != null) {
            CommandInfo.Entry[] entries = commands.getEntries();
            for(int i = 0; i < entries.length; ++i) {
                ProcessCommand cmd = entries[i].processCommand;
                if(cmd != null) {
                    ProcessCommandItem[] items = cmd.getItems();
                    // Filled in from the command's items; if several items set a field, the last
                    // one wins.
                    Entry entry = new Entry();

                    for(int j = 0; j < items.length; ++j) {
                        ProcessCommandItem item = items[j];
                        // Invoke items supply propName and originalOptions, and transform items
                        // supply the label.
                        if(item instanceof InvokeItem) {
                            initEntry((InvokeItem) item, entry);

                        } else if(item instanceof TransformItem) {
                            TransformItem.Info info = 
                                ((TransformItem) item).getInfo();
                            if(info != null) {
                                entry.label = info.label;
                            }
                        }
                    }

                    // A command lacking any of the three is skipped, for example one whose
                    // transform item has no info.
                    if(entry.propName != null && 
                       entry.originalOptions != null && 
                       entry.label != null) {
                        list.add(entry);
                    }
                }
            }
        }

        // --

        int size = list.size();

        for(int i = 0; i < size; ++i) {
            Entry entry = (Entry) list.get(i);

            // Edits go to a copy so that exec can compare it against the untouched original.
            entry.editedOptions = entry.originalOptions.copy();

            // The System property under the bare name takes precedence: if its text splits into at
            // least one argument, the entry is locked with -1.
            entry.locks = 16;

            String defaultText = System.getProperty(entry.propName);
            if(defaultText != null) {
                if(addOptions(defaultText, entry.editedOptions)) {
                    entry.locks = -1;
                }
            }

            // The prefixed custom property is parsed after the default one, so its options are
            // applied on top.
            String customText = System.getProperty(customPrefix + entry.propName);
            if(customText != null) {
                addOptions(customText, entry.editedOptions);
            }
        }

        // -- 

        if(size == 0) {
            // init treats null as "no preprocessing options" and shows an error.
            return null;
        }

        Entry[] entries = new Entry[size];
        list.toArray(entries);

        // Orders the tabs alphabetically by label.
        if(size > 1) {
            Arrays.sort(entries);
        }

        return entries;
    }

    private static final void
    initEntry(InvokeItem item, Entry entry)
    {
        // Only an invocation of this exact method name supplies options; other invocations leave
        // the entry unchanged.
        if(!"com.obdelio.xmleditext.dita.PreProcess.process".
           equals(item.getMethodName())) {
            return;
        }

        String[] args = item.getArguments();
        if(args == null) {
            return;
        }

        // Only the first "-options" counts. A trimmed blank value, or "-options" as the last
        // argument, leaves propName null, so loadEntries drops the entry.
        for(int i = 0; i < args.length; ++i) {
            if("-options".equals(args[i])) {
                if(i + 1 < args.length) {
                    entry.propName = args[i + 1].trim();
                    if(entry.propName.length() == 0) {
                        entry.propName = null;
                    }
                }
                break;
            }
        }

        // The full argument list is parsed; a failed parse nulls the options, which also drops the
        // entry.
        entry.originalOptions = new PreProcessOptions();
        if(!entry.originalOptions.parse(args, null)) {
            entry.originalOptions = null;
        }
    }

    /**
     * Returns false without parsing when the text splits into no arguments. Otherwise it returns
     * true, because the result of parse is ignored.
     */
    private static final boolean
    addOptions(String text, PreProcessOptions options)
    {
        String[] args = StringUtil.splitArguments(text);

        if(args.length == 0) {
            return false;
        }

        // Parses into the given object, so later calls apply their options over earlier ones.
        options.parse(args, null);

        return true;
    }
    
    protected void 
    exec()
    {
        // A slot left null means the entry's custom property is removed below.
        String[] customOptionsArray = new String[entries.length];

        for(int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            // Unchanged options need no custom property, and a lock of -1 means the options come
            // from the bare System property.
            if(!entry.editedOptions.equals(entry.originalOptions) &&
               entry.locks != -1) {

                customOptionsArray[i] = entry.editedOptions.toString();
            }
        }

        //

        HashMap<String,PropertyInfo.Entry> propMap = 
            new HashMap<String,PropertyInfo.Entry>();

        // Existing custom properties are seeded into the map by name, so properties unrelated to
        // these entries are written back unchanged.
        PropertyInfo customProps = 
            (PropertyInfo) customConfig.get("property");
        if(customProps != null) {
            PropertyInfo.Entry[] entries = customProps.getEntries();
            for(int i = 0; i < entries.length; ++i) {
                PropertyInfo.Entry entry = entries[i];
                propMap.put(entry.name, entry);
            }
        }

        Properties propTable = System.getProperties();

        // Each entry sets or removes its prefixed property in both the map and the System
        // properties. With prefix "X." and propName "opts", the name is "X.opts".
        for(int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];

            String prop = customPrefix + entry.propName;
            String value = customOptionsArray[i];

            if(value == null) {
                propMap.remove(prop);
                propTable.remove(prop);

            } else {
                propMap.put(prop, new PropertyInfo.Entry(prop, value));
                propTable.setProperty(prop, value);
            }
        }

        // --

        int size = propMap.size();

        // With no properties left, the whole property section is removed instead of being saved
        // empty.
        if(size == 0) {
            customConfig.remove("property");
        } else {
            PropertyInfo.Entry[] entries = 
                new PropertyInfo.Entry[size];
            propMap.values().toArray(entries);

            PropertyInfo newProps = new PropertyInfo(entries);
            customConfig.replace(newProps);
        }

        // --

        saveCustomConfiguration(customConfig);
        // Fields are released only after the configuration has been saved.
        cleanUp();
    }

    // Command

    public boolean
    prepareCommand(Gadget gadget, String target, int startX, int startY)
    {
        // Always declines, so invoking this object through the Command interface does nothing.
        return false;
    }

    /**
     * Always returns null.
     */
    public Object
    executeCommand(Gadget gadget, String target, int startX, int startY)
    {
        return null;
    }
}
