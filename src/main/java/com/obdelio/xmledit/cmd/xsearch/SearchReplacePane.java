/*
 * Builds a Swing panel for finding XML elements by element name, attribute name with an optional
 * operator and value, and text content, and in replace mode for renaming, changing attributes and
 * changing text on the elements it finds. Each checkbox enables its row, and each operator combo
 * decides whether its value field takes input. validatePane turns the enabled controls into a
 * SearchReplaceInfo. The find, replace and replace-all handlers store that object at the front of
 * a history list, then pass it to the SearchReplaceHelper made in init. init must run before any
 * action, since validation reads the document through docView. Picking an entry from the history
 * popup writes it back into the controls through fillPane.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The pane is its own listener twice over: button, checkbox and combo events reach actionPerformed
 * by their command strings, and selection events from the history popup list reach valueChanged.
 */
public final class SearchReplacePane extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Stacks the find, replace and direction sections in one GridBag column at CENTER and puts the
     * buttons at EAST. Text fields start enabled whatever their checkbox says; the resetPane call
     * at the start of init brings them in line with the unchecked boxes.
     */
    public SearchReplacePane()
    {
        super(DialogUtil.pxBorderLayout(0 /*hgap*/, 0 /*vgap*/));

        // estimated-preferred-size:

        JPanel panel = new JPanel(new GridBagLayout());
        add(panel, BorderLayout.CENTER);

        // One constraints object serves every row, so any field set for a row carries over to the
        // rows below it unless reset; the bottom inset of 5 set for the direction row, for
        // example, applies only because it is the last row.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.insets.right = 0;
        gc.anchor = GridBagConstraints.NORTHWEST;

        JPanel findPane = createFindPane();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        // The find and replace sections each get half of any spare height, so both grow evenly
        // when the panel is taller than they need.
        gc.weighty = 0.5;
        panel.add(findPane, DialogUtil.px(gc));

        // Kept in a field so that setReplaceMode can hide the whole replace section in find-only
        // mode.
        replacePane = createReplacePane();
        gc.gridy++;
        panel.add(replacePane, DialogUtil.px(gc));

        JPanel directionPane = createDirectionPane();
        gc.gridy++;
        // The direction row neither stretches nor takes spare space, so its radio buttons stay
        // compact at the top left.
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        gc.insets.bottom = 5;
        panel.add(directionPane, DialogUtil.px(gc));

        add(createButtonsPane(), BorderLayout.EAST);

        // state:

        selectedByReplace = new boolean[1];
        // history holds at most MAX_HISTORY_SIZE entries, most recent first, as addToHistory keeps
        // it; selectedByReplace is a one-slot array passed to replace and replaceAll, and its
        // element 0 is read afterwards.
        history = new ArrayList<SearchReplaceInfo>();
    }

    // JPanel: findPane.

    private JPanel createFindPane()
    {
        // Rows in order: element name, attribute name, attribute operator and value, text
        // checkbox, text operator and value, and a hint label; each checkbox sends its own command
        // to actionPerformed.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
                            Msg.msg("SRP.findElement")));

        // Each row below resets fill, weightx and insets because the shared constraints keep
        // whatever the previous row set.
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        // searchNameToggle, searchNameField:

        String text = Msg.msg("SRP.searchName");
        searchNameToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(searchNameToggle, text);
        searchNameToggle.setActionCommand("toggleSearchName");
        searchNameToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy = 0;
        panel.add(searchNameToggle, DialogUtil.px(gc));

        searchNameField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        // Only the field column gets a right inset, which keeps the fields off the section border
        // while the checkboxes stay flush.
        gc.insets.right = 5;
        panel.add(searchNameField, DialogUtil.px(gc));

        // searchAttrToggle, searchAttrNameField:

        text = Msg.msg("SRP.searchAttr");
        searchAttrToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(searchAttrToggle, text);
        searchAttrToggle.setActionCommand("toggleSearchAttr");
        searchAttrToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        gc.insets.right = 0;
        panel.add(searchAttrToggle, DialogUtil.px(gc));

        searchAttrNameField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.right = 5;
        panel.add(searchAttrNameField, DialogUtil.px(gc));

        // searchAttrOpCombo, searchAttrValueField:

        if (searchAttrOpItems == null) {
            // Built once into a static array and shared by every pane instance; the first entry
            // "-" carries a null value, which the rest of the class reads as "no operator".
            searchAttrOpItems = new LabeledValue[] {
                new LabeledValue("-", null),
                new LabeledValue(SearchOp.EQUALS.toLabel()      , SearchOp.EQUALS),
                new LabeledValue(SearchOp.CONTAINS.toLabel()    , SearchOp.CONTAINS),
                new LabeledValue(SearchOp.CONTAINS_ITEM.toLabel(), SearchOp.CONTAINS_ITEM),
                new LabeledValue(SearchOp.MATCHES.toLabel()     , SearchOp.MATCHES),
            };
        }

        // The combo fires an action on each selection, which selectSearchAttrOp uses to enable the
        // value field only for operators that take an argument.
        searchAttrOpCombo = createComboBox(searchAttrOpItems);
        searchAttrOpCombo.setActionCommand("selectSearchAttrOp");
        searchAttrOpCombo.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        // The left inset of 20 indents the operator row under its checkbox so it reads as part of
        // the attribute criterion.
        gc.insets.left = 20;
        gc.insets.top = 2;
        gc.insets.right = 0;
        panel.add(searchAttrOpCombo, DialogUtil.px(gc));

        searchAttrValueField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 5;
        gc.insets.right = 5;
        panel.add(searchAttrValueField, DialogUtil.px(gc));

        // searchTextToggle, searchTextOpCombo, searchTextValueField:

        text = Msg.msg("SRP.searchText");
        searchTextToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(searchTextToggle, text);
        searchTextToggle.setActionCommand("toggleSearchText");
        searchTextToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        // The text checkbox spans both columns because, unlike the name and attribute rows, it has
        // no field beside it.
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        panel.add(searchTextToggle, DialogUtil.px(gc));

        // The text operators are the attribute operators without CONTAINS_ITEM: from the five
        // attribute entries this leaves "-", EQUALS, CONTAINS and MATCHES. If CONTAINS_ITEM is
        // absent, the same array is shared unchanged.
        if (searchTextOpItems == null) {
            searchTextOpItems = searchAttrOpItems;

            int k = LabeledValue.indexOfValue(searchAttrOpItems,
                                              SearchOp.CONTAINS_ITEM);
            if (k >= 0) {
                searchTextOpItems = ArrayUtil.removeAt(searchAttrOpItems, k);
            }
        }

        searchTextOpCombo = createComboBox(searchTextOpItems);
        searchTextOpCombo.setActionCommand("selectSearchTextOp");
        searchTextOpCombo.addActionListener(this);

        gc.gridy++;
        // gridx is still 0 from the checkbox row, so the text combo lands in the first column with
        // the value field beside it.
        gc.gridwidth = 1;
        gc.insets.top = 2;
        gc.insets.left = 20;
        gc.insets.right = 0;
        panel.add(searchTextOpCombo, DialogUtil.px(gc));

        searchTextValueField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 5;
        gc.insets.right = 5;
        panel.add(searchTextValueField, DialogUtil.px(gc));

        // hintLabel:

        HintLabel hintLabel = new HintLabel(Msg.msg("SRP.emptyNameFieldMeansAny"));

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        // The bottom inset of 5 on the last row keeps the hint off the bottom of the titled
        // border.
        gc.insets.bottom = 5;
        panel.add(hintLabel, DialogUtil.px(gc));

        return panel;
    }

    private static JComboBox<LabeledValue> createComboBox(LabeledValue[] items)
    {
        // Gives combo items a plain font at the normal size so operator labels don't take the bold
        // style some look-and-feels use.
        JComboBox<LabeledValue> combo = new JComboBox<LabeledValue>(items);

        adjustFont(combo, /*plain*/true, /*smaller*/false);

        return combo;
    }

    private static Font adjustFont(Component comp,
                                   boolean plain, boolean smaller)
    {
        // Keeps the component's size but can force the PLAIN style and shrink the size by one step
        // through AWTUtil.pxDeriveFont. The derived font is returned so callers can measure with
        // it, as createHistoryMenu does.
        Font font = comp.getFont();

        int style = plain ? Font.PLAIN : font.getStyle();
        int delta = smaller ? -1 : 0;

        font =
            AWTUtil.pxDeriveFont(font, style, delta);
        comp.setFont(font);

        return font;
    }

    // JPanel: replacePane.

    private JPanel createReplacePane()
    {
        // Rows in order: new element name, replace attribute value, set or remove a named
        // attribute, and replace text; this whole section is hidden unless replace mode is on.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(
                            Msg.msg("SRP.replaceElement")));

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.WEST;

        // replaceNameToggle, replaceNameField:

        String text = Msg.msg("SRP.replaceName");
        replaceNameToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(replaceNameToggle, text);
        replaceNameToggle.setActionCommand("toggleReplaceName");
        replaceNameToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy = 0;
        panel.add(replaceNameToggle, DialogUtil.px(gc));

        replaceNameField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.right = 5;
        panel.add(replaceNameField, DialogUtil.px(gc));

        // replaceAttrToggle:

        text = Msg.msg("SRP.replaceAttr");
        // This row has no name field of its own: it acts on the attribute picked by the search
        // criterion, and toggleSearchAttr enables it only while attribute search is checked.
        replaceAttrToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(replaceAttrToggle, text);
        replaceAttrToggle.setActionCommand("toggleReplaceAttr");
        replaceAttrToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        panel.add(replaceAttrToggle, DialogUtil.px(gc));

        // replaceAttrOpCombo, replaceAttrValueField:

        if (replaceOpItems == null) {
            // One static array shared by the attribute and text replace combos; "-" again maps to
            // null, and validatePane rejects it because a replace operator is required once its
            // checkbox is on.
            replaceOpItems = new LabeledValue[] {
                new LabeledValue("-", null),
                new LabeledValue(ReplaceOp.REPLACE.toLabel(), ReplaceOp.REPLACE),
                new LabeledValue(ReplaceOp.PUT.toLabel()    , ReplaceOp.PUT),
                new LabeledValue(ReplaceOp.REMOVE.toLabel() , ReplaceOp.REMOVE),
            };
        }

        replaceAttrOpCombo = createComboBox(replaceOpItems);
        replaceAttrOpCombo.setActionCommand("selectReplaceAttrOp");
        replaceAttrOpCombo.addActionListener(this);

        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets.top = 2;
        gc.insets.left = 20;
        gc.insets.right = 0;
        panel.add(replaceAttrOpCombo, DialogUtil.px(gc));

        replaceAttrValueField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 5;
        gc.insets.right = 5;
        panel.add(replaceAttrValueField, DialogUtil.px(gc));

        // editAttrToggle, editAttrNameField, editAttrOpCombo,
        // editAttrValueField:

        text = Msg.msg("SRP.editAttr");
        editAttrToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(editAttrToggle, text);
        editAttrToggle.setActionCommand("toggleEditAttr");
        editAttrToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        gc.insets.right = 0;
        panel.add(editAttrToggle, DialogUtil.px(gc));

        editAttrNameField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.right = 5;
        panel.add(editAttrNameField, DialogUtil.px(gc));

        if (editOpItems == null) {
            // The edit operators are PUT and REMOVE only; with REMOVE the value field stays
            // disabled because selectedOpHasArg returns false.
            editOpItems = new LabeledValue[] {
                new LabeledValue("-", null),
                new LabeledValue(EditOp.PUT.toLabel()   , EditOp.PUT),
                new LabeledValue(EditOp.REMOVE.toLabel(), EditOp.REMOVE),
            };
        }

        editAttrOpCombo = createComboBox(editOpItems);
        editAttrOpCombo.setActionCommand("selectEditAttrOp");
        editAttrOpCombo.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.left = 20;
        gc.insets.top = 2;
        gc.insets.right = 0;
        panel.add(editAttrOpCombo, DialogUtil.px(gc));

        editAttrValueField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 5;
        gc.insets.right = 5;
        panel.add(editAttrValueField, DialogUtil.px(gc));

        // replaceTextToggle, replaceTextOpCombo, replaceTextValueField:

        text = Msg.msg("SRP.replaceText");
        replaceTextToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(replaceTextToggle, text);
        replaceTextToggle.setActionCommand("toggleReplaceText");
        replaceTextToggle.addActionListener(this);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.weightx = 0.0;
        gc.insets.top = 10;
        panel.add(replaceTextToggle, DialogUtil.px(gc));

        // Built from the same array as the attribute replace combo, but a JComboBox made from an
        // array gets its own model, so the two combos keep separate selections.
        replaceTextOpCombo = createComboBox(replaceOpItems);
        replaceTextOpCombo.setActionCommand("selectReplaceTextOp");
        replaceTextOpCombo.addActionListener(this);

        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets.top = 2;
        gc.insets.left = 20;
        gc.insets.right = 0;
        // The bottom inset of 5 applies only here, on the last row of the section.
        gc.insets.bottom = 5;
        panel.add(replaceTextOpCombo, DialogUtil.px(gc));

        replaceTextValueField = new JTextField(20);

        gc.gridx++;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.left = 5;
        gc.insets.right = 5;
        panel.add(replaceTextValueField, DialogUtil.px(gc));

        return panel;
    }

    // JPanel: directionPane.

    private JPanel createDirectionPane()
    {
        JPanel panel = new JPanel(DialogUtil.pxFlowLayout(0, 5, 0));

        String text = Msg.msg("SRP.direction");
        panel.add(new JLabel(text));

        text = Msg.msg("SRP.up");
        directionUp = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(directionUp, text);
        panel.add(directionUp);

        text = Msg.msg("SRP.down");
        directionDown = new JRadioButton(DialogUtil.buttonLabel(text));
        // Down is the default; init's setBackwards later chooses a direction per session, and the
        // button group keeps the two buttons exclusive.
        directionDown.setSelected(true);
        DialogUtil.setMnemonic(directionDown, text);
        panel.add(directionDown);

        directionGroup = new ButtonGroup();
        directionGroup.add(directionUp);
        directionGroup.add(directionDown);

        return panel;
    }

    // JPanel: buttonsPane.

    private JPanel createButtonsPane()
    {
        // Action buttons fill one column at equal width because of the HORIZONTAL fill; glue
        // placed last soaks up spare height so the buttons stay at the top.
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.insets.right = 5;
        gc.anchor = GridBagConstraints.CENTER;

        // findButton:

        String text = Msg.msg("SRP.find");
        findButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(findButton, text);
        findButton.setActionCommand("findAction");
        findButton.addActionListener(this);

        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0.0;
        panel.add(findButton, DialogUtil.px(gc));

        // replaceButton:

        text = Msg.msg("SRP.replace");
        replaceButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(replaceButton, text);
        replaceButton.setActionCommand("replaceAction");
        replaceButton.addActionListener(this);

        gc.gridy++;
        panel.add(replaceButton, DialogUtil.px(gc));

        // replaceAllButton:

        text = Msg.msg("SRP.replaceAll");
        replaceAllButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(replaceAllButton, text);
        replaceAllButton.setActionCommand("replaceAllAction");
        replaceAllButton.addActionListener(this);

        gc.gridy++;
        panel.add(replaceAllButton, DialogUtil.px(gc));

        // resetButton:

        text = Msg.msg("SRP.reset");
        resetButton = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(resetButton, text);
        resetButton.setActionCommand("resetPane");
        resetButton.addActionListener(this);

        gc.gridy++;
        // The top gap of 60 sets Reset and History apart from the three buttons that run a search.
        gc.insets.top = 60;
        panel.add(resetButton, DialogUtil.px(gc));

        // historyButton:

        text = Msg.msg("SRP.history");
        // The same icon is set as the disabled icon so it is not greyed out, and LEADING puts the
        // text before the icon, like a drop-down arrow.
        IconResource icon = new IconResource(SearchReplacePane.class, "combo.png");
        historyButton = new JButton(DialogUtil.buttonLabel(text), icon);
        historyButton.setDisabledIcon(icon);
        historyButton.setHorizontalTextPosition(SwingConstants.LEADING);
        historyButton.setIconTextGap(AWTUtil.px(2));
        DialogUtil.setMnemonic(historyButton, text);
        historyButton.setActionCommand("historyAction");
        historyButton.addActionListener(this);

        gc.gridy++;
        gc.insets.top = 5;
        gc.insets.bottom = 5;
        panel.add(historyButton, DialogUtil.px(gc));

        // vSpace:

        gc.gridy++;
        // The glue in the last row takes all spare vertical space (weighty 1.0), pushing every
        // button above it to the top.
        gc.fill = GridBagConstraints.VERTICAL;
        gc.weighty = 1.0;
        gc.insets.top = 0;
        gc.insets.bottom = 0;
        panel.add(Box.createGlue(), DialogUtil.px(gc));

        return panel;
    }

    // ActionListener: actionPerformed, etc.

    public void actionPerformed(ActionEvent ev)
    {
        // Each command string here must match a setActionCommand call in the builders; an unknown
        // command is ignored.
        String command = ev.getActionCommand();

        if ("toggleSearchName".equals(command)) {
            toggleSearchName();
        } else if ("toggleSearchAttr".equals(command)) {
            toggleSearchAttr();
        } else if ("toggleSearchText".equals(command)) {
            toggleSearchText();
        } else if ("toggleReplaceName".equals(command)) {
            toggleReplaceName();
        } else if ("toggleReplaceAttr".equals(command)) {
            toggleReplaceAttr();
        } else if ("toggleEditAttr".equals(command)) {
            toggleEditAttr();
        } else if ("toggleReplaceText".equals(command)) {
            toggleReplaceText();
        } else if ("selectSearchAttrOp".equals(command)) {
            selectSearchAttrOp();
        } else if ("selectSearchTextOp".equals(command)) {
            selectSearchTextOp();
        } else if ("selectReplaceAttrOp".equals(command)) {
            selectReplaceAttrOp();
        } else if ("selectEditAttrOp".equals(command)) {
            selectEditAttrOp();
        } else if ("selectReplaceTextOp".equals(command)) {
            selectReplaceTextOp();
        } else if ("findAction".equals(command)) {
            findAction();
        } else if ("replaceAction".equals(command)) {
            replaceAction();
        } else if ("replaceAllAction".equals(command)) {
            replaceAllAction();
        } else if ("resetPane".equals(command)) {
            resetPane();
        } else if ("historyAction".equals(command)) {
            historyAction();
        }
    }

    // Live updates.

    private void toggleSearchName()
    {
        // Each toggle handler sets the enabled state of the controls in its row from the checkbox,
        // so it must run after any setSelected done in code, as resetPane and fillPane do.
        boolean active = searchNameToggle.isSelected();

        searchNameField.setEnabled(active);
    }

    private void toggleSearchAttr()
    {
        boolean active = searchAttrToggle.isSelected();

        searchAttrNameField.setEnabled(active);
        searchAttrOpCombo.setEnabled(active);
        // The value field needs both the checkbox and an operator with an argument; for example,
        // "-" or no selection leaves it disabled.
        searchAttrValueField.setEnabled(active && selectedOpHasArg(searchAttrOpCombo));

        // Replacing an attribute value needs an attribute search. When that search is switched
        // off, the replace checkbox is unchecked before toggleReplaceAttr runs, because that
        // handler reads isSelected.
        replaceAttrToggle.setEnabled(active);

        if (!active) {
            replaceAttrToggle.setSelected(false);
            toggleReplaceAttr();
        }
    }

    private void toggleSearchText()
    {
        boolean active = searchTextToggle.isSelected();

        searchTextOpCombo.setEnabled(active);
        searchTextValueField.setEnabled(active && selectedOpHasArg(searchTextOpCombo));
    }

    private void toggleReplaceName()
    {
        boolean active = replaceNameToggle.isSelected();

        replaceNameField.setEnabled(active);
    }

    private void toggleReplaceAttr()
    {
        boolean active = replaceAttrToggle.isSelected();

        replaceAttrOpCombo.setEnabled(active);
        replaceAttrValueField.setEnabled(active && selectedOpHasArg(replaceAttrOpCombo));
    }

    private void toggleEditAttr()
    {
        boolean active = editAttrToggle.isSelected();

        editAttrNameField.setEnabled(active);
        editAttrOpCombo.setEnabled(active);
        editAttrValueField.setEnabled(active && selectedOpHasArg(editAttrOpCombo));
    }

    private void toggleReplaceText()
    {
        boolean active = replaceTextToggle.isSelected();

        replaceTextOpCombo.setEnabled(active);
        replaceTextValueField.setEnabled(active && selectedOpHasArg(replaceTextOpCombo));
    }

    private void selectSearchAttrOp()
    {
        // These select handlers ignore the checkbox. The combos are disabled while their checkbox
        // is off, and the toggle handlers called after code changes in resetPane and fillPane
        // recompute the field with the checkbox state included.
        searchAttrValueField.setEnabled(selectedOpHasArg(searchAttrOpCombo));
    }

    private void selectSearchTextOp()
    {
        searchTextValueField.setEnabled(selectedOpHasArg(searchTextOpCombo));
    }

    private void selectReplaceAttrOp()
    {
        replaceAttrValueField.setEnabled(selectedOpHasArg(replaceAttrOpCombo));
    }

    private void selectEditAttrOp()
    {
        editAttrValueField.setEnabled(selectedOpHasArg(editAttrOpCombo));
    }

    private void selectReplaceTextOp()
    {
        replaceTextValueField.setEnabled(selectedOpHasArg(replaceTextOpCombo));
    }

    private static boolean selectedOpHasArg(JComboBox<LabeledValue> combo)
    {
        // False for an empty selection, for "-" (null value) and for either REMOVE; true for every
        // other operator, for example EQUALS, MATCHES, PUT or REPLACE.
        LabeledValue item = (LabeledValue) combo.getSelectedItem();

        return item != null && item.value != null &&
            item.value != EditOp.REMOVE && item.value != ReplaceOp.REMOVE;
    }

    // Buttons: find, replace, replaceAll.

    private void findAction()
    {
        // validatePane has already shown any error, so a null result just stops here; a valid
        // request is stored in the history even if the search then finds nothing.
        SearchReplaceInfo info = validatePane();
        if (info == null) {
            return;
        }

        addToHistory(history, info);

        // The location saved by init goes into navigation history only after the first find that
        // returns true, and is then cleared, so later finds in the same session add nothing.
        if (searchReplace.find(info, directionUp.isSelected()) && backLocation != null) {
            NavigationHistory.add(docView.getPanel(), backLocation);
            backLocation = null;
        }
    }

    // Action-preamble: validatePane, etc.

    private SearchReplaceInfo validatePane()
    {
        // Reads only the enabled criteria into a new SearchReplaceInfo. Any getter that returns
        // null has already shown an error and marked its field, so each null check simply returns
        // null.
        SearchReplaceInfo info = new SearchReplaceInfo();

        if (searchNameToggle.isSelected()) {
            info.searchName = getNameMatcher(searchNameField, false);
            if (info.searchName == null) {
                return null;
            }
        }

        // A one-slot out-parameter shared by every getOpArg call; getOpArg sets m[0] to null
        // first, so a compiled pattern from the attribute criterion cannot carry over into the
        // text criterion.
        Matcher[] m = new Matcher[1];

        if (searchAttrToggle.isSelected()) {
            info.searchAttrName = getNameMatcher(searchAttrNameField, true);
            if (info.searchAttrName == null) {
                return null;
            }

            // For search, "-" is allowed and means no operator, in which case no value is read and
            // the value and matcher stay unset.
            info.searchAttrOp = (SearchOp) getOp(searchAttrOpCombo, /*required*/false);
            if (info.searchAttrOp != null) {
                info.searchAttrValue = getOpArg(info.searchAttrOp,
                                                searchAttrValueField, m);
                if (info.searchAttrValue == null) {
                    return null;
                }

                info.searchAttrMatcher = m[0];
            }
        }

        if (searchTextToggle.isSelected()) {
            // searchText is set true even with no operator, so the text criterion counts whether
            // or not a value is given.
            info.searchText = true;

            info.searchTextOp = (SearchOp) getOp(searchTextOpCombo, /*required*/false);
            if (info.searchTextOp != null) {
                info.searchTextValue = getOpArg(info.searchTextOp,
                                                searchTextValueField, m);
                if (info.searchTextValue == null) {
                    return null;
                }

                info.searchTextMatcher = m[0];
            }
        }

        // Replace settings are read only in replace mode and only when some search criterion
        // exists; in find mode any replace controls are skipped entirely.
        if (replaceMode && !info.isEmpty()) {
            if (replaceNameToggle.isSelected()) {
                info.replaceName = getName(replaceNameField, false);
                if (info.replaceName == null) {
                    return null;
                }
            }

            if (replaceAttrToggle.isSelected()) {
                info.replaceAttrOp = (ReplaceOp) getOp(replaceAttrOpCombo, /*required*/true);
                if (info.replaceAttrOp == null) {
                    return null;
                }

                info.replaceAttrValue = getOpArg(info.replaceAttrOp,
                                                 replaceAttrValueField, m);
                // getOpArg returns null for REMOVE and the text itself for REPLACE and PUT, so a
                // null value is accepted only with REMOVE.
                if (info.replaceAttrValue == null &&
                    info.replaceAttrOp != ReplaceOp.REMOVE) {
                    return null;
                }
            }

            if (editAttrToggle.isSelected()) {
                // The true flag asks Name.parse to read the text as an attribute name, the same
                // flag getNameMatcher is given for the attribute search field.
                info.editAttrName = getName(editAttrNameField, true);
                if (info.editAttrName == null) {
                    return null;
                }

                info.editAttrOp = (EditOp) getOp(editAttrOpCombo, /*required*/true);
                if (info.editAttrOp == null) {
                    return null;
                }

                info.editAttrValue = getOpArg(info.editAttrOp,
                                              editAttrValueField, m);
                if (info.editAttrValue == null &&
                    info.editAttrOp != EditOp.REMOVE) {
                    return null;
                }
            }

            if (replaceTextToggle.isSelected()) {
                info.replaceTextOp = (ReplaceOp) getOp(replaceTextOpCombo, /*required*/true);
                if (info.replaceTextOp == null) {
                    return null;
                }

                info.replaceTextValue = getOpArg(info.replaceTextOp,
                                                 replaceTextValueField, m);
                if (info.replaceTextValue == null &&
                    info.replaceTextOp != ReplaceOp.REMOVE) {
                    return null;
                }
            }

            // Now fix info.
            if (info.searchName != null && info.replaceName != null &&
                info.searchName.names.length == 1 &&
                info.searchName.names[0] == info.replaceName) {
                // When the search matches exactly one name and it is the very same Name object as
                // the new name (compared by identity, ==), renaming would change nothing, so the
                // rename is dropped.
                info.replaceName = null; // NOP
            }

            // REPLACE needs an attribute search to act on: without an attribute name it is dropped
            // with its value. With a name but "-" as the search operator it becomes PUT; for
            // example, name id, "-", REPLACE "x" becomes PUT "x".
            if (info.replaceAttrOp == ReplaceOp.REPLACE) {
                if (info.searchAttrName == null) {
                    info.replaceAttrOp = null;
                    info.replaceAttrValue = null;
                } else if (info.searchAttrOp == null) {
                    // Make this a "PUT".
                    info.replaceAttrOp = ReplaceOp.PUT;
                }
            }

            // Likewise, REPLACE on text with no text operator to match becomes PUT of the given
            // value.
            if (info.replaceTextOp == ReplaceOp.REPLACE &&
                info.searchTextOp == null) {
                // Make this a "PUT".
                info.replaceTextOp = ReplaceOp.PUT;
            }
        }

        // Runs in both modes. A request with no criteria beeps, moves focus to the first checkbox
        // and yields null, which the action handlers treat like any other validation failure.
        if (info.isEmpty()) {
            Toolkit tk = searchNameToggle.getToolkit();
            tk.beep();

            searchNameToggle.requestFocus();
            info = null;
        }

        return info;
    }

    private NameMatcher getNameMatcher(JTextField field, boolean attrName)
    {
        // The text is trimmed, then parsed against the current document; on failure an error
        // naming the text is shown, the field is marked bad, and null is returned for validatePane
        // to stop on.
        String text = field.getText().trim();

        NameMatcher m = NameMatcher.parse(text, attrName, docView.getDocument());
        if (m == null) {
            Alert.showError(this, Msg.msg("SRP.badNameMatcher", text));
            DialogUtil.badField(field);
        }

        return m;
    }

    private Object /*SearchOp or ReplaceOp or EditOp*/ getOp(JComboBox<LabeledValue> combo,
                                                             boolean required)
    {
        // Returns the selected operator object. "-" or no selection gives null, and required only
        // decides whether that null also brings up an error and moves focus to the combo.
        LabeledValue item = (LabeledValue) combo.getSelectedItem();
        if (item != null && item.value != null) {
            return item.value;
        }

        if (required) {
            Alert.showError(this, Msg.msg("SRP.unspecifiedOp"));
            combo.requestFocus();
        }

        return null;
    }

    private String getOpArg(Object op, JTextField field, Matcher[] m)
    {
        // Rules by operator: EQUALS and both PUTs trim and allow empty text; CONTAINS keeps spaces
        // but rejects empty text; CONTAINS_ITEM trims and needs exactly one list item; MATCHES
        // trims, rejects empty text and must compile; both REMOVEs give null; REPLACE keeps the
        // raw text.
        String s = field.getText();
        m[0] = null;

        if (op == SearchOp.EQUALS || op == ReplaceOp.PUT || op == EditOp.PUT) {
            s = s.trim();
        } else if (op == SearchOp.CONTAINS) {
            // CONTAINS is not trimmed, so a single space is a valid value and matches text that
            // contains a space.
            if (s.length() == 0) {
                Alert.showError(this, Msg.msg("SRP.unspecifiedValue"));
                DialogUtil.badField(field);
                return null;
            }
        } else if (op == SearchOp.CONTAINS_ITEM) {
            s = s.trim();

            String[] items = XMLText.splitList(s);
            // XMLText.splitList must give exactly one item; an empty value or a list of several
            // items shows an error that includes the trimmed text.
            if (items.length != 1) {
                Alert.showError(this, Msg.msg("SRP.badItem", s));
                DialogUtil.badField(field);
                return null;
            }
        } else if (op == SearchOp.MATCHES) {
            s = s.trim();
            if (s.length() == 0) {
                Alert.showError(this, Msg.msg("SRP.unspecifiedValue"));
                DialogUtil.badField(field);
                return null;
            }

            try {
                // Compiling here reports regex syntax errors before any search runs; the Matcher,
                // built on empty input, reaches validatePane through m[0].
                m[0] = Pattern.compile(s).matcher("");
            } catch (PatternSyntaxException e) {
                Alert.showError(this, Msg.msg("SRP.badRE", s,
                                              ThrowableUtil.reason(e)));
                DialogUtil.badField(field);
                return null;
            }
        } else if (op == ReplaceOp.REMOVE || op == EditOp.REMOVE) {
            s = null;
        }

        return s;
    }

    private Name getName(JTextField field, boolean attrName)
    {
        // Same flow as getNameMatcher, but yields one Name, used for the new element name and the
        // edited attribute name.
        String text = field.getText().trim();

        Name name = Name.parse(text, attrName, docView.getDocument());
        if (name == null) {
            Alert.showError(this, Msg.msg("SRP.badName", text));
            DialogUtil.badField(field);
        }

        return name;
    }

    // History.

    private static void addToHistory(List<SearchReplaceInfo> history,
                                     SearchReplaceInfo info)
    {
        // Most-recent-first list with no duplicates by equals. An info equal to the head is left
        // alone; otherwise any equal entry is removed, the tail is cut below MAX_HISTORY_SIZE, and
        // the info goes in front.
        int n = history.size();
        if (n > 0 && history.get(0).equals(info)) {
            return;
        }

        if (history.remove(info)) {
            --n;
        }

        // For example, with 15 entries and a new info that is not in the list, n is 15, so index
        // 14 is removed and n drops to 14; after the insert there are 15 again. If the info was
        // already at index 5, removing it brings n to 14 and nothing is cut.
        for (; n >= MAX_HISTORY_SIZE; --n) {
            history.remove(n - 1);
        }

        history.add(0, info);
    }

    private void replaceAction()
    {
        // Same flow as findAction, but the navigation-history decision comes from element 0 of
        // selectedByReplace as left by the helper call, not from a return value.
        SearchReplaceInfo info = validatePane();
        if (info == null) {
            return;
        }

        addToHistory(history, info);

        searchReplace.replace(info, directionUp.isSelected(), selectedByReplace);
        if (selectedByReplace[0] && backLocation != null) {
            NavigationHistory.add(docView.getPanel(), backLocation);
            backLocation = null;
        }
    }

    private void replaceAllAction()
    {
        // Same flow as replaceAction, with replaceAll doing the work over the document in the
        // chosen direction.
        SearchReplaceInfo info = validatePane();
        if (info == null) {
            return;
        }

        addToHistory(history, info);

        searchReplace.replaceAll(info, directionUp.isSelected(), selectedByReplace);
        if (selectedByReplace[0] && backLocation != null) {
            NavigationHistory.add(docView.getPanel(), backLocation);
            backLocation = null;
        }
    }

    // Button: resetPane.

    private void resetPane()
    {
        // Clears every criterion and re-runs each toggle handler so the enabled states follow the
        // unchecked boxes. Direction, mode and history are left unchanged. Resetting the attribute
        // search also unchecks and disables replace-attribute through toggleSearchAttr.
        searchNameToggle.setSelected(false);
        searchNameField.setText("");
        toggleSearchName();

        searchAttrToggle.setSelected(false);
        searchAttrNameField.setText("");
        searchAttrOpCombo.setSelectedIndex(0);
        searchAttrValueField.setText("");
        toggleSearchAttr();

        searchTextToggle.setSelected(false);
        searchTextOpCombo.setSelectedIndex(0);
        searchTextValueField.setText("");
        toggleSearchText();

        replaceNameToggle.setSelected(false);
        replaceNameField.setText("");
        toggleReplaceName();

        replaceAttrToggle.setSelected(false);
        replaceAttrOpCombo.setSelectedIndex(0);
        replaceAttrValueField.setText("");
        toggleReplaceAttr();

        editAttrToggle.setSelected(false);
        editAttrNameField.setText("");
        editAttrOpCombo.setSelectedIndex(0);
        editAttrValueField.setText("");
        toggleEditAttr();

        replaceTextToggle.setSelected(false);
        replaceTextOpCombo.setSelectedIndex(0);
        replaceTextValueField.setText("");
        toggleReplaceText();
    }

    // Button: history.

    private void historyAction()
    {
        // The popup is built on first use only; its list model is refilled from history each time,
        // so it shows the current order.
        if (historyMenu == null) {
            historyMenu = createHistoryMenu();
        }

        historyListModel.removeAllElements();
        for (SearchReplaceInfo info : history) {
            historyListModel.addElement(info);
        }

        // Leaves no row selected, so picking an entry, including the one picked last time,
        // registers as a selection change; valueChanged ignores the null selection this produces.
        historyList.clearSelection(); // IMPORTANT
        // Index 0 is the most recent request, so the list opens scrolled to the top.
        historyList.ensureIndexIsVisible(0);

        DialogUtil.showMenu(historyMenu, historyButton);
    }

    private JPopupMenu createHistoryMenu()
    {
        // The popup holds only a scrolled list. Its height comes from 20 visible rows; its width
        // is 60 widths of "x" in the list font, so a 7-pixel "x" gives 420 pixels.
        JPopupMenu menu = new JPopupMenu();
        menu.setLayout(new BorderLayout());

        historyListModel = new DefaultListModel<SearchReplaceInfo>();
        historyList = new JList<SearchReplaceInfo>(historyListModel);

        // The list uses a smaller plain font; the returned font is the one measured below for the
        // popup width.
        Font font = adjustFont(historyList, /*plain*/true, /*smaller*/true);
        
        historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        historyList.setVisibleRowCount(20);
        historyList.setCellRenderer(new HistoryRenderer());
        historyList.addListSelectionListener(this);

        JScrollPane scrollPane = DialogUtil.createScrollPane(historyList);

        int charWidth = historyList.getFontMetrics(font).charWidth('x');
        Dimension size = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(60*charWidth, size.height));

        menu.add(scrollPane, BorderLayout.CENTER);

        return menu;
    }

    /**
     * Renders history entries through their toString. Text spanning several lines is turned into
     * HTML and drawn bold, while single-line entries keep the base renderer's look.
     */
    private static final class HistoryRenderer extends ZebraRenderer
    {
        /**
         * Derived once, from the list font the first time it is needed, then reused for every
         * later row.
         */
        private Font boldFont;

        public Component getListCellRendererComponent(
            JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            boolean changed = false;

            if (value != null) {
                String s = value.toString();

                int newline = s.indexOf('\n');
                if (newline >= 0) {
                    value = DialogUtil.multiLineToHTML(s);
                    changed = true;
                }
            }

            // The possibly converted value goes to the base renderer, and the bold font is applied
            // afterwards so it is the last font set on the component.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (changed) {
                if (boldFont == null) {
                    boldFont = AWTUtil.pxDeriveFont(list.getFont(), Font.BOLD, 0);
                }

                setFont(boldFont);
            }

            return this;
        }
    }

    public void valueChanged(ListSelectionEvent ev)
    {
        // Fires on every selection change, including the clear done in historyAction; only a real
        // pick hides the popup and copies the entry into the pane.
        SearchReplaceInfo info = historyList.getSelectedValue();
        if (info != null) {
            historyMenu.setVisible(false);
            fillPane(info);
        }
    }

    private void fillPane(SearchReplaceInfo info)
    {
        // Resets first so controls not covered by the entry end up cleared. Each section then sets
        // the checkbox, text and operator before calling its toggle handler. Attribute search is
        // restored before replace-attribute because toggleSearchAttr is what enables that
        // checkbox.
        resetPane();

        Document doc = docView.getDocument();

        if (info.searchName != null) {
            searchNameToggle.setSelected(true);
            searchNameField.setText(info.searchName.format(false, doc));
            toggleSearchName();
        }

        if (info.searchAttrName != null) {
            searchAttrToggle.setSelected(true);
            searchAttrNameField.setText(info.searchAttrName.format(true, doc));

            if (info.searchAttrOp != null) {
                // indexOfValue finds the row holding this operator object in the shared array, so
                // the combo shows the same operator that was saved.
                searchAttrOpCombo.setSelectedIndex(LabeledValue.indexOfValue(
                                                       searchAttrOpItems,
                                                       info.searchAttrOp));
                searchAttrValueField.setText(info.searchAttrValue);
            }

            toggleSearchAttr();
        }

        if (info.searchText) {
            searchTextToggle.setSelected(true);

            if (info.searchTextOp != null) {
                // The text combo has no CONTAINS_ITEM entry, so a text operator of that kind is
                // shown as CONTAINS.
                SearchOp op = (info.searchTextOp == SearchOp.CONTAINS_ITEM) ?
                    SearchOp.CONTAINS : info.searchTextOp;

                searchTextOpCombo.setSelectedIndex(LabeledValue.indexOfValue(
                                                       searchTextOpItems,
                                                       op));
                searchTextValueField.setText(info.searchTextValue);
            }

            toggleSearchText();
        }

        if (info.replaceName != null) {
            replaceNameToggle.setSelected(true);
            replaceNameField.setText(info.replaceName.format(false, doc));
            toggleReplaceName();
        }

        if (info.replaceAttrOp != null) {
            replaceAttrToggle.setSelected(true);

            if (info.replaceAttrOp != null) {
                replaceAttrOpCombo.setSelectedIndex(LabeledValue.indexOfValue(
                                                        replaceOpItems,
                                                        info.replaceAttrOp));
                // For REMOVE the saved value is null, and setText(null) on a Swing text field just
                // empties it.
                replaceAttrValueField.setText(info.replaceAttrValue);
            }

            toggleReplaceAttr();
        }

        if (info.editAttrName != null) {
            editAttrToggle.setSelected(true);
            editAttrNameField.setText(info.editAttrName.format(true, doc));

            if (info.editAttrOp != null) {
                editAttrOpCombo.setSelectedIndex(LabeledValue.indexOfValue(
                                                     editOpItems,
                                                     info.editAttrOp));
                editAttrValueField.setText(info.editAttrValue);
            }

            toggleEditAttr();
        }

        if (info.replaceTextOp != null) {
            replaceTextToggle.setSelected(true);

            if (info.replaceTextOp != null) {
                replaceTextOpCombo.setSelectedIndex(LabeledValue.indexOfValue(
                                                        replaceOpItems,
                                                        info.replaceTextOp));
                replaceTextValueField.setText(info.replaceTextValue);
            }

            toggleReplaceText();
        }
    }

    // Accessors.

    public List<SearchReplaceInfo> getHistory()
    {
        // Returns the live list, not a copy, so callers see later additions and any change they
        // make affects this pane.
        return history;
    }

    public void init(DocumentView docView,
                     boolean replaceMode, boolean backward)
    {
        // The order matters: reset, mode and direction first, then the document view that creates
        // the helper. The location taken last from the view's marks becomes backLocation, which
        // the first successful find or replace adds to navigation history.
        resetPane();

        setReplaceMode(replaceMode);
        setBackwards(backward);
        setDocumentView(docView);

        backLocation = NavigationHistory.locationFromMarks(docView.getMarkManager());
    }

    private void setDocumentView(DocumentView docView)
    {
        // A new SearchReplaceHelper is made for each view; passing null, as finish does, drops
        // both the view and the helper.
        this.docView = docView;

        if (docView == null) {
            searchReplace = null;
        } else {
            searchReplace = new SearchReplaceHelper(docView);
        }
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    private void setReplaceMode(boolean replaceMode)
    {
        // Besides hiding the replace controls, the stored flag makes validatePane skip every
        // replace field in find mode.
        this.replaceMode = replaceMode;

        replaceButton.setVisible(replaceMode);
        replaceAllButton.setVisible(replaceMode);
        replacePane.setVisible(replaceMode);
    }

    private void setBackwards(boolean backwards)
    {
        // true selects Up and false selects Down; the button group clears the other button.
        if (backwards) {
            directionUp.setSelected(true);
        } else {
            directionDown.setSelected(true);
        }
    }

    public void finish()
    {
        // Clears the controls and drops the view, helper and saved location, but keeps history for
        // the next init.
        resetPane();
        setDocumentView(null);
        backLocation = null;
    }

    // Ivars.

    JCheckBox searchNameToggle;
    private JTextField searchNameField;
    private JCheckBox searchAttrToggle;
    private JTextField searchAttrNameField;
    /**
     * Static and built once by the first pane created, then shared by every later instance.
     */
    private static LabeledValue[] searchAttrOpItems;
    private JComboBox<LabeledValue> searchAttrOpCombo;
    /**
     * Derived in createFindPane from searchAttrOpItems, without CONTAINS_ITEM when that entry is
     * present.
     */
    private static LabeledValue[] searchTextOpItems;
    private JTextField searchAttrValueField;
    private JCheckBox searchTextToggle;
    private JComboBox<LabeledValue> searchTextOpCombo;
    private JTextField searchTextValueField;

    private JPanel replacePane;
    private JCheckBox replaceNameToggle;
    private JTextField replaceNameField;
    private JCheckBox replaceAttrToggle;
    /**
     * Shared by the attribute and text replace combos, each with its own model.
     */
    private static LabeledValue[] replaceOpItems;
    private JComboBox<LabeledValue> replaceAttrOpCombo;
    private JTextField replaceAttrValueField;
    private JCheckBox editAttrToggle;
    private JTextField editAttrNameField;
    private static LabeledValue[] editOpItems;
    private JComboBox<LabeledValue> editAttrOpCombo;
    private JTextField editAttrValueField;
    private JCheckBox replaceTextToggle;
    private JComboBox<LabeledValue> replaceTextOpCombo;
    private JTextField replaceTextValueField;

    private ButtonGroup directionGroup;
    /**
     * Package-private, as are searchNameToggle and findButton, so other classes in this package
     * can reach them.
     */
    JRadioButton directionUp;
    private JRadioButton directionDown;
    JButton findButton;
    private JButton replaceButton;
    private JButton replaceAllButton;
    private JButton resetButton;
    private JButton historyButton;

    /**
     * Null until the History button is first used; historyListModel and historyList are created
     * with it.
     */
    private JPopupMenu historyMenu;
    private DefaultListModel<SearchReplaceInfo> historyListModel;
    private JList<SearchReplaceInfo> historyList;

    // Constants.

    private static final int MAX_HISTORY_SIZE = 15;

    // State.

    private DocumentView docView;
    /**
     * Non-null only between init with a document view and finish.
     */
    private SearchReplaceHelper searchReplace;
    /**
     * Set by init, then added to navigation history once after the first success, and null from
     * then on.
     */
    private NavigationHistory.Location backLocation;
    private boolean replaceMode;
    /**
     * Element 0 is read after each replace or replaceAll call to decide whether to add
     * backLocation.
     */
    private boolean[] selectedByReplace;
    private ArrayList<SearchReplaceInfo> history;
}
