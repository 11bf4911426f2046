/*
 * Handles an import element. It reads the namespace and the resolved schemaLocation, records the
 * namespace on the importing schema, then finds or loads the imported schema and merges it in with
 * moveInfo. Earlier imports are looked up in the LoadContext by namespace and location. Newly
 * loaded schemas are registered there afterwards, so later imports of the same location reuse
 * them. Every problem is appended to errors or loadErrors and none is thrown, with each failure
 * ending the method early.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;

import java.net.URL;

import org.xml.sax.SAXParseException;

final class ImportInfo extends Info {
	// ---------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------

	// Set by init().
	//
	public Namespace namespace;

	// Set by init().
	//
	public URL schemaLocation;

	// ---------------------------------------------------------------------
	// Init methods
	// ---------------------------------------------------------------------

	public ImportInfo(Info base)
	{
		super(base);

		namespace = Namespace.NONE;
		schemaLocation = null;
	}

	@Override
	public void init(Element element, SchemaInfo schemaInfo,
			LoadContext context, SchemaErrors errors, SchemaErrors loadErrors) {
		super.init(element, schemaInfo, context, errors, loadErrors);

		// A missing namespace attribute leaves namespace as Namespace.NONE.
		String s = getNamespaceURIAttribute(element, _NAMESPACE, null);
		if (s != null) {
			namespace = Namespace.get(s);
		}

		schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
				getLocation(), null);

		// Importing the schema's own target namespace is rejected before the namespace is recorded
		// or anything is loaded.
		if (namespace == schemaInfo.targetNamespace) {
			loadErrors.append(this, "src-import.1", "invalidImport", namespace,
					schemaInfo.targetNamespace);
			return;
		}

		schemaInfo.addImportedNamespace(namespace);

		SchemaInfo importedInfo = null;
		boolean loaded = false;

		LinearHashtable/*<URL, SchemaInfo>*/ importedSchemas =
			context.getImportedSchemas(namespace);

		if (importedSchemas != null) {
			if (schemaLocation == null) {
				// With two or more cached schemas and no location, importedInfo stays null, and
				// the cannotImport error below follows.
				if (importedSchemas.size() == 1) {
					importedInfo =
						(SchemaInfo) importedSchemas.elements().next();
				}
				// Otherwise cannot arbitrarily choose one.
			} else {
				importedInfo = (SchemaInfo) importedSchemas.get(schemaLocation);
			}
		}

		if (importedInfo == null) {
			if (schemaLocation == null) {
				errors.append(this, "x-src-import", "cannotImport");
				return;
			}

			// Do not reload a schema already being loaded.
			if (context.isSchemaBeingLoaded(schemaLocation)) {
				// Returning here reports no error and merges nothing, which stops an import cycle
				// from loading the same location again.
				return;
			}

			try {
				importedInfo = loadSchema(schemaLocation, null,
						context, errors, loadErrors);
				loaded = true;
			} catch (Exception e) {
				// SAX parse failures are formatted by DocumentLoader; any other exception gets its
				// reason from ThrowableUtil.
				String reason;
				if (e instanceof SAXParseException) {
					reason = DocumentLoader
							.format((SAXParseException) e);
				} else {
					reason = ThrowableUtil.reason(e);
				}

				loadErrors.append(this, "x-src-import.1", "cannotLoadSchema",
						schemaLocation, reason);
				return;
			}
		}

		// importedInfo can be null here only if loadSchema returned null without throwing, and in
		// that case nothing is merged.
		if (importedInfo == null) {
			return;
		}

		// The loaded schema's target namespace must equal the imported namespace. On a mismatch
		// the schema is neither registered nor merged.
		if (namespace != importedInfo.targetNamespace) {
			loadErrors.append(this, "src-import.3", "unexpectedTargetNamespace",
					namespace, schemaLocation, importedInfo.targetNamespace);
		} else {
			if (loaded) {
				// Remember the newly loaded schema so that later imports
				// of the same location reuse it.
				context.registerImportedSchema(namespace, schemaLocation,
						importedInfo);
			}

			moveInfo(importedInfo, schemaInfo, loadErrors);
		}
	}
}
