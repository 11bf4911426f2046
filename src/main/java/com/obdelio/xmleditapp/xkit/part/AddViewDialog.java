/*
 * Shows a modal dialog with five radio buttons laid out as a cross (top, left, center, right,
 * bottom) beside a list of style sheets, and returns the user's pick as a View. chooseView fills
 * the list with a "no style sheet" entry followed by the given style sheets. It disables and
 * lightens the toggles of positions already in use, preselects the first free position and the
 * first unused style sheet, then blocks while the dialog is shown. ok builds result from the
 * selected toggle and list entry; cancel leaves result null. chooseView relies on the list and
 * toggles that createForm and createPositionToggles create.
 */
package com.obdelio.xmleditapp.xkit.part;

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
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog which lets the user choose a position and a
 * style sheet.
 */
public class AddViewDialog extends DialogBase {
    /**
     * The position of a view and the style sheet associated with it.
     */
    static public final class View {
        /**
	 * View position.
	 */
        public final MultiSplitPane.Position position;

        /**
	 * The style sheet which is to be associated with
	 * the view. Null if no style sheet must be used.
	 */
        public final StyleSheetInfo styleSheet;

	public View(MultiSplitPane.Position position, StyleSheetInfo styleSheet)
	{
	    this.position = position;
	    this.styleSheet = styleSheet;
	}

	/**
	 * Produces "position: label", or "position: " with nothing after it when styleSheet is null.
	 */
	public String toString() {
	    StringBuilder buf = 
		new StringBuilder(position.toString());
	    buf.append(": ");
	    if (styleSheet != null) {
		buf.append(styleSheet.getLabel());
	    }	    
	    return buf.toString();
	}
    }

    /**
     * Indexed by MultiSplitPane.Position ordinal, so ok can map the selected index back through
     * Position.values().
     */
    private JRadioButton[] positionToggles;
    private ButtonGroup positionToggleGroup;

    /**
     * Holds LabeledValue entries; index 0 is the no-style-sheet entry, whose value is null.
     */
    private JList styleSheetList;

    /**
     * Set only by ok; chooseView clears it before each showing.
     */
    private View result;

    public AddViewDialog(Component parent, String title) {
        super(parent, title, STYLE_MODAL | STYLE_RESIZABLE | STYLE_BUTTONS_VGAP | STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());

	GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
	constraints.anchor = GridBagConstraints.WEST;

	JPanel positionToggles = createPositionToggles();
	constraints.gridx = 0;
	constraints.gridy = 0;
	// The toggle panel spans two rows, so the label and the list stack on top of each other in
	// column 1 beside it.
	constraints.gridheight = 2;
	constraints.insets.bottom = 5;
	form.add(positionToggles, DialogUtil.px(constraints));

	String text = Msg.msg("availableStyleSheets");
	JLabel label = new JLabel(DialogUtil.buttonLabel(text));
	DialogUtil.setDisplayedMnemonic(label, text);

	constraints.gridx++;
	constraints.gridheight = 1;
	constraints.insets.bottom = 0;
	form.add(label, DialogUtil.px(constraints));

	styleSheetList = new JList();
	styleSheetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	styleSheetList.setVisibleRowCount(10);
	// The prototype fixes the cell width at thirty characters, whatever the real labels are.
	styleSheetList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");

	JScrollPane listScroller = new JScrollPane(styleSheetList);

	constraints.gridy++;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.insets.top = 1;
	constraints.insets.bottom = 5;
	form.add(listScroller, DialogUtil.px(constraints));

	// Linking the label to the list makes the label's mnemonic move focus to the list.
	label.setLabelFor(styleSheetList);
	return form;
    }

    private JPanel createPositionToggles()
    {
	JPanel panel = new JPanel(new GridBagLayout());

	// The line colour is the dialog background made darker twice.
	final Color LINE_COLOR = getBackground().darker().darker();
	final int LINE_WIDTH = 1;

	panel.setBorder(DialogUtil.pxLineBorder(LINE_COLOR, 
						LINE_WIDTH));

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.fill = GridBagConstraints.BOTH;
	// Each cell leaves a LINE_WIDTH gap above and to its left. The same constraints object is
	// reused, so the right inset set for the right cell also applies to the bottom cell, and the
	// bottom cell adds a bottom inset; this closes the outer edge.
	constraints.insets.top = LINE_WIDTH;
	constraints.insets.left = LINE_WIDTH;

        positionToggles = new JRadioButton[5];
        positionToggleGroup = new ButtonGroup();

	String label;
	JRadioButton top, left, center, right, bottom;

	label = Msg.msg("top");
	top = createPositionToggle(label, LINE_COLOR);
	constraints.gridx = 1;
	constraints.gridy = 0;
	// The toggle's parent is the bordered panel built by createPositionToggle, so that panel is
	// what goes into the grid cell.
	panel.add(top.getParent(), DialogUtil.px(constraints));
	positionToggles[MultiSplitPane.Position.TOP.ordinal()] = top;
	positionToggleGroup.add(top);

	label = Msg.msg("left");
	left = createPositionToggle(label, LINE_COLOR);
	constraints.gridx = 0;
	constraints.gridy = 1;
	panel.add(left.getParent(), DialogUtil.px(constraints));
	positionToggles[MultiSplitPane.Position.LEFT.ordinal()] = left;
	positionToggleGroup.add(left);

	label = Msg.msg("center");
	center = createPositionToggle(label, LINE_COLOR);
	constraints.gridx = 1;
	constraints.gridy = 1;
	panel.add(center.getParent(), DialogUtil.px(constraints));
	positionToggles[MultiSplitPane.Position.CENTER.ordinal()] = center;
	positionToggleGroup.add(center);

	label = Msg.msg("right");
	right = createPositionToggle(label, LINE_COLOR);
	constraints.gridx = 2;
	constraints.gridy = 1;
	constraints.insets.right = LINE_WIDTH;
	panel.add(right.getParent(), DialogUtil.px(constraints));
	positionToggles[MultiSplitPane.Position.RIGHT.ordinal()] = right;
	positionToggleGroup.add(right);

	label = Msg.msg("bottom");
	bottom = createPositionToggle(label, LINE_COLOR);
	constraints.gridx = 1;
	constraints.gridy = 2;
	constraints.insets.bottom = LINE_WIDTH;
	panel.add(bottom.getParent(), DialogUtil.px(constraints));
	positionToggles[MultiSplitPane.Position.BOTTOM.ordinal()] = bottom;
	positionToggleGroup.add(bottom);

	return panel;
    }

