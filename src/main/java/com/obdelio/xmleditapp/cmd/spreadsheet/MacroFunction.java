/*
 * Exposes a formula with named parameters as an XPath function. The constructors parse formula
 * text where needed and reject null inputs and bad parameter names. The first eval translates the
 * formula using the FormulaFunctions stored as a property of the context node's document, and
 * keeps the result. Each eval then evaluates its argument expressions and hands them, with the
 * parameter names, to the translated formula. getObject and getMethod expose this eval for
 * reflective calls.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.SimpleFunction;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.lang.reflect.Method;

public class MacroFunction implements SimpleFunction, Constants
{
	// Never null.
	private String functionName;

	// Never null.
	private String[] parameterNames;

	// Never null.
	private FormulaNode formula;

	/**
	 * May be null; the three-argument constructor passes null.
	 */
	private PrefixToNamespace prefixToNS;

	// Lazily computed.
	private TranslatedFormula translatedFormula;

	// ---

	public MacroFunction(String functionName, String[] parameterNames,
		String formulaText)
		throws IllegalArgumentException
	{
		this(functionName, parameterNames, formulaText, null);
	}

	public MacroFunction(String functionName, String[] parameterNames,
		String formulaText, PrefixToNamespace prefixToNS)
		throws IllegalArgumentException
	{
		this(functionName, parameterNames,
			ParsedPIData.parseFormula(formulaText), prefixToNS);
	}

	public MacroFunction(String functionName, String[] parameterNames,
		FormulaNode formula, PrefixToNamespace prefixToNS)
		throws IllegalArgumentException
	{
		if (!(functionName != null && parameterNames != null &&
			  formula != null)) {
			throw new IllegalArgumentException(
				Msg.msg("invalidMacroFunction"));
		}

		// No empty parameter name and no * + ? at the end of a parameter
		// name.

		for (int i = 0; i < parameterNames.length; ++i) {
			String name = parameterNames[i];
			// Examples: x and total pass, while an empty name or x?, x+ or x* is rejected.
			int length = name.length();

			boolean invalid;
			if (length == 0) {
				invalid = true;
			} else {
				switch (name.charAt(length-1)) {
				case '*':
				case '+':
				case '?':
					invalid = true;
					break;
				default:
					invalid = false;
				}
			}

			if (invalid) {
				throw new IllegalArgumentException(
					Msg.msg("invalidParameterNames"));
			}
		}

		this.functionName = functionName;
		this.parameterNames = parameterNames;
		this.formula = formula;
		this.prefixToNS = prefixToNS;
		this.translatedFormula = null;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public String[] getParameterNames()
	{
		return parameterNames;
	}

	public FormulaNode getFormula()
	{
		return formula;
	}

	// ---

	// See JavaDoc for SimpleFunction.eval().

	public Variant eval(VariantExpr[] arguments, XNode context,
		ExprContext exprContext)
		throws EvalException
	{
		// Translation needs the document's FormulaFunctions, so it waits for the first context
		// node; a failure leaves the field null and the next call tries again.
		if (translatedFormula == null) {
			Document document = (Document)context.document();
			FormulaFunctions ff = (FormulaFunctions)document.getProperty(
				FORMULA_FUNCTIONS_PROPERTY);

			try {
				translatedFormula = TranslatedFormula.translate(formula,
					prefixToNS, ff);
			} catch (Exception e) {
				throw new EvalException(
					Msg.msg("evalErrorInMacroFunc", functionName,
						ThrowableUtil.reason(e)));
			}
		}

		Variant[] values = new Variant[arguments.length];
		// Arguments are evaluated in order, all of them before the formula runs.
		for (int i = 0; i < arguments.length; ++i) {
			values[i] = arguments[i].eval(context, exprContext);
		}

		try {
			return translatedFormula.eval(parameterNames, values, context,
				exprContext);
		} catch (EvalException e) {
			// Rewrapped so the message names this macro; only the inner message is kept.
			throw new EvalException(Msg.msg("evalErrorInMacroFunc",
				functionName, e.getMessage()));
		}
	}

	public Object getObject()
	{
		return this;
	}

	private static Method method = null;

	public Method getMethod()
	{
		// Static cache shared by every instance; if the lookup fails, the stack trace is printed
		// and null is returned, with a retry on the next call.
		if (method == null) {
			try {
				method = MacroFunction.class.getMethod(
					"eval", SimpleFunction.METHOD_PARAMETER_TYPES);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return method;
	}
}
