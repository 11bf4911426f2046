/*
 * Turns one CSS shorthand declaration, already split into ValueComponent tokens, into a series of
 * longhand property calls on the wrapped handler. property picks a private handle method by name,
 * and each of these sorts the tokens with static predicates and forwards every recognized token
 * under its sub-property name. The font, background and border-side handlers then emit default
 * values for the sub-properties they did not see. The font, background, border, border-radius and
 * list-style handlers send a lone inherit token to every sub-property. Single values travel in the
 * shared one- and two-slot scratch arrays, so a handler that keeps the array it receives will see
 * its contents change on the next call.
 */
package com.obdelio.xmledit.cssparser;

////////////////////////////////////////////////////////////////////////////////

/**
 * <code>ShorthandHandler</code> expands the CSS shorthand properties
 * <code>margin</code>, <code>padding</code>, <code>background</code>,
 * <code>font</code>, <code>border-width</code>, <code>border-color</code>,
 * <code>border-style</code>, <code>border-top</code>,
 * <code>border-right</code>, <code>border-bottom</code>,
 * <code>border-left</code>, <code>border</code>, <code>border-radius</code>
 * and <code>list-style</code> into their sub-properties.
 *
 * <p>The sub-properties are passed to the wrapped {@link Handler}.
 *
 * @see Handler
 */
public final class ShorthandHandler
{
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Reference to the &quot;real&quot; <code>Handler</code>,
     * which is finally given the simplified, sub-properties.
     */
    public final Handler handler;

