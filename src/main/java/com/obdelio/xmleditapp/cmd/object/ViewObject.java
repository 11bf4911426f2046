/*
 * Views an object held in or referenced by the selected element with a helper application. prepare
 * caches the element, an optional attribute name and a resource type, so it must run before
 * doExecute. doExecute picks a helper command by URI extension, by the leading decoded bytes of
 * binary data, or by the element's XML name. A referenced URI is passed to the helper directly
 * when possible. Otherwise the object is extracted to a file through ExtractObject, the helper
 * runs on that file, and the file is deleted. Protected hooks let subclasses change the lookup
 * options and how the helper is launched.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Views an object contained in or referenced by the selected element
 * using a helper application.
 *
 * <p>Arguments, optionally prefixed by "[implicitElement]":
 * <ul>
 * <li>0 - attribute name or "-" if content is specified.
 * </li>
 * <li>1 - resource type (one of "anyURI", "base64Binary", "hexBinary",
 *     "XML").
 * </li>
 * </ul>
 *
 * @see ExtractObject
 * @see SetObject
 */
public class ViewObject extends RecordableCommand
{
	// Current selected element, attribute name and resource type
	// are cached.
	protected Element element;
	/**
	 * Null means the element's text content is the object.
	 */
	protected Name attributeName;
	/**
	 * Left UNSPECIFIED only when prepare got no arguments; doExecute then asks the user.
	 */
	protected ResourceType resourceType;

	public ViewObject()
	{
	}

	// CommandPrepare    //////////////////////////////////////////////////

	public boolean prepare(DocumentView view, String args,
		int x, int y)
	{
		attributeName = null;
		resourceType = ResourceType.UNSPECIFIED;

		boolean implicitElement = false;

		if (args != null)
		{
			if (args.startsWith("[implicitElement]"))
			{
				implicitElement = true;
				// "[implicitElement]" is 17 characters, so "[implicitElement] src anyURI" becomes
				// "src anyURI".
				args = args.substring(17).trim();

				if (args.length() == 0)
					args = null;
			}
		}

		// A missing element or base URL makes the command a no-op and clears the cached element.
		element = view.getSelectedElement(implicitElement);
		if (element == null || element.getBaseURL() == null)
		{
			// Document may not exist at all!?!

			element = null;
			return false;
		}

		if (args != null)
		{
			String[] tokens = StringUtil.splitArguments(args);
			String token;

			// Only one or two tokens are accepted; a second token must name one of the four types,
			// ignoring case.
			switch (tokens.length)
			{
			case 2:
				token = tokens[1];
				if ("base64Binary".equalsIgnoreCase(token))
					resourceType = ResourceType.BASE64_BINARY;
				else if ("hexBinary".equalsIgnoreCase(token))
					resourceType = ResourceType.HEX_BINARY;
				else if ("XML".equalsIgnoreCase(token))
					resourceType = ResourceType.XML;
				else if ("anyURI".equalsIgnoreCase(token))
					resourceType = ResourceType.ANY_URI;
				else
					return false;
				/*fall through*/
			case 1:
				break;
			default:
				return false;
			}

			token = tokens[0];
			if (!"-".equals(token))
			{
				attributeName = Name.fromString(token);
				// An attribute cannot hold an XML object, so "src XML" is rejected.
				if (attributeName == null || resourceType == ResourceType.XML)
					return false;
			}

			// With a single token, the type comes from FormUtil; if none is implied, the command
			// is a no-op.
			if (resourceType == ResourceType.UNSPECIFIED)
			{
				resourceType = FormUtil.getResourceType(
					element, attributeName);
			}

			return (resourceType != ResourceType.UNSPECIFIED);
		}

		return true;
	}

	// CommandExecute    //////////////////////////////////////////////////

