/*
 * Options tab for the WebDAV lock scope, chosen with three radio buttons, and the lock owner text.
 * fillTab loads both from preferences. validateTab writes them back and rejects an empty owner.
 * applyTab pushes the stored owner into DAVClient's default. The owner is kept URI-quoted in
 * preferences and shown decoded in the field.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.util.URIComponent;
import com.obdelio.xmleditapp.upload.DAVClient;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DAVOptions extends OptionsTab {
    private JRadioButton scopeNone;
    private JRadioButton scopeShared;
    private JRadioButton scopeExclusive;
    private ButtonGroup scopeGroup;
    private JTextField davLockOwner;

    public DAVOptions(OptionsDialog dialog) {
	super(dialog, new GridBagLayout());

	// Row 0 holds the scope label and the three radio buttons in columns 0 to 3. Rows 1 and 2 span
	// all four columns for the owner label and field.
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;

	MultiLineLabel label = MultiLineLabelUtil.newLabel(
	    Msg.msg("opt.davLockScope"));

	gbc.gridx = 0;
	gbc.gridy = 0;
	add(label, gbc);

	scopeNone = new JRadioButton(Msg.msg("opt.davLockScopeNone"));
	gbc.gridx += 1;
	add(scopeNone, gbc);

	scopeShared = new JRadioButton(Msg.msg("opt.davLockScopeShared"));
	gbc.gridx += 1;
	add(scopeShared, gbc);

	scopeExclusive = new JRadioButton(Msg.msg("opt.davLockScopeExclusive"));
	gbc.gridx += 1;
	add(scopeExclusive, gbc);

	// The group makes the three scopes mutually exclusive; fillTab always selects exactly one.
	scopeGroup = new ButtonGroup();
	scopeGroup.add(scopeNone);
	scopeGroup.add(scopeShared);
	scopeGroup.add(scopeExclusive);



	label = MultiLineLabelUtil.newLabel(Msg.msg("opt.davLockOwner"));

	gbc.gridx = 0;
	gbc.gridy += 1;
	gbc.gridwidth = 4;
	gbc.insets.top = 10;
	add(label, gbc);

	davLockOwner = new JTextField(40);

	gbc.gridy += 1;
	gbc.insets.top = 1;
	gbc.insets.bottom = 5;
	add(davLockOwner, gbc);

	// Pressing Enter in the field sends the "ok" command to the dialog, like its OK button.
	davLockOwner.setActionCommand("ok");
	davLockOwner.addActionListener(dialog);
    }

    public void fillTab(Preferences preferences) {
	String scope =
	    preferences.getString("davLockScope", "exclusive");

	// Any stored value other than "shared" or "exclusive" shows as None. A missing value defaults
	// to exclusive.
	if ("shared".equals(scope)) {
	    scopeShared.setSelected(true);
	} else if ("exclusive".equals(scope)) {
	    scopeExclusive.setSelected(true);
	} else {
	    scopeNone.setSelected(true);
	}

	setRawLockOwner(preferences.getString("davLockOwner",
	    DAVClient.getDefaultLockOwner()));
    }

    private void setRawLockOwner(String rawLockOwner) {
	// A null owner, from a missing preference and null default, is shown as an empty field.
	if (rawLockOwner == null) {
	    rawLockOwner = "";
	}

	davLockOwner.setText(URIComponent.decode(rawLockOwner));
    }

    private String getRawLockOwner() {
	// Trimmed, then quoted as URI user info, so an all-blank entry becomes empty and fails
	// validation.
	String s = davLockOwner.getText().trim();
	return URIComponent.quoteUserInfo(s);
    }

    public boolean validateTab(Preferences preferences) {
	String scope;
	if (scopeShared.isSelected()) {
	    scope = "shared";
	} else  if (scopeExclusive.isSelected()) {
	    scope = "exclusive";
	} else {
	    scope = "none";
	}

	// The scope is put before the owner is checked, so it is stored even when this returns false.
	preferences.putString("davLockScope", scope);

	String rawLockOwner = getRawLockOwner();
	if (rawLockOwner.length() == 0) {
	    DialogUtil.badField(davLockOwner);
	    return false;
	}

	preferences.putString("davLockOwner", rawLockOwner);

	return true;
    }

    public void applyTab(Preferences preferences) {
	configureDAV(preferences);
    }

    /**
     * Static, so the DAV default owner can be set from preferences without building the tab.
     */
    public static void configureDAV(Preferences preferences) {
	String davLockOwner = preferences.getString(
	    "davLockOwner", DAVClient.getDefaultLockOwner());
	DAVClient.setDefaultLockOwner(davLockOwner);
    }
}
