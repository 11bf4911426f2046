package com.obdelio.xml.load;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.KeyValuePair;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentTypeDeclaration;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.SchemaKind;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The DocumentLoader used by {@link LoadDocument}: it detects the document
 * type from the root element and, when a DTD is required, stops so that the
 * document can be parsed a second time with that DTD.
 * <p>
 * Subclasses may capture parts of the document while it is parsed and
 * complete the document once it has been loaded ({@link #documentLoaded}).
 */
public class LoadDocumentStep extends DocumentLoader
{
    /**
     * Unchecked so that it can leave rootElement(), which declares no exceptions, and unwind
     * through the parser up to load().
     */
    static final class StopLoadingException extends RuntimeException
    {
    }

    private boolean twoPasses;
    /**
     * The Console used for displaying messages; may be null.
     */
    protected Console console;
    private boolean firstPass;
    /**
     * Document type detected from the root element.
     */
    public DocumentTypeSpec detectedDocTypeSpec;

    /**
     * User properties of the Document saved before the second pass.
     */
    private ArrayList<Object> userProperties;// key1, value1, key2, value2,...

    public LoadDocumentStep(boolean twoPasses, int loadOptions, Console console)
    {
        if ((loadOptions & 4) != 0) {
            options |= 4;
        }
        if ((loadOptions & 2) != 0) {
            options |= 2;
        }
        if ((loadOptions & 1) != 0) {
            options |= 1;
        }

        this.twoPasses = twoPasses;
        this.console = console;
        this.firstPass = true;
        this.detectedDocTypeSpec = null;
    }

    /**
     * Invoked by {@link LoadDocument} once the document has been loaded and
     * processed (document type, inclusions, whitespace). The default
     * implementation does nothing.
     */
    public void documentLoaded(Document document)
    {
    }

    protected void rootElement(Element rootElement)
    {
        // The first call detects the document type. Any later call can only come from the second
        // pass, which is reached only by the throw below with a non-null detectedDocTypeSpec.
        if (firstPass) {
            firstPass = false;

            DocumentTypeDetector documentTypeDetector = 
                LoadDocument.getDocumentTypeDetector();

            if (documentTypeDetector == null) {
                documentTypeDetector = DocumentTypeDetectorImpl.INSTANCE;
            }

            detectedDocTypeSpec =
                documentTypeDetector.detectDocumentType(rootElement, getDTDSpec());

            if (detectedDocTypeSpec != null) {
                SubDocumentTypeSpec subDocumentTypeSpec =
                    detectedDocTypeSpec.mainDocumentTypeSpec;

                // A DTD is required but has not been parsed yet, and its system ID is known.
                // getExternalSubset() depends on that system ID being non-null during the second pass.
                if (subDocumentTypeSpec != null && 
                        subDocumentTypeSpec.schemaKind == SchemaKind.DTD &&
                        subDocumentTypeSpec.dtdSpec == null &&
                        subDocumentTypeSpec.dtdSystemId != null) {
                    if (twoPasses) {
                        // Stop here; the document is parsed again with
                        // its DTD.
                        saveUserProperties(rootElement);
                        throw new StopLoadingException();
                    } else {
                        // The document cannot be parsed again with its
                        // DTD.
                        detectedDocTypeSpec = null;
                    }
                }
            }
        } else if (getDTDSpec() == null) {
            // Second pass, but no DTD was read: the JDK's namespace-aware parser never asks
            // getExternalSubset. The detected DTD is then loaded from its IDs, and the document
            // gets none of its attribute defaults.
            restoreUserProperties(rootElement);
        } else {
            // Second pass: the DTD has now been parsed.
            SubDocumentTypeSpec subDocumentTypeSpec =
                new SubDocumentTypeSpec(getDTDSpec());

            SubDocumentTypeSpec mainDocumentTypeSpec =
                detectedDocTypeSpec.mainDocumentTypeSpec;

            subDocumentTypeSpec.preserveSpaceElements =
                mainDocumentTypeSpec.preserveSpaceElements;

            subDocumentTypeSpec.xInclusionSchemes =
                mainDocumentTypeSpec.xInclusionSchemes;

            detectedDocTypeSpec =
                new DocumentTypeSpec(subDocumentTypeSpec, 
                    detectedDocTypeSpec.auxDocumentTypeSpecs,
                    detectedDocTypeSpec.auxNamespaces);

            restoreUserProperties(rootElement);
        }
    }

    /**
     * Properties the loader fills in itself on every parse. Any other property counts as a user
     * property and is carried over to the second pass.
     */
    private static final Name[] SKIPPED_PROPERTY_NAMES = {
        Constants.NAMESPACE_PREFIX_MAP_PROPERTY,
        Constants.SOURCE_URL_PROPERTY,
        Constants.ENTITIES_PROPERTY,
        Constants.XML_DECLARATION_PROPERTY
    };

    private void saveUserProperties(Element rootElement)
    {
        Document document = rootElement.getDocument();

        if (document != null) {
            Iterator iter = document.getProperties();

            while (iter.hasNext()) {
                KeyValuePair entry = (KeyValuePair) iter.next();

                // A negative index means the key is not among the skipped names.
                int i = ArrayUtil.find(SKIPPED_PROPERTY_NAMES, entry.key);
                if (i < 0) {// We have a user-property.
                    if (userProperties == null) {
                        userProperties = new ArrayList<Object>();
                    }

                    // Stored flat as key, value, key, value. restoreUserProperties() therefore steps by 2
                    // and casts even slots to Name.
                    userProperties.add(entry.key);
                    userProperties.add(entry.value);
                }
            }
        }
    }

    private void restoreUserProperties(Element rootElement)
    {
        if (userProperties != null) {
            Document document = rootElement.getDocument();

            if (document != null) {
                int n = userProperties.size();

                for (int i = 0; i < n; i += 2) {
                    document.putProperty(
                        (Name) userProperties.get(i), userProperties.get(i + 1));
                }
            }
        }
    }

    /**
     * The second pass parses the same DOCTYPE again. Returning null keeps a second
     * DocumentTypeDeclaration from being created.
     */
    protected DocumentTypeDeclaration createDocumentTypeDeclaration()
    {
        if (firstPass) {
            return super.createDocumentTypeDeclaration();
        } else {
            // Avoid creating a DocumentTypeDeclaration once again.
            return null;
        }
    }

    public InputSource getExternalSubset(String name, String baseURI) 
        throws SAXException, IOException
    {
        // On the first pass no external subset is supplied. On the second pass the DTD detected
        // during the first pass is supplied, even if the document itself declares none.
        if (firstPass) {
            return null;
        } else {
            // Second pass: supply the DTD detected during the first pass.
            SubDocumentTypeSpec subDocumentTypeSpec =
                detectedDocTypeSpec.mainDocumentTypeSpec;

            InputSource source = new InputSource(
                subDocumentTypeSpec.dtdSystemId.toExternalForm());
            source.setPublicId(subDocumentTypeSpec.dtdPublicId);
            return source;
        }
    }

    // DTDSpec possibly replaced by the DTDAccelerator; applied in endDTD().
    private DTDSpec[] actualDTDSpec = null;

    public InputSource resolveEntity(String name,
                                     String publicId, String baseURI, String systemId)
        throws SAXException, IOException
    {
        // Acceleration applies only on the first pass, only to the external DTD subset ("[dtd]"),
        // and only when the DTD has no internal subset.
        if (firstPass && LoadDocument.getDTDAccelerator() != null && 
            "[dtd]".equals(name) &&
            dtdSpec != null && dtdSpec.getInternalSubsetFlag() == 0) {
            URL dtdURL = null;

            // Resolution order: the XML catalog first, then the system ID as an absolute URL, then the
            // system ID relative to baseURI. A malformed URL at any step is ignored. If no URL
            // results, the default resolution runs.
            String resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(publicId, systemId);

            if (resolved != null) {
                try {
                    dtdURL = new URL(resolved);
                } catch (MalformedURLException e) {}
            } else {
                try {
                    dtdURL = new URL(systemId);
                } catch (MalformedURLException e) {}

                if (dtdURL == null && baseURI != null) {
                    URL baseURL = null;
                    try {
                        baseURL = new URL(baseURI);
                    } catch (MalformedURLException e) {}

                    if (baseURL != null) {
                        try {
                            dtdURL = new URL(baseURL, systemId);
                        } catch (MalformedURLException e) {}
                    }
                }
            }

            if (dtdURL != null) {
                // A one-element array lets the accelerator hand back a replacement DTDSpec. The
                // replacement is applied in endDTD().
                actualDTDSpec = new DTDSpec[1];
                actualDTDSpec[0] = dtdSpec;

                InputSource source = LoadDocument.getDTDAccelerator().get(dtdURL, actualDTDSpec, console);
                if (source != null) {
                    return source;
                } else {
                    // The accelerator declined. Clearing the array keeps endDTD() from swapping dtdSpec.
                    actualDTDSpec = null;
                }
            }
        }

        return super.resolveEntity(name, publicId, baseURI, systemId);
    }

    public void endDTD() throws SAXException
    {
        super.endDTD();

        // The replacement is applied after super.endDTD() has run, then cleared so it applies to
        // this DTD only.
        if (actualDTDSpec != null) {
            assert(actualDTDSpec[0] != null);
            dtdSpec = actualDTDSpec[0];
            actualDTDSpec = null;
        }
    }
}
