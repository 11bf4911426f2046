/*
 * Shows a dialog where the user picks where a new view goes and which style sheet it uses, and
 * returns that choice as a View. createForm lays out five position radio buttons beside a list of
 * style sheets. On each call, chooseView fills the list, resets the toggles, disables and
 * brightens positions already taken, and preselects the first free position and the first unused
 * style sheet. ok reads the selections back into result, cancel clears it, and chooseView returns
 * result. Each toggle's index in positionToggles equals its Position ordinal; ok relies on this to
 * map the selection back to a Position.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * I represent what is popped up to let the user choose which view to
 *  add when the user selects the Add View menu item:
 * <ul>
 * <li>position of the new view: one of left, top, right, bottom,
 *                               center,
 * <li>style sheet for the new view: list of all available style
 *                                   sheets.
 * </ul>
 **/
public class AddViewDialog extends DialogBase
{
    /**
     * An immutable pair of position and style sheet; a null style sheet means the view uses no
     * style sheet.
     */
    public static final class View
    {
        public final MultiSplitPane.Position position;
        public final StyleSheetInfo styleSheet;

        public View(MultiSplitPane.Position position, 
                    StyleSheetInfo styleSheet)
        {
            this.position = position;
            this.styleSheet = styleSheet;
        }

        public String toString()
        {
            // Produces the position text, ": ", then the style-sheet label, with nothing after the
            // colon when there is no style sheet.
            StringBuilder buf = new StringBuilder(position.toString());
            buf.append(": ");
            if (styleSheet != null) {
                buf.append(styleSheet.getLabel());
            }
            return buf.toString();
        }
    }

    //-----------------------------------------------------------------

    public AddViewDialog(Component parent, String title)
    {
        super(parent, title, 27);
    }

