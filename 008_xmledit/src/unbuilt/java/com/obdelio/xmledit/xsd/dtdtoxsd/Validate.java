/*
 * Validates XML documents against DTDs that are first converted to schemas, and writes every
 * problem to one report. main starts a thread that calls run, which calls configure and then
 * validate once for each remaining argument. configure reads the options, opens the report, sets
 * up the serialized-schema directories and loads any global DTD. Because the instance registers
 * itself with its document loader, openExternalDTDSubset is called back during each load and may
 * fill localDTD, which validate reads next. docDir is used at most once: the first DTD that loads
 * without errors gets documentation, and then the field is cleared.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.io.ApplicationImpl;
import com.jclark.xml.parse.io.Parser;
import com.jclark.xml.parse.io.ParserImpl;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TypedDocumentLoader;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xsd.validate.DocumentationGenerator;
import com.obdelio.xmledit.xsd.validate.SerializedSchemas;
import com.obdelio.xmledit.xsd.validate.ValidationError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Command-line tool which validates XML documents against a DTD.
 * By default, each XML document is validated against its own DTD.
 * A global DTD used for all documents can be specified using
 * option <tt>-d</tt> or <tt>-dd</tt>. See usage for the other options.
 */

public class Validate implements TypedDocumentLoader
{
    /**
     * The whole tool runs on a new thread, and run ends the JVM with System.exit, so nothing after
     * start() is relied on.
     */
    public static void main(final String[] args)
    {
        new Thread() {
                public void run() {
                    new Validate().run(args);
                }
            }.start();
    }

    /**
     * Prints the help text and exits with status 1, so every caller in configure stops there and
     * never reads a missing option value.
     */
    private static void usage()
    {
        System.out.println
            ("usage: java com.obdelio.xmledit.xsd.dtdtoxsd.Validate ?options? " +
             "?xml_doc ... xml_doc?\n" +
             "Options are:\n" +
             "  -o < file> Generate report in file < file>.\n" +
             "        Default: output report to console.\n" +
             "  -d <dtd> Use DTD <dtd> to validate XML documents.\n" +
             "        Default: use DTD specified in the XML document.\n" +
             "  -dd <pubid> <dtd> Same as '-d' except that first\n" +
             "        parameter specifies the public ID of the DTD.\n" +
             "        This public ID is mandatory if the DTD is\n" +
             "        to be serialized or deserialized.\n" +
             "  -r <dir> Load serialized DTDs from directory <dir>\n" +
             "        if found there, otherwise load DTDs from\n" +
             "        their XML sources.\n" +
             "  -w <dir> Serialize loaded DTDs to directory <dir>.\n" +
             "  -gendoc <dir> Generate documentation in directory <dir>.\n" +             
             "  -css <URL> Add link to specified CSS URL in generated\n" + 
             "        documentation.\n" +                      
             "  -v Be verbose. Default: be quiet.\n");
        System.exit(1);
    }

    /**
     * One loader is shared by the global and the local DTD conversions; reportDTDErrors reads its
     * errors and warnings right after each load call.
     */
    private DTDLoader dtdLoader = new DTDLoader();
    private DocumentLoader xmlDocLoader = new DocumentLoader();

    private boolean verbose = false;
    private DTD globalDTD = null;
    private String globalDTDPublicId = null;
    /**
     * inSchemas and outSchemas may be the same object when -r and -w name the same directory.
     */
    private SerializedSchemas inSchemas = null;
    private SerializedSchemas outSchemas = null;
    private File docDir = null;
    private String docCSS = null;

    private PrintWriter report;

    /**
     * Set only when the global DTD came from a serialized entry; openExternalDTDSubset uses it to
     * supply that entry's general entities.
     */
    private SerializedSchemas.Entry serializedGlobalDTDEntry = null;
    /**
     * Written by the openExternalDTDSubset callback while a document loads, and reset at the start
     * of each validate call.
     */
    private DTD localDTD = null;