    static private final JRadioButton createPositionToggle(String label, 
							   Color lineColor) 
    {
	// A 20-unit empty border on every side pads each toggle inside its line border.
	final int INSET = 20;
        JPanel panel = new JPanel(new BorderLayout());
	panel.setBorder(
	    BorderFactory.createCompoundBorder(
	        DialogUtil.pxLineBorder(lineColor, 1),
		DialogUtil.pxEmptyBorder(INSET, INSET, INSET, INSET)));

        JRadioButton toggle = new JRadioButton(DialogUtil.buttonLabel(label));
	DialogUtil.setMnemonic(toggle, label);
	// The toggle is transparent so that the parent panel's background, which chooseView recolours,
	// shows through.
	toggle.setOpaque(false);
        panel.add(toggle, BorderLayout.CENTER);
        return toggle;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public View chooseView(View[] views, StyleSheetInfo[] styleSheetInfos) {
	// A null styleSheetInfos counts as empty, which leaves only the no-style-sheet entry.
	int size = (styleSheetInfos == null ? 0 : styleSheetInfos.length);
	LabeledValue[] listData = new LabeledValue[1 + size];

	String label = Msg.msg("noStyleSheet");
	listData[0] = new LabeledValue(label, null);

	for (int s = 0; s < size; ++s) {
	    StyleSheetInfo si = styleSheetInfos[s];
	    listData[1 + s] = new LabeledValue(si.getLabel(), si);
	}

	styleSheetList.setListData(listData);


        Color color = getBackground();

        // The dialog is reused, so toggles disabled and recoloured by an earlier call are first
        // reset to enabled with the normal background.
        for (int i = 0; i < positionToggles.length; ++i) {
            JRadioButton toggle = positionToggles[i];
            toggle.setEnabled(true);
            toggle.getParent().setBackground(color);
        }

        // These defaults (LEFT, and list index 0) remain when views is null, when every position
        // is taken, or when every style sheet is used.
        int selectedPosition = MultiSplitPane.Position.LEFT.ordinal();
        int selectedStyleSheet = 0; // first is "No style sheet"

        if (views != null) {
	    // Toggles for positions already in use get the background made brighter twice and are
	    // disabled.
	    color = color.brighter().brighter();

	    for (int i = 0; i < views.length; ++i) {
                JRadioButton toggle = 
                    positionToggles[views[i].position.ordinal()];
		toggle.setEnabled(false);
		toggle.getParent().setBackground(color);
	    }

            // Select the first style sheet not used by any view.
            for (int i = 0; i < size; ++i) {
		StyleSheetInfo si = styleSheetInfos[i];

                boolean toBeSkipped = false;

                for (int j = 0; j < views.length; ++j) {
                    // The comparison is by identity, so a style sheet counts as used only when a
                    // view holds the very same StyleSheetInfo object.
                    if (views[j].styleSheet == si) {
                        toBeSkipped = true;
                        break;
                    }
                }

                if (!toBeSkipped) {
                    // The offset of 1 skips the leading entry. For example, with style sheets {A,
                    // B} and a view already using A, i = 1 gives list index 2, which is B.
                    selectedStyleSheet = 1 + i;
                    break;
                }
            }
            
            // Picks the first unused position in ordinal order. If all five are used,
            // selectedPosition stays at LEFT even though that toggle is disabled.
            for (int i = 0; i < positionToggles.length; ++i) {
                boolean isUsed = false;

                for (int j = 0; j < views.length; ++j) {
                    if (views[j].position.ordinal() == i) {
                        isUsed = true;
                        break;
                    }
                }

                if (!isUsed) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        positionToggles[selectedPosition].setSelected(true);

        styleSheetList.setSelectedIndex(selectedStyleSheet);
	styleSheetList.ensureIndexIsVisible(selectedStyleSheet);


	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();
        setLocationRelativeTo(dialogAnchor);

        positionToggles[selectedPosition].requestFocus();
	
        // Cleared so that chooseView returns null unless ok runs during this showing.
        result = null;
	// The dialog is modal, so this call returns only after ok or cancel has hidden it.
	setVisible(true); // Blocks

        // dispose() has already been called if OK has been clicked. 
	return result;
    }

    public void ok() {
        // Stays -1 when no toggle is selected, and in that case the dialog stays open.
        int position = -1;

        for (int i = 0; i < positionToggles.length; ++i) {
            JRadioButton toggle = positionToggles[i];
            if (toggle.isSelected()) {
                position = i;
                break;
            }
        }

        if (position < 0) {
            // Should never happen but just in case
            return;
        }

	LabeledValue lv = 
            (LabeledValue) styleSheetList.getSelectedValue();
	if (lv == null) {
	    // Should never happen but just in case
	    return;
	}

        // For the no-style-sheet entry lv.value is null, which gives a View with a null
        // styleSheet.
        result = 
            new View(MultiSplitPane.Position.values()[position],
                     (StyleSheetInfo) lv.value);

	setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
	setVisible(false);
        dispose();
    }
}