    @Override
    protected Component createForm()
    {
        // Column 0 holds the position toggles, spanning two rows; column 1 holds the list label
        // above the scrolling list.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        JPanel toggles = createPositionToggles();
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 2;
        c.insets.bottom = 5;
        panel.add(toggles, c);

        String label = Msg.msg("availableStyleSheets");
        JLabel availableStyleSheets = 
            new JLabel(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(availableStyleSheets, label);
        c.gridx++;
        c.gridheight = 1;
        c.insets.bottom = 0;
        panel.add(availableStyleSheets, c);

        styleSheetList = new JList();
        styleSheetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleSheetList.setVisibleRowCount(10);
        // A fixed prototype value sizes the list's width and row height no matter how long the
        // style-sheet labels are.
        styleSheetList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        JScrollPane scroller = new JScrollPane(styleSheetList);
        // The list alone takes the extra space, so resizing the dialog grows the list and not the
        // toggles.
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.f;
        c.weighty = 1.f;
        c.insets.top = 1;
        c.insets.bottom = 5;
        panel.add(scroller, c);
        
        // Ties the label's mnemonic to the list, so the mnemonic key moves focus to the list.
        availableStyleSheets.setLabelFor(styleSheetList);

        return panel;
    }

    private JPanel createPositionToggles()
    {
        // The toggles are arranged as a cross: top above center, left and right beside it, bottom
        // below it.
        JPanel panel = new JPanel(new GridBagLayout());
        Color groupBorderColor = getBackground().darker().darker();
        panel.setBorder(BorderFactory.createLineBorder(groupBorderColor));

        // One constraints object is reused for all five cells, so inset changes made for one cell
        // carry over to the cells added after it.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        c.insets.top = 1;
        c.insets.left = 1;

        positionToggles = new JRadioButton[5];
        positionToggleGroup = new ButtonGroup();

        // Top.
        JRadioButton radio = 
            createPositionToggle(Msg.msg("top"), groupBorderColor);
        c.gridx = 1;
        c.gridy = 0;
        // Each radio sits in its own bordered panel, and that panel is what gets added to the
        // grid; chooseView recolors this parent to mark taken positions.
        panel.add(radio.getParent(), c);
        // Storing each radio at its Position ordinal lets chooseView and ok index the array
        // directly by ordinal.
        positionToggles[MultiSplitPane.Position.TOP.ordinal()] = radio;
        positionToggleGroup.add(radio);

        // Left.
        radio = createPositionToggle(Msg.msg("left"), groupBorderColor);
        c.gridx = 0;
        c.gridy = 1;
        panel.add(radio.getParent(), c);
        positionToggles[MultiSplitPane.Position.LEFT.ordinal()] = radio;
        positionToggleGroup.add(radio);

        // Center.
        radio = createPositionToggle(Msg.msg("center"), groupBorderColor);
        c.gridx = 1;
        c.gridy = 1;
        panel.add(radio.getParent(), c);
        positionToggles[MultiSplitPane.Position.CENTER.ordinal()] = radio;
        positionToggleGroup.add(radio);

        // Right.
        radio = createPositionToggle(Msg.msg("right"), groupBorderColor);
        c.gridx = 2;
        c.gridy = 1;
        c.insets.right = 1;
        panel.add(radio.getParent(), c);
        positionToggles[MultiSplitPane.Position.RIGHT.ordinal()] = radio;
        positionToggleGroup.add(radio);

        // Bottom.
        radio = createPositionToggle(Msg.msg("bottom"), groupBorderColor);
        c.gridx = 1;
        c.gridy = 2;
        c.insets.bottom = 1;
        panel.add(radio.getParent(), c);
        positionToggles[MultiSplitPane.Position.BOTTOM.ordinal()] = radio;
        positionToggleGroup.add(radio);

        return panel;
    }

    private static final JRadioButton createPositionToggle(String label, 
                                                           Color border)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(border),
            BorderFactory.createEmptyBorder(20, 20, 20, 20)));

        JRadioButton radio = new JRadioButton(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(radio, label);
        // The radio is transparent so the background of its parent panel shows through when
        // chooseView recolors it.
        radio.setOpaque(false);
        panel.add(radio, BorderLayout.CENTER);

        return radio;
    }

    //-----------------------------------------------------------------

    /**
     * Lets the user choose the position and style sheet of a new view.
     *
     * @param usedViews  views currently shown or null if there are none
     * @param compatibleStyleSheets style sheets compatible with the
     *                              document currently being edited
     *                              or null if none
     * @return a pair of position/style sheet specifying the view being
     *         added or null if the dialog has been cancelled
     */
    public View chooseView(View[] usedViews,
                           StyleSheetInfo[] compatibleStyleSheets)
    {
        int styleSheets = 
            (compatibleStyleSheets == null) ? 0 : compatibleStyleSheets.length;

        // Entry 0 always stands for "no style sheet" and has a null value, so style sheet i sits
        // at list index 1 + i.
        LabeledValue[] listModel = new LabeledValue[1 + styleSheets];
        listModel[0] = new LabeledValue(Msg.msg("noStyleSheet"), null);

        for (int i = 0; i < styleSheets; ++i) {
            StyleSheetInfo styleSheet = compatibleStyleSheets[i];
            listModel[1 + i] = 
                new LabeledValue(styleSheet.getLabel(), styleSheet);
        }

        styleSheetList.setListData(listModel);

        Color defaultColor = getBackground();
        // Defaults are LEFT and list index 0; they are kept when usedViews is null.
        int t2c = MultiSplitPane.Position.LEFT.ordinal();
        int t2f = 0;

        // The dialog is reused between calls, so every toggle is re-enabled and its color restored
        // before the taken positions are marked again.
        for (int i = 0; i < positionToggles.length; ++i) {
            JRadioButton radio = positionToggles[i];
            radio.setEnabled(true);
            radio.getParent().setBackground(defaultColor);
        }

        if (usedViews != null) {
            Color usedColor = defaultColor.brighter().brighter();

            for (int i = 0; i < usedViews.length; ++i) {
                View used = usedViews[i];
                JRadioButton radio = positionToggles[used.position.ordinal()];
                radio.setEnabled(false);
                radio.getParent().setBackground(usedColor);
            }

            // Style sheets are compared by reference. For example, with sheets [A, B] and one
            // existing view using A, t2f becomes 2, which selects B. If every sheet is already in
            // use, t2f stays 0.
            for (int i = 0; i < styleSheets; ++i) {
                StyleSheetInfo styleSheet = compatibleStyleSheets[i];
                boolean used = false;

                for (int j = 0; j < usedViews.length; ++j) {
                    View view = usedViews[j];

                    if (view.styleSheet == styleSheet) {
                        used = true;
                        break;
                    }
                }

                if (!used) {
                    t2f = 1 + i;
                    break;
                }
            }

            // Selects the lowest-ordinal position with no view in it. If all five positions are
            // taken, the LEFT default is kept.
            for (int i = 0; i < positionToggles.length; ++i) {
                boolean used = false;

                for (int j = 0; j < usedViews.length; ++j) {
                    View view = usedViews[j];

                    if (view.position.ordinal() == i) {
                        used = true;
                        break;
                    }
                }

                if (!used) {
                    t2c = i;
                    break;
                }
            }
        }

        positionToggles[t2c].setSelected(true);

        styleSheetList.setSelectedIndex(t2f);
        styleSheetList.ensureIndexIsVisible(t2f);

        JRootPane rpane = getRootPane();
        rpane.setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        positionToggles[t2c].requestFocus();

        // result is cleared first so that a choice from an earlier call is not returned; ok or
        // cancel sets it before chooseView reads it.
        result = null;
        setVisible(true);
        return result;
    }

    // From DialogBase.
    public void ok()
    {
        int t2c = -1;

        // Finds the index of the selected toggle; because of the ButtonGroup, at most one toggle
        // is selected.
        for (int i = 0; i < positionToggles.length; ++i) {
            if (positionToggles[i].isSelected()) {
                t2c = i;
                break;
            }
        }

        // With no position or no list entry selected, ok returns without closing the dialog.
        if (t2c < 0) {
            return;
        }

        LabeledValue labeledValue = (LabeledValue) styleSheetList.getSelectedValue();
        if (labeledValue == null) {
            return;
        }

        // The toggle index maps back through Position.values() because it equals the ordinal; the
        // "no style sheet" entry gives a null style sheet.
        result = new View(MultiSplitPane.Position.values()[t2c],
                          (StyleSheetInfo) labeledValue.value);

        setVisible(false);
        dispose();
    }

    // From DialogBase.
    public void cancel()
    {
        // Clearing result makes chooseView return null, meaning the dialog was cancelled.
        result = null;

        setVisible(false);
        dispose();
    }

    //-----------------------------------------------------------------

    private JRadioButton[] positionToggles;
    private ButtonGroup positionToggleGroup;

    private JList styleSheetList;

    private View result;
}
