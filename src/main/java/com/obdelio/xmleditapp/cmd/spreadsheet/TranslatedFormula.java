/*
 * Compiles a parsed formula into a flat array of pairs and then evaluates those pairs in order.
 * The formula is made of comment lines, assignments and a final expression, and each pair holds a
 * variable name or null plus a compiled XPath VariantExpr. Evaluation stores each assigned value
 * and returns the value of the pair whose name is null. Translation borrows static scratch objects
 * (prefix map, function table, cell-reference map, dynamic flag) that one translate call fills and
 * its finally block resets. Cell references found during translation become CellsReference entries
 * in a variable template that evaluations copy.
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
import com.obdelio.xml.xpath.SimpleFunction;
import com.obdelio.xml.xpath.SimpleFunctionTable;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.util.HashMap;

final class TranslatedFormula
{
    /**
     * Parses the formula source with ParsedPIData, then compiles it with cell references allowed.
     */
    public static TranslatedFormula translate(
        String formula, PrefixToNamespace prefixResolver, FormulaFunctions func)
        throws Exception
    {
        return translate(
            ParsedPIData.parseFormula(formula), prefixResolver, func);
    }

    public static TranslatedFormula translate(
        FormulaNode formula, PrefixToNamespace prefixResolver, FormulaFunctions func)
        throws Exception
    {
        return translate(formula, prefixResolver, func, false);
    }

    public static TranslatedFormula translate(
        FormulaNode formula, PrefixToNamespace prefixResolver, FormulaFunctions func,
        boolean disallowCellsReference)
        throws Exception
    {
        LinearHashtable<String, Object> variablesTemplate = null;
        Object[] equations = null;
        int n = 0;

        // Per-call settings for the shared prefix map and function table, reset in the finally
        // block below.
        prefixMap.prefixToNS = prefixResolver;
        functionTable.moreFunctions = func;
        // statement.translate may set this flag, and a set flag makes the result non-static.
        dynamic[0] = false;

        ExpressionNode[] statements = formula.statements;

        try
        {
            // The first pass sizes the array: two slots per assignment and per final expression,
            // none per comment line. For example, an assignment, a comment line and an expression
            // give n = 4.
            for (int i = 0; i < statements.length; ++i)
            {
                ExpressionNode statement = statements[i];

                switch (statement.nodeType)
                {
                    case COMMENT_LINE :
                    {
                        // Won't use it.
                        break;
                    }

                    case ASSIGN :
                    {
                        n += 2;
                        break;
                    }

                    default :
                    {
                        // Last statement. Should be an expression.
                        if (i != statements.length - 1) {
                            throw new IllegalArgumentException(
                                Msg.msg("notAFormula", statement.nodeType));
                        }

                        n += 2;
                        break;
                    }
                }
            }

            equations = new Object[n];
            n = 0;

            // The second pass fills the pairs: an assignment contributes its variable name and
            // then its value expression, and the final expression contributes null and then
            // itself. The example above yields {name, expr, null, expr}.
            for (int i = 0; i < statements.length; ++i)
            {
                ExpressionNode statement = statements[i];

                if (statement.nodeType == ExpressionNode.Type.COMMENT_LINE) {
                    continue;
                }

                if (statement.nodeType == ExpressionNode.Type.ASSIGN)
                {
                    AssignNode statement2 = (AssignNode) statement;
                    equations[n++] = statement2.variable;
                    statement = statement2.value;
                }
                else
                {
                    equations[n++] = null;
                }

                // Produces XPath source for the statement, recording cell references in cellToVar
                // and possibly setting dynamic[0].
                String expr = statement.translate(cellToVar, dynamic);

                try {
                    equations[n++] = ExprParser.parseVariantExpr(expr, prefixMap);
                } catch (com.obdelio.xml.xpath.ParseException e) {
                    // Rethrows the parse error with a message that includes the generated XPath
                    // text.
                    throw new com.obdelio.xml.xpath.ParseException(
                        Msg.msg("xpathCompilationError", expr, e.getMessage()));
                }
            }

            // A template is built when there is more than one pair or when cells are referenced; a
            // lone expression without cells gets none.
            if (equations.length > 2 || cellToVar.size() > 0)
            {
                variablesTemplate = new LinearHashtable<String, Object>();

                if (cellToVar.size() > 0)
                {
                    if (disallowCellsReference) {
                        throw new IllegalArgumentException(Msg.msg("cellsReferenceNotAllowed"));
                    }

                    // Each recorded cell reference becomes a variable named by value[0], bound to
                    // a new CellsReference built from its node.
                    for (Object[] value : cellToVar.values())
                    {
                        variablesTemplate.put(
                            (String) value[0],
                            new CellsReference((CellsReferenceNode) value[1]));
                    }
                }
            }
        }
        finally
        {
            prefixMap.prefixToNS = null;
            functionTable.moreFunctions = null;
            // The cell map is cleared even on failure, so the next translate starts empty.
            cellToVar.clear();
        }

        return new TranslatedFormula(equations, variablesTemplate, !dynamic[0]);
    }

    ////////////////////////////////////////////////////////////////////////
    // Translate.
    ////////////////////////////////////////////////////////////////////////

    // Used by translate(...).
    private final static class PrefixMap implements PrefixToNamespace
    {
        public PrefixMap()
        {
        }

        /**
         * "xxefunc" and "xxecell" always map to the fixed function and cell namespaces; other
         * prefixes go to the resolver set for the current translate call.
         */
        public Namespace prefixToNamespace(String prefix)
        {
            if ("xxefunc".equals(prefix)) {
                return Constants.FUNC_NAMESPACE;
            } else if ("xxecell".equals(prefix)) {
                return Constants.CELL_NAMESPACE;
            } else {
               return prefixToNS.prefixToNamespace(prefix);
            }
        }

        public PrefixToNamespace prefixToNS;
    }

    // Used by translate(...).
    private final static class FunctionTable implements SimpleFunctionTable
    {
        public FunctionTable()
        {
        }

        /**
         * The shared registry is searched first, so its functions win over the extra functions
         * given to translate.
         */
        public SimpleFunction getSimpleFunction(String name)
        {
            SimpleFunction f = FormulaFunctions.getRegistry().getSimpleFunction(name);
            if (f == null && moreFunctions != null) {
               f = moreFunctions.getSimpleFunction(name);
            }
            return f;
        }

        public FormulaFunctions moreFunctions;
    }

    private static PrefixMap prefixMap = new PrefixMap();
    private static FunctionTable functionTable = new FunctionTable();

    static
    {
        // Registers the shared table for the function namespace once, at class initialisation, so
        // the parser looks up those function names through getSimpleFunction above.
        ExprParser.setSimpleFunctionTable(
            Constants.FUNC_NAMESPACE, functionTable);
    }

    // Populated at translate(...) time by helper methods used in the
    // translation of a formula node into a variant XPath expression.

    private static HashMap<String, Object[]> cellToVar =
        new HashMap<String, Object[]>();
    // => cellRef => { varName, cellsRefNode }

    private static boolean[] dynamic = new boolean[1];

    ////////////////////////////////////////////////////////////////////////
    // Eval.
    ////////////////////////////////////////////////////////////////////////

    private TranslatedFormula(Object[] equations,
        LinearHashtable<String, Object> variablesTemplate, boolean isStatic)
    {
        this.equations = equations;
        if (variablesTemplate != null)
        {
            this.variablesTemplate = variablesTemplate;
            this.variables = (LinearHashtable<String, Object>)
                this.variablesTemplate.clone();
        }
        this.isStatic = isStatic;
    }

    public boolean isStatic()
    {
        return isStatic;
    }

    /**
     * Runs doEval and then always restores a fresh variable table, so values assigned in one
     * evaluation do not carry into the next.
     */
    public Variant eval(Element referenceElement, EvalContext context)
        throws EvalException
    {
        try {
            return doEval(referenceElement, context);
        } finally {
            clearVariables();
        }
    }

    /**
     * Replaces the working table with a copy of the template and resets the value field of each
     * CellsReference in it, reading the table as key/value pairs and skipping null keys. Each
     * value can be cast this way because translate puts only CellsReference entries in the
     * template.
     */
    public void clearVariables()
    {
        if (variablesTemplate != null)
        {
            variables = (LinearHashtable<String, Object>)
                variablesTemplate.clone();

            Object[] table = variables.getKeyValueTable();
            for (int i = 0; i < table.length; i += 2)
            {
                if (table[i] != null) {
                    ((CellsReference) table[i+1]).value = null;
                }
            }
        }
    }

    /**
     * Exposes the working table and reference element on the context only during the evaluation,
     * clearing them in finally. Node-set results are made permanent before being stored or
     * returned, and assigned values stay in the table until eval clears it.
     */
    public Variant doEval(Element referenceElement, EvalContext context)
        throws EvalException
    {
        context.localVariables = variables;
        context.referenceElement = referenceElement;
        context.referenceCell = null;

        try
        {
            for (int i = 0; i < equations.length; i += 2)
            {
                String var = (String) equations[i];
                VariantExpr expr = (VariantExpr) equations[i+1];

                Variant result = expr.eval(referenceElement, context);

                if (result instanceof NodeSetVariant) {
                    result = ((NodeSetVariant) result).makePermanent();
                }

                if (var == null) {
                    // Return result of last equation.
                    return result;
                }

                variables.put(var, result);
            }
        }
        finally
        {
            context.localVariables = null;
            context.referenceElement = null;
            context.referenceCell = null;
        }

        // Should not happen.
        throw new EvalException(Msg.msg("notAFormula2"));
    }

    /**
     * Wraps a caller's context so that variable references resolve from the given table; a
     * namespaced name, or any name when there is no table, raises an EvalException.
     */
    private final static class Context extends DelegateExprContext
    {
        public Context(
            LinearHashtable<String, Object> variables, ExprContext context)
        {
            super(context);
            this.variables = variables;
        }

        public Variant getVariableValue(Name name, XNode node)
            throws EvalException
        {
            if (name.namespace != Namespace.NONE || variables == null)
            {
                throw new EvalException(
                    Msg.msg("unexpectedVariable", name.toString()));
            }

            return (Variant) variables.get(name.localPart);
        }

        private LinearHashtable<String, Object> variables;
    }

    /**
     * Evaluates the formula as a function of the given parameter names and values, using its own
     * table and leaving the instance's working table untouched. Parameters are bound first, so an
     * assignment to the same name replaces the parameter. With no parameters and no template the
     * table stays null, and the Context then rejects every variable reference.
     */
    public Variant eval(String[] varNames, Variant[] varValues,
        XNode node, ExprContext context)
        throws EvalException
    {
        // Example: two names with three values fail here, with both counts in the message.
        if (varValues.length != varNames.length)
        {
            throw new EvalException(Msg.msg(
                "badNumberOfArgs", varNames.length, varValues.length));
        }

        LinearHashtable<String, Object> variables = null;

        if (varNames.length > 0 || variablesTemplate != null)
        {
            if (variablesTemplate == null) {
                variables = new LinearHashtable<String, Object>();
            } else {
                variables = (LinearHashtable<String, Object>)
                    variablesTemplate.clone();
            }
        }

        Context context2 = new Context(variables, context);

        for (int i = 0; i < varNames.length; ++i)
        {
            Variant value = varValues[i];
            if (value instanceof NodeSetVariant) {
                value = ((NodeSetVariant) value).makePermanent();
            }

            variables.put(varNames[i], value);
        }

        for (int i = 0; i < equations.length; i += 2)
        {
            String var = (String) equations[i];
            VariantExpr expr = (VariantExpr) equations[i+1];

            Variant result = expr.eval(node, context2);

            if (result instanceof NodeSetVariant) {
                result = ((NodeSetVariant) result).makePermanent();
            }

            if (var == null) {
                // Return result of last equation.
                return result;
            }

            variables.put(var, result);
        }

        // Should not happen.
        throw new EvalException(Msg.msg("notAFormula2"));
    }

    /**
     * Flat pairs: each even index holds an assigned variable name, or null for the returned
     * expression, and the next index holds its compiled VariantExpr.
     */
    private Object[] equations;
    /**
     * Cell-reference template, null when translate built none; variables is the working copy that
     * eval and doEval use.
     */
    private LinearHashtable<String, Object> variablesTemplate;
    private LinearHashtable<String, Object> variables;
    /**
     * True when no statement set the dynamic flag during translation.
     */
    private boolean isStatic;
}
