/*
 * Lets a helper application edit, rather than view, the object an element references or contains,
 * then writes the changes back. prepare and chooseObject accept only an editable target: the
 * element for URI and binary resources, its parent element for XML. For a referenced object, a
 * change in last-modified time makes the element's view rebuild. An extracted temporary file that
 * changed is stored back through SetObject and given an undo title. The temporary file is deleted
 * whether or not anything succeeded.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmledit.form.ResourceType;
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

    public boolean prepare(DocumentView view,
	String options, int x, int y)
    {
	if (!super.prepare(view, options, x, y)) {
	    return false;
	}

	boolean yes = true;

	// For XML editability is checked on the parent element. Any other value not listed
	// leaves yes true.
	switch (resourceType) {
        case ANY_URI:
	case BASE64_BINARY:
	case HEX_BINARY:
	    yes = element.isEditable();
	    break;

	case XML:
	{
	    Element parent = element.getParentElement();
	    yes = (parent != null) && parent.isEditable();
	}
	break;
	}

	return yes;
    }

    protected boolean chooseObject(DocumentView view)
    {
	boolean yes = super.chooseObject(view);

	if (yes) {
	    boolean canEdit = false;

	    switch (resourceType) {
	    case ANY_URI:
	    case BASE64_BINARY:
	    case HEX_BINARY:
		canEdit = element.isEditable();
		break;

	    case XML:
	    {
		Element parent = element.getParentElement();
		canEdit = (parent != null) && parent.isEditable();
	    }
	    break;
	    }

	    // Shows an error and rejects the choice when the target is not editable.
	    if (!canEdit) {
		Alert.showError(view.getPanel(), Msg.msg("EO.cannotEdit"));
		yes = false;
	    }
        }

	return yes;
    }

    protected int findHelperOptions()
    {
	// Asks the helper lookup to suggest a text editor.
	return HelperApplications.OPTION_SUGGEST_TEXT_EDITOR;
    }

    protected Object viewReferencedObject(String command, URL url,
	DocumentView view)
    {
	// Read before launching so that a change made by the helper can be detected afterwards.
	long timestamp = URLUtil.lastModified(url);

	Object answer = null;

	Run.Launcher launcher = new Run.Launcher();
	// A null result from the launcher means failure, and then the view is left alone.
	if (launcher.executeCommandLine(command, view.getPanel()) == null) {
	   answer = EXECUTION_FAILED;
	}

	if (answer != EXECUTION_FAILED) {
	    // An unknown timestamp always causes the view to be rebuilt.
	    long newTimestamp = (timestamp > 0) ? URLUtil.lastModified(url) : (timestamp + 1);

	    // Example: a timestamp of 0 gives newTimestamp 1, which differs, so the view is rebuilt.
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
	   answer = EXECUTION_FAILED;
	}

	if (answer != EXECUTION_FAILED) {
	    // Only a file that changed is written back into the document.
	    if (file.lastModified() != timestamp) {
		if (!setObject(file, view)) {
		    answer = EXECUTION_FAILED;
		} else {
		    String title = Msg.msg("EO.editObject");
		    view.describeUndo(title);

		    // Rebuilds for anyURI, or for element content (no attribute) when the resource is not
		    // XML.
		    if ((resourceType == ResourceType.ANY_URI) ||
			(attributeName == null &&
			resourceType != ResourceType.XML)) {
			view.rebuildView(element);
		    }
		}
	    }
	}

	// Runs on every path, including launch failure and a failed write-back.
	file.delete();
	return answer;
    }

    private boolean setObject(File file, DocumentView view)
    {
	URL url = FileUtil.fileToURL(file);

	switch (resourceType) {
	case ANY_URI:
	{
	    // The copy target is the reference as written in the element text or attribute, trimmed
	    // and resolved against the element's base URL; any exception here prints its trace and
	    // reports failure.
	    ResourceDialog.Info info = new ResourceDialog.Info();
	    info.srcURL = url;

	    try {
		if (attributeName == null) {
		    info.copyTo = element.getText().trim();
		} else {
		    info.copyTo = element.getAttribute(attributeName).trim();
		}
		info.dstURL = new URL(element.getBaseURL(), info.copyTo);
	    } catch (Exception e) {
		e.printStackTrace();
		return false;
	    }

	    return SetObject.setObjectReference(info, 
		    element, attributeName, view);
	}

	case BASE64_BINARY:
	case HEX_BINARY:
	    return SetObject.setBinaryObject(url, 
		element, attributeName, resourceType, false, view);

	// XML, and any type not listed above, goes through setXMLObject.
	default:
	    return SetObject.setXMLObject(url, element, view);
	}
    }
}
