/*
 * Draws a remark stored in a processing instruction as a small speech bubble that shows the
 * editor's initials in the editor's color. The constructor parses the instruction text through
 * RemarkInfo, and layout computes the bubble and beak geometry into fields that paint then reads,
 * so layout must run before paint. A single left click selects the remark node, a double click
 * runs the "remark" command, and the tool tip shows the author, date and remark text as HTML.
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

final class RemarkIndicatorTVP
    extends Gadget
    implements Styleable, TextNodeViewPart
{
    private Style style;
    private TextNodeView view;

    private String editor; // "Firstname Lastname"
    private Date date;
    private String text;

    private String editorInitials; // First 2 characters of editor
    private Color editorColor;

    private int rectX, rectY, rectW, rectH;

    private int[] beakX = new int[3];
    private int[] beakY = new int[3];

    // -------------------------------------------------------------------------
    // <init>
    // -------------------------------------------------------------------------

    public RemarkIndicatorTVP(Style style, TextNodeView view)
    {
	this.style = style;
	this.view = view;

	ProcessingInstruction pi = (ProcessingInstruction)
	    view.getTextNode();
	RemarkInfo remarkInfo = RemarkInfo.fromString(pi.getText());

	// When the text does not parse, editor, date and text stay null, so the bubble shows "??" in
	// light gray and getToolTip returns null.
	if (remarkInfo != null) {
	    editor = remarkInfo.editor;
	    date = remarkInfo.date;
	    text = remarkInfo.text;
	}

	editorInitials = RemarkInfo.getEditorInitials(editor);
	editorColor = RemarkInfo.getEditorColor(editor);
    }

    // -------------------------------------------------------------------------
    // NodeViewPart, TextNodeViewPart interfaces
    // -------------------------------------------------------------------------

    @Override
    public NodeView getView()
    {
	return view;
    }

    @Override
    public TextNodeView getTextNodeView()
    {
	return view;
    }

    @Override
    public boolean hasDynamicVerticalMargins()
    {
	return false;
    }

    @Override
    public int getMarginTop()
    {
	return style.marginTop;
    }

    @Override
    public int getMarginBottom()
    {
	return style.marginBottom;
    }

    // -------------------------------------------------------------------------
    // Styleable interface
    // -------------------------------------------------------------------------

    @Override
    public void setStyle(Style style)
    {
	this.style = style;
    }

    @Override
    public Style getStyle()
    {
	return style;
    }

    // -------------------------------------------------------------------------
    // Gadget interface
    // -------------------------------------------------------------------------

    @Override
    public void layout(int availableWidth, int availableHeight, boolean refresh)
    {
	final int MIN_PADDING = 4;

	FontMetrics fontMetrics = getFontMetrics(style.fontSpec.font);
	int textHeight = 
	    fontMetrics.getAscent() +
	    fontMetrics.getDescent();
	// Padding is half the text height but at least 4. For example, ascent 12 and descent 4 give a
	// height of 16 and padding of 8, and initials 14 pixels wide then give a 30 by 32 bubble.
	int padding = textHeight/2;
	if (padding < MIN_PADDING) {
	    padding = MIN_PADDING;
	}

	rectX = 0;
	rectY = 0;
	rectW = fontMetrics.stringWidth(editorInitials) + 2*padding;
	rectH = textHeight + 2*padding;

	// Continuing that example, the beak is 10 by 10: its top edge runs from x 10 to x 20 on the
	// bubble's last row, y 31, and its tip sits at (13, 41), leaning left.
	int beakW = rectW/3;
	int beakH = rectH/3;

	beakX[0] = rectX + beakW;
	beakY[0] = rectY + rectH - 1;
	beakX[1] = rectX + rectW - beakW;
	beakY[1] = beakY[0];
	beakX[2] = beakX[0] + beakW/3;
	beakY[2] = beakY[0] + beakH;

	width = rectW;
	// The reported height adds the beak below the bubble, giving 32 + 10 = 42 in the example.
	height = rectH + beakH;
    }

    @Override
    public void paint(Graphics graphics)
    {
	// Works on a copy of the Graphics, disposed at the end, so the font, color and hints set here
	// do not carry over to the caller.
	Graphics2D g = (Graphics2D) graphics.create();
	g.setRenderingHint(
	    RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
	g.setFont(style.fontSpec.font);

	FontMetrics fontMetrics = g.getFontMetrics();
	int ascent = fontMetrics.getAscent();
	int descent = fontMetrics.getDescent();

	final int MIN_PADDING = 4;
	// This must match the padding computed in layout, because it sets the corner arc and the text
	// position inside the rectangle that layout sized.
	int padding = (ascent + descent)/2;
	if (padding < MIN_PADDING) {
	    padding = MIN_PADDING;
	}

	g.setColor(editorColor);
	g.fillRoundRect(rectX, rectY, rectW, rectH, 2*padding, 2*padding);
	g.fillPolygon(beakX, beakY, 3);

	g.setColor(editorColor.darker());
	// The outline is drawn one pixel smaller in each dimension because drawRoundRect covers width
	// + 1 by height + 1 pixels.
	g.drawRoundRect(rectX, rectY, rectW-1, rectH-1, 2*padding, 2*padding);
	g.drawPolygon(beakX, beakY, 3);

	g.setColor(editorColor);
	// Redraws the beak's top edge in the fill color, except its two end pixels, so no dark border
	// separates the beak from the bubble.
	g.drawLine(beakX[0]+1, beakY[0], beakX[1]-1, beakY[1]);

	g.setColor(Color.black);
	// The baseline sits padding + ascent from the top, which places the initials inside the padded
	// rectangle.
	g.drawString(editorInitials, padding, padding + ascent);
	g.dispose();
    }

    // -----------------------------------------------------------------------

    @Override
    public boolean grabsMouseButton(MouseEvent e)
    {
	// Only a plain left button qualifies, because any extra modifier such as Shift makes the
	// modifiers differ from BUTTON1_MASK.
	return e.getModifiers() == InputEvent.BUTTON1_MASK;
    }

    @Override
    public void handleMouseEvent(MouseEvent e)
    {
	if (e.getID() == MouseEvent.MOUSE_CLICKED) {
	    DocumentView docView = (DocumentView) getRoot();

	    // Click counts other than 1 and 2 are ignored.
	    switch (e.getClickCount()) {
	    case 1 :
		docView.selectNode(view.getTextNode());
		break;

	    case 2 :
		// Pop dialog box which allows user to modify the text of the
		// remark.
		docView.executeCommand("remark", null, -1, -1);
		break;
	    }
	}
    }

    @Override
    public String getToolTip(int viewX, int viewY)
    {
	if (editor == null) {
	    return null;
	}

	StringBuilder buffer = new StringBuilder();
	buffer.append("<html>");

	// Unlike the GMT form stored in the remark, the date here uses the default locale's short date
	// and time style.
	DateFormat dateFormat = DateFormat.getDateTimeInstance(
	    DateFormat.SHORT, DateFormat.SHORT);
	buffer.append("<b>");
	// The heading and every line of text are XML-escaped, so a character like < in a remark shows
	// as text instead of becoming HTML markup.
	XMLText.escapeXML(
	    Msg.msg("remarkBy", dateFormat.format(date), editor),
	    buffer);
	buffer.append("</b><br>\n");

	final int MAX_LENGTH = 200;
	String s = text;
	// Long text is cut to 199 characters plus an ellipsis, 200 characters in all.
	if (text.length() > MAX_LENGTH) {
	    s = text.substring(0, MAX_LENGTH-1) + '\u2026'; // U+2026 Ellipsis
	}

	String[] lines = StringUtil.split(s, '\n');

	for (int i = 0; i < lines.length; ++i) {
	    s = lines[i].trim();
	    if (s.length() == 0) {
		continue;
	    }

	    // Blank lines are skipped, and each later non-blank line is preceded by two breaks, so
	    // paragraphs appear with an empty line between them.
	    if (i > 0) {
		buffer.append("<br>\n<br>\n");
	    }

	    wrapLine(s, buffer);
	}

	return buffer.toString();
    }

    private static void wrapLine(String line, StringBuilder buffer)
    {
	final int MAX_COLUMNS = 60;

	// Lines over 60 characters are word-wrapped at 60 columns, and the pieces are joined with
	// single breaks.
	if (line.length() > MAX_COLUMNS) {
	    String[] wrappedLines = StringUtil.wordWrap(line, MAX_COLUMNS);
	    for (int i = 0; i < wrappedLines.length; ++i) {
		if (i > 0) {
		    buffer.append("<br>\n");
		}

		XMLText.escapeXML(wrappedLines[i], buffer);
	    }
	} else {
	    XMLText.escapeXML(line, buffer);
	}
    }
}
