package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.xmlutil.Name;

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
 * An editor component used by {@link TextArea}.
 * <a name="Parameters"></a>
 *
 * <p>
 * A renderer supports the following optional parameters:<br>
 *
 * <table border="1" cellspacing="0" cellpadding="3">
 *  <tr>
 *   <th>Parameter</th>
 *   <th>Type</th>
 *   <th>Description</th>
 *  </tr>
 *
 *  <tr>
 *    <td>columns</td>
 *    <td>int</td>
 *    <td>
 *      Number of columns of text. Default is 40.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>rows</td>
 *    <td>int</td>
 *    <td>
 *      Number of rows. Default is 3.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>wrap</td>
 *    <td>string</td>
 *    <td>
 *      Specifies how the component wraps long lines:
 *      <ul>
 *        <li>
 *          <p>1. <span style='-moz-user-select: none'><code>"none"</code></span>.
 *              Has no effect, and lines are not wrapped.</p>
 *        </li>
 *
 *        <li>
 *          <p>2. <span style='-moz-user-select: none'><code>"line"</code></span>.
 *              Break lines between characters.</p>
 *        </li>
 *
 *        <li>
 *          <p>3. <span style='-moz-user-select: none'><code>"word"</code></span>.
 *              Break lines between words; i.e., whitespace characters.</p>
 *        </li>
 *      </ul>
 *
 *      <p>
 *      Default is <span style='-moz-user-select: none'>none</span>.</p>
 *    </td>
 *  </tr>
 * </table>
 *
 * @see TextArea
 * @see <a href='#Parameters'>The parameters supported by TextArea renderer</a>
 */
public final class TextAreaRenderer extends ValueEditorRenderer
{
    /** 
     * Constant used with the wrap parameter.
     *
     * @see #setParameters
     */
    public static final int WRAP_NONE = 0;

    /** 
     * Constant used with the wrap parameter.
     *
     * @see #setParameters
     */
    public static final int WRAP_LINE = 1;

    /** 
     * Constant used with the wrap parameter.
     *
     * @see #setParameters
     */
    public static final int WRAP_WORD = 2;

    /**
     * <code>columns</code> parameter; -1 if absent.
     *
     * @see #setParameters
     */
    public int columns = -1;

    /**
     * <code>rows</code> parameter; 3 if absent.
     *
     * @see #setParameters
     */
    public int rows = 3;

    /**
     * <code>wrap</code> parameter; <code>WRAP_NONE</code> if absent.
     *
     * @see #setParameters
     * @see #WRAP_NONE
     * @see #WRAP_LINE
     * @see #WRAP_WORD
     */
    public int wrap = WRAP_NONE;

    /**
     * Built lazily by getTemplate and kept for reuse; each live editor gets its own text area from
     * doCreateComponent instead.
     */
    private JTextArea template = null;
    private JScrollPane templateScroller = null;

    /**
     * Constructor.
     */
    public TextAreaRenderer()
    {
    }

    /**
     */
    public void setParameters(StyleValue[] parameters, 
        Style style, StyledViewFactory factory, Element element, 
        Name attrName)
    {
        super.setParameters(parameters, style, factory, element, attrName);

        // Parameters come as name/value pairs, so an odd trailing entry is dropped: a length of 5
        // gives a count of 4.
        int count = (parameters.length / 2) * 2;

        for (int i = 0; i < count; i += 2) {
            StyleValue parameter = parameters[i];

            // Type 2 is treated as a string parameter name; anything else ends the scan, so later
            // pairs are ignored.
            if (parameter.type != 2) {
                // Stop at the first parameter name which is not a string.
                break;
            }

            String name = parameter.string;
            StyleValue value = parameters[i + 1];

            if ("columns".equals(name)) {
                // An unparsable or absent value yields -1, and createTextArea then uses 40 columns
                // for any value of 0 or less.
                columns = value.intValue(element, -1);
            } else if ("rows".equals(name)) {
                // Zero, negative or unparsable row counts fall back to the default of 3, because
                // JTextArea needs a positive row count for its preferred height.
                rows = value.intValue(element, -1);
                if (rows <= 0) {
                    rows = 3;
                }
            } else if ("wrap".equals(name)) {
                String s = value.stringValue(element);

                // An unknown wrap string leaves wrap at its current value, which is WRAP_NONE
                // unless an earlier pair set it.
                if ("none".equals(s)) {
                    wrap = WRAP_NONE;
                } else if ("line".equals(s)) {
                    wrap = WRAP_LINE;
                } else if ("word".equals(s)) {
                    wrap = WRAP_WORD;
                }
            }
        }
    }

