/*
 * Configures and builds a scrollable multi-line text editor for an element value, sized by columns
 * and rows, with optional line or word wrapping. setParameters fills the columns, rows and wrap
 * fields; createTextArea and configureScroller turn them into a JTextArea inside a JScrollPane,
 * once for the cached template and afresh by doCreateComponent for each editor. Edits mark a
 * commit as needed, which then happens on focus loss or on Ctrl+Enter (Meta+Enter on macOS), while
 * Escape calls configure. setValue and getValue exchange the area's plain text, and a settingValue
 * client property on the scroller keeps programmatic loads from counting as edits.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * A Style.ComponentRenderer which shows a simple, multi-line text editor.
 *
 * <p>The following parameters are accepted by this renderer.
 *
 <style>
 .param {
   vertical-align: top;
 }
 </style>
 *
 * <table class="plain">
 * <tr class="sectionbg">
 *   <td><code>columns</code></td>
 *   <td><p class="param">
 *       Preferred number of columns of the scrollable text area.
 *
 *       <p class="defaultvalue">Default: 40.</td>
 * </tr>
 *
 * <tr class="sectionbg">
 *   <td><code>rows</code></td>
 *   <td><p class="param">
 *       Preferred number of rows of the scrollable text area.
 *
 *       <p class="defaultvalue">Default: 3.</td>
 * </tr>
 *
 * <tr class="sectionbg">
 *   <td><code>wrap</code></td>
 *   <td><p class="param">
 *       Identifier like <code>none</code> <code>line</code> or 
 *       <code>word</code>. Wrapping style. If <code>none</code> source code
 *       lines that exceed the width of the text area are cut off. If
 *       <code>line</code> source code lines that exceed the width of the text
 *       area are wrapped. If <code>word</code> source code lines that exceed
 *       the width of the text area are wrapped on word boundaries.
 *
 *       <p class="defaultvalue">Default: <code>none</code>.</td>
 * </tr>
 * </table>
 */
public final class TextAreaRenderer extends ValueEditorRenderer {
    /**
     * Mapped by createTextArea onto JTextArea's lineWrap and wrapStyleWord settings.
     */
    public static enum Wrap {
        NONE, LINE, WORD;
    }

    /**
     * -1, or any other non-positive value, makes createTextArea use 40 columns.
     */
    public int columns = -1;
    public int rows = 3;
    public Wrap wrap = Wrap.NONE;

    /**
     * Built lazily by getTemplate together with templateScroller; callers receive the scroller,
     * not the area.
     */
    private JTextArea template = null;
    private JScrollPane templateScroller = null;

    public TextAreaRenderer() {
        super("text-area");
    }

