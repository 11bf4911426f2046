/*
 * Implements the schemadoc command, which reads a DTD, W3C XML Schema or RELAX NG schema and
 * writes an HTML reference manual for it into a directory. parseOptions first lets the base class
 * strip the common options, then reads -css, -charset and -xxe and demands exactly two positional
 * arguments. doRun loads the schema, creates the output directory if needed, then configures a
 * documentation generator chosen by schema kind. Any IOException along the way, including a schema
 * that fails to load, ends the process with exit code 30.
 */
package com.obdelio.xml.xmltool;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.rng.validate.DocumentationGenerator;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.File;
import java.io.IOException;

final class SchemaDoc extends Processor
{
    /**
     * URL written into the generated HTML as a style sheet link; null means no link.
     */
    private String css = null;
    private String htmlCharset = null;
    private boolean xxeAnnotations = false;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public SchemaDoc()
    {}

    /**
     * Own options must come before the positional arguments: the loop stops at the first argument
     * not starting with '-', and an unknown '-' option calls usage. Example: "-css s.css a.rng
     * out" stops at i=2 with 4 arguments, so i+2 equals the length and {a.rng, out} is returned.
     * "a.rng -css s.css out" stops at i=0 with 4 arguments and exits through usage.
     */
    protected String[] parseOptions(String[] args)
    {
        String[] args_ = super.parseOptions(args);

        int i;
        for (i = 0; i < args_.length; ++i) {
            String arg = args_[i];

            if ("-charset".equals(arg)) {
                if (i + 1 >= args_.length)
                    usage();

                htmlCharset = args_[++i];
            } else if ("-css".equals(arg)) {
                if (i + 1 >= args_.length)
                    usage();

                css = args_[++i];
            } else if ("-xxe".equals(arg)) {
                xxeAnnotations = true;
            } else if (arg.startsWith("-"))
                usage();
            else
                break;
        }

        if (i + 2 != args_.length)
            usage();

        String[] result = new String[args_.length - i];
        System.arraycopy(args_, i, result, 0, result.length);
        return result;
    }

    protected void printUsage()
    {
        err.println(
          "usage: xmltool schemadoc schemadoc_options common_options " +
          "schema doc_dir\n" +
          "Generate in directory doc_dir a reference manual " +
          "in HTML format\n" +
          "for schema file schema.\n" +
          "schema must be a DTD having a '.dtd' extension or\n" +
          "a W3C XML Schema having a '.xsd', '.xs' or '.wxs' extension or\n" +
          "a RELAX NG schema having a '.rng' or '.rnc' (compact syntax)\n" +
          "extension.\n" +
          "doc_dir is automatically created if it does not exist.");
    }

    protected void printOptions()
    {
        err.println(
            "Schemadoc options are:\n" +
            "  -css css_url Specifies the URL of the CSS style sheet used\n" +
            "      for the generated HTML.\n" +
            "      Default: generated HTML does not have a\n" +
            "      <link rel=\"stylesheet\">.\n" +
            "  -charset encoding Specifies the charset used for the generated\n" +
            "      HTML.\n" +
            "      Default: use platform default encoding and generated HTML\n" +
            "      does not have a <meta http-equiv=\"Content-Type\">.\n" +
            "  -xxe Generate annotations which are meaningful when\n" +
            "      using the schema with ObdeLio XML Editor.");

        super.printOptions();
    }

    // ---------------------------------------------------------------------
    // Action
    // ---------------------------------------------------------------------

    protected void doRun(String[] args)
    {
        // parseOptions guarantees exactly two arguments here: the schema and the output directory.
        File schemaFile = new File(args[0]);
        File docDir = new File(args[1]);

        try {
            reportInfo("Loading schema \"{0}\"...", schemaFile);
            // The schema is loaded before the output directory is created, so a schema with errors
            // leaves no new directory behind.
            SubDocumentType type = loadSubDocumentType(schemaFile);

            if (!docDir.isDirectory()) {
                reportInfo("Creating documentation directory \"{0}\"...",
                           docDir);
                FileUtil.checkedMkdirs(docDir);
            }

            reportInfo("Generating the documentation of schema " +
                       "\"{0}\" in directory \"{1}\"...",
                       schemaFile, docDir);
            generateDocumentation(type, docDir);
        } catch (IOException e) {
            reportError(30, "Cannot generate the documentation of schema " +
                        "\"{0}\" in directory \"{1}\": {2}",
                        schemaFile, docDir, ThrowableUtil.reason(e));
        }
    }
    
    /**
     * Load errors are reported first, then warnings, even when loading succeeds. A null type
     * becomes an IOException, so doRun reports it with exit code 30.
     */
    private SubDocumentType loadSubDocumentType(File file)
        throws IOException
    {
        DocumentTypeLoader loader = new DocumentTypeLoader();

        if (rncEncoding != null)
            loader.setRNCEncoding(rncEncoding);

        SubDocumentType type =
            loader.loadSubDocumentType(FileUtil.fileToURL(file), this);

        reportLoadErrors(loader.getLoadErrors(), false);
        reportLoadErrors(loader.getLoadWarnings(), true);

        if (type == null)
            throw new IOException("schema \"" + file + "\" has errors");

        return type;
    }

    private void generateDocumentation(SubDocumentType type, File docDir)
        throws IOException
    {
        DocumentationGeneratorBase generator;

        // Only RELAX NG schemas use the RNG generator, so -xxe has no effect for DTDs and W3C XML
        // Schemas, which share the wxs generator.
        switch (type.getSchemaKind()) {
        case RNG :
            generator = new DocumentationGenerator();
            
            if (xxeAnnotations) {
                ((DocumentationGenerator) generator).setAnnotated(true);
            }

            break;
        default :
            // DTDs and W3C XML Schemas.
            generator =
                new com.obdelio.xml.wxs.validate.DocumentationGenerator();
            break;
        }

        // -------------------------------------------------------------------

        if (css != null)
            generator.setCSS(css);

        // Giving -charset also turns on the Content-Type meta element; without it the meta element
        // is explicitly turned off.
        if (htmlCharset != null) {
            generator.setCharset(htmlCharset);
            generator.setContentMetaAdded(true);
        } else
            generator.setContentMetaAdded(false);

        // -------------------------------------------------------------------

        generator.initSubDocumentType(type);
        // The schema is handed to the generator only after every setting above is applied;
        // generateAll then writes all pages into docDir.
        generator.generateAll(docDir);
    }
}
