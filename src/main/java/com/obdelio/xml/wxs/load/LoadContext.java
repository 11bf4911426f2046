package com.obdelio.xml.wxs.load;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

/**
 * Shared by nested schema loads. It tracks which locations are being loaded right now, and which
 * schemas were imported for each target namespace.
 */
final class LoadContext
{
    public LoadContext()
    {}

    public void pushSchemaBeingLoaded(URL locationURL)
    {
        schemasBeingLoaded.push(locationURL);
    }

    public void popSchemaBeingLoaded()
    {
        schemasBeingLoaded.pop();
    }

    public boolean isSchemaBeingLoaded(URL locationURL)
    {
        // Uses URL.equals; Stack.search returns -1 when the location is absent.
        return (schemasBeingLoaded.search(locationURL) != -1);
    }

    /**
     * Returns the schemas already imported for targetNS, keyed by their
     * location, or null if no schema was imported for targetNS.
     */
    public LinearHashtable getImportedSchemas(Namespace targetNS)
    {
        return (LinearHashtable)targetNSToImportedSchemas.get(targetNS);
    }

    /**
     * Records that the schema found at locationURL has been imported for
     * targetNS, so that later imports of this location reuse it.
     */
    public void registerImportedSchema(Namespace targetNS, URL locationURL,
                                       SchemaInfo schemaInfo)
    {
        LinearHashtable schemas =
            (LinearHashtable)targetNSToImportedSchemas.get(targetNS);

        if (schemas == null)
        {
            schemas = new LinearHashtable();
            targetNSToImportedSchemas.put(targetNS, schemas);
        }

        schemas.put(locationURL, schemaInfo);
    }

    // state

    private Stack schemasBeingLoaded = new Stack();
    private HashMap targetNSToImportedSchemas = new HashMap();
}
