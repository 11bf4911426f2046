/*
 * Leaf node for a boolean, number or string constant. valueType, one of the parser's token
 * constants, picks the output in both toString (formula syntax) and translate (XPath). Any other
 * type makes both methods throw RuntimeException.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.xpath.Converter;

import java.util.HashMap;

public class LiteralNode extends ExpressionNode implements ParserConstants
{
	// Token type of the literal: boolean, number or string.
	public int valueType;

	/**
	 * Should match valueType: translate casts number values to Double and string values to String,
	 * so any other class there throws ClassCastException.
	 */
	public Object value;

	public LiteralNode(int valueType, Object value)
	{
		super(Type.LITERAL);
		this.valueType = valueType;
		this.value = value;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		switch (valueType) {
		case BOOLEAN_LITERAL:
		{
			buf.append(value.toString());
		}
		break;

		case NUMBER_LITERAL:
		{
			String s = value.toString();
			// "2.0" to "2".
			if (s.endsWith(".0")) {
				// Example: 2.0 prints as 2, while 2.5 keeps its decimals.
				s = s.substring(0, s.length() - 2);
			}
			buf.append(s);
		}
		break;

		case STRING_LITERAL:
		{
			ParserUtil.quoteString((String)value, buf);
		}
		break;

		default:
		{
			throw new RuntimeException();
		}
		}
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		switch (valueType) {
		case BOOLEAN_LITERAL:
		{
			buf.append(value.toString());
			// XPath has no boolean literals, so a value printing as true becomes the call true().
			buf.append("()");
		}
		break;

		case NUMBER_LITERAL:
		{
			buf.append(Converter.toString(
				((Double)value).doubleValue()));
		}
		break;

		case STRING_LITERAL:
		{
			String s = (String)value;

			// 0 means no single quoting is done, because concat() has already been written.
			char quote = 0;

			// Quote with the quote character the string does not contain;
			// if it contains both, build the string with concat().

			if (s.indexOf('"') >= 0) {
				if (s.indexOf('\'') >= 0) {
					String[] parts = StringUtil.split(s, '\'');

					StringBuilder temp = new StringBuilder();
					for (int i = 0; i < parts.length; ++i) {
						if (temp.length() > 0) {
							temp.append(", ");
						}

						// Each split point stands for one single quote, emitted as the XPath
						// string "'", and empty parts add no literal. Example: parts a"b and c
						// give concat('a"b', "'", 'c').
						if (i > 0) {
							temp.append("\"'\"");
						}

						if (parts[i].length() > 0) {
							if (i > 0) {
								temp.append(", ");
							}
							temp.append('\'');
							temp.append(parts[i]);
							temp.append('\'');
						}
					}

					buf.append("concat(");
					buf.append(temp.toString());
					buf.append(')');
				} else {
					quote = '\'';
				}
			} else {
				quote = '"';
			}

			if (quote != 0) {
				buf.append(quote);
				buf.append(s);
				buf.append(quote);
			}
		}
		break;

		default:
		{
			throw new RuntimeException();
		}
		}
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		return checker.check(this);
	}
}
