package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.include.LoadDocument;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Sets an attribute or the text content of the selected element from an
 * external object.
 *
 * <p>Arguments:
 * <ul>
 * <li>0 - attribute name or "-" if content is specified.
 * </li>
 * <li>1 - resource type ("anyURI", "base64Binary", "hexBinary", "XML"
 *     or "-").
 * </li>
 * <li>2 - a "gzip" token if binary data must be gzipped prior to
 *     base64- or hex-encoding.
 * </li>
 * <li>3 - the URL of the resource object.
 * </li>
 * </ul>
 *
 * @see ExtractObject
 */
public final class SetObject extends RecordableCommand
{
	// Current selected element, attribute name and resource type
	// are cached.
	private Element element;
	private Name attributeName;
	private ResourceType resourceType;
	private boolean gzip;

	// If null then let user choose a file.
	private URL objectURL;

	public SetObject()
	{
	}

	// CommandPrepare    //////////////////////////////////////////////////

	/**
	 * Determines whether this command's execute method should actually do
	 * its job.
	 *
	 * @param view the view which has input focus.
	 * @param args the argument string associated with this command
	 * (null if none).
	 * @param queryIndex query index.
	 * @param queryCount query count.
	 * @return true if the {@link #execute execute} method should
	 * really do its job, false if the command should be a no-op.
	 *
	 * @see #execute
	 */
	public boolean prepare(DocumentView view, String args,
		int queryIndex, int queryCount)
	{
		// Every cached field is reset here, so a value parsed by an earlier invocation never
		// carries over into this one.
		attributeName = null;
		resourceType = ResourceType.UNSPECIFIED;
		gzip = false;
		objectURL = null;

		element = view.getSelectedElement(false /* implicitElement */);
		if (element == null)
			return false;

		if (args != null)
		{
			String[] tokens = StringUtil.splitArguments(args);
			String token;

			// Tokens are read from the last one backwards, so each case falls through to the
			// shorter forms. Four tokens set the URL, three add gzip, two add the resource type,
			// and one names only the attribute. Any other count makes the command a no-op.
			switch (tokens.length)
			{
			case 4:
				token = tokens[3];
				// An explicit "-" URL is rejected rather than meaning "ask the user". Leaving the
				// URL out by passing fewer tokens is what opens a chooser.
				if ("-".equals(token))
					return false;
				objectURL = URLUtil.urlOrFile(token);
				/*fall through*/
			case 3:
				token = tokens[2];
				if (!"-".equals(token))
				{
					if ("gzip".equals(token))
						gzip = true;
					else
						return false;
				}
				/*fall through*/
			case 2:
				token = tokens[1];
				if (!"-".equals(token))
				{
					if ("anyURI".equalsIgnoreCase(token))
						resourceType = ResourceType.ANY_URI;
					else if ("base64Binary".equalsIgnoreCase(token))
						resourceType = ResourceType.BASE64_BINARY;
					else if ("hexBinary".equalsIgnoreCase(token))
						resourceType = ResourceType.HEX_BINARY;
					else if ("XML".equalsIgnoreCase(token))
						resourceType = ResourceType.XML;
					else
						return false;
				}
				break;
			case 1:
				break;
			default:
				return false;
			}

			token = tokens[0];
			if (!"-".equals(token))
			{
				attributeName = Name.fromString(token);
				if (attributeName == null)
					return false;
			}
		}

		// An UNSPECIFIED type is replaced by the type implied by the attribute. If neither can be
		// used, prepare returns false and execute does nothing.
		resourceType = canSetObject(element, attributeName, resourceType);
		return (resourceType != ResourceType.UNSPECIFIED);
	}

	// CommandExecute    //////////////////////////////////////////////////

	/**
	 * Execute this command.
	 *
	 * @param view the view which has input focus.
	 * @param args the argument string associated with this command
	 * (null if none); not used.
	 * @param queryIndex query index.
	 * @param queryCount query count.
	 * @return null if command was successfully executed,
	 * {@link #EXECUTION_FAILED} if an error occurred while executing
	 * this command.
	 * @see #prepare
	 */
	protected Object doExecute(DocumentView view, String args,
		int queryIndex, int queryCount)
	{
		// prepare did everything. This is simply execution time.

		boolean set = setObject(objectURL, element,
			attributeName, resourceType, gzip, view);
		// The element is dropped so the command does not hold a node of the document. The other
		// fields are reset by the next prepare.
		element = null;

		return (set ? null : EXECUTION_FAILED);
	}