    /**
     */
    public int hashCode()
    {
        // Uses the same fields as equals, so renderers that are equal always hash alike.
        return super.hashCode() ^ columns ^ rows ^ wrap;
    }

    /**
     */
    public boolean equals(Object obj)
    {
        // The null test is redundant with instanceof, which is already false for null.
        if (obj != null && obj instanceof TextAreaRenderer) {
            if (!super.equals(obj)) {
                return false;
            }

            TextAreaRenderer renderer = (TextAreaRenderer) obj;

            return (
                columns == renderer.columns && 
                rows == renderer.rows &&
                wrap == renderer.wrap);
        }

        return false;
    }

    /**
     */
    public Component getTemplate()
    {
        if (template == null) {
            template = createTextArea();
            // The template is the scroll pane, not the text area, so it is laid out and measured
            // just like a live component.
            templateScroller = new JScrollPane(template);

            configureScroller(templateScroller, template);
        }

        return templateScroller;
    }

    private JTextArea createTextArea()
    {
        // Empty initial text; the real value arrives later through setValue.
        JTextArea textArea = new JTextArea("", rows, columns <= 0 ? 40 : columns);

        switch (wrap) {
        case WRAP_LINE :
            // Wrap lines between any two characters.
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(false);
            break;

        case WRAP_WORD :
            // Wrap lines at whitespace.
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            break;

        case WRAP_NONE :
        default :
            // Don't wrap lines.
            textArea.setLineWrap(false);
            textArea.setWrapStyleWord(false);
            break;
        }

        return textArea;
    }

    /*
     * Sets the scroll bar policies and makes the scroll bars non-focusable.
     */
    private void configureScroller(JScrollPane scroller, JTextArea textArea)
    {
        // Wrapped text never becomes wider than the view, so a horizontal bar would be useless.
        // Without wrapping it stays always visible, which keeps the component's height fixed.
        if (textArea.getLineWrap()) {
            scroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scroller.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

            // Non-focusable scroll bars keep Tab and focus traversal going straight to the text
            // area.
            scroller.getHorizontalScrollBar().setFocusable(false);
        }

        // Always shown so that the width does not change when the text grows past the visible
        // rows.
        scroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        scroller.getVerticalScrollBar().setFocusable(false);
    }

    /**
     */
    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JTextArea textArea = createTextArea();
        final JScrollPane scroller = new JScrollPane(textArea);

        configureScroller(scroller, textArea);

