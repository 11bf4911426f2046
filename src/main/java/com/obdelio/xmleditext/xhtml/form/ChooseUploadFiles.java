/*
 * Implements the editor command for an XHTML file input: it is enabled for an editable selected
 * element and opens a Swing file chooser. The chooser's title, single or multiple selection and
 * file filter follow the element's multiple and accept attributes. The chosen files are stored on
 * the element under FILES_PROP, and all views of the element are rebuilt. The static label methods
 * read that property back through getUploadFiles, so they show chosen files only after
 * executeCommand has run for that element. Each new chooser starts in the directory of the last
 * chosen file.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;

// Lets the user choose the file(s) to be uploaded by <input type="file">
// and <input type="file" multiple>.
public final class ChooseUploadFiles implements Command {
	/**
	 * Element property key under which executeCommand stores the chosen File array; getUploadFiles
	 * reads it back with a cast to File[].
	 */
	public static final Name FILES_PROP =
	Name.get(Namespace.XHTML, "files");
	////////////////////////////////////////////////////////////////////////
	// Command
	////////////////////////////////////////////////////////////////////////

	public boolean prepareCommand(Gadget gadget, String parameter,
		int x, int y) {
		// Assumes the gadget is a DocumentView; the command is offered only when an element is
		// selected and that element is editable.
		DocumentView documentView = (DocumentView) gadget;
		Element element = documentView.getSelectedElement(false);
		return (element != null && element.isEditable());
	}
	
	/**
	 * Returns null on success, and EXECUTION_FAILED when no element is selected, the dialog is
	 * cancelled or closed, or no file comes back.
	 */
	public Object executeCommand(Gadget gadget, String parameter,
		int x, int y) {
		DocumentView documentView = (DocumentView) gadget;
		Element element = documentView.getSelectedElement(false);
		if (element == null) {
			return EXECUTION_FAILED;
		}
		
		// A null lastDir, as on the first run, makes JFileChooser start in the user's default
		// directory.
		JFileChooser fc = new JFileChooser(lastDir);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		boolean multiple = element.hasAttribute(MULTIPLE_ATTR);
		String titleKey = (multiple ? "CUF.chooseFiles" : "CUF.chooseFile");
		fc.setDialogTitle(Msg.msg(titleKey));
		fc.setMultiSelectionEnabled(multiple);
		fc.setAcceptAllFileFilterUsed(true);
		// The accept-all filter is selected first, so it stays active whenever addFileFilter finds
		// nothing it can map to extensions.
		fc.setFileFilter(fc.getAcceptAllFileFilter());

		String accept = element.getAttribute(ACCEPT_ATTR);
		if (accept != null) {
			// E.g. "audio/*,video/*" or ".png,.gif".
			addFileFilter(accept, fc);
		}

		Component parent = documentView.getPanel();
		int ret = fc.showOpenDialog(DialogUtil.getDialogAnchor(parent));
		if (ret != JFileChooser.APPROVE_OPTION) {
			return EXECUTION_FAILED;
		}

		File[] files = null;
		if (multiple) {
			files = fc.getSelectedFiles(); 
		} else {
			File file = fc.getSelectedFile();
			if (file != null) {
				files = new File[] { file };
			}
		}

		if (files == null || files.length == 0) {
			return EXECUTION_FAILED;
		}
		
		// Only the first file's parent is remembered as the next start directory.
		lastDir = files[0].getParentFile();
		
		// A new selection replaces any array stored earlier on the element; the array is never
		// empty here because of the check above.
		element.putProperty(FILES_PROP, files);
		
		// Refresh the view in order to show the new file label.
		DocumentView.rebuildAllViews(element);

		return null;
	}
	
	private static final Name MULTIPLE_ATTR = Name.get("multiple");
	private static final Name ACCEPT_ATTR = Name.get("accept");
	private static final String[] AUDIO_EXTENSIONS =
	new String[] { "wav", "mp3", "ogg", "oga" };
	private static final String[] VIDEO_EXTENSIONS =
	new String[] { "ogg", "ogv", "mp4", "m4v", "webm" };
	private static final String[] IMAGE_EXTENSIONS =
	new String[] { "png", "jpg", "jpeg", "gif", "tif", "tiff", "bmp", "svg" };
	
	// Specific to this "command instance".
	private File lastDir;

	private static void addFileFilter(String accept, JFileChooser fc) {
		List<String> extensions = new ArrayList<String>();
		List<String> descriptions = new ArrayList<String>();

		String[] items = StringUtil.split(accept, ',');
		for (String item : items) {
			item = item.trim();
			if (item.length() == 0) {
				continue;
			}
			item = item.toLowerCase();

			if (item.startsWith(".") && item.length() > 1) {
				String description = '\"' + item + '\"';
				if (!descriptions.contains(description)) {
					extensions.add(item.substring(1));
					descriptions.add(description);
				}
			} else if ("audio/*".equals(item)) {
				String description = Msg.msg("CUF.audio");
				if (!descriptions.contains(description)) {
					Collections.addAll(extensions, AUDIO_EXTENSIONS);
					descriptions.add(description);
				}
			} else if ("video/*".equals(item)) {
				String description = Msg.msg("CUF.video");
				if (!descriptions.contains(description)) {
					Collections.addAll(extensions, VIDEO_EXTENSIONS);
					descriptions.add(description);
				}
			} else if ("image/*".equals(item)) {
				String description = Msg.msg("CUF.image");
				if (!descriptions.contains(description)) {
					Collections.addAll(extensions, IMAGE_EXTENSIONS);
					descriptions.add(description);
				}
			}
		}

		// When nothing is recognised, no filter is added and the accept-all filter chosen by
		// executeCommand stays selected.
		if (extensions.size() == 0) {
			return;
		}

		FilterByExtension filter = new FilterByExtension(
			extensions.toArray(StringUtil.EMPTY_LIST));

		// The filter keeps every extension, but its description names at most three entries. With
		// ".a,.b,.c,.d" the fourth description is removed and an ellipsis appended before joining
		// with commas.
		int n = descriptions.size();
		if (n > 3) {
			while (n > 3) {
				--n;
				descriptions.remove(n);
			}
			descriptions.add("\u2026");
		}

		String description = StringUtil.join(',', descriptions.toArray(StringUtil.EMPTY_LIST));
		description = Msg.msg("CUF.fileFilter", description);
		filter.setDescription(description);
		
		fc.addChoosableFileFilter(filter);
		fc.setFileFilter(filter);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Labels
	////////////////////////////////////////////////////////////////////////

	public static String getCommandLabel(NodeIterator nodeIter) {
		// Defaults to the singular wording when the iterator yields no element.
		String key = "CUF.chooseFile";

		Element element = toElement(nodeIter);
		if (element != null) {
			boolean multiple = element.hasAttribute(MULTIPLE_ATTR);
			if (multiple) {
				key = "CUF.chooseFiles";
			}
		}
		return Msg.msg(key);
	}

	/**
	 * Only the first node of the iterator is consumed; an evaluation error or a non-element node
	 * yields null.
	 */
	private static Element toElement(NodeIterator nodeIter) {
		XNode node = null;

		try {
			node = nodeIter.next();
		}
		catch (EvalException ee) {
			//NOT REACHED
		}

		return (node != null && node instanceof Element) ? (Element) node : null;
	}

	/**
	 * Swing renders a label starting with "<html>" as HTML, so file names are escaped: "a&b.txt"
	 * becomes "a&amp;b.txt".
	 */
	public static String getUploadFilesLabel(NodeIterator nodeIter) {
		// One escaped file name per line, as HTML.
		String text = Msg.msg("CUF.noFileChosen");

		// Without a stored array, the localized "no file chosen" text is returned as plain text,
		// without the <html> prefix.
		File[] files = getUploadFiles(nodeIter);
		if (files != null) {
			StringBuilder buf = new StringBuilder();
			buf.append("<html>");
			for (int i = 0; i < files.length; ++i) {
				if (i > 0) {
					buf.append("<br>\n");
				}

				String basename = files[i].getName();
				XMLText.escapeXML(basename, buf);
			}
			text = buf.toString();
		}
		return text;
	}
	
	/**
	 * Null when the iterator has no element or the element has no chosen files yet.
	 */
	private static File[] getUploadFiles(NodeIterator nodeIter) {
		Element element = toElement(nodeIter);
		return (element == null ? null :
			(File[]) element.getProperty(FILES_PROP));
	}

	public static String getUploadFilesShortLabel(NodeIterator nodeIter) {
		String label = Msg.msg("CUF.noFileChosen");

		File[] files = getUploadFiles(nodeIter);
		if (files != null) {
			int n = files.length;
			// One file shows its base name; any other count shows the CUF.filesChosen message with
			// that count, e.g. 3.
			if (n == 1) {
				label = files[0].getName();
			} else {
				label = Msg.msg("CUF.filesChosen", n);
			}
		}
		return label;
	}
}