	// Public methods    //////////////////////////////////////////////////

	/**
	 * Can an attribute or the text content of an element be set from an
	 * external object?
	 *
	 * @param element an element.
	 * @param attributeName name of attribute which will be set by this
	 * method (null for the text content of <code>element</code>).
	 * @param requestedResourceType ResourceType.UNSPECIFIED for the
	 * resource type implied by <code>attributeName</code>.
	 * @return the resource type which may be set by this method (i.e.
	 * either <code>requestedResourceType</code> or the resource type
	 * implied by <code>attributeName</code>)
	 * or ResourceType.UNSPECIFIED if this method cannot be invoked.
	 */
	public static ResourceType canSetObject(Element element, Name attributeName,
		ResourceType requestedResourceType)
	{
		// An element without a base URL cannot be set, since relative references are resolved
		// against it.
		if (element.getBaseURL() == null) // Document may not exist at all!?!
			return ResourceType.UNSPECIFIED;

		if (requestedResourceType == ResourceType.UNSPECIFIED)
			requestedResourceType = FormUtil.getResourceType(element, attributeName);

		switch (requestedResourceType)
		{
		case ANY_URI:
		case HEX_BINARY:
		case BASE64_BINARY:
			return (element.isEditable() ?
				requestedResourceType : ResourceType.UNSPECIFIED);
		// XML is accepted only for text content and only when the parent is editable, because
		// setXMLObject replaces the whole element through its parent. A root element is therefore
		// always refused.
		case XML:
			if (attributeName == null)
			{
				Element parent = element.getParentElement();
				if (parent != null && parent.isEditable())
				{
					// setXMLObject's implementation more or less requires
					// that element is not root.
					return requestedResourceType;
				}
			}
			/*fall through*/
		default:
			return ResourceType.UNSPECIFIED;
		}
	}

	/**
	 * Set an attribute or the text content of an element from an external
	 * object.
	 *
	 * @param objectURL URL of external object (may be null).
	 * @param element an element. Element in which an attribute or the
	 * text content is set.
	 * @param attributeName name of the attribute which will be set by
	 * this method (null for the text content of <code>element</code>).
	 * @param resourceType ResourceType.ANY_URI,
	 * ResourceType.HEX_BINARY, ResourceType.BASE64_BINARY or
	 * ResourceType.XML.
	 * @param toGzip true to gzip <code>objectURL</code> before
	 * base64- or hex-encoding it (i.e. only meaningful for
	 * resourceType = ResourceType.HEX_BINARY or
	 * ResourceType.BASE64_BINARY); otherwise false.
	 * @param view the view which has input focus.
	 * @return true if this operation succeeded; otherwise false.
	 */
	public static boolean setObject(URL objectURL, Element element, Name attributeName,
		ResourceType resourceType, boolean toGzip, DocumentView view)
	{
		boolean set = doSetObject(objectURL, element,
			attributeName, resourceType, toGzip, view);

		if (set)
		{
			view.describeUndo(Msg.msg("SO.setObject"));

			// Only replacing character data needs a rebuild. The XML case swaps in a new element
			// and selects it itself.
			if (attributeName == null &&
				resourceType != ResourceType.XML)
			{
				// A character data node has been set/unset.
				view.rebuildView(element);
			}
		}

		return set;
	}

