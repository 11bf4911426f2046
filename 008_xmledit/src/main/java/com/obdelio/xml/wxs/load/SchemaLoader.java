package com.obdelio.xml.wxs.load;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.MultiWXSchema;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loads a W3C XML Schema document into an WXSchema object.
 * <p>
 * After each load, {@link #getErrors} and {@link #getWarnings} return the
 * errors and warnings found while loading the schema.
 */
public final class SchemaLoader
{
    /**
     * Loads an XML Schema document from a file.
     */
    public WXSchema load(File schemaFile)
        throws IOException
    {
        // A File load goes through the URL overload, so the stream opening and closing happen in
        // one place.
        return load(FileUtil.fileToURL(schemaFile));
    }

    /**
     * Loads an XML Schema document from a URL.
     */
    public WXSchema load(URL schemaURL)
        throws IOException
    {
        // The stream is opened before the try block, so a failure to open it propagates as an
        // IOException with nothing to close.
        InputStream input = schemaURL.openStream();

        try {
            OpenEntity entity = new OpenEntity(
                input, schemaURL.toExternalForm(), schemaURL);
            return load(entity);
        } finally {
            // The stream is closed even when parsing throws, so a failed load does not leak the
            // connection.
            input.close();
        }
    }

    /**
     * Loads an XML Schema document from an OpenEntity.
     */
    public WXSchema load(OpenEntity entity)
        throws IOException
    {
        // Parse errors surface here as IOException, before any error list is reset.
        Document doc = InfoLoader.createDocumentLoader().load(entity);
        return load(doc);
    }

    /**
     * Loads an XML Schema document from a Document.
     *
     * @return the loaded schema or <code>null</code> if errors were found.
     */
    public WXSchema load(Document schemaDoc)
    {
        // Both lists are reset first so that getErrors and getWarnings never report results from
        // an earlier load, even when this one fails early.
        errorList = SchemaErrors.NO_ERRORS;
        warningList = SchemaErrors.NO_ERRORS;

        LoadContext context = new LoadContext();

        URL schemaLocation = schemaDoc.getLocation();

        // A document without a location cannot be registered, so any import of its own namespace
        // would have to be resolved from scratch.
        if (schemaLocation != null) {
            // Register the main entity of the schema as if it has
            // been imported.

            Element rootElem = schemaDoc.getRootElement();
            String targetNs = rootElem.getAttribute(Name.get("targetNamespace"));
            Namespace ns;

            // A missing or blank targetNamespace leaves ns null, and such a schema is not
            // registered.
            if (targetNs != null) {
                targetNs = targetNs.trim();
                ns = (targetNs.length() > 0 ) ? Namespace.get(targetNs) : null;
            } else {
                ns = null;
            }

            if (ns != null) {
                // Registering the main document under its own namespace lets an import of that
                // namespace reuse this location instead of loading it again.
                context.registerSchemaLocation(ns, schemaLocation);
            }
        }

        InfoLoader loader = new InfoLoader();
        // A null result means the document could not be turned into SchemaInfo; only the loader's
        // errors are kept and the warning list stays empty.
        SchemaInfo schemaInfo = loader.load(schemaDoc, null, context);

        if (schemaInfo == null) {
            errorList = loader.getErrors();
            return null;
        }

        LoadState state = new LoadState(schemaInfo);
        load(state);

        WXSchema schema = state.schema;
        // Warnings are published even when errors make the method return null.
        warningList = state.warnings.toArray();
        errorList = state.errors.toArray();

        // A schema with any error is discarded, though its errors and warnings remain available.
        if (errorList.length > 0) {
            schema = null;
        }

        return schema;
    }

    /**
     * Loads a list of XML Schema documents. A schema document importing
     * each schema given in <code>refs</code> is created, loaded using
     * the method above, and its components are copied into a
     * MultiWXSchema covering the namespaces specified in <code>refs</code>.
     *
     * @param refs list of schemas: namespace + URL.
     * @return a MultiWXSchema or <code>null</code> if errors were found.
     */
    public MultiWXSchema load(NamespaceURLPair[] refs)
    {
        Document schemaDoc = new Document();
        Element rootElem = new Element(Info.XSD_SCHEMA);
        // Placeholder target namespace of the importing schema.
        rootElem.putAttribute(Info._TARGET_NAMESPACE, "not:a:target:namespace");
        schemaDoc.appendChild(rootElem);

        ArrayList namespaces = new ArrayList(); // of Namespace

        for (int i=0; i < refs.length; ++i) {
            NamespaceURLPair ref = refs[i];
            // Duplicate namespaces are kept once, in first-seen order, because the MultiWXSchema
            // covers each namespace a single time.
            if (!namespaces.contains(ref.namespace)) {
                namespaces.add(ref.namespace);
            }

            Element elem = new Element(Info.XSD_IMPORT);
            // An import with no namespace attribute stands for a schema without a target
            // namespace.
            if (ref.namespace !=  Namespace.NONE) {
                elem.putAttribute(Info._NAMESPACE, ref.namespace.getURI());
            }

            elem.putAttribute(Info._SCHEMA_LOCATION, ref.url.toExternalForm());
            rootElem.appendChild(elem);
        }

        // This call resets errorList and warningList, so after a failure getErrors describes the
        // wrapper load.
        WXSchema schema = load(schemaDoc);
        if (schema == null) {
            return null;
        }

        Namespace[] nmspaces = new Namespace[namespaces.size()];
        namespaces.toArray(nmspaces);
        MultiWXSchema multiSchema = new MultiWXSchema(nmspaces);

        ElementDeclaration elemDecl;

        // Only global components are copied; the wrapper itself declares none of its own.
        for (Enumeration en = schema.getElementDeclarations();
             en.hasMoreElements(); ) {
            elemDecl = (ElementDeclaration)en.nextElement();
            multiSchema.addElementDeclaration(elemDecl);
        }

        AttributeDeclaration attrDecl;

        for (Enumeration en = schema.getAttributeDeclarations();
             en.hasMoreElements(); ) {
            attrDecl = (AttributeDeclaration)en.nextElement();
            multiSchema.addAttributeDeclaration(attrDecl);
        }

        Type type;

        for (Enumeration en = schema.getTypes(); en.hasMoreElements(); ) {
            type = (Type)en.nextElement();
            multiSchema.addType(type);
        }

        Notation notation;

        for (Enumeration en = schema.getNotations(); en.hasMoreElements(); ) {
            notation = (Notation)en.nextElement();
            multiSchema.addNotation(notation);
        }

        // Prefixes and source URLs are carried over so the combined schema reports the same
        // origins as the wrapper load.
        multiSchema.setPreferredPrefixes(schema.getPreferredPrefixes());
        multiSchema.setSourceURLs(schema.getSourceURLs());

        return multiSchema;
    }

    /**
     * Returns the errors found during the last schema load. An empty
     * array means that no error occurred.
     */
    public SchemaError[] getErrors()
    {
        return errorList;
    }

    /**
     * Returns the warnings found during the last schema load.
     */
    public SchemaError[] getWarnings()
    {
        return warningList;
    }

//
// Implementation
//

    private SchemaError[] errorList;
    private SchemaError[] warningList;

    /**
     * The steps run in a fixed order: every named type is created before complex type details,
     * attributes and elements refer to it, and content models are built only once all element
     * declarations exist.
     */
    private void load(LoadState state)
    {
        SchemaInfo schemaInfo = state.schemaInfo;
        Schema schema = state.schema;

        schema.setPreferredPrefixes(schemaInfo.preferredPrefixes);
        schema.setSourceURLs(schemaInfo.sourceURLs);

        // ---

        Enumeration en;

        // Step 1.
        en = schemaInfo.notationInfo.elements();
        while (en.hasMoreElements()) {
            NotationInfo info = (NotationInfo)en.nextElement();
            Notation notation = info.toNotation(state);
            if (notation != null) {
                schema.addNotation(notation);
            }
        }

        // Step 2.
        en = schemaInfo.typeInfo.elements();
        // Every global type is created up front, simple types first where they are referenced, so
        // later steps can look them up by name.
        while (en.hasMoreElements()) {
            TypeInfo info = (TypeInfo)en.nextElement();

            if (info instanceof SimpleTypeInfo) {
                state.getType(info.name, info, "st-props-correct.1");
            } else {
                state.getType(info.name, info, "ct-props-correct.1");
            }
        }

        // Step 3
        en = schemaInfo.typeInfo.elements();
        while (en.hasMoreElements()) {
            TypeInfo info = (TypeInfo)en.nextElement();

            if (info instanceof ComplexTypeInfo) {
                ComplexType type = (ComplexType)state.getType(
                    info.name, info, "ct-props-correct.1");
                // ComplexType.ANY is a built-in type with no info of its own to fill in, so it is
                // skipped, as is a type that failed to resolve.
                if ((type != null) && (type != ComplexType.ANY)) {
                    // A false result marks the component as bad under its name, which presumably
                    // stops it from being used later.
                    if (!((ComplexTypeInfo)info).toComplexType2(type, state)) {
                        state.addBadComponent(0, info.name, "invalidComponent", info, "ct-props-correct.1");
                    }
                }
            }
        }

        // Step 4
        en = schemaInfo.attributeInfo.elements();
        while (en.hasMoreElements()) {
            AttributeInfo info = (AttributeInfo)en.nextElement();
            state.getAttributeDeclaration(info.name, info, "a-props-correct.1");
        }

        // Step 5
        en = schemaInfo.elementInfo.elements();
        // Declarations are created in a first pass so that the second pass can resolve references
        // between global elements in any order.
        while (en.hasMoreElements()) {
            ElementInfo info = (ElementInfo)en.nextElement();
            state.getElementDeclaration(info.name, info, "e-props-correct.1");
        }

        en = schemaInfo.elementInfo.elements();
        while (en.hasMoreElements()) {
            ElementInfo info = (ElementInfo)en.nextElement();
            ElementDeclaration elemDecl = state.getElementDeclaration(
                info.name, info, "e-props-correct.1");
            if (elemDecl != null) {
                info.toElementDeclaration2(elemDecl, state);
            }
        }

        // Step 6
        en = schemaInfo.typeInfo.elements();
        // Content models are built last because particles refer to element declarations and
        // substitution groups created in step 5.
        while (en.hasMoreElements()) {
            TypeInfo info = (TypeInfo)en.nextElement();

            if (info instanceof ComplexTypeInfo) {
                ComplexType type = (ComplexType)state.getType(
                    info.name, info, "ct-props-correct.1");
                if ((type != null) && (type != ComplexType.ANY)) {
                    // Create the content model.
                    ((ComplexTypeInfo)info).toComplexType3(type, state);
                }
            }
        }

        // Step 7: local complex types are stored as (info, type) pairs.
        Vector localComplexTypes = state.localComplexTypes;
        int size = localComplexTypes.size();
        // The vector alternates info and type, so it always holds an even number of entries and
        // the index advances by two.
        for (int i=0; i < size; i += 2) {
            ComplexTypeInfo info = (ComplexTypeInfo)localComplexTypes.elementAt(i);
            info.toComplexType3((ComplexType)localComplexTypes.elementAt(i+1),
                                state);
        }

        // Final step: check keyrefs.
        en = state.identityConstraints.elements();
        // Keyrefs are checked only once every identity constraint has been collected, because a
        // keyref may name a key declared later.
        while (en.hasMoreElements()) {
            IdentityConstraintInfo info = (IdentityConstraintInfo)en.nextElement();

            if (!(info instanceof KeyrefInfo)) {
                continue;
            }

            Name refer = ((KeyrefInfo)info).refer;
            IdentityConstraintInfo other = (IdentityConstraintInfo)
                state.identityConstraints.get(refer);
            // A keyref must refer to a key; a missing constraint, or one of another kind, is
            // reported as badKeyref1.
            if ((other == null) || !(other instanceof KeyInfo)) {
                state.errors.append(info, "c-props-correct.2", "badKeyref1");
            } else {
                // The referred key and the keyref must have the same number of fields, otherwise
                // tuples cannot be compared.
                if (other.fields.length != info.fields.length) {
                    state.errors.append(info, "c-props-correct.2", "badKeyref2");
                }
            }
        }
    }
}
