/*
 * Lets the user drag a file or URL out of an AWT component. The constructor registers this object
 * as the drag gesture listener for copy and link actions. Each recognized gesture asks the
 * component, cast to Draggable, what lies under the drag origin, and stores the URL and its File
 * form in fields. The same object then acts as the Transferable, reading those fields to answer
 * flavor queries and hand out data. The flavor arrays are static and are built on the first
 * construction.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.util.FileUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Enables files to be dragged out of a component implementing
 * {@link Draggable}.
 */
public class FileDragSupport
    implements DragGestureListener, Transferable
{
    /**
     * Implemented by the component passed to the constructor, which casts that component to this
     * type.
     */
    public interface Draggable
    {
        /**
         * Returns the URL of the file dragged from the specified point.
         *
         * @return file URL (could be any URL, not necessarily a local
         * file) or <code>null</code> if nothing can be dragged from there.
         */
        public URL getDraggedFile(Point pt);
    }

    private Component component;
    /**
     * Same object as component, seen through Draggable; the cast in the constructor throws
     * ClassCastException if the component does not implement it.
     */
    private Draggable draggable;

    /**
     * State of the current drag, replaced at each gesture and read by the Transferable methods
     * while the drop happens.
     */
    private URL draggedURL = null;
    /**
     * Non-null only when FileUtil.urlToFile turned the dragged URL into a file; its presence
     * decides whether the file list flavor is offered.
     */
    private File draggedFile = null;

    public FileDragSupport(Component component)
    {
	// The flavor arrays are shared by all instances, so they are built only once, when the first
	// instance is constructed.
	if (TEXT_FLAVORS == null) {
	    initFlavors();
	}

	this.component = component;
	this.draggable = (Draggable) component;

	DragSource.getDefaultDragSource().
	    createDefaultDragGestureRecognizer
	    (component, DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK,
	     this);
    }

    public void dragGestureRecognized(DragGestureEvent e)
    {
	// A null URL means nothing can be dragged from the origin point, so no drag starts.
	draggedURL = draggable.getDraggedFile(e.getDragOrigin());

	if (draggedURL != null) {
	    draggedFile = FileUtil.urlToFile(draggedURL);

	    try {
		// The fields must already hold this gesture's values, because the drag system reads this
		// Transferable during the drag; if the drag cannot start, the exception is ignored and
		// nothing else happens.
		e.startDrag(null, this);
	    } catch (InvalidDnDOperationException ex) {
	    }

	} else {
	    // Both fields end up null here, so getTransferDataFlavors offers no flavors.
	    draggedFile = null;
	}
    }

    // Transferable interface

    public DataFlavor[] getTransferDataFlavors()
    {
	// The file is checked first because it is only set together with a URL, and the file flavors
	// include the text flavors.
	if (draggedFile != null) {
	    return FILE_FLAVORS;
	}
	if (draggedURL != null) {
	    return TEXT_FLAVORS;
	}
	return NO_FLAVORS;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
	DataFlavor[] flavors = getTransferDataFlavors();
	for (int i = 0; i < flavors.length; ++i) {
	    if (flavors[i].match(flavor)) {
		return true;
	    }
	}
	return false;
    }

    public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException
    {
	Object data = null;
	
	// The file list flavor yields a one-element list holding the dragged file.
	if (flavor.isFlavorJavaFileListType()) {
	    if (draggedFile != null) {
		ArrayList files = new ArrayList();
		files.add(draggedFile);
		data = files;
	    }
	} else if (flavor.isFlavorTextType()) {
	    String externalRepresentation = null;

	    // Text prefers the local file path over the URL form.
	    if (draggedFile != null) {
		externalRepresentation = draggedFile.getPath();
	    } else if (draggedURL != null) {
		externalRepresentation = draggedURL.toExternalForm();
	    }

	    if (externalRepresentation != null) {
		if (flavor.equals(DataFlavor.stringFlavor)) {
		    data = externalRepresentation;
		} else {
		    // Non-string text flavors get bytes in the flavor's charset, or the platform default
		    // when it has none; an unknown charset makes getBytes throw
		    // UnsupportedEncodingException, an IOException.
		    String charset = flavor.getParameter("charset");
		    byte[] bytes;
		    if (charset != null) {
			bytes = externalRepresentation.getBytes(charset.trim());
		    } else {
			bytes = externalRepresentation.getBytes();
		    }
		    data = new ByteArrayInputStream(bytes);
		}
	    }
	} 

	// Reached when the flavor is neither a file list nor text, when nothing is dragged, or when a
	// file list is requested but the URL has no file form.
	if (data == null) {
	    throw new UnsupportedFlavorException(flavor);
	}

	return data;
    }

    // Flavors

    private static DataFlavor[] NO_FLAVORS = null;
    private static DataFlavor[] TEXT_FLAVORS = null;
    private static DataFlavor[] FILE_FLAVORS = null;

    private static void initFlavors()
    {
	NO_FLAVORS = new DataFlavor[0];

	DataFlavor utf8 = null;
	DataFlavor utf16 = null;
	DataFlavor utf16be = null;
	DataFlavor utf16le = null;
	DataFlavor defaultEncoding = null;

	try {
	    utf8 = new DataFlavor("text/plain;charset=UTF-8");
	    utf16 = new DataFlavor("text/plain;charset=UTF-16");
	    utf16be = new DataFlavor("text/plain;charset=UTF-16BE");
	    utf16le = new DataFlavor("text/plain;charset=UTF-16LE");
	    // The last text flavor uses the charset name returned by FileUtil.defaultEncoding.
	    defaultEncoding = 
		new DataFlavor(new StringBuffer().append("text/plain;charset=")
			       .append(FileUtil.defaultEncoding()).toString());
	} catch (ClassNotFoundException e) {
	}

	TEXT_FLAVORS = new DataFlavor[] {
	    DataFlavor.stringFlavor,
	    utf8, utf16, utf16be, utf16le,
	    defaultEncoding
	};

	// Same as TEXT_FLAVORS with the file list flavor added at the end.
	FILE_FLAVORS = new DataFlavor[] {
	    DataFlavor.stringFlavor,
	    utf8, utf16, utf16be, utf16le,
	    defaultEncoding,
	    DataFlavor.javaFileListFlavor
	};
    }
}
