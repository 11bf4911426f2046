package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Dialog box letting the user select a profile for a document.
 */
public class ProfileSelector extends DialogBase {
    //ctor

    /**
     * Creates a ProfileSelector.
     *
     * @param owner the Dialog or Frame from which the dialog is displayed;
     *  may be null
     * @param configName name of the configuration
     */
    public ProfileSelector(Component owner, String configName) {
        // The true flag goes to DialogBase. selectProfile later relies on setVisible(true)
        // blocking until ok or cancel closes the dialog.
        super(owner, Msg.msg("PS.setProfiling"), true);

        // categoryTitle reads this field for the profiles hint and falls back to "???" when it is
        // null.
        this.configName = configName;

        initialize(owner, 90);
        setHelpId(ProfileSelector.class.getName());
        initGlassPane();
    }

    // Create/init

    protected String configName;

    /**
     * Stacks rows in one column: an optional native panel, the profiles panel, the "no profiles"
     * radio button and the applies-to hint. Both radio buttons join toggleGroup, so exactly one of
     * them can be selected.
     */
    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        toggleGroup = new ButtonGroup();

        GridBagConstraints bc = new GridBagConstraints();
        bc.gridx = 0;
        // Starts at -1 because every row pre-increments gridy before adding. The first added
        // component lands in row 0 whether or not a native panel exists.
        bc.gridy = -1;
        bc.fill = GridBagConstraints.HORIZONTAL;
        bc.weightx = 1;
        bc.anchor = GridBagConstraints.WEST;
        bc.insets.top = 5;
        bc.insets.left = 5;
        bc.insets.right = 5;

        // The base class returns null, so this row is skipped unless createNativeProfilingPanel is
        // overridden.
        JPanel nativePanel = createNativeProfilingPanel();
        if( nativePanel != null ) {
            ++bc.gridy;
            form.add(nativePanel, DialogUtil.px(bc));
        }

        JPanel profilesPanel = createProfilingPanel();
        ++bc.gridy;
        form.add(profilesPanel, DialogUtil.px(bc));

        String title = Msg.msg("PS.noProfiles");
        noProfilesToggle = new JRadioButton(DialogUtil.buttonLabel(title));
        DialogUtil.setMnemonic(noProfilesToggle, title);
        // Uses the same action command as profilesToggle, so selecting either radio button runs
        // the same enabling logic.
        noProfilesToggle.setActionCommand("enableSelector");
        noProfilesToggle.addActionListener(this);

        ++bc.gridy;
        bc.fill = GridBagConstraints.NONE;
        bc.weightx = 0;
        bc.insets.top = 10;
        bc.insets.left = 10;
        GridBagConstraints tc = DialogUtil.px(bc);
        // Align under "profiles" radio button. Heuristic.
        tc.insets.left += profilesPanel.getBorder().getBorderInsets(profilesPanel).left;
        form.add(noProfilesToggle, tc);
        toggleGroup.add(noProfilesToggle);

        // The placeholder gives the label room for a 50-character label. That matches the length
        // limit passed to toShortLabel when initSelector sets the real text.
        String hint = Msg.msg("PS.appliesToHint", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        appliesToHint = new HintLabel(hint);
        ++bc.gridy;
        bc.insets.top = 20;
        bc.insets.bottom = 5;
        form.add(appliesToHint, DialogUtil.px(bc));

        return form;
    }

    protected JPanel createNativeProfilingPanel() {
        return null;
    }

    /**
     * Row 0 holds the profiles radio button and the browse button. Row 1 holds the editable combo
     * of .profiles URLs spanning both columns. Row 2 holds a hint, and row 3 holds the label and
     * the combo listing the profiles of the loaded set.
     */
    protected JPanel createProfilingPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        // A titled border with no border argument and no title. Its left inset is read in
        // createForm to indent the "no profiles" button under this panel's radio button.
        p.setBorder(BorderFactory.createTitledBorder((Border) null));

        GridBagConstraints bc = new GridBagConstraints();
        bc.fill = GridBagConstraints.NONE;
        bc.weightx = 0.0;
        bc.anchor = GridBagConstraints.WEST;
        bc.insets.top = 5;
        bc.insets.left = 5;