    Validate()
    {
        // Registering this instance is what lets the loader call openExternalDTDSubset and the
        // other callbacks below.
        xmlDocLoader.setTypedDocumentLoader(this);
	xmlDocLoader.setNamespaceMode(0);
	xmlDocLoader.setAddedProperties(35);
    }

    /**
     * Every document is validated even after one fails. With three documents where only the second
     * is invalid, all three are reported and the exit status is 3. With no documents the status
     * stays 0.
     */
    final void run(String[] args)
    {
        int arg = configure(args);

        int status = 0;

        for (int i = arg; i < args.length; ++i) {
            boolean ok = validate(args[i]);
            if (!ok) {
                status = 3;
            }
        }

        // The report wraps System.out unless -o was given, so closing it here also closes standard
        // output just before the exit.
        report.flush();
        report.close();

        System.exit(status);
    }

    /**
     * Options must come before the documents: the first argument that does not start with '-' ends
     * the scan, and its index is returned. A repeated option keeps its last value.
     */
    private int configure(String[] args)
    {
        // -----------------------------------------------------------------
        // 1.

        String output = null;
        String globalDTDPath = null;
        String serialInputDir = null;
        String serialOutputDir = null;

        int arg = 0;

        for (; arg < args.length; ++arg) {
            String opt = args[arg];

            if ("-o".equals(opt)) {
                // Guards the value read. For args {"-o"}, arg+1 is 1, which is not below the
                // length of 1, so usage exits.
                if (arg+1 >= args.length) {
                    usage();
                }
                output = args[++arg];
            } else if ("-d".equals(opt)) {
                if (arg+1 >= args.length) {
                    usage();
                }
                globalDTDPath = args[++arg];
            } else if ("-dd".equals(opt)) {
                // -dd takes two values, hence arg+2.
                if (arg+2 >= args.length) {
                    usage();
                }
                // A later -d replaces only the path, so a public ID set by an earlier -dd is kept.
                globalDTDPublicId = args[++arg];
                globalDTDPath = args[++arg];
            } else if ("-r".equals(opt)) {
                if (arg+1 >= args.length) {
                    usage();
                }
                serialInputDir = args[++arg];
            } else if ("-w".equals(opt)) {
                if (arg+1 >= args.length) {
                    usage();
                }
                serialOutputDir = args[++arg];
            } else if ("-gendoc".equals(opt)) {
                if (arg+1 >= args.length) {
                    usage();
                }
                docDir = new File(args[++arg]);
                // The documentation directory must already exist; a missing one ends in usage.
                if (!docDir.isDirectory()) {
                    usage();
                }
            } else if ("-css".equals(opt)) {
                if (arg+1 >= args.length) {
                    usage();
                }                
                // The URL is trimmed, and a blank value is rejected.
                docCSS = args[++arg].trim();
                if (docCSS.length() == 0) {
                    usage();
                }
            } else if ("-v".equals(opt)) {
                verbose = true;
            } else if (opt.indexOf('-') == 0) {
                usage();
            } else {
                // assume this is an xml_doc
                break;
            }
        }


        // -----------------------------------------------------------------
        // 2.

        OutputStream os = null;

        // Without -o the report goes to the console.
        if (output == null) {
            os = System.out;
        } else {
            try {
                os = new FileOutputStream(output);
            } catch (IOException ex) {
                System.err.println
                    ("cannot create '" + output + "': " + ex.getMessage());
                System.exit(1);
            }
        }

        report = new PrintWriter(os);


        // -----------------------------------------------------------------
        // 3.

        if (serialInputDir != null) {
            try {
                inSchemas = new SerializedSchemas(serialInputDir);
            } catch (Exception ex) {
                System.err.println
                    ("cannot initialize serialized schemas '" +
                     serialInputDir + "': " + ex.getMessage());
                System.exit(1);
            }
        }

        if (serialOutputDir != null) {
            File out = new File(serialOutputDir);

            try {
                // Comparing canonical paths means "-r out -w ./out" shares one SerializedSchemas
                // instance instead of opening the directory twice.
                if (inSchemas != null &&
                    inSchemas.getDirectory().getCanonicalPath().
                    equals(out.getCanonicalPath())) {
                    outSchemas = inSchemas;
                } else {
                    outSchemas = new SerializedSchemas(out);
                }
            } catch (Exception ex) {
                System.err.println
                    ("cannot initialize serialized schemas '" +
                     serialOutputDir + "': " + ex.getMessage());
                System.exit(1);
            }
        }


        // -----------------------------------------------------------------
        // 4.

        if (globalDTDPath != null) {
            // The serialized form is tried first. deserializeGlobalDTD returns null unless -r and
            // a public ID were given and an entry exists; on null the DTD is parsed from its
            // source.
            globalDTD = deserializeGlobalDTD();
            if (globalDTD == null) {
                globalDTD = parseGlobalDTD(globalDTDPath);
            }

            // Exits with status 2 after flushing, so any DTD errors already written to the report
            // are kept.
            if (globalDTD == null) {
                report.flush();
                report.close();
                System.exit(2);
            }

            // Documentation failure ends the run only when no documents follow. Clearing docDir
            // stops validate from documenting local DTDs as well; reportDTDErrors may already have
            // cleared it.
            if (docDir != null) {
                if (!generateDocumentation(globalDTD, docDir) &&
                    arg >= args.length) {
                    report.flush();
                    report.close();
                    System.exit(2);
                }

                docDir = null;
            }
        }

        return arg;
    }