    /**
     * Never null once the constructor has run, because the setter turns null into black;
     * handleBorderProperty copies this string into a fresh identifier whenever a border shorthand
     * gives no color.
     */
    private String initialBorderColor;
    /**
     * Starts false, as Java initializes it, so an icon function is not treated as an image until
     * setAllowIcon(true) is called; it is read by the background and list-style handlers.
     */
    private boolean allowIcon;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a <code>ShorthandHandler</code> -- then sets
     * {@link #setInitialBorderColor} to <code>null</code>.
     *
     * @param handler reference to the &quot;real&quot; <code>Handler</code>,
     * which is finally given the simplified, sub-properties
     */
    public ShorthandHandler(Handler handler)
    {
        this.handler = handler;

        // Goes through the setter rather than the field so the null-to-black rule gives the field
        // a value before any border shorthand is handled.
        setInitialBorderColor(null);
    }

    /**
     * Sets the initial or default CSS <code>border-*-color</code>
     * sub-property. Passing <code>null</code> sets it to
     * <code>black</code>.
     */
    public void setInitialBorderColor(String initialBorderColor)
    {
        // Only null is replaced; an empty or unknown color string is stored as given and later
        // emitted unchanged as a border color identifier.
        if(initialBorderColor == null) {
            initialBorderColor = "black";
        }

        this.initialBorderColor = initialBorderColor;
    }

    /**
     * See {@link #setInitialBorderColor}.
     *
     * @return the initial or default color to be assigned to
     * <code>border-*-color</code> sub-properties
     */
    public String getInitialBorderColor()
    {
        return initialBorderColor;
    }

    /**
     * Whether the <code>icon</code> function is accepted wherever
     * the CSS <code>url</code> function is accepted as an image.
     *
     * @param allowIcon <code>true</code> to accept the <code>icon</code>
     * function as an image
     */
    public void setAllowIcon(boolean allowIcon)
    {
        this.allowIcon = allowIcon;
    }

    /**
     * See {@link #setAllowIcon}.
     *
     * @return <code>true</code> if the <code>icon</code> function is
     * accepted as an image
     */
    public boolean getAllowIcon()
    {
        return allowIcon;
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Dispatches the specified CSS shorthand properties to their handler.
     *
     * <p>The CSS shorthand properties handled by this
     * <code>ShorthandHandler</code> are <code>margin</code>,
     * <code>padding</code>, <code>background</code>, <code>font</code>,
     * <code>border-*</code>, <code>border-radius</code> and
     * <code>list-style</code>.
     *
     * @param name property name
     * @param value property value
     * @param important whether or not <code>!important</code> was specified
     *
     * @return <code>true</code> if <code>name</code> corresponded to a
     * handled shorthand property and the value was accepted,
     * <code>false</code> otherwise
     */
    public boolean property(
        String name, ValueComponent[] value, boolean important)
    {
        // Names are compared exactly and case-sensitively, so a name such as MARGIN falls through
        // to false. Every branch returns its handler's result, and only handleBorderRadius can
        // return false for a known name.
        if("margin".equals(name)) {
            return handleMargin(value, important);
        } else if("padding".equals(name)) {
            return handlePadding(value, important);
        } else if("background".equals(name)) {
            return handleBackground(value, important);
        } else if("font".equals(name)) {
            return handleFont(value, important);
        } else if("border-width".equals(name)) {
            return handleBorderWidth(value, important);
        } else if("border-color".equals(name)) {
            return handleBorderColor(value, important);
        } else if("border-style".equals(name)) {
            return handleBorderStyle(value, important);
        } else if("border-top".equals(name)) {
            return handleBorderTop(value, important);
        } else if("border-right".equals(name)) {
            return handleBorderRight(value, important);
        } else if("border-bottom".equals(name)) {
            return handleBorderBottom(value, important);
        } else if("border-left".equals(name)) {
            return handleBorderLeft(value, important);
        } else if("border".equals(name)) {
            return handleBorder(value, important);
        } else if("border-radius".equals(name)) {
            return handleBorderRadius(value, important);
        } else if("list-style".equals(name)) {
            return handleListStyle(value, important);
        } else {
            // A false result means the name is not one of the fourteen shorthands checked here; no
            // handler call is made in that case.
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private ValueComponent[] component1 = new ValueComponent[1];
    /**
     * These scratch arrays, and component1 above, are reused by every handler to pass one or two
     * values without allocating. Calls on one instance must therefore not overlap, and each slot
     * is overwritten before the next handler.property call.
     */
    private ValueComponent[] component2 = new ValueComponent[2];

    ////////////////////////////////////////////////////////////////////////////

    private boolean handleFont(ValueComponent[] components, boolean important)
    {
        // Works in three stages: leading style, variant, weight and normal tokens in any order;
        // then an optional size with an optional slash-prefixed line height; then everything left
        // over becomes the font family. Style, variant and weight that were not given are emitted
        // as normal before the size is examined.
        int numComponents = components.length;

        if(numComponents == 1) {
            ValueComponent component = components[0];
            // Only a single inherit token takes this shortcut; inherit mixed with other tokens
            // goes through the general scan and is treated as an unmatched token.
            if(component.type == -8 &&
               "inherit".equals(component.stringValue)) {

                // The same inherit component is sent to all six sub-properties, because
                // component1[0] is set once and left unchanged across these calls.
                component1[0] = component;

                handler.property("font-style", component1, important);
                handler.property("font-variant", component1, important);
                handler.property("font-weight", component1, important);
                handler.property("font-size", component1, important);
                handler.property("line-height", component1, important);
                handler.property("font-family", component1, important);

                return true;
            }
        }

        // Style, variant and weight which are not specified are set to
        // normal.
        int definedWesternProperties = 0;

        // Declared outside the loop because its final value marks where the size part starts after
        // the loop breaks.
        int i = 0;
        for(; i < numComponents; ++i) {
            ValueComponent component = components[i];

            // The checks run in this order, so a token that matched an earlier test is never tried
            // as a later one; repeating a category, as in italic oblique, emits that sub-property
            // twice.
            if(isFontStyle(component)) {
                component1[0] = component;
                handler.property("font-style", component1, important);
                definedWesternProperties |= 0x1;
            } else if(isFontVariant(component)) {
                component1[0] = component;
                handler.property("font-variant", component1, important);
                definedWesternProperties |= 0x02;
            } else if(isFontWeight(component)) {
                component1[0] = component;
                handler.property("font-weight", component1, important);
                definedWesternProperties |= 0x4;
            } else if(!isNormal(component)) {
                // A normal token is skipped without setting any bit, so normal bold still defaults
                // style and variant to normal. The first token that is none of these ends the
                // prefix scan.
                break;
            }
        }

        // Bit 0x1 means a style was seen, 0x2 a variant and 0x4 a weight; each clear bit produces
        // a fresh normal identifier for that sub-property.
        if((definedWesternProperties & 0x1) == 0) {
            component1[0] = createIdentifier("normal");
            handler.property("font-style", component1, important);
        }
        if((definedWesternProperties & 0x2) == 0) {
            component1[0] = createIdentifier("normal");
            handler.property("font-variant", component1, important);
        }
        if((definedWesternProperties & 0x4) == 0) {
            component1[0] = createIdentifier("normal");
            handler.property("font-weight", component1, important);
        }

        // If every token was a style, variant, weight or normal, the method stops here with true,
        // and no size, line height or family is sent.
        if(i >= numComponents) {
            return true;
        }

        ValueComponent component = components[i];
        // When the token after the prefix is not a size, the method returns true with only style,
        // variant and weight emitted, and the remaining tokens are dropped.
        if(isFontSize(component)) {
            component1[0] = component;
            handler.property("font-size", component1, important);
            // Advancing past the size lets the line-height check look at the next token.
            ++i;
        } else {
            return true;
        }

        boolean missingLineHeight = true;

        if(i < numComponents) {
            component = components[i];
            if(isLineHeight(component)) {
                // The token is copied before its slash operator is cleared, so the caller's array
                // keeps its original component while the sub-property receives a value without the
                // operator.
                component = component.copy();
                component.operator = 0;
                component1[0] = component;
                handler.property("line-height", component1, important);
                missingLineHeight = false;
                ++i;
            }
        }

        // A size with no slash-prefixed height, such as bold 12px serif, still resets line-height
        // to normal.
        if(missingLineHeight) {
            component1[0] = createIdentifier("normal");
            handler.property("line-height", component1, important);
        }

        // Everything after the size and optional height is passed on as one font-family value. For
        // example, with bold, a size, a slash-prefixed height and then two family tokens: i ends
        // at 3, len is 2, and both family tokens are copied into a new array.
        int len = numComponents - i;
        if(len > 0) {
            ValueComponent[] newValue = new ValueComponent[len];
            System.arraycopy(components, i, newValue, 0, newValue.length);
            handler.property("font-family", newValue, important);
        }

        return true;
    }

    /**
     * Only italic and oblique count; normal is handled separately by isNormal so that it can stand
     * for any of the three sub-properties.
     */
    private static boolean isFontStyle(ValueComponent component)
    {
        if(component.type == -8) {
            String identifier = component.stringValue;
            return "italic".equals(identifier) || "oblique".equals(identifier);
        } else {
            return false;
        }
    }

    private static boolean isFontVariant(ValueComponent component)
    {
        return component.type == -8 &&
            "small-caps".equals(component.stringValue);
    }

    /**
     * Any component of type -25 is accepted as a weight, whatever its value; only identifiers of
     * type -8 are checked by name.
     */
    private static boolean isFontWeight(ValueComponent component)
    {
        switch(component.type) {
        case -25: {
            return true;
        }
        case -8: {
            String identifier = component.stringValue;
            return "bold".equals(identifier) ||
                "bolder".equals(identifier) || "lighter".equals(identifier);
        }
        default: {
            return false;
        }
        }
    }

    private static boolean isNormal(ValueComponent component)
    {
        return component.type == -8 &&
            "normal".equals(component.stringValue);
    }

    private static boolean isFontSize(ValueComponent component)
    {
        // A component with a non-zero operator, such as one preceded by a slash, is never a size;
        // this keeps a height token from being taken as the size.
        if(component.operator != 0) {
            return false;
        }

        switch(component.type) {
        case -25:
        case -24:
        case -19: {
            return true;
        }
        case -8: {
            String identifier = component.stringValue;
            return "smaller".equals(identifier) ||
                "larger".equals(identifier) ||
                "small".equals(identifier) || "large".equals(identifier) ||
                "x-small".equals(identifier) ||
                "x-large".equals(identifier) ||
                "xx-small".equals(identifier) ||
                "xx-large".equals(identifier) ||
                "medium".equals(identifier);
        }
        default: {
            return false;
        }
        }
    }

    private static boolean isLineHeight(ValueComponent component)
    {
        // The slash operator is required, so a second size-like token without one is not a line
        // height and falls through to the family.
        if(component.operator != '/') {
            return false;
        }

        switch(component.type) {
        case -25:
        case -24:
        case -19: {
            return true;
        }
        case -8: {
            return "normal".equals(component.stringValue);
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Each call builds a new component with type -8 and no operator, the same type the predicates
     * compare for identifiers, so defaults pass the same checks a parsed identifier would.
     */
    private static ValueComponent createIdentifier(String identifier)
    {
        ValueComponent component = new ValueComponent();

        component.operator = 0;
        component.type = -8;
        component.stringValue = identifier;

        return component;
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean
    handleBackground(ValueComponent[] components, boolean important)
    {
        // Each token is tested as color, image, repeat, attachment and then position. Tokens that
        // match none of these are dropped silently, and the method always returns true after
        // emitting defaults for any of the five sub-properties not seen.
        int numComponents = components.length;

        if(numComponents == 1) {
            ValueComponent component = components[0];
            if(component.type == -8 &&
               "inherit".equals(component.stringValue)) {

                component1[0] = component;

                handler.property("background-color", component1, important);
                handler.property("background-image", component1, important);
                handler.property("background-repeat", component1, important);
                handler.property(
                    "background-attachment", component1, important);
                handler.
                    property("background-position", component1, important);

                return true;
            }
        }

        // Bits used are 0x1 color, 0x2 image, 0x4 repeat, 0x10 attachment and 0x20 position.
        int defined = 0;

        for(int i = 0; i < numComponents; ++i) {
            ValueComponent component = components[i];

            // Colors are tested first, so a named color or transparent is never examined as an
            // image or repeat value.
            if(isColor(component, true)) {
                component1[0] = component;
                handler.property("background-color", component1, important);
                defined |= 0x1;
            } else if(isBackgroundImage(component, allowIcon)) {
                component1[0] = component;
                handler.property("background-image", component1, important);
                defined |= 0x2;
            } else if(isBackgroundRepeat(component)) {
                component1[0] = component;
                handler.property("background-repeat", component1, important);
                defined |= 0x4;
            } else if(isBackgroundAttachment(component)) {
                component1[0] = component;
                handler.
                    property("background-attachment", component1, important);
                defined |= 0x10;
            } else if(isBackgroundPosition(component)) {
                // Two adjacent position tokens are sent together as one two-value
                // background-position, and i is advanced past the second. For example, left top
                // produces a single call with both; a lone center produces a one-value call.
                boolean bothAreDefined = false;

                if(i + 1 < numComponents &&
                   isBackgroundPosition(components[i + 1])) {

                    bothAreDefined = true;
                }

                ValueComponent[] simplifiedValue;

                if(bothAreDefined) {
                    simplifiedValue = component2;
                    component2[0] = component;
                    component2[1] = components[i + 1];
                    ++i;
                } else {
                    simplifiedValue = component1;
                    component1[0] = component;
                }

                handler.
                    property(
                        "background-position", simplifiedValue, important);

                defined |= 0x20;
            }
        }

        // Defaults are emitted only after all explicit values, so for each sub-property the
        // handler sees either exactly one default or the given values.
        if((defined & 0x1) == 0) {
            component1[0] = createIdentifier("transparent");
            handler.property("background-color", component1, important);
        }
        if((defined & 0x2) == 0) {
            component1[0] = createIdentifier("none");
            handler.property("background-image", component1, important);
        }
        if((defined & 0x4) == 0) {
            component1[0] = createIdentifier("repeat");
            handler.property("background-repeat", component1, important);
        }
        if((defined & 0x10) == 0) {
            component1[0] = createIdentifier("scroll");
            handler.property("background-attachment", component1, important);
        }
        if((defined & 0x20) == 0) {
            // Both slots are set to fresh 0% components from createPercentage, giving a two-value
            // position.
            component2[0] = createPercentage(0.0);
            component2[1] = createPercentage(0.0);
            handler.property("background-position", component2, important);
        }

        return true;
    }

    /**
     * Builds a component of type -24 with unit % and no operator; it is only used here for the
     * default background position.
     */
    private static ValueComponent createPercentage(double value)
    {
        ValueComponent component = new ValueComponent();

        component.operator = 0;
        component.type = -24;
        component.numericValue = value;
        component.unit = "%";

        return component;
    }

    private static boolean isColor(
        ValueComponent component, boolean checkTransparent)
    {
        // Type -9 is accepted outright, a type -28 component only when its function name is rgb,
        // and an identifier only when it is transparent with checkTransparent set or
        // ParseUtil.nameToRGB returns a non-null value for it.
        switch(component.type) {
        case -9: {
            return true;
        }
        case -28:  {
            return "rgb".equals(component.functionName);
        }
        case -8: {
            String identifier = component.stringValue;

            if(checkTransparent && "transparent".equals(identifier)) {
                return true;
            } else if(ParseUtil.nameToRGB(identifier) != null) {
                // Named color.
                return true;
            } else {
                return false;
            }
        }
        default: {
            return false;
        }
        }
    }

    private static boolean isBackgroundImage(
        ValueComponent component, boolean allowIcon)
    {
        // The type -28 branch accepts only the icon function and only when allowIcon is true; the
        // identifier none also counts as an image here.
        switch(component.type) {
        case -26: {
            return true;
        }
        case -28: {
            return allowIcon &&
                component.type == -28 &&
                "icon".equals(component.functionName);
        }
        case -8: {
            return "none".equals(component.stringValue);
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Only the four repeat keywords are accepted, so other identifiers fall through to the
     * attachment and position checks.
     */
    private static boolean isBackgroundRepeat(ValueComponent component)
    {
        if(component.type == -8) {
            String identifier = component.stringValue;
            return "repeat".equals(identifier) ||
                "repeat-x".equals(identifier) ||
                "repeat-y".equals(identifier) ||
                "no-repeat".equals(identifier);
        } else {
            return false;
        }
    }

    private static boolean isBackgroundAttachment(ValueComponent component)
    {
        if(component.type == -8) {
            String identifier = component.stringValue;
            return "scrolled".equals(identifier) ||
                "fixed".equals(identifier);
        } else {
            return false;
        }
    }

    /**
     * Types -25, -24 and -19 are accepted with any value, along with the five side and center
     * keywords; because the type -24 created by createPercentage is included, the default 0%
     * values would also pass this test.
     */
    private static boolean isBackgroundPosition(ValueComponent component)
    {
        switch(component.type) {
        case -25:
        case -24:
        case -19: {
            return true;
        }
        case -8: {
            String identifier = component.stringValue;
            return "top".equals(identifier) ||
                "right".equals(identifier) ||
                "bottom".equals(identifier) ||
                "left".equals(identifier) ||
                "center".equals(identifier);    
        }
        default: {
            return false;
        }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean handleMargin(ValueComponent[] components, boolean important)
    {
        // Always returns true, even when the value count is outside one to four and
        // handleSidesProperty emits nothing.
        handleSidesProperty(
            "margin-top", "margin-right", "margin-bottom", "margin-left",
            components, important);
        return true;
    }

    private boolean
    handlePadding(ValueComponent[] components, boolean important)
    {
        handleSidesProperty(
            "padding-top", "padding-right", "padding-bottom", "padding-left",
            components, important);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean
    handleBorderWidth(ValueComponent[] components, boolean important)
    {
        handleSidesProperty(
            "border-top-width", "border-right-width",
            "border-bottom-width", "border-left-width",
            components, important);
        return true;
    }

    private boolean
    handleBorderColor(ValueComponent[] components, boolean important)
    {
        handleSidesProperty(
            "border-top-color", "border-right-color",
            "border-bottom-color", "border-left-color",
            components, important);
        return true;
    }

    private boolean
    handleBorderStyle(ValueComponent[] components, boolean important)
    {
        handleSidesProperty(
            "border-top-style", "border-right-style",
            "border-bottom-style", "border-left-style",
            components, important);
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    private void handleSidesProperty(
        String top, String right, String bottom, String left,
        ValueComponent[] components, boolean important)
    {
        // Follows the usual CSS one-to-four value rule: one value sets all sides, two set
        // top/bottom then right/left, three set top, right/left and bottom, and four go clockwise
        // from top. For example, 1px 2px 3px sends 1px to top, 2px to right and left, and 3px to
        // bottom. Any other count, including zero, matches no case and sends nothing.
        switch(components.length) {
        case 1: {
            component1[0] = components[0]; // top, right, bottom, left
            handler.property(top, component1, important);
            handler.property(right, component1, important);
            handler.property(bottom, component1, important);
            handler.property(left, component1, important);
            break;
        }
        case 2: {
            component1[0] = components[0]; // top, bottom
            handler.property(top, component1, important);
            handler.property(bottom, component1, important);
            component1[0] = components[1]; // right, left
            handler.property(right, component1, important);
            handler.property(left, component1, important);
            break;
        }
        case 3: {
            component1[0] = components[0]; // top
            handler.property(top, component1, important);
            component1[0] = components[1]; // right, left
            handler.property(right, component1, important);
            handler.property(left, component1, important);
            component1[0] = components[2]; // bottom
            handler.property(bottom, component1, important);
            break;
        }
        case 4: {
            component1[0] = components[0]; // top
            handler.property(top, component1, important);
            component1[0] = components[1]; // right
            handler.property(right, component1, important);
            component1[0] = components[2]; // bottom
            handler.property(bottom, component1, important);
            component1[0] = components[3]; // left
            handler.property(left, component1, important);
            break;
        }
        } // switch(components.length)
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean
    handleBorderTop(ValueComponent[] components, boolean important)
    {
        // Passes a single side, so handleBorderProperty builds only border-top-width,
        // border-top-style and border-top-color.
        handleBorderProperty(components, important, "top");
        return true;
    }

    private boolean
    handleBorderRight(ValueComponent[] components, boolean important)
    {
        handleBorderProperty(components, important, "right");
        return true;
    }

    private boolean
    handleBorderBottom(ValueComponent[] components, boolean important)
    {
        handleBorderProperty(components, important, "bottom");
        return true;
    }

    private boolean
    handleBorderLeft(ValueComponent[] components, boolean important)
    {
        handleBorderProperty(components, important, "left");
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean
    handleBorder(ValueComponent[] components, boolean important)
    {
        // Passing all four sides makes every width, style or color token go to the matching
        // sub-property of each side.
        handleBorderProperty(
            components, important, "top", "right", "bottom", "left");
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////

    private void handleBorderProperty(
        ValueComponent[] components, boolean important, String... sides)
    {
        // A lone inherit token is sent to width, style and color for every listed side, and the
        // method then returns without emitting defaults.
        if(components.length == 1) {
            ValueComponent component = components[0];
            if(component.type == -8 &&
               "inherit".equals(component.stringValue)) {

                component1[0] = component;

                for(String side : sides) {
                    handler.
                        property(
                            concat("border-", side, "-width"),
                        component1, important);
                    handler.
                        property(
                            concat("border-", side, "-style"),
                            component1, important);
                    handler.
                        property(
                            concat("border-", side, "-color"),
                            component1, important);
                }

                return;
            }
        }

        // Bit 0x1 marks a width, 0x2 a style and 0x4 a color.
        int definedWesternProperties = 0;

        // Tokens that are no width, style or color are ignored. Width is tested before style, so
        // thin, thick and medium are never taken as a style, and none or hidden reach the style
        // test before the color test.
        for(ValueComponent component : components) {
            if(isBorderWidth(component)) {
                component1[0] = component;
                for(String side : sides) {
                    handler.
                        property(
                            concat("border-", side, "-width"),
                            component1, important);
                }
                definedWesternProperties |= 0x1;
            } else if(isBorderStyle(component)) {
                component1[0] = component;
                for(String side : sides) {
                    handler.
                        property(
                            concat("border-", side, "-style"),
                            component1, important);
                }
                definedWesternProperties |= 0x2;
            } else if(isColor(component, true)) {
                component1[0] = component;
                for(String side : sides) {
                    handler.
                        property(
                            concat("border-", side, "-color"),
                            component1, important);
                }
                definedWesternProperties |= 0x4;
            }
        }

        // Missing parts are filled with medium width, none style and the configured initial border
        // color, each sent to every listed side.
        if((definedWesternProperties & 0x1) == 0) {
            component1[0] = createIdentifier("medium");
            for(String side : sides) {
                handler.
                    property(
                        concat("border-", side, "-width"),
                        component1, important);
            }
        }
        if((definedWesternProperties & 0x2) == 0) {
            component1[0] = createIdentifier("none");
            for(String side : sides) {
                handler.
                    property(concat("border-", side, "-style"),
                             component1, important);
            }
        }
        if((definedWesternProperties & 0x4) == 0) {
            // Uses whatever initialBorderColor holds at call time, so a later
            // setInitialBorderColor affects only later declarations.
            component1[0] = createIdentifier(initialBorderColor);
            for(String side : sides) {
                handler.
                    property(concat("border-", side, "-color"),
                    component1, important);
            }
        }
    }

    /**
     * Builds the sub-property name, for example border-, left and -width give border-left-width.
     */
    private static String concat(String s1, String s2, String s3)
    {
        StringBuilder buffer = new StringBuilder(s1);
        buffer.append(s2);
        buffer.append(s3);
        return buffer.toString();
    }

    private static boolean isBorderWidth(ValueComponent component)
    {
        // Types -25 and -19 are accepted with any value, together with the three width keywords;
        // type -24 is not listed here.
        switch(component.type) {
        case -25:
        case -19: {
            return true;
        }
        case -8: {
            String identifier = component.stringValue;
            return "thin".equals(identifier) ||
                "thick".equals(identifier) ||
                "medium".equals(identifier);
        }
        default: {
            return false;
        }
        }
    }

    private static boolean isBorderStyle(ValueComponent component)
    {
        // Only the ten style keywords are accepted; none is included, so a border none declaration
        // sets the style explicitly.
        if(component.type == -8) {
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

    ////////////////////////////////////////////////////////////////////////////

    // border-radius

    private boolean
    handleBorderRadius(ValueComponent[] components, boolean important)
    {
        // Splits the tokens at the first slash-prefixed component into horizontal radii before it
        // and vertical radii from it on, then sends each corner a two-value pair of horizontal and
        // vertical radius. Returns false only when either part has more than four tokens.
        int numComponents = components.length;

        if(numComponents == 1) {
            ValueComponent component = components[0];
            if(component.type == -8 &&
               "inherit".equals(component.stringValue)) {

                component1[0] = component;

                handler.
                    property(
                        "border-top-left-radius", component1, important);
                handler.
                    property(
                        "border-top-right-radius", component1, important);
                handler.
                    property(
                        "border-bottom-right-radius", component1, important);
                handler.
                    property(
                        "border-bottom-left-radius", component1, important);

                return true;
            }
        }

        // Where the part following the '/' starts.
        int fraction = numComponents;

        // When no token carries a slash, fraction stays at numComponents, so nbFractions becomes 0
        // and the vertical radii later repeat the horizontal ones.
        for(int i = 0; i < numComponents; ++i) {
            ValueComponent component = components[i];
            if(component.operator == '/') {
                fraction = i;
                break;
            }
        }

        int nbElements = fraction;
        int nbFractions = numComponents - fraction;

        // The check runs before anything is emitted, so a rejected value produces no handler
        // calls.
        if(nbElements > 4 || nbFractions > 4) {
            // Invalid value.
            return false;
        }

        // The copy with its slash removed is written back into the caller's components array, so
        // after this call that slot holds the new component rather than the original.
        if(nbFractions > 0) {
            // Drop the '/' operator from the first value following it.
            ValueComponent element = components[fraction];
            element = element.copy();
            element.operator = 0;
            components[fraction] = element;
        }

        // Expand border-radius shorthand to border*radius properties.
        switch(nbElements) {
        // With one horizontal value, the same token goes to all four corners, while radius still
        // picks each corner's vertical value from the part after the slash.
        case 1: {
            component2[0] = components[0]; // all corners
            component2[1] = radius(0, components, fraction, nbFractions);
            handler.
                property("border-top-left-radius", component2, important);
            component2[1] = radius(1, components, fraction, nbFractions);
            handler.
                property("border-top-right-radius", component2, important);
            component2[1] = radius(2, components, fraction, nbFractions);
            handler.
                property("border-bottom-right-radius", component2, important);
            component2[1] = radius(3, components, fraction, nbFractions);
            handler.
                property("border-bottom-left-radius", component2, important);
            break;
        }
        // The first value serves top-left and bottom-right and the second top-right and
        // bottom-left; for 10px 20px / 5px, top-left and bottom-right get 10px 5px and the other
        // two get 20px 5px.
        case 2: { // {1st 3rd} {2nd 4th}
            component2[0] = components[0]; // top-left
            component2[1] = radius(0, components, fraction, nbFractions);
            handler.
                property("border-top-left-radius", component2, important);
            component2[1] = radius(2, components, fraction, nbFractions);
            handler.
                property("border-bottom-right-radius", component2, important);
            component2[0] = components[1]; // top-right
            component2[1] = radius(1, components, fraction, nbFractions);
            handler.
                property("border-top-right-radius", component2, important);
            component2[1] = radius(3, components, fraction, nbFractions);
            handler.
                property("border-bottom-left-radius", component2, important);
            break;
        }
        // The middle value serves both top-right and bottom-left, so bottom-left reuses
        // components[1] before component2[0] is changed to the third value.
        case 3: { // 1st {2nd 4th} 3rd
            component2[0] = components[0]; // top-left
            component2[1] = radius(0, components, fraction, nbFractions);
            handler.
                property("border-top-left-radius", component2, important);
            component2[0] = components[1]; // top-right
            component2[1] = radius(1, components, fraction, nbFractions);
            handler.
                property("border-top-right-radius", component2, important);
            component2[1] = radius(3, components, fraction, nbFractions);
            handler.
                property("border-bottom-left-radius", component2, important);

            component2[0] = components[2]; // bottom-right
            component2[1] = radius(2, components, fraction, nbFractions);
            handler.
                property("border-bottom-right-radius", component2, important);
            break;
        }
        // With zero horizontal values, such as a leading slash token, nbElements is 0 and no case
        // matches, so nothing is emitted and true is still returned.
        case 4: {
            component2[0] = components[0]; // top-left
            component2[1] = radius(0, components, fraction, nbFractions);
            handler.
                property("border-top-left-radius", component2, important);
            component2[0] = components[1]; // top-right
            component2[1] = radius(1, components, fraction, nbFractions);
            handler.
                property("border-top-right-radius", component2, important);
            component2[0] = components[2]; // bottom-right
            component2[1] = radius(2, components, fraction, nbFractions);
            handler.
                property("border-bottom-right-radius", component2, important);
            component2[0] = components[3]; // bottom-left
            component2[1] = radius(3, components, fraction, nbFractions);
            handler.
                property("border-bottom-left-radius", component2, important);
            break;
        }
        } // switch(nbElements)

        return true;
    }

    /**
     * Returns the vertical radius for corner i, where 0 is top-left, 1 top-right, 2 bottom-right
     * and 3 bottom-left, using the same one-to-four spread as the horizontal values.
     */
    private static ValueComponent
    radius(int i, ValueComponent[] components, int offset, int nbElements)
    {
        int length = components.length;

        // With no part after the slash, the whole array is used as the source, so each corner's
        // vertical radius equals its horizontal one; for 10px 20px, corner 1 gets 20px from
        // components[1].
        if(offset >= length || nbElements <= 0) {
            offset = 0;
            nbElements = length;
        }

        // One value serves all corners; two give offset to corners 0 and 2 and offset+1 to corners
        // 1 and 3; three give offset, offset+1, offset+2, offset+1; four index directly by corner.
        switch(nbElements) {
        case 1: {
            return components[offset];
        }
        case 2: {
            switch(i) {
            case 0: {
                return components[offset];
            }
            case 2: {
                return components[offset];
            }
            default: {
                return components[offset + 1];
            }
            }
        }
        case 3: {
            switch(i) {
            case 0: {
                return components[offset];
            }
            case 2: {
                return components[offset + 2];
            }
            default: {
                return components[offset + 1];
            }
            }
        }
        default: {
            return components[offset + i];
        }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    private boolean
    handleListStyle(ValueComponent[] components, boolean important)
    {
        // Unlike the other handlers, unmatched sub-properties are not reset; defaults are emitted
        // only when a none token is present, and the method always returns true.
        int numComponents = components.length;

        if(numComponents == 1) {
            ValueComponent component = components[0];
            if(component.type == -8 &&
               "inherit".equals(component.stringValue)) {

                component1[0] = component;

                handler.
                    property("list-style-type", component1, important);
                handler.
                    property("list-style-image", component1, important);
                handler.
                    property("list-style-position", component1, important);

                return true;
            }
        }

        // Set only by a none that no earlier predicate claimed; since none is not a list type or
        // image here, it always reaches isNone.
        boolean none = false;
        int definedWesternProperties = 0;

        for(int i = 0; i < numComponents; ++i) {
            ValueComponent component = components[i];
            if(isListStyleType(component)) {
                component1[0] = component;
                handler.property("list-style-type", component1, important);
                definedWesternProperties |= 0x1;
            } else if(isListStyleImage(component, allowIcon)) {
                component1[0] = component;
                handler.property("list-style-image", component1, important);
                definedWesternProperties |= 0x2;
            } else if(isListStylePosition(component)) {
                component1[0] = component;
                handler.
                    property("list-style-position", component1, important);
                definedWesternProperties |= 0x4;
            } else if(isNone(component)) {
                // For example, none inside emits position inside, then type none and image none;
                // square alone emits only list-style-type.
                none = true;
            }
        }

        // A none token fills type and image only where no explicit value was seen, so none square
        // keeps square and sets only the image to none.
        if(none) {
            if((definedWesternProperties & 0x1) == 0) {
                component1[0] = createIdentifier("none");
                handler.property("list-style-type", component1, important);
            }
            if((definedWesternProperties & 0x2) == 0) {
                component1[0] = createIdentifier("none");
                handler.property("list-style-image", component1, important);
            }
        }

        return true;
    }

    /**
     * Only these fourteen keywords count as list types; none is handled separately by isNone.
     */
    private static boolean isListStyleType(ValueComponent component)
    {
        if(component.type == -8) {
            String identifier = component.stringValue;
            return "disc".equals(identifier) ||
                "circle".equals(identifier) ||
                "square".equals(identifier) || "decimal".equals(identifier)
                || "decimal-leading-zero".equals(identifier) ||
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

    /**
     * Type -26 is always an image; a type -28 component counts only when allowIcon is set and its
     * function name is icon.
     */
    private static boolean isListStyleImage(
        ValueComponent component, boolean allowIcon)
    {
        return
            component.type == -26 ||
            (allowIcon &&
             component.type == -28 &&
             "icon".equals(component.functionName));
    }

    private static boolean isNone(ValueComponent component)
    {
        return component.type == -8 &&
            "none".equals(component.stringValue);
    }

    /**
     * Only inside and outside are accepted as a marker position.
     */
    private static boolean isListStylePosition(ValueComponent component)
    {
        if(component.type == -8) {
            String identifier = component.stringValue;
            return "inside".equals(identifier) ||
                "outside".equals(identifier);
        } else {
            return false;
        }
    }
}