        String title = Msg.msg("PS.profiles");
        profilesToggle = new JRadioButton(DialogUtil.buttonLabel(title));
        DialogUtil.setMnemonic(profilesToggle, title);
        profilesToggle.setActionCommand("enableSelector");
        profilesToggle.addActionListener(this);

        bc.gridx = 0;
        bc.gridy = 0;
        p.add(profilesToggle, DialogUtil.px(bc));
        toggleGroup.add(profilesToggle);

        IconResource browseIcon = 
            new IconResource(ProfileSelector.class, "browse.png");
        chooseProfilesButton = new JButton(browseIcon);
        // Reusing the normal icon as the disabled icon keeps the button's look unchanged when
        // enableSelector disables it.
        chooseProfilesButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(chooseProfilesButton);
        chooseProfilesButton.setToolTipText(Msg.msg("PS.chooseProfiles"));
        chooseProfilesButton.setActionCommand("chooseProfiles");
        chooseProfilesButton.addActionListener(this);
        ++bc.gridx;
        bc.insets.right = 5;
        bc.anchor = GridBagConstraints.EAST;
        p.add(chooseProfilesButton, DialogUtil.px(bc));

        profilesCombo = new JComboBox();
        // Editable so the user can type a URL. getProfilesURL reads the editor text rather than
        // the selected item.
        profilesCombo.setEditable(true);

        Font f = profilesCombo.getFont();
        // Plain style, one point smaller than the default. The same font is applied to
        // profileCombo.
        Font f2 = new Font(f.getFamily(), Font.PLAIN, f.getSize()-1);
        profilesCombo.setFont(f2);

        DialogUtil.getTextField(profilesCombo).setColumns(50);
        // JComboBox also fires this action when its model's selection changes programmatically, as
        // in setProfilesURL. That is why selectProfiles is guarded by selectingProfiles.
        profilesCombo.setActionCommand("selectProfiles");
        profilesCombo.addActionListener(this);
        bc.gridx = 0;
        ++bc.gridy;
        // gridwidth stays 2 for every later row, so the hint and the label panel also span both
        // columns.
        bc.gridwidth = 2;
        bc.fill = GridBagConstraints.HORIZONTAL;
        bc.weightx = 1.0;
        bc.anchor = GridBagConstraints.WEST;
        bc.insets.top = 2;
        p.add(profilesCombo, DialogUtil.px(bc));

        HintLabel hint = new HintLabel(Msg.msg("PS.createProfilesHint",
                                               "ObdeLio XML Editor",
                                               categoryTitle()));
        ++bc.gridy;
        bc.fill = GridBagConstraints.NONE;
        bc.weightx = 0.0;
        p.add(hint, DialogUtil.px(bc));

