/*
 * Edits a color-valued attribute through a button that carries a ColorIcon. The button's
 * foreground color holds the value: setValue parses the attribute string into it, and the click
 * handler replaces it with the color picked in a JColorChooser dialog and commits. getValue
 * formats that color back as lowercase hex. The icon size comes from the swatch-width and
 * swatch-height parameters, defaulting to 32 by 16 passed through AWTUtil.px.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ColorIcon;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * ColorChooser renderer.
 */
public final class ColorChooserRenderer extends ValueEditorRenderer
{
    private int swatchWidth;
    private int swatchHeight;

    private JButton template;

    public ColorChooserRenderer()
    {
	super("color-chooser");

	swatchWidth = AWTUtil.px(32);
	swatchHeight = AWTUtil.px(16);
    }

    public void setParameters(StyleValue [] params, Style style, 
	StyledViewFactory factory, Element element, Name attrName)
    {
	super.setParameters(params, style, factory, element, attrName);
	String key;
	StyleValue value;

	// Resets to the defaults so that a size absent from this call does not keep a value from an
	// earlier call.
	swatchWidth = AWTUtil.px(32);
	swatchHeight = AWTUtil.px(16);

	// Same pair parsing as other renderers: an odd trailing entry is ignored, and a non-identifier
	// name stops the loop.
	for (int i = 0, n = params.length/2 * 2; i < n; i += 2) {
	    value = params[i];
	    if (value.type != StyleValue.Type.IDENTIFIER) {
		return;
	    } else {
		key = value.string;
	    }

	    value = params[i+1];

	    if ("swatch-width".equals(key)) {
		int _swatchWidth = FormUtil.styleValueToPixels(value, 
		    element, factory, style, -1);
		// Values below 3 pixels, including the -1 fallback passed to styleValueToPixels, are
		// ignored and the default is kept.
		if (_swatchWidth >= 3) {
		    swatchWidth = _swatchWidth;
		}
	    } else if ("swatch-height".equals(key)) {
		int _swatchHeight = FormUtil.styleValueToPixels(value, 
		    element, factory, style, -1);
		if (_swatchHeight >= 3) {
		    swatchHeight = _swatchHeight;
		}
	    } 
	}
    }

    public int hashCode()
    {
	int hash = super.hashCode();
	// XOR of the two sizes: swapped sizes hash alike, but sameColorChooserRenderer still tells
	// them apart.
	hash ^= swatchWidth;
	hash ^= swatchHeight;
	return hash;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof ColorChooserRenderer) {
	    return sameColorChooserRenderer((ColorChooserRenderer) obj);
	} else {
	    return false;
	}
    }

    protected boolean sameColorChooserRenderer(ColorChooserRenderer other)
    {
	if (!sameValueEditorRenderer(other)) {
	    return false;
	}

	return
	    swatchWidth == other.swatchWidth && 
	    swatchHeight == other.swatchHeight;
    }

    public Component getTemplate()
    {
	if (template == null) {
	    template = createColorButton();
	}
	return template;
    }

    private JButton createColorButton()
    {
	ColorIcon icon = new ColorIcon(swatchWidth, swatchHeight);

	JButton button = new JButton(icon);
	button.setDisabledIcon(icon);
	DialogUtil.setIconic(button);

	// The icon border takes the button's initial foreground before the foreground is set to black,
	// the color shown when no valid value has been set.
	icon.setBorderColor(button.getForeground());
	button.setForeground(Color.black);
	return button;
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
	final JButton colorButton = createColorButton();
	colorButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The dialog opens on the current color. Cancelling returns null and leaves the button
		    // and the document unchanged.
		    Color color = JColorChooser.showDialog(
			DialogUtil.getDialogAnchor(colorButton), 
			Msg.msg("chooseColor"), colorButton.getForeground());
		    if (color != null) {
			colorButton.setForeground(color);
			setCommitNeeded(editor, colorButton, true);
			commit(editor, colorButton, true);
		    }
		}
	    });

	return colorButton;
    }

    protected boolean setValue(ValueEditorVP editor, Component component, 
			       String str)
    {
	JButton button = (JButton) component;
	boolean valid = false;
	// Null or unparsable strings show black and return false.
	Color color = Color.black;

	if (str != null) {
	    Color _color = StyleValue.parseColor(str);
	    if (_color != null) {
		color = _color;
		valid = true;
	    }
	}

	button.setForeground(color);
	return valid;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
	Color color = ((JButton) component).getForeground();
	// The value is always read from the foreground, so an invalid attribute shown as black reads
	// back as black's hex form.
	return AWTUtil.toHexString(color).toLowerCase();
    }

    /**
     * Sends the style color to the icon border instead of the button foreground, because the
     * foreground holds the edited value.
     */
    protected void setForeground(ValueEditorVP editor, Component component,
				 Color color)
    {
	((ColorIcon) ((JButton) component).getIcon()).setBorderColor(color);
    }

    public int getFirstBaseLine(ComponentImageBox gadget)
    {
	return FormUtil.getBaseLine((ValueEditorVP) gadget);
    }

    public int getLastBaseLine(ComponentImageBox gadget)
    {
	// Uses the same baseline as the first line, as the button is treated as a single line.
	return getFirstBaseLine(gadget);
    }
}
