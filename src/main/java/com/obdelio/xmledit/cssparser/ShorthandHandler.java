/*
 * Expands CSS shorthand properties into their longhand properties and sends each longhand to the
 * wrapped Handler as its own property call. property picks a handler method by the shorthand's
 * name. That method checks each value component against static predicates, emits the longhands it
 * recognises, and then usually emits default values for the parts the value left out. Every
 * emitted value passes through one of two reusable scratch arrays, oneComponent and twoComponents,
 * which are overwritten between calls. The settings initialBorderColor, allowIcon and
 * allowGradient change which default border color is used and which function values count as
 * images.
 */
package com.obdelio.xmledit.cssparser;

/**
 * Handler that expands several CSS shorthand properties: font,
 * background, margin, padding, border-width, border-color,
 * border-style, border-radius, border-top, border-right, border-bottom,
 * border-left, border and list-style.
 */
public class ShorthandHandler {
	/**
	 * The setter is called with null so initialBorderColor starts as "black"; allowIcon and
	 * allowGradient keep Java's default of false until their setters are called.
	 */
	public ShorthandHandler(Handler handler) {
		this.handler = handler;
		setInitialBorderColor(null);
	}

	/**
	 * Every longhand produced here goes to this handler, one property call per longhand and per
	 * side, in the order the shorthand's parts are processed.
	 */
	public final Handler handler;

	public void setInitialBorderColor(String colorName) {
		// A null argument restores the default "black". This name is emitted as the color of every
		// side when a border shorthand gives no color of its own.
		if (colorName == null) {
			colorName = "black";
		}
		initialBorderColor = colorName;
	}

	public String getInitialBorderColor() {
		return initialBorderColor;
	}

	/**
	 * When true, an icon(...) function is accepted as a background image and as a list-style
	 * image.
	 */
	public void setAllowIcon(boolean allowIcon) {
		this.allowIcon = allowIcon;
	}

	public boolean getAllowIcon() {
		return allowIcon;
	}

	/**
	 * When true, a linear-gradient(...) function is accepted as a background image; it has no
	 * effect on list-style.
	 */
	public void setAllowGradient(boolean allowGradient) {
		this.allowGradient = allowGradient;
	}

	public boolean getAllowGradient() {
		return allowGradient;
	}

	/**
	 * Handler of shorthand properties.
	 *
	 * @return false if this <code>property</code> is not a shorthand
	 * property or its <code>value</code> could not be expanded.
	 */
	public boolean property(String property,
		ValueComponent[] value, boolean important) {
		// Most handlers return true whatever the components were. False comes only from an unknown
		// name, a single system-font keyword in font, or a border-radius with more than four
		// values on one side of the slash.
		if ("margin".equals(property)) {
			return handleMargin(value, important);
		} else if ("padding".equals(property)) {
			return handlePadding(value, important);
		} else if ("background".equals(property)) {
			return handleBackground(value, important);
		} else if ("font".equals(property)) {
			return handleFont(value, important);
		} else if ("border-width".equals(property)) {
			return handleBorderWidth(value, important);
		} else if ("border-color".equals(property)) {
			return handleBorderColor(value, important);
		} else if ("border-style".equals(property)) {
			return handleBorderStyle(value, important);
		} else if ("border-top".equals(property)) {
			return handleBorderTop(value, important);
		} else if ("border-right".equals(property)) {
			return handleBorderRight(value, important);
		} else if ("border-bottom".equals(property)) {
			return handleBorderBottom(value, important);
		} else if ("border-left".equals(property)) {
			return handleBorderLeft(value, important);
		} else if ("border".equals(property)) {
			return handleBorder(value, important);
		} else if ("border-radius".equals(property)) {
			return handleBorderRadius(value, important);
		} else if ("list-style".equals(property)) {
			return handleListStyle(value, important);
		} else {
			// Unknown property.
			return false;
		}
	}

	// Internal part

