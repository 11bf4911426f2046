/*
 * Extends the converted-file selection command with an optional pane for editing the parameters of
 * a conversion. A processCommand= option names a process command of the active configuration. When
 * that command has a user-editable transform parameter group, setURLChooserAccessory places a
 * preview toggle, a collapsible parameters pane and the pane's toggle in the URL chooser. Once a
 * URL is chosen, selectURL validates the pane if one was built and stores the edited parameters in
 * the configuration. If storing fails, the selection is cancelled.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ParameterGroup;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public final class SelectConvertedFileCmd extends SelectConvertedFile
{
    /**
     * Set by parseOption and reset by every prepare, so an option from an earlier invocation does
     * not carry over.
     */
    private String processCommandName;
    /**
     * Not reset by prepare, so whether the pane was expanded or collapsed is remembered across
     * dialogs shown by this command object.
     */
    private boolean showParams;
    private JToggleButton paramsToggle;
    /**
     * Non-null only between building the accessory and the next selectURL with a chosen URL, which
     * clears it.
     */
    private ConversionParametersPane paramsPane;

    public SelectConvertedFileCmd()
    {
    }

    public boolean prepare(DocumentView docView, String param,
                           int x, int y)
    {
        this.processCommandName = null;
        
        return super.prepare(docView, param, x, y);
    }
    
    protected boolean parseOption(DocumentView docView, String option)
    {
        if (option.startsWith("processCommand=")) {
            // 15 is the length of "processCommand="; a value that is empty after trimming means no
            // command.
            processCommandName = option.substring(15).trim();
            if (processCommandName.length() == 0) {
                processCommandName = null;
            }

            return true;
        } else {
            return super.parseOption(docView, option);
        }
    }

    protected URL selectURL(DocumentView docView, String title,
                            boolean directoriesOnly, boolean save, URL defaultURL,
                            String defaultName, URL[] recent)
    {
        URL url = super.selectURL(docView, title, directoriesOnly, save,
                                  defaultURL, defaultName, recent);

        // A cancelled chooser (null URL) leaves the parameters untouched. When validateInfo
        // returns null, nothing is applied but the URL is still returned.
        if (paramsPane != null && url != null) {
            ConversionParametersPane.Info info = paramsPane.validateInfo();
            // Cleared before the changes are applied, so this dialog's pane is not used by a later
            // call.
            paramsPane = null;
            if (info != null) {
                if (!applyParameterChanges(docView, info)) {
                    url = null;
                }
            }
        }

        return url;
    }
    
    protected void setURLChooserAccessory(final DocumentView docView,
                                          final URLChooserDialog urlChooser)
    {
        ConversionParametersPane.Info info = null;
        if (processCommandName != null) {
            info = getParameterInfo(docView, processCommandName);
        }
        
        // Without a command, or when the command has no user-editable group, the parent's
        // accessory is used unchanged.
        if (info == null) {
            super.setURLChooserAccessory(docView, urlChooser);
            return;
        }

        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        // Preview ____________________________________________________________
        
        c.anchor = GridBagConstraints.WEST;

        // Row 0 holds the preview toggle, initialized from lastPreviewChoice; the parameters
        // toggle and pane occupy the next two rows.
        previewToggle = createPreviewToggle();
        previewToggle.setSelected(lastPreviewChoice);
        c.gridx = 0;
        c.gridy = 0;
        pane.add(previewToggle, DialogUtil.px(c));

        // _______________________________________________________ Preview 

        newParamsToggle(urlChooser);
        c.gridy++;
        c.insets.top = 5;
        c.insets.bottom = 5;
        pane.add(paramsToggle, DialogUtil.px(c));

        paramsPane = new ConversionParametersPane();
        paramsPane.setVisible(showParams);
        paramsPane.editInfo(info);
        c.gridy++;
        // Only the parameters pane stretches in both directions, so it takes any extra height of
        // the chooser.
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.insets.top = 0;
        pane.add(paramsPane, DialogUtil.px(c));

        urlChooser.setAccessory(pane);
    }

    private void newParamsToggle(final URLChooserDialog urlChooser)
    {
        String text = Msg.msg("documentConversionParams");
        IconResource icon;

        icon = new IconResource(SelectConvertedFileCmd.class, "collapsed.png");
        paramsToggle = new JToggleButton(DialogUtil.buttonLabel(text), icon, false);
        paramsToggle.setDisabledIcon(icon);
        
        icon = new IconResource(SelectConvertedFileCmd.class, "expanded.png");
        paramsToggle.setSelectedIcon(icon);
        paramsToggle.setDisabledSelectedIcon(icon);

        paramsToggle.setSelected(showParams);

        paramsToggle.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));
        paramsToggle.setBorderPainted(false);
        paramsToggle.setContentAreaFilled(false);

        DialogUtil.setMnemonic(paramsToggle, text);
        paramsToggle.setHorizontalAlignment(SwingConstants.LEFT);
        
        // Toggling shows or hides the pane and repacks the chooser so the dialog's size follows
        // the pane.
        paramsToggle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    showParams = paramsToggle.isSelected();
                    paramsPane.setVisible(showParams);

                    urlChooser.pack();
                }
            });
    }

    /**
     * Returns null unless the view is the application's active view and a configuration is active.
     * It then looks for the command entry named commandName that has a process command, and inside
     * its transform items for a parameter whose value is null.
     */
    private static ConversionParametersPane.Info getParameterInfo(
        DocumentView docView, String commandName)
    {
        App app = App.getApp(docView);
        if (app == null) {
            return null;
        }

        if (app.checkActiveDocumentView() != docView) {
            // Paranoiac.
            return null;
        }
        
        Configuration configuration = app.checkActiveConfiguration();
        if (configuration == null) {
            return null;
        }

        // User parameter groups are keyed by the configuration name plus a dot; for example, group
        // g in configuration X is looked up as X.g.
        String groupPrefix = configuration.getName()+".";
        ConversionParametersPane.Info result = null;

        CommandInfo commandInfo = (CommandInfo)configuration.get("command");
        if (commandInfo != null) {
            CommandInfo.Entry[] entry = commandInfo.getEntries();
            for (int i = 0; i < entry.length; ++i) {
                ProcessCommand pc = entry[i].processCommand;
                if (pc != null && entry[i].commandName.equals(commandName)) {
                    URL configURL = pc.getConfigurationURL();
                    ProcessCommandItem[] item = pc.getItems();

                    for (int j = 0; j < item.length; ++j) {
                        if (item[j] instanceof TransformItem) {
                            TransformItem ti = (TransformItem)item[j];
                            String[] param = ti.getParameters();

                            // Parameters come as name/value pairs, so k steps by two. For example,
                            // {g, null, p, v} has group g at k=0 and the pair p=v at k=2.
                            for (int k = 0; k < param.length; k += 2) {
                                String groupName = param[k];
                                String paramValue = param[k+1];
                                // If paramValue == null then this is a
                                // user-editable ParameterGroup. Otherwise, 
                                // this is a predefined ParameterGroup.
                                if (paramValue == null) {
                                    result = new ConversionParametersPane.Info();

                                    result.label = null;
                                    result.documentation = null;
                                    result.documentationBase = configURL;

                                    TransformItem.Info ti_info = ti.getInfo();
                                    if (ti_info != null) {
                                        result.label = ti_info.label;
                                        result.documentation = parameterDoc(ti_info.documentationList);
                                    }

                                    result.groupName = groupName;

                                    // predefinedParameters receives the expansion of the whole
                                    // parameter array, and userParameters the values currently
                                    // registered under the qualified group name.
                                    result.predefinedParameters =
                                        ParameterGroups.expand(param, null);
                                    result.userParameters =
                                        ParameterGroups.get(groupPrefix+groupName);
                                    // This break ends only the scan of the current item's
                                    // parameters; later transform items are still examined, and a
                                    // match in one of them replaces result.
                                    break;
                                }
                            }
                        }
                    }

                    // Only the first entry that has a process command and the matching name is
                    // examined.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first documentation line containing "%{parameter.name", or null when there is no
     * documentation or no such line.
     */
    private static String parameterDoc(String[] documentation)
    {
        String s = null;

        if (documentation != null) {
            // Use the first line referencing %{parameter.name}.
            for (String line : documentation) {
                if (line.indexOf("%{parameter.name") >= 0) {
                    s = line;
                    break;
                }
            }
        }

        return s;
    }

    /**
     * Replaces the configuration's user parameter group named after info.groupName with the edited
     * values. It returns whether the customized configuration could be stored, and returns false
     * when no application or configuration is active.
     */
    private static boolean applyParameterChanges(DocumentView docView,
                                                 ConversionParametersPane.Info info)
    {
        App app = App.getApp(docView);
        if (app == null) {
            return false;
        }
        
        Configuration configuration = app.checkActiveConfiguration();
        if (configuration == null) {
            return false;
        }
        
        String groupName = configuration.getName()+"."+info.groupName;
        
        ParameterGroup[] userGroups = ParameterGroup.EMPTY_LIST;
        
        ParameterGroupInfo pgi = (ParameterGroupInfo)configuration.get(
            "parameterGroup");
        if (pgi != null) {
            userGroups = pgi.getGroups();
        }

        // One extra slot makes room for the edited group after every other existing group has been
        // copied.
        ParameterGroup[] groups = new ParameterGroup[userGroups.length+1];
        int n = 0;

        for (ParameterGroup pg : userGroups) {
            if (!groupName.equals(pg.name)) {
                groups[n++] = pg;
            }
        }
        
        String[] param = info.userParameters;
        // Empty edited parameters remove the group from both the registry and the configuration
        // instead of storing an empty group.
        if (param == null || param.length == 0) {
            ParameterGroups.unregister(groupName);
        } else {
            ParameterGroups.register(groupName, param); 
            groups[n++] = new ParameterGroup(groupName, param);
        }
        
        // With no group left, the parameterGroup entry is removed altogether. For example, a
        // single existing group edited down to nothing gives n = 0.
        if (n == 0) {
            configuration.remove("parameterGroup");
        } else {
            if (n != groups.length) {
                groups = ArrayUtil.trimToSize(groups, n);              
            }
            
            configuration.replace(new ParameterGroupInfo(groups));
        }
        
        return app.storeCustomizedConfiguration(configuration);
    }
    
}
