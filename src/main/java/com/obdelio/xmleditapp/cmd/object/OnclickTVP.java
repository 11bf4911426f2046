/*
 * Draws an onclick processing instruction as one media icon picked from the start of its data, and
 * turns left clicks on it into selection or a command. The first constructor call loads seven
 * icons into a static array shared by every instance; each instance then picks one icon and takes
 * its size as the gadget's width and height. paint draws that icon at the origin, and layout does
 * nothing because the size is fixed at construction. A single left click selects the node through
 * the root DocumentView, a double click runs the setOnclick command, and the tooltip shows the
 * instruction's source text.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ImageResource;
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

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

final class OnclickTVP extends Gadget implements Styleable, TextNodeViewPart
{
    public OnclickTVP(Style style, TextNodeView textNodeView)
    {
        this.style = style;
        this.view = textNodeView;

        // Loaded lazily by the first instance and reused by all later ones.
        if (actionIcons == null) {
            // Load image icons which will be used by all OnclickTVP's.

            String[] iconNames = {
                "media_play.png",
                "media_pause.png",
                "media_resume.png",
                "media_mute.png",
                "media_unmute.png",
                "media_show.png",
                "media_hide.png"
            };

            // Array order is what the prefix tests below rely on: 0 play, 1 pause, 2 resume, 3
            // mute, 4 unmute, 5 show, 6 hide.
            actionIcons = new Image[iconNames.length];
            for (int i = 0; i < iconNames.length; ++i) {
                actionIcons[i] = ImageResource.get(OnclickTVP.class, iconNames[i]);
            }
        }

        // Let's use the first token only.
        String data = ((ProcessingInstruction) view.getTextNode()).getText().
            trim();

        // Only the first action decides the icon, so "mute() play()" shows the mute icon. Testing
        // "mute(" before "unmute(" does no harm, since "unmute()" does not start with "mute(".
        // Anything unmatched, including empty data or "play()", ends in the play icon.
        if (data.startsWith("pause(")) {
            icon = actionIcons[1];
        } else {
            if (data.startsWith("resume(")) {
                icon = actionIcons[2];
            } else {
                if (data.startsWith("mute(")) {
                    icon = actionIcons[3];
                } else {
                    if (data.startsWith("unmute(")) {
                        icon = actionIcons[4];
                    } else {
                        if (data.startsWith("show(")) {
                            icon = actionIcons[5];
                        } else {
                            if (data.startsWith("hide(")) {
                                icon = actionIcons[6];
                            } else {
                                icon = actionIcons[0];
                            }
                        }
                    }
                }
            }
        }

        // The gadget is exactly as large as its icon.
        width = icon.getWidth(null);
        height = icon.getHeight(null);
    }

    /**
     * The edit view which creates this gadget.
     */
    public NodeView getView() {
	return view;
    }
    
    // Implementation of TextNodeViewPart
    //-------------------------------------------------------------------------
    
    public TextNodeView getTextNodeView() {
        return view;
    }
    
    // Implementation of Styleable
    //-------------------------------------------------------------------------

    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    // Overriding Gadget's interface
    //-------------------------------------------------------------------------

    public boolean hasDynamicVerticalMargins() {
        // Vertical margins come straight from the style and do not depend on layout.
        return false;
    }

    public int getMarginTop() {
        return style.marginTop;
    }

    public int getMarginBottom() {
        return style.marginBottom;
    }

    public void refresh() {
        // Repaints the whole icon area, which is the whole gadget.
        repaint(0, 0, width, height, false);
    }

    /**
     * Nothing to do: the size was set in the constructor and does not depend on the space given.
     */
    public void layout(int availableWidth, int availableHeight, boolean refresh) {
    }

    public void paint(Graphics g) {
        g.drawImage(icon, 0, 0, null);
    }

    public boolean grabsMouseButton(MouseEvent e) {
        // Equality rather than a bit test means a left press combined with Shift, Ctrl or another
        // button is not grabbed.
        return (e.getModifiers() == InputEvent.BUTTON1_MASK);
    }
    
    // Gadget's mouse handling interface.
    //-------------------------------------------------------------------------

    public void handleMouseEvent(MouseEvent event)
    {
        // Uses the same exact-modifier test as grabsMouseButton, so clicks with modifier keys are
        // ignored.
        if (event.getID() == MouseEvent.MOUSE_CLICKED &&
            event.getModifiers() == InputEvent.BUTTON1_MASK) {

            // Assumes the root of this gadget's tree is the DocumentView.
            DocumentView docView = (DocumentView) getRoot();
            
            switch (event.getClickCount()) {
            case 1:
                docView.selectNode(view.getTextNode());
                break;
            case 2:
                docView.executeCommand("setOnclick", null, -1, -1);
                break;
            // Triple and higher click counts are ignored.
            default:
                break;
            }
        }
    }

    public String getToolTip(int x, int y) 
    {
        // Built on the first request and cached; it is not rebuilt if the instruction's text
        // changes afterwards.
        if (toolTip == null) {
            ProcessingInstruction pi = 
                (ProcessingInstruction) (view.getTextNode());

            StringBuilder buf = new StringBuilder("<html><tt>");
            // The instruction's opening is written as the escaped text "&lt;?onclick" so it
            // displays literally.
            buf.append("<b style=\"color: #006000;\">&lt;?onclick</b> ");
            // Each line is escaped so '<' and '&' in the data show literally: "a<b" becomes
            // "a&lt;b". Lines are joined with <br> so multi-line data keeps its breaks.
            String[] lines = StringUtil.split(pi.getText(), '\n');
            for (int i = 0, n = lines.length; i < n; ++i) {
                if (i > 0) {
                    buf.append("<br>\n");
                }
                XMLText.escapeXML(lines[i], buf);
            }
            buf.append("<b style=\"color: #006000;\">?&gt;</b></tt>");

            toolTip = buf.toString();
        }

        return toolTip;
    }

    // Instance variables
    //-------------------------------------------------------------------------

    private Style style;

    private TextNodeView view;

    /**
     * Chosen once in the constructor from the instruction's data.
     */
    private Image icon;

    private String toolTip;

    /**
     * Shared by all instances; null until the first constructor runs.
     */
    private static Image[] actionIcons;
}
//-----------------------------------------------------------------------------