	/*
	font-style, font-variant, font-weight, font-size, line-height and
	font-family.
	Properties font-stretch, font-size-adjust and font-effect are not handled.


	<font> = [ [ <'font-style'> || <'font-variant'> || <'font-weight'> ]?
		<'font-size'> [ / <'line-height'> ]? <'font-family'> ] |
		caption | icon | menu | message-box | small-caption | status-bar |
		inherit
	*/
	protected boolean handleFont(ValueComponent[] value, boolean important) {
		// Works in stages that share one cursor i: special single keywords, then leading style,
		// variant and weight, then font-size, an optional "/"-prefixed line-height, and finally
		// everything left as the family. Example "italic bold 12px/14px serif": italic becomes the
		// style, bold the weight, variant defaults to normal, 12px the size, 14px the line-height,
		// and [serif] the family.
		int valueN = value.length;

		// "inherit" and the system-font keywords are recognised only when they are the whole
		// value; inside a longer list they fall through to the normal parsing.
		if (valueN == 1) {
			ValueComponent component = value[0];

			// -8: identifier
			if (component.type == ValueComponent.IDENTIFIER) {
				String identifier = component.stringValue;

				if ("inherit".equals(identifier)) {
					oneComponent[0] = component;

					handler.property("font-style", oneComponent, important);
					handler.property("font-variant", oneComponent, important);
					handler.property("font-weight", oneComponent, important);
					handler.property("font-size", oneComponent, important);
					handler.property("line-height", oneComponent, important);
					handler.property("font-family", oneComponent, important);

					return true;
				} else if ("caption".equals(identifier) ||
					"icon".equals(identifier) ||
					"menu".equals(identifier) ||
					"message-box".equals(identifier) ||
					"small-caption".equals(identifier) ||
					"status-bar".equals(identifier)) {
					// No longhands are emitted on this path, and the result is whatever
					// handleSystemFont returns.
					return handleSystemFont(identifier, important);
				}
			}
		}

		// Leading style, variant, weight and "normal" components, in any
		// order, up to the first component which is none of these:
		// <font> = [ [ <'font-style'> || <'font-variant'> || <'font-weight'> ]?
		//	<'font-size'> [ / <'line-height'> ]? <'font-family'> ]

		int flags = 0;
		int i = 0;

		// The loop stops at the first component that is not a style, variant, weight or "normal".
		// Because isFontWeight accepts any bare NUMBER, a unitless number here is taken as the
		// weight and never reaches the font-size check.
		while (i < valueN) {
			ValueComponent component = value[i];

			if (isFontStyle(component)) {
				oneComponent[0] = component;
				handler.property("font-style", oneComponent, important);
				flags |= 0x1;
			} else if (isFontVariant(component)) {
				oneComponent[0] = component;
				handler.property("font-variant", oneComponent, important);
				flags |= 0x2;
			} else if (isFontWeight(component)) {
				oneComponent[0] = component;
				handler.property("font-weight", oneComponent, important);
				flags |= 0x4;
			} else if (isNormal(component)) {
				// "normal" is consumed without setting any flag, so every part it could stand for
				// still gets its "normal" default below.
				; // Ignored
			} else {
				break;
			}

			i++;
		}

		// Each bit records whether its part was seen in the loop, and only unseen parts get a
		// default. A part that appears twice, such as "bold bolder", is emitted twice and the
		// later value arrives last.
		if ((flags & 0x1) == 0) {
			oneComponent[0] = createIdentifier("normal");
			handler.property("font-style", oneComponent, important);
		}
		if ((flags & 0x2) == 0) {
			oneComponent[0] = createIdentifier("normal");
			handler.property("font-variant", oneComponent, important);
		}
		if ((flags & 0x4) == 0) {
			oneComponent[0] = createIdentifier("normal");
			handler.property("font-weight", oneComponent, important);
		}

		// If the values run out, or the next component is not a font-size, then font-size,
		// line-height and font-family are not emitted at all, and the method still returns true.
		if (i < valueN) {
			ValueComponent component = value[i];

			if (isFontSize(component)) {
				oneComponent[0] = component;
				handler.property("font-size", oneComponent, important);

				i++;

				// <'font-size'> [ / <'line-height'> ]? <'font-family'>
				boolean normal = true;

				if (i < valueN) {
					component = value[i];

					// Only a component whose operator is '/' qualifies, so "12px 14px" does not
					// set line-height; the 14px becomes part of the family instead.
					if (isLineHeight(component)) {
						normal = false;

						// The operator is cleared on the copy rather than on value[i], so the
						// line-height sent to the handler has no leading '/'.
						component = component.copy();
						component.operator = 0;
						oneComponent[0] = component;
						handler.property("line-height", oneComponent,
							important);
						
						i++;
					}
				}

				if (normal) {
					oneComponent[0] = createIdentifier("normal");
					handler.property("line-height", oneComponent, important);
				}
				
				// Every component from i to the end is passed in a single call as font-family; if
				// nothing remains, no font-family call is made.
				int remaining = valueN - i;

				if (remaining > 0) {
					ValueComponent[] family = new ValueComponent[remaining];
					System.arraycopy(value, i, family, 0, remaining);

					handler.property("font-family", family, important);
				}
			}
		}

		return true;
	}

	/**
	 * A protected hook for the single-keyword system fonts. Here it emits nothing and returns
	 * false, so property reports that the value was not expanded.
	 */
	protected boolean handleSystemFont(String font, boolean important) {
		// System fonts (caption icon menu message-box small-caption
		// status-bar)
		// Do nothing.

		return false;
	}

	protected static boolean isFontStyle(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {
			String identifier = component.stringValue;

			return "italic".equals(identifier) ||
				"oblique".equals(identifier);
		} else {
			return false;
		}
	}

	protected static boolean isFontVariant(ValueComponent component) {
		return (component.type == ValueComponent.IDENTIFIER) &&
			"small-caps".equals(component.stringValue);
	}