        // Any user edit marks the editor dirty the first time only, so the document is told about
        // pending changes once per editing session.
        textArea.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e)
                {
                    needCommit();
                }
                
                public void removeUpdate(DocumentEvent e)
                {
                    needCommit();
                }
                
                // Attribute changes do not alter the value, so they never mark a commit as needed.
                public void changedUpdate(DocumentEvent e)
                {
                }
                
                private void needCommit()
                {
                    Object settingValue = 
                        scroller.getClientProperty("settingValue");
                    
                    // The flag is set on the scroll pane, not the text area, because setValue only
                    // receives the scroll pane.
                    if (!Boolean.TRUE.equals(settingValue) && 
                        !isCommitNeeded(editor, scroller)) {
                        // The first time the user modifies the content.
                        setCommitNeeded(editor, scroller, true);

                        // Report the pending changes of the document.
                        DocumentUtil.pendingChanges(
                            editor.getView().getModel().getDocument());
                    }
                }
            }
        );

        // Start out clear so that a missing property is never read as being in the middle of
        // setValue.
        scroller.putClientProperty("settingValue", Boolean.FALSE);

        textArea.addFocusListener(
            new FocusAdapter() {
                // Leaving the field with unsaved edits commits them through the editor's
                // auto-commit path.
                public void focusLost(FocusEvent e)
                {
                    if (isCommitNeeded(editor, scroller)) {
                        editor.autoCommit(e);
                    }
                }
            }
        );

        // Commit is Cmd+Enter on Mac OS, Ctrl+Enter elsewhere.
        int modifierMask = PlatformUtil.IS_MAC_OS ? 
            ActionEvent.META_MASK : ActionEvent.CTRL_MASK;

        // A child keymap of the current one, so only this component gets the extra bindings while
        // the inherited ones still apply.
        Keymap keymap = JTextComponent.addKeymap(null, textArea.getKeymap());
        // Plain Enter has to keep inserting a newline in a text area, so committing uses a
        // modifier key.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifierMask), 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    if (isCommitNeeded(editor, scroller)) {
                        commit(editor, scroller, true);
                    }
                }
            }
        );
        // Escape calls configure, which is expected to reload the model value and throw away the
        // pending edit, but it does so only when there is something to discard.
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
            new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    if (isCommitNeeded(editor, scroller)) {
                        configure(editor, scroller);
                    }
                }
            }
        );
        textArea.setKeymap(keymap);

        return scroller;
    }

    /**
     */
    protected boolean setValue(ValueEditorVP editor, Component content, 
        String value)
    {
        JScrollPane scroller = (JScrollPane) content;
        // Suppresses the document listener so that setting the text from the model does not count
        // as a user edit.
        scroller.putClientProperty("settingValue", Boolean.TRUE);

        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        // Null is shown as empty text; the return value tells the caller whether there actually
        // was a value.
        textArea.setText(value == null ? "" : value);
        // Show the beginning of the text.
        textArea.setCaretPosition(0);

        // Reset right after the programmatic update so that later typing is detected again.
        scroller.putClientProperty("settingValue", Boolean.FALSE);

        return (value != null);
    }

    /**
     */
    protected String getValue(ValueEditorVP editor, Component content)
    {
        JScrollPane scroller = (JScrollPane) content;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        return textArea.getText();
    }

    /**
     */
    protected void showError(ValueEditorVP editor, Component content)
    {
        JScrollPane scroller = (JScrollPane) content;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        // Audible cue, then select all the text and take focus so the user can retype the invalid
        // value straight away.
        textArea.getToolkit().beep();

        textArea.selectAll();
        textArea.requestFocus();
    }

    /**
     */
    protected void setFont(ValueEditorVP editor, Component content, 
        Font font)
    {
        JScrollPane scroller = (JScrollPane) content;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setFont(font);
    }

    /**
     */
    protected void setForeground(ValueEditorVP editor, Component content, 
        Color color)
    {
        JScrollPane scroller = (JScrollPane) content;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setForeground(color);
    }

    /**
     */
    protected void setBackground(ValueEditorVP editor, Component content, 
        Color color)
    {
        JScrollPane scroller = (JScrollPane) content;
        JTextArea textArea = (JTextArea) scroller.getViewport().getView();
        textArea.setBackground(color);
    }

    /**
     */
    public int getFirstBaseLine(ComponentImageBox box)
    {
        // The baselines are worked out from the row count; the last argument picks the first or
        // last row.
        return FormUtil.getBaseLine((ValueEditorVP) box, rows, false);
    }

    /**
     */
    public int getLastBaseLine(ComponentImageBox box)
    {
        return FormUtil.getBaseLine((ValueEditorVP) box, rows, true);
    }
}
