/*
 * Picks a renderer from the data type that the document type gives for the element content or for
 * the named attribute. Enumerations are checked first, then list types whose items are enumerated,
 * then URI, numeric, date and time, and binary types, with a text area or text field as the
 * fallback. The renderer only gets the fields set here, because no style parameters are read.
 * Since getParameterNames is empty, ValueEditorFactory takes every key other than attribute as a
 * style property. createGadget then lets text-like editors without a positive width stretch.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDataType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.ByteType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.DoubleType;
import com.obdelio.xml.wxs.datatype.FloatType;
import com.obdelio.xml.wxs.datatype.GDayType;
import com.obdelio.xml.wxs.datatype.GMonthDayType;
import com.obdelio.xml.wxs.datatype.GMonthType;
import com.obdelio.xml.wxs.datatype.GYearMonthType;
import com.obdelio.xml.wxs.datatype.GYearType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IntType;
import com.obdelio.xml.wxs.datatype.LongType;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/** Creates an editor for the value of an element or of an attribute,
 * choosing the kind of editor (check box, radio buttons, combo box,
 * list, file name field, number field, date field, text area or text
 * field) according to the data type of the edited value. */
public class ValueEditor extends ValueEditorFactory {

/* ------------------------------------------------------------------------
 * GadgetFactory
 * ------------------------------------------------------------------------ */

	@Override public Gadget createGadget(
		StyledElementView view, StyledElementViewPart.Role role,
		Style style, StyleValue[] parameters, StyledViewFactory factory)
	{
		ValueEditorVP editor = (ValueEditorVP)
			super.createGadget(view, role, style, parameters, factory);

		if (editor != null) {
			ComponentImageRenderer renderer = editor.getRenderer();

			// Stretches only when the renderer is a text field, enhanced field or text area
			// renderer whose columns is zero or less.
			if ((renderer instanceof TextFieldRenderer &&
					((TextFieldRenderer) renderer).columns <= 0) ||
				(renderer instanceof EnhancedFieldRenderer &&
					((EnhancedFieldRenderer) renderer).columns <= 0) ||
				(renderer instanceof TextAreaRenderer &&
					((TextAreaRenderer) renderer).columns <= 0))
			{
				editor.setXStretchable(true);
			}
		}

		return editor;
	}

	@Override protected String[] getParameterNames() {
		return StringUtil.EMPTY_LIST;
	}