	/**
	 * Any NUMBER counts as a weight, whatever its magnitude.
	 */
	protected static boolean isFontWeight(ValueComponent component) {
		switch (component.type) {
		case ValueComponent.NUMBER:
			return true;
		case ValueComponent.IDENTIFIER:
			String identifier = component.stringValue;
			return "bold".equals(identifier) ||
				"bolder".equals(identifier) ||
				"lighter".equals(identifier);
		default:
			return false;
		}
	}

	protected static boolean isNormal(ValueComponent component) {
		return (component.type == ValueComponent.IDENTIFIER) &&
			"normal".equals(component.stringValue);
	}

	/*
	<font-size> = <absolute-size> | <relative-size> | <length> | <percentage>

	<absolute-size> = "xx-small" | "x-small" | "small" | "medium" | "large" |
		"x-large" | "xx-large"

	<relative-size> = "smaller" | "larger"

	<length> = <number> | <number> "em" | <number> "ex" | <number> "px" | ...

	<percentage> = <number> "%"
	*/
	protected static boolean isFontSize(ValueComponent component) {
		// A component must have no operator, which keeps a "/"-prefixed line-height from being
		// taken as a size.
		if (component.operator == 0) {
			switch (component.type) {
			case ValueComponent.NUMBER:
			case ValueComponent.PERCENTAGE:
			case ValueComponent.LENGTH:
				return true;
			case ValueComponent.IDENTIFIER:
				String identifier = component.stringValue;
				return "smaller".equals(identifier) ||
					"larger".equals(identifier) ||
					"small".equals(identifier) ||
					"large".equals(identifier) ||
					"x-small".equals(identifier) ||
					"x-large".equals(identifier) ||
					"xx-small".equals(identifier) ||
					"xx-large".equals(identifier) ||
					// This one legal ???
					"medium".equals(identifier);
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	protected static boolean isLineHeight(ValueComponent component) {
		// Accepts a NUMBER, PERCENTAGE, LENGTH or the identifier "normal", but only when it
		// carries the '/' operator.
		if (component.operator == '/') {
			// [ / <'line-height'> ]?
			switch (component.type) {
			case ValueComponent.NUMBER:
			case ValueComponent.PERCENTAGE:
			case ValueComponent.LENGTH:
				return true;
			case ValueComponent.IDENTIFIER:
				{
					String identifier = component.stringValue;
					
					// This one legal ???
					return "normal".equals(identifier);
				}
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Builds a new component on every call, so each default sent to the handler is a separate
	 * object.
	 */
	protected static ValueComponent createIdentifier(String identifier) {
		ValueComponent component = new ValueComponent();

		component.operator = 0;
		component.type = ValueComponent.IDENTIFIER;
		component.stringValue = identifier;

		return component;
	}

	/**
	 * A reusable one-element argument array; its slot is overwritten before nearly every handler
	 * call. A handler that needs the array after its call returns must copy it.
	 */
	protected ValueComponent[] oneComponent = new ValueComponent[1];

	/*
	background-color, background-image, background-repeat,
	background-attachment and background-position.
	*/
	/*
	<background> = <'background-color'> || <'background-image'> ||
		<'background-repeat'> || <'background-attachment'> ||
		<'background-position'>

	<background-color> = <color> | transparent | inherit

	<color> = rgb(...) | <identifier> (*) | <hex-color>

	<background-image> = <uri> | none | inherit
	<uri> = url(...)

	<background-repeat> = repeat | repeat-x | repeat-y | no-repeat | inherit

	<background-attachment> =  scroll | fixed | inherit

	<background-position> = [ <percentage> | <length> | left | center | right ]
		[ <percentage> | <length> | top | center | bottom ]? | inherit

	<percentage> = <number> "%"
	<length> = <number> | <number> "em" | <number> "ex" | <number> "px" | ...
	*/
	protected boolean handleBackground(ValueComponent[] value,
		boolean important) {
		// A single "inherit" is sent to all five longhands. Otherwise each component is classified
		// on its own, and any part not seen gets its default: transparent, none, repeat, scroll
		// and a 0% 0% position.
		int valueN = value.length;

		if (valueN == 1) {
			ValueComponent component = value[0];

			if (component.type == ValueComponent.IDENTIFIER) {
				String identifier = component.stringValue;

				if ("inherit".equals(identifier)) {
					oneComponent[0] = component;

					handler.property("background-color",
						oneComponent, important);
					handler.property("background-image",
						oneComponent, important);
					handler.property("background-repeat",
						oneComponent, important);
					handler.property("background-attachment",
						oneComponent, important);
					handler.property("background-position",
						oneComponent, important);

					return true;
				}
			}
		}

		int flags = 0;

		// The checks run in a fixed order and the first match wins. A component that matches none
		// of them is skipped silently, and the method still returns true.
		for (int i = 0; i < valueN; i++) {
			ValueComponent component = value[i];

			if (isColor(component, true)) {
				oneComponent[0] = component;
				handler.property("background-color", oneComponent, important);
				flags |= 0x1;
			} else if (isBackgroundImage(component, allowIcon, allowGradient)) {
				oneComponent[0] = component;
				handler.property("background-image", oneComponent, important);
				flags |= 0x2;
			} else if (isBackgroundRepeat(component)) {
				oneComponent[0] = component;
				handler.property("background-repeat", oneComponent, important);
				flags |= 0x4;
			} else if (isBackgroundAttachment(component)) {
				oneComponent[0] = component;
				handler.property("background-attachment",
					oneComponent, important);
				flags |= 0x10;
			} else if (isBackgroundPosition(component)) {
				// One position component is sent alone in oneComponent; if the next component is
				// also a position, both go together in twoComponents and i skips past the second.
				// Example "left top" gives one call with [left, top], while "left red top" gives
				// two separate one-value calls.
				ValueComponent[] position = oneComponent;
				oneComponent[0] = component;

				if (i + 1 < valueN) {
					ValueComponent component2 = value[i + 1];

					if (isBackgroundPosition(component2)) {
						position = twoComponents;
						twoComponents[0] = component;
						twoComponents[1] = component2;
						i++;
					}
				}

				handler.property("background-position", position, important);
				flags |= 0x20;
			}
		}

		if ((flags & 0x1) == 0) {
			oneComponent[0] = createIdentifier("transparent");
			handler.property("background-color", oneComponent, important);
		}
		if ((flags & 0x2) == 0) {
			oneComponent[0] = createIdentifier("none");
			handler.property("background-image", oneComponent, important);
		}
		if ((flags & 0x4) == 0) {
			oneComponent[0] = createIdentifier("repeat");
			handler.property("background-repeat", oneComponent, important);
		}
		if ((flags & 0x10) == 0) {
			oneComponent[0] = createIdentifier("scroll");
			handler.property("background-attachment", oneComponent, important);
		}
		// The default position is two components, 0% and 0%, built freshly in twoComponents.
		if ((flags & 0x20) == 0) {
			twoComponents[0] = createPercentage(0.0);
			twoComponents[1] = createPercentage(0.0);
			handler.property("background-position", twoComponents, important);
		}

		return true;
	}

	/**
	 * Builds a PERCENTAGE component with the given number and the unit "%" and no operator.
	 */
	protected static ValueComponent createPercentage(double percentage) {
		ValueComponent component = new ValueComponent();

		component.operator = 0;
		// -24: percentage
		component.type = ValueComponent.PERCENTAGE;
		component.numericValue = percentage;
		component.unit = "%";

		return component;
	}

	protected static boolean isColor(ValueComponent component,
		boolean transparent) {
		// An identifier counts as a color if it is "transparent" (only when the flag allows it) or
		// if either ParseUtil lookup returns non-null. For functions only "rgb" is accepted, and
		// any HEX_COLOR counts.
		switch (component.type) {
		case ValueComponent.IDENTIFIER:
			String identifier = component.stringValue;

			if (transparent && "transparent".equals(identifier)) {
				return true;
			}

			return (ParseUtil.nameToRGB(identifier) != null) ||
				(ParseUtil.systemNameToRGB(identifier) != null);
		case ValueComponent.FUNCTION:
			// -28: function
			return "rgb".equals(component.functionName);
		case ValueComponent.HEX_COLOR:
			return true;
		default:
			return false;
		}
	}

	protected static boolean isBackgroundImage(ValueComponent component,
		boolean allowIcon, boolean allowGradient) {
		switch (component.type) {
		case ValueComponent.IDENTIFIER:
			return "none".equals(component.stringValue);
		case ValueComponent.URI:
			return true;
		// A FUNCTION that is neither an allowed icon nor an allowed linear-gradient falls through
		// to the default and returns false.
		case ValueComponent.FUNCTION:
			if (allowIcon && "icon".equals(component.functionName)) {
				return true;
			}
			
			if (allowGradient && "linear-gradient".equals(component.functionName)) {
				return true;
			}
			
		default:
			return false;
		}
	}

	protected static boolean isBackgroundRepeat(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {
			String identifier = component.stringValue;
			
			return "repeat".equals(identifier) ||
				"repeat-x".equals(identifier) ||
				"repeat-y".equals(identifier) ||
				"no-repeat".equals(identifier);
		} else {
			return false;
		}
	}

	protected static boolean isBackgroundAttachment(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {
			String identifier = component.stringValue;
			
			return "scrolled".equals(identifier) ||
				"fixed".equals(identifier);
		} else {
			return false;
		}
	}

	protected static boolean isBackgroundPosition(ValueComponent component) {
		// A bare NUMBER is accepted alongside PERCENTAGE and LENGTH, and so are the five keywords
		// top, right, bottom, left and center.
		switch (component.type) {
		// IMPROVE: check the unit maybe ?
		case ValueComponent.NUMBER:
		case ValueComponent.PERCENTAGE:
		case ValueComponent.LENGTH:
			return true;
		case ValueComponent.IDENTIFIER:
			String identifier = component.stringValue;
			
			return "top".equals(identifier) ||
				"right".equals(identifier) ||
				"bottom".equals(identifier) ||
				"left".equals(identifier) ||
				"center".equals(identifier);
		default:
			return false;
		}
	}
	
	protected boolean allowIcon;

	protected boolean allowGradient;
	
	// <margin> = [ <length> | <percentage> | auto ]{1,4} | inherit
	protected boolean handleMargin(ValueComponent[] value, boolean important) {
		// margin, padding and the three border-* side shorthands all use handleSidesProperty and
		// return true even when it emits nothing.
		handleSidesProperty("margin-top", "margin-right",
			"margin-bottom", "margin-left", value, important);
		return true;
	}

	// <padding> = [ <length> | <percentage> ]{1,4} | inherit
	protected boolean handlePadding(ValueComponent[] value, boolean important) {
		handleSidesProperty("padding-top", "padding-right",
			"padding-bottom", "padding-left", value, important);
		return true;
	}
	
	// <width> = [ <length> | <percentage> ]{1,4} | inherit
	protected boolean handleBorderWidth(ValueComponent[] value,
		boolean important) {
		handleSidesProperty("border-top-width", "border-right-width",
			"border-bottom-width", "border-left-width", value, important);
		return true;
	}

	// <color> = [ <color> | transparent ]{1,4} | inherit
	protected boolean handleBorderColor(ValueComponent[] value,
		boolean important) {
		handleSidesProperty("border-top-color", "border-right-color",
			"border-bottom-color", "border-left-color", value, important);
		return true;
	}

	protected boolean handleBorderStyle(ValueComponent[] value,
		boolean important) {
		handleSidesProperty("border-top-style", "border-right-style",
			"border-bottom-style", "border-left-style", value, important);
		return true;
	}
	
	/*
	Expand shorthand properties that have the following form (BNF):
	<property> = [ <component> ]{1,4} | inherit
	*/
	protected void handleSidesProperty(String top, String right,
		String bottom, String left, ValueComponent[] value,
		boolean important) {
		// top right bottom left
		// top [right left] bottom
		// [top bottom] [right left]
		// top right bottom left

		switch (value.length) {
		// A count outside 1 to 4 matches no case, so nothing is emitted. A single "inherit" takes
		// case 1 and goes to all four sides. Example with three values "1px 2px 3px": top gets
		// 1px, right and left get 2px, and bottom gets 3px.
		case 1:
			oneComponent[0] = value[0];

			handler.property(top, oneComponent, important);
			handler.property(right, oneComponent, important);
			handler.property(bottom, oneComponent, important);
			handler.property(left, oneComponent, important);

			break;
		case 2:
			oneComponent[0] = value[0];
			handler.property(top, oneComponent, important);
			handler.property(bottom, oneComponent, important);

			oneComponent[0] = value[1];
			handler.property(right, oneComponent, important);
			handler.property(left, oneComponent, important);

			break;
		case 3:
			oneComponent[0] = value[0];
			handler.property(top, oneComponent, important);

			oneComponent[0] = value[1];
			handler.property(right, oneComponent, important);
			handler.property(left, oneComponent, important);
			
			oneComponent[0] = value[2];
			handler.property(bottom, oneComponent, important);

			break;
		case 4:
			oneComponent[0] = value[0];
			handler.property(top, oneComponent, important);

			oneComponent[0] = value[1];
			handler.property(right, oneComponent, important);

			oneComponent[0] = value[2];
			handler.property(bottom, oneComponent, important);

			oneComponent[0] = value[3];
			handler.property(left, oneComponent, important);

			break;
		}
	}

	protected boolean handleBorderTop(ValueComponent[] value,
			boolean important) {
		handleBorderProperty(value, important, "top");
		return true;
	}

	protected boolean handleBorderRight(ValueComponent[] value,
			boolean important) {
		handleBorderProperty(value, important, "right");
		return true;
	}

	protected boolean handleBorderBottom(ValueComponent[] value,
			boolean important) {
		handleBorderProperty(value, important, "bottom");
		return true;
	}

	protected boolean handleBorderLeft(ValueComponent[] value,
			boolean important) {
		handleBorderProperty(value, important, "left");
		return true;
	}

	protected boolean handleBorder(ValueComponent[] value,
			boolean important) {
		handleBorderProperty(value, important,
			"top", "right", "bottom", "left");
		return true;
	}

	/*
	Expand border properties (border-top, border-right, border-left,
	border-bottom, border).
	*/
	protected void handleBorderProperty(ValueComponent[] value,
		boolean important, String... sides) {
		// sides holds one side name for border-top and similar, and all four for border; each
		// longhand name is built as "border-" + side + suffix. A single "inherit" is copied to
		// width, style and color on every side, and no defaults are added.
		if (value.length == 1) {
			ValueComponent component = value[0];

			if (component.type == ValueComponent.IDENTIFIER) {
				String identifier = component.stringValue;
				
				if ("inherit".equals(identifier)) {
					oneComponent[0] = component;
					for (String side: sides) {
						handler.property(concat("border-", side, "-width"),
							oneComponent, important);
						handler.property(concat("border-", side, "-style"),
							oneComponent, important);
						handler.property(concat("border-", side, "-color"),
							oneComponent, important); 					
					}
					return;
				}
			}
		}
		
		// [ <border-width> || <border-style> || <border-color> ]
		int flags = 0;

		// The width check comes first, so "medium" is always a width. "none" is a style, since
		// isBorderStyle runs before isColor. Components that match none of the three are ignored.
		for (ValueComponent component: value) {
			if (isBorderWidth(component)) {
				oneComponent[0] = component;
				for (String side: sides) {
					handler.property(concat("border-", side, "-width"),
						oneComponent, important);
				}
				flags |= 0x1;
			} else if (isBorderStyle(component)) {
				oneComponent[0] = component;
				for (String side: sides) {
					handler.property(concat("border-", side, "-style"),
						oneComponent, important);
				}
 				flags |= 0x2;
			} else if (isColor(component, true)) {
				oneComponent[0] = component;
				for (String side: sides) {
					handler.property(concat("border-", side, "-color"),
						oneComponent, important);
				}
				flags |= 0x4;
			}
		}

		// Absent parts get medium, none and initialBorderColor. Example "1px solid" on border-top
		// sends border-top-width 1px, border-top-style solid and then border-top-color with the
		// current initial color.
		if ((flags & 0x1) == 0) {
			oneComponent[0] = createIdentifier("medium");
			for (String side: sides) {
				handler.property(concat("border-", side, "-width"),
					oneComponent, important);
			}
		}
		if ((flags & 0x2) == 0) {
			oneComponent[0] = createIdentifier("none");
			for (String side: sides) {
				handler.property(concat("border-", side, "-style"),
					oneComponent, important);
			}
		}
		if ((flags & 0x4) == 0) {
			// IMPROVE: if the element has no 'color' property then
			// this should be 'inherit'.
			oneComponent[0] = createIdentifier(initialBorderColor);
			for (String side: sides) {
				handler.property(concat("border-", side, "-color"),
					oneComponent, important);
			}
		}
	}
	
	/**
	 * Joins three strings, for example "border-", "left" and "-style" into "border-left-style".
	 */
	protected static String concat(String left, String middle, String right) {
		StringBuilder buffer = new StringBuilder(left);
		buffer.append(middle);
		buffer.append(right);
		
		return buffer.toString();
	}

	/**
	 * Set only through setInitialBorderColor, which replaces null with "black", so it is never
	 * null.
	 */
	protected String initialBorderColor;
	
	/**
	 * NUMBER and LENGTH count as widths, and so do the keywords thin, medium and thick;
	 * percentages do not.
	 */
	protected static boolean isBorderWidth(ValueComponent component) {
		switch (component.type) {
		case ValueComponent.NUMBER:
		case ValueComponent.LENGTH:
			return true;
		case ValueComponent.IDENTIFIER:
			String identifier = component.stringValue;
			
			return "thin".equals(identifier) ||
				"thick".equals(identifier) ||
				"medium".equals(identifier);
		default:
			return false;
		}
	}

	protected static boolean isBorderStyle(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {				
			String identifier = component.stringValue;
			
			return "none".equals(identifier) ||
				"hidden".equals(identifier) ||
				"dotted".equals(identifier) ||
				"dashed".equals(identifier) ||
				"solid".equals(identifier) ||
				"double".equals(identifier) ||
				"groove".equals(identifier) ||
				"ridge".equals(identifier) ||
				"inset".equals(identifier) ||
				"outset".equals(identifier);
		} else {
			return false;
		}
	}
	
/*
border-radius = <length>{1,4} | inherit

<length>{1,4} [ / <length>{1,4} ] | inherit

Values are separated by blanks and optionally a slash (i.e., see example above). Before the slash (if any),
1, 2, 3 or 4 values may be set; if 4 values are given, they specific *individually* the top-left corner,
the top-right corner, the bottom-right corner and the bottom-left corner, respectively. 

If there are less than four values, the (before the slash) values are distributed as follows:

    * If bottom-left is omitted, it is the same as top-right.
    * If bottom-right is omitted, it is the same as top-left.
    * If top-right is omitted, it is the same as top-left.

For the (after-the-slash) values Follow the patters above in order to determine each value of the corner
 */

protected boolean handleBorderRadius(ValueComponent[] value, boolean important) {
	// Each corner receives a two-component pair: its horizontal value from before the slash and
	// its vertical value chosen by radius from after it. With no slash, the vertical value repeats
	// the horizontal one. An empty value, or one whose first component carries the slash, matches
	// no case, so nothing is emitted, yet the method returns true.
	int valueN = value.length;

	if (valueN == 1) {
		ValueComponent component = value[0];

		if (component.type == ValueComponent.IDENTIFIER) {
			String identifier = component.stringValue;

			if ("inherit".equals(identifier)) {
				oneComponent[0] = component;

				handler.property("border-top-left-radius",
					oneComponent, important);
				handler.property("border-top-right-radius",
					oneComponent, important);
				handler.property("border-bottom-right-radius",
					oneComponent, important);
				handler.property("border-bottom-left-radius",
					oneComponent, important);

				return true;
			}
		}
	}
	
	// slash stays at valueN when no component has the '/' operator, which makes nVertical zero.
	int slash = valueN;

	for(int i = 0; i < valueN; i++ )
	{
		if(value[i].operator == '/')
		{
			slash = i;
			break;
		}
	}

	int nHorizontal = slash;
	int nVertical = valueN - slash;
	
	// This check comes before the array below is changed, so a rejected value is returned
	// unmodified.
	if(nHorizontal > 4 || nVertical > 4)
		return false;
	
	// The slash operator is no longer needed.
	if(nVertical > 0)
	{
		// The slash component in the caller's array is replaced by a copy with the operator
		// cleared, so the vertical values handed on carry no '/'.
		ValueComponent component = value[slash].copy();
		component.operator = 0;
		value[slash] = component;
	}

	// Cases follow the CSS corner rules: 1 value fills every corner, 2 values pair top-left with
	// bottom-right and top-right with bottom-left, and 3 values give bottom-left the same
	// horizontal value as top-right. Example "10px 20px / 5px": every corner's vertical value is
	// 5px.
	switch(nHorizontal)
	{
	case 4:
		twoComponents[0] = value[0];
		twoComponents[1] = radius(0, value, slash, nVertical);
		handler.property("border-top-left-radius", twoComponents, important);
		
		twoComponents[0] = value[1];
		twoComponents[1] = radius(1, value, slash, nVertical);
		handler.property("border-top-right-radius", twoComponents, important);
		
		twoComponents[0] = value[2];
		twoComponents[1] = radius(2, value, slash, nVertical);
		handler.property("border-bottom-right-radius", twoComponents, important);
	
		twoComponents[0] = value[3];
		twoComponents[1] = radius(3, value, slash, nVertical);
		handler.property("border-bottom-left-radius", twoComponents, important);
		break;
	case 3:
		twoComponents[0] = value[0];
		twoComponents[1] = radius(0, value, slash, nVertical);
		handler.property("border-top-left-radius", twoComponents, important);
		
		twoComponents[0] = value[1];
		twoComponents[1] = radius(1, value, slash, nVertical);
		handler.property("border-top-right-radius", twoComponents, important);
		
		// twoComponents[0] still holds value[1] from the top-right call, which gives bottom-left
		// the same horizontal value as top-right.
		twoComponents[1] = radius(3, value, slash, nVertical);
		handler.property("border-bottom-left-radius", twoComponents, important);
		
		twoComponents[0] = value[2];
		twoComponents[1] = radius(2, value, slash, nVertical);
		handler.property("border-bottom-right-radius", twoComponents, important);
		break;
	case 2:
		twoComponents[0] = value[0];
		twoComponents[1] = radius(0, value, slash, nVertical);
		handler.property("border-top-left-radius", twoComponents, important);
		
		twoComponents[1] = radius(2, value, slash, nVertical);
		handler.property("border-bottom-right-radius", twoComponents, important);
		
		twoComponents[0] = value[1];
		twoComponents[1] = radius(1, value, slash, nVertical);
		handler.property("border-top-right-radius", twoComponents, important);
		
		twoComponents[1] = radius(3, value, slash, nVertical);
		handler.property("border-bottom-left-radius", twoComponents, important);
		break;
	case 1:
		twoComponents[0] = value[0];
		twoComponents[1] = radius(0, value, slash, nVertical);
		handler.property("border-top-left-radius", twoComponents, important);
		
		twoComponents[1] = radius(1, value, slash, nVertical);
		handler.property("border-top-right-radius", twoComponents, important);
		
		twoComponents[1] = radius(2, value, slash, nVertical);
		handler.property("border-bottom-right-radius", twoComponents, important);
		
		twoComponents[1] = radius(3, value, slash, nVertical);
		handler.property("border-bottom-left-radius", twoComponents, important);		
		break;
	}
	return true;
}

/**
 * Picks the vertical value for corner 0 to 3 (top-left, top-right, bottom-right, bottom-left) from
 * count components starting at from. With 1 value every corner uses it; with 2, corners 0 and 2
 * use the first; with 3, corner 2 uses the third and corners 1 and 3 the second; with 4 each
 * corner uses its own.
 */
protected static ValueComponent radius(int corner, ValueComponent[] value,
	int from, int count)
{
	int n = value.length;
	// With no slash, from equals value.length and count is 0, so the horizontal values are reused.
	// Example "10px 20px 30px": from becomes 0 and count 3, so corner 2 gets value[2], which is
	// 30px.
	if(from >= n || count <= 0)
	{
		from = 0;
		count = n;
	}
	
	switch(count)
	{
	case 1:
		return value[from];
	case 2:
		switch(corner)
		{
		case 0:	
		case 2:
			return value[from];
		default:
			return value[from+1];
		}
	case 3:
		switch(corner)
		{
		case 0:
			return value[from];
		case 2:
			return value[from+2];
		default:
			return value[from+1];
		}
	}
	return value[from + corner];
}

	/*
	<list-style> = <'list-style-type'> || <'list-style-position'> ||
		<'list-style-image'> | inherit
	*/
	protected boolean handleListStyle(ValueComponent[] value,
		boolean important) {
		// Unlike font and background, no defaults are emitted unless "none" appears. When it does,
		// it fills whichever of type and image was not given explicitly, and position is never
		// defaulted. Example "none inside" sends position inside, then type none and image none.
		int valueN = value.length;

		if (valueN == 1) {
			ValueComponent component = value[0];

			if (component.type == ValueComponent.IDENTIFIER) {
				String identifier = component.stringValue;

				if ("inherit".equals(identifier)) {
					oneComponent[0] = component;

					handler.property("list-style-type",
						oneComponent, important);
					handler.property("list-style-image",
						oneComponent, important);
					handler.property("list-style-position",
						oneComponent, important);

					return true;
				}
			}
		}

		int flags = 0;
		boolean none = false;
		
		for (int i = 0; i < valueN; i++) {
			ValueComponent component = value[i];

			if (isListStyleType(component)) {
				oneComponent[0] = component;
				handler.property("list-style-type", oneComponent, important);
				flags |= 0x1;
			} else if (isListStyleImage(component, allowIcon)) {
				oneComponent[0] = component;
				handler.property("list-style-image", oneComponent, important);
				flags |= 0x2;
			} else if (isListStylePosition(component)) {
				oneComponent[0] = component;
				handler.property("list-style-position",
					oneComponent, important);
				flags |= 0x4;
			} else if (isNone(component)) {
				// "none" is not a type keyword, and an identifier never counts as an image, so
				// "none" always reaches this branch and only sets the flag.
				none = true;
			}
		}

		if (none) {
			if ((flags & 0x1) == 0) {
				oneComponent[0] = createIdentifier("none");
				handler.property("list-style-type",
					oneComponent, important);
			}
			if ((flags & 0x2) == 0) {
				oneComponent[0] = createIdentifier("none");
				handler.property("list-style-image",
					oneComponent, important);
			}			
		}
		
		return true;
	}

	protected static boolean isListStyleType(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {			
			String identifier = component.stringValue;

			return "disc".equals(identifier) ||
				"circle".equals(identifier) ||
				"square".equals(identifier) ||
				"decimal".equals(identifier) ||
				"decimal-leading-zero".equals(identifier) ||
				"lower-alpha".equals(identifier) ||
				"upper-alpha".equals(identifier) ||
				"lower-roman".equals(identifier) ||
				"upper-roman".equals(identifier) ||
				"lower-latin".equals(identifier) ||
				"upper-latin".equals(identifier) ||
				"lower-greek".equals(identifier) ||
				"armenian".equals(identifier) ||
				"georgian".equals(identifier);
		} else {
			return false;
		}
	}
	
	protected static boolean isListStyleImage(ValueComponent component,
		boolean allowIcon) {
		// A URI always counts as an image; an icon(...) function counts only when allowIcon is
		// true.
		return (component.type == ValueComponent.URI) ||
			(allowIcon && (component.type == ValueComponent.FUNCTION) &&
			"icon".equals(component.functionName));
	}
	
	protected static boolean isNone(ValueComponent component) {
		return (component.type == ValueComponent.IDENTIFIER) &&
			("none".equals(component.stringValue));
	}
	
	protected static boolean isListStylePosition(ValueComponent component) {
		if (component.type == ValueComponent.IDENTIFIER) {
			String identifier = component.stringValue;

			return "inside".equals(identifier) ||
				"outside".equals(identifier);
		} else {
			return false;
		}
	}
	
	/**
	 * A reusable two-element argument array used for background-position pairs and for
	 * horizontal/vertical corner radii. Its slots are overwritten between handler calls, so a
	 * handler that keeps the array must copy it.
	 */
	protected ValueComponent[] twoComponents = new ValueComponent[2];
}
