/*
 * A Swing component that draws a horizontal bar whose filled length shows a value within a range,
 * either as a colored meter or, with a thumb, as a slider. Setters check and store the range,
 * step, zones, optimum and colors; each change to the stored value goes through setValue, which
 * snaps it to the step, repaints and notifies listeners. paintComponent derives the inner bar from
 * the insets, narrows it when a thumb is shown, and picks the fill color from the zones. A mouse
 * press near the thumb starts a drag; dragging only repaints, and releasing commits through
 * setValue. The arrow keys move the value by the step, or by a tenth of the range when no step is
 * set.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ArrayUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A widget which can be used to represent a <i>gauge</i> or, when it has a
 * draggable thumb, a slider.<p>
 *
 * The look of the widget depends on how the methods of the widget are
 * invoked.<p>
 *
 */

public class SimpleGauge extends JComponent
    implements MouseListener, MouseMotionListener
{
    protected double value;    //min <= value <= max.
    protected double minValue; //minValue < maxValue.
    protected double maxValue;

    //Not NaN iff step is set.
    protected double stepValue; //stepValue <= (maxValue - minValue).

    //low, high, optimum: NaN iff not set.
    //min <= low < high <= max. min <= optimum <= max.
    protected double lowValue;
    protected double highValue;
    protected double optimumValue;

    /**
     * Whether the value is represented by a draggable thumb or not (using
     * colors).
     */
    protected boolean hasThumb;

    //Only meaningful if hasThumb == false.
    protected Color lowColor;
    protected Color highColor;
    protected Color optimumColor;

    /**
     * See {@link #addChangeListener(ChangeListener)}.
     */
    protected ChangeListener[] changeListeners;

    /**
     * See {@link #fireStateChanged()}.
     */
    protected ChangeEvent changeEvent;

    /**
     * A dragging of the thumb is in progress.
     */
    protected boolean dragging;

    /**
     * Cursor of this widget.
     */
    protected static Cursor moveThumbCursor;

    /**
     * Depends of screen resolution. Multiple of 2.
     */
    protected static int THUMB_EXTRA_HEIGHT;

    /**
     * Depends of screen resolution. Multiple of 2.
     */
    protected static int THUMB_WIDTH;

    /**
     * Used with gradientColors: the gradient is dark at the top, bright one third of the way down,
     * and dark again at the bottom. gradientColors is per instance and is overwritten on every
     * gradient paint.
     */
    protected static final float[] gradientFractions = { 0, 0.333F, 1};
    protected Color[] gradientColors = new Color[3];

    protected Insets insets = new Insets(0, 0, 0, 0);

    /**
     * US symbols keep the decimal separator a period whatever the default locale. Values show up
     * to six fraction digits and no trailing zeros, so 2.0 shows as "2" and 1/3 as "0.333333".
     */
    private static DecimalFormat TOOLTIP_FORMAT =
        new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
    static {
        TOOLTIP_FORMAT.setGroupingUsed(false);
        TOOLTIP_FORMAT.setDecimalSeparatorAlwaysShown(false);
        TOOLTIP_FORMAT.setMinimumFractionDigits(0);
    }

    protected static final Color DEFAULT_LOW_COLOR =
        new Color(0x40, 0x80, 0xff);

    protected static final Color DEFAULT_OPTIMUM_COLOR = Color.green;

    protected static final Color DEFAULT_HIGH_COLOR = Color.red;

    public SimpleGauge() {
	// Only the first instance sets up the shared cursor and thumb sizes; later instances reuse
	// them. Each size is rounded down to an even number, e.g. 5 becomes 4, so halving it to center
	// the thumb is exact.
	if (moveThumbCursor == null) {
	    moveThumbCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	    THUMB_EXTRA_HEIGHT = AWTUtil.px(4);
	    THUMB_EXTRA_HEIGHT = (THUMB_EXTRA_HEIGHT/2)*2;

	    THUMB_WIDTH = AWTUtil.px(10);
            THUMB_WIDTH = (THUMB_WIDTH/2)*2;
	}

	// An empty array lets fireStateChanged loop without a null check, and one ChangeEvent is
	// reused for every notification.
	changeListeners = new ChangeListener[0];
	changeEvent = new ChangeEvent(this);

	// These bindings go into the WHEN_FOCUSED input map, so the arrows act only while the gauge
	// has focus; mousePressed requests focus for this reason.
	InputMap inputMap = getInputMap();
	ActionMap actionMap = getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                     "increment");
        actionMap.put("increment", new IncrementAction());

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                     "decrement");
        actionMap.put("decrement", new DecrementAction());

	addMouseListener(this);
	addMouseMotionListener(this);

	// The default state is the range [0, 1] with value 0, no step, zones or optimum, and meter
	// mode without a thumb.
	minValue = 0;
	value = minValue;
	maxValue = 1;

	stepValue = Double.NaN;

	optimumValue = Double.NaN;
	highValue = Double.NaN;
	lowValue = Double.NaN;

	hasThumb = false;
	lowColor = DEFAULT_LOW_COLOR;
	highColor = DEFAULT_HIGH_COLOR;
	optimumColor = DEFAULT_OPTIMUM_COLOR;

	//For convenience.
	//
	setForeground(MultiLineJLabel.getLabelForeground());
	setBackground(MultiLineJLabel.getLabelBackground());

	// A non-null tooltip registers the component with the ToolTipManager, so the
	// getToolTipText(MouseEvent) override is called.
	setToolTipText("");
	setCursor(moveThumbCursor);
    }

    private static Dimension MIN_SIZE;

    /**
     * Created lazily and shared, so each call returns the same Dimension object.
     */
    public static Dimension getMinSize() {
	if (MIN_SIZE == null)
	    MIN_SIZE = DialogUtil.pxDimension(60, 10);

	return MIN_SIZE;
    }

    private static Dimension DEFAULT_SIZE;

    public static Dimension getDefaultSize() {
	if (DEFAULT_SIZE == null) {
	    DEFAULT_SIZE = DialogUtil.pxDimension(90, 15);
	}

	return DEFAULT_SIZE;
    }

    /**
     * Reporting non-opaque makes Swing paint what lies behind, which shows through around the bar
     * and the thumb.
     */
    public /*override*/ boolean isOpaque() {
	return false;
    }

    public void addChangeListener(ChangeListener listener) {
        // A listener that is already registered is not added again, so it is notified once per
        // change.
        if (ArrayUtil.find(changeListeners, listener) < 0) {
            changeListeners =
                ArrayUtil.append(changeListeners, listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeChangeListener(ChangeListener listener) {
        int index = ArrayUtil.find(changeListeners, listener);
        if (index >= 0) {
            changeListeners =
                ArrayUtil.removeAt(changeListeners, index);
        }
    }

    public ChangeListener[] getChangeListeners() {
	return changeListeners;
    }

    protected void fireStateChanged() {
	// Listeners are notified from the last registered to the first.
	ChangeListener[] listeners = changeListeners;

	for (int i = listeners.length - 1; i >= 0; --i)
	    listeners[i].stateChanged(changeEvent);
    }

    //--------------------------------------------------------------------

    public void setRange(double min, double max)
	throws IllegalArgumentException
    {
	// The NaN checks are needed because any comparison with NaN is false, so min >= max alone
	// would let NaN through.
	if (Double.isNaN(min) || Double.isNaN(max) || min >= max) {
	    throw new IllegalArgumentException(
                "min == NaN || max == NaN || min >= max");
	}

	// After the range changes, setValue clamps an out-of-range value to the new bound and fires
	// the event. If the value already fits, no change event fires even though the range moved.
	if (min != this.minValue || max != this.maxValue) {
	    this.minValue = min;
	    this.maxValue = max;

	    repaint();

	    if (this.value < min)
		setValue(min); //Fires state changed
	    else if (this.value > max)
		setValue(max); //Fires state changed
	}
    }

    public double getMinValue() {
	return minValue;
    }

    public double getMaxValue() {
	return maxValue;
    }

    //--------------------------------------------------------------------

    public void setStepValue(double step)
	throws IllegalArgumentException
    {
	// NaN turns stepping off; any other step must be positive and no larger than the span.
	if (!Double.isNaN(step)) {
	    if (step <= 0 || step > (this.maxValue - this.minValue)) {
		throw new IllegalArgumentException(
		    "step <= 0 || step > (maxValue - minValue)");
	    }
	}

	// A new step snaps the current value again through setValue. Since NaN != NaN, setting NaN
	// over NaN still calls setValue, which finds no change and fires nothing.
	if (step != this.stepValue) {
	    this.stepValue = step;
	    setValue(this.value); //Fires state changed
	}
    }

    public double getStepValue() {
	return stepValue;
    }

    //--------------------------------------------------------------------

    public double setValue(double value)
	throws IllegalArgumentException
    {
	// Out-of-range input throws here instead of being clamped, so callers such as the key actions
	// clamp first.
	if (Double.isNaN(value) ||
	    value < this.minValue || value > this.maxValue)
	{
	    throw new IllegalArgumentException(
                "value == NaN || value < minValue || value > maxValue");
	}

	// Snap to the nearest multiple of the step counted from the minimum: with min 0 and step 0.25,
	// an input of 0.6 gives 2.4, rounds to 2 and becomes 0.5. The clamp is needed when the span is
	// not a multiple of the step: with max 1 and step 0.6, an input of 1 gives 1.67, rounds to 2,
	// becomes 1.2 and is cut back to 1.
	if (!Double.isNaN(this.stepValue)) {
	    value = Math.rint((value - this.minValue) / this.stepValue);
	    value = this.minValue + value*this.stepValue;

	    if (value < this.minValue)
		value = this.minValue;
	    else if (value > this.maxValue)
		value = this.maxValue;
	}

	// The snapped value is returned even when nothing changed, and mouseReleased relies on that.
	// Listeners hear only of real changes.
	if (value != this.value) {
	    this.value = value;
	    repaint();
	    fireStateChanged();
	}

	return value;
    }

    public double getValue() {
	return this.value;
    }

    //--------------------------------------------------------------------

    public void setZones(double low, double high)
	throws IllegalArgumentException
    {
	// NaN means a zone bound is unset, and either bound may be set alone.
	if (!Double.isNaN(low) &&
	    (low < this.minValue || low > this.maxValue))
	{
	    throw new IllegalArgumentException(
                "low < minValue || low > maxValue");
	}

	if (!Double.isNaN(high) &&
	    (high < this.minValue || high > this.maxValue))
	{
	    throw new IllegalArgumentException(
                "high < minValue || high > maxValue");
	}

	if (!Double.isNaN(low) && !Double.isNaN(high)) {
	    if (low >= high) {
		throw new IllegalArgumentException("low >= high");
	    }
	}

	// Zones do not change the value, so only a repaint follows and no listener is told.
	if (low != this.lowValue || high != this.highValue) {
	    this.lowValue = low;
	    this.highValue = high;

	    //No value change.

	    repaint();
	}
    }

    public double getLowValue() {
	return lowValue;
    }

    public double getHighValue() {
	return highValue;
    }

    public void setOptimumValue(double optimum)
	throws IllegalArgumentException
    {
	if (!Double.isNaN(optimum) &&
	    (optimum < this.minValue || optimum > this.maxValue))
	{
	    throw new IllegalArgumentException(
                "optimum < minValue || optimum > maxValue");
	}

	if (optimum != this.optimumValue) {
	    this.optimumValue = optimum;

	    //No value change.

	    repaint();
	}
    }

    public double getOptimumValue() {
	return optimumValue;
    }

    //--------------------------------------------------------------------

    public void setThumb(boolean flag) {
	if (flag != this.hasThumb) {
	    this.hasThumb = flag;
	    repaint();
	}
    }

    public boolean hasThumb() {
	return hasThumb;
    }

    //--------------------------------------------------------------------

    public void setLowColor(Color color) {
	// null restores the default color. The check compares identity, so an equal but distinct Color
	// still triggers a repaint.
	if (color == null)
	    color = DEFAULT_LOW_COLOR;

	if (color != this.lowColor) {
	    this.lowColor = color;
	    repaint();
	}
    }

    public Color getLowColor() {
	return lowColor;
    }

    public void setHighColor(Color color) {
	if (color == null)
	    color = DEFAULT_HIGH_COLOR;

	if (color != this.highColor) {
	    this.highColor = color;
	    repaint();
	}
    }

    public Color getHighColor() {
	return highColor;
    }

    public void setOptimumColor(Color color) {
	if (color == null)
	    color = DEFAULT_OPTIMUM_COLOR;

	if (color != this.optimumColor) {
	    this.optimumColor = color;
	    repaint();
	}
    }

    public Color getOptimumColor() {
	return optimumColor;
    }

    //--------------------------------------------------------------------

    public /*override*/ String getToolTipText(MouseEvent ev) {
	// The tooltip ignores the mouse position and always shows the current value.
	return TOOLTIP_FORMAT.format(this.value);
    }

    public /*override*/ Dimension getMinimumSize() {
	// A size set explicitly wins; otherwise the shared static minimum is used.
	return (isMinimumSizeSet()) ?
	    super.getMinimumSize() : getMinSize();
    }

    public /*override*/ Dimension getPreferredSize() {
	return (isPreferredSizeSet()) ?
	    super.getPreferredSize() : getDefaultSize();
    }

    //--------------------------------------------------------------------

    protected /*override*/ void paintComponent(Graphics g) {
	super.paintComponent(g);

	Insets insets = getInsets();

	int x = insets.left;
	int y = insets.top;

	int width = getWidth() - insets.left - insets.right;
	int height = getHeight() - insets.top - insets.bottom;

	//Assert.
	{
	    // The area is enlarged up to the minimum size even if the component is smaller, so the bar
	    // may be drawn past its bounds, but it stays wide enough to survive the thumb and border
	    // deductions.
	    Dimension min = getMinSize();
	    if (width < min.width)
		width = min.width;
	    if (height < min.height)
		height = min.height;
	}

	// Half a thumb width is taken from each side so the thumb, centered on either end of the
	// value, still fits inside the component.
	if (this.hasThumb) {
            //Leave room for the thumb around the bar.
	    x += THUMB_WIDTH/2;
	    y += THUMB_EXTRA_HEIGHT/2;

	    width -= THUMB_WIDTH;
            height -= THUMB_EXTRA_HEIGHT;
	}

	Color background = getBackground();
	Color fill = AWTUtil.changeBrightness(background, -0.15f);
	Color border = AWTUtil.toBorderColor(fill);

	paintBar(g, x, y, width, height, fill, border);

	//Paint value inside the bar.

	int vx = x + 1;
	int vy = y + 1;
	int vw = width - 2;
	int vh = height - 2;

	// The fill length is proportional: with vw 100, min 0, max 1 and value 0.25 it is 25 pixels.
	// The clamp guards against rounding and values outside the range.
	int w = (int) Math.rint(vw*(this.value - this.minValue) /
			        (this.maxValue - this.minValue));

	if (w < 0)
	    w = 0;
	else if (w > vw)
	    w = vw;

	// In slider mode the filled part is painted flat in the plain background color, set against
	// the darker track.
	if (this.hasThumb) {
	    paintValue(g, vx, vy, w, vh, background, true);

	    //Paint thumb.

	    Color hilite = AWTUtil.toHighlightColor(background);
	    Color lolite = AWTUtil.toShadowColor(background);

	    //The thumb is centered on the end of the value.
	    int thumbX = vx + w - THUMB_WIDTH/2;

            //The thumb extends above and below the bar.
            int thumbY = y - THUMB_EXTRA_HEIGHT/2;

	    paintThumb(g, thumbX, thumbY, THUMB_WIDTH,
		       height + THUMB_EXTRA_HEIGHT,
		       background, hilite, lolite, border);
	} else {
	    // Meter color: a value at or below low takes lowColor, unless the optimum also lies in the
	    // low zone, in which case it takes the optimum color; high works the same way; anything
	    // between takes the optimum color. For example, with low 0.3, high 0.7 and optimum 0.9, a
	    // value of 0.8 is optimum-colored, 0.2 is low-colored and 0.5 is optimum-colored.
	    Color c;

	    if (!Double.isNaN(this.lowValue) && this.value <= this.lowValue) {
		if (!Double.isNaN(this.optimumValue) &&
		    this.optimumValue <= this.lowValue)
		{
		    c = this.optimumColor;
		} else {
		    c = this.lowColor;
		}
	    } else if (!Double.isNaN(this.highValue) &&
                       this.value >= this.highValue)
	    {
		if (!Double.isNaN(this.optimumValue) &&
		    this.optimumValue >= this.highValue)
		{
		    c = this.optimumColor;
		} else {
		    c = this.highColor;
		}
	    } else {
		c = this.optimumColor;
	    }

	    paintValue(g, vx, vy, w, vh, c, false);
	}
    }

    protected void paintBar(Graphics g,
			    int x, int y, int width, int height,
			    Color fill, Color border)
    {
	g.setColor(fill);
	g.fillRect(x, y, width, height);

	g.setColor(border);
	// drawRect with width - 1 and height - 1 outlines exactly the filled width × height pixels.
	g.drawRect(x, y, width - 1, height - 1);
    }

    protected void paintValue(Graphics g,
			      int x, int y, int width, int height,
			      Color color, boolean flat)
    {
	if (flat) {
	    g.setColor(color);
	    g.fillRect(x, y, width, height);
	} else {
	    Graphics2D g2 = (Graphics2D) g;

	    // The previous Paint is restored so later painting on the shared Graphics is not left with
	    // the gradient.
	    Paint oldPaint = g2.getPaint();

	    gradientColors[0] = color.darker();
	    gradientColors[1] = color.brighter();
	    gradientColors[2] = gradientColors[0];

	    Paint paint = new LinearGradientPaint(x, y, x, y + height - 1,
		gradientFractions, gradientColors);

	    g2.setPaint(paint);

	    g2.fillRect(x, y, width, height);

	    g2.setPaint(oldPaint);
	}
    }

    protected void paintThumb(Graphics g,
	int x, int y, int width, int height,
	Color background, Color hilite, Color lolite, Color border)
    {
	// The border is drawn as four lines that stop short of the corners, leaving them open so the
	// thumb looks rounded. Highlight lines run along the top and left, and single shadow pixels
	// sit at the four inner corners.
	g.setColor(background);
	g.fillRect(x + 1, y + 1, width - 2, height - 2);

	final int x2 = x + width - 1;
	final int y2 = y + height - 1;

	g.setColor(border);
	g.drawLine(x + 1,  y,      x2 - 1, y);
	g.drawLine(x,      y + 1,  x,      y2 - 1);
	g.drawLine(x2,     y + 1,  x2,     y2 - 1);
	g.drawLine(x + 1,  y2,     x2 - 1, y2);

	//Hilite.

	g.setColor(hilite);
	g.drawLine(x + 2,  y + 1,  x2 - 2, y + 1);
	g.drawLine(x + 1,  y + 2,  x + 1,  y2 - 2);

	//Lolite.

	g.setColor(lolite);
	g.drawLine(x + 1,  y + 1,  x + 1,  y + 1);
	g.drawLine(x + 1,  y2 - 1, x + 1,  y2 - 1);
	g.drawLine(x2 - 1, y + 1,  x2 - 1, y + 1);
	g.drawLine(x2 - 1, y2 - 1, x2 - 1, y2 - 1);
    }

    //--------------------------------------------------------------------

    private class IncrementAction extends AbstractAction {

	/**
	 * The result is clamped to max before calling setValue, which would throw on it; setValue then
	 * snaps to the step.
	 */
	public /*override*/ void actionPerformed(ActionEvent ev) {
            double value = SimpleGauge.this.getValue();
            double max = getMaxValue();

            double newValue = value + getIncrement();

            if (newValue > max)
                newValue = max;

            if (newValue != value)
                setValue(newValue);
	}
    }

    /**
     * Returns the current increment/decrement value.
     */
    private double getIncrement() {
	// With no step, one key press moves a tenth of the range, e.g. 0.1 for [0, 1].
	double step = getStepValue();
	if (Double.isNaN(step))
	    step = (getMaxValue() - getMinValue())/10d;
	return step;
    }

    private class DecrementAction extends AbstractAction {

	public /*override*/ void actionPerformed(ActionEvent ev) {
            double value = SimpleGauge.this.getValue();
            double min = getMinValue();

            double newValue = value - getIncrement();

            if (newValue < min)
                newValue = min;

            if (newValue != value)
                setValue(newValue);
	}
    }

    //--------------------------------------------------------------------

    public void mousePressed(MouseEvent ev) {
	// Focus is taken so the arrow key bindings work after a click.
	requestFocus();

	int mouseX = ev.getX();
	int thumbX = valueToMouseX(this.value);

	int dx = THUMB_WIDTH/2;

	// A drag starts only within half a thumb width of the value position; a press elsewhere never
	// moves the value, and it clears a stale drag flag with a repaint.
	if (mouseX >= (thumbX - dx) && mouseX <= (thumbX + dx)) {
	    this.dragging = true;
	} else if (this.dragging) {
	    this.dragging = false;
	    repaint();
	}
    }

    public void mouseClicked(MouseEvent ev) {
    }

    public void mouseEntered(MouseEvent ev) {
    }

    public void mouseExited(MouseEvent ev) {
    }

    public void mouseReleased(MouseEvent ev) {
	// Releasing commits the drag: setValue snaps to the step and fires once. When the result
	// equals the old value, setValue did not repaint, so the temporary drag position drawn by
	// mouseDragged is erased here.
	if (this.dragging) {
	    this.dragging = false;

	    double dragValue = mouseXToValue(ev.getX());

	    double oldValue = this.value;

	    if (setValue(dragValue) == oldValue)
		repaint();
	}
    }

    //--------------------------------------------------------------------

    /**
     * Returns the x coordinate of the end of the specified value inside
     * the bar.
     */
    private int valueToMouseX(double value) {
	// Fills the reused insets field and repeats the geometry of paintComponent, so hit tests match
	// what is drawn.
	getInsets(this.insets);

        int x0 = this.insets.left;

        int w0 = getWidth() - this.insets.left - this.insets.right;

	//Assert.
	{
	    Dimension min = getMinSize();
	    if (w0 < min.width)
		w0 = min.width;
	}

	if (this.hasThumb) {
	    x0 += THUMB_WIDTH/2;
	    w0 -= THUMB_WIDTH;
	}

	int x = x0 + 1;

	int w = w0 - 2;

	int deltaX = (int) Math.rint(w*(value - this.minValue) /
				     (this.maxValue - this.minValue));

	if (deltaX < 0)
	    deltaX = 0;
	else if (deltaX > w)
	    deltaX = w;

	return x + deltaX;
    }

    public void mouseMoved(MouseEvent ev) {
    }

    public void mouseDragged(MouseEvent ev) {
	// The value is swapped in only for a synchronous paint and restored in finally, so the stored
	// value and listeners are untouched until release, even if painting throws.
	if (this.dragging) {
	    //Do not fire state changed during dragging.

	    double dragValue = mouseXToValue(ev.getX());

	    //Repaint immediately.

	    double oldValue = this.value;

	    this.value = dragValue;

	    try {
		paintImmediately(0, 0, getWidth(), getHeight());
	    } finally {
		this.value = oldValue;
	    }
	}
    }

    /**
     * Stays within [minValue, maxValue] bounds.
     */
    private double mouseXToValue(int mouseX) {
	// The inverse of valueToMouseX, using the same geometry. For example, with x 6, w 98 and range
	// [0, 1], mouseX 55 maps to 49/98 = 0.5. The arithmetic is floating point because the span is
	// a double. No step snapping happens here, so the drag preview is unsnapped until setValue
	// runs on release.
	getInsets(this.insets);

        int x0 = this.insets.left;

        int w0 = getWidth() - this.insets.left - this.insets.right;

	//Assert.
	{
	    Dimension min = getMinSize();
	    if (w0 < min.width)
		w0 = min.width;
	}

	if (this.hasThumb) {
	    x0 += THUMB_WIDTH/2;
	    w0 -= THUMB_WIDTH;
	}

	int x = x0 + 1;

	int w = w0 - 2;

	double value = this.minValue +
	    (this.maxValue - this.minValue)*(mouseX - x)/w;

	if (value < this.minValue)
	    return this.minValue;
	else if (value > this.maxValue)
	    return this.maxValue;
	else
	    return value;
    }
}