	private static boolean doSetObject(URL objectURL, Element element,
		Name attributeName, ResourceType resourceType, boolean toGzip,
		DocumentView view)
	{
		switch (resourceType)
		{
		case ANY_URI:
		{
			ResourceDialog.Info info = new ResourceDialog.Info();

			URL baseURL = element.getBaseURL();
			boolean forAttribute = (attributeName != null);

			String title = (forAttribute ?
				attributeName.format(true, element) :
				element.getName().format(false, element));

			String value = null;

			if (objectURL == null)
			{
				// Try to deduce an objectURL. If it cannot be
				// deduced, leave stuff as is.

				if (forAttribute)
					value = element.getAttribute(attributeName);
				else
					value = element.getText();

				// A null, empty or blank value becomes "???" before it is resolved. This keeps the
				// source URL from resolving to the document's own base URL.
				if (value== null || (value = value.trim()).length() == 0)
					value = "???";

				try
				{
					// A malformed value leaves objectURL null, so the dialog opens with no source
					// and referenceAs stays unset.
					objectURL = new URL(baseURL, value);
				}
				catch (MalformedURLException e)
				{
				}

				// The dialog is told the existing value is already a reference. setObjectReference
				// then stores that value as is and copies nothing.
				if (objectURL != null)
					info.referenceAs = value;
			}

			info.srcURL = objectURL;

			// A null result leaves the element unchanged, and the method returns false.
			info = new ResourceDialog(view.getPanel()).getInfo(
				info, baseURL, forAttribute, title);

			if (info != null)
				return setObjectReference(info, element, attributeName, view);

			break;
		}

		case HEX_BINARY:
		case BASE64_BINARY:
			// With no URL given, the user picks a file. Cancelling makes the method return false.
			if (objectURL == null)
				objectURL = chooseObject(element, view);

			if (objectURL != null)
			{
				return setBinaryObject(objectURL, element,
					attributeName, resourceType, toGzip, view);
			}
			break;

		case XML:
			if (objectURL == null)
				objectURL = chooseObject(element, view);

			if (objectURL != null)
				return setXMLObject(objectURL, element, view);

			break;

		default:
			// Never appens.
		}

		return false;
	}

	private static URL chooseObject(Element element, DocumentView view)
	{
		URL urlHint = null;
		URL sourceURL = (element.getDocument() == null ? null :
			element.getDocument().getSourceURL());

		if (sourceURL != null)
		{
			// The last choice is remembered per document, keyed by its source URL, and defaults to
			// that URL. Documents without a source URL get no hint, and nothing is stored for
			// them.
			urlHint = Preferences.getPreferences().getURLEntry(
				"lastSelectedURLForDocument", sourceURL, sourceURL);
		}

		URL objectURL = ChooseURL.chooseOpenFileURL(
			view.getPanel(), urlHint, null);

		if (objectURL == null)
			return null;

		if (sourceURL != null)
		{
			Preferences.getPreferences().putURLEntry(
				"lastSelectedURLForDocument", sourceURL, objectURL, 10);
		}

		return objectURL;
	}

	/**
	 * Set an attribute or the text content of an element from an external
	 * object referenced by a URL.
	 * This method may copy <code>srcURL</code> to <code>dstURL</code>.
	 *
	 * @param info ResourceDialog.Info object.
	 * @param element an element. Element in which an attribute or the
	 * text content is set.
	 * @param attributeName name of the attribute which will be set by
	 * this method (null for the text content of <code>element</code>).
	 * @param view the view which has input focus.
	 * @return true if this operation succeeded; otherwise false.
	 */
	public static boolean setObjectReference(ResourceDialog.Info info,
		Element element, Name attributeName, DocumentView view)
	{
		// Only when no reference is kept as is is the source copied to the destination, and the
		// copy's name is stored instead.
		if (info.referenceAs != null)
			return setObjectValue(info.referenceAs, element, attributeName, view);

		// Overwriting an existing destination needs the user's confirmation. Declining aborts
		// before anything is copied.
		if (URLUtil.exists(info.dstURL))
		{
			String message = Msg.msg(
				"SO.overwriteFile", URLUtil.toLabel(info.dstURL));

			if (!Alert.confirm(view.getPanel(), message))
				return false;
		}

		if (!copy(info.srcURL, info.dstURL, view))
			return false;

		return setObjectValue(info.copyTo, element, attributeName, view);
	}

	private static boolean copy(URL srcURL, URL dstURL, DocumentView view)
	{
		FileTransfer ft = new FileTransfer(
			srcURL, dstURL, null, 0 /* readLength */, FileTransfer.Label.UPLOAD);

		Container parent = view.getPanel();
		String errorMessage = ft.execute(
			parent, 1000 /* delay */, FileTransfer.LOG_NAME);

		if (errorMessage != null)
		{
			Alert.showError(parent, errorMessage);
			return false;
		}

		return true;
	}

	private static boolean setObjectValue(String value,
		Element element, Name attributeName, DocumentView view)
	{
		ElementEditor editor = view.getElementEditor();
		editor.setEditedElement(element);

		if (attributeName != null)
		{
			if (editor.canPutAttribute(attributeName, value))
			{
				editor.putAttribute(attributeName, value);
				return true;
			}
		}
		else
		{
			if (editor.canSetText(value))
			{
				editor.setText(value);
				return true;
			}
		}

		// This is reached only when the editor refuses the attribute or text value.
		Alert.showError(view.getPanel(), Msg.msg("SO.operationNotAllowed"));
		return false;
	}

