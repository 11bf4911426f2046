/*
 * Builds an image viewport gadget from a flat list of style name/value pairs. createGadget first
 * checks that every name is an identifier and folds any name it does not handle into a shared
 * merged style. It then creates the viewport through the overridable createImageViewport and
 * applies each recognized pair through the viewport's setters. Size values pass through
 * styleValueToSize, which fills a reusable SizeInfo holder; parseSize does the same for plain
 * strings. createDnDImageViewport looks up an optional viewport subclass by reflection once and
 * caches its constructor in static fields.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Instances carry no fields; the only state is the static constructor cache used by
 * createDnDImageViewport.
 */
public class ImageViewport implements GadgetFactory {
	public ImageViewport() {
	}

	/**
	 * Returns null as soon as any name slot is not an identifier; otherwise returns the viewport
	 * from createImageViewport after configuring it.
	 */
	public Gadget createGadget(StyledElementView elementView, StyledElementViewPart.Role role, Style style,
			StyleValue[] nameAndValue, StyledViewFactory viewFactory) {
		// Rounds the length down to an even count so a trailing name without a value is ignored;
		// for example 7 entries give last = 6, covering the pairs at 0, 2 and 4.
		int last = (nameAndValue.length / 2) * 2;
		boolean singleValue = true;

		// The first pass only classifies names: a name outside the handled set means the list also
		// carries ordinary style properties.
		for (int i = 0; i < last; i += 2) {
			StyleValue nameValue = nameAndValue[i];

			// A non-identifier name rejects the whole list before anything is created.
			if (nameValue.type != StyleValue.Type.IDENTIFIER) {
				return null;
			}

			String name = nameValue.string;
			if (!"attribute".equals(name) && !"source".equals(name) && !"descendant".equals(name)
					&& !"data-type".equals(name) && !"gzip".equals(name) && !"viewport-width".equals(name)
					&& !"viewport-height".equals(name) && !"content-width".equals(name) && !"content-height".equals(name)
					&& !"preserve-aspect-ratio".equals(name) && !"smooth".equals(name) && !"horizontal-align".equals(name)
					&& !"vertical-align".equals(name) && !"fallback-image".equals(name)) {
				singleValue = false;
			}
		}

		Element element = elementView.getElement();

		// Unhandled names are turned into a style layered over the given style, and that result is
		// passed through shareStyle; when merging yields null, the original style is kept.
		if (!singleValue) {
			Style mergedStyle = FormUtil.valueListToStyle(viewFactory, nameAndValue, style, element);
			if (mergedStyle != null) {
				style = viewFactory.shareStyle(mergedStyle);
			}
		}

		// The viewport is built with the possibly merged style, so properties merged above reach
		// it; subclasses can substitute the viewport class here.
		ImageViewportVP viewport = createImageViewport(style, elementView, role);

		Name editedAttribute = null;
		// One holder serves every size pair; styleValueToSize rewrites both fields on every call,
		// valid or not, so no value from an earlier pair carries over.
		SizeInfo sizeInfo = new SizeInfo();

		// The second pass applies handled names in list order, so a name given twice calls its
		// setter twice with the later value last; other names fall through every branch because
		// they were merged into the style.
		for (int i = 0; i < last; i += 2) {
			StyleValue nameValue = nameAndValue[i];

			if (nameValue.type != StyleValue.Type.IDENTIFIER) {
				return null;
			}

			String name = nameValue.string;
			StyleValue value = nameAndValue[i + 1];

			if ("attribute".equals(name)) {
				// The style sheet serves as the prefix-to-namespace context; a later attribute
				// pair overwrites this variable, which drives the dependency registration at the
				// end.
				editedAttribute = value.nameValue(element, viewFactory.getStyleSheet());

				if (editedAttribute != null) {
					viewport.setEditedAttribute(editedAttribute);
				}
			} else if ("source".equals(name)) {
				URL source = FormUtil.styleValueToURL(value, element);

				if (source != null) {
					viewport.setSourceURL(source);
				}
			} else if ("descendant".equals(name)) {
				Element descendant = null;

				// The value is an XPath node-set expression evaluated with the element as context
				// node; any parse or evaluation error is swallowed and leaves the source element
				// unset.
				String selector = value.stringValue(element);
				if (selector != null) {
					try {
						XNode node = evalAsNode(selector, viewFactory.getStyleSheet(), element);
						if (node != null && node instanceof Element) {
							descendant = (Element)node;
						}
					} catch (Exception ignored) {
					}
				}

				// Only a proper descendant is accepted: the identity check excludes the element
				// itself.
				if (descendant != null && descendant.isDescendantOf(element) && descendant != element) {
					viewport.setSourceElement(descendant);
				}
			} else if ("data-type".equals(name)) {
				// Matching ignores case, so "HEXBINARY" selects HEX_BINARY; an unrecognized name
				// makes no setter call.
				String expectedDataType = value.stringValue(element);

				if (expectedDataType != null) {
					if ("anyURI".equalsIgnoreCase(expectedDataType)) {
						viewport.setResourceType(ResourceType.ANY_URI);
					} else if ("hexBinary".equalsIgnoreCase(expectedDataType)) {
						viewport.setResourceType(ResourceType.HEX_BINARY);
					} else if ("base64Binary".equalsIgnoreCase(expectedDataType)) {
						viewport.setResourceType(ResourceType.BASE64_BINARY);
					} else if ("xml".equalsIgnoreCase(expectedDataType)) {
						viewport.setResourceType(ResourceType.XML);
					}
				}
			} else if ("gzip".equals(name)) {
				// false is the default handed to booleanValue for this element.
				boolean gzipRequired = value.booleanValue(element, false);
				viewport.setGzip(gzipRequired);
			} else if ("viewport-width".equals(name)) {
				// Viewport sizes accept only pixel and percentage results; a valid "max" dimension
				// or "scale-to-fit" is dropped here, unlike for the content sizes below.
				if (styleValueToSize(value, element, viewFactory, style, sizeInfo)) {
					if (sizeInfo.sizeType == SizeType.PIXEL || sizeInfo.sizeType == SizeType.PERCENT) {
						viewport.setViewportWidth(sizeInfo.size, sizeInfo.sizeType);
					}
				}
			} else if ("viewport-height".equals(name)) {
				if (styleValueToSize(value, element, viewFactory, style, sizeInfo)) {
					if (sizeInfo.sizeType == SizeType.PIXEL || sizeInfo.sizeType == SizeType.PERCENT) {
						viewport.setViewportHeight(sizeInfo.size, sizeInfo.sizeType);
					}
				}
			} else if ("content-width".equals(name)) {
				// Content sizes take any valid result, including MAX and FIT.
				if (styleValueToSize(value, element, viewFactory, style, sizeInfo)) {
					viewport.setContentWidth(sizeInfo.size, sizeInfo.sizeType);
				}
			} else if ("content-height".equals(name)) {
				if (styleValueToSize(value, element, viewFactory, style, sizeInfo)) {
					viewport.setContentHeight(sizeInfo.size, sizeInfo.sizeType);
				}
			} else if ("preserve-aspect-ratio".equals(name)) {
				boolean yes = value.booleanValue(element, false);
				viewport.setPreserveAspectRatio(yes);
			} else if ("smooth".equals(name)) {
				boolean yes = value.booleanValue(element, false);
				viewport.setSmooth(yes);
			} else if ("horizontal-align".equals(name)) {
				// An alignment string outside the three keywords, or null, makes no setter call;
				// the same holds for vertical-align below.
				String align = value.stringValue(element);

				// Alignment flags: 1 = left, 4 = right, 2 = center.
				if ("left".equals(align)) {
					viewport.setHAlign(1);
				} else if ("right".equals(align)) {
					viewport.setHAlign(4);
				} else if ("center".equals(align)) {
					viewport.setHAlign(2);
				}
			} else if ("vertical-align".equals(name)) {
				String align = value.stringValue(element);

				// Alignment flags: 64 = top, 16 = bottom, 32 = middle.
				if ("top".equals(align)) {
					viewport.setVAlign(64);
				} else if ("bottom".equals(align)) {
					viewport.setVAlign(16);
				} else if ("middle".equals(align)) {
					viewport.setVAlign(32);
				}
			} else if ("fallback-image".equals(name)) {
				java.awt.Image fallbackImage = FormUtil.styleValueToImage(value, element, style);

				if (fallbackImage != null) {
					viewport.setFallbackImage(fallbackImage);
				}
			}
		}

		// Registers that the element, keyed by its namespace and local name, depends on the edited
		// attribute; only the name from the last attribute pair counts, and only if it resolved.
		if (editedAttribute != null) {
			Name element_name = element.getName();
			viewFactory.addDependency(element_name.namespace, element_name.localPart, editedAttribute.namespace,
					editedAttribute.localPart);
		}

		return viewport;
	}

