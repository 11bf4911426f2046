package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.MultiDocumentType;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a DocumentType: DTDs, W3C XML Schemas and RELAX NG schemas,
 * possibly composed. The schemas of each kind are loaded by a loader found
 * by name ({@link DTDLoader}, {@link WXSLoader}, {@link RNGLoader}) and
 * are cached by the {@link LoadDocument#getSubDocumentTypeCache
 * SubDocumentTypeCache}, if any.
 * <p>
 * Each load method clears the errors and warnings of the previous load.
 */
public class DocumentTypeLoader
{
    private String rncEncoding;
    private final ArrayList<LoadError> loadErrors = new ArrayList<LoadError>();
    private final ArrayList<LoadError> loadWarnings = new ArrayList<LoadError>();

    /**
     * Sets the encoding of the RELAX NG compact syntax schemas loaded by
     * {@link #loadSubDocumentType(URL, Console)}; null (the default) to
     * detect it.
     */
    public void setRNCEncoding(String encoding)
    {
        rncEncoding = encoding;
    }

    public String getRNCEncoding()
    {
        return rncEncoding;
    }

    /**
     * Get information about the load errors.
     *
     * @return an array of loading errors.
     */
    public LoadError[] getLoadErrors()
    {
        return loadErrors.toArray(new LoadError[loadErrors.size()]);
    }

    /**
     * Get information about the load warnings.
     *
     * @see #getLoadErrors
     */
    public LoadError[] getLoadWarnings()
    {
        return loadWarnings.toArray(new LoadError[loadWarnings.size()]);
    }

    /**
     * Loads the DocumentType specified by <code>spec</code>.
     *
     * @return the DocumentType or null if the main SubDocumentType cannot
     * be loaded.
     */
    public DocumentType loadDocumentType(DocumentTypeSpec spec,
                                         Console console)
    {
        clear();

        if (spec.documentType != null) {
            return spec.documentType;
        }

        SubDocumentType main = doLoad(spec.mainDocumentTypeSpec, console);
        if (main == null) {
            return null;
        }

        if (spec.auxDocumentTypeSpecs == null ||
            spec.auxDocumentTypeSpecs.length == 0) {
            return new SingleDocumentType(main);
        }

        // Each auxiliary SubDocumentType applies to the elements of its
        // target namespaces (spec.auxNamespaces).
        ArrayList<SubDocumentType> auxTypes = new ArrayList<SubDocumentType>();
        for (SubDocumentTypeSpec auxSpec : spec.auxDocumentTypeSpecs) {
            SubDocumentType aux = (auxSpec == null) ? null :
                doLoad(auxSpec, console);
            // An auxiliary schema which cannot be loaded is reported and
            // skipped.
            if (aux != null) {
                auxTypes.add(aux);
            }
        }

        return newDocumentType(main, auxTypes);
    }

    /**
     * Loads the schemas found at specified URLs and composes them: the first
     * one is the main schema, the others apply to the elements of their
     * target namespace. The kind of each schema is given by its extension
     * (see {@link #loadSubDocumentType(URL, Console)}).
     *
     * @return the DocumentType or null if one of the schemas cannot be
     * loaded.
     */
    public DocumentType loadDocumentType(URL[] schemaURLs, Console console)
    {
        clear();

        SubDocumentType main = null;
        ArrayList<SubDocumentType> auxTypes = new ArrayList<SubDocumentType>();

        for (int i = 0; i < schemaURLs.length; ++i) {
            SubDocumentType type = doLoad(toSpec(schemaURLs[i]), console);
            if (type == null) {
                return null;
            }

            if (i == 0) {
                main = type;
            } else {
                auxTypes.add(type);
            }
        }

        if (auxTypes.isEmpty()) {
            return new SingleDocumentType(main);
        }
        return newDocumentType(main, auxTypes);
    }

    /**
     * Loads the schema found at specified URL. Its kind is given by its
     * extension: <tt>dtd</tt> for a DTD, <tt>rng</tt> for a RELAX NG
     * schema, <tt>rnc</tt> for a RELAX NG schema using the compact syntax
     * and anything else for a W3C XML Schema.
     *
     * @return the SubDocumentType or null if it cannot be loaded.
     */
    public SubDocumentType loadSubDocumentType(URL schemaURL, Console console)
    {
        clear();
        return doLoad(toSpec(schemaURL), console);
    }

    /**
     * Loads the SubDocumentType specified by <code>spec</code>.
     *
     * @return the SubDocumentType or null if it cannot be loaded.
     */
    public SubDocumentType loadSubDocumentType(SubDocumentTypeSpec spec,
                                               Console console)
    {
        clear();
        return doLoad(spec, console);
    }

    // -----------------------------------------------------------------------

    private void clear()
    {
        loadErrors.clear();
        loadWarnings.clear();
    }

    private static DocumentType newDocumentType(
        SubDocumentType main, List<SubDocumentType> auxTypes)
    {
        return new MultiDocumentType(
            main, auxTypes.toArray(new SubDocumentType[auxTypes.size()]));
    }

