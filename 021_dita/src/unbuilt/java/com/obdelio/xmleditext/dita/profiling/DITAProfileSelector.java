/*
 * Adds a DITAVAL-based choice to the inherited profile selector. A radio button joins the shared
 * toggle group and switches to a SetFilterPanel. When that button is selected, validation yields a
 * profile whose profiling URL comes from the panel's ditaval rather than from the base selector.
 * The panel and button are created in createNativeProfilingPanel, and enableSelector,
 * validateSelector, closeSelector, initSelector and focusSelector all dereference them, so they
 * rely on it having run first.
 */
package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.xmleditapp.profiling.SelectedProfile;
import com.obdelio.xmleditext.dita.FilterInfo;
import com.obdelio.xmleditext.dita.SetFilterPanel;
import com.obdelio.xmleditext.profiling.ProfileSelector;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A variant of {@link com.obdelio.xmleditext.profiling.ProfileSelector}
 * which also supports "Set Profiling" (via a DITAVAL).
 *
 */
public final class DITAProfileSelector extends ProfileSelector {
    public DITAProfileSelector(Component owner, String groupID) {
        super(owner, groupID);
    }

    protected JPanel createNativeProfilingPanel() {
        setFilterPanel = new SetFilterPanel(Msg.msg("useDitaval"));
        filterToggle = setFilterPanel.getFilterToggle();
        filterToggle.setActionCommand("enableSelector");
        filterToggle.addActionListener(this);
        toggleGroup.add(filterToggle);
        return setFilterPanel;
    }

    protected String categoryTitle() {
        return "DITA";
    }

    public void enableSelector() {
        setFilterPanel.toggleFilter();
        super.enableSelector();
    }

    protected SelectedProfile validateSelector() {
        // If validatePanel returns null, validation ends with null, and the base selector's branch
        // is not tried instead.
        if (filterToggle.isSelected()) {
            FilterInfo info = setFilterPanel.validatePanel();
            if (info == null) {
                return null;
            }
            return new SelectedProfile(this.documentURL, info.toDitavalURL());
        } else {
            return super.validateSelector();
        }
    }

    protected void closeSelector() {
        setFilterPanel.closePanel();
        super.closeSelector();
    }

    protected void initSelector(SelectedProfile selected, String lastID) {
        FilterInfo info = null;
        // A profiling URL is only parsed when present; with none, the panel is initialised with a
        // null FilterInfo.
        if (selected.profilingURL != null) {
            info = FilterInfo.fromDitavalURL(selected.profilingURL);
        }
        setFilterPanel.initPanel(info, selected.documentURL);
        // When a ditaval was recognised, the base selector receives the profile without it, and
        // the toggle is selected only after the base call so that it ends up as the chosen button.
        if (info != null) {
            selected = new SelectedProfile(selected.documentURL, null);
            // or selected.profilingURL remains set.
        }
        super.initSelector(selected, lastID);
        if (info != null) {
            filterToggle.setSelected(true);
        }
    }

    protected void focusSelector() {
        filterToggle.requestFocus();
    }

    private SetFilterPanel setFilterPanel;
    private JRadioButton filterToggle;
}
