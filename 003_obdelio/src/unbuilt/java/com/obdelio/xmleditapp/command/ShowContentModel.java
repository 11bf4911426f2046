/*
 * Opens a content-model browser for the selected element, falling back to the document's root
 * element when nothing is selected. prepareCommand enables the command only when the view's
 * document has a constrained document type. Execution creates one ShowContentModelFrame per
 * command instance on first use and reuses it on every later run.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Shows the content model of the selected element (or of the root element).
 */
public class ShowContentModel extends RecordableCommand
{
   private ShowContentModelFrame frame = null;

   public ShowContentModel()
   {
   }

   public boolean prepareCommand(Gadget gadget, String parameter,
       int occurence, int modifiers)
   {
      // The gadget is cast without a check, so this command must only be bound to DocumentView
      // gadgets.
      DocumentView view = (DocumentView) gadget;

      Document document = view.getDocument();
      if (document == null)
         return false;
             
      DocumentType documentType = 
         (DocumentType) document.getProperty("DOCUMENT_TYPE");
      return DocumentTypeUtil.isConstrainedDocumentType(documentType);
   }

   protected Object doExecuteCommand(DocumentView view, String parameter,
       int occurence, int modifiers)
   {
      if (frame == null)
         frame = new ShowContentModelFrame();

      Element element = view.getSelectedElement(true);
      if (element == null)
         element = view.getDocument().getRootElement();

      frame.showContentModel(element);

      return null;
   }
}
