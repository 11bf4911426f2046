/*
 * Holds a compiled Schematron schema (namespace prefixes, keys, let variables and phases keyed by
 * id) and either validates a document against one phase or writes the schema back out as XML. Both
 * validate methods first build an expression context that holds the keys and the let variables,
 * with caller values replacing matching let variables. They then resolve a phase id and let that
 * phase append diagnostics to a list. The ids "#DEFAULT" and "#ALL" act as reserved keys:
 * getPhaseIds leaves them out, and writeXML takes the patterns to write from the "#ALL" phase.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class Schematron
    implements Constants
{
    Schematron(PrefixEntry[] prefixEntries,
	       KeySpec[] keySpecs, LetVariable[] letVariables,
	       LinearHashtable<String, Phase> phaseMap, URL schemaURL)
    {
	this.prefixEntries = prefixEntries;
	this.keySpecs = keySpecs;
	this.letVariables = letVariables;
	this.phaseMap = phaseMap;
	this.schemaURL = schemaURL;
    }

    public URL getURL()
    {
	return schemaURL;
    }

    /**
     * The phase id is the string value of schemaExpr evaluated on the document. defaultBaseURL is
     * set to the schema's URL before that evaluation, which the other validate does not do.
     */
    public Diagnostic[] validate(Document document, StringExpr schemaExpr, 
				 String[] variables)
	throws EvalException
    {
	ValidateExprContext context =
	    createValidateExprContext(document, variables);

	context.defaultBaseURL = schemaURL;

	return doValidate(document,
			  schemaExpr.eval(document, context),
			  context);
    }

    /**
     * A null phaseId selects the default phase, as resolved in doValidate.
     */
    public Diagnostic[] validate(Document document, String phaseId, 
				 String[] variables)
	throws EvalException
    {
	ValidateExprContext context =
	    createValidateExprContext(document, variables);

	return doValidate(document, phaseId, context);
    }

    private ValidateExprContext createValidateExprContext(Document document,
							  String[] variables)
	throws EvalException
    {
	ValidateExprContext context = new ValidateExprContext(keySpecs);

	// When the schema declares no let variables, caller values are ignored and no variables are
	// pushed.
	if (letVariables.length > 0) {
	    LetVariable[] vars = letVariables;

	    if (variables != null && variables.length > 0) {
		// The prefix preferences are built once, stored in the field and reused by later calls.
		if (prefixPreferences == null) {
		    prefixPreferences = 
			new PrefixPreferences(prefixEntries, false);
		}

		// The clone leaves the schema's own array unchanged, so overrides apply to this context
		// only and later validations start again from the declared values.
		vars = letVariables.clone();

		// variables holds name/value pairs at even and odd indexes. A name that matches no let
		// variable is skipped, and only the first let variable with that name is replaced.
		for (int i = 0; i < variables.length; i += 2) {
		    String name = variables[i];
		    String varValue = variables[i + 1];

		    for (int j = 0; j < vars.length; ++j) {
			if (vars[j].name.equals(name)) {
			    VariantExpr expr = null;

			    // The value is parsed as an expression, not taken as a literal string. A parse
			    // failure becomes an EvalException that names the value and the variable.
			    try {
				expr = ExprParser.parseVariantExpr(varValue,
								   prefixPreferences,
								   false);
			    } catch (ParseException e) {
				throw new EvalException(Msg.msg("cannotParseVariableValue", 
								varValue,
								name,
								ThrowableUtil.reason(e)));
			    }

			    vars[j] = new LetVariable(name, expr, varValue, schemaURL);
			    break;
			}
		    }
		}
	    }

	    context.pushVariables(vars, document);
	}

	return context;
    }

    private Diagnostic[] doValidate(Document document, String phaseId, 
				    ValidateExprContext context)
	throws EvalException
    {
	// Without an id, "#DEFAULT" is used if the map has it, otherwise "#ALL". An id not in the map
	// raises an EvalException below.
	if (phaseId == null) {
	    if (phaseMap.containsKey("#DEFAULT")) {
		phaseId = "#DEFAULT";
	    } else {
		phaseId = "#ALL";
	    }
	}

	Phase phase = phaseMap.get(phaseId);
	if (phase == null) {
	    throw new EvalException(Msg.msg("unknownPhase", phaseId));
	}

	ArrayList diagnostics = new ArrayList();
	phase.validate(document, context, diagnostics);

	return (Diagnostic[]) 
	    diagnostics.toArray(DiagnosticImpl.NO_DIAGNOSTICS);
    }

    /**
     * Returns the map's ids except the two reserved ones, sorted; for example, keys #ALL, b, a
     * give [a, b].
     */
    public String[] getPhaseIds()
    {
	ArrayList al = new ArrayList();

	for (Iterator it = phaseMap.keys(); it.hasNext(); ) {
	    String id = (String) it.next();
	    if (!"#DEFAULT".equals(id) && !"#ALL".equals(id)) {
		al.add(id);
	    }
	}

	String[] array = (String[]) al.toArray(StringUtil.EMPTY_LIST);
	if (array.length > 1) {
	    Arrays.sort(array);
	}

	return array;
    }

    /**
     * Returns the id field of the phase stored under "#DEFAULT", found by identity among the map's
     * values, or null when that key is absent.
     */
    public String getDefaultPhaseId()
    {
	Phase defaultPhase = phaseMap.get("#DEFAULT");
	if (defaultPhase == null) {
	    return null;
	}

	for (Iterator it = phaseMap.elements(); it.hasNext(); ) {
	    Phase phase = (Phase) it.next();
	    if (phase == defaultPhase) {
		return phase.id;
	    }
	}

	return null;
    }

    public void writeXML(Writer out)
	throws IOException
    {
	// Groups are written in the order namespaces, keys, let variables, phases, patterns, and each
	// non-empty group is followed by a blank line.
	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	out.write("<");
	out.write("sch:schema");
	out.write(" queryBinding=\"xslt\"");

	String defaultPhaseId = getDefaultPhaseId();
	if (defaultPhaseId != null) {
	    out.write(" defaultPhase=");
	    out.write(XMLText.quoteXML(defaultPhaseId));
	}

	out.write("\n  xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\"");
	out.write("\n  xmlns:xslt=\"http://www.w3.org/1999/XSL/Transform\"");
	out.write(">\n");

	if (prefixEntries.length > 0) {
	    if (prefixEntries.length > 1) {
		// Sorts the field's array in place, so the new order persists for later calls.
		Arrays.sort(prefixEntries);
	    }
	    for (int i = 0; i < prefixEntries.length; ++i) {
		writeNs(prefixEntries[i], out, 2);
	    }
	    out.write('\n');
	}

	if (keySpecs.length > 0) {
	    for (int i = 0; i < keySpecs.length; ++i) {
		keySpecs[i].writeXML(out, 2);
	    }
	    out.write('\n');
	}

	if (letVariables.length > 0) {
	    for (int i = 0; i < letVariables.length; ++i) {
		letVariables[i].writeXML(out, 2);
	    }
	    out.write('\n');
	}

	// Phases are written in sorted id order, without the reserved entries.
	String[] phaseIds = getPhaseIds();
	for (int i = 0; i < phaseIds.length; ++i) {
	    Phase phase = phaseMap.get(phaseIds[i]);
	    phase.writeXML(out, 2);
	    out.write('\n');
	}

	// A phase under "#ALL" must exist here. Its patterns are written with a newline between
	// consecutive ones.
	Pattern[] patterns = phaseMap.get("#ALL").patterns;
	for (int i = 0; i < patterns.length; ++i) {
	    if (i > 0) {
		out.write('\n');
	    }
	    patterns[i].writeXML(out, 2);
	}

	out.write("</");
	out.write("sch:schema");
	out.write(">\n");
    }

    private void writeNs(PrefixEntry pe, Writer out, int indent)
	throws IOException
    {
	KeySpec.writeIndent(out, indent);
	out.write("<sch:");
	out.write("ns");
	out.write(" prefix=\"");
	out.write(pe.prefix);
	out.write('"');
	// quoteXML supplies the quotes for the uri, while the prefix goes between literal quotes as it
	// is.
	out.write(" uri=");
	out.write(XMLText.quoteXML(pe.namespace.uri));
	out.write("/>\n");
    }

    private final PrefixEntry[] prefixEntries;
    private final KeySpec[] keySpecs;
    private final LetVariable[] letVariables;
    private final LinearHashtable<String, Phase> phaseMap;
    private final URL schemaURL;

    /**
     * Created lazily from prefixEntries in createValidateExprContext, and null until variable
     * values are first parsed.
     */
    private PrefixPreferences prefixPreferences = null;
}
