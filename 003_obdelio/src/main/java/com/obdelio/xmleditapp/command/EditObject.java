package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.Run;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.net.URL;

/**
 * Edits the object referenced by or contained in an element using a helper
 * application. After the helper application exits, the document is updated
 * if the object has been modified.
 */
public class EditObject extends ViewObject
{
    public EditObject()
    {
    }

    public boolean prepareCommand(Gadget target,
	String options, int column, int row)
    {
	if (!super.prepareCommand(target, options, column, row)) {
	    return false;
	}

	boolean yes = true;

	// For dataType 4 editability is checked on the parent element. Any other value not listed
	// leaves yes true.
	switch (dataType) {
        case 1:
	case 2:
	case 3:
	    yes = element.isEditable();
	    break;

	case 4:
	{
	    Element parent = element.getParentElement();
	    yes = (parent != null) && parent.isEditable();
	}
	break;
	}

	return yes;
    }

    protected boolean askUser(DocumentView view)
    {
	// Rechecked after the user answers, this time with an error message when editing is not
	// possible.
	boolean yes = super.askUser(view);

	if (yes) {
	    boolean canEdit = false;

	    switch (dataType) {
	    case 1:
	    case 2:
	    case 3:
		canEdit = element.isEditable();
		break;

	    case 4:
	    {
		Element parent = element.getParentElement();
		canEdit = (parent != null) && parent.isEditable();
	    }
	    break;
	    }

	    if (!canEdit) {
		Alert.showError(view.getPanel(), Msg.msg("EO.cannotEdit"));
		yes = false;
	    }
        }

	return yes;
    }

    protected int findHelperOptions()
    {
	return 8;
    }

    protected Object viewReferencedObject(String command, URL url,
	DocumentView view)
    {
	long timestamp = URLUtil.lastModified(url);

	Object answer = null;

	Run.Launcher launcher = new Run.Launcher();
	if (launcher.executeCommandLine(command, view.getPanel()) == null) {
	   answer = Command.EXECUTION_FAILED;
	}

	// The launcher returns null when the helper cannot be run.
	if (answer != Command.EXECUTION_FAILED) {
	    // An unknown timestamp always causes the view to be rebuilt.
	    long newTimestamp = (timestamp > 0) ? URLUtil.lastModified(url) : (timestamp + 1);

	    if (newTimestamp != timestamp) {
		view.rebuildView(element);
	    }
	}

	return answer;
    }

    protected Object viewExtractedObject(String command, File file, 
	DocumentView view)
    {
	long timestamp = file.lastModified();

	Object answer = null;

	Run.Launcher launcher = new Run.Launcher();
	if (launcher.executeCommandLine(command, view.getPanel()) == null) {
	   answer = Command.EXECUTION_FAILED;
	}

	if (answer != Command.EXECUTION_FAILED) {
	    // Only a changed modification time stores the file back into the document.
	    if (file.lastModified() != timestamp) {
		if (!setObject(file, view)) {
		    answer = Command.EXECUTION_FAILED;
		} else {
		    String title = Msg.msg("EO.editObject");
		    view.describeUndo(title);

		    // Rebuilds for dataType 1, or for element content (no attribute) when dataType is not
		    // 4.
		    if ((dataType == 1) ||
			(attributeName == null &&
			dataType != 4)) {
			view.rebuildView(element);
		    }
		}
	    }
	}

	// The extracted file is deleted on every path, including failure.
	deleteExtractedObject(file);
	return answer;
    }

    private boolean setObject(File file, DocumentView view)
    {
	URL url = FileUtil.fileToURL(file);

	switch (dataType) {
	case 1:
	{
	    ResourceDialog.Info info = new ResourceDialog.Info();
	    info.srcURL = url;

	    try {
		if (attributeName == null) {
		    // The reference is trimmed and resolved against the element's location. A missing
		    // attribute or a malformed URL makes setObject return false.
		    info.copyTo = element.getText().trim();
		} else {
		    info.copyTo = element.getAttribute(attributeName).trim();
		}
		info.dstURL = new URL(element.getLocation(), info.copyTo);
	    } catch (Exception e) {
		e.printStackTrace();
		return false;
	    }

	    return SetObject.setObjectReference(info, 
		    element, attributeName, view);
	}

	case 2:
	case 3:
	    return SetObject.setBinaryObject(url, 
		element, attributeName, dataType, false, view);

	default:
	    return SetObject.setXMLObject(url, element, view);
	}
    }
}
