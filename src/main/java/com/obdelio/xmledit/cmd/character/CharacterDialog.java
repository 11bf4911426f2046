/*
 * Wraps a CharacterPane in a DialogBase, with every constructor ending in the four-argument one.
 * createForm hands that pane to the dialog as its form. The document view and the first displayed
 * character are only forwarded to the pane. open sizes, positions and focuses the dialog before
 * showing it, and close hides and disposes it.
 */
package com.obdelio.xmledit.cmd.character;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * A dialog used for inserting characters.
 */
public class CharacterDialog extends DialogBase
   implements ToolPosition {

   private CharacterPane characterPane;

   public CharacterDialog(Component parent, String title) {
      this(parent, title, false, new CharacterPane());
   }

   public CharacterDialog(Component parent, String title, boolean modeless) {
      this(parent, title, modeless, new CharacterPane());
   }

   public CharacterDialog(Component parent, String title, boolean modeless,
                          CharacterPane c)
   {
      super(parent, title, true);
      characterPane = c;

      // Padding is added only when the supplied pane has no border, so a caller's own border is
      // kept.
      if (c.getBorder() == null) {
          c.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
      }

      // Dialog option flags.
      int buttonMask = 43;
      // A modeless dialog adds one more bit to the option mask passed to initialize.
      if (modeless) {
          buttonMask |= 0x40;
      }

      initialize(parent, buttonMask);
   }

   protected Component createForm() {
      return characterPane;
   }

   public CharacterPane getCharacterPane() {
      return characterPane;
   }

   public void setDocumentView(DocumentView view) {
      characterPane.setDocumentView(view);
   }

   public DocumentView getDocumentView() {
      return characterPane.getDocumentView();
   }

   public void setFirstDisplayedChar(char firstChar) {
      characterPane.setFirstDisplayedChar(firstChar);
   }

   public char getFirstDisplayedChar() {
      return characterPane.getFirstDisplayedChar();
   }

   public void open(int location) {
      // Packing first gives the dialog its final size before it is placed relative to
      // dialogAnchor.
      pack();
      Tool.setRelativeLocation(this, dialogAnchor, location);
      // Focus goes to the range combo box so the user can type a range at once.
      characterPane.getRangeComboBox().requestFocus();
      setVisible(true);
   }

   public void close() {
      setVisible(false);
      dispose();
   }
}
