/*
 * Builds the editing tab of the options dialog and moves four settings between its controls and a
 * Preferences object: middle-button paste, undo depth, preferred inclusion type, and the
 * hierarchical XPointer warning. fillTab loads the controls. validateTab checks the undo depth and
 * writes the controls back, returning false to reject the tab. applyTab then pushes the inclusion
 * settings into PasteInclusionEnabled through the static configureInclusion, which other code can
 * also call directly with stored preferences. The radio buttons sit in a nested grid panel in the
 * second column of the main grid.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.command.PasteInclusionEnabled;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EditOptions extends OptionsTab
{
    public EditOptions(OptionsDialog dialog)
    {
	super(dialog, new GridBagLayout());

	// One constraints object is changed and reused between adds; this is safe because
	// GridBagLayout stores a copy of the constraints at each add.
	GridBagConstraints gc = new GridBagConstraints();
	gc.insets.top = 5;
	gc.insets.left = 5;
	gc.insets.right = 5;
	gc.anchor = GridBagConstraints.WEST;
	gc.gridx = 0;
	gc.gridy = 0;

	button2PastesSystemSelection = new JCheckBox(
	    Msg.msg("opt.button2PastesSystemSelection")); // msg
	// Spans both columns; the help label below keeps this width.
	gc.gridwidth = 2;
	add(button2PastesSystemSelection, gc);
	++gc.gridy;

	MultiLineLabel helpLabel = MultiLineLabelUtil.newHelpLabel(
	    Msg.msg("opt.needAppRestart")); // msg
        // A one-pixel top inset keeps the restart note tight under the checkbox it explains.
        gc.insets.top = 1;
	add(helpLabel, gc);
	++gc.gridy;

        MultiLineLabel maxUndoLabel = MultiLineLabelUtil.newLabel(
	    Msg.msg("opt.maxUndo")); // msg
	gc.gridwidth = 1;
	// The large top gap separates the undo row from the paste option; later rows keep this inset
	// until it is reset to 5.
	gc.insets.top = 50;
	add(maxUndoLabel, gc);

	++gc.gridx;
	maxUndo = new JTextField(15);
	add(maxUndo, gc);
	// Pressing Enter in the field sends the dialog an action event with command "ok".
	maxUndo.setActionCommand("ok");
	maxUndo.addActionListener(dialog);

	gc.gridx = 0;
	++gc.gridy;

	MultiLineLabel inclusionTypeLabel = MultiLineLabelUtil.newLabel(
	    Msg.msg("opt.inclusionType")); // msg
	// NORTHWEST aligns the label with the top of the taller radio-button panel beside it.
	gc.anchor = GridBagConstraints.NORTHWEST;
	add(inclusionTypeLabel, gc);

	++gc.gridx;
	// The panel is added empty here and filled with the radio buttons after the main rows are laid
	// out.
	JPanel p = new JPanel(new GridBagLayout());
	gc.anchor = GridBagConstraints.WEST;	
	add(p, gc);

	gc.gridx = 0;
	++gc.gridy;

	warnAboutHierarchicalXPointer = new JCheckBox(
	    Msg.msg("opt.warnAboutHierarchicalXPointer")); // msg
	gc.gridwidth = 2;
	gc.insets.top = 5;
	gc.insets.bottom = 5;
	add(warnAboutHierarchicalXPointer, gc);

	// Fresh constraints for the nested panel, whose grid starts again at row 0 and is independent
	// of the outer one.
	gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;	
	gc.gridx = 0;
	gc.gridy = 0;

	inclusionTypeEntity = new JRadioButton(
	    Msg.msg("opt.inclusionTypeEntity")); // msg 
	p.add(inclusionTypeEntity, gc);
	++gc.gridy;

	inclusionTypeXInclude = new JRadioButton(
	    Msg.msg("opt.inclusionTypeXInclude")); // msg 
	gc.insets.top = 5;
	p.add(inclusionTypeXInclude, gc);
	++gc.gridy;

	inclusionTypeAuto = new JRadioButton(
	    Msg.msg("opt.inclusionTypeAuto")); // msg 
	p.add(inclusionTypeAuto, gc);

	// The group makes the three choices mutually exclusive.
	inclusionTypeGroup = new ButtonGroup();
	inclusionTypeGroup.add(inclusionTypeEntity);
	inclusionTypeGroup.add(inclusionTypeXInclude);
	inclusionTypeGroup.add(inclusionTypeAuto);
    }

    public void fillTab(Preferences prefs)
    {
	button2PastesSystemSelection.setSelected(
	    prefs.getBoolean("button2PastesSystemSelection", false));

	maxUndo.setText(
	    Integer.toString(
		prefs.getInt("maxUndo", 1, 100, 10)));

	// Any stored value other than "entity" or "xinclude" shows as auto.
	String inclusionType = prefs.getString("inclusionType", "auto");
	if ("entity".equals(inclusionType)) {
	    inclusionTypeEntity.setSelected(true);
	} else if ("xinclude".equals(inclusionType)) {
	    inclusionTypeXInclude.setSelected(true);
	} else { // auto
	    inclusionTypeAuto.setSelected(true);
	}

	// The checkbox shows the warning flag currently set in PasteInclusionEnabled, not the stored
	// preference, and that flag is first written back to prefs so both agree.
	boolean warnAboutHierarchicalXPointer = 
	    PasteInclusionEnabled.getWarnAboutHierarchicalXPointer();
	prefs.putBoolean("warnAboutHierarchicalXPointer", 
	    warnAboutHierarchicalXPointer);
	this.warnAboutHierarchicalXPointer.setSelected(
	    warnAboutHierarchicalXPointer);
    }

    public boolean validateTab(Preferences prefs)
    {
	prefs.putBoolean("button2PastesSystemSelection", 
	    button2PastesSystemSelection.isSelected());

	// checkIntField returns the given -1 when the text is not an integer from 1 to 100. Rejecting
	// here skips the remaining writes, although the paste option is already stored.
	int max = checkIntField(maxUndo, 1, 100, -1);
	if (max < 0) {
	    return false;
	} 
	prefs.putInt("maxUndo", max);

	String inclusionType = null;
	if (inclusionTypeEntity.isSelected()) {
	    inclusionType = "entity";
	} else if (inclusionTypeXInclude.isSelected()) {
	    inclusionType = "xinclude";
	} else { // auto
	    inclusionType = "auto";
	}
	prefs.putString("inclusionType", inclusionType);

	prefs.putBoolean("warnAboutHierarchicalXPointer",
	    warnAboutHierarchicalXPointer.isSelected());

	return true;
    }

    public void applyTab(Preferences prefs)
    {
	configureInclusion(prefs);
    }

    public static void configureInclusion(Preferences prefs)
    {
	// Maps the stored name to the code PasteInclusionEnabled takes: "entity" gives 0, "xinclude"
	// gives 1, and anything else, such as a missing value, gives 2.
	String inclusionType = prefs.getString("inclusionType", "auto");
	int iInclusionType;
	if ("entity".equals(inclusionType)) {
	    iInclusionType = 0; // entity
	} else if ("xinclude".equals(inclusionType)) {
	    iInclusionType = 1; // xinclude
	} else { // auto
	    iInclusionType = 2;
	}
	PasteInclusionEnabled.setPreferredInclusionType(iInclusionType);

	// A missing warning preference defaults to true.
	PasteInclusionEnabled.setWarnAboutHierarchicalXPointer(
	    prefs.getBoolean("warnAboutHierarchicalXPointer", true));
    }    

    /************************************************************************
     * Fields.
     ************************************************************************/

    private JCheckBox button2PastesSystemSelection;
    /**
     * Free text, parsed and range-checked only in validateTab.
     */
    private JTextField maxUndo;

    private JRadioButton inclusionTypeEntity;
    private JRadioButton inclusionTypeXInclude;
    private JRadioButton inclusionTypeAuto;
    private ButtonGroup inclusionTypeGroup;

    private JCheckBox warnAboutHierarchicalXPointer;
}
