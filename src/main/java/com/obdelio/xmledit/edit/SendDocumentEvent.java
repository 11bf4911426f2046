/*
 * Static helpers that wrap each document notification in a new event object, with this class as
 * source, and pass it to the document's listeners; a null document is ignored. commitChanges acts
 * only on editable documents and sends a commit event, then an apply event, inside one
 * beginEdit/endEdit bracket.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;

public final class SendDocumentEvent
{
   private SendDocumentEvent()
   {
   }
   
   public static void prefixesChanged(Document document)
   {
      if (document != null) {
	 document.notifyDocumentListeners(new PrefixesChangedEvent(
	    SendDocumentEvent.class, document));
      }
   }

   public static void pendingChanges(Document document)
   {
      if (document != null) {
	 document.notifyDocumentListeners(new PendingChangesEvent(
	    SendDocumentEvent.class, document));
      }
   }

   public static void commitChanges(Document document)
   {
      if (document != null && document.isEditable()) {
	 document.beginEdit();

	 document.notifyDocumentListeners(new CommitChangesEvent(
	    SendDocumentEvent.class, document));

	 document.notifyDocumentListeners(new ApplyChangesEvent(
	    SendDocumentEvent.class, document));
	 
	 document.endEdit();
      }
   }
   
   public static void closingDocument(Document document)
   {
      if (document != null) {
	 document.notifyDocumentListeners(new ClosingDocumentEvent(
	    SendDocumentEvent.class, document));
      }
   }
}