    /**
     * Returns false only when the generator throws an IOException; the time is printed either way
     * in verbose mode.
     */
    private boolean generateDocumentation(DTD dtd, File docDir)
    {
        long elapsed = 0;
        if (verbose) {
            System.err.print("Generating documentation in '" + docDir + "'");
            elapsed = System.currentTimeMillis();
        }

        DocumentationGenerator gen = new DocumentationGenerator(dtd);
        if (docCSS != null) {
            gen.setCSS(docCSS);
        }

        boolean ok = false;
        try {
            gen.generateAll(docDir);
            ok = true;
        } catch (IOException ex) {
            System.err.println
                ("cannot generate documentation in '" + docDir + "': " +
                 ex.getMessage());
        }

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        return ok;
    }

    /**
     * Returns null silently when no entry exists, and with a message when loading fails, so
     * configure falls back to parsing in both cases. The entry is recorded only on success.
     */
    private DTD deserializeGlobalDTD()
    {
        SerializedSchemas.Entry mne;
        if (inSchemas == null || globalDTDPublicId == null ||
            (mne = inSchemas.get(globalDTDPublicId)) == null) {
            serializedGlobalDTDEntry = null;
            return null;
        }

        long elapsed = 0;
        if (verbose) {
            System.err.print("Deserializing global DTD '" +
                             globalDTDPublicId + "'");
            elapsed = System.currentTimeMillis();
        }

        DTD dtd = null;
        try {
            dtd = (DTD)mne.loadSchema();
        } catch (Exception ex) {
            System.err.println
                ("cannot deserialize global DTD '" + globalDTDPublicId +
                 "': " + ex.getClass().getName() + ": " + ex.getMessage());
        }

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        if (dtd != null) {
            serializedGlobalDTDEntry = mne;
        }

        return dtd;
    }

