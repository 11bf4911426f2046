/*
 * Compiles a spreadsheet formula into an ordered list of XPath expressions and evaluates them.
 * translate parses the formula into statements and turns each into XPath text. That text is parsed
 * with a prefix map adding the function and cell prefixes and a function table that tries the
 * FormulaFunctions registry before the caller's extra functions. Cell references gathered during
 * translation become CellsReference variables in a template table. There are two evaluation paths:
 * eval with an EvalContext, which resets the working variables afterwards, and eval with named
 * arguments, which copies the template for each call. The static helpers prefixMap, functionTable,
 * cellToVar and dynamic are shared by every translate call and are set for one call at a time.
 */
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
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.SimpleFunction;
import com.obdelio.xmledit.xpath.SimpleFunctionTable;
import com.obdelio.xmledit.xpath.Variant;
import com.obdelio.xmledit.xpath.VariantExpr;

import java.util.HashMap;
import java.util.Iterator;

public final class TranslatedFormula implements SpreadsheetConstants
{
    /**
     * Name/expression pairs: even slots hold the assigned variable name, or null for the result
     * expression, and odd slots the compiled VariantExpr. For example, one assignment followed by
     * a final expression gives {name, expr, null, expr}, length 4.
     */
    private Object[] equations;
    /**
     * Cell-reference variables as built by translate; null when there are no cell references and
     * at most one statement.
     */
    private LinearHashtable variablesTemplate;
    /**
     * Working table read and written during evaluation; clearVariables replaces it with a fresh
     * clone of the template.
     */
    private LinearHashtable variables;
    /**
     * True when translation left dynamic[0] false.
     */
    private boolean isStatic;

    //--------------------------------------------------------------------

    private static final class PrefixMap implements PrefixToNamespace, SpreadsheetConstants
    {
        /**
         * Set by translate for one call and reset to null in its finally; every prefix other than
         * the two formula prefixes is resolved through it.
         */
        public PrefixToNamespace prefixToNS; 

        public PrefixMap() {
        }

        public Namespace prefixToNamespace(String prefix) {
            if (FUNC_PREFIX.equals(prefix)) {
                return FUNC_NAMESPACE;
            } else if (CELL_PREFIX.equals(prefix)) {
                return CELL_NAMESPACE;
            } else {
                return prefixToNS.prefixToNamespace(prefix);
            }
        }
    }

    //--------------------------------------------------------------------

    private static final class FunctionTable implements SimpleFunctionTable
    {
        /**
         * Has the same lifetime as prefixMap.prefixToNS: set at the start of translate and cleared
         * in its finally.
         */
        public FormulaFunctions moreFunctions;

        public FunctionTable() {
        }

        /**
         * The registry is tried first, so a name defined in both places resolves to the registry's
         * function.
         */
        public SimpleFunction getSimpleFunction(String name) {
            SimpleFunction function = 
                FormulaFunctions.getRegistry().getSimpleFunction(name);

            if (function == null && moreFunctions != null) {
                function = moreFunctions.getSimpleFunction(name);
            }

            return function;
        }
    }

    private static PrefixMap prefixMap = new PrefixMap();
    private static FunctionTable functionTable = new FunctionTable();

    static {
        // Runs once when the class loads, so that from then on the parser resolves functions in
        // FUNC_NAMESPACE through functionTable.
        ExprParser.setSimpleFunctionTable(FUNC_NAMESPACE, functionTable);
    }

    /**
     * Filled by ExpressionNode.translate; each value is an Object[] of variable name and
     * CellsReferenceNode, as read below, and it is emptied after every translate.
     */
    private static HashMap cellToVar = new HashMap();
    /**
     * One-element array so that the translate calls on expression nodes can raise this flag for
     * the caller.
     */
    private static boolean[] dynamic = new boolean[1];

    //--------------------------------------------------------------------

    public static TranslatedFormula translate(String expression,
        PrefixToNamespace prefixToNS, FormulaFunctions moreFunctions)
        throws Exception
    {
        FormulaNode node = ParsedPIData.parseFormula(expression);
        return translate(node, prefixToNS, moreFunctions);
    }

    public static TranslatedFormula translate(FormulaNode node,
        PrefixToNamespace prefixToNS, FormulaFunctions moreFunctions)
        throws Exception
    {
        return translate(node, prefixToNS, moreFunctions, false);
    }