	/**
	 * Set an attribute or the text content of an element from an
	 * external binary object.
	 *
	 * @param objectURL URL of external object.
	 * @param element an element. Element in which an attribute or the
	 * text content is set.
	 * @param attributeName name of the attribute which will be set by
	 * this method (null for the text content of <code>element</code>).
	 * @param resourceType ResourceType.HEX_BINARY or
	 * ResourceType.BASE64_BINARY.
	 * @param toGzip true to gzip <code>objectURL</code> before
	 * base64- or hex-encoding it; otherwise false.
	 * @param view the view which has input focus.
	 * @return true if this operation succeeded; otherwise false.
	 */
	public static boolean setBinaryObject(URL objectURL,
		Element element, Name attributeName,
		ResourceType resourceType, boolean toGzip, DocumentView view)
	{
		String message;

		if (toGzip)
		{
			message = Msg.msg("SO.encodingGzippedFile",
				URLUtil.toShortLabel(objectURL, 40));
		}
		else
		{
			message = Msg.msg("SO.encodingFile",
				URLUtil.toShortLabel(objectURL, 40));
		}

		ShowStatus.showStatus(message);

		String value = encodeBinaryObject(
			objectURL, resourceType, toGzip, view);
		// The status line is cleared whether or not encoding succeeded. A load failure has already
		// been reported in an alert.
		ShowStatus.showStatus("");

		if (value == null)
			return false;

		return setObjectValue(value, element, attributeName, view);
	}

	private static String encodeBinaryObject(URL objectURL,
		ResourceType resourceType, boolean toGzip, DocumentView view)
	{
		byte[] data;

		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStream sink = os;

			// When gzip is requested, the bytes are compressed before being encoded, and the
			// encoded text is what gets stored.
			if (toGzip)
				sink = new GZIPOutputStream(sink);

			FileUtil.copyBytes(objectURL.openStream(), sink);
			data = os.toByteArray();
		}
		catch (IOException e)
		{
			Alert.showError(view.getPanel(), Msg.msg(
				"SO.cannotLoadFile",
				URLUtil.toLabel(objectURL), ThrowableUtil.reason(e)));
			return null;
		}

		// Every type other than BASE64_BINARY is hex-encoded here.
		if (resourceType == ResourceType.BASE64_BINARY)
			return Base64.encode(data);
		else
			return Base16.encode(data);
	}

	/**
	 * Set an element from an external XML document.
	 * <p>
	 * Note that this method replaces <code>element</code> by a new
	 * element.
	 *
	 * @param objectURL URL of external object.
	 * @param element element to set (which is not root!).
	 * @param view the view which has input focus.
	 * @return true if this operation succeeded; otherwise false.
	 * The newly set element is selected.
	 */
	public static boolean setXMLObject(URL objectURL,
		Element element, DocumentView view)
	{
		Element newElement = null;

		ShowStatus.showStatus(
			Msg.msg("SO.loadingFile", URLUtil.toShortLabel(objectURL, 40)));

		Container parent = view.getPanel();

		Document newDoc = LoadDocument.load(
			objectURL, 1, null /* onMessage */, parent);

		if (newDoc != null)
		{
			// The root is detached from the freshly loaded document so it can be inserted into
			// this one.
			newElement = newDoc.getRootElement();
			newDoc.removeChild(newElement);
		}

		ShowStatus.showStatus("");

		if (newElement == null)
			return false;

		ElementEditor editor = view.getElementEditor();
		// For canPaste.
		editor.setEditedElement(element.getParentElement());

		Node[] nodes = new Node[] { newElement };

		// The element is passed as both ends of the range, so exactly that one node is replaced by
		// newElement.
		if (editor.canPaste(element, element, nodes))
		{
			editor.paste(element, element, nodes);

			// The old element is no longer in the tree, so the replacement is selected in its
			// place.
			view.selectNode(newElement);

			return true;
		}
		else
		{
			Alert.showError(parent, Msg.msg("SO.operationNotAllowed"));
			return false;
		}
	}
}