    public void setParameters(StyleValue[] parameters, Style style, 
            StyledViewFactory factory, Element owner, Name propertyName) {
        super.setParameters(parameters, style, factory, owner, propertyName);

        // Pairs are read as in the spinner: an odd trailing entry is dropped, and the method
        // returns at the first name that isn't an identifier, skipping the pairs after it. Absent
        // parameters leave their fields as they were.
        int plength = (parameters.length / 2) * 2;

        for (int i = 0; i < plength; i += 2) {
            StyleValue name = parameters[i];
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String s = name.string;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(s)) {
                // Any value, negative included, is stored here; createTextArea later replaces
                // non-positive counts with 40.
                columns = value.intValue(owner, -1);
            } else if ("rows".equals(s)) {
                rows = value.intValue(owner, -1);
                if (rows <= 0) {
                    rows = 3;
                }
            } else if ("wrap".equals(s)) {
                // An unrecognised wrap name leaves the current wrap mode unchanged.
                s = value.stringValue(owner);
                if ("none".equals(s)) {
                    wrap = Wrap.NONE;
                } else if ("line".equals(s)) {
                    wrap = Wrap.LINE;
                } else if ("word".equals(s)) {
                    wrap = Wrap.WORD;
                }
            }
        }        
    }

    /**
     * XORs the three fields that sameTextAreaRenderer compares into the inherited hash, so equal
     * renderers hash alike.
     */
    public int hashCode() {
        return super.hashCode() ^ columns ^ rows ^ wrap.hashCode();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof TextAreaRenderer)) {
            return false;
        }

        return sameTextAreaRenderer((TextAreaRenderer) o);
    }

    protected boolean sameTextAreaRenderer(TextAreaRenderer other) {
        if (!sameValueEditorRenderer(other)) {
            return false;
        }

        return columns == other.columns 
            && rows == other.rows 
            && wrap == other.wrap;
    }

    public Component getTemplate() {
        if (this.template == null) {
            this.template = createTextArea();
            this.templateScroller = new JScrollPane(this.template);

            configureScroller(this.templateScroller, this.template);
        }
        return this.templateScroller;
    }

    private JTextArea createTextArea() {
        int columns = this.columns;
        if (columns <= 0) {
            columns = 40;
        }

        JTextArea area = new JTextArea("", this.rows, columns);

        switch (this.wrap) {
        case LINE:
            area.setLineWrap(true);
            area.setWrapStyleWord(false);
            break;

        case WORD:
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            break;

        default:
            area.setLineWrap(false);
            area.setWrapStyleWord(false);
            break;
        }

        return area;
    }

    private void configureScroller(JScrollPane scroller, JTextArea area) {
        // Wrapped lines always fit the width, so no horizontal bar is needed; without wrapping,
        // both bars are always shown. Neither bar is focusable, so focus traversal skips them.
        if (area.getLineWrap()) {
            scroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            scroller.getHorizontalScrollBar().setFocusable(false);
        }

        scroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.setOpaque(false);
        scroller.getVerticalScrollBar().setFocusable(false);
    }

    /**
     * Unlike getTemplate, each call builds a new area and scroller with their own listeners and
     * key bindings.
     */
    protected Component doCreateComponent(final ValueEditorVP editor) {
        final JTextArea area = createTextArea();
        final JScrollPane scroller = new JScrollPane(area);
        configureScroller(scroller, area);

        // Cf. setValue().
        area.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent e) {
                    needCommit();
                }

                // Plain text doesn't have attributes.
                public void changedUpdate(DocumentEvent e) {
                    // Noop.
                }

                // Because isCommitNeeded is checked first, only the first edit after a commit or
                // load marks the commit as needed and reports pending changes to the document;
                // edits made by setValue are ignored through settingValue.
                private void needCommit() {
                    if (!Boolean.TRUE.equals(scroller.getClientProperty(
                            "settingValue"))) {
                        if (!isCommitNeeded(editor, scroller)) {
                            setCommitNeeded(editor, scroller, true);

                            // Report the uncommitted changes of the document.
                            SendDocumentEvent.pendingChanges(editor.getView(
                                ).getModel().getDocument());
                        }
                    }
                }
            }
        );

        // Cf. setValue().
        Boolean b = Boolean.FALSE;
        // The flag lives on the scroller, since that is the component passed to setValue, not on
        // the area.
        scroller.putClientProperty("settingValue", b);

        area.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (isCommitNeeded(editor, scroller)) {
                        editor.autoCommit(e);
                    }
                }
            });

        // The commit key is Meta+Enter on macOS and Ctrl+Enter elsewhere.
        int modifiers = SystemUtil.IS_MAC_OS ? KeyEvent.META_MASK : 
            KeyEvent.CTRL_MASK;

        Keymap parent = area.getKeymap();
        // A new keymap whose parent is the area's current one adds these bindings for this area
        // alone and keeps every inherited binding.
        Keymap curr = JTextComponent.addKeymap(null, parent);
        curr.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifiers),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (isCommitNeeded(editor, scroller)) {
                        commit(editor, scroller, true);
                    }
                }
            });
        // Escape calls configure only while there are uncommitted edits.
        curr.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    if (isCommitNeeded(editor, scroller)) {
                        configure(editor, scroller);
                    }
                }
            });
        area.setKeymap(curr);

        return scroller;
    }

    /**
     * setText fires remove and insert document events; settingValue makes the listener ignore
     * them, so loading text doesn't count as a user edit. Null text clears the area and returns
     * false, and the caret goes to 0 so the view shows the start of the text.
     */
    protected boolean setValue(ValueEditorVP editor, Component scroller,
            String text) {
        // Cf. doCreateComponent().
        ((JScrollPane) scroller).putClientProperty("settingValue",
            Boolean.TRUE);

        JTextArea area = (JTextArea) ((JScrollPane) 
            scroller).getViewport().getView();

        area.setText((text != null) ? text : "");
        area.setCaretPosition(0);

        // Cf. doCreateComponent().
        ((JScrollPane) scroller).putClientProperty("settingValue",
            Boolean.FALSE);

        return (text != null);
    }

    /**
     * Returns the area's text exactly as typed, without trimming.
     */
    protected String getValue(ValueEditorVP editor, Component scroller) {
        JTextArea area = (JTextArea) ((JScrollPane) 
            scroller).getViewport().getView();

        return area.getText();
    }

    /**
     * Beeps, selects the whole text and takes focus, so the next keystrokes replace the rejected
     * value.
     */
    protected void showError(ValueEditorVP editor, Component scroller) {
        JTextArea area = (JTextArea) ((JScrollPane) 
            scroller).getViewport().getView();

        area.getToolkit().beep();
        area.selectAll();
        area.requestFocus();
    }

    /**
     * Font and colours go to the text area inside the viewport, not to the scroller.
     */
    protected void setFont(ValueEditorVP editor, Component scroller,
            Font font) {
        ((JTextArea) ((JScrollPane) 
            scroller).getViewport().getView()).setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component scroller,
            Color color) {
        ((JTextArea) ((JScrollPane) 
            scroller).getViewport().getView()).setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component scroller,
            Color color) {
        ((JTextArea) ((JScrollPane) 
            scroller).getViewport().getView()).setBackground(color);
    }

    /**
     * configureScroller already makes the scroller non-opaque, and the requested flag is ignored.
     */
    protected void setOpaque(ValueEditorVP editor, Component scroller,
            boolean flag) {
        // Noop.
    }

    /**
     * Both baselines are computed from the row count; the last flag is false here and true in
     * getLastBaseLine.
     */
    public int getFirstBaseLine(ComponentImageBox vp) {
        return FormUtil.getBaseLine((ValueEditorVP) vp, this.rows, false);
    }

    public int getLastBaseLine(ComponentImageBox vp) {
        return FormUtil.getBaseLine((ValueEditorVP) vp, this.rows, true);
    }
}