	/**
	 * Parses the selector with the given prefix mapping and evaluates it against contextNode with
	 * a fresh context. It returns the first node that the resulting iterator yields; parse and
	 * evaluation errors propagate to the caller.
	 */
	private static final XNode evalAsNode(String selector, PrefixToNamespace prefixToNamespace, XNode contextNode)
			throws ParseException, EvalException {
		return ExprParser.parseNodeSetExpr(selector, prefixToNamespace)
				.eval(contextNode, new ExprContextImpl())
				.next();
	}

	/**
	 * Information about size.
	 */
	protected static final class SizeInfo {
		/**
		 * The defaults mean "no size": 0 with NONE, the same state styleValueToSize writes for
		 * invalid input.
		 */
		public double size = 0.0;
		public SizeType sizeType = SizeType.NONE;

		public SizeInfo() {
		}
	}

	/**
	 * Converts a width/height StyleValue to a a size.
	 * <p>
	 *
	 * @param value
	 *        width or height to convert.
	 * @param element
	 *        element which provides the context needed to evaluate
	 *        stringValue(element) of size-related StyleValues. Must be
	 *        specified if value is not a number, a length, a percentage,
	 *        a dimension, an identifier or a string.
	 * @param viewFactory
	 *        needed by lengthToPixels().
	 * @param style
	 *        needed by lengthToPixels().
	 * @param sizeInfo
	 *        <strong>output</strong>: size and sizeType
	 *        computed from value.
	 *        If value is invalid, size is forced to 0 and
	 *        sizeType is forced to NONE.
	 *
	 * @return true if value is valid, false otherwise.
	 */
	protected static final boolean styleValueToSize(
			StyleValue value, Element element, StyledViewFactory viewFactory, Style style, SizeInfo sizeInfo) {
		// UNSPECIFIED marks a value that was not understood; it stays so for other types whose
		// string value is null, and the final check turns it into a false return.
		StyleValue.Type type = StyleValue.Type.UNSPECIFIED;
		double number = 0.0;

		switch (value.type) {
			// A bare number is taken as pixels; for example 40 becomes LENGTH_PX 40.
			case NUMBER:
				type = StyleValue.Type.LENGTH_PX;
				number = value.number;
				break;

			case LENGTH_PX:
			case LENGTH_IN:
			case LENGTH_CM:
			case LENGTH_MM:
			case LENGTH_PT:
			case LENGTH_PC:
			case LENGTH_EM:
			case LENGTH_EX:
			case PERCENTAGE:
				type = value.type;
				number = value.number;
				break;

			// A dimension counts only when its unit is "max"; for example 3max gives MAX with size
			// 3, and other units stay UNSPECIFIED.
			case DIMENSION:
				if ("max".equals(value.string)) {
					type = value.type;
					number = value.number;
				}
				break;

			case IDENTIFIER:
			case STRING:
				// The number 1.0 is set so that the positivity check below passes; FIT itself
				// stores size 0.
				if ("scale-to-fit".equals(value.string)) {
					type = StyleValue.Type.IDENTIFIER;
					number = 1.0;
				}
				break;
			default:
				// Other types are read as text through the element and parsed by their suffix.
				String value_ = value.stringValue(element);
				if (value_ != null) {
					value_ = value_.trim();

					if ("scale-to-fit".equals(value_)) {
						type = StyleValue.Type.IDENTIFIER;
						number = 1.0;
						break;
					}

					// This is the number of suffix characters to strip: 2 for unit abbreviations,
					// 1 for %, 3 for max and 0 for a bare number.
					int digits = 2;

					// Suffix matching is case-sensitive: "10PX" matches none of the suffixes, is
					// treated as bare pixels, fails to parse and ends invalid.
					if (value_.endsWith("px")) {
						type = StyleValue.Type.LENGTH_PX;
					} else if (value_.endsWith("in")) {
						type = StyleValue.Type.LENGTH_IN;
					} else if (value_.endsWith("cm")) {
						type = StyleValue.Type.LENGTH_CM;
					} else if (value_.endsWith("mm")) {
						type = StyleValue.Type.LENGTH_MM;
					} else if (value_.endsWith("pt")) {
						type = StyleValue.Type.LENGTH_PT;
					} else if (value_.endsWith("pc")) {
						type = StyleValue.Type.LENGTH_PC;
					} else if (value_.endsWith("em")) {
						type = StyleValue.Type.LENGTH_EM;
					} else if (value_.endsWith("ex")) {
						type = StyleValue.Type.LENGTH_EX;
					} else if (value_.endsWith("%")) {
						type = StyleValue.Type.PERCENTAGE;
						digits = 1;
					} else if (value_.endsWith("max")) {
						type = StyleValue.Type.DIMENSION;
						digits = 3;
					} else {
						type = StyleValue.Type.LENGTH_PX;
						digits = 0;
					}

					if (digits > 0) {
						// For example, "12.5mm" becomes "12.5" with type LENGTH_MM.
						value_ = value_.substring(0, value_.length() - digits);
					}

					// A failed parse, such as "abcpx" stripped to "abc", resets the type so the
					// call reports invalid.
					try {
						number = Double.parseDouble(value_);
					} catch (NumberFormatException e) {
						number = 0.0;
						type = StyleValue.Type.UNSPECIFIED;
					}
				}
				break;
		}

		// Zero and negative numbers are rejected, so "0px" or "-5%" yields NONE and false.
		if (type != StyleValue.Type.UNSPECIFIED && !(number <= 0.0)) {
			// Percent and max keep the raw number; every absolute or font-relative unit is
			// converted to pixels by FormUtil.lengthToPixels using the view factory and style.
			switch (type) {
				case PERCENTAGE:
					sizeInfo.size = number;
					sizeInfo.sizeType = SizeType.PERCENT;
					break;

				case DIMENSION:
					sizeInfo.size = number;
					sizeInfo.sizeType = SizeType.MAX;
					break;

				case IDENTIFIER:
					sizeInfo.size = 0.0;
					sizeInfo.sizeType = SizeType.FIT;
					break;

				default:
					sizeInfo.size = FormUtil.lengthToPixels(type, number, viewFactory, style);
					sizeInfo.sizeType = SizeType.PIXEL;
					break;
			}

			return true;
		} else {
			// Both fields are reset so a reused holder never keeps a previous valid size.
			sizeInfo.size = 0.0;
			sizeInfo.sizeType = SizeType.NONE;
			return false;
		}
	}

