/*
 * Draws a status icon in a document view for a formula processing instruction and reacts to clicks
 * on it. The status comes from the Spreadsheet stored as a document property, which maps the
 * instruction to a field. The status is read on construction and on refresh, and paint only draws
 * the icon for that cached status. A plain left click selects the instruction and shows the
 * field's status line, and a double left click runs setFormula. The other grabbed button
 * combinations select the instruction and toggle it through removeFormulas.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;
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

final class FormulaTVP extends Gadget implements Styleable, TextNodeViewPart {
   public FormulaTVP(Style style, TextNodeView view) {
      this.style = style;
      this.view = view;

      updateStatus();

      // The default icons are loaded once and shared by every instance; the array is indexed by
      // status ordinal.
      if(defaultIcons == null) {
         defaultIcons = new Image[Spreadsheet.Status.EVAL_ERROR.ordinal()+1];

         defaultIcons[Spreadsheet.Status.UNKNOWN.ordinal()] =
            ImageResource.get(FormulaTVP.class, "unknown.png");

         defaultIcons[Spreadsheet.Status.PARSE_ERROR.ordinal()] =
            ImageResource.get(FormulaTVP.class, "parseerror.png");

         defaultIcons[Spreadsheet.Status.DISABLED.ordinal()] =
            ImageResource.get(FormulaTVP.class, "disabled.png");

         defaultIcons[Spreadsheet.Status.ACTIVE.ordinal()] =
            ImageResource.get(FormulaTVP.class, "active.png");

         defaultIcons[Spreadsheet.Status.EVAL_ERROR.ordinal()] =
            ImageResource.get(FormulaTVP.class, "evalerror.png");
      }

      setIcons(defaultIcons);
   }

   /**
    * The gadget size comes from the UNKNOWN icon alone, and paint draws whichever icon applies at
    * the origin without scaling.
    */
   public void setIcons(Image[] icons) {
      this.icons = icons;

      Image image = icons[Spreadsheet.Status.UNKNOWN.ordinal()];
      width = image.getWidth(null);
      height = image.getHeight(null);
   }

   public Image[] getIcons() {
      return icons;
   }

   public NodeView getView() {
      return view;
   }

   public TextNodeView getTextNodeView() {
      return view;
   }

   public void setStyle(Style style) {
      this.style = style;
   }

   public Style getStyle() {
      return style;
   }

   public boolean hasDynamicVerticalMargins() {
      return false;
   }

   public int getMarginTop() {
      return style.marginTop;
   }

   public int getMarginBottom() {
      return style.marginBottom;
   }

   public void refresh() {
      updateStatus();
      repaint(0, 0, width, height, false);
   }

   /**
    * A missing document, spreadsheet property or field gives UNKNOWN.
    */
   private void updateStatus() {
      Spreadsheet.Field field = getField();
      status = (field == null) ? Spreadsheet.Status.UNKNOWN : field.getStatus();
   }

   /**
    * The view's text node is cast to ProcessingInstruction, so any other node type throws
    * ClassCastException here.
    */
   private Spreadsheet.Field getField() {
      ProcessingInstruction pi = (ProcessingInstruction)
         view.getTextNode();
      Document doc = pi.getDocument();

      if(doc != null) {
         Spreadsheet s = (Spreadsheet) doc.getProperty(
            Constants.SPREADSHEET_PROPERTY);
         if(s != null) {
            return s.getField(pi);
         }
      }

      return null;
   }

   public void layout(int availableWidth, int availableHeight, boolean refresh) {
      // Size is set by setIcons.
   }

   public void paint(Graphics g) {
      g.drawImage(icons[status.ordinal()], 0, 0, null);
   }

   /**
    * The modifiers must match exactly: left alone, middle alone, or both together on Mac OS. A
    * left click with Shift, for example, is not grabbed.
    */
   public boolean grabsMouseButton(MouseEvent event) {
      int modifiers = event.getModifiers();
      return (modifiers == InputEvent.BUTTON1_MASK) ||
         (modifiers == InputEvent.BUTTON2_MASK) ||
         (SystemUtil.IS_MAC_OS && (modifiers == InputEvent.BUTTON1_MASK + InputEvent.BUTTON2_MASK));
   }

   public void handleMouseEvent(MouseEvent event) {
      // Only completed clicks act, and a left click count above two does nothing.
      if(event.getID() == MouseEvent.MOUSE_CLICKED) {
         DocumentView documentView = (DocumentView) getRoot();

         if(event.getModifiers() == InputEvent.BUTTON1_MASK) {
            switch(event.getClickCount()) {
            case 1:
               {
                  documentView.selectNode(view.getTextNode());

                  Spreadsheet.Field field = getField();
                  if(field != null) {
                     ShowStatus.showStatus(field.getStatusLine());
                  }
                  break;
               }
            case 2:
               documentView.executeCommand("setFormula", null, -1, -1);
               break;
            }
         } else {
            // Toggle.

            documentView.selectNode(view.getTextNode());

            // Selection happens either way, but the toggle command runs only when the instruction
            // belongs to a spreadsheet field.
            if(getField() != null) {
               documentView.executeCommand("removeFormulas", "toggle", -1, -1);
            }
         }
      }
   }

   private Image[] icons;
   private Style style;
   private TextNodeView view;
   private Spreadsheet.Status status;

   private static Image[] defaultIcons = null;
}