        JPanel combo2Panel = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEFT,
                                                                5, 5));
        ++bc.gridy;
        bc.fill = GridBagConstraints.HORIZONTAL;
        bc.weightx = 1.0;
        bc.insets.top = 10;
        bc.insets.bottom = 5;
        p.add(combo2Panel, DialogUtil.px(bc));

        title = Msg.msg("PS.selectProfile");
        JLabel profileLabel = new JLabel(DialogUtil.buttonLabel(title));
        DialogUtil.setDisplayedMnemonic(profileLabel, title);
        combo2Panel.add(profileLabel);

        // Show the description of the selected profile as tool tip text.

        profileCombo = new JComboBox() {
                public String getToolTipText(MouseEvent e) {
                    String ttt = null;
                    LabeledValue lv = (LabeledValue) profileCombo.getSelectedItem();
                    if( lv != null ) {
                        Profile p = (Profile) lv.value;
                        if( p != null )
                            ttt = toolTipText(p);
                    }

                    return ttt;
                }
            };
        // A non-null tool tip text registers the combo with the ToolTipManager. Without it, the
        // overridden getToolTipText would never be consulted.
        profileCombo.setToolTipText("");
        profileCombo.setFont(f2);
        combo2Panel.add(profileCombo);
        // Lets the label's mnemonic move focus to the profile combo.
        profileLabel.setLabelFor(profileCombo);

        return p;
    }

    protected String categoryTitle() {
        return (configName == null ? "???" : configName);
    }

    /**
     * Returns null when the profile has no description, which suppresses the tool tip. Only
     * descriptions containing a newline are converted; single-line text is used as is.
     */
    protected static final String toolTipText(Profile p) {
        String tooltipText = null;

        if( p.description != null ) {
            // The description may be multi-line; in that case it is
            // converted to HTML so that the entire description is shown.

            if( p.description.indexOf('\n') < 0 ) {
                tooltipText = p.description;
            } else {
                tooltipText = DialogUtil.multiLineToHTML(p.description);
            }
        }

        return tooltipText;
    }

    // Toggle

    protected ButtonGroup toggleGroup;
    protected JRadioButton profilesToggle, noProfilesToggle;

    /**
     * The URL combo, browse button and profile combo are enabled only while the profiles radio
     * button is selected. Selecting "no profiles" disables all three.
     */
    public void enableSelector() {
        boolean enable = profilesToggle.isSelected();
        profilesCombo.setEnabled(enable);
        chooseProfilesButton.setEnabled(enable);
        profileCombo.setEnabled(enable);
    }

    /*
     * URLs of the last used .profiles files.
     */
    protected static URL[] lastProfilesURLs = URLUtil.EMPTY_LIST;

    // Profiles

    protected JComboBox profilesCombo; // String or URL
    protected JButton chooseProfilesButton;
    /**
     * Re-entry guard. It is set while selectProfiles runs and while initSelector rebuilds the
     * models, so programmatic selection changes do not trigger another profile-set load.
     */
    protected boolean selectingProfiles;

    /**
     * @see JButton
     */
    public void chooseProfiles() {
        // The file chooser starts at the URL typed in the combo. If that is empty or malformed, it
        // starts at the document's URL.
        URL profilesURL = getProfilesURL();
        if( profilesURL == null )
            profilesURL = documentURL;

        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("PS.chooseProfiles");
        options.filterList = new ArrayList();
        options.filterList.add(new FilterByExtension(new String[] {"profiles"}));

        URL url = ChooseURL.chooseOpenFileURL(this, profilesURL, options);
        // A null result leaves the combo untouched. A chosen URL becomes the first, selected
        // entry, and that selection change fires selectProfiles.
        if( url != null )
            setProfilesURL(url);
    }

    /**
     * Returns null for empty or blank text and for text that URLUtil.createURL rejects as
     * malformed. For example, "   " trims to "" and yields null without attempting a parse.
     */
    protected URL getProfilesURL() {
        URL profilesURL = null;

        String s = DialogUtil.getTextField(profilesCombo).getText().trim();
        if( s.length() > 0 ) {
            try {
                profilesURL = URLUtil.createURL(s);
            } catch( MalformedURLException ex ) {
                // Do nothing.
            }
        }

        return profilesURL;
    }

    /**
     * Keeps the combo as a most-recently-used list. An equal URL already present is removed before
     * inserting at index 0, so no duplicates appear. A null argument only clears the selection and
     * keeps the existing entries.
     */
    protected void setProfilesURL(URL profilesURL) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) profilesCombo.getModel();

        if( profilesURL != null ) {
            int i = model.getIndexOf(profilesURL);
            if( i >= 0 )
                model.removeElementAt(i);

            model.insertElementAt(profilesURL, 0);
        }

        model.setSelectedItem(profilesURL);
    }

    /**
     * @see JComboBox
     */
    public void selectProfiles() {
        // Without the guard, the selection change caused by setProfilesURL inside initSelector
        // would schedule a second load with no preselected profile.
        if( selectingProfiles )
            return;

        selectingProfiles = true;

        URL profilesURL = getProfilesURL();
        if( profilesURL != null ) {
            // Passes no profile id, so the rebuilt list selects the "-" entry.
            updateProfileCombo(profilesURL, null);
        }

        selectingProfiles = false;
    }

    protected URL documentURL;

    // Profile

    protected JComboBox profileCombo; // LabeledValue+Profile
    protected String profileSetClassName;

    /**
     * A URL from which ProfilingURLUtil finds no profile-set URL resets the list immediately.
     * Otherwise a one-shot Swing timer loads the set 250 ms later on the event dispatch thread.
     */
    protected void updateProfileCombo(final URL profilesURL,
                                      final String selectedProfile) {
        if( profilesURL == null ||
            ProfilingURLUtil.getProfileSetURL(profilesURL) == null ) {
            resetProfileCombo();
            return;
        }

        // Load the profile set after a short delay.
        Timer t = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The finally block restores the normal cursor even when loading throws.
                    waitCursor(true);
                    try {
                        doUpdateProfileCombo(profilesURL, selectedProfile);
                    } finally {
                        waitCursor(false);
                    }
                }
            });
        t.setRepeats(false);
        t.start();
    }

    /**
     * The single "-" entry has a null value, meaning no specific profile. validateSelector then
     * passes a null profile id.
     */
    protected void resetProfileCombo() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new LabeledValue("-", null));
        profileCombo.setModel(model);
    }

    /**
     * Builds "-" followed by one entry per profile, labelled by id in array order. It selects the
     * entry whose id equals selectedProfile, or "-" when none matches. With ids "a" and "b" and
     * selectedProfile "b", the model is [-, a, b] and "b" is selected.
     */
    protected void doUpdateProfileCombo(URL profilesURL,
                                        String selectedProfile) {
        ProfileSet profileSet = loadProfileSet(profilesURL);
        // A failed load has already shown an error alert in loadProfileSet. Here the list is reset
        // and the URL field is marked as bad.
        if( profileSet == null ) {
            resetProfileCombo();
            DialogUtil.badField(DialogUtil.getTextField(profilesCombo));
            return;
        }

        DefaultComboBoxModel model = new DefaultComboBoxModel();

        LabeledValue lv = new LabeledValue("-", null);
        model.addElement(lv);

        Iterator i = java.util.Arrays.asList(profileSet.profiles).iterator();
        while( i.hasNext() ) {
            Profile p = (Profile) i.next();
            LabeledValue lv2 = new LabeledValue(p.id, p);
            model.addElement(lv2);
            if( p.id.equals(selectedProfile) )
                lv = lv2;
        }

        profileCombo.setModel(model);
        model.setSelectedItem(lv);
    }

    /**
     * Any exception from loading, or from the class check, is reported in an error alert and
     * turned into a null result. Callers only need to test for null.
     */
    protected ProfileSet loadProfileSet(URL profilesURL) {
        ProfileSet profileSet = null;

        try {
            profileSet = ProfileSet.load(profilesURL);
            String className = profileSet.getClass().getName();
            // Requires the exact runtime class name to match, so a subclass of the expected
            // ProfileSet class is rejected too.
            if( !profileSetClassName.equals(className) ) {
                throw new RuntimeException(Msg.msg("PS.unusableProfileSet",
                                                   profileSetClassName,
                                                   className));
            }
        } catch( Exception ex ) {
            profileSet = null;
            String what = URLUtil.toLabel(profilesURL);
            Alert.showError(this, Msg.msg("PS.cannotLoadProfiles",
                                          what,
                                          ThrowableUtil.reason(ex)));
        }

        return profileSet;
    }

    // Advanced

    /**
     * The SelectedProfile which has been picked from the dialog by user;
     * null if the user has hit <b>Cancel</b>.
     */
    protected SelectedProfile result;

    /**
     * A failed validation returns without closing, leaving the dialog open for correction. Both ok
     * and cancel save the URL history before disposing.
     */
    public void ok() {
        result = validateSelector();
        if( result == null )
            return;
        closeSelector();

        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
        closeSelector();

        setVisible(false);
        dispose();
    }

    // Note: May return null.
    protected SelectedProfile validateSelector() {
        // With "no profiles" selected, profilingURL stays null. With profiles selected, the URL
        // must parse, the set is reloaded synchronously, and any chosen profile must still exist
        // in that set.
        URL profilingURL = null;

        if( profilesToggle.isSelected() ) {
            URL profilesURL = getProfilesURL();
            if( profilesURL == null ) {
                DialogUtil.badField(DialogUtil.getTextField(profilesCombo));
                return null;
            }

            ProfileSet profileSet = null;
            waitCursor(true);
            try {
                // Reloaded here rather than trusting profileCombo, whose contents may come from an
                // earlier load or from a timer that has not fired yet.
                profileSet = loadProfileSet(profilesURL);
            } finally {
                waitCursor(false);
            }
            if( profileSet == null ) {
                DialogUtil.badField(DialogUtil.getTextField(profilesCombo));
                return null;
            }

            String selectedProfile = null;
            LabeledValue lv = (LabeledValue) profileCombo.getSelectedItem();
            if( lv != null ) {
                Profile p = (Profile) lv.value;
                if( p != null ) {
                    selectedProfile = p.id;
                    // The chosen id came from the list shown in the dialog. If the freshly loaded
                    // set no longer has it, the profile combo is flagged instead.
                    if( profileSet.getProfile(selectedProfile) == null ) {
                        DialogUtil.badField(DialogUtil.getTextField(profileCombo));
                        return null;
                    }
                }
            }

            // selectedProfile is null when "-" or no entry is selected.
            profilingURL = ProfilingURLUtil.joinProfilingURL(profilesURL,
                                                             selectedProfile);
        }

        return new SelectedProfile(documentURL, profilingURL, false);
    }

    /**
     * Copies every entry of the URL combo into the static array. The next dialog of this class
     * then starts with the same list in the same most-recent-first order.
     */
    protected void closeSelector() {
        // Remember the URLs of last used .profiles files.
        DefaultComboBoxModel model = (DefaultComboBoxModel)
            profilesCombo.getModel();
        int count = model.getSize();
        lastProfilesURLs = new URL[count];
        for( int i = 0; i < count; ++i ) {
            URL profilesURL = (URL) model.getElementAt(i);
            lastProfilesURLs[i] = profilesURL;
        }
    }

    /**
     * Selects a profile for a document.
     *
     * @param selectedProfile initially selected profile
     * @param profileSetClassName class name of the ProfileSet the user is
     *  allowed to choose
     * @return null if the user has hit <b>Cancel</b> button
     */
    public SelectedProfile selectProfile(SelectedProfile selectedProfile,
                                         String profileSetClassName) {
        // Order matters: the models and radio buttons are initialised before enableSelector reads
        // the toggle state. Sizing and positioning happen before the dialog is shown.
        initSelector(selectedProfile, profileSetClassName);
        enableSelector();

        // Pressing Enter activates the first of dialogButtons.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        focusSelector();

        // Cleared before showing, so a value left from an earlier use of this dialog is not
        // returned.
        result = null;
        setVisible(true); // Blocks ...

        return result;
    }

    protected HintLabel appliesToHint;

    /**
     * Splits the incoming profiling URL into its profile-set URL and profile id. A null profiling
     * URL, or one without a profile-set URL, selects "no profiles".
     */
    protected void initSelector(SelectedProfile selectedProfile,
                                String profileSetClassName) {
        documentURL = selectedProfile.documentURL;
        this.profileSetClassName = profileSetClassName;

        String hint = Msg.msg("PS.appliesToHint",
                              URLUtil.toShortLabel(documentURL, 50));
        appliesToHint.setText(hint);

        URL profileSetURL = null;
        String profileId = null;

        URL profilingURL = selectedProfile.profilingURL;
        if( profilingURL != null ) {
            profileSetURL = ProfilingURLUtil.getProfileSetURL(profilingURL);
            if( profileSetURL != null ) {
                profileId = ProfilingURLUtil.getSelectedProfileId(profilingURL);
            }
        }

        // Suppresses selectProfiles while the combo models are replaced below. updateProfileCombo
        // is then called explicitly, with the preselected profile id.
        selectingProfiles = true;

        // Load last .profiles URLs.
        profilesCombo.setModel(new DefaultComboBoxModel(lastProfilesURLs));

        if( profileSetURL == null ) {
            noProfilesToggle.setSelected(true);
            // Clears the selection but keeps the loaded history entries.
            setProfilesURL(null);
            resetProfileCombo();
        } else {
            profilesToggle.setSelected(true);
            setProfilesURL(profileSetURL);
            updateProfileCombo(profileSetURL, profileId);
        }

        selectingProfiles = false;
    }

    /**
     * Focus starts on the profiles radio button, whichever of the two buttons is selected.
     */
    protected void focusSelector() {
        profilesToggle.requestFocus();
    }
}
