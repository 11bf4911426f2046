/*
 * Builds the "edit" preferences sheet and moves its values to and from Preferences: createPane
 * builds the widgets, fillPane loads stored values into them, validatePane writes them back, and
 * applyPreferences asks the app's "editOptionsPart" to reload. The widget fields are assigned only
 * in createPane, so it must run before focusPane, fillPane or validatePane. Each radio group is
 * stored as one string ("none"/"auto"/"manual", "never"/"placeholder"/"required"), and an
 * unrecognised stored string selects the group's last branch. The warn-about-XInclude box is
 * cleared and disabled whenever the allow box is off.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class EditOptions
    extends AppPreferencesSheet
{
    private JCheckBox activeInputMethodClient;
    
    private JCheckBox button2PastesSystemSelection;
    
    private JRadioButton autoSelectAttributeNever;
    private JRadioButton autoSelectAttributePlaceholder;
    private JRadioButton autoSelectAttributeRequired;
    private ButtonGroup autoSelectAttributeGroup;
    
    private JRadioButton appendSuggestionModeNone;
    private JRadioButton appendSuggestionModeAuto;
    private JRadioButton appendSuggestionModeManual;
    private ButtonGroup appendSuggestionModeGroup;
    
    private JCheckBox onlyShowSuggestions;
 
    /**
     * Holds the maximum undo count as text; validatePane accepts it only within 1 to 100.
     */
    private JTextField maxUndo;
    
    private JCheckBox allowAdvancedXInclude;
    private JCheckBox warnAboutAdvancedXInclude;
    
    public EditOptions()
    {
        super("edit", Msg.msg("ed.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());
        // One constraints object is reused for every row of the outer pane, so an inset or
        // gridwidth set for one row carries into the following rows until it is changed again. For
        // example, top is 20 for the button-2 row, then 1 for the hint label under it.
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.insets.top = 5;
        gbc.insets.left = 5;
	gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        activeInputMethodClient = 
            new JCheckBox(Msg.msg("ed.activeInputMethodClient"));
	gbc.gridx = 0;
	gbc.gridy = 0;
        // A width of 2 lets single-component rows span both columns, because the max-undo row
        // later uses two cells: label at gridx 0 and field at gridx 1.
        gbc.gridwidth = 2;
        pane.add(activeInputMethodClient, gbc);
        
        button2PastesSystemSelection =
            new JCheckBox(Msg.msg("ed.button2PastesSystemSelection"));
	gbc.gridy++;
        gbc.insets.top = 20;
        pane.add(button2PastesSystemSelection, gbc);
        
        // The small top inset of 1 places the restart hint directly under the button-2 check box
        // it refers to.
        HintLabel hintLabel = new HintLabel(Msg.msg("needAppRestart"));
        gbc.gridy++;
        gbc.insets.top = 1;
        pane.add(hintLabel, gbc);
        
        // The auto-completion and attribute-selection panels are added empty here to fix their
        // rows; their contents are laid out further down with a separate constraints object.
        JPanel finishTagPanel = new JPanel(new GridBagLayout());
	finishTagPanel.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("ed.autoCompletion")));
	gbc.gridy++;
        gbc.insets.top = 20;
        pane.add(finishTagPanel, gbc);
        
	JPanel autoSelectAttrPanel = new JPanel(new GridBagLayout());
	autoSelectAttrPanel.setBorder(
            BorderFactory.createTitledBorder((Border) null));
	gbc.gridy++;
	pane.add(autoSelectAttrPanel, gbc);
        
        MultiLineJLabel maxUndoLabel =
            new MultiLineJLabel(Msg.msg("ed.maxUndo"));
	gbc.gridy++;
        // The label and field share one row, so gridwidth drops to 1. The label gets no right
        // inset so the field sits next to it, and the field's row restores right to 5.
        gbc.gridwidth = 1;
        gbc.insets.right = 0;
        pane.add(maxUndoLabel, gbc);
	
	maxUndo = new JTextField(15);
	gbc.gridx++;
	gbc.insets.right = 5;
	pane.add(maxUndo, gbc);
        
	JPanel xIncludePanel = new JPanel(new GridBagLayout());
        xIncludePanel.setBorder(
            BorderFactory.createTitledBorder((Border) null));
        // gridx and gridwidth are reset because the previous row moved to column 1 with width 1.
        // The bottom inset of 5 gives the last row a margin.
        gbc.gridx = 0;
	gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets.bottom = 5;
	pane.add(xIncludePanel, gbc);
        
        // --------------------------------------------
        
        GridBagConstraints gbc2 = new GridBagConstraints();
        // The auto-completion panel puts its label and three radio buttons in one row at gridx 0
        // to 3. The check box below spans all four cells through gridwidth 4.
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
	gbc2.anchor = GridBagConstraints.NORTHWEST;
        
        MultiLineJLabel label =
            new MultiLineJLabel(Msg.msg("ed.appendSuggestionMode"));
	gbc2.gridx = 0;
	gbc2.gridy = 0;
        finishTagPanel.add(label, gbc2);
        
        appendSuggestionModeNone =
            new JRadioButton(Msg.msg("ed.appendSuggestionModeNone"));
	gbc2.gridx++;
        finishTagPanel.add(appendSuggestionModeNone, gbc2);
        
        appendSuggestionModeAuto = 
            new JRadioButton(Msg.msg("ed.appendSuggestionModeAuto"));
	gbc2.gridx++;
        finishTagPanel.add(appendSuggestionModeAuto, gbc2);
        
        appendSuggestionModeManual = 
            new JRadioButton(Msg.msg("ed.appendSuggestionModeManual"));
	gbc2.gridx++;
        gbc2.insets.right = 5;
        finishTagPanel.add(appendSuggestionModeManual, gbc2);
        
        // The ButtonGroup makes the three modes mutually exclusive. fillPane always selects one of
        // them, so validatePane finds a selection.
        appendSuggestionModeGroup = new ButtonGroup();
        appendSuggestionModeGroup.add(appendSuggestionModeNone);
        appendSuggestionModeGroup.add(appendSuggestionModeAuto);
        appendSuggestionModeGroup.add(appendSuggestionModeManual);
        
        onlyShowSuggestions = 
            new JCheckBox(Msg.msg("ed.onlyShowSuggestions"));
        gbc2.gridx = 0;
        gbc2.gridy++;
        gbc2.gridwidth = 4;
        gbc2.insets.bottom = 5;
        finishTagPanel.add(onlyShowSuggestions, gbc2);
        
        // -------------------------------------------------
        
	gbc2 = new GridBagConstraints();
        // Fresh constraints keep the gridwidth 4 and bottom inset of the previous panel from
        // leaking into this one. The label and radio buttons stack vertically in column 0.
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
	gbc2.insets.right = 5;
	gbc2.anchor = GridBagConstraints.NORTHWEST;
        
	label = new MultiLineJLabel(Msg.msg("ed.autoSelectAttribute"));
	gbc2.gridx = 0;
	gbc2.gridy = 0;
	autoSelectAttrPanel.add(label, gbc2);
        
        autoSelectAttributeNever =
            new JRadioButton(Msg.msg("ed.autoSelectAttributeNever"));
        // A top inset of 2, smaller than the label's 5, keeps the radio buttons grouped close
        // under their label.
        gbc2.insets.top = 2;
	gbc2.gridy++;
	autoSelectAttrPanel.add(autoSelectAttributeNever, gbc2);
	
	autoSelectAttributePlaceholder = 
            new JRadioButton(Msg.msg("ed.autoSelectAttributePlaceholder"));
	gbc2.gridy++;
	autoSelectAttrPanel.add(autoSelectAttributePlaceholder, gbc2);
	
	autoSelectAttributeRequired =
            new JRadioButton(Msg.msg("ed.autoSelectAttributeRequired"));
	gbc2.gridy++;
        gbc2.insets.bottom = 5;
	autoSelectAttrPanel.add(autoSelectAttributeRequired, gbc2);
	
	autoSelectAttributeGroup = new ButtonGroup();
	autoSelectAttributeGroup.add(autoSelectAttributeNever);
	autoSelectAttributeGroup.add(autoSelectAttributePlaceholder);
	autoSelectAttributeGroup.add(autoSelectAttributeRequired);
        
        gbc2 = new GridBagConstraints();
	gbc2.gridx = 0;
	gbc2.gridy = 0;
        // In the XInclude panel, the allow box is at row 0. The warn box is at row 1 with a left
        // inset of 20, indented to show that it depends on the allow box.
        gbc2.anchor = GridBagConstraints.WEST;
	gbc2.insets.top = 5;
	gbc2.insets.left = 5;
	gbc2.insets.right = 5;
	
	allowAdvancedXInclude =
	    new JCheckBox(Msg.msg("ed.allowAdvancedXInclude"));
	xIncludePanel.add(allowAdvancedXInclude, gbc2);
	
	warnAboutAdvancedXInclude =
	    new JCheckBox(Msg.msg("ed.warnAboutAdvancedXInclude"));
	gbc2.gridy++;
	gbc2.insets.left = 20;
	gbc2.insets.bottom = 5;
	xIncludePanel.add(warnAboutAdvancedXInclude, gbc2);
	
	// Keeps the warn box in step when the user clicks the allow box. AbstractButton.setSelected
	// does not fire an ActionEvent, so fillPane calls the toggle itself.
	allowAdvancedXInclude.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
                toggleAllowAdvancedXInclude(); 
            }
	});
        
        return pane;
    }
      
    private void toggleAllowAdvancedXInclude()
    {
        // When allow is on, the warn box is enabled but its checked state is left alone. When
        // allow is off, it is unchecked before being disabled, so validatePane then stores warn as
        // false.
        boolean selected = allowAdvancedXInclude.isSelected();
        
        if(selected) {
            warnAboutAdvancedXInclude.setEnabled(true);
        } else {
            warnAboutAdvancedXInclude.setSelected(false);
            warnAboutAdvancedXInclude.setEnabled(false);
        }
    }
    
    public void focusPane()
    {
        activeInputMethodClient.requestFocus();
    }
    
    /**
     * Each getBoolean call passes the value to show when nothing is stored. The two radio groups
     * map their stored strings onto buttons, and the XInclude dependency is applied last.
     */
    public void fillPane(Preferences preferences)
    {
	activeInputMethodClient.setSelected(
            preferences.getBoolean("activeInputMethodClient", false));
	
	button2PastesSystemSelection.setSelected(
            preferences.getBoolean("button2PastesSystemSelection", false));
	
	// Defaults to "manual". Any string other than "none" or "auto", including an unknown one,
	// selects Manual.
	String mode = preferences.getString("appendSuggestionMode", "manual");
	if("none".equals(mode)) {
	    appendSuggestionModeNone.setSelected(true);
        } else if("auto".equals(mode)) {
	    appendSuggestionModeAuto.setSelected(true);
        } else { // manual
	    appendSuggestionModeManual.setSelected(true);
        }
	
	// Defaults to "placeholder". Any string other than "never" or "required" selects Placeholder.
	mode = preferences.getString("autoSelectAttribute", "placeholder");
	if("never".equals(mode)) {
	    autoSelectAttributeNever.setSelected(true);
        } else if("required".equals(mode)) {
	    autoSelectAttributeRequired.setSelected(true);
        } else { // placeholder
	    autoSelectAttributePlaceholder.setSelected(true);
        }
	
	onlyShowSuggestions.setSelected(
            preferences.getBoolean("onlyShowSuggestions", false));
	
	// Reads with bounds 1 and 100 and fallback 20, the same range that validatePane checks.
	maxUndo.setText(Integer.toString(
			    preferences.getInt("maxUndo", 1, 100, 20)));
	
	allowAdvancedXInclude.setSelected(
            preferences.getBoolean("allowAdvancedXInclude", false));
	
	warnAboutAdvancedXInclude.setSelected(
            preferences.getBoolean("warnAboutAdvancedXInclude", false));
	
	// Runs after both XInclude boxes are set. A stored warn=true with allow=false is therefore
	// shown unchecked and disabled.
	toggleAllowAdvancedXInclude();
    }
    
    public boolean validatePane(Preferences preferences)
    {
	// Values are written in field order. A rejected undo count makes the method return false after
	// the earlier puts have already been made, and before the two XInclude values are written.
	preferences.putBoolean(
            "activeInputMethodClient", activeInputMethodClient.isSelected());
	
	preferences.putBoolean(
            "button2PastesSystemSelection", 
            button2PastesSystemSelection.isSelected());
	
	String mode;
	// Checks the buttons in order, so Manual is written when neither None nor Auto is selected.
	if(appendSuggestionModeNone.isSelected()) {
	    mode = "none";
	} else if(appendSuggestionModeAuto.isSelected()) {
	    mode = "auto";
	} else { // manual
	    mode = "manual";
	}
	preferences.putString("appendSuggestionMode", mode);
	
	if(autoSelectAttributeNever.isSelected()) {
	    mode = "never";
	} else if(autoSelectAttributeRequired.isSelected()) {
	    mode = "required";
	} else { // placeholder
	    mode = "placeholder";
	}
	preferences.putString("autoSelectAttribute", mode);
	
	preferences.putBoolean(
            "onlyShowSuggestions", onlyShowSuggestions.isSelected());
	
	// Valid values lie in 1 to 100, so a negative result can only mean the field was rejected.
	int max = checkIntField(maxUndo, 1, 100, -1);
	if(max < 0) {
	    return false;
        }
	preferences.putInt("maxUndo", max);
        
	preferences.putBoolean(
            "allowAdvancedXInclude", allowAdvancedXInclude.isSelected());
	
	preferences.putBoolean("warnAboutAdvancedXInclude", 
                               warnAboutAdvancedXInclude.isSelected());
	return true;
    }
    
    public void applyPreferences(Preferences preferences)
    {
        // The part is looked up by name; if the app has no such part, nothing is applied.
        AppPart p = app.getPart("editOptionsPart");
        if(p != null) {
            p.applyPreferences();
        }
    }
}
