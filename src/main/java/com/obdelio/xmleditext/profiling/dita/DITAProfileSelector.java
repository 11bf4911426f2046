/*
 * Extends the profile selector with a panel that chooses a DITAVAL filter instead of a profile.
 * The panel's toggle is added to the inherited toggle group. The enable, validate, close and init
 * hooks handle the filter panel and delegate to the base class, while focus goes to the filter
 * toggle.
 */
package com.obdelio.xmleditext.profiling.dita;

import com.obdelio.xmleditext.dita.FilterInfo;
import com.obdelio.xmleditext.dita.SetFilterPanel;
import com.obdelio.xmleditext.profiling.ProfileSelector;
import com.obdelio.xmleditapp.profiling.SelectedProfile;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

public final class DITAProfileSelector extends ProfileSelector
{
    private SetFilterPanel setFilterPanel;
    private JRadioButton  filterToggle;

    public DITAProfileSelector(Component parent, String configName)
    {
        super(parent, configName);
    }

    /**
     * Builds the filter panel. Its toggle gets the action command "enableSelector" with this
     * object as listener, and it is added to the inherited toggleGroup.
     */
    protected JPanel createNativeProfilingPanel()
    {
        setFilterPanel = new SetFilterPanel(Msg.msg("useDitaval"));

        filterToggle = setFilterPanel.getFilterToggle();
        filterToggle.setActionCommand("enableSelector");
        filterToggle.addActionListener(this);
        toggleGroup.add(filterToggle);

        return setFilterPanel;
    }

    protected String categoryTitle()
    {
        return "DITA";
    }

    public void enableSelector()
    {
        setFilterPanel.toggleFilter();
        super.enableSelector();
    }

    protected SelectedProfile validateSelector()
    {
        SelectedProfile selected;

        // With the filter toggle on, the result holds the document URL and the DITAVAL URL built
        // from the panel's FilterInfo; otherwise the base class validates.
        if (filterToggle.isSelected()) {
            FilterInfo filterInfo = setFilterPanel.validatePanel();
            if (filterInfo == null) {
                // Illegal values.
                return null;
            }

            selected = new SelectedProfile(
                documentURL, filterInfo.toDitavalURL(), false);
        } else {
            selected = super.validateSelector();
        }

        return selected;
    }

    protected void closeSelector()
    {
        setFilterPanel.closePanel();
        super.closeSelector();
    }

    /**
     * When the stored profiling URL reads as a DITAVAL filter, the base class gets a copy without
     * that URL. The filter toggle is selected after the base initialization, so it is the one left
     * on.
     */
    protected void initSelector(SelectedProfile selected, String profileSetClassName)
    {
        FilterInfo filterInfo = null;

        if (selected.profilingURL != null) {
            filterInfo = FilterInfo.fromDitavalURL(selected.profilingURL);
        }

        setFilterPanel.initPanel(filterInfo, selected.documentURL);

        if (filterInfo != null) {
            selected = new SelectedProfile(
                selected.documentURL, null, false);
        }

        super.initSelector(selected, profileSetClassName);

        if (filterInfo != null) {
            filterToggle.setSelected(true);
        }
    }

    protected void focusSelector()
    {
        filterToggle.requestFocus();
     }
}
