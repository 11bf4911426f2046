/*
 * Base class shared by the form editor factories. createGadget scans the style parameters as
 * key/value pairs, asks the subclass for a renderer, and wraps that renderer in a ValueEditorVP.
 * The scan takes an attribute key as the name of the attribute to edit and notes whether any other
 * key lies outside getParameterNames; if one does, the parameters become a derived, shared style.
 * The renderer goes through the StyledViewFactory's sharing. The part is created registered with
 * the custom view manager, or unregistered, according to a static switch that applies to every
 * factory.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public abstract class ValueEditorFactory implements GadgetFactory {

	/**
	 * Static, so setValueEditorRegistered affects gadgets created afterwards by every subclass.
	 */
	private static boolean registerValueEditor = true;

	/** By default, a created ValueEditorVP is registered with the
	 * custom view manager of the
	 * {@link com.obdelio.xmledit.styledview.StyledViewFactory StyledViewFactory}.
	 *
	@param register whether created value editor parts are registered.
	 *
	@see #isValueEditorRegistered()
	@see com.obdelio.xmledit.styledview.StyledViewFactory#getCustomViewManager()
	*/
	public final static void setValueEditorRegistered(boolean register) {
		registerValueEditor = register;
	}

	/** @return the registered state. SEE
	 * {@link #setValueEditorRegistered setValueEditorRegistered}. */
	public final static boolean isValueEditorRegistered() {
		return registerValueEditor;
	}

	public ValueEditorFactory() {
	}

/* ------------------------------------------------------------------------
 * GadgetFactory
 * ------------------------------------------------------------------------ */

	public Gadget createGadget(
		StyledElementView view, StyledElementViewPart.Role role,
		Style style, StyleValue[] parameters, StyledViewFactory factory)
	{
		final Element element = view.getElement();

		boolean stylesDefined = false;
		Name name = null;

		// Retrieve the named attribute if specified.

		String[] names = getParameterNames();
		final int nameCount = names.length;

		// As in the renderer, a trailing key without a value is skipped.
		final int length = (parameters.length / 2) * 2;

		for (int i = 0; i < length; i += 2) {
			StyleValue key = parameters[i];
			if (key.type != StyleValue.Type.IDENTIFIER) {
				// Unlike the renderer's scan, a non-identifier key here rejects the whole gadget.
				return null;
			} else {
				String keyString = key.string;

				if ("attribute".equals(keyString)) {
					// An attribute value that yields no name also rejects the gadget.
					name = parameters[i + 1].nameValue(element, factory.getStyleSheet());
					if (name == null) {
						return null;
					}
					// Once the attribute name is known and a style key has been seen, nothing more
					// can change, so the scan stops.
					if (stylesDefined) {
						break;
					}
				} else if (!stylesDefined) {
					boolean found = false;
					// For example, with the TextField names, columns is found, while a key such as
					// color is not found and sets stylesDefined.
					for (int j = 0; j < nameCount; ++j) {
						if (keyString.equals(names[j])) {
							found = true;
							break;
						}
					}
					if (!found) {
						stylesDefined = true;
					}

					if (stylesDefined && name != null) {
						break;
					}
				}
			}
		}

		// All parameters are passed to build the derived style; a null result keeps the original
		// style.
		if (stylesDefined) {
			Style style2 =
				FormUtil.valueListToStyle(factory, parameters, style, element);
			if (style2 != null) {
				style = factory.shareStyle(style2);
			}
		}

		ValueEditorRenderer renderer =
			createRenderer(parameters, style, factory, element, name);

		// No renderer means no gadget, as for element content with no known type in ValueEditor.
		if (renderer == null) {
			return null;
		}

		// From here on the renderer used is the one shareRenderer returns, which need not be the
		// one just built.
		renderer = (ValueEditorRenderer) factory.shareRenderer(renderer);

		ValueEditorVP part;

		if (registerValueEditor) {
			part = createRegisteredValueEditorVP(style,
					view, role, renderer, name);

			// An attribute editor is registered under the element and attribute name, and a
			// content editor under the element alone.
			if (name != null) {
				factory.getCustomViewManager().add(part, element, name);
			} else {
				factory.getCustomViewManager().add(part, element);
			}
		} else {
			part = createValueEditorVP(style,
					view, role, renderer, name);
		}

		return part;
	}

	protected abstract String[] getParameterNames();

	protected abstract ValueEditorRenderer
		createRenderer(StyleValue[] parameters, Style style,
			StyledViewFactory factory, Element element, Name name);

	/**
	 * Subclasses can override this and the next method to supply their own part classes for the
	 * registered and unregistered cases.
	 */
	protected ValueEditorVP
		createRegisteredValueEditorVP(Style style,
			StyledElementView view, StyledElementViewPart.Role role,
			ValueEditorRenderer renderer, Name name)
	{
        return new RegisteredValueEditorVP(style,
        	view, role, renderer, name);
    }

    protected ValueEditorVP
        createValueEditorVP(Style style,
            StyledElementView view, StyledElementViewPart.Role role,
            ValueEditorRenderer renderer, Name name)
    {
        return new ValueEditorVP(style,
        	view, role, renderer, name);
    }
}
