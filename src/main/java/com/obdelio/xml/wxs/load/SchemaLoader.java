package com.obdelio.xml.wxs.load;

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
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.SAXException;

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
        throws IOException, SAXException
    {
        // A File load goes through the URL overload, so the parsing happens in one place.
        return load(FileUtil.fileToURL(schemaFile));
    }

    /**
     * Loads an XML Schema document from a URL.
     */
    public WXSchema load(URL schemaURL)
        throws IOException, SAXException
    {
        // Parse errors surface here as IOException or SAXException, before any error list is
        // reset.
        Document doc = InfoLoader.createDocumentLoader().load(schemaURL);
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

        // Receives the errors found while loading the included, imported and redefined schema
        // documents.
        SchemaErrors loadErrors = new SchemaErrors();

        InfoLoader loader = new InfoLoader();
        // A null result means the document could not be turned into SchemaInfo; only the loader's
        // errors are kept and the warning list stays empty.
        SchemaInfo schemaInfo = loader.load(schemaDoc, null, context, loadErrors);

        if (schemaInfo == null) {
            errorList = concat(loadErrors.toArray(), loader.getErrors());
            return null;
        }

        LoadState state = new LoadState(schemaInfo);
        load(state);

        WXSchema schema = state.schema;
        // Warnings are published even when errors make the method return null.
        warningList = state.warnings.toArray();
        errorList = concat(loadErrors.toArray(), state.errors.toArray());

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
        ArrayList<Schema> builtInSchemas = new ArrayList<Schema>();

        for (int i=0; i < refs.length; ++i) {
            NamespaceURLPair ref = refs[i];
            // Duplicate namespaces are kept once, in first-seen order, because the MultiWXSchema
            // covers each namespace a single time.
            if (!namespaces.contains(ref.namespace)) {
                namespaces.add(ref.namespace);
            }

            // A null URL stands for the built-in schema of the namespace, which is not imported
            // but copied below. Only the XML Schema namespace has one.
            if (ref.url == null) {
                if (ref.namespace == Namespace.XSD &&
                    WXSchemaForWXSchema.getInstance() != null) {
                    builtInSchemas.add(WXSchemaForWXSchema.getInstance());
                }
                continue;
            }

            Element elem = new Element(Info.XSD_IMPORT);
            // An import with no namespace attribute stands for a schema without a target
            // namespace.
            if (ref.namespace !=  Namespace.NONE) {
                elem.putAttribute(Info._NAMESPACE, ref.namespace.uri);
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

        // Only global components are copied; the wrapper itself declares none of its own.
        copyComponents(schema, multiSchema);
        for (Schema builtInSchema : builtInSchemas) {
            copyComponents(builtInSchema, multiSchema);
        }

        // Prefixes and source URLs are carried over so the combined schema reports the same
        // origins as the wrapper load.
        multiSchema.setDeclaredPrefixes(schema.getSchemaDeclaredPrefixes());
        multiSchema.setURLs(schema.getSchemaURLs());

        return multiSchema;
    }

    private static void copyComponents(Schema from, Schema to)
    {
        ElementDeclaration elemDecl;

        for (Iterator<ElementDeclaration> en = from.getElementDeclarations();
             en.hasNext(); ) {
            elemDecl = en.next();
            to.addElementDeclaration(elemDecl);
        }

        AttributeDeclaration attrDecl;

        for (Iterator<AttributeDeclaration> en = from.getAttributeDeclarations();
             en.hasNext(); ) {
            attrDecl = en.next();
            to.addAttributeDeclaration(attrDecl);
        }

        Type type;

        for (Iterator<Type> en = from.getTypes(); en.hasNext(); ) {
            type = en.next();
            to.addType(type);
        }

        Notation notation;

        for (Iterator<Notation> en = from.getNotations(); en.hasNext(); ) {
            notation = en.next();
            to.addNotation(notation);
        }
    }

    private static SchemaError[] concat(SchemaError[] list1,
                                        SchemaError[] list2)
    {
        if (list1.length == 0) {
            return list2;
        } else if (list2.length == 0) {
            return list1;
        }

        SchemaError[] list = new SchemaError[list1.length + list2.length];
        System.arraycopy(list1, 0, list, 0, list1.length);
        System.arraycopy(list2, 0, list, list1.length, list2.length);
        return list;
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

        schema.setDeclaredPrefixes(schemaInfo.preferredPrefixes);
        schema.setURLs(schemaInfo.sourceURLs);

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
                        state.addBadComponent(NamedComponent.TYPE, info.name, LoadState.INVALID_COMPONENT, info, "ct-props-correct.1");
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
