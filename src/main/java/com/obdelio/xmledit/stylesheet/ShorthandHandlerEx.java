/*
 * Expands the CSS system-font names caption, icon, menu, message-box, small-caption and status-bar
 * into longhand properties taken from the current Swing UIManager fonts. handleSystemFont returns
 * false for an unknown name or a missing font. Otherwise it calls handler.property for
 * font-family, font-weight, font-style and font-size, in that order. The three components built in
 * the constructor and the inherited oneComponent array are reused on each call.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.cssparser.Handler;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.awt.Font;

import javax.swing.UIManager;

final class ShorthandHandlerEx extends ShorthandHandler {
    public ShorthandHandlerEx(Handler handler)
    {
	super(handler);

	this.stringComponent = new ValueComponent();
	this.stringComponent.type = -7;

	this.identComponent = new ValueComponent();
	this.identComponent.type = -8;

	this.lengthComponent = new ValueComponent();
	this.lengthComponent.type = -19;
	// font-size is always sent in pt, so the unit is fixed once here and only the number changes
	// per call.
	this.lengthComponent.unit = "pt";
    }

    protected boolean handleSystemFont(String name, boolean important)
    {
	Font font = null;
	boolean small = false;

	if ("caption".equals(name)) { // default font for buttons
	    font = UIManager.getFont("Button.font");
	} else if ("icon".equals(name)) { // default label font
	    font = UIManager.getFont("Label.font");
	} else if ("menu".equals(name)) { // default menu item font
	    font = UIManager.getFont("Menu.font");
	} else if ("message-box".equals(name)) {
	    font = UIManager.getFont("Panel.font");
	} else if ("small-caption".equals(name)) {
	    font = UIManager.getFont("Button.font");
	    small = true;
	} else if ("status-bar".equals(name)) {
	    font = UIManager.getFont("TextField.font");
	}

	if (font == null) {
	    return false;
	}

	// String
	this.stringComponent.stringValue = font.getFamily();
	// oneComponent is shared; each slot is overwritten before every handler.property call, so the
	// handler must not keep it.
	this.oneComponent[0] = this.stringComponent;

	handler.property("font-family", this.oneComponent, important);

	// Identifier
	this.identComponent.stringValue = (!small && font.isBold()) ? "bold" : "normal";
	this.oneComponent[0] = this.identComponent;

	handler.property("font-weight", this.oneComponent, important);

	// Identifier
	this.identComponent.stringValue = (!small && font.isItalic()) ? "italic" : "normal";
	this.oneComponent[0] = this.identComponent;

	handler.property("font-style", this.oneComponent, important);

	// Length in pt

	double size = font.getSize();
	// Example: a small-caption font of size 12 drops to 10, while a size 7 would drop to 5 and be
	// raised to 6.
	if (small) {
	    size -= 2;
	    if (size < 6) {
		size = 6;
	    }
	}
	// Multiplies by 72, divides by AWTUtil.px(96) and rounds with Math.rint to a whole number,
	// ties going to the even value.
	size = (int) Math.rint((size * 72) / AWTUtil.px((double)96));
	this.lengthComponent.numericValue = size;
	this.oneComponent[0] = this.lengthComponent;

	handler.property("font-size", this.oneComponent, important);

	return true;
    }

    // reused => NOT thread-safe
    private ValueComponent stringComponent;
    private ValueComponent identComponent;
    private ValueComponent lengthComponent;
}
