/*
 * Runs an XSL-FO document through Apache FOP to write an output file, and plugs FOP into the
 * FOProcessorBase framework. processFO points commons-logging output at the caller's console for
 * one run. doProcessFO then builds a FopFactoryBuilder from the optional fop.conf or from
 * defaults, and applies the name/value parameters. It takes the output MIME type from the
 * "renderer" parameter or from the output file's extension, and pipes the FO stream through an
 * identity transformer into FOP's SAX handler. Fonts are resolved against the configuration's
 * directory through ResourceResolverEx, which also copes with jar: bases.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.foprocessor.FOProcessorBase;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.fonts.FontManager;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;

public class FOP extends FOProcessorBase
{
    static {
        // The property is JVM-wide and is set when the class loads. It applies to FOP's own
        // commons-logging output as well as to the logger that doProcessFO obtains.
        System.setProperty("org.apache.commons.logging.Log",
            "com.obdelio.xmleditext.fop1_foprocessor.ConsoleLogger");
    }

    /**
     * Shared with every preferences sheet returned by getPreferencesSheet, so the options editor
     * and the conversion use the same configuration location.
     */
    private final ConfigInfo configInfo;

    public FOP()
    {
        // On Unix the relative path is "fop/fop.conf", since File.separatorChar is '/'.
        this.configInfo = new ConfigInfo("XXE_FOP_CONFIG",
            "fop" + File.separatorChar + "fop.conf");
    }

    @Override
    public String getName()
    {
        return "FOP";
    }

    @Override
    public String getDescription()
    {
        return
            "FOP 2.11, converts XSL-FO to PDF and PostScript\u00AE.\n" +
            "See http://xmlgraphics.apache.org/fop/.";
    }

    @Override
    public PreferencesSheet getPreferencesSheet()
    {
        // A new sheet is built on each call, but every sheet wraps the same configInfo.
        return new FOPOptions(configInfo);
    }

    @Override
    public void processFO(URL fo, File output, String[] args,
                          Console console) throws Exception
    {
        // The console is reset to null in finally, so it is cleared even when the conversion
        // throws.
        ConsoleLogger.setConsole(console);
        try {
            doProcessFO(fo, output, args);
        } finally {
            ConsoleLogger.setConsole(null);
        }
    }

    private void doProcessFO(URL fo, File output, String[] args) throws Exception
    {
        Log logger = LogFactory.getLog(FOP.class);

        // The builder is created before the parameters are applied, so parameters override
        // fop.conf. For example, "source-resolution" replaces both the configured value and the
        // 120 dpi default.
        FopFactoryBuilder factoryBuilder = createFopFactoryBuilder(logger);
        String mime = configureFactoryBuilder(factoryBuilder, args, logger);

        // The extension is only used when no valid "renderer" parameter was given. Matching
        // ignores case, so an extension of PS maps to application/postscript.
        if (mime == null) {
            String ext = FileUtil.getExtension(output);
            if (ext == null) {
                // fileExtensionToMimeType calls equalsIgnoreCase on its argument, so it must not
                // get null. The empty string matches nothing and leads to the exception below.
                ext = "";
            }

            mime = fileExtensionToMimeType(ext);
            if (mime == null) {
                throw new IllegalArgumentException(
                    "cannot guess output format from extension '" + ext + "'");
            }
        }

        // Resolve relative references against the directory of the FO file.
        URL baseURL = URLUtil.getParent(fo);
        // URLUtil.getParent or urlToURI may yield null. In that case the builder keeps its base
        // from fop.conf or the current directory. When set, this base replaces the one taken from
        // the configuration file.
        if (baseURL != null) {
            URI baseURI = URLUtil.urlToURI(baseURL);
            if (baseURI != null) {
                factoryBuilder.setBaseURI(baseURI);
            }
        }

        // Create a FopFactory:
        FopFactory fopFactory = factoryBuilder.build();

        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

        InputStream foStream = null;
        OutputStream os = null;

        try {
            foStream = fo.openStream();
            // The system id lets relative references met while parsing the FO document resolve
            // against its URL.
            StreamSource src = new StreamSource(foStream, fo.toExternalForm());

            // Buffered, and closed in finally, which flushes the buffer to the file.
            os = new BufferedOutputStream(new FileOutputStream(output));

            // The MIME type selects which FOP renderer writes to os.
            Fop fop = fopFactory.newFop(mime, foUserAgent, os);

            // FOP's default handler does the layout and rendering as the SAX events arrive.
            SAXResult res = new SAXResult(fop.getDefaultHandler());

            // Setup JAXP using identity transformer
            TransformerFactory factory = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the FO document unchanged into FOP's handler
            // as SAX events.
            Transformer transformer = factory.newTransformer();

            // Setup input and output for XSLT transformation
            transformer.transform(src, res);

            // Result processing
            FormattingResults foResults = fop.getResults();
            // The page count is only complete after transform has returned.
            logger.info("Generated " + foResults.getPageCount() + " pages.");
        } finally {
            if (foStream != null) {
                foStream.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Parse failures are logged and not rethrown; the builder then falls back to defaults. fopConf
     * is set to null on failure, so the font resolver below is installed only for a configuration
     * that parsed.
     */
    private FopFactoryBuilder createFopFactoryBuilder(Log logger)
    {
        FopFactoryBuilder builder = null;
        URL fopConf = this.configInfo.getConfigURL();
        if (fopConf != null && URLUtil.exists(fopConf)) {
            InputStream confStream = null;
            try {
                confStream = fopConf.openStream();
                FopConfParser parser =
                    new FopConfParser(confStream, fopConf.toURI());
                builder = parser.getFopFactoryBuilder();
            } catch (Exception e) {
                logger.error("cannot parse configuration file '" + fopConf +
                             "': " + e, e);
                fopConf = null;
            } finally {
                if (confStream != null) {
                    try {
                        confStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        if (builder == null) {
            // With no usable fop.conf, relative references resolve against the process's current
            // working directory.
            builder = new FopFactoryBuilder(new File(".").toURI());
        }

        // Applied after parsing, so a source resolution from fop.conf (say 72) is replaced by 120.
        // Only the "source-resolution" parameter can change it afterwards.
        builder.setSourceResolution(120f);

        if (fopConf != null) {
            URL fopDir = URLUtil.getParent(fopConf);
            if (fopDir != null) {
                URI fontBaseURI = URLUtil.urlToURI(fopDir);
                if (fontBaseURI != null) {
                    FontManager m = builder.getFontManager();

                    // Relative font embed-url values then resolve against the directory holding
                    // fop.conf. The "font-base" parameter can install a different resolver later.
                    m.setResourceResolver(
                        createResourceResolver(fontBaseURI));
                }
            }
        }

        return builder;
    }

    /**
     * The internal resolver resolves relative URIs against fontBaseURI. It passes the result to
     * ResourceResolverEx, which re-resolves against a jar: base before the default resolver loads
     * the resource.
     */
    private static final InternalResourceResolver
        createResourceResolver(URI fontBaseURI)
    {
        return ResourceResolverFactory.createInternalResourceResolver(fontBaseURI,
            new ResourceResolverEx(fontBaseURI,
                ResourceResolverFactory.createDefaultResourceResolver()));
    }

    /**
     * Resolver that handles jar: base URIs itself. java.net.URI treats jar:file:...!/dir/ as
     * opaque and cannot resolve relative references against it (InternalResourceResolver then
     * hands them on unresolved), but java.net.URL's jar handler can. InternalResourceResolver
     * cannot be extended outside FOP, so this wraps the resolver it hands URIs to.
     */
    private static final class ResourceResolverEx implements ResourceResolver
    {
        private final ResourceResolver resolver;
        /**
         * Non-null only when the base URI has the jar scheme and parses as a URL.
         */
        private URL jarBaseURL;

        public ResourceResolverEx(URI base, ResourceResolver resolver)
        {
            this.resolver = resolver;

            // jarBaseURL stays null for non-jar bases and for malformed ones, and those are
            // already resolved by InternalResourceResolver.
            if ("jar".equals(base.getScheme())) {
                try {
                    jarBaseURL = new URL(base.toASCIIString());
                } catch (MalformedURLException ignored) {
                }
            }
        }

        /**
         * Example: base jar:file:/a/f.jar!/fop/ with "fonts/x.ttf" gives
         * jar:file:/a/f.jar!/fop/fonts/x.ttf. If either conversion fails, the URI is passed on
         * unchanged.
         */
        private URI resolveFromBase(URI uri)
        {
            if (jarBaseURL != null) {
                try {
                    URL u = new URL(jarBaseURL, uri.toASCIIString());
                    uri = new URI(u.toExternalForm());
                } catch (Exception ignored) {
                }
            }

            return uri;
        }

        @Override
        public Resource getResource(URI uri) throws IOException
        {
            return resolver.getResource(resolveFromBase(uri));
        }

        @Override
        public OutputStream getOutputStream(URI uri) throws IOException
        {
            return resolver.getOutputStream(resolveFromBase(uri));
        }
    }

    /**
     * args holds pairs: args[i] is a name and args[i + 1] its value. A pair whose name or value is
     * blank after trimming is skipped, and unknown names are ignored. Returns the MIME type from
     * the last "renderer" pair, or null. For example, "pdf" followed by "xyz" yields null.
     */
    private static final String configureFactoryBuilder(
        FopFactoryBuilder factoryBuilder, String[] args, Log logger)
        throws Exception
    {
        String mime = null;

        if (args != null) {
            FontManager fontManager = factoryBuilder.getFontManager();

            String param;
            String value;

            for (int i = 0; i < args.length; i += 2) {
                param = args[i];
                if (param == null || (param = param.trim()).length() == 0) {
                    continue;
                }

                value = args[i + 1];
                if (value == null || (value = value.trim()).length() == 0) {
                    continue;
                }

                if ("strict-validation".equals(param)) {
                    // Here and in the other boolean parameters, only the exact value "true"
                    // enables the setting. "TRUE" or "yes" disables it.
                    factoryBuilder.setStrictFOValidation("true".equals(value));
                } else if ("strict-configuration".equals(param)) {
                    factoryBuilder.setStrictUserConfigValidation("true".equals(value));
                } else if ("source-resolution".equals(param)) {
                    // The default of -1 makes unparseable text fail the same v <= 0 test as zero
                    // and negative values. For example, "abc" gives -1, which logs a warning and
                    // leaves the builder unchanged.
                    float v = parseFloat(value, -1);
                    if (v <= 0.0f) {
                        invalidParameter(param, value, logger);
                    } else {
                        factoryBuilder.setSourceResolution(v);
                    }
                } else if ("target-resolution".equals(param)) {
                    float v = parseFloat(value, -1);
                    if (v <= 0.0f) {
                        invalidParameter(param, value, logger);
                    } else {
                        factoryBuilder.setTargetResolution(v);
                    }
                } else if ("break-indent-inheritance".equals(param)) {
                    factoryBuilder.setBreakIndentInheritanceOnReferenceAreaBoundary("true".equals(value));
                } else if ("page-width".equals(param)) {
                    // Lengths are passed as text without checking; FOP interprets them.
                    factoryBuilder.setPageWidth(value);
                } else if ("page-height".equals(param)) {
                    factoryBuilder.setPageHeight(value);
                } else if ("complex-scripts".equals(param)) {
                    // Complex scripts stay enabled for every value except exactly "disabled".
                    factoryBuilder.setComplexScriptFeatures(! "disabled".equals(value));
                } else if ("font-base".equals(param)) {
                    URI uri = parseURI(value);
                    if (uri == null) {
                        invalidParameter(param, value, logger);
                    } else {
                        // Replaces the resolver installed for the fop.conf directory in
                        // createFopFactoryBuilder.
                        fontManager.setResourceResolver(createResourceResolver(uri));
                    }
                } else if ("use-cache".equals(param)) {
                    if (! "true".equals(value)) {
                        // Any value other than "true" turns the font cache off.
                        fontManager.disableFontCache();
                    }
                } else if ("cache-file".equals(param)) {
                    URI uri = parseURI(value);
                    if (uri == null) {
                        invalidParameter(param, value, logger);
                    } else {
                        fontManager.setCacheFile(uri);
                    }
                } else if ("base14-kerning".equals(param)) {
                    fontManager.setBase14KerningEnabled("true".equals(value));
                } else if ("renderer".equals(param)) {
                    mime = fileExtensionToMimeType(value);
                    if (mime == null) {
                        invalidParameter(param, value, logger);
                    }
                }
            }
        } 

        return mime;
    }

    /**
     * Returns defaultValue when the text is not a valid float.
     */
    private static final float parseFloat(String value, float defaultValue)
    {
        float f = defaultValue;

        try {
            f = Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
        }

        return f;
    }

    /**
     * Tries an XML catalog mapping first and otherwise uses the value as given. Returns null only
     * on URI syntax errors, so a relative value such as "fonts/" is accepted as a relative URI.
     */
    private static final URI parseURI(String value)
    {
        // Resolve value using the XML catalogs, if possible.
        String s = XMLCatalogs.resolveURI(value);
        if (s != null) {
            value = s;
        }

        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException ignored) {
        }

        return uri;
    }

    /**
     * Comparison ignores case, and ext must not be null. Returns null for any extension not
     * listed, which callers report as an error or a warning.
     */
    private static final String fileExtensionToMimeType(String ext)
    {
        String mime;

        if (ext.equalsIgnoreCase("pdf")) {
            mime = "application/pdf";
        } else if (ext.equalsIgnoreCase("ps")) {
            mime = "application/postscript";
        } else if (ext.equalsIgnoreCase("pcl")) {
            mime = "application/x-pcl";
        } else if (ext.equalsIgnoreCase("rtf")) {
            mime = "application/rtf";
        } else if (ext.equalsIgnoreCase("mif")) {
            mime = "application/mif";
        } else if (ext.equalsIgnoreCase("txt")) {
            mime = "text/plain";
        } else if (ext.equalsIgnoreCase("svg")) {
            mime = "image/svg+xml";
        } else if (ext.equalsIgnoreCase("tiff") ||
                   ext.equalsIgnoreCase("tif")) {
            mime = "image/tiff";
        } else if (ext.equalsIgnoreCase("gif")) {
            mime = "image/gif";
        } else if (ext.equalsIgnoreCase("jpeg") ||
                   ext.equalsIgnoreCase("jpg")) {
            mime = "image/jpeg";
        } else if (ext.equalsIgnoreCase("png")) {
            mime = "image/png";
        } else {
            mime = null;
        }

        return mime;
    }

    private static final void invalidParameter(String param, String value,
                                               Log logger)
    {
        logger.warn("'" + value + "', invalid value for parameter '" + param + "'");
    }
}
