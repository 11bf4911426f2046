/*
 * Compiles a parsed spreadsheet formula into pairs of a variable name and a compiled XPath
 * expression, then runs those pairs in order. Each named pair stores its value as a local
 * variable, and the first unnamed pair supplies the result. Translation uses shared static state:
 * the prefix map, the function table, the cell map and the dynamic flag. This state is filled at
 * the start of translate and cleared in a finally block, so translations must not overlap. Cell
 * references become CellsReference variables in a template, which is cloned for each evaluation. A
 * formula is evaluated either against an element with an EvalContext, or like a function with
 * named arguments.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.DelegateExprContext;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.SimpleFunction;
import com.obdelio.xml.xpath.SimpleFunctionTable;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.util.HashMap;
import java.util.Iterator;

/*package*/ final class TranslatedFormula {
    /**
     * The array is laid out as [name0, expr0, name1, expr1, ...], where a null name marks the
     * result expression. Translation allows a bare expression only as the last statement.
     */
    private Object[] equations;

    // Cell references by variable name; cloned to give each evaluation
    // fresh local variables.
    private LinearHashtable<String, Object> variablesTemplate;

    /**
     * Working copy of the template used by doEval, replaced after each eval by clearVariables.
     */
    private LinearHashtable<String, Object> variables;

    /**
     * True when translation left the dynamic flag unset.
     */
    private boolean isStatic;

    /**
     * Maps the reserved xxefunc and xxecell prefixes to the formula function and cell namespaces.
     * Every other prefix goes to the caller's mapping, which is set only while translate runs.
     */
    private static final class PrefixMap implements PrefixToNamespace {
	public PrefixToNamespace prefixToNS;

	@Override
	public Namespace prefixToNamespace(String prefix) {
	    if ("xxefunc".equals(prefix)) {
		return Constants.FUNC_NAMESPACE;
	    }
	    if ("xxecell".equals(prefix)) {
		return Constants.CELL_NAMESPACE;
	    }
	    return prefixToNS.prefixToNamespace(prefix);
	}
    }

    /**
     * Looks a name up in the shared FormulaFunctions registry first, then in the per-translation
     * extra functions, so the registry wins when both define a name.
     */
    private static final class FunctionTable implements SimpleFunctionTable {
	public FormulaFunctions moreFunctions;

	@Override
	public SimpleFunction getSimpleFunction(String name) {
	    SimpleFunction function = FormulaFunctions.getRegistry().
		getSimpleFunction(name);

	    if (function == null && moreFunctions != null) {
		function = moreFunctions.getSimpleFunction(name);
	    }
	
	    return function;
	}
    }

    /**
     * Single shared instances: translate fills their fields before parsing and nulls them
     * afterwards.
     */
    private static PrefixMap prefixMap = new PrefixMap();
    private static FunctionTable functionTable = new FunctionTable();

    static {
	// Registered once, so the XPath parser resolves calls in the function namespace through
	// functionTable.
	ExprParser.setSimpleFunctionTable(Constants.FUNC_NAMESPACE, functionTable);
    }

    /**
     * Node translation fills this with {variable name, CellsReferenceNode} entries. It is cleared
     * after every translation.
     */
    private static HashMap<String, Object[]> cellToVar;
    /**
     * One-element array so that node translate methods can raise the flag as a side effect.
     */
    private static boolean[] dynamic;

    static {
	cellToVar = new HashMap<String, Object[]>();
	dynamic = new boolean[1];
    }

    /**
     * Parses the text first, then translates it with cell references allowed.
     */
    public static TranslatedFormula translate(String formulaText,
                                              PrefixToNamespace prefixToNS,
					      FormulaFunctions moreFunctions)
	throws Exception
    {
	return translate(ParsedPIData.parseFormula(formulaText), prefixToNS,
			 moreFunctions);
    }
    
    public static TranslatedFormula translate(FormulaNode formula,
                                              PrefixToNamespace prefixToNS,
					      FormulaFunctions moreFunctions)
	throws Exception
    {
	return translate(formula, prefixToNS, moreFunctions, false);
    }

    /**
     * The first pass counts output slots, two per statement other than a comment, and rejects a
     * bare expression that is not last. The second pass translates each statement to XPath text
     * and compiles it. Example: "a = 1", a comment and "a + 2" give j = 4 and out = [a, expr(1),
     * null, expr($a + 2)].
     */
    public static TranslatedFormula translate(FormulaNode formula,
                                              PrefixToNamespace prefixToNS,
					      FormulaFunctions moreFunctions,
					      boolean noCellReferences)
	throws Exception
    {
	ExpressionNode in[] = formula.statements;
	int k, j;

	// return values
	Object[] out = null;
	LinearHashtable<String, Object> variablesTemplate = null;

	prefixMap.prefixToNS = prefixToNS;
	functionTable.moreFunctions = moreFunctions;
	// Cleared first, so only this formula's nodes can mark it dynamic.
	dynamic[0] = false;

	try {
	    for (j = 0, k = 0; k < in.length; ++k) {
		ExpressionNode node = in[k];
		switch (node.nodeType) {
		case COMMENT_LINE:
		    // skip it
		    break;
		case ASSIGN:
		    j += 2;
		    break;
		default:
		    // A non-assignment is accepted only as the final statement.
		    if (k == in.length - 1) {
			j += 2;
		    } else {
			throw new IllegalArgumentException(
			    Msg.msg("notAFormula", node.nodeType));
		    }
		    break;
		}
	    }
	
	    out = new Object[j];

	    for (j = 0, k = 0; k < in.length; ++k) {
		ExpressionNode node = in[k];

		if (node.nodeType != ExpressionNode.Type.COMMENT_LINE) {
		    String expr;

		    if (node.nodeType == ExpressionNode.Type.ASSIGN) {
			AssignNode assign = (AssignNode) node;
			out[j++] = assign.variable;
			expr = assign.value.translate(cellToVar, dynamic);
		    } else {
			out[j++] = null;
			expr = node.translate(cellToVar, dynamic);
		    }

		    try {
			out[j++] = ExprParser.parseVariantExpr(expr, prefixMap, true);
		    } catch (ParseException e) {
			// The message is rebuilt to include the translated XPath text that failed.
			throw new ParseException(Msg.msg("xpathCompilationError",
							 expr, e.getMessage()));
		    }
		}
	    }

	    // A template is built when there are local variables (more than one pair) or cell
	    // references. With several pairs and no cells it stays empty. A single expression without
	    // cells gets none, so variables stays null.
	    if (j > 2 || cellToVar.size() > 0) {
		variablesTemplate = new LinearHashtable<String, Object>();

		if (cellToVar.size() > 0) {
		    // This is checked after translation, so the error fires if any cell reference was
		    // collected.
		    if (noCellReferences) {
			throw new IllegalArgumentException(
			    Msg.msg("cellsReferenceNotAllowed"));
		    }

		    Iterator<Object[]> it = cellToVar.values().iterator();
		    while (it.hasNext()) {
			Object info1[] = it.next();

			// Each collected cell becomes a CellsReference bound to its generated variable name.
			CellsReference ref = new CellsReference(
			    (CellsReferenceNode) info1[1]);
			variablesTemplate.put((String) info1[0], ref);
		    }
		}
	    }
	} finally {
	    // Runs even when translation fails, so the next translation starts with empty shared
	    // state.
	    prefixMap.prefixToNS = null;
	    functionTable.moreFunctions = null;
	    cellToVar.clear();
	}

	return new TranslatedFormula(out, variablesTemplate, !dynamic[0]);
    }
	    
    private TranslatedFormula(Object[] equations,
                              LinearHashtable<String, Object> variablesTemplate,
			      boolean isStatic) {
	this.equations = equations;

	if (variablesTemplate != null) {
	    this.variablesTemplate = variablesTemplate;
	    // The clone gives doEval a working table apart from the template.
	    this.variables =
		(LinearHashtable<String, Object>) variablesTemplate.clone();
	}

	this.isStatic = isStatic;
    }

    public boolean isStatic() {
	return isStatic;
    }

    // ---------------------------------------------------------------------
    // Evaluation
    // ---------------------------------------------------------------------

    public Variant eval(Element contextElement, EvalContext context)
	throws EvalException
    {
	// The variables are reset even when evaluation throws.
	try {
	    return doEval(contextElement, context);
	} finally {
	    clearVariables();
	}
    }

    /**
     * Replaces the working table with a fresh clone of the template and nulls each
     * CellsReference's cached value, so cells are read again on the next evaluation.
     */
    public void clearVariables() {
	if (variablesTemplate != null) {
	    variables =
		(LinearHashtable<String, Object>) variablesTemplate.clone();

	    Object[] table = variables.getKeyValueTable();
	    // The table alternates key and value; a null key marks an empty slot.
	    for (int i = 0; i < table.length; i += 2) {
		if (table[i] != null) {
		    CellsReference ref = (CellsReference) table[i + 1];
		    ref.value = null; // forget value caches
		}
	    }
	}
    }
    
    /**
     * Binds the working variables and the element into the context, then runs the pairs in order.
     * It returns the first unnamed value; if there is none, it throws notAFormula2. The context
     * fields are reset in every case.
     */
    public Variant doEval(Element contextElement, EvalContext context)
	throws EvalException
    {
	// New local variables for evaluation.
	context.localVariables = variables;
	context.referenceElement = contextElement;
	context.referenceCell = null;
	
	Variant value;

	try {
	    for (int k = 0; k < equations.length; k += 2) {
		String var = (String) equations[k];
		VariantExpr expr = (VariantExpr) equations[k + 1];

		value = expr.eval(contextElement, context);

		// If value is a NodeSetVariant make it permanent.
		// Side-effect.
		if (value instanceof NodeSetVariant) {
		    value = ((NodeSetVariant) value).makePermanent();
		}

		if (var == null) {
		    return value;
		}

		// Later pairs read this value as the local variable var.
		variables.put(var, value);
	    }
	} finally {
	    context.localVariables = null;
	    context.referenceElement = null;
	    context.referenceCell = null;
	}

	throw new EvalException(Msg.msg("notAFormula2"));
    }

    /**
     * Resolves only unqualified variable names from its table. A qualified name, or a null table,
     * raises unexpectedVariable.
     */
    private static final class Context extends DelegateExprContext {
	private LinearHashtable<String, Object> variables;

	public Context(LinearHashtable<String, Object> variables,
		       ExprContext context) {
	    super(context);
	    this.variables = variables;
	}

        @Override
	public Variant getVariableValue(Name varName, 
					XNode variableReference)
	    throws EvalException
	{
	    if (varName.namespace != Namespace.NONE ||
		variables == null) {
		throw new EvalException(Msg.msg("unexpectedVariable",
						varName.toString()));
	    }
	    return (Variant) variables.get(varName.localPart);
	}
    }

    public Variant eval(String[] args, Variant[] values,
			XNode variableReference, ExprContext context)
	throws EvalException
    {
	// Function-style call: each formal name in args is bound to the value at the same index.
	if (values.length != args.length) {
	    throw new EvalException(Msg.msg("badNumberOfArgs",
					    args.length, values.length));
	}

	Context context2 = null;
	LinearHashtable<String, Object> variables;

	// No local variables when there are no args.
	//
	// Yes, it means that a function without args cannot use any local
	// variable. But at least, it can refer to cell values. However, let's
	// keep things simple.

	if (args.length > 0 || variablesTemplate != null) {
	    // Each call gets its own table, either empty or a template clone, so calls do not share
	    // variables.
	    if (variablesTemplate == null) {
		variables = new LinearHashtable<String, Object>();
	    } else {
		variables = (LinearHashtable<String, Object>)
		    variablesTemplate.clone();
	    }

	    context2 = new Context(variables, context);

	    // Arguments are bound before the equations run, so an assignment to an argument's name
	    // replaces it.
	    for (int i = 0; i < args.length; ++i) {
		Variant value = values[i];

		// If value is a NodeSetVariant make it permanent.
		// Side-effect.
		if (value instanceof NodeSetVariant) {
		    value = ((NodeSetVariant) value).makePermanent();
		}

		variables.put(args[i], value);
	    }
	} else {
	    // With no table, any variable reference in the body raises unexpectedVariable.
	    context2 = new Context(null, context);
	    variables = null;
	}

	Variant value;
	
	for (int k = 0; k < equations.length; k += 2) {
	    String var = (String) equations[k];
	    VariantExpr expr = (VariantExpr) equations[k + 1];

	    // Evaluated relative to the variable reference node instead of an element.
	    value = expr.eval(variableReference, context2);

	    // If value is a NodeSetVariant make it permanent.
	    // Side-effect.
	    if (value instanceof NodeSetVariant) {
		value = ((NodeSetVariant) value).makePermanent();
	    }

	    if (var == null) {
		return value;
	    }

	    variables.put(var, value);
	}

	// Reached only when every pair is a named assignment.
	throw new EvalException(Msg.msg("notAFormula2"));
    }
}
