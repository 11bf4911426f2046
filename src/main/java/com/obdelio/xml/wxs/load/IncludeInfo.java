/*
 * Reads an include element, resolves its schemaLocation against this element's location, and loads
 * that schema with the including schema's target namespace passed as the expected one. If the
 * loaded schema has the same target namespace, its info is merged into the including schema. A
 * missing location, a failed load or a different namespace is reported instead. A location already
 * being loaded is skipped without error.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

final class IncludeInfo extends Info {
    public URL schemaLocation = null; // URL or null.

    public IncludeInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext, SchemaErrors errors, SchemaErrors loadErrors) {
        super.init(element, schemaInfo, loadContext, errors, loadErrors);

        schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                                 getLocation(), null);
        if (schemaLocation == null) {
            errors.append(this, "x-src-include.1", "invalidSchemaLocation");
            return;
        }

        // Returning here means a schema that is still in the middle of loading is not loaded a
        // second time through this include.
        if ( loadContext.isSchemaBeingLoaded(schemaLocation) ) {
            return;
        }

        SchemaInfo schemaInfo2 = null;
        try {
            schemaInfo2 = loadSchema(schemaLocation, schemaInfo.targetNamespace,
                                     loadContext, errors, loadErrors);
        } catch(IOException | SAXException e) {
            errors.append(this, "x-src-include.1", "cannotLoadSchema",
                          schemaLocation, reason(e));
            return;
        }

        // A null result adds no error here, and nothing is merged.
        if (schemaInfo2 != null) {
            // Namespaces are compared by identity.
            if (schemaInfo2.targetNamespace != schemaInfo.targetNamespace) {
                errors.append(this, "src-include.2",
                              "unexpectedTargetNamespace",
                              schemaInfo.targetNamespace,
                              schemaLocation, schemaInfo2.targetNamespace);
            } else {
                moveInfo(schemaInfo2, schemaInfo, errors);
            }
        }
    }
}
