package com.obdelio.xmleditapp.kit;

import com.obdelio.xmleditapp.config.Configuration;

/**
 * An action that works with different editing contexts defined by different
 * configurations. This action delegates its processing to a 
 * configuration-specific action depending on the configuration associated with 
 * the active editor.
 **/
public class ContextualAction extends AppAction {
    /**
     * The name and action arrays must be parallel and the same length, since activeEditorChanged
     * indexes actions by the matching name position.
     */
    public ContextualAction(
        String[] configurationNames,
        AppAction[] configurationSpecificActions,
        AppAction defaultAction,
        boolean editingContextSensitive) {

        this.configurationNames = configurationNames;
        this.configurationSpecificActions = configurationSpecificActions;
        this.defaultAction = defaultAction;
        this.editingContextSensitive = editingContextSensitive;

        // Starts on the default action so doIt and updateEnabled work before any editor change.
        currentAction = defaultAction;
    }

    /** 
     * Returns the configuration names. The n-th configuration-specific
     * action (see {@link #getConfigurationSpecificActions()}) corresponds
     * to the n-th configuration name.
     **/
    public String[] getConfigurationNames() {
        return configurationNames;
    }

    /** 
     * Returns actions to be used when the active editor corresponds to the
     * one of the configurations returned by the {@link 
     * #getConfigurationNames()} method.
     **/
    public AppAction[] getConfigurationSpecificActions() {
        return configurationSpecificActions;
    }

    /**
     * Returns an action to be used when the active editor does not correspond
     * to any of the configurations returned by the {@link 
     * #getConfigurationNames()} method.
     **/
    public AppAction getDefaultAction() {
        return defaultAction;
    }

    // Overriding AppAction methods.

    @Override
    public void doIt() {
        currentAction.doIt();
    }

    @Override
    public void updateEnabled() {
        // Reads currentAction once so the enabled state comes from the same action that was
        // updated.
        AppAction action = currentAction;
        action.updateEnabled();
        setEnabled(action.isEnabled());
    }

    // Overriding AppAction methods -- delegate to configuration-specific
    // actions.

    // Initializes each configuration-specific action and the default action
    // with a derived id and with the label and icon of this action.
    @Override
    public void initApp(App app, String id) {
        super.initApp(app, id);

        // Derived ids are id.0, id.1, ... in array order, with the default action last; e.g. id
        // "x" with two specific actions gives "x.0", "x.1" and default "x.2".
        int idx = 0;
        for (int i = 0; i < configurationSpecificActions.length; i++) {
            AppAction action = configurationSpecificActions[i];
            action.initApp(app, makeId(id, idx++));
            action.setLabel(getLabel());
            action.setIcon(getIcon());
        }

        defaultAction.initApp(app, makeId(id, idx++));
        defaultAction.setLabel(getLabel());
        defaultAction.setIcon(getIcon());
    }

    private static final String makeId(String id, int i) {
        StringBuilder buf = new StringBuilder(id);
        buf.append('.');
        buf.append(Integer.toString(i));

        return buf.toString();
    }

    // Overriding AppAction methods -- delegate to the current action.

    @Override
    public void namespacePrefixesChanged() {
        currentAction.namespacePrefixesChanged();
    }

    @Override
    public void saveStateChanged() {
        currentAction.saveStateChanged();
    }

    @Override
    public void validityStateChanged() {
        currentAction.validityStateChanged();
    }

    @Override
    public void undoStateChanged() {
        currentAction.undoStateChanged();
    }

    @Override
    public boolean isEditingContextSensitive() {
        return editingContextSensitive;
    }

    // Selects the current action according to the configuration of the
    // active opened document.
    @Override
    public void activeEditorChanged() {
        // Reset first so a document with no configuration, or an unlisted one, falls back to the
        // default action.
        currentAction = null;

        OpenedDocument odoc = app.getActiveOpenedDocument();
        if (odoc != null) {
            Configuration config = odoc.getConfiguration();

            if (config != null) {
                // The first matching name wins if names repeat.
                String cfname = config.getName();

                for (int i = 0; i < configurationNames.length; ++i) {
                    if (cfname.equals(configurationNames[i])) {
                        currentAction = configurationSpecificActions[i];
                        break;
                    }
                }
            }
        }

        if (currentAction == null) {
            currentAction = defaultAction;
        }

        // Called after currentAction is chosen so any update triggered by the superclass sees the
        // new delegate.
        super.activeEditorChanged();
    }

    // Private.

    private String[] configurationNames;
    private AppAction[] configurationSpecificActions;
    private AppAction defaultAction;
    private boolean editingContextSensitive;

    private AppAction currentAction;
}
