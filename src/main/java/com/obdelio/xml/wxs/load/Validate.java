/*
 * Command-line tool that checks XML documents against W3C XML Schemas and writes each error to a
 * report. main starts a thread that calls run. run calls configure, which parses options, opens
 * the report, sets up the serialized-schema directories and, when -s or -ss is given, loads one
 * global schema. run then validates each remaining argument. Each document is checked against the
 * global schema, or else against the schemas named on its own root element. docDir is shared
 * state: documentation is generated at most once, and schema errors cancel it. Exit status is 1
 * for usage or setup errors, 2 when the global schema cannot be loaded, 3 when any document fails,
 * otherwise 0.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.wxs.validate.DocumentationGenerator;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.SchemaUtil;
import com.obdelio.xml.wxs.validate.SerializedSchemas;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.SAXException;

public class Validate
{
    public static void
    main(final String[] args)
    {
	// args is final so the anonymous thread can read it; run always ends the process with
	// System.exit, so it does not matter that main returns first.
	new Thread() {
		public void run() {
		    new Validate().run(args);
		}
	    }.start();
    }

    private static void
    usage()
    {
	// After printing, the process exits with status 1, so callers never get control back; this is
	// why code after a usage() call can index args without further checks.
	System.out.println(
	"usage: java com.obdelio.xml.wxs.load.Validate ?options? ?xml_doc ... xml_doc?\n" +
	"Options are:\n" +
 	"  -o < file> Generate report in file < file>.\n" +
	"        Default: output report to console.\n" +
	"  -s <schema> Use schema <schema> to validate XML documents.\n" +
	"        Default: use what is specified by xsi:schemaLocation\n" +
	"        and xsi:noNamespaceSchemaLocation.\n" +
	"  -ss <namespace> <schema> Same as '-s' except that first\n" +
	"        parameter specifies the target namespace\n" +
	"        of the schema.\n" +
	"        This target namespace is mandatory if the schema is\n" +
	"        to be deserialized.\n" +
	"        It is possible to specify several '-s' and '-ss'\n" +
	"        options.\n" +
	"  -r <dir> Load serialized schemas from directory <dir>\n" + 
	"        if found there, otherwise load schemas from\n" + 
	"        their XML sources.\n" +
 	"  -w <dir> Serialize loaded schemas to directory <dir>.\n" +
	"  -gendoc <dir> Generate documentation in directory <dir>.\n" +
	"  -css <URL> Add link to specified CSS URL in generated\n" +
	"        documentation.\n" +
	"  -v Be verbose. Default: be quiet.\n");
	System.exit(1);
    }

    /**
     * One loader serves every schema load; reportSchemaErrors reads its errors and warnings right
     * after each load.
     */
    private SchemaLoader schemaLoader = new SchemaLoader();
    private DocumentLoader xmlDocLoader = new DocumentLoader();
    private boolean verbose = false;
    /**
     * inSchemas and outSchemas may refer to the same object when -r and -w name the same
     * directory.
     */
    private SerializedSchemas inSchemas = null;
    private SerializedSchemas outSchemas = null;
    /**
     * A null value means no documentation was requested, it has already been generated, or schema
     * errors cancelled it.
     */
    private File docDir = null;
    private String docCSS = null;
    private PrintWriter report;

    /**
     * Set only from -s and -ss options; when it stays null, each document's own schema locations
     * are used.
     */
    private Schema globalSchema = null;

    Validate()
    {
	// Elements get their source URL, line/column and declared prefixes.
	xmlDocLoader.setOptions(7);
    }

    final void
    run(String[] args)
    {
	// argi is the index of the first XML document argument, or args.length when there are none.
	int argi = configure(args);
	
	int status = 0;

        // A failed document sets status 3 but does not stop the loop, so every document still gets
        // checked.
        for(int i = argi; i < args.length; ++i)
	{  
	    String xmlDoc = args[i];

	    if(!validate(xmlDoc))
		status = 3;
        }

	// The report is flushed and closed by hand because System.exit does not flush a PrintWriter;
	// when no -o is given, this also closes System.out.
	report.flush();
        report.close();

	System.exit(status);
    }

    /**
     * Options are read until the first argument that does not start with '-'. For example, with
     * "-v -s a.xsd doc.xml", -s consumes a.xsd, the loop stops at doc.xml and 3 is returned.
     */
    private int
    configure(String[] args)
    {
	String reportFile = null;
	ArrayList schemaLocations = new ArrayList();
	String inSchemasDir = null;
	String outSchemasDir = null;

	int argi;
	for(argi = 0; argi < args.length; ++argi)
	{
	    String arg = args[argi];

            if("-o".equals(arg))
	    {
		// Every option that takes a value checks that the value exists before args[++argi] reads
		// it.
		if(argi + 1 >= args.length)
		    usage();

		reportFile = args[++argi];
	    }
            else if("-s".equals(arg))
	    {
		if(argi + 1 >= args.length)
		    usage();

		addSchemaLocation(null, args[++argi], schemaLocations);
	    }
	    else if("-ss".equals(arg))
	    {
		// -ss takes two values, so argi + 2 must be in range; with argi 4 and 7 arguments, 6 < 7
		// passes, and argi then moves past both values.
		if(argi + 2 >= args.length)
		    usage();
		
		addSchemaLocation(args[argi + 1], args[argi + 2], 
				  schemaLocations);
		argi += 2;
	    }
	    else if("-r".equals(arg))
	    {
		if(argi + 1 >= args.length)
		    usage();

		inSchemasDir = args[++argi];
	    }
	    else if("-w".equals(arg))
	    {
		if(argi + 1 >= args.length)
		    usage();

		outSchemasDir = args[++argi];
	    }
	    else if("-gendoc".equals(arg))
	    {
		if(argi + 1 >= args.length)
		    usage();

		docDir = new File(args[++argi]);
		// The documentation directory must already exist; it is not created.
		if(!docDir.isDirectory())
		    usage();
	    }
	    else if("-css".equals(arg))
	    {
		if(argi + 1 >= args.length)
		    usage();

		docCSS = args[++argi].trim();
		if(docCSS.length() == 0)
		    usage();
	    }
            else if("-v".equals(arg))
	    {
                verbose = true;
	    }
	    else if(arg.indexOf('-') == 0)
	    {
		usage();
	    }
	    else
	    {
		// An XML document.
		break;
	    }
	}

	OutputStream stream = null;

	if(reportFile == null)
	{
	    stream = System.out;
	}
	else
	{
	    try
	    {
		stream = new FileOutputStream(reportFile);
	    }
	    catch(IOException e)
	    {
		System.err.println("cannot create '" +
		    reportFile + "': " + e.getMessage());
                System.exit(1);
	    }
	}

        report = new PrintWriter(stream);

	if(inSchemasDir != null)
	{
	    try
	    {
		inSchemas = new SerializedSchemas(inSchemasDir);
	    }
	    catch(Exception e)
	    {
		System.err.println("cannot initialize serialized schemas '" +
                    inSchemasDir + "': " + e.getMessage());
                System.exit(1);
	    }
	}

	if(outSchemasDir != null)
	{
	    File dir = new File(outSchemasDir);

	    try
	    {
		// Canonical paths are compared, so "dir" and "./dir" count as the same directory and the
		// single SerializedSchemas instance is shared.
		if(inSchemas != null && 
		   inSchemas.getDirectory().
		   getCanonicalPath().equals(dir.getCanonicalPath()))
		{
		    outSchemas = inSchemas;
		}
		else
		{
		    outSchemas = new SerializedSchemas(dir);
		}
	    }
	    catch(Exception e)
	    {
		System.err.println("cannot initialize serialized schemas '" +
                    outSchemasDir + "': " + e.getMessage());
                System.exit(1);
	    }
	}

	// The global schema is loaded before any document is read, so a failed load exits with status
	// 2 before validation starts.
	if(schemaLocations.size() > 0)
	{
	    NamespaceURLPair[] pairs = new NamespaceURLPair[
		schemaLocations.size()];
	    schemaLocations.toArray(pairs);

	    globalSchema = loadSchemas(pairs);
	    if(globalSchema == null)
	    {
		report.flush();
		report.close();
	    
		System.exit(2);
	    }

	    if(docDir != null)
	    {
		// A documentation failure stops the program only when no XML documents follow; otherwise
		// validation still runs.
		if(!generateDocumentation(globalSchema, docDir) && 
		   argi >= args.length)
		{
		    report.flush();
                    report.close();
                	    
                    System.exit(2);
		}
		
		// Cleared so that validate does not generate the documentation a second time.
		docDir = null;
	    }
	}

	return argi;
    }

    private void
    addSchemaLocation(String namespace, String url, ArrayList locations)
    {
	Namespace ns = null;

	if(namespace != null)
	{
	    namespace = namespace.trim();
	    // The check runs after trimming, so an all-blank namespace is rejected, and so is "-",
	    // which is probably a misplaced option.
	    if(namespace.length() == 0 || "-".equals(namespace))
	    {
		System.err.println("'" + namespace + 
		    "' invalid target namespace");
	    
		usage();
	    }

	    ns = Namespace.get(namespace);
	}

	File file = new File(url);
        // The path must be an existing regular file, and it is turned into a URL for the loader.
        if(!file.isFile())
	{
	    System.err.println("'" + url + "' is not a file");
	    usage();
	}

	locations.add(new NamespaceURLPair(ns, FileUtil.fileToURL(file)));
    }

    /**
     * Returns false only when generateAll throws IOException; the timing goes to standard error
     * together with the progress message.
     */
    private boolean
    generateDocumentation(Schema schema, File dir)
    {
	long ms = 0;
    
	if(verbose)
	{
	    System.err.print("Generating documentation in '" + dir + "'");
	    ms = System.currentTimeMillis();
	}

	DocumentationGenerator docGen = new DocumentationGenerator();
	docGen.initSubDocumentType(schema);
	if(docCSS != null)
	    docGen.setCSS(docCSS);
	
	boolean success = false;

	try
        {
	    docGen.generateAll(dir);
	    success = true;
        }
        catch(IOException e)
        {
	    System.err.println("cannot generate documentation in '" +
		dir + "': " + e.getMessage());
        }
	
	if(verbose)
        {
            ms = System.currentTimeMillis() - ms;
	    System.err.println(" (" + ms + "ms)");
        }

	return success;
    }

    private Schema
    loadSchemas(NamespaceURLPair[] locations)
    {
	Schema schema = null;
    
	// A single location goes through loadSchema so the serialized-schema cache can be used;
	// several locations are loaded together, with no cache read or write.
	if(locations.length == 1)
        {
	    schema = loadSchema(locations[0].namespace, locations[0].url);
        }
        else
        {
	    long ms = 0;

	    if(verbose)
	    {
		StringBuffer remark = new StringBuffer();
		
		for(int i = 0; i < locations.length; ++i)
                {
                    if(i > 0)
                        remark.append(", ");
                    
                    remark.append('\'');
                    remark.append(locations[i].url.toExternalForm());
                    remark.append('\'');
                }

                String urls = remark.toString();
                
		System.err.print("Loading schemas " + urls);
		ms = System.currentTimeMillis();
	    }

	    schema = schemaLoader.load(locations); 

	    if(verbose)
	    {
		ms = System.currentTimeMillis() - ms;
		System.err.println(" (" + ms + "ms)");
	    }

	    // Errors are printed, but the schema is still returned; callers stop only on a null
	    // result.
	    reportSchemaErrors(schemaLoader);
        }

	return schema;
    }

    private Schema
    loadSchema(Namespace ns, URL url)
    {
        WXSchema schema = null;

	// Deserialization needs both -r and a known target namespace, because serialized entries are
	// looked up by namespace URI.
	if(inSchemas != null && ns != null)
	{
	    String nsURI = ns.uri;
            SerializedSchemas.Entry entry = inSchemas.get(nsURI);

            if(entry != null)
            {
                try
                {
                    long ms = 0;

                    if(verbose)
			{
                        System.err.print("Deserializing schema '" + 
					 nsURI + "'");
                        ms = System.currentTimeMillis();
			}		    
		    
                    schema = (WXSchema) entry.loadSchema();

                    if(verbose)
                    {
                        ms = System.currentTimeMillis() - ms;
                        System.err.println(" (" + ms + "ms)");
                    }
                }
                catch(Exception e)
                {
		    System.err.println(
			"cannot deserialize schema '" + nsURI +
			"': " + e.getClass().getName() +
			": " + e.getMessage());
		    // A deserialization failure falls back to loading the schema from its XML source
		    // below.
		    schema = null;
		}
	    }

	    // A deserialized schema is returned at once and is not serialized again.
	    if(schema != null)
		return schema;
	}

	try
	{
	    long ms = 0;

	    if(verbose)
	    {
		System.err.print("Loading schema '" + url + "'");
		ms = System.currentTimeMillis();
	    }

	    // If this throws, reportSchemaErrors is skipped and only the exception message is printed.
	    schema = schemaLoader.load(url);

	    if(verbose)
	    {
		ms = System.currentTimeMillis() - ms;
		System.err.println(" (" + ms + "ms)");
	    }

	    reportSchemaErrors(schemaLoader);
	}
	catch(IOException | SAXException e)
	{
	    System.err.println("cannot load schema '" +
		url + "': " + e.getMessage());
	    schema = null;
	}

	// Only schemas that have a target namespace are saved, because entries are stored under that
	// URI; a save failure is printed, and the schema is still returned.
	if(outSchemas != null && schema != null)
	{
	    Namespace nsObj = schema.getTargetNamespace();
	    if(nsObj != Namespace.NONE)
	    {
		String nsURI = nsObj.uri;

                try
                {
		    long ms = 0;

                    if(verbose)
                    {
                        System.err.print("Serializing schema '" + nsURI + "'");
                        ms = System.currentTimeMillis();
                    }

		    outSchemas.save(nsURI, schema, null);
		                    
		    if(verbose)
                    {
                        ms = System.currentTimeMillis() - ms;
                        System.err.println(" (" + ms + "ms)");
                    }
		}
                catch(Exception e)
                {
		    System.err.println(
			"cannot serialize schema '" + nsURI + 
			"': " + e.getClass().getName() +
			": " + e.getMessage());
		}
	    }
	}

	return schema;
    }

    /**
     * Each line reads location:E:line:column: message, with the constraint added in brackets when
     * present, for example "file:/a.xsd:E:12:5: message [rule]". Any error clears docDir, so no
     * documentation is made from a faulty schema.
     */
    private void
    reportSchemaErrors(SchemaLoader loader)
    {
	SchemaError[] errors = loader.getErrors();

	if(errors.length > 0)
	{
	    docDir = null;

	    for(int i = 0; i < errors.length; ++i)
	    {
		SchemaError error = errors[i];

		report.print(error.getLocation());
		report.print(":E:");
		report.print(error.getLineNumber());
		report.print(':');
		report.print(error.getColumnNumber());
		report.print(": ");
		report.print(error.message);

		if(error.constraint != null)
		{
		    report.print(" [");
		    report.print(error.constraint);
		    report.print(']');
		}
		report.println();
	    }
	}

	SchemaError[] warnings = loader.getWarnings();

	if(warnings.length > 0)
	{
	    for(int i = 0; i < warnings.length; ++i)
	    {
                SchemaError warning = warnings[i];

                report.print(warning.getLocation());
                report.print(":W:");
                report.print(warning.getLineNumber());
                report.print(':');
                report.print(warning.getColumnNumber());
                report.print(": ");
                report.print(warning.message);

                if(warning.constraint != null)
                {
                    report.print(" [");
                    report.print(warning.constraint);
                    report.print(']');
                }
                report.println();
            }

	    // A blank line follows the warnings only; it is not printed after errors alone.
	    report.println();
	}
    }

    /**
     * Returns false when the document cannot be loaded, when no schema can be obtained, or when
     * validation reports any error.
     */
    private boolean
    validate(String xmlDoc)
    {
	Document doc = null;

	try
	{
	    long ms = 0;

	    if(verbose)
	    {
		System.err.print("Loading XML document '" +
		    xmlDoc + "'");
		ms = System.currentTimeMillis();
	    }

	    doc = xmlDocLoader.load(new File(xmlDoc));
	    
	    if(verbose)
	    {
		ms = System.currentTimeMillis() - ms;
		System.err.println(" (" + ms + "ms)");
	    }
	}
	catch(IOException | SAXException e)
	{
	    System.err.println("cannot load '" + 
	        xmlDoc + "': " + e.getMessage());
	    // Skip this XML document.
	    return false;
	}

	Schema schema;

	if(this.globalSchema != null)
	{
	    schema = this.globalSchema;
	}
	else
	{
            schema = loadLocalSchemas(doc);
            if(schema == null)
	    {
		// Skip this XML document.
                return false;
	    }

	    // Documentation is generated only from the first document's schema, because docDir is then
	    // cleared.
	    if(docDir != null)
	    {
		generateDocumentation(schema, docDir);
		docDir = null;
	    }
        }

        long ms = 0;

        if(verbose)
        {
            System.err.print("Validating '" + xmlDoc + "'");
            ms = System.currentTimeMillis();
        }

        ValidationError[] errors = schema.validate(doc);

        if(verbose)
        {
            ms = System.currentTimeMillis() - ms;
            System.err.println(" (" + ms + "ms)");
        }

	if(errors.length > 0)
 	{
	    final String SUFFIX = ":E:";
	    final String SUFFIX2 = ": ";

	    for(int i = 0; i < errors.length; ++i)
	    {
		ValidationError error = errors[i];
		Element element = error.element;

		URL location = element.getSourceURL();

		// The line/column property is an array holding line then column, present because of the
		// loader options set in the constructor; when it is absent, both print as empty, giving
		// "loc:E::: message".
		int[] lineCol = (int[])
		    element.getProperty(Constants.LINE_COLUMN_PROPERTY);

		String loc =
		    (location == null) ? "" : location.toString();
		String line;
		String col;

		if(lineCol == null)
		    line = col = "";
		else
		{
		    line = Integer.toString(lineCol[0]);
		    col = Integer.toString(lineCol[1]);
		}
			
                report.print(loc);
                report.print(SUFFIX);
		report.print(line);
		report.print(':');
		report.print(col);
		report.print(SUFFIX2);
                report.print(error.message);

                if(error.constraint != null)
                {
                    report.print(" [");
                    report.print(error.constraint);
                    report.print(']');
                }
                report.println();
            }

	    // A blank line separates the error block of each invalid document.
	    report.println();
	    return false;
	}

	return true;
    }
    
    private Schema
    loadLocalSchemas(Document doc)
    {
	NamespaceURLPair[] locations;

	try
	{
	    // Schema locations are read from the root element's schema location attributes; a
	    // malformed or empty list makes the caller skip the document, which sets status 3.
	    locations = SchemaUtil.getSchemaLocations(doc);
	}
	catch(MalformedURLException e)
	{
	    System.err.println("invalid schema locations specified " +
		"on '" + doc.getSourceURL() + "' root element: " +
		e.getMessage());

	    return null;
	}

	if(locations.length == 0)
	{
	    System.err.println("no schema locations specified " +
                "on '" + doc.getSourceURL() + "' root element");

	    return null;
	}

	return loadSchemas(locations);
    }
}
