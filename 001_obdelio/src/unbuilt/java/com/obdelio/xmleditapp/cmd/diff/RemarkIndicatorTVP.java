/*
 * Draws a remark kept in a processing instruction as a small speech bubble. The bubble is a
 * rounded rectangle in a colour chosen from the editor's name, with the editor's initials inside
 * and a triangular beak below. The constructor parses the instruction's text once with RemarkInfo.
 * layout fills the rectangle, beak and size fields, and paint draws only from them, so layout must
 * run before paint. Clicks select the node or run the remark command, and the tool tip shows the
 * editor, the date and the wrapped text as HTML.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

final class RemarkIndicatorTVP extends Gadget
    implements Styleable, TextNodeViewPart
{
    private Style style;

    private TextNodeView view;

    private String editor;
    private Date date;
    private String text;
    
    private String editorInitials;
    private Color editorColor;

    private int rectX, rectY;
    private int rectW, rectH;

    // Triangle drawn below the rounded rectangle.
    private int[] beakX = new int[3]; 
    private int[] beakY = new int[3];

    private static final int MIN_PADDING = 4; // in pixels.

    // ----------------------------------------------------------------------
    // Implementation of TextNodeViewPart
    // ----------------------------------------------------------------------

    public RemarkIndicatorTVP(Style style, TextNodeView view)
    {
	super();

	this.style = style;
	this.view = view;

	// The node is cast to a processing instruction, so this part serves only such nodes. When the
	// text does not parse, editor, date and text stay null, which gives initials "??", light gray
	// and no tool tip.
	ProcessingInstruction pi = (ProcessingInstruction) view.getTextNode();

	RemarkInfo remarkInfo = RemarkInfo.fromString(pi.getText());
	if (remarkInfo != null) {
	    this.editor = remarkInfo.editor;
	    this.date = remarkInfo.date;
	    this.text = remarkInfo.text;
	}

	this.editorInitials = RemarkInfo.getEditorInitials(editor);
	this.editorColor = RemarkInfo.getEditorColor(editor);
    }
    
    public NodeView getView()
    {
	return view;
    }

    public TextNodeView getTextNodeView()
    {
	return view;
    }

    public void setStyle(Style style)
    {
	this.style = style;
    }

    public Style getStyle()
    {
	return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
	return false;
    }

    // -----------------------------------------------------------------------

    public int getMarginTop()
    {
	return style.marginTop;
    }

    public int getMarginBottom()
    {
	return style.marginBottom;
    }

    /**
     * Worked example: ascent 12 and descent 4 give a height of 16 and padding 8. Initials 14
     * pixels wide then give a 30 by 32 rectangle with beakXOff 10 and beakH 10. The beak points
     * are (10,31), (20,31) and (13,41), and the part is 30 wide and 42 high. Coordinates are
     * local, anchored at 0,0.
     */
    public void layout(int x, int y, boolean force)
    {
	FontMetrics metrics = getFontMetrics(style.fontSpec.font);

	int fontHeight = metrics.getAscent() + metrics.getDescent();
	int fontPadding = fontHeight/2;
	if (fontPadding < MIN_PADDING)
	    fontPadding = MIN_PADDING;

	rectX = 0; 
	rectY = 0;
	rectW = metrics.stringWidth(editorInitials) + 2*fontPadding;
	rectH = fontHeight + 2*fontPadding;

	int beakXOff = rectW/3;
	int beakH = rectH/3;
	
	beakX[0] = rectX + beakXOff;
	beakY[0] = rectY + rectH - 1;
	beakX[1] = rectX + rectW - beakXOff;
	beakY[1] = beakY[0];
	beakX[2] = beakX[0] + beakXOff/3;
	beakY[2] = beakY[0] + beakH;

	this.width = rectW;
	this.height = rectH + beakH;
    }

    public void paint(Graphics g)
    {
	Graphics2D g2 = (Graphics2D) g.create();

	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setFont(style.fontSpec.font);
	FontMetrics metrics = g2.getFontMetrics();

	int fontAscent = metrics.getAscent();	
	int fontHeight = fontAscent + metrics.getDescent();
	// Padding must be computed exactly as in layout, since it sets both the corner arcs and the
	// text origin inside the rectangle laid out there.
	int fontPadding = fontHeight/2;
	if (fontPadding < MIN_PADDING)
	    fontPadding = MIN_PADDING;

	g2.setColor(editorColor);
	g2.fillRoundRect(rectX, rectY, rectW, rectH,
			 2*fontPadding, 2*fontPadding);
	g2.fillPolygon(beakX, beakY, 3);

	g2.setColor(editorColor.darker());
	g2.drawRoundRect(rectX, rectY, rectW-1, rectH-1,
			 2*fontPadding, 2*fontPadding);
	g2.drawPolygon(beakX, beakY, 3);

	// Redrawing the beak's top edge in the fill colour, one pixel in from each end, erases the
	// outline between rectangle and beak so they read as one shape. It must come after both
	// outlines.
	g2.setColor(editorColor);
	g2.drawLine(beakX[0]+1, beakY[0], beakX[1]-1, beakY[1]);

	g2.setColor(Color.black);
	g2.drawString(editorInitials, fontPadding, fontPadding+fontAscent);
 
	g2.dispose();
    }

    // -----------------------------------------------------------------------

    public boolean grabsMouseButton(MouseEvent event)
    {
	// Only the first button with no other modifier, such as Shift or Ctrl, is grabbed.
	return event.getModifiers() == InputEvent.BUTTON1_MASK;
    }

    public void handleMouseEvent(MouseEvent event)
    {
	if (event.getID() != MouseEvent.MOUSE_CLICKED)
	    return;

	DocumentView root = (DocumentView) getRoot();

	// A double click delivers a click with count 1 before the one with count 2, so the node is
	// selected before the remark command runs.
	switch (event.getClickCount()) {
	case 1:
	    root.selectNode(view.getTextNode());
	    break;
	case 2:
	    root.executeCommand("remark", null, -1, -1);
	    break;
	}
    }

    // -----------------------------------------------------------------------

    public String getToolTip(int x, int y)
    {
	if (editor == null)
	    return null;

	StringBuilder toolTip = new StringBuilder();
	toolTip.append("<html>");
    
	DateFormat formatter =
	    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	toolTip.append("<b>");
	XMLText.escapeXML(Msg.msg("remarkBy", formatter.format(date), editor),
			  toolTip);
	toolTip.append("</b><br>\n");

	// Text over 200 characters is cut to its first 199 plus an ellipsis. Each line becomes a
	// paragraph: blank lines are dropped, and paragraphs after the first are preceded by an empty
	// line.
	String theText = text;
	if (text.length() > 200)
	    theText = text.substring(0, 199) + '\u2026';

	String[] paras = StringUtil.split(theText, '\n');
	for (int i = 0; i < paras.length; ++i) {
	    String line = paras[i].trim();
	    if (line.length() == 0)
		continue;

	    if (i > 0)
		toolTip.append("<br>\n<br>\n");

	    wrapLine(line, toolTip);
	}

	return toolTip.toString();
    }

    /**
     * Lines over 60 characters are word-wrapped to 60 and joined with HTML breaks, and every piece
     * is XML-escaped as it is appended.
     */
    private static void wrapLine(String line, StringBuilder toolTip)
    {
	if (line.length() > 60) {
	    String[] lines = StringUtil.wordWrap(line, 60);
	    for (int i = 0; i < lines.length; ++i) {
		if (i > 0)
		    toolTip.append("<br>\n");
		XMLText.escapeXML(lines[i], toolTip);
	    }
	} else
	    XMLText.escapeXML(line, toolTip);
    }
}