	protected Object doExecute(DocumentView view, String args,
		int x, int y)
	{
		// prepare did everything. This is simply execution time.

		Name name = null;
		URL url = null;
		String command = null;

		// Reached only when prepare had no arguments; chooseObject fills attributeName and
		// resourceType.
		if (resourceType == ResourceType.UNSPECIFIED)
		{
			if (!chooseObject(view))
				return EXECUTION_FAILED;
		}

		Container parent = view.getPanel();

		switch (resourceType)
		{
		case ANY_URI:
		case BASE64_BINARY:
		case HEX_BINARY:
		{
			String value = null;

			if (attributeName != null)
				value = element.getAttribute(attributeName);
			else
				value = element.getText();

			// "???" counts as no content, the same as a blank value.
			if (value == null || (value = value.trim()).length() == 0 ||
				"???".equals(value))
			{
				// An empty URI is absolutely an error.

				Alert.showError(parent, Msg.msg("VO.noContent"));
				return EXECUTION_FAILED;
			}
			else
			{
				switch (resourceType)
				{
				case ANY_URI:
					try
					{
						// A relative value is resolved against the element's base URL; a parse
						// failure leaves url null and is reported just below.
						url = URLUtil.createURL(element.getBaseURL(), value);
					}
					catch (MalformedURLException e) 
					{
					}

					if (url == null)
					{
						Alert.showError(parent, Msg.msg("VO.cannotParseURL", value));
						return EXECUTION_FAILED;
					}

					command = HelperApplications.findByURIExtension(
						url.toExternalForm(), findHelperOptions(), parent);
					break;

				case BASE64_BINARY:
				{
					// The decoded leading bytes serve only to match a magic string when finding a
					// helper; null means the text could not be decoded.
					byte[] data = firstBytes64(value);
					if (data == null)
					{
						Alert.showError(parent, Msg.msg("VO.cannotDecodeBinary"));
						return EXECUTION_FAILED;
					}

					command = HelperApplications.findByMagicString(
						data, findHelperOptions(), parent);
					break;
				}

				case HEX_BINARY:
				{
					byte[] data = firstBytes16(value);
					if (data == null)
					{
						Alert.showError(parent, Msg.msg("VO.cannotDecodeBinary"));
						return EXECUTION_FAILED;
					}

					command = HelperApplications.findByMagicString(
						data, findHelperOptions(), parent);
					break;
				}

				default:
					// Never appens.
				}
			}

			break;
		}

		case XML:
		{
			name = element.getName();

			// For XML, the helper is found from the element's namespace URI and local name,
			// without reading its content.
			command = HelperApplications.findByXMLName(
				name.namespace.uri, name.localPart, findHelperOptions(), parent);
			break;
		}

		default:
			// Never appens.
		}

		// A null command means no helper was found, and the view fails.
		if (command == null)
			return EXECUTION_FAILED;

		// A %F command works only when the URL maps to a local file; otherwise commandLine stays
		// null and the object is extracted instead.
		if (resourceType == ResourceType.ANY_URI)
		{
			String commandLine = null;

			if (command.indexOf("%F") >= 0)
			{
				File file = URLUtil.urlToFile(url);
				if (file != null)
				{
					commandLine = StringUtil.replaceAll(
						command, "%F", file.getPath());
				}
			}
			else
			{
				commandLine = StringUtil.replaceAll(
					command, "%U", url.toExternalForm());
			}

			if (commandLine != null)
				return viewReferencedObject(commandLine, url, view);
		}

		// else: extract the object to a file and view that file.

		String path = null;
		// Extraction path example: for document /d/book.xml and an element identity hash of 12345
		// (base 36 "9ix"), the path is /d/__EXTRACT_9ix__ plus the setExtension result for
		// "book.xml" plus ".%X". Without a document file, "%T" is passed instead.
		File documentFile = URLUtil.urlToFile(element.getBaseURL());

		if (documentFile == null)
		{
			// The document is not stored in a file.

			path = "%T";
		}
		else
		{
			StringBuilder sb = new StringBuilder(
					documentFile.getParent());

			sb.append(File.separatorChar);
			sb.append("__EXTRACT_");
			sb.append(Integer.toString(System.identityHashCode(element), 36));
			if (attributeName != null)
				sb.append('_').append(Integer.toString(System.identityHashCode(attributeName), 36));
			sb.append("__");

			sb.append(FileUtil.setExtension(documentFile.getName(), null));

			sb.append(".%X");
			path = sb.toString();
		}

		String[] paths = new String[] { path };

		// paths is passed as an array, and paths[0] is read back afterwards as the extracted
		// file's path.
		String errorMessage = ExtractObject.extractObject(element, attributeName, resourceType, paths);
		if (errorMessage != null)
		{
			Alert.showError(view.getPanel(), errorMessage);
			return EXECUTION_FAILED;
		}

		File file = new File(paths[0]);
		String commandLine = null;

		// %F takes the plain path, and %U takes the file URL.
		if (command.indexOf("%F") >= 0)
			commandLine = StringUtil.replaceAll(command, "%F", paths[0]);
		else
		{
			commandLine = StringUtil.replaceAll(
				command, "%U", FileUtil.fileToURL(file).toExternalForm());
		}

		return viewExtractedObject(commandLine, file, view);
	}

	/**
	 * Lists the element's candidate objects through ObjectChoice; a cancelled choice returns
	 * false, which doExecute reports as a failure.
	 */
	protected boolean chooseObject(DocumentView view)
	{
		ObjectChoice oc = ObjectChoice.choose(
			view, ObjectChoice.list(view, element));
		if (oc == null)
			return false;

		attributeName = oc.attributeName;
		resourceType  = oc.resourceType;

		return true;
	}

	protected static final byte[] firstBytes64(String value)
	{
		return Base64.decode(value, 16);
	}

	protected static final byte[] firstBytes16(String value)
	{
		return Base16.decode(value, 16);
	}

	/**
	 * Combines three HelperApplications flags, and every lookup in doExecute uses them.
	 */
	protected int findHelperOptions()
	{
		// Options passed to the HelperApplications lookups.
		return HelperApplications.OPTION_CONSIDER_DEFAULT_VIEWER |
			HelperApplications.OPTION_RECOMMEND_DEFAULT_VIEWER |
			HelperApplications.OPTION_SUGGEST_TEXT_EDITOR;
	}

	protected Object viewReferencedObject(String commandLine,
		URL url, DocumentView view)
	{
		boolean ok = HelperApplications.doInvokeCommand(
			commandLine, view.getPanel());

		return (ok ? null : EXECUTION_FAILED);
	}

	protected Object viewExtractedObject(String commandLine,
		File file, DocumentView view)
	{
		// A null result from executeCommandLine is treated as a failure; the extracted file is
		// deleted in both outcomes.
		Object ref = null;

		if (new Run.Launcher().executeCommandLine(
			commandLine, view.getPanel()) == null)
		{
			ref = EXECUTION_FAILED;
		}

		// To avoid leaking files.
		file.delete();

		return ref;
	}
}