	@Override protected ValueEditorRenderer
		createRenderer(StyleValue[] parameters, Style style,
			StyledViewFactory factory, Element element, Name name)
	{
		DataType type = DocumentTypeUtil.getDataType(element, name);
		// With no known type, an attribute is edited as any data so it still gets an editor, while
		// element content gets no editor and createGadget returns null.
		if (type == null) {
			// Nothing.
			if (name == null) {
				return null;
			}

			// Any data.
			type = AnyDataType.INSTANCE;
		}

		ValueEditorRenderer renderer = null;
		Data[] values = type.getEnumeratedValues();
		ListItem[] items;

		if (values != null) {
			switch (values.length) {
				// An empty enumeration leaves the renderer null, so the fallback at the end picks
				// a text field or text area.
				case 0:
					break;
				case 1:
					// checkBox
					{
						CheckBoxRenderer check = new CheckBoxRenderer();
						renderer = check;

						// A single allowed value becomes a check box whose label and checked value
						// are both that value.
						String value = values[0].formatData(element);
						check.label = value;
						check.checkedValue = value;
						check.removeValue = true;
					}
					break;
				case 2:
				case 3:
					// exclusive radioButtons
					{
						RadioButtonsRenderer radios = new RadioButtonsRenderer();
						renderer = radios;

						// maxWidth is the length in characters of the longest formatted value, and
						// it decides the layout below.
						int maxWidth = 0;
						items = new ListItem[values.length];
						for (int i = 0; i < values.length; i++) {
							String s = values[i].formatData(element);
							int width = s.length();
							if (width > maxWidth) {
								maxWidth = width;
							}
							items[i] = new ListItem(s);
						}
						radios.items = items;
						radios.multiple = false;

						// For example, two values with a longest length of 12 go on one row, while
						// a length of 25 puts them in one column; with three values the limit is
						// 15 instead of 20.
						if (values.length == 2) {
							if (maxWidth < 20) {
								radios.rows = 1;
							} else {
								radios.columns = 1;
							}
						} else {
							if (maxWidth < 15) {
								radios.rows = 1;
							} else {
								radios.columns = 1;
							}
						}
					}
					break;
				default:
					// comboBox
					{
						// Four or more enumerated values use a combo box, which is exclusive like
						// the radio buttons above.
						ComboBoxRenderer combo = new ComboBoxRenderer();
						renderer = combo;

						items = new ListItem[values.length];
						for (int i = 0; i < values.length; i++) {
							String s = values[i].formatData(element);
							items[i] = new ListItem(s);
						}
						combo.items = items;
					}
					break;
			}
		} else if (type instanceof ListDataType) {
			// For list types the choices come from the item type's enumeration, and the editors
			// allow several selections.
			DataType itemType = ((ListDataType) type).getItemDataType();
			values = itemType.getEnumeratedValues();
			// A list whose items are not enumerated keeps the renderer null and reaches the
			// fallback.
			if (values != null) {
				switch (values.length) {
					case 0:
					// Zero or one enumerated item value also goes to the fallback.
					case 1:
						break;
					case 2:
					case 3:
					case 4:
						// nonExclusive radioButtons
						{
							RadioButtonsRenderer radios = new RadioButtonsRenderer();
							renderer = radios;

							int maxWidth = 0;
							items = new ListItem[values.length];
							for (int i = 0; i < values.length; i++) {
								String s = values[i].formatData(element);
								int width = s.length();
								if (width > maxWidth) {
									maxWidth = width;
								}
								items[i] = new ListItem(s);
							}
							radios.items = items;
							radios.multiple = true;

							// For example, three values with a longest length of 12 go on one row;
							// four values with a longest length of 12 go in two columns, and with
							// a length of 25 in one column.
							if (values.length == 3) {
								if (maxWidth < 15) {
									radios.rows = 1;
								} else {
									radios.columns = 1;
								}
							} else {
								if (maxWidth < 20) {
									radios.columns = 2;
								} else {
									radios.columns = 1;
								}	
							}
						}
						break;
					default:
						// nonExclusive list
						{
							// Five or more item values use a multi-select list.
							ListRenderer list = new ListRenderer();
							renderer = list;
	
							items = new ListItem[values.length];
							for (int i = 0; i < values.length; i++) {
								String s = values[i].formatData(element);
								items[i] = new ListItem(s);
							}
							list.items = items;
							list.multiple = true;
						}
						break;
				}
			}
		} else if (type instanceof AnyURIType) {
			// A URI gets a file name field with a fixed width of 40 columns, so createGadget does
			// not make it stretchable.
			FileNameFieldRenderer left = new FileNameFieldRenderer();
			renderer = left;

			left.columns = 40;
		} else if (type instanceof ByteType) {
			// Each numeric type maps to a number field tagged with its schema type name.
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "byte";
		} else if (type instanceof ShortType) {
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "short";
		} else if (type instanceof IntType) {
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "int";
		} else if (type instanceof LongType) {
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "long";
		} else if (type instanceof FloatType) {
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "float";
		} else if (type instanceof DoubleType) {
			NumberFieldRenderer left = new NumberFieldRenderer();
			renderer = left;

			left.dataType = "double";
		} else if (type instanceof DateTimeType) {
			// Each date and time type maps to a date field tagged with its schema type name.
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "dateTime";
		} else if (type instanceof TimeType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "time";
		} else if (type instanceof DateType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "date";
		} else if (type instanceof GDayType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "gDay";
		} else if (type instanceof GMonthDayType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "gMonthDay";
		} else if (type instanceof GMonthType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "gMonth";
		} else if (type instanceof GYearMonthType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "gYearMonth";
		} else if (type instanceof GYearType) {
			DateFieldRenderer left = new DateFieldRenderer();
			renderer = left;

			left.dataType = "gYear";
		} else if (type instanceof HexBinaryType ||
			 type instanceof Base64BinaryType)
		{
			// Binary values get a text area that wraps by line.
			TextAreaRenderer left = new TextAreaRenderer();
			renderer = left;

			left.wrap = TextAreaRenderer.Wrap.LINE;
		}

		if (renderer == null) {
			// Only element content whose schema data type reports the facet tested here and
			// whitespace PRESERVE gets an unwrapped text area; every other case, including every
			// attribute, gets a text field.
			if (name == null &&
				type instanceof com.obdelio.xml.wxs.datatype.DataType &&
				((com.obdelio.xml.wxs.datatype.DataType) type).hasFacet(32) &&
				((com.obdelio.xml.wxs.datatype.DataType) type).getWhiteSpace()
				    == com.obdelio.xml.wxs.datatype.DataType.WhiteSpace.PRESERVE)
			{
				TextAreaRenderer left = new TextAreaRenderer();
				renderer = left;

				left.wrap = TextAreaRenderer.Wrap.NONE;
			} else {
				// Its columns stays -1, so createGadget makes this field stretchable.
				renderer = new TextFieldRenderer();
			}
		}

		return renderer;
	}
}
