/*
 * Opens a preferences editor dialog. The dialog is built on the first run and reused afterwards.
 * On first build, it is sized from the label font's metrics and given every sheet the app lists,
 * each placed under its parent name and indexed by name. Before each display, the app flushes its
 * preferences so the editor starts from current values. When the editor reports changes, the named
 * sheets apply the edited preferences later on the event thread, wrapped in a status message and a
 * wait cursor.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesChangeEvent;
import com.obdelio.guiutil.PreferencesChangeListener;
import com.obdelio.guiutil.PreferencesEditor;
import com.obdelio.guiutil.PreferencesEditorDialog;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Shows a dialog allowing the user to edit application preferences.
 */
public final class EditPreferencesAction 
    extends LengthyAction implements PreferencesChangeListener
{
    /**
     * Null until the first exec; after that, the same dialog and sheets are reused.
     */
    private PreferencesEditorDialog optionsDialog;
    /**
     * Maps each sheet's name to the sheet, so change events, which carry only a sheet name, can
     * reach it.
     */
    private HashMap<String, PreferencesSheet> nameToSheet;
    
    protected boolean init()
    {
	return true;
    }
    
    protected void exec()
    {
	if (optionsDialog == null) {
	    String title = getDialogTitle();
	    optionsDialog = new PreferencesEditorDialog(
		app.getHostComponent(), title, true);

	    PreferencesEditor editor = optionsDialog.getPreferencesEditor();
	    editor.addPreferencesChangeListener(this);

	    FontMetrics metrics = optionsDialog.getContentPane()
		.getFontMetrics(MultiLineJLabel.getLabelFont());

	    int charWidth = metrics.charWidth('x');
	    int lineHeight = metrics.getHeight();

	    // Width is the smaller of a scaled fixed bound and 115 'x' widths; with a char width of 6
	    // the second term is 690. Height is the smaller of a scaled bound and 30 line heights.
	    int width = Math.min(AWTUtil.px(750), 115*charWidth);
	    int height = Math.min(AWTUtil.px(550), 30*lineHeight);

	    editor.setPreferredSize(new Dimension(width, height));

	    nameToSheet = new HashMap<String, PreferencesSheet>();

	    for (App.PreferencesSheetInfo info : app.getPreferencesSheetInfo()) {
		PreferencesSheet sheet = info.getPreferencesSheet();
		editor.addSheet(sheet, info.getParentName());

		nameToSheet.put(sheet.getName(), sheet);
	    }
	}

	// Flushing first ensures the dialog edits the values currently held by the parts.
	app.flushPreferences();
	optionsDialog.edit(app.getPreferences());
    }

    public void updateEnabled()
    {
    }

    public void preferencesChange(PreferencesChangeEvent ev)
    {
	// Changes are merged before the edited preferences and the change list are read.
	ev.mergeChanges();

	final Preferences prefs = ev.getEditedPreferences();
	final PreferencesChangeEvent.Change[] changes = ev.getChanges();

	// Applying the changes is deferred, so it runs after the editor's current event has been
	// handled.
	SwingUtilities.invokeLater(new Runnable()
	{
	    public void run()
	    {
		app.showStatus(Msg.msg("applyingChanges"), false);
		app.waitCursor(true);

		for (PreferencesChangeEvent.Change change : changes) {
		    // Each change names the sheet that must reapply the edited preferences.
		    PreferencesSheet sheet = nameToSheet.get(change.sheetName);
		    sheet.applyPreferences(prefs);
		}

		app.waitCursor(false);
		app.showStatus("", true);
	    }
	});
    }
}
