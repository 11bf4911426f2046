package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.URLUtil;

import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JButton;

// Implements the rollover ToolTip in the "Edit Inclusion" 
// tool button.
// 
public class EditInclusionButton extends JButton
{
    public EditInclusionButton(Action action)
    {
        super(action);

	// The action passed in must be an EditInclusionAction, or this cast throws.
	editionInclusionAction = (EditInclusionAction) action;

	// The plain description is the tooltip while no inclusion is under the editing context.
	disabledToolTip = (String) action.getValue(Action.SHORT_DESCRIPTION);

	if (disabledToolTip != null) {
	    // A trailing key binding such as "[Ctrl+I]" is kept at the end
	    // of the enabled tooltip.

	    int index = disabledToolTip.lastIndexOf(" [");
	    if (index < 0) {
		// Not found.

		enabledToolTipStart = disabledToolTip;
		enabledToolTipEnd = "";
	    } else {
		enabledToolTipStart = disabledToolTip.substring(0, index);
		// index + 1 skips the space, so "Edit [Ctrl+I]" splits into "Edit" and "[Ctrl+I]".
		enabledToolTipEnd = disabledToolTip.substring(index + 1);
	    }
	}
    }

    public String getToolTipText(MouseEvent event)
    {
	String toolTip;

	if (disabledToolTip != null) {
	    // The URL is cached by the action's updateEnabled; this does not search the document
	    // again.
	    URL url = editionInclusionAction.getInclusionURL();

	    if (url != null) {
		// OK: we have an included URL beneath the editing context.

		StringBuffer buffer = new StringBuffer();

		buffer.append(enabledToolTipStart);
		buffer.append(" \"");
		// The URL label is shortened, with 40 as the length limit.
		buffer.append(URLUtil.toShortLabel(url, 40));
		buffer.append("\" ");
		buffer.append(enabledToolTipEnd);

		toolTip = buffer.toString();
	    } else {
		toolTip = disabledToolTip;
	    }
	} else {
	    toolTip = null;
	}

	return toolTip;
    }

    private EditInclusionAction editionInclusionAction;
    private String disabledToolTip;

    // enabledToolTipEnd is either empty or starts with "[".
    private String enabledToolTipStart;
    private String enabledToolTipEnd;
}
