/*
 * Renders a form value editor as a multi-line Swing text area inside a scroll pane. Style
 * parameters set the size in columns and rows and the wrap mode. The same settings build both a
 * cached template component and each live editor component. Live components flag uncommitted edits
 * from document changes, commit on focus loss or on Ctrl/Cmd+Enter, and handle Escape through
 * configure. A "settingValue" client property on the scroll pane keeps values written through
 * setValue from counting as edits. Value, font, color and error methods all reach the text area
 * through the scroll pane's viewport.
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

public final class TextAreaRenderer extends ValueEditorRenderer
{
    /**
     * NONE keeps lines unwrapped, LINE wraps at any character, WORD wraps at word boundaries.
     */
    public enum Wrap
    {
        NONE, LINE, WORD,
    };

    /**
     * Number of columns requested by style; -1 or any non-positive value means unset, and the text
     * area then gets 40 columns.
     */
    public int columns;
    public int rows;
    public Wrap wrap;

    // --------------------------------------------------

    private JTextArea template;

    /**
     * Lazily built together with template by getTemplate and reused afterwards.
     */
    private JScrollPane templateScroller; // template's parent

    // --------------------------------------------------

    public TextAreaRenderer() 
    {
        // Defaults: columns unset, three rows, no wrapping.
        columns = -1;
        rows = 3;
        wrap = Wrap.NONE;

        template = null;
        templateScroller = null;
    }

    /**
     * Reads columns, rows and wrap from key/value pairs after the superclass has consumed its own
     * parameters; keys it does not recognize are skipped.
     */
    public void setParameters(StyleValue[] parameters, 
                              Style style, 
                              StyledViewFactory factory,
                              Element element, 
                              Name attributeName)
    {
        super.setParameters(parameters, style, factory, 
                            element, attributeName);

        int nPara = (parameters.length/2)*2; // just in case...

        for (int i = 0; i < nPara; i += 2) {
            StyleValue key = parameters[i];

            // The first non-identifier key ends parsing; settings read before it are kept.
            if (key.type != StyleValue.Type.IDENTIFIER)
                return;

            String s;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(key.string)) {
                // A missing or unreadable value falls back to -1, leaving columns unset.
                columns = value.intValue(element, -1);
            } else if ("rows".equals(key.string)) {
                rows = value.intValue(element, -1);
                // Zero, negative or unreadable row counts fall back to 3, so the text area always
                // has at least one row.
                if (rows <= 0) {
                    rows = 3;
                }
            } else if ("wrap".equals(key.string)) {
                s = value.stringValue(element);
                // An unrecognized wrap string leaves the previous wrap mode unchanged.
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

    // --------------------------------------------------
    // Component renderer stuff.
    // --------------------------------------------------

    public int hashCode() {
        // Combines the superclass hash with the three settings by XOR, matching the fields
        // compared in equals.
        return super.hashCode() ^ 
            columns ^ 
            rows ^ 
            wrap.hashCode();
    }

    /**
     * Two renderers are equal only if the superclass agrees and columns, rows and wrap all match.
     */
    public boolean equals(Object obj) {
        if (obj == null || 
            !(obj instanceof TextAreaRenderer) ||
            !super.equals(obj))
            return false;

        TextAreaRenderer other = (TextAreaRenderer) obj;

        return 
            columns == other.columns &&
            rows == other.rows &&
            wrap == other.wrap;
    }

    /**
     * Returns the scroll pane, not the text area, so the template has the same structure as the
     * components made by doCreateComponent.
     */
    public Component getTemplate() 
    {
        if (template == null) {
            template = createTextArea();
            templateScroller = new JScrollPane(template);
            configureScroller(templateScroller, template);
        }

        return templateScroller;
    }
    
    private JTextArea createTextArea() 
    {
        // The text area starts empty; an unset column count becomes 40 columns.
        JTextArea textArea = new JTextArea("", 
                                           rows, 
                                           (columns > 0) ? columns : 40);
        switch (wrap) {      
        case LINE:
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(false); 
            break;

        case WORD:
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true); 
            break;

        // Default also falls through to NONE, so any other enum value gets no wrapping.
        default:
        case NONE:
            textArea.setLineWrap(false);
            textArea.setWrapStyleWord(false); 
            break;
        }

        return textArea;
    }

    private void configureScroller(JScrollPane scroller, 
                                   JTextArea textArea) 
    {
        // With wrapping the text never overflows sideways, so the horizontal bar is hidden;
        // without it the bar is always shown.
        if (textArea.getLineWrap()) {
            scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            // Scroll bars are made non-focusable so focus traversal goes to the text area, not to
            // the bars.
            scroller.getHorizontalScrollBar().setFocusable(false);
        }

        // The vertical bar is always shown, so the scroll pane's layout stays the same whatever
        // the text length.
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.getVerticalScrollBar().setFocusable(false);
    }

    /**
     * Builds one live editor component; the listeners below capture this editor and this scroller,
     * so the component serves only that editor.
     */
    protected Component doCreateComponent(final ValueEditorVP editor) 
    {
        final JTextArea textArea = createTextArea();
        final JScrollPane scroller = new JScrollPane(textArea);
        configureScroller(scroller, textArea);

        // When true while modifying the component's value 
        // inside setValue(), do not call needCommit().
        scroller.putClientProperty("settingValue", false /* Boolean.FALSE */);

        // Attribute-only changes fire changedUpdate, which does not mark the value as modified;
        // only inserted or removed text does.
        textArea.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent ev) {
                }

                public void insertUpdate(DocumentEvent ev) {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent ev) {
                    needCommit();
                }

                // Flags the editor once per run of edits: programmatic changes inside setValue are
                // ignored, and if a commit is already pending nothing more is sent.
                private void needCommit() 
                {
                    if (Boolean.TRUE.equals(scroller.getClientProperty("settingValue")))
                        return;

                    if (isCommitNeeded(editor, scroller))
                        return;

                    setCommitNeeded(editor, scroller, true);
                    // The owning document is told that changes are pending only on the first edit,
                    // not on each keystroke.
                    SendDocumentEvent.pendingChanges(editor.getView().getModel().getDocument());
                }
            });

        // Leaving the text area commits automatically, but only if there are uncommitted edits.
        textArea.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent ev) {
                    if (isCommitNeeded(editor, scroller))
                        editor.autoCommit(ev);
                }
            });

        // Cmd is used on macOS and Ctrl elsewhere, so the commit shortcut is Cmd+Enter or
        // Ctrl+Enter.
        int modifier = 
            SystemUtil.IS_MAC_OS ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;

        // A new unnamed keymap whose parent is the current one; the two bindings are added on top
        // and every other key falls through to the default bindings.
        Keymap keymap = 
            JTextComponent.addKeymap(null, textArea.getKeymap());

        // Plain Enter still inserts a newline; only the modified Enter commits, and only with
        // pending edits.
        keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifier),
                                     new AbstractAction() {
                                         public void actionPerformed(ActionEvent ev) {
                                             if (isCommitNeeded(editor, scroller))
                                                 commit(editor, scroller, true);
                                         }
                                     });

        // Escape with pending edits calls configure on the editor instead of committing; without
        // pending edits it does nothing.
        keymap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                     new AbstractAction() {
                                         public void actionPerformed(ActionEvent ev) {
                                             if (isCommitNeeded(editor, scroller))
                                                 configure(editor, scroller);
                                         }
                                     });

        textArea.setKeymap(keymap);

        return scroller;
    }
    
    /**
     * Returns false when value is null, which is shown as empty text.
     */
    protected boolean setValue(ValueEditorVP editor, Component component, 
                               String value) 
    {
        JScrollPane scroller = (JScrollPane) component;
        // Raised around setText so the document listener does not mistake this write for a user
        // edit; it is cleared again before returning.
        scroller.putClientProperty("settingValue", true /* Boolean.TRUE */);

        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setText((value != null) ? value : "");

        // Puts the caret at the start so a long value is shown from its first line.
        textArea.setCaretPosition(0);

        scroller.putClientProperty("settingValue", false /* Boolean.FALSE */);

        return (value != null);
    }

    protected String getValue(ValueEditorVP editor, Component component) 
    {
        JScrollPane scroller = (JScrollPane) component;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        return textArea.getText();
    }

    /**
     * On an invalid value, beeps, selects all the text and moves focus there for correction.
     */
    protected void showError(ValueEditorVP editor, Component component) 
    {
        JScrollPane scroller = (JScrollPane) component;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.getToolkit().beep();
        textArea.selectAll();
        textArea.requestFocus();
    }

    protected void setFont(ValueEditorVP editor, Component component, Font font) 
    {
        JScrollPane scroller = (JScrollPane) component;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component component, 
                                 Color color) 
    {
        JScrollPane scroller = (JScrollPane) component;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component component, 
                                 Color color) 
    {
        JScrollPane scroller = (JScrollPane) component;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setBackground(color);
    }

    /**
     * Baselines are computed from the configured row count; the false/true flag picks the first or
     * the last line.
     */
    public int getFirstBaseLine(ComponentImageBox box) 
    {
        return FormUtil.getBaseLine((ValueEditorVP) box, rows, false);
    }

    public int getLastBaseLine(ComponentImageBox box) 
    {
        return FormUtil.getBaseLine((ValueEditorVP) box, rows, true);
    }
}
