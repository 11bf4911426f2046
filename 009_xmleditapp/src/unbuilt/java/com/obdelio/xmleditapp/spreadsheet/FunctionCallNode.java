/*
 * Formula tree node for a call written name(arg, ...). toString writes it back in formula syntax.
 * translate turns it into XPath: union, and and or become infix operators, and names found in a
 * second table are renamed. A name with a leading underscore is written with dashes and no prefix,
 * and any other name gets the xxefunc prefix.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class FunctionCallNode extends ExpressionNode implements Constants
{
	/**
	 * Always lower case, because the constructor lowercases it; translate compares it against
	 * lowercase table keys, so IF and if translate alike.
	 */
	public String name;
	public ExpressionNode[] arguments;

	public FunctionCallNode(String name, ExpressionNode[] arguments)
	{
		super(3);
		this.name = name.toLowerCase();
		this.arguments = arguments;
	}

	public void toString(boolean localStyle, CellRef ref, StringBuffer buf)
	{
		buf.append(name);
		buf.append('(');
		// Arguments are separated by a comma and a space, e.g. a call built as IF with two
		// arguments prints as if(x, y).
		for (int i = 0; i < arguments.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}
			arguments[i].toString(localStyle, ref, buf);
		}
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap nameRemap, boolean[] data, StringBuffer buf)
	{
		// Set before any branch, so every function call marks the whole translated formula through
		// this shared array, whatever its name.
		data[0] = true; // contextDependent

		for (int i = 0; i < FORMULA_FUNC_TO_XPATH_OP.length; i += 2) {
			String formulaOp = FORMULA_FUNC_TO_XPATH_OP[i];
			if (name.equals(formulaOp)) {
				// Each argument gets its own parentheses and the operator goes between them, e.g.
				// and(x, y) becomes ((x) and (y)), keeping precedence explicit.
				buf.append('(');
				for (int j = 0; j < arguments.length; ++j) {
					if (j > 0) {
						buf.append(' ');
						buf.append(FORMULA_FUNC_TO_XPATH_OP[i+1]);
						buf.append(' ');
					}
					buf.append('(');
					arguments[j].translate(nameRemap, data, buf);
					buf.append(')');
				}
				buf.append(')');
				return;
			}
		}

		// Built on the first call whose name is not an operator, then shared by every instance
		// because the field is static.
		if (formulaFuncToXPathFunc == null) {
			formulaFuncToXPathFunc = new HashMap();

			for (int i = 0; i < FORMULA_FUNC_TO_XPATH_FUNC.length; i += 2) {
				String formulaFunc = FORMULA_FUNC_TO_XPATH_FUNC[i];
				String xpathFunc = FORMULA_FUNC_TO_XPATH_FUNC[i+1];
				formulaFuncToXPathFunc.put(formulaFunc, xpathFunc);
			}
		}

		// ----

		String xpathFunc = (String)formulaFuncToXPathFunc.get(name);
		if (xpathFunc == null) {
			// A name that is just an underscore fails the length test and takes the prefixed
			// branch below.
			if (name.startsWith("_") && name.length() > 1) {
				// '_foo_bar' becomes 'foo-bar'.
				buf.append(name.substring(1).replace('_', '-'));
			} else {
				// 'foo' becomes 'xxefunc:foo'.
				buf.append("xxefunc");
				buf.append(':');
				buf.append(name);
			}
		} else {
			buf.append(xpathFunc);
		}
		buf.append('(');

		for (int i = 0; i < arguments.length; ++i) {
			if (i > 0) {
				buf.append(", ");
			}
			arguments[i].translate(nameRemap, data, buf);
		}

		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker fct)
	{
		// Arguments are checked left to right before the call itself; the first non-null result
		// ends the walk and is returned unchanged.
		for (int i = 0; i < arguments.length; ++i) {
			Object error = arguments[i].check(fct);
			if (error != null) {
				return error;
			}
		}

		return fct.check(this);
	}

	// ---

	// Pairs of formula function name, XPath operator.
	private static final String FORMULA_FUNC_TO_XPATH_OP[] = {
		"union", "|",
		"and", "and",
		"or", "or",
	};

	// Pairs of formula function name, XPath function name.
	private static final String FORMULA_FUNC_TO_XPATH_FUNC[] = {
		"intersection", "intersection",
		"difference", "difference",
		"not", "not",
		"if", "if",
	};

	private static HashMap formulaFuncToXPathFunc = null;
}