    /**
     * When disallowCells is true, any cell reference makes translation fail with
     * cellsReferenceNotAllowed.
     */
    public static TranslatedFormula translate(FormulaNode node,
        PrefixToNamespace prefixToNS, FormulaFunctions moreFunctions,
        boolean disallowCells) throws Exception
    {
        Object[] equations = null;
        LinearHashtable variables = null;

        prefixMap.prefixToNS = prefixToNS;
        functionTable.moreFunctions = moreFunctions;
        dynamic[0] = false;

        try {
            ExpressionNode[] expressions = node.statements;
            int size = 0;
            // The first pass only sizes the array, at two slots per non-empty statement. A
            // non-assignment is allowed only as the last statement, so assignment, expression,
            // assignment throws at the expression (i = 1 < 2).
            for (int i = 0; i < expressions.length; ++i) {
                ExpressionNode expr = expressions[i];

                switch (expr.nodeType) {
                case 0: // Empty expression
                    // NOP
                    break;

                case 4: // Assignment
                    size += 2;
                    break;

                default:
                    if (i < expressions.length - 1) {
                        throw new IllegalArgumentException(Msg.msg(
                            "notAFormula", 
                            new Integer(expr.nodeType)));
                    }
                    size += 2;
                    break;
                }
            }

            equations = new Object[size];
            int k = 0;
            for (int i = 0; i < expressions.length; ++i) {
                ExpressionNode expr = expressions[i];

                if (expr.nodeType == 0) { 
                    continue;
                } else if (expr.nodeType == 4) {
                    AssignNode assign = (AssignNode) expr;
                    equations[k] = assign.variable;
                    ++k;
                    expr = assign.value;
                } else {
                    equations[k] = null;
                    ++k;
                }

                // Translation records any cell references in cellToVar and may set dynamic[0].
                String xpath = expr.translate(cellToVar, dynamic);
                try {
                    VariantExpr varExpr =
                        ExprParser.parseVariantExpr(xpath, prefixMap, true);
                    equations[k] = varExpr;
                    ++k;
                } catch (ParseException e) {
                    ParseException pe =
                        new ParseException(Msg.msg("xpathCompilationError", xpath, e.getMessage()));
                    throw pe;
                }
            }

            // A table is needed with two or more statements (k > 2) or any cell reference; a
            // single expression without cells keeps variables null.
            if (k > 2 || cellToVar.size() > 0) {
                variables = new LinearHashtable();

                if (cellToVar.size() > 0) {
                    // This check runs after every statement has been translated, but it stays
                    // inside the try, so the finally still clears the shared state.
                    if (disallowCells) {
                        throw new IllegalArgumentException(Msg.msg("cellsReferenceNotAllowed"));
                    }

                    Iterator iter = cellToVar.values().iterator();
                    while (iter.hasNext()) {
                        Object[] a = (Object[]) iter.next();
                        CellsReference ref = new CellsReference((CellsReferenceNode) a[1]);
                        variables.put(a[0], ref);
                    }
                }
            }
        } finally {
            // The shared helpers are cleared even on failure, so the next translate starts empty
            // and holds no caller objects; dynamic is reset at the start instead because its value
            // is read after this block.
            prefixMap.prefixToNS = null;
            functionTable.moreFunctions = null;

            cellToVar.clear();
        }

        return new TranslatedFormula(equations, variables, !dynamic[0]);
    }

    //--------------------------------------------------------------------

    private TranslatedFormula(Object[] equations, 
        LinearHashtable variablesTemplate, boolean isStatic)
    {
        this.equations = equations;
        // Without a template, both variable fields stay null.
        if (variablesTemplate != null) {
            this.variablesTemplate = variablesTemplate;
            this.variables = (LinearHashtable) variablesTemplate.clone();
        } 
        this.isStatic = isStatic;
    }

    public boolean isStatic()
    {
        return isStatic;
    }

    /**
     * Variables are reset after each evaluation, even when it throws, so assigned values and cell
     * values from one run are not seen by the next.
     */
    public Variant eval(Element refElement, EvalContext context)
        throws EvalException
    {
        try {
            return doEval(refElement, context);
        } finally {
            clearVariables();
        }
    }

