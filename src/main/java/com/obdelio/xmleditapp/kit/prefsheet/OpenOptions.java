/*
 * Builds the "open" preferences sheet: file chooser choice, handling of documents without a
 * grammar, style-sheet processing instructions, read-only inclusions, and document locking.
 * createPane creates the widgets, fillPane loads stored values into them, and validatePane writes
 * them back and always accepts. applyPreferences passes the result to the app's document loader.
 * Lock mode is stored as "none", "shared" or "exclusive", and lock owner as trimmed text.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class OpenOptions
    extends AppPreferencesSheet
{
    private JCheckBox useNativeFileChooser;

    private JCheckBox guessIgnorableWhitespace;
    private JCheckBox addAutoDocumentType;
    private JCheckBox ignoreStyleSheetPI;
    private JCheckBox infoAboutReadOnlyInclusions;
    
    private JCheckBox lockLocalDocuments;
    private JRadioButton lockModeNone;
    private JRadioButton lockModeShared;
    private JRadioButton lockModeExclusive;
    private ButtonGroup lockModeGroup;
    private JTextField lockOwner;
    
    public OpenOptions()
    {
        super("open", Msg.msg("open.title"));
    }
    
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());
        // These constraints are shared by all outer rows. fill is switched to HORIZONTAL for the
        // two titled panels so their borders stretch to the sheet's width, and back to NONE for
        // the plain check boxes.
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.insets.top = 5;
        gbc.insets.left = 5;
	gbc.insets.right = 5;
        gbc.anchor = GridBagConstraints.WEST;
        
        useNativeFileChooser =
            new JCheckBox(Msg.msg("open.useNativeFileChooser"));
	gbc.gridx = 0;
	gbc.gridy = 0;
        pane.add(useNativeFileChooser, gbc);
        
	JPanel noGrammarPanel = new JPanel(new GridBagLayout());
	noGrammarPanel.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("open.noGrammar")));
	gbc.gridy++;
        gbc.insets.top = 20;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        pane.add(noGrammarPanel, gbc);
        
        ignoreStyleSheetPI =
            new JCheckBox(Msg.msg("open.ignoreStyleSheetPI"));
	gbc.gridy++;
        gbc.insets.top = 20;
        gbc.fill = GridBagConstraints.NONE;
        pane.add(ignoreStyleSheetPI, gbc);
        
        infoAboutReadOnlyInclusions = new JCheckBox(
            Msg.msg("open.infoAboutReadOnlyInclusions"));
	gbc.gridy++;
        gbc.insets.top = 5;
        pane.add(infoAboutReadOnlyInclusions, gbc);
        
        lockLocalDocuments = 
            new JCheckBox(Msg.msg("open.lockLocalDocuments"));
	gbc.gridy++;
        gbc.insets.top = 20;
        // This bottom inset of 5 also stays in effect for the remote-lock panel row that follows.
        gbc.insets.bottom = 5;
        pane.add(lockLocalDocuments, gbc);
        
	JPanel lockRemotePanel = new JPanel(new GridBagLayout());
	lockRemotePanel.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("open.lockRemoteDocuments")));
	gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // A top inset of 0 places the remote-lock panel directly under the local-lock check box.
        gbc.insets.top = 0;
        pane.add(lockRemotePanel, gbc);

        // --------------------------------------------
        
        GridBagConstraints gbc2 = new GridBagConstraints();
        // weightx 1 gives cells the panel's extra width, while the WEST anchor with fill NONE
        // keeps each check box at the left edge.
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
	gbc2.insets.right = 5;
	gbc2.anchor = GridBagConstraints.WEST;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.weightx = 1;
        
	guessIgnorableWhitespace =
            new JCheckBox(Msg.msg("open.guessIgnorableWhitespace"));
	gbc2.gridx = 0;
	gbc2.gridy = 0;
	noGrammarPanel.add(guessIgnorableWhitespace, gbc2);
        
	addAutoDocumentType =
            new JCheckBox(Msg.msg("open.addAutoDocumentType"));
	gbc2.gridy++;
	// The bottom inset gives the second row, the last in this panel, a margin above the border.
	gbc2.insets.bottom = 5;
	noGrammarPanel.add(addAutoDocumentType, gbc2);

        // --------------------------------------------
        
        gbc2 = new GridBagConstraints();
        // In the lock panel, row 0 holds the mode label and three radio buttons at gridx 0 to 3.
        // The owner label, field and hint then each take their own row spanning four cells.
        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
	gbc2.anchor = GridBagConstraints.WEST;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.weightx = 1;
        
	MultiLineJLabel label = new MultiLineJLabel(Msg.msg("open.lockMode"));
	gbc2.gridx = 0;
	gbc2.gridy = 0;
        lockRemotePanel.add(label, gbc2);
        
        lockModeNone =
            new JRadioButton(Msg.msg("open.lockModeNone"));
	gbc2.gridx++;
	lockRemotePanel.add(lockModeNone, gbc2);
	
        lockModeShared = new JRadioButton(Msg.msg("open.lockModeShared"));
	gbc2.gridx++;
	lockRemotePanel.add(lockModeShared, gbc2);
	
        lockModeExclusive =
            new JRadioButton(Msg.msg("open.lockModeExclusive"));
	gbc2.gridx++;
        // The right inset is set only from the last radio button onward, so later rows in this
        // panel keep it too.
        gbc2.insets.right = 5;
	lockRemotePanel.add(lockModeExclusive, gbc2);
        
	lockModeGroup = new ButtonGroup();
	lockModeGroup.add(lockModeNone);
	lockModeGroup.add(lockModeShared);
	lockModeGroup.add(lockModeExclusive);
        
	label = new MultiLineJLabel(Msg.msg("open.lockOwner"));
	gbc2.gridx = 0;
	gbc2.gridy++;
        gbc2.gridwidth = 4;
        gbc2.insets.top = 5;
	lockRemotePanel.add(label, gbc2);
	
	// The text field spans the four columns of the mode row above because gridwidth is still 4.
	lockOwner = new JTextField(40);
	gbc2.gridy++;
        gbc2.insets.top = 1;
	lockRemotePanel.add(lockOwner, gbc2);
        
        HintLabel hintLabel =
            new HintLabel(Msg.msg("open.lockOwnerHelp",
                                  PasswordUtil.getUserIdentifier()));
	gbc2.gridy++;
        gbc2.insets.bottom = 5;
	lockRemotePanel.add(hintLabel, gbc2);
        
        return pane;
    }
    
    public void focusPane()
    {
        useNativeFileChooser.requestFocus();
    }
    
    public void fillPane(Preferences preferences)
    {
        // The checked state comes from ChooseURLSupport rather than a direct key lookup, while
        // validatePane writes the key "useNativeFileChooser".
        useNativeFileChooser.setSelected(
            ChooseURLSupport.getUseNativeFileChooser(preferences));
        // On SystemUtil.IS_GENERIC_UNIX the box is disabled but still shows the stored value, and
        // validatePane still saves it.
        useNativeFileChooser.setEnabled(!SystemUtil.IS_GENERIC_UNIX);
        
	guessIgnorableWhitespace.setSelected(
            preferences.getBoolean("guessIgnorableWhitespace", true));
	
	addAutoDocumentType.setSelected(
            preferences.getBoolean("addAutoDocumentType", true));
        
	ignoreStyleSheetPI.setSelected(
            preferences.getBoolean("ignoreStyleSheetPI", false));
        
        infoAboutReadOnlyInclusions.setSelected(
            preferences.getBoolean("infoAboutReadOnlyInclusions", true));
        
        lockLocalDocuments.setSelected(
            preferences.getBoolean("lockLocalDocuments", false));
	
	// Defaults to "exclusive". A stored "none" or any unrecognised string selects None, unlike
	// EditOptions, where unknown strings fall back to its default.
	String mode =
            preferences.getString("lockMode", "exclusive");
	if("shared".equals(mode)) {
	    lockModeShared.setSelected(true);
        } else if("exclusive".equals(mode)) {
	    lockModeExclusive.setSelected(true);
        } else {
	    lockModeNone.setSelected(true);
        }
	
        // Absent owner shows as an empty field.
        lockOwner.setText(preferences.getString("lockOwner", ""));
    }
    
    /**
     * Nothing here can be rejected, so it always returns true after writing every value.
     */
    public boolean validatePane(Preferences preferences)
    {
        preferences.putBoolean(
            "useNativeFileChooser", useNativeFileChooser.isSelected());
        
        preferences.putBoolean(
            "guessIgnorableWhitespace", guessIgnorableWhitespace.isSelected());
        
	preferences.putBoolean(
            "addAutoDocumentType", addAutoDocumentType.isSelected());
	
	preferences.putBoolean(
            "ignoreStyleSheetPI", ignoreStyleSheetPI.isSelected());
        
        preferences.putBoolean("infoAboutReadOnlyInclusions",
                               infoAboutReadOnlyInclusions.isSelected());
	
	preferences.putBoolean(
            "lockLocalDocuments", lockLocalDocuments.isSelected());
	
	String mode;
	// A selection other than Shared or Exclusive is saved as "none".
	if(lockModeShared.isSelected()) {
	    mode = "shared";
	} else if(lockModeExclusive.isSelected()) {
	    mode = "exclusive";
	} else {
	    mode = "none";
	}
	preferences.putString("lockMode", mode);
        
        // Trimming drops surrounding whitespace, so a field of only spaces is stored as an empty
        // string.
        preferences.putString("lockOwner", lockOwner.getText().trim());
	return true;
    }
    
    public void applyPreferences(Preferences preferences)
    {
        // The sheet does not apply anything itself; the document loader re-reads the open
        // preferences.
        app.getDocumentLoader().applyOpenPreferences();
    }    
}
