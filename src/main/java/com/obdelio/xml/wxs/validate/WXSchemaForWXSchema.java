/*
 * Provides the schema used to check W3C XML Schema documents, deserialized from a bundled resource
 * and cached in a static field. When asked to check the root element of a document, it runs a
 * schema loader over that document and turns the loader's errors and warnings into diagnostics.
 * For any other element, or when no loader can be created, it falls back to the inherited element
 * validation.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * A schema for W3C XML Schema, i.e., for .wxs files.
 */
public final class WXSchemaForWXSchema extends WXSchema {
	/**
	 * Stays null until deserialization succeeds, so a missing or unreadable resource makes
	 * getInstance return null and try again on the next call.
	 */
	private static WXSchemaForWXSchema INSTANCE = null;

	public static WXSchemaForWXSchema getInstance() {
		if (INSTANCE == null) {
			InputStream is = WXSchemaForWXSchema.class.getResourceAsStream(
					"WXSchemaForWXSchema.ser");

			if (is != null) {
				try {
					ObjectInputStream ois = new ObjectInputStream(is);
					INSTANCE = (WXSchemaForWXSchema) ois.readObject();
				} catch (Exception e) {
					System.err.println("Internal error: cannot load "
							+ "'WXSchemaForWXSchema.ser':\n"
							+ ThrowableUtil.detailedReason(e));
				} finally {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return INSTANCE;
	}

	public WXSchemaForWXSchema() {
		super(Namespace.XSD);
	}

	public Diagnostic[] checkDocument(Element doc) {
		Document d = doc.getDocument();

		// Only the root element gets a full schema load; nested elements are checked against the
		// inherited declarations.
		if (d.getRootElement() != doc) {
			return super.checkDocument(doc);
		}

		WXSLoader loader = null;

		try {
			// The loader class is found by name at runtime, and any Throwable while creating it
			// leaves loader null.
			Class WXSLoaderImpl = Class.forName(
					"com.obdelio.xml.wxs.load.WXSLoaderImpl");
			loader = (WXSLoader) WXSLoaderImpl.newInstance();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (loader == null) {
			return super.checkDocument(doc);
		}

		loader.loadSubDocumentType(d);

		LoadError[] loadErrors = loader.getLoadErrors();
		LoadError[] loadWarnings = loader.getLoadWarnings();

		// Returns the shared empty result without allocating an array.
		if (loadErrors.length == 0 && loadWarnings.length == 0) {
			return DiagnosticImpl.NO_DIAGNOSTICS;
		}

		// Sized for the worst case, because entries whose element is null or belongs to another
		// document are skipped.
		DiagnosticImpl[] diagnostics = new DiagnosticImpl[loadErrors.length
				+ loadWarnings.length];
		int count = 0;

		for (int i = 0; i < loadErrors.length; ++i) {
			LoadError e = loadErrors[i];
			Element elem = LoadErrorImpl.getElementInError(e);

			if (elem != null && elem.getDocument() == d) {
				diagnostics[count++] = new DiagnosticImpl(elem,
						e.getErrorMessage(),
						Diagnostic.Severity.SEMANTIC_ERROR);
			}
		}

		for (int i = 0; i < loadWarnings.length; ++i) {
			LoadError e = loadWarnings[i];
			Element elem = LoadErrorImpl.getElementInError(e);

			if (elem != null && elem.getDocument() == d) {
				diagnostics[count++] = new DiagnosticImpl(elem,
						e.getErrorMessage(),
						Diagnostic.Severity.SEMANTIC_WARNING);
			}
		}

		// Trims unused slots: for example, 3 errors and 1 warning where one error has no element
		// give count 3, so the 4-slot array is cut to 3.
		if (count != diagnostics.length) {
			DiagnosticImpl[] tmp = new DiagnosticImpl[count];
			System.arraycopy(diagnostics, 0, tmp, 0, count);
			diagnostics = tmp;
		}

		return diagnostics;
	}
}