    /**
     * Takes a fresh clone of the template and sets the value of each CellsReference in it to null.
     * Key slots that are null are skipped as empty entries of the key/value table.
     */
    public void clearVariables() {
        if (variablesTemplate != null) {
            variables = (LinearHashtable) variablesTemplate.clone();

            Object[] kv = variables.getKeyValueTable();
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i] == null) {
                    continue;
                }

                CellsReference ref = (CellsReference) kv[i + 1];
                ref.value = null;
            }
        } 
    }

    /**
     * Binds the variables and reference element into the shared context for this run and evaluates
     * the pairs in order. Each assigned value is stored under its name so later expressions can
     * read it, and the first unnamed expression's value is returned; the context fields are nulled
     * in the finally.
     */
    public Variant doEval(Element refElement, EvalContext context)
        throws EvalException
    {
        context.localVariables = variables;
        context.referenceElement = refElement;
        context.referenceCell = null;

        try {
            for (int i = 0; i < equations.length; i += 2) {
                String name = (String) equations[i];
                VariantExpr equation = (VariantExpr) equations[i + 1];
                Variant value = equation.eval(refElement, context);

                // Node sets are made permanent before being stored or returned.
                if (value instanceof NodeSetVariant) {
                    NodeSetVariant nodeSet = (NodeSetVariant) value;
                    value = nodeSet.makePermanent();
                } 

                if (name == null) {
                    return value;
                }

                variables.put(name, value);
            }

            // Reached only when no pair has a null name, which happens when the last statement is
            // an assignment.
            throw new EvalException(Msg.msg("notAFormula2"));

        } finally {
            context.localVariables = null;
            context.referenceElement = null;
            context.referenceCell = null;
        }
    }

    //--------------------------------------------------------------------

    private static final class Context extends DelegateExprContext {
        /**
         * Null when the formula has no parameters and no cell-reference template.
         */
        LinearHashtable variables;

        public Context(LinearHashtable variables, ExprContext context)
        {
            super(context);
            this.variables = variables;
        }

        public Variant getVariableValue(Name name, XNode context)
            throws EvalException
        {
            // Only variables with no namespace are looked up in the table; a namespaced name or an
            // absent table raises unexpectedVariable.
            if (name.getNamespace() == Namespace.NONE && 
                variables != null) 
            {
                return (Variant) variables.get(name.getLocalPart());
            } else {
                throw new EvalException(Msg.msg("unexpectedVariable", 
                        name.toString()));
            }
        }
    }

    /**
     * Evaluates the formula like a function: names[i] is bound to args[i] in a table copied from
     * the template, and a Context wraps the caller's context. Nothing shared is modified, unlike
     * the EvalContext path.
     */
    public Variant eval(String[] names, Variant[] args, 
        XNode refNode, ExprContext context) throws EvalException
    {
        // For example, two names and three arguments throw badNumberOfArgs with 2 and 3.
        if (args.length != names.length) {
            throw new EvalException(Msg.msg("badNumberOfArgs", 
                    new Integer(names.length),
                    new Integer(args.length)));
        }

        LinearHashtable variables = null;

        if (names.length > 0 || variablesTemplate != null) {
            if (variablesTemplate == null) {
                variables = new LinearHashtable();
            } else {
                variables = (LinearHashtable) variablesTemplate.clone();
            }
        }

        Context cxt = new Context(variables, context);

        for (int i = 0; i < names.length; ++i) {
            Variant value = args[i];

            if (value instanceof NodeSetVariant) {
                NodeSetVariant nodeSet = (NodeSetVariant) value;
                value = nodeSet.makePermanent();
            } 
            variables.put(names[i], value);
        }

        for (int i = 0; i < equations.length; i += 2) {
            String name = (String) equations[i];
            VariantExpr equation = (VariantExpr) equations[i + 1];
            Variant value = equation.eval(refNode, cxt);

            if (value instanceof NodeSetVariant) {
                NodeSetVariant nodeSet = (NodeSetVariant) value;
                value = nodeSet.makePermanent();
            } 

            if (name == null) {
                return value;
            }

            variables.put(name, value);
        }

        throw new EvalException(Msg.msg("notAFormula2"));
    }
}