	/**
	 * createGadget calls this hook once per gadget; the base version returns a plain
	 * ImageViewportVP.
	 */
	protected ImageViewportVP createImageViewport(
			Style style, StyledElementView elementView, StyledElementViewPart.Role role) {
		return new ImageViewportVP(style, elementView, role);
	}

	/**
	 * Parses a length or percentage.
	 * <p>
	 *
	 * @param lengthOrPercentage
	 *        length or percentage to parse.
	 * @param viewFactory
	 *        needed by lengthToPixels().
	 * @param style
	 *        needed by lengthToPixels().
	 * @param sizeInfo
	 *        <strong>output</strong>: size and sizeType
	 *        computed from lengthOrPersentage.
	 *        If lengthOrPercentage is invalid, size is forced to 0 and
	 *        sizeType is forced to NONE.
	 *
	 * @return true lengthOrPercentage is valid false otherwise.
	 */
	protected static final boolean parseSize(
			String lengthOrPercentage, StyledViewFactory viewFactory, Style style, SizeInfo sizeInfo) {
		// lengthOrPercentage must be non-null since it is trimmed unconditionally. Unlike
		// styleValueToSize, "max" and "scale-to-fit" are not recognized, so "3max" loses no suffix
		// and fails to parse.
		lengthOrPercentage = lengthOrPercentage.trim();

		StyleValue.Type type = StyleValue.Type.UNSPECIFIED;
		double number = 0.0;

		int digits = 2;

		if (lengthOrPercentage.endsWith("px")) {
			type = StyleValue.Type.LENGTH_PX;
		} else if (lengthOrPercentage.endsWith("in")) {
			type = StyleValue.Type.LENGTH_IN;
		} else if (lengthOrPercentage.endsWith("cm")) {
			type = StyleValue.Type.LENGTH_CM;
		} else if (lengthOrPercentage.endsWith("mm")) {
			type = StyleValue.Type.LENGTH_MM;
		} else if (lengthOrPercentage.endsWith("pt")) {
			type = StyleValue.Type.LENGTH_PT;
		} else if (lengthOrPercentage.endsWith("pc")) {
			type = StyleValue.Type.LENGTH_PC;
		} else if (lengthOrPercentage.endsWith("em")) {
			type = StyleValue.Type.LENGTH_EM;
		} else if (lengthOrPercentage.endsWith("ex")) {
			type = StyleValue.Type.LENGTH_EX;
		} else if (lengthOrPercentage.endsWith("%")) {
			type = StyleValue.Type.PERCENTAGE;
			digits = 1;
		} else {
			type = StyleValue.Type.LENGTH_PX;
			digits = 0;
		}

		if (digits > 0) {
			lengthOrPercentage = lengthOrPercentage.substring(0, lengthOrPercentage.length() - digits);
		}

		try {
			number = Double.parseDouble(lengthOrPercentage);
		} catch (NumberFormatException e) {
			number = 0.0;
			type = StyleValue.Type.UNSPECIFIED;
		}

		// The acceptance rule matches styleValueToSize: only positive parsed numbers are valid,
		// percentages stay raw and every other unit becomes pixels.
		if (type != StyleValue.Type.UNSPECIFIED && !(number <= 0.0)) {
			if (type == StyleValue.Type.PERCENTAGE) {
				sizeInfo.size = number;
				sizeInfo.sizeType = SizeType.PERCENT;
			} else {
				sizeInfo.size = FormUtil.lengthToPixels(type, number, viewFactory, style);
				sizeInfo.sizeType = SizeType.PIXEL;
			}

			return true;
		} else {
			sizeInfo.size = 0.0;
			sizeInfo.sizeType = SizeType.NONE;
			return false;
		}
	}

