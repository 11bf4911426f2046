package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

public final class Drag extends EnsureSelectionAt {
    public static final String PI_TARGET = "xxe-dragged-selection-in";

    private final Copy copyCmd = new Copy();

    /**
     * Returns the selected node, as XML stored in <tt>String</tt>,
     * null if nothing was copied, or <tt>EXECUTION_FAILED</tt> if nothing
     * could be selected.
     *
     * <p>If the selection comes from a file, a processing instruction is
     * added at the top-most level of the selected fragment of XML. The PI
     * has target "<tt>xxe-dragged-selection-in</tt>" and consists of the
     * URL of the source file.</p>
     */
    @Override
    protected Object doExecute(DocumentView view, String mode, int x, int y) {
	// Unlike the parent, always selects an element, whatever mode was passed.
	if (super.doExecute(view, "selectElement", x, y) == EXECUTION_FAILED) {
	    return EXECUTION_FAILED;
	}
	
	String frag = copyCmd.copySelection(view, null);

	URL sourceURL = view.getDocument().getSourceURL();
	if (sourceURL != null && frag != null) {
            StringBuilder buf = new StringBuilder();

	    // The fragment is already a full XML document, so the PI only needs to follow its
	    // declaration.
	    if (frag.startsWith("<?xml ")) {
		buf.append(frag);

		// Insert the PI after the XML declaration.
		int k = buf.indexOf("?>");

		if (k >= 0) {
		    k += 2;
		    // Each insert at the same offset goes before the previous one, so the pieces are
		    // inserted in reverse to read "<?target url?>".
		    buf.insert(k, "?>");
		    buf.insert(k, sourceURL.toExternalForm());
		    buf.insert(k, ' ');
		    buf.insert(k, PI_TARGET);
		    buf.insert(k, "<?");
		}

		frag = buf.toString();
	    } else {
		// A plain-text fragment is escaped and wrapped in the clipboard envelope so the PI can
		// precede it in a well-formed document.
		buf.append("<?xml version=\"1.0\"?><?");
		buf.append(PI_TARGET);
		buf.append(' ');
		buf.append(sourceURL.toExternalForm());
		buf.append("?>");

		buf.append("<__clp__:");
		buf.append(ClipboardFormat.ENVELOPE_NAME.localPart);
		buf.append(" xmlns:__clp__=\"");
		buf.append(ClipboardFormat.CLIPBOARD_NAMESPACE.uri);
		buf.append("\">");
		XMLText.escapeXML(frag, buf);
		buf.append("</__clp__:");
		buf.append(ClipboardFormat.ENVELOPE_NAME.localPart);
		buf.append(">");

		frag = buf.toString();
	    }
	}

	return frag;
    }
}
