/*
 * Reads an import element, works out the imported namespace and where its schema lives, then loads
 * that schema and merges its info into the importing schema. If the import names the importer's
 * own target namespace, it is reported as src-import.1 and nothing is loaded. If no location is
 * found, or the location is already being loaded, nothing further happens. If the loaded schema
 * declares a different target namespace, it is reported and not merged.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.io.IOException;
import java.net.URL;

final class ImportInfo extends Info {
    public Namespace namespace = Namespace.NONE; // Namespace or NONE.
    public URL schemaLocation = null; // URL or null.

    public ImportInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext, SchemaErrors errors) {
        super.init(element, schemaInfo, loadContext, errors);

        // When the namespace attribute is absent, namespace stays Namespace.NONE, and that value
        // is what gets compared and looked up below.
        String str = getNamespaceURIAttribute(element, _NAMESPACE, null);
        if (str != null) {
            namespace = Namespace.get(str);
        }

        schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                                 getLocation(), null);

        // Namespaces are compared by identity, the same way as the target-namespace check after
        // loading.
        if (namespace == schemaInfo.targetNamespace) {
            errors.append(this, "src-import.1", "invalidImport",
                          namespace, schemaInfo.targetNamespace);
        } else {
            if (schemaLocation == null) {
                // A location known to the load context is used only when exactly one is known for
                // this namespace. If none or several are known, schemaLocation stays null and the
                // import is reported as cannotImport.
                URL[] locations = loadContext.findSchemaLocations(namespace);
                if (locations != null && locations.length == 1) {
                    schemaLocation = locations[0];
                }
            }

            if (schemaLocation == null) {
                errors.append(this, "x-src-import", "cannotImport");
                return;
            }
            
            // Returning here means a schema that is still in the middle of loading is not loaded a
            // second time through this import.
            if ( loadContext.isSchemaBeingLoaded(schemaLocation) ) {
                return;
            }

            // The namespace-to-location pair is recorded before loadSchema runs, so it is already
            // in place while the imported schema is read.
            loadContext.registerSchemaLocation(namespace, schemaLocation);

            SchemaInfo schemaInfo2 = null;
            try {
                // No expected target namespace is passed in. The namespace is checked against the
                // loaded schema after it returns.
                schemaInfo2 = loadSchema(schemaLocation, null,
                                         loadContext, errors);
            } catch(IOException e) {
                errors.append(this, "x-src-import.1", "cannotLoadSchema",
                              schemaLocation, e.getMessage());
                return;
            }

            // A null result adds no error here, and nothing is merged.
            if (schemaInfo2 != null) {
                if (namespace != schemaInfo2.targetNamespace) {
                    errors.append(this, "src-import.3", 
                                  "unexpectedTargetNamespace",
                                  namespace,
                                  schemaLocation, schemaInfo2.targetNamespace);
                } else {
                    moveInfo(schemaInfo2, schemaInfo, errors);
                }
            }
        }
    }
}
