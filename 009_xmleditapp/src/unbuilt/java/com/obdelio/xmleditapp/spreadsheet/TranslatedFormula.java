package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xpath.DelegateExprContext;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.NodeSetVariant;
import com.obdelio.xmledit.xpath.SimpleFunction;
import com.obdelio.xmledit.xpath.SimpleFunctionTable;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

////////////////////////////////////////////////////////////////////////
// A TranslatedFormula.
////////////////////////////////////////////////////////////////////////

/**
 * A formula translated into XPath.
 * Instances of this class are returned by the translate() methods
 * and can be evaluated with the eval() methods.
 */
public final class	TranslatedFormula
	implements Constants
{
	// Pairs of (assigned variable name or null, VariantExpr).
	// A null name marks the final expression.
	private Object[/*n*/] equations;
	// A LinearHashtable.
	private LinearHashtable variablesTemplate;
	
	// The run-time state.
	private LinearHashtable variables;
	private boolean isStatic;
	
		/**
		 * Resolves the reserved prefixes xxefunc and xxecell first, then delegates; prefixToNS is
		 * set only while translate runs.
		 */
		private static final class	PrefixMap
		implements PrefixToNamespace, Constants
	{		
		public PrefixToNamespace prefixToNS;
		
                @Override
		public Namespace prefixToNamespace(String prefix)
		{
			if ("xxefunc".equals(prefix))
				return FUNC_NAMESPACE;
			if ("xxecell".equals(prefix))
				return CELL_NAMESPACE;
			return prefixToNS.prefixToNamespace(prefix);
		}
	}
	
	// A SimpleFunctionTable wrapper for the registered FormulaFunctions and
	// additional FormulaFunctions.

	private final static class	FunctionTable
		implements SimpleFunctionTable
	{
		/**
		 * Registered functions take precedence over moreFunctions when both define the same name.
		 */
		public FormulaFunctions moreFunctions;
		
                @Override
		public SimpleFunction getSimpleFunction(String name)
		{
			SimpleFunction fun = FormulaFunctions.getRegistry().getSimpleFunction(name);
			if (fun == null && moreFunctions != null)
				fun = moreFunctions.getSimpleFunction(name);
			return fun;
		}
	}

	// Shared state used by translate().
	
	private static PrefixMap prefixMap = new PrefixMap();
	/**
	 * prefixMap, functionTable, cellToVar and dynamic are shared by every translate call, so
	 * translate must run on one thread at a time.
	 */
	private static FunctionTable functionTable = new FunctionTable();

	static
	{
		// Registered once when the class loads; moreFunctions is swapped in per translate call.
		ExprParser.setSimpleFunctionTable(FUNC_NAMESPACE, functionTable);
	}
	
	private static HashMap/*<CellRef, Object[2]>*/ cellToVar = new HashMap();
	/**
	 * A one-element array so node translate methods can raise the flag; an embedded XPath
	 * expression sets it.
	 */
	private static boolean[/*1*/] dynamic = new boolean[1];
	
	/**
	 * Translates and parses the specified PI data.
         * @param formulaPI PI data of a formula PI (without the "&lt;?xxe-formula " and "?&gt;" delimiters)
         * @param prefixMap
         * @param moreFunctions
         * @return The translated and parsed formula.
         */
	public static TranslatedFormula translate(String formulaPI,
		PrefixToNamespace prefixMap, FormulaFunctions moreFunctions)
		throws Exception
	{		
		FormulaNode formulaNode = ParsedPIData.parseFormula(formulaPI);
		return translate(formulaNode, prefixMap, moreFunctions);
	}
	
	/**
	 * Parses the specified FormulaNode.
         * @param formulaNode
         * @param prefixMap
         * @param moreFunctions
         * @return The translated and parsed formula.
         */
	public static TranslatedFormula translate(FormulaNode formulaNode,
		PrefixToNamespace prefixMap, FormulaFunctions moreFunctions)
		throws Exception
	{
		return translate(formulaNode, prefixMap, moreFunctions, false);
	}
	
	/**
	 * Parses the specified FormulaNode.
	 * @param formulaNode
	 * @param prefixMap
	 * @param moreFunctions
	 * @param noCellReferences Whether cell references are not allowed in the formula; in this case, an IllegalArgumentException is thrown if one is found.
	 * @return The translated and parsed formula.
	 */
	public static TranslatedFormula translate(FormulaNode formulaNode,
		PrefixToNamespace prefixMap, FormulaFunctions moreFunctions, boolean noCellReferences)
		throws Exception
	{		
		Object[] equations = null;
		LinearHashtable cells = null;
		
		try
		{
			TranslatedFormula.prefixMap.prefixToNS = prefixMap;
			TranslatedFormula.functionTable.moreFunctions = moreFunctions;
			dynamic[0] = false;
			
			ExpressionNode expr, assignedExpr;
			AssignNode assignedVar;
			
			// Pass 1: compute the number of slots that must be allocated
			// for storing variable names and VariantExpr(s).
			
			ExpressionNode[] statements = formulaNode.statements;
			// Example: statements [assignment, type 0, assignment, expression] give length 6:
			// three (name, expression) pairs.
			int statementCount = statements.length;
			int length = 0;
			for (int i = 0; i < statementCount; ++i)
			{
				expr = statements[i];
				switch (expr.nodeType)
				{
					case 0:
						break;
					case 4:
						length += 2;
						break;
					default:
						// Only the last statement may be a plain expression.
						if (i == statementCount - 1)
							length += 2;
						else
							throw new IllegalArgumentException(Msg.msg("notAFormula", new Integer(expr.nodeType)));
						break;
				}
			}
			
			// Pass 2: do some real work.
			
			equations = new Object[length];
			// Equations alternate name and parsed expression, in statement order.
			int count = 0;
			String xpath;
			for (int i = 0; i < statementCount; ++i)
			{
				expr = statements[i];
				if (expr.nodeType == 0)
					continue;
				
				if (expr.nodeType == 4)
				{
					assignedVar = (AssignNode) expr;
					equations[count++] = assignedVar.variable;
					assignedExpr = assignedVar.value;
				}
				else
				{
					equations[count++] = null;
					assignedExpr = expr;
				}

				// Cell references met here are recorded in cellToVar as {variable name,
				// CellsReferenceNode}.
				xpath = assignedExpr.translate(cellToVar, dynamic);
				try
				{
					equations[count++] = ExprParser.parseVariantExpr(xpath, TranslatedFormula.prefixMap, true);
				}
				catch (com.obdelio.xmledit.xpath.ParseException e)
				{
					throw new com.obdelio.xmledit.xpath.ParseException(Msg.msg("xpathCompilationError", xpath, e.getMessage()));
				}
			}

			// Use cells only when really needed.

			if (count > 2 || cellToVar.size() > 0)
			{
				cells = new LinearHashtable();
				
				if (cellToVar.size() > 0)
				{
					if (noCellReferences)
						throw new IllegalArgumentException(Msg.msg("cellsReferenceNotAllowed"));
					
					Collection values = cellToVar.values();
					Iterator iter = values.iterator();
					while (iter.hasNext())
					{
						Object[] pair = (Object[]) iter.next();
						CellsReferenceNode node = (CellsReferenceNode) pair[1];
						cells.put(pair[0], new CellsReference(node));
					}
				}
			}
		}
		finally
		{
			// Shared state is cleared even when translation fails so the next call starts clean;
			// dynamic is reset at the start instead.
			TranslatedFormula.prefixMap.prefixToNS = null;
			TranslatedFormula.functionTable.moreFunctions = null;
			cellToVar.clear();
		}
		
		// Static means no embedded XPath expression was translated.
		return new TranslatedFormula(equations, cells, !dynamic[0]); 
	}

	private TranslatedFormula(Object[] equations,
		LinearHashtable variables, boolean isStatic)
	{
		this.equations = equations;
		if (variables != null)
		{
			this.variablesTemplate = variables;
			// The template is kept so clearVariables can restore a fresh working copy after each
			// evaluation.
			this.variables = (LinearHashtable) variables.clone();
		}
		this.isStatic = isStatic;
	}
	
	public boolean isStatic() {return isStatic;}

	/**
	 * Evaluates this formula using the specified element as the reference element.
         */
	public Variant eval(Element elm, EvalContext context)
		throws EvalException
	{
		try
		{
			return doEval(elm, context);
		}
		finally
		{
			// Runs even when evaluation throws, so values from one run never leak into the next.
			clearVariables();
		}
	}
	
	/**
	 * Resets the variables after evaluation, so that their values are not kept in memory.
	 */
	public void clearVariables()
	{
		if (variablesTemplate != null)
		{
			this.variables = (LinearHashtable) variablesTemplate.clone();
			
			// The table alternates key and value; slots with a null key are empty.
			Object[] keysAndValues = variables.getKeyValueTable();
			for (int i = 0; i < keysAndValues.length; i += 2)
			{
				if (keysAndValues[i] != null)
					((CellsReference) keysAndValues[i + 1]).value = null;
			}
		}
	}
	
	public Variant doEval(Element elm, EvalContext context)
		throws EvalException
	{			
		// These context fields are set only for the duration of this call and reset in finally.
		context.localVariables = variables;
		context.referenceElement = elm;
		context.referenceCell = null;
		
		try
		{
			Variant value;
			String varName;
			VariantExpr expr;
			
			// Assigned values are visible to later equations; the first equation with a null name
			// gives the result. Without one, notAFormula2 is thrown.
			for (int i = 0;;i += 2)
			{
				if (i >= equations.length)
				{
					throw new EvalException(Msg.msg("notAFormula2"));
				}
				
				varName = (String) equations[i];
				expr = (VariantExpr) equations[i + 1];
				
				value = expr.eval(elm, context);
				if (value instanceof NodeSetVariant)
					value = ((NodeSetVariant) value).makePermanent();

				if (varName == null)
					return value;
				
				variables.put(varName, value);
			}
			
		}
		finally
		{
			context.localVariables = null;
			context.referenceElement = null;
			context.referenceCell = null;
		}
	}
	
	private final static class	Context
		extends DelegateExprContext
	{
		LinearHashtable variables;
		
		public Context(LinearHashtable variables, ExprContext outer)
		{
			super(outer);
			this.variables = variables;
		}
		
                @Override
		public Variant getVariableValue(Name name, XNode context)
			throws EvalException
		{
			// Only no-namespace names are resolved; any other variable, or a missing table, is an
			// error.
			if (name.getNamespace() == Namespace.NONE && variables != null)
				return (Variant) variables.get(name.getLocalPart());
			
			throw new EvalException(Msg.msg("unexpectedVariable", name.toString()));
		}
	}
	
	/* Evaluates this formula with the specified parameters bound to args. */
	public Variant eval(String[] parameters, Variant[] args, XNode context,
		ExprContext outer)
		throws EvalException
	{
		if (args.length != parameters.length)
		{
			throw new EvalException(Msg.msg("badNumberOfArgs", new Integer(parameters.length), new Integer(args.length)));
		}
		
		LinearHashtable vars = null;
		// vars stays null only with no parameters and no template; any variable reference then
		// fails in Context.
		if (parameters.length > 0 || variablesTemplate != null)
		{
			if (variablesTemplate == null)
				vars = new LinearHashtable();
			else
				vars = (LinearHashtable) variablesTemplate.clone();
		}
		
		Context context2 = new Context(vars, outer);
		Variant value;
		// Parameters are bound before the equations run, so an assignment with the same name
		// overwrites a parameter.
		for (int i = 0; i < parameters.length; ++i)
		{
			value = args[i];
			if (value instanceof NodeSetVariant)
				value = ((NodeSetVariant) value).makePermanent();
			vars.put(parameters[i], value);
		}
		
		String varName;
		VariantExpr expr;
		for (int i = 0;;i += 2)
		{
			if (i >= equations.length)
			{
				throw new EvalException(Msg.msg("notAFormula2"));
			}

			varName = (String) equations[i];
			expr = (VariantExpr) equations[i + 1];
			
			// Evaluated against the given node, with context2 supplying variables and delegating
			// everything else to outer.
			value = expr.eval(context, context2);
			if (value instanceof NodeSetVariant)
				value = ((NodeSetVariant) value).makePermanent();

			if (varName == null)
				return value;

			vars.put(varName, value);
		}
	}
}