	/**
	 * Creates, if possible, a com.obdelio.xmleditapp.dndview.ImageViewportVP
	 * object, otherwise creates a plain ImageViewportVP object.
	 */
	protected static final ImageViewportVP createDnDImageViewport(
			Style style, StyledElementView elementView, StyledElementViewPart.Role role) {
		// The lookup runs on the first call only: the flag is cleared before trying, so a failed
		// lookup is never retried and later calls go straight to the fallback.
		if (initConstructor) {
			initConstructor = false;

			try {
				// Any Throwable, including a missing class, leaves constructor null.
				Class<?> cls = Class.forName("com.obdelio.xmleditapp.dndview.ImageViewportVP");
				constructor = cls.getConstructor(new Class<?>[] {Style.class, StyledElementView.class, StyledElementViewPart.Role.class});
			} catch (Throwable e) {
			}
		}

		ImageViewportVP viewport = null;

		// Instantiation errors are swallowed too, leaving viewport null so the plain class is
		// used.
		if (constructor != null) {
			try {
				Object[] arguments = new Object[] {style, elementView, role};
				viewport = (ImageViewportVP) constructor.newInstance(arguments);
			} catch (Throwable e) {
			}
		}

		if (viewport == null) {
			viewport = new ImageViewportVP(style, elementView, role);
		}

		return viewport;
	}

	/**
	 * This flag is true until the first createDnDImageViewport call and is shared by all callers
	 * as static state.
	 */
	private static boolean initConstructor = true;
	/**
	 * Holds the cached constructor of the optional subclass, or null before the lookup or after it
	 * failed.
	 */
	private static Constructor<?> constructor = null;
}
