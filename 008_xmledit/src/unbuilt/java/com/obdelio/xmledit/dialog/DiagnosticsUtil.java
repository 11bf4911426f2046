/*
 * Checks a document through its document type when that type is constrained, and reduces a
 * diagnostics array to one severity. Both check methods look up the type through DocumentTypeUtil
 * first.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;

/**
 * Helper functions for checking a document and summarizing
 * the resulting diagnostics.
 *
 * @exclude
 */
public final class DiagnosticsUtil {

	public static boolean canCheckDocument(Document doc) {
		DocumentType dt = DocumentTypeUtil.getDocumentType(doc);
		return DocumentTypeUtil.isConstrainedDocumentType(dt);
	}

	public static Diagnostic[] checkDocument(Document doc) {
		DocumentType dt = DocumentTypeUtil.getDocumentType(doc);
		if (!DocumentTypeUtil.isConstrainedDocumentType(dt)) {
			// Null means the document was not checked; DiagnosticsPane treats null as nothing to
			// list.
			return null;
		}
		return dt.checkDocument(doc);
	}

	public static int getDiagnosticSeverity(Diagnostic[] diagnostics) {
		if (diagnostics == null || diagnostics.length == 0) {
			return 0;
		}

		// The result is the maximum: severities 2, 5, 3 give 5. Starting at 0 means negative
		// severities never lower the result below 0.
		int severity = 0;
		for (int i = 0; i < diagnostics.length; ++i) {
			int s = diagnostics[i].getDiagnosticSeverity();
			if (s > severity) {
				severity = s;
			}
		}
		return severity;
	}
}
