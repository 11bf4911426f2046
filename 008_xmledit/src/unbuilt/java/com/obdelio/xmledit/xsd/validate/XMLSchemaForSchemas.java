/*
 * Supplies a lazily deserialized schema instance for the XSD namespace and checks documents
 * against it. checkDocument prefers a loader found by reflection and turns that loader's errors
 * and warnings into diagnostics for the checked document. It falls back to the superclass check
 * when the loader class is absent or cannot be instantiated.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DiagnosticImpl;
import com.obdelio.xmledit.doctype.DocumentTypeError2;
import com.obdelio.xmledit.doctype.DocumentTypeLoader2;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.io.InputStream;
import java.io.ObjectInputStream;

public final class XMLSchemaForSchemas extends XMLSchema
{
   private static XMLSchemaForSchemas INSTANCE = null;

   public static XMLSchemaForSchemas getInstance()
   { 
      // This lazy setup is not synchronized. If the resource is missing or fails to deserialize,
      // INSTANCE stays null, null is returned, and the next call tries again.
      if (INSTANCE == null) {
         InputStream in = XMLSchemaForSchemas.class.getResourceAsStream(
            "XMLSchema.ser");
         if (in != null) {
            try {
               ObjectInputStream oin = new ObjectInputStream(in);
               INSTANCE = (XMLSchemaForSchemas) oin.readObject();
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      return INSTANCE;
   }

   public XMLSchemaForSchemas()
   {
      super(Namespace.XSD);
   }

   private static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

   /**
    * Overrides super class' checkDocument
    */
   public Diagnostic[] checkDocument(Document doc)
   {
      DocumentTypeLoader2 loader = null;

      Class cl = null;
      try {
         // Because the class is looked up by name, a missing class is silently ignored and only
         // leads to the fallback below.
         cl = Class.forName("com.obdelio.xmledit.xsd.load.DocumentTypeLoaderImpl");
      }
      catch (ClassNotFoundException e) {
      }

      if (cl != null) {
         try {
            loader = (DocumentTypeLoader2) cl.newInstance();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (loader == null) {
         return super.checkDocument(doc);
      } else {
         loader.loadAsDocumentType(doc);

         // The casts assume the loader returns DocumentTypeError2 arrays; any other array type
         // would throw ClassCastException here.
         DocumentTypeError2[] errors =
            (DocumentTypeError2[]) loader.getDocumentTypeErrors();
         DocumentTypeError2[] warnings =
            (DocumentTypeError2[]) loader.getDocumentTypeWarnings();

         if (errors.length == 0 && warnings.length == 0) {
            // Optimization
            return NO_DIAGNOSTICS;
         }

         DiagnosticImpl[] result = 
            new DiagnosticImpl[errors.length + warnings.length];
         int j = 0;

         for (int i = 0; i < errors.length; ++i) {
            DocumentTypeError2 e = errors[i];

            Element el = e.getElementInError();
            // Only entries whose element belongs to doc are kept; errors get level 2 and warnings
            // level 1.
            if (el.getDocument() == doc) {
               result[j++] = new DiagnosticImpl(
                  el, e.getErrorMessage(), 2);
            }
         }

         for (int i = 0; i < warnings.length; ++i) {
            DocumentTypeError2 w = warnings[i];

            Element el = w.getElementInError();
            if (el.getDocument() == doc) {
               result[j++] = new DiagnosticImpl(
                  el, w.getErrorMessage(), 1);
            }
         }

         // Skipped entries leave unused slots at the end, so the array is trimmed. For example, 3
         // errors and 2 warnings with one element from another document give j = 4 and a copy of
         // length 4.
         if (j != result.length) {
            DiagnosticImpl[] tmp = new DiagnosticImpl[j];
            System.arraycopy(result, 0, tmp, 0, j);
            result = tmp;
         }

         return result;
      }
   }
}
