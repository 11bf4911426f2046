package com.obdelio.xmledit.cmd;

import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The notification sent by {@link RecordMacro} when the recording
 * state of a macro changes.
 *
 * @see RecordMacro
 *
 */
public class RecordMacroEvent extends DocumentEvent
{
	private DocumentView docView;

	/**
	 * Constructor.
	 */
	public RecordMacroEvent()
	{
	}

	/**
	 * Constructor.
	 *
	 * @param source the gadget which generated the notification.
	 * @param docView the DocumentView to which the notification applies.
	 */
	public RecordMacroEvent(RecordMacro source, DocumentView docView)
	{
		// The no-arg constructor leaves both fields unset until initialize is called.
		initialize(source, docView);
	}

	/**
	 * Initializes this object.
	 *
	 * @param source the gadget which generated the notification.
	 * @param docView the DocumentView to which the notification applies.
	 */
	public void initialize(RecordMacro source, DocumentView docView)
	{
		super.initialize(source, Type.DOCUMENT_EVENT);
		this.docView = docView;
	}

	/**
	 * Returns the RecordMacro gadget which generated this
	 * notification.
	 */
	public RecordMacro getRecordMacro()
	{
		// The cast holds because initialize accepts only a RecordMacro as source.
		return (RecordMacro) source;
	}

	/**
	 * Returns the DocumentView to which this notification applies.
	 */
	 public DocumentView getDocumentView()
	{
		return docView;
	}
}