    /**
     * Wraps the DTD file in a small in-memory document whose DOCTYPE points at it, and takes the
     * parsed DTD from the endProlog event. A one-element final array carries the result out of the
     * anonymous handler.
     */
    private DTD parseGlobalDTD(String dtdPath)
    {
        // -----------------------------------------------------------------
        // 1.

        final com.jclark.xml.parse.DTD[] dtds =
            new com.jclark.xml.parse.DTD[1];

        Parser parser = new ParserImpl();
        parser.setApplication(new ApplicationImpl() {
                public void endProlog(EndPrologEvent evt)
                    throws IOException {
                    dtds[0] = evt.getDTD();
                }
            });


        // -----------------------------------------------------------------
        // 2.

        StringBuffer buf = new StringBuffer();

        buf.append("<?xml version='1.0' encoding='UTF-8' ?>\n");

        if (globalDTDPublicId == null) {
            buf.append("<!DOCTYPE dummy SYSTEM ");
        } else {
            buf.append("<!DOCTYPE dummy PUBLIC '" +
                       globalDTDPublicId + "' ");
        }

        String dtdURL = FileUtil.fileToURL(dtdPath).toExternalForm();
        // Double quotes are used unless the URL itself contains one; in that case single quotes
        // are used.
        char quoteChar = (dtdURL.indexOf('\"') < 0) ? '\"' : '\'';

        buf.append(quoteChar);
        buf.append(dtdURL);
        buf.append(quoteChar);
        buf.append(">\n");

        buf.append("<dummy/>\n");


        // -----------------------------------------------------------------
        // 3.

        ByteArrayInputStream istream = null;
        try {
            // Every Java platform supports UTF-8, so the catch is never taken and istream is not
            // null.
            istream = new ByteArrayInputStream(buf.toString().getBytes("UTF8"));
        } catch (UnsupportedEncodingException ignored) {
            // can't happen.
        }

        // "bytes" only gives the in-memory entity a URL to stand for its own location.
        URL dummyURL = FileUtil.fileToURL("bytes");
        OpenEntity entity = new OpenEntity(istream,
                                           dummyURL.toExternalForm(), dummyURL);


        // -----------------------------------------------------------------
        // 4.

        long elapsed = 0;
        if (verbose) {
            System.err.print("Loading global DTD '" + dtdPath + "'");
            elapsed = System.currentTimeMillis();
        }

        try {
            parser.parseDocument(entity);
        } catch (IOException ex) {
            System.err.println
                ("cannot load '" + dtdPath + "': " + ex.getMessage());
            return null;
        }

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        // The parse can succeed with a DTD that declares no element; such a DTD is rejected here.
        if (!DTDUtil.isGrammar(dtds[0])) {
            System.err.println
                ("DTD '" + dtdPath +"' does not declare any element");
            return null;
        }


        // -----------------------------------------------------------------
        // 5.

        elapsed = 0;
        if (verbose) {
            System.err.print("Converting global DTD '" + dtdPath +
                             "' to schema");
            elapsed = System.currentTimeMillis();
        }

        // Converts the parsed DTD to a schema. Errors are printed to the report even when the
        // result is null, and only a non-null result is serialized.
        DTD dtd = dtdLoader.load(dtds[0]);

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        reportDTDErrors(dtdLoader, dtdPath);

        if (dtd != null) {
            serializeDTD(dtd, dtds[0]);
        }

        return dtd;
    }

    /**
     * Report lines use "path:E::: message" or "path:W::: message"; the empty fields stand where
     * document errors put line and column. Any error turns off documentation, and a blank line
     * follows warnings only.
     */
    private void reportDTDErrors(DTDLoader dtdLoader, String dtdPath)
    {
        String[] errors = dtdLoader.getErrors();
        if (errors.length > 0) {
            // Avoid generating documentation for an invalid DTD.
            docDir = null;

            for (int i = 0; i < errors.length; ++i) {
                report.print(dtdPath);
                report.print(":E::: ");
                report.println(errors[i]);
            }
        }

        String[] warnings = dtdLoader.getWarnings();
        if (warnings.length > 0) {
            for (int i = 0; i < warnings.length; ++i) {
                report.print(dtdPath);
                report.print(":W::: ");
                report.println(warnings[i]);
            }

            report.println();
        }
    }

