/*
 * Saves the split-pane arrangement of the active document's editors into the document's
 * configuration. exec walks each editor showing that document, maps its place in the parent
 * MultiSplitPane to a Position and records its style sheet and size as a Pane. Nothing is saved
 * unless some pane sits in the center. A layout of one pane that uses the document's first style
 * sheet, or no style sheet on either side, removes the custom "windowLayout" entry instead of
 * storing a new one.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Pane;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Position;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public class SaveWindowLayoutAction extends CustomizeConfigAction
{
    protected boolean init()
    {
 	    // Returns the user's answer to the confirmation prompt.
 	    return Alert.confirm(app.getHostComponent(),
            Msg.msg("SWLA.confirmSaveWindowLayout"));
    }

    protected void exec()
    {
        Editor editor = app.checkActiveEditor();
       
        if (editor == null)
            return;

        // Room for five panes, one per position; olp counts the filled slots.
        Pane[] olps = new Pane[5];
        int olp = 0;
        boolean rwp = false; // Set when a pane occupies the center position.

        OpenedDocument doc = editor.getOpenedDocument();
        Editor[] editors = app.getEditors(doc);
 
        // Every editor of the document is looked up in the constraints of this one parent.
        MultiSplitPane parent = (MultiSplitPane) editor.getParent();

        for (Editor ed : editors) {
            MultiSplitPane.Constraints constraints = parent.getConstraints(ed);

            Position position;

            switch (constraints.position) {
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
            // Any other constraint position, including center, becomes CENTER.
            default:
                position = Position.CENTER;
                rwp = true;
                break;
            }

            StyleSheetInfo ssi = ed.getStyleSheetInfo();
            String ssLabel = (ssi == null)? null : ssi.getLabel();

            Pane pane = new Pane(position, ssLabel, constraints.size);
            pane.setStyleSheetInfo(ssi);

            olps[olp++] = pane;
        }

        // Without a center pane the configuration is left unchanged.
        if(!rwp)
            return;

        // With two editors, the five slots are cut down to an array of length 2.
        olps = ArrayUtil.trimToSize(olps, olp);

        WindowLayoutInfo wliToUse = new WindowLayoutInfo(olps);

        ////////////////////////////////////////////////////////////
     
        StyleSheetInfo[] docSses = doc.getStyleSheetInfo();
        // An empty array is treated like null, so the test below only tells "no style sheets" from
        // "has some".
        if(docSses != null && docSses.length == 0)
            docSses = null;
     
        boolean useInitial = false;

        if(olps.length == 1) {
            StyleSheetInfo ssi = olps[0].getStyleSheetInfo();

            // Identity comparison: the single pane must hold the very same StyleSheetInfo object
            // as the document's first one. A lone pane with no style sheet in a document with none
            // also matches.
            useInitial = ((docSses == null && ssi == null) ||
                          (docSses != null && ssi == docSses[0]));
        }
     
        Configuration config = doc.getConfiguration();
        if(config == null)
            return;
     
        if(useInitial) // Remove any custom WindowLayoutInfo
            config.remove("windowLayout");
        else // Add a new custom WindowLayoutInfo
            config.replace(wliToUse);

        // Saving a layout switches off the "showBothViews" preference.
        app.getPreferences().putBoolean("showBothViews", false);

        app.storeCustomizedConfiguration(config);
    }
}
