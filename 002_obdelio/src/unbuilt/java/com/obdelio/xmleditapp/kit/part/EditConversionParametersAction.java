/*
 * Lets the user edit per-configuration conversion parameter groups and saves them to the custom
 * configuration. init loads the original and custom configurations and builds one editor group for
 * each distinct parameter name that a transform item leaves without a value. It then shows the
 * editor dialog. exec registers or unregisters the modified groups, rebuilds the "parameterGroup"
 * entry of the custom configuration and stores it. exec reads originalConfig, customConfig and
 * groups without null checks, so it depends on init having returned true first. The index of the
 * last selected group is remembered per configuration name across runs.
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

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public class EditConversionParametersAction extends CustomizeConfigAction
{
    // Starting data initialized by init().

    private Configuration originalConfig;
    /**
     * Receives the rebuilt parameter group entry in exec, and is the configuration that gets
     * stored.
     */
    private Configuration customConfig;

    /**
     * Sorted groups shown in the editor; the editor works on these objects, and exec then reads
     * their modified flag and userParameters.
     */
    private ConversionParametersEditor.Group[] groups;

    // State -------------------------------------------------------------

    private HashMap<String,Integer> configToLastSelectedGroup =
        new HashMap<String,Integer>(3);

    public EditConversionParametersAction()
    {}

    @Override
    protected boolean init()
    {
        // A failure to load either configuration shows the reason and aborts, with the loaded
        // state dropped by cleanUp.
        try
        {
            originalConfig = loadOriginalConfiguration();
            customConfig = loadCustomConfiguration();
        }
        catch (IOException e)
        {
            Alert.showError(app.getDialogParent(),
                ThrowableUtil.reason(e));
            cleanUp();
            return false;
        }

        // Build list of groups

        HashMap<String,ConversionParametersEditor.Group> nameToGroup =
            new HashMap<String,ConversionParametersEditor.Group>();

        CommandInfo commandInfo = (CommandInfo) originalConfig.get(
            "command");
        // Keys user parameter groups by configuration: configuration "cfg" and parameter "p" give
        // "cfg.p", the same key that exec saves under.
        String configPrefix = originalConfig.getName() + ".";

        if (commandInfo != null)
        {
            CommandInfo.Entry[] commandEntry = commandInfo.getEntries();
            for (int i = 0; i < commandEntry.length; ++i)
            {
                ProcessCommand processCommand =
                    commandEntry[i].processCommand;
                // Entries without a process command have no transform items to scan.
                if (processCommand == null)
                    continue;

                URL documentationBase =
                    processCommand.getConfigurationURL();
                ProcessCommandItem[] convItem = processCommand.getItems();

                for (int j = 0; j < convItem.length; ++j)
                {
                    if (convItem[j] instanceof TransformItem)
                    {
                        TransformItem titem = (TransformItem) convItem[j];
                        String[] parameter = titem.getParameters();

                        // Parameters come as name/value pairs in one flat array, hence the step of
                        // 2. Only a pair whose value is null becomes an editable group, and the
                        // first transform item naming it wins. For {"a", null, "b", "x"} only "a"
                        // yields a group.
                        for (int k = 0; k < parameter.length; k += 2)
                        {
                            String name = parameter[k];
                            if (parameter[k+1] == null &&
                                !nameToGroup.containsKey(name))
                            {
                                ConversionParametersEditor.Group group =
                                    new ConversionParametersEditor.Group();
                                group.label = titem.getLabel();
                                group.documentation = titem.getDocumentation();
                                group.documentationBase = documentationBase;

                                group.name = name;
                                // Predefined values come from expanding the item's own pairs,
                                // while user values are whatever is currently registered under the
                                // prefixed name, possibly null.
                                group.predefinedParameters = ParameterGroups.expand(parameter, null);
                                group.userParameters =
                                    ParameterGroups.get(configPrefix + name);

                                nameToGroup.put(name, group);
                            }
                        }
                    }
                }
            }
        }

        int n = nameToGroup.size();
        // With no open parameter to edit, the user is told so and the action declines to run exec.
        if (n == 0)
        {
            String message = Msg.msg("ECPA.noParameterGroups",
                originalConfig.getName());
            Alert.showInfo(app.getDialogParent(), message);
            return false;
        }

        groups = new ConversionParametersEditor.Group[n];
        nameToGroup.values().toArray(groups);

        // Sorting uses the groups' natural order, so Group must be comparable.
        if (groups.length > 1)
            Arrays.sort(groups);

        // Let the user edit the parameter groups.

        ConversionParametersEditor chooser = new ConversionParametersEditor(
            app.getDialogParent(), getDialogTitle());

        String configName = originalConfig.getName();
        // Reopens the dialog on the group last chosen for this configuration, or on the first
        // group the first time.
        Integer lastSelectedGroup =
            configToLastSelectedGroup.get(configName);
        boolean done = chooser.editParameters(groups,
            (lastSelectedGroup == null ? 0 : lastSelectedGroup.intValue()),
            app,
            originalConfig, customConfig);

        // The selection is remembered even when the dialog is cancelled.
        configToLastSelectedGroup.put(configName,
            new Integer(chooser.getSelectedGroupIndex()));

        // A cancelled dialog means exec will not run, so the loaded state is dropped here.
        if (!done)
            cleanUp();

        return done;
    }

    private void cleanUp()
    {
        customConfig = null;
        originalConfig = null;
        groups = null;
    }

    @Override
    protected void exec()
    {
        String configPrefix = originalConfig.getName() + ".";

        ParameterGroup[] parameterGroup = new ParameterGroup[groups.length];

        // n counts the filled slots of parameterGroup; it reaches groups.length only when every
        // group has non-empty user values.
        int n = 0;

        for (int i = 0; i < groups.length; ++i)
        {
            ConversionParametersEditor.Group group = groups[i];

            String name = configPrefix + group.name;
            String[] params = group.userParameters;

            // Unmodified groups are still written out, so the rebuilt entry keeps every non-empty
            // group and not just the edited ones. A modified group that was emptied is
            // unregistered and left out.
            if (!group.modified)
            {
                // This group hasn't been modified, thus don't bother
                // registering it again.

                if (params != null && params.length > 0)
                    parameterGroup[n++] = new ParameterGroup(name, params);
            }
            else
            {
                // This group has been modified.

                if (params == null || params.length == 0)
                    ParameterGroups.unregister(name);
                else
                {
                    ParameterGroups.register(name, params);
                    parameterGroup[n++] = new ParameterGroup(name, params);
                }
            }
        }

        // When no non-empty group remains, the entry is removed entirely rather than stored empty.
        if (n == 0)
        {
            customConfig.remove("parameterGroup");
        }
        else
        {
            // The array is cut down to the n filled slots so that no null entries are stored.
            parameterGroup = (ParameterGroup[]) ArrayUtil.trimToSize(
                parameterGroup, n);
            customConfig.replace(new ParameterGroupInfo(parameterGroup));
        }

        app.showStatus(Msg.msg("ECPA.savingParameterGroups"));
        // A save failure clears the status line and reports the reason; state is cleaned up either
        // way.
        try
        {
            storeCustomConfiguration(customConfig);
            app.showStatus(Msg.msg("ECPA.parameterGroupsSaved"));
        }
        catch (IOException e)
        {
            app.showStatus("");
            Alert.showError(app.getDialogParent(),
                Msg.msg("ECPA.cannotSaveParameterGroups", ThrowableUtil.reason(e)));
        }

        cleanUp();
    }
}
