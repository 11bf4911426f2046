/*
 * After the user confirms, records how the active document's editor panes are laid out: the
 * position, size and style sheet of each. The layout is written both to the document's
 * configuration and to the custom configuration that is then stored. Each target drops its
 * "windowLayout" entry instead when the layout equals that target's default. Nothing is saved when
 * there is no active editor, no center pane, or no document configuration.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Pane;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Position;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.CustomizeConfigAction;

import java.io.IOException;

public class SaveWindowLayoutAction extends CustomizeConfigAction {
    /**
     * Asks the user to confirm and returns the answer.
     */
    protected boolean init() {
	return Alert.confirm(app.getDialogParent(),
			     Msg.msg("SWLA.confirmSaveWindowLayout"));
    }
    
    protected void exec() {
	Editor frontEditor = app.getActiveEditor();
	if (frontEditor == null) {
	    return;
	}
	
	// Five slots, one for each Position the switch below can produce; the array is trimmed to the
	// count actually filled.
	Pane[] panes = new Pane[5];
	int j = 0;
	
	OpenedDocument openedDocument = 
	    frontEditor.getOpenedDocument();
	Editor[] editors = app.getEditors(openedDocument);
	
	boolean containCenterPane = false;
	
	// Constraints for every editor of the document are read from the front editor's parent split
	// pane.
	MultiSplitPane container = (MultiSplitPane)
	    frontEditor.getParent();
	for (int i = 0; i < editors.length; ++i) {
	    Editor editor = editors[i];
	    MultiSplitPane.Constraints cons = 
		container.getConstraints(editor);
	    
	    Position position;
	    // Any split position other than the four sides is stored as CENTER.
	    switch (cons.position) {
	    case TOP:
		position = Position.TOP;
		break;
	    case BOTTOM:
		position = Position.BOTTOM;
		break;
	    case LEFT:
		position = Position.LEFT;
		break;
	    case RIGHT:
		position = Position.RIGHT;
		break;
	    default:
		position = Position.CENTER;
		containCenterPane = true;
		break;
	    }
	    
	    StyleSheetInfo style = editor.getStyleSheetInfo();
	    String cssName = (style == null) ? null : style.getLabel();
	    Pane pane = new Pane(position, cssName, cons.size);
	    pane.setStyleSheetInfo(style);
	    
	    panes[j++] = pane;
	}
	
	if (! containCenterPane) {
	    return;
	}
	
	panes = ArrayUtil.trimToSize(panes, j);
	WindowLayoutInfo windowLayoutInfo = new WindowLayoutInfo(panes);
	
	StyleSheetInfo[] alternateEditingStyles = 
	    openedDocument.getStyleSheetInfo();
	
	// A single pane counts as the default when its style is the document's first alternate style
	// (compared by reference), or when both are null.
	boolean defaultPane = false;
	if (panes.length == 1) {
	    StyleSheetInfo other = panes[0].getStyleSheetInfo();
	    if (alternateEditingStyles == null && other == null) {
		defaultPane = true;
	    } else if (alternateEditingStyles != null &&
		       other == alternateEditingStyles[0]) {
		defaultPane = true;
	    }
	}
	
	Configuration config = openedDocument.getConfiguration();
	if (config == null) {
	    return;
	}
	if (defaultPane) {
	    config.remove("windowLayout");
	} else {
	    config.replace(windowLayoutInfo);
	}
	
	// Clears the "showBothViews" preference.
	app.getPreferences().putBoolean("showBothViews", false);
	
	try {
	    saveWindowLayout(windowLayoutInfo, alternateEditingStyles);
	} catch (IOException x) {
	    // Clears the status line before showing the error, so no "saving" message is left behind.
	    app.showStatus("");
	    String msg = Msg.msg("SWLA.cannotSaveWindowLayout",
	    		         ThrowableUtil.reason(x));
	    Alert.showError(app.getDialogParent(), msg);
	}
    }
    
    private void saveWindowLayout(WindowLayoutInfo windowLayoutInfo,
				  StyleSheetInfo[] alternateEditingStyles)
		throws IOException {
	// Construct default Pane.
	
	WindowLayoutInfo originalWindowLayout = (WindowLayoutInfo)
	    loadOriginalConfiguration().get("windowLayout");
	
	Pane[] defaultPanes;
	// With no layout in the original configuration, the default is a single center pane of size
	// 1.0, using the first alternate style when there is one.
	if (originalWindowLayout == null) {
	    defaultPanes = new Pane[1];
	    
	    if (alternateEditingStyles == null) {
		defaultPanes[0] = 
		    new Pane(Position.CENTER, null, 1.0);
	    } else {
		defaultPanes[0] = 
		    new Pane(Position.CENTER,
			     alternateEditingStyles[0].getLabel(),
			     1.0);
		defaultPanes[0].setStyleSheetInfo(alternateEditingStyles[0]);
	    }
	} else {
	    defaultPanes = originalWindowLayout.getPanes();
	}
	
	boolean defaultLayout = samePanes(windowLayoutInfo.getPanes(), 
					  defaultPanes);
	
	Configuration config = loadCustomConfiguration();
	if (defaultLayout) {
	    config.remove("windowLayout");
	} else {
	    config.replace(windowLayoutInfo);
	}
	
	app.showStatus(Msg.msg("SWLA.savingWindowLayout"));
	storeCustomConfiguration(config);
	app.showStatus(Msg.msg("SWLA.windowLayoutSaved"));
    }
    
    /**
     * Ignores order: the arrays must have the same length, and each pane of panes0 needs some
     * match in panes1. One pane of panes1 may serve as the match for several.
     */
    private static final boolean samePanes(
	Pane[] panes0, Pane[] panes1) {
	int n = panes0.length;
	if (n != panes1.length) {
	    return false;
	}
	
	for (int i = 0; i < n; ++i) {
	    Pane pane = panes0[i];
	    
	    boolean found = false;
	    for (int j = 0; j < n; ++j) {
		if (samePane(pane, panes1[j])) {
		    found = true;
		    break;
		}
	    }
	    
	    if (! found) {
		return false;
	    }
	}

	return true;
    }
    
    private static final boolean samePane(
	Pane pane0, Pane pane1) {
	Position position0 = pane0.position;
	if (position0 != pane1.position) {
	    return false;
	}
	
	// Size is compared only for side panes; two center panes match whatever their sizes.
	if (position0 != Position.CENTER && 
	    ! sameSize(pane0.size, pane1.size)) {
	    return false;
	}
	
	if (! ObjectUtil.equals(pane0.cssName, pane1.cssName)) {
	    return false;
	}
	
	return true;
    }
    
    /**
     * Sizes within 0.01 are treated as equal: 0.30 and 0.305 match, while 0.30 and 0.32 do not.
     */
    private static final boolean sameSize(double size0, double size1) {
	return Math.abs(size0 - size1) <= 0.01;
    }
}
