/*
 * Lets the user edit the parameter groups declared by transform steps of the active configuration,
 * then saves them into the custom configuration. init loads the original and custom configurations
 * and collects a group for each transform parameter whose value is null. It then opens a
 * ConversionParametersEditor and records, per configuration name, the group last selected. init
 * clears its state and returns false on a load error, when there are no groups, or when the editor
 * reports false. exec reads the fields that init sets: it registers or unregisters modified
 * groups, rewrites the custom configuration's parameterGroup entry and stores it.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.kit.part.ConversionParametersEditor.Group;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public final class EditConversionParametersAction
    extends CustomizeConfigAction
{
    /**
     * These three fields hold state only between a successful init and exec; cleanUp nulls them on
     * every exit path.
     */
    private Configuration originalConfig;
    private Configuration customConfig;
    private Group[] groups;

    // Map: key: document type name, value: last selected group index.
    private HashMap<String, Integer> configToLastSelectedGroup =
        new HashMap<String, Integer>(3);

    protected boolean init()
    {
        try {
            // The original configuration is loaded first, so a failure there stops the action
            // before the custom configuration is read.
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(),
                ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        groups = loadGroups(originalConfig);
        if (groups == null) {
            Alert.showInfo(app.getDialogParent(),
                Msg.msg("ECPA.noParameterGroups", originalConfig.getName()));
            cleanUp();
            return false;
        }

        ConversionParametersEditor editor = new ConversionParametersEditor(
            app.getDialogParent(), getDialogTitle());

        String configName = originalConfig.getName();
        Integer lastSelectedGroupIndex = 
            configToLastSelectedGroup.get(configName);

        // The dialog opens on the group last selected for this configuration, or on index 0 the
        // first time.
        boolean ok = editor.editParameters(groups, 
            (lastSelectedGroupIndex == null) ? 0 : lastSelectedGroupIndex.intValue(),
            app, originalConfig, customConfig);

        // The selected index is remembered even when the dialog returns false.
        configToLastSelectedGroup.put(configName, 
            new Integer(editor.getSelectedGroupIndex()));

        if (! ok) {
            cleanUp();
            return false;
        }

        return true;
    }

    private static Group[] loadGroups(Configuration originalConfig)
    {
        HashMap<String, Group> groups = new HashMap<String, Group>();
        CommandInfo commandInfo = (CommandInfo)
            originalConfig.get("command");

        // User parameters are looked up under "configName.groupName". For example, configuration
        // "doc" with group "html" reads from "doc.html".
        String prefix = originalConfig.getName() + '.';

        if (commandInfo != null) {
            CommandInfo.Entry[] entries = commandInfo.getEntries();

            for (int i = 0; i < entries.length; i++) {
                ProcessCommand pc = entries[i].processCommand;

                if (pc != null) {
                    URL base = pc.getConfigurationURL();
                    ProcessCommandItem[] items = pc.getItems();

                    for (int j = 0; j < items.length; j++) {
                        if (items[j] instanceof TransformItem) {
                            TransformItem transform =
                                (TransformItem)items[j];

                            String[] params = transform.getParameters();

                            // Parameters are a flat array of name/value pairs, so the loop steps
                            // by two and assumes an even length.
                            for (int k = 0; k < params.length; k += 2) {
                                String name = params[k];
                                String value = params[k+1];

                                // A null value marks a user parameter group.
                                if (value == null) {
                                    // The first transform that declares a group name defines it;
                                    // later declarations of the same name are skipped.
                                    if (! groups.containsKey(name)) {
                                        Group group = new Group();

                                        group.label = null;
                                        group.documentation = null;
                                        group.documentationBase = base;

                                        TransformItem.Info info =
                                            transform.getInfo();
                                        if (info != null) {
                                            group.label = info.label;                                        
                                            group.documentation =
                                                parameterDoc(info.documentationList);
                                        }

                                        group.name = name;
                                        group.predefinedParameters =
                                            ParameterGroups.expand(params, 
                                                null);
                                        group.userParameters =
                                            ParameterGroups.get(prefix + name);

                                        groups.put(name, group);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With no groups found, null is returned rather than an empty array, and init reports it
        // to the user.
        int n = groups.size();
        if (n == 0) {
            return null;
        }

        Group[] array = new Group[n];
        groups.values().toArray(array);

        if (array.length > 1) {
            // Groups are ordered by their own compareTo.
            java.util.Arrays.sort(array);
        }

        return array;
    }

    /**
     * Returns the first documentation string containing the "%{parameter.name" placeholder, or
     * null if the list is null or has no such string.
     */
    private static String parameterDoc(String[] list)
    {
        String doc = null;

        if (list != null) {
            for (int i = 0; i < list.length; ++i) {
                String s = list[i];
                if (s.indexOf("%{parameter.name") >= 0) {
                    doc = s;
                    break;
                }
            }
        }

        return doc;
    }

    private void cleanUp()
    {
        customConfig = null;
        originalConfig = null;
        groups = null;
    }

    protected void exec()
    {
        String prefix = originalConfig.getName() + '.';

        // The array is sized for the worst case and trimmed to the k entries actually kept.
        ParameterGroup[] paramGroups = new ParameterGroup[groups.length];
        int k = 0;

        for (int i = 0; i < groups.length; ++i) {
            Group group = groups[i];

            String groupName = prefix + group.name;
            String[] parameters = group.userParameters;

            // Unmodified groups are kept as they are when non-empty, without re-registering. A
            // modified group that is empty is unregistered and dropped. A modified group that is
            // non-empty is registered and kept. For example, one unmodified empty group, one
            // modified empty group and one modified group with parameters give k = 1.
            if (! group.modified) {
                if (parameters != null && parameters.length > 0) {
                    paramGroups[k++] = new ParameterGroup(groupName, 
                        parameters);
                }
            } else {
                if (parameters == null || parameters.length == 0) {
                    ParameterGroups.unregister(groupName);
                } else {
                    ParameterGroups.register(groupName, parameters);
                    paramGroups[k++] = new ParameterGroup(groupName, 
                        parameters);
                }
            }
        }

        // With no groups kept, the parameterGroup entry is removed from the custom configuration
        // instead of being stored empty.
        if (k == 0) {
            customConfig.remove("parameterGroup");
        } else {
            ParameterGroup[] trimmed =
                ArrayUtil.trimToSize(paramGroups, k);
            customConfig.replace(new ParameterGroupInfo(trimmed));
        }

        app.showStatus(Msg.msg("ECPA.savingParameterGroups"));

        // A store failure is shown in a dialog instead of being thrown, and cleanUp runs in both
        // cases.
        try {
            storeCustomConfiguration(customConfig);
            app.showStatus(Msg.msg("ECPA.parameterGroupsSaved"));
        } catch (IOException e) {
            app.showStatus("");
            Alert.showError(app.getDialogParent(), 
                Msg.msg("ECPA.cannotSaveParameterGroups", 
                    ThrowableUtil.reason(e)));
        }

        cleanUp();
    }
}
