/*
 * Renders an attribute value as a gauge control. setParameters parses keyword/value pairs from
 * style arguments into range, zone, color and size fields, and createGauge copies them onto a new
 * SimpleGauge. getTemplate builds one cached gauge, while doCreateComponent builds a fresh gauge
 * for each editor and commits user changes. setValue raises a "settingValue" client property so
 * the change listener skips updates that come from the document. hashCode and equals cover every
 * parsed field on top of the superclass state.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class GaugeRenderer extends ValueEditorRenderer
{
    public GaugeRenderer() {
        super("gauge");
    }    
    
    public void setParameters(StyleValue[] args, Style style, 
                              StyledViewFactory factory, 
                              Element element, Name attrName)
    {
        super.setParameters(args, style, factory, element, attrName);

        // Defaults are restored before parsing, so any option absent from args keeps these values
        // rather than one from an earlier call. NaN marks step, low, high and optimum as unset.
        this.minValue = 0.0;
        this.maxValue = 1.0;
        this.stepValue = Double.NaN;
        this.lowValue = Double.NaN;
        this.highValue = Double.NaN;
        this.optimumValue = Double.NaN;
        this.hasThumb = false;
        this.lowColor = null;
        this.highColor = null;
        this.optimumColor = null;
        
        Dimension size = SimpleGauge.getDefaultSize();
        this.gaugeWidth = size.width;
        this.gaugeHeight = size.height;
        
        // Arguments are read as keyword/value pairs, and an odd trailing argument is dropped. For
        // example, 5 arguments give n = 4, which is two pairs.
        int n = args.length;
        n = (n/2)*2;

        for (int i=0; i<n; i+=2) {
            StyleValue keyword = args[i];

            // Parsing stops at the first pair whose key is not an identifier, so any later pairs
            // are ignored even if they are well formed.
            if (keyword.type != StyleValue.Type.IDENTIFIER) {
                break;
            }
            
            String opt = keyword.string;
            StyleValue arg = args[i+1];
            
            // Each known keyword sets one field and an unknown keyword is skipped without error.
            // The fallbacks passed to doubleValue match the defaults set above.
            if ("min".equals(opt)) {
                this.minValue = arg.doubleValue(element, 0.0);
            } else if ("max".equals(opt)) {
                this.maxValue = arg.doubleValue(element, 1.0);
            } else if ("step".equals(opt)) {
                this.stepValue = arg.doubleValue(element, Double.NaN);
            } else if ("low".equals(opt)) {
                this.lowValue = arg.doubleValue(element, Double.NaN);
            } else if ("high".equals(opt)) {
                this.highValue = arg.doubleValue(element, Double.NaN);
            } else if ("optimum".equals(opt)) {
                this.optimumValue = arg.doubleValue(element, Double.NaN);
            } else if ("thumb".equals(opt)) {
                this.hasThumb = arg.booleanValue(element, false);
            } else if ("low-color".equals(opt)) {
                this.lowColor = arg.colorValue(element);
            } else if ("high-color".equals(opt)) {
                this.highColor = arg.colorValue(element);
            } else if ("optimum-color".equals(opt)) {
                this.optimumColor = arg.colorValue(element);
            } else if ("width".equals(opt)) {
                int v = FormUtil.styleValueToPixels(arg, element, factory, style, -1);

                // A width under SimpleGauge's minimum is ignored, keeping the default width.
                if (v >= SimpleGauge.getMinSize().width) {
                    this.gaugeWidth = v;
                }
            } else if ("height".equals(opt)) {
                int v = FormUtil.styleValueToPixels(arg, element, factory, style, -1);

                if (v >= SimpleGauge.getMinSize().height) {
                    this.gaugeHeight = v;
                }
            }
        }        
    }

    /**
     * XORs the superclass hash with every field that sameGaugeRenderer compares, so equal
     * renderers get equal hashes. Null colors contribute nothing.
     */
    public int hashCode() { 
        int code = super.hashCode();
        
        code ^= hashCode(minValue); 
        code ^= hashCode(maxValue); 
        code ^= hashCode(stepValue); 
        code ^= hashCode(lowValue); 
        code ^= hashCode(highValue); 
        code ^= hashCode(optimumValue); 
        
        code ^= hasThumb ? 1 : 0;
        
        if (lowColor != null) {
            code ^= lowColor.hashCode();
        }
        
        if (highColor != null) {
            code ^= highColor.hashCode();
        }
        
        if (optimumColor != null) {
            code ^= optimumColor.hashCode();
        }
        
        code ^= gaugeWidth;
        code ^= gaugeHeight;
        
        return code;
    }
        
    /**
     * Folds the 64-bit pattern into an int. For example, 1.0 has bits 0x3FF0000000000000, and high
     * XOR low gives 0x3FF00000.
     */
    private static final int hashCode(double d) {
        long l = Double.doubleToLongBits(d);
        
        return (int) (l ^ (l >>> 32L));
    }
    
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GaugeRenderer) {
            return sameGaugeRenderer((GaugeRenderer) obj);
        }
        
        return false;
    }

    /**
     * min and max compare with ==, while the other doubles compare bit patterns. That way two NaN
     * (unset) values count as equal, which == would reject.
     */
    protected boolean sameGaugeRenderer(GaugeRenderer r) {
        if (!sameValueEditorRenderer(r)) {
            return false;
        }
        
        return minValue == r.minValue
            && maxValue == r.maxValue
            && Double.doubleToLongBits(stepValue) == Double.doubleToLongBits(r.stepValue)
            && Double.doubleToLongBits(lowValue) == Double.doubleToLongBits(r.lowValue)
            && Double.doubleToLongBits(highValue) == Double.doubleToLongBits(r.highValue)
            && Double.doubleToLongBits(optimumValue) == Double.doubleToLongBits(r.optimumValue)

            && hasThumb == r.hasThumb
            
            && ObjectUtil.equals(lowColor, r.lowColor)
            && ObjectUtil.equals(highColor, r.highColor)
            && ObjectUtil.equals(optimumColor, r.optimumColor)

            && gaugeWidth == r.gaugeWidth
            && gaugeHeight == r.gaugeHeight;
    }

    /**
     * Built on the first request and then reused.
     */
    public Component getTemplate() {
        if (this.template == null) {
            this.template = createGauge();
        }
        
        return this.template;
    }
    
    private SimpleGauge createGauge() {
        SimpleGauge gauge = new SimpleGauge();
        
        // The four range calls share one try, so an IllegalArgumentException from an earlier call
        // skips the later ones and leaves those settings as the gauge already had them.
        try {
            gauge.setRange(this.minValue, this.maxValue);
            gauge.setStepValue(this.stepValue);
            gauge.setZones(this.lowValue, this.highValue);
            gauge.setOptimumValue(this.optimumValue);
        } catch (IllegalArgumentException e) {
            // Invalid values are ignored.
        }
        
        gauge.setThumb(this.hasThumb);
        
        gauge.setLowColor(this.lowColor);
        gauge.setHighColor(this.highColor);
        gauge.setOptimumColor(this.optimumColor);
        
        // Minimum, preferred and actual size are all set to the parsed dimensions.
        Dimension size = new Dimension(this.gaugeWidth, this.gaugeHeight);
        
        gauge.setMinimumSize(size);
        gauge.setPreferredSize(size);
        gauge.setSize(size);
        
        return gauge;
    }
    
    protected final Component doCreateComponent(ValueEditorVP editor) {
        final SimpleGauge gauge = createGauge();
        
        // A user change marks the editor as needing a commit and commits at once. Changes made
        // inside setValue are filtered out by the client property.
        gauge.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                if (!Boolean.TRUE.equals(
                                       gauge.getClientProperty("settingValue"))) 
                {
                    setCommitNeeded(editor, gauge, true);
                    commit(editor, gauge, true);
                }
            }
        });

        // Starts lowered so the listener treats the first changes as user edits.
        gauge.putClientProperty("settingValue", Boolean.FALSE);
        
        return gauge;
    }
    
    protected final boolean setValue(ValueEditorVP editor, Component component, 
                                     String value) 
    {
        SimpleGauge gauge = (SimpleGauge) component;        
        boolean ok;
        
        // Raised for the duration of the update so the change listener does not commit a value
        // that came from the document.
        gauge.putClientProperty("settingValue", Boolean.TRUE);
                
        // A parseable number returns true. Unparseable text (NumberFormatException is an
        // IllegalArgumentException) or a value the gauge rejects returns false.
        if (value != null) {
            ok = false;

            try {
                gauge.setValue(Double.parseDouble(value.trim()));
                ok = true;
            } catch (IllegalArgumentException e) {
            }
        } else {
            // A null value resets the gauge to its minimum, yet the method still reports false.
            ok = false;
            
            try {
                gauge.setValue(gauge.getMinValue());
            } catch (IllegalArgumentException e) {
            }
        }
        
        gauge.putClientProperty("settingValue", Boolean.FALSE);
        
        return ok;
    }
    
    /**
     * Uses the Double.toString form, so 0.5 becomes "0.5" and an integral 3 becomes "3.0".
     */
    protected final String getValue(ValueEditorVP editor, Component component) {
        SimpleGauge gauge = (SimpleGauge) component;
        
        return Double.toString(gauge.getValue());
    }
    
    /**
     * Opacity requests are ignored and the gauge keeps its own opacity.
     */
    protected final void setOpaque(ValueEditorVP editor, Component component,
                                   boolean opaque)
    {
    }
    
    public int getFirstBaseLine(ComponentImageBox box) {
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }
    
    /**
     * The last baseline is the same as the first.
     */
    public int getLastBaseLine(ComponentImageBox box) {
        return getFirstBaseLine(box);
    }

    /**
     * Set only by getTemplate. The gauges returned by doCreateComponent are separate instances.
     */
    private SimpleGauge template;

    public double minValue;
    public double maxValue;
    public double stepValue;
    public double lowValue; 
    public double highValue;
    public double optimumValue;

    public boolean hasThumb;
    
    public Color lowColor; // Can be null.
    public Color highColor; // Can be null.
    public Color optimumColor; // Can be null.
    
    public int gaugeWidth;
    public int gaugeHeight;
}