    /**
     * Returns false when the document cannot be loaded, has no usable DTD, or has validation
     * errors.
     */
    private boolean validate(String xmlDocPath)
    {
        // -----------------------------------------------------------------
        // 1.

        localDTD = null;

        Document doc = null;

        try {
            long elapsed = 0;
            if (verbose) {
                System.err.print("Loading XML document '" + xmlDocPath + "'");
                elapsed = System.currentTimeMillis();
            }

            // The load may call openExternalDTDSubset, which is why localDTD was reset just above.
            doc = xmlDocLoader.load(new File(xmlDocPath));

            if (verbose) {
                elapsed = System.currentTimeMillis() - elapsed;
                System.err.println(" (" + elapsed + "ms)");
            }
        } catch (IOException ex) {
            System.err.println
                ("cannot load '" + xmlDocPath + "': " + ex.getMessage());
            return false;
        }


        // -----------------------------------------------------------------
        // 2.

        boolean isGlobal;
        DTD dtd;

        // A global DTD, when present, is used for every document instead of each document's own
        // DTD.
        if (globalDTD != null) {
            isGlobal = false;
            dtd = globalDTD;
        } else {
            isGlobal = true;
            dtd = localDTD;
                // Note: openExternalDTDSubset may have initialized localDTD
                // by deserialization while the document was being loaded.

            if (dtd == null) {
                // No serialized DTD or deserialization failed...

                dtd = parseLocalDTD(doc);
                    // Above call does the entire local DTD to schema
                    // conversion.
            }

            // parseLocalDTD or the loader has already printed why no DTD is available.
            if (dtd == null) {
                // Already reported.
                return false;
            }

            // Only the first document whose DTD converts reaches this point with docDir set; it is
            // then cleared.
            if (docDir != null) {
                generateDocumentation(dtd, docDir);
                docDir = null;
            }
        }


        // -----------------------------------------------------------------
        // 3.

        long elapsed = 0;
        if (verbose) {
            System.err.print("Validating '" + xmlDocPath + "'");
            elapsed = System.currentTimeMillis();
        }

        // The second argument is false when the global DTD is used and true for a document's own
        // DTD.
        ValidationError[] errors = dtd.validate(doc, isGlobal);

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        if (errors.length > 0) {
            for (int i = 0; i < errors.length; ++i) {
                ValidationError ex = errors[i];
                Element elem = ex.element;

                URL loc = elem.getLocation();
                int[] lc = (int[])elem.getProperty("LINE_COLUMN");
                String line, column;

                String loc2 = (loc == null) ? "" : loc.toString();

                if (lc == null) {
                    line = column = "";
                } else {
                    line = Integer.toString(lc[0]);
                    column = Integer.toString(lc[1]);
                }

                report.print(loc2);
                report.print(":E:");
                report.print(line);
                report.print(':');
                report.print(column);
                report.print(": ");
                report.print(ex.message);

                if (ex.constraint != null) {
                    report.print(" [");
                    report.print(ex.constraint);
                    report.print(']');
                }
                report.println();
            }

            // A blank line ends the error list of each invalid document.
            report.println();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses the DTD that the loader stored as the document's "DTD" property. DTD errors are
     * prefixed with the DTD's system ID, or with an internal-subset label and the document
     * location when there is none.
     */
    private DTD parseLocalDTD(Document doc)
    {
        // -----------------------------------------------------------------
        // 1.

        com.jclark.xml.parse.DTD dtd = (com.jclark.xml.parse.DTD)
            doc.getProperty("DTD");

        if (dtd == null || !DTDUtil.isGrammar(dtd)) {
            System.err.println
                ("'" + doc.getLocation() + "' has no DTD or " +
                 "its DTD does not declare any element");
            return null;
        }


        // -----------------------------------------------------------------
        // 2.

        long elapsed = 0;
        if (verbose) {
            System.err.print("Converting DTD local to '" + doc.getLocation() +
                             "' to schema");
            elapsed = System.currentTimeMillis();
        }

        DTD local = dtdLoader.load(dtd);

        if (verbose) {
            elapsed = System.currentTimeMillis() - elapsed;
            System.err.println(" (" + elapsed + "ms)");
        }

        String dtdSystemId = DTDUtil.getSystemId(dtd);

        String errorId; // Prefix of the reported DTD errors.
        if (dtdSystemId == null) {
            errorId = "[DTD internal subset] " + doc.getLocation();
        } else {
            errorId = dtdSystemId;
        }

        reportDTDErrors(dtdLoader, errorId);

        if (local != null) {
            serializeDTD(local, dtd);
        }

        return local;
    }

    /**
     * Saves nothing without -w or when the schema has no public ID. Otherwise the schema is stored
     * under that ID, together with the general entity IDs taken from the parsed DTD.
     */
    private void serializeDTD(DTD dtd, com.jclark.xml.parse.DTD xpDTD)
    {
        if (outSchemas == null) {
            return;
        }

        String publicId = dtd.getPublicId();
	if (publicId == null) {
	    return;
	}

	// The entity IDs come from the parser's DTD, not from the converted schema, so both arguments
	// are needed.
	String gextIds = DTDUtil.getGeneralEntities(xpDTD);

	try {
            long elapsed = 0;
            if (verbose) {
                System.err.print("Serializing DTD '" + publicId + "'");
                elapsed = System.currentTimeMillis();
            }

	    outSchemas.save(publicId, dtd, gextIds);

            if (verbose) {
                elapsed = System.currentTimeMillis() - elapsed;
                System.err.println(" (" + elapsed + "ms)");
            }
	} catch (IOException ex) {
	    System.err.print("cannot serialize DTD '" + publicId + "': " +
			     ex.getMessage());
	}
    }

    // -----------------------------------------------------------------

    public void startRootElement(Document doc, boolean hasDoctype,
				 StartElementEvent evt)
	throws IOException
    {
        // empty
    }

    /**
     * With a global DTD, the document's own external subset is never opened: the loader gets the
     * general entities of the serialized global entry, or null when the global DTD was parsed.
     * Without a global DTD, a serialized entry for the public ID is loaded into localDTD and its
     * entities file is returned. If that load throws, localDTD stays null and validate parses the
     * local DTD.
     */
    public OpenEntity openExternalDTDSubset(String systemId, URL location,
                                            String publicId)
        throws IOException
    {
        if (globalDTD != null) {
            if (serializedGlobalDTDEntry != null) {
                return DTDUtil.toOpenEntity(serializedGlobalDTDEntry.
                                            getGeneralEntitiesURL());
            } else {
                return null;
            }
        } else {
            SerializedSchemas.Entry mne;

            if (inSchemas == null || publicId == null ||
                (mne = inSchemas.get(publicId)) == null) {
                return null;
            }

            long elapsed = 0;
            if (verbose) {
                System.err.print(" [[[Deserializing local DTD '" +
                                 publicId + "'");
                elapsed = System.currentTimeMillis();
            }

            try {
                localDTD = (DTD)mne.loadSchema();
            } catch (Exception ex) {
                System.err.println
                    ("cannot deserialize local DTD '" + publicId +
                     "': " + ex.getClass().getName() + ": " +
                     ex.getMessage());
            }

            if (verbose) {
                elapsed = System.currentTimeMillis() - elapsed;
                System.err.print(" (" + elapsed + "ms)]]]");
            }

            return DTDUtil.toOpenEntity(mne.getGeneralEntitiesURL());
        }
    }

    /**
     * Returns null, so the loaded document's root element is not treated as coming from an entity.
     */
    public String getDocumentElementEntityName()
    {
	return null; // Not an entity.
    }
}
