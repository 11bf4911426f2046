/*
 * Edits the comma-separated "onUpdateDocumentSet" preference through three check boxes,
 * "transclude", "redraw" and "validate". createPane builds the boxes, fillPane ticks them from the
 * stored string and validatePane writes the string back. The other methods use fields that only
 * createPane assigns, so it must run before them.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DocumentSetOptions extends PreferencesSheet
{
   private JCheckBox transcludeToggle;
   private JCheckBox redrawToggle;
   private JCheckBox validateToggle;


   public DocumentSetOptions() {
      super("docset", Msg.msg("docset.title"));
   }

   protected PreferencesSheetPane createPane() {
      PreferencesSheetPane pane = new PreferencesSheetPane(new BorderLayout(5, 5));
      pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
         Msg.msg("docset.onUpdateDocumentSet"))); 
      pane.add(panel, BorderLayout.CENTER);

      GridBagConstraints c = new GridBagConstraints();
      // A single constraints object is reused for every row, so each later row inherits these
      // insets unless it changes them.
      c.insets.top = 5;
      c.insets.left = 5;
      c.insets.right = 5;
      c.anchor = GridBagConstraints.WEST;

      transcludeToggle = new JCheckBox(Msg.msg("docset.transclude"));
      c.gridx = 0;
      c.gridy = 0;
      panel.add(transcludeToggle, c);

      // Each hint sits directly under its check box, with a top inset of 1 instead of 10 so it
      // reads as part of that option.
      HintLabel hint = new HintLabel(Msg.msg(
         "docset.ditaRecommendation", "conkeyref"));
      c.gridy ++;
      c.insets.top = 1;
      panel.add(hint, c);

      redrawToggle = new JCheckBox(Msg.msg("docset.redraw"));
      c.gridy ++;
      c.insets.top = 10;
      panel.add(redrawToggle, c);

      hint = new HintLabel(Msg.msg("docset.ditaRecommendation", "keyref"));
      c.gridy ++;
      c.insets.top = 1;
      panel.add(hint, c);

      validateToggle = new JCheckBox(Msg.msg("docset.validate"));
      c.gridy ++;
      c.insets.top = 10;
      // Only the last row gets a bottom inset, which pads the bottom of the titled panel.
      c.insets.bottom = 5;
      panel.add(validateToggle, c);

      return pane;
   }

   public void focusPane() {
      transcludeToggle.requestFocus();
   }

   public void fillPane(Preferences prefs) {
      // When the preference is absent, only the validate box is ticked.
      String s = prefs.getString("onUpdateDocumentSet", "validate");

      // Uses a substring test, so each box is ticked when its word occurs anywhere in the stored
      // text.
      transcludeToggle.setSelected(s.indexOf("transclude") >= 0); 
      redrawToggle.setSelected(s.indexOf("redraw") >= 0); 
      validateToggle.setSelected(s.indexOf("validate") >= 0); 
   }

   public boolean validatePane(Preferences prefs) {
      // Appends the ticked words in a fixed order with a comma between them. For example,
      // transclude and validate give "transclude,validate", and no ticked box gives an empty
      // string.
      StringBuilder b = new StringBuilder();

      if (transcludeToggle.isSelected()) {
         b.append("transclude");
      }

      if (redrawToggle.isSelected()) {
         if (b.length() > 0) {
            b.append(',');
         }
         b.append("redraw");
      }

      if (validateToggle.isSelected()) {
         if (b.length() > 0) {
            b.append(',');
         }
         b.append("validate");
      }

      prefs.putString("onUpdateDocumentSet", b.toString());

      // Every combination is accepted, so the sheet never rejects input.
      return true;
   }
}