    private SubDocumentTypeSpec toSpec(URL schemaURL)
    {
        String extension = URLUtil.getExtension(schemaURL);
        if ("dtd".equalsIgnoreCase(extension)) {
            return new SubDocumentTypeSpec(null, schemaURL);
        } else if ("rng".equalsIgnoreCase(extension)) {
            return new SubDocumentTypeSpec(schemaURL, false, null);
        } else if ("rnc".equalsIgnoreCase(extension)) {
            return new SubDocumentTypeSpec(schemaURL, true, rncEncoding);
        } else {
            return new SubDocumentTypeSpec(new NamespaceURLPair[] {
                new NamespaceURLPair(null, schemaURL)
            });
        }
    }

    private SubDocumentType doLoad(SubDocumentTypeSpec spec, Console console)
    {
        if (spec.subDocumentType != null) {
            return spec.subDocumentType;
        }

        DTDSpec dtdSpec = spec.dtdSpec;
        if (dtdSpec == null && spec.schemaKind ==
            com.obdelio.xml.validate.SchemaKind.DTD) {
            dtdSpec = new DTDSpec(null, spec.dtdPublicId,
                                  spec.dtdSystemId.toExternalForm(), null);
        }
        if (dtdSpec != null && dtdSpec.subDocumentType != null) {
            return dtdSpec.subDocumentType;
        }

        // A DTD having an internal subset is specific to its document.
        boolean cacheable =
            (dtdSpec == null || dtdSpec.getInternalSubsetFlag() == 0);
        String key = spec.toString();
        if (spec.schemaKind == com.obdelio.xml.validate.SchemaKind.RNG &&
            spec.rngEncoding != null) {
            key += " " + spec.rngEncoding;
        }

        SubDocumentTypeCache cache = LoadDocument.getSubDocumentTypeCache();
        if (cacheable && cache != null) {
            SubDocumentType cached = cache.getSubDocumentType(key);
            if (cached != null) {
                report(console, Msg.msg("usingCachedSchema", key));
                if (dtdSpec != null) {
                    dtdSpec.subDocumentType = cached;
                }
                return cached;
            }
        }

        report(console, Msg.msg("loadingSchema", key));

        SubDocumentType type = null;
        ArrayList<URL> sourceURLs = new ArrayList<URL>();
        try {
            switch (spec.schemaKind) {
            case DTD:
                {
                    DTDLoader loader = (DTDLoader)
                        newLoader("com.obdelio.xml.dtd.DTDLoaderImpl");
                    type = loader.loadSubDocumentType(dtdSpec, console);
                    addAll(loader.getLoadErrors(), loader.getLoadWarnings());
                    if (spec.dtdSystemId != null) {
                        sourceURLs.add(spec.dtdSystemId);
                    }
                }
                break;
            case WXS:
                {
                    WXSLoader loader = (WXSLoader)
                        newLoader("com.obdelio.xml.wxs.load.WXSLoaderImpl");
                    type = loader.loadSubDocumentType(spec.wxsLocations,
                                                      console);
                    addAll(loader.getLoadErrors(), loader.getLoadWarnings());
                    for (NamespaceURLPair pair : spec.wxsLocations) {
                        if (pair.url != null) {
                            sourceURLs.add(pair.url);
                        }
                    }
                }
                break;
            case RNG:
                {
                    RNGLoader loader = (RNGLoader)
                        newLoader("com.obdelio.xml.rng.load.RNGLoaderImpl");
                    type = loader.loadSubDocumentType(spec.rngURL,
                                                      spec.rngCompactSyntax,
                                                      spec.rngEncoding,
                                                      console);
                    addAll(loader.getLoadErrors(), loader.getLoadWarnings());
                    sourceURLs.add(spec.rngURL);
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
            loadErrors.add(new LoadErrorImpl(
                null, -1, -1,
                Msg.msg("cannotLoadSchema", key, ThrowableUtil.reason(e))));
            return null;
        }

        if (type != null) {
            if (dtdSpec != null && cacheable) {
                dtdSpec.subDocumentType = type;
            }
            if (cacheable && cache != null) {
                // All the files of the schema (DTD modules, included schemas): a cached type is
                // out of date as soon as any of them changes.
                if (type.getSchemaURLs() != null) {
                    sourceURLs.addAll(Arrays.asList(type.getSchemaURLs()));
                }
                cache.cacheSubDocumentType(
                    key, type, sourceURLs.toArray(new URL[sourceURLs.size()]));
            }
        }

        return type;
    }

    private static Object newLoader(String className)
        throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void addAll(LoadError[] errors, LoadError[] warnings)
    {
        loadErrors.addAll(Arrays.asList(errors));
        loadWarnings.addAll(Arrays.asList(warnings));
    }

    private static void report(Console console, String message)
    {
        if (console != null) {
            console.showMessage(message, Console.MessageType.INFO);
        }
    }
}
