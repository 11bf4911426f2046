/*
 * Renderer for a value editor made of a text field followed by an iconic button, laid out so the
 * field takes the spare width. doCreateComponent builds a panel for each editor and wires edits,
 * Enter, focus loss and Escape to the editor's commit state. Subclasses supply the button icon and
 * wire the button through activateButton. The panel's settingValue client property is shared
 * between setValue and the document listener, so programmatic updates are not taken for user
 * edits. Each accessor finds the text field and button by child position, so the panel's child
 * order is fixed.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * <p>
 * A renderer showing a text field followed by a button.
 * </p>
 * <p>
 * Apart from the parameters handled by {@link ValueEditorRenderer}, this
 * class handles the following parameter:
 * </p>
 * 
 * <dl>
 * <dt><code><b>columns</b></code></dt>
 * <dd>Integer. Widget size (in columns).
 * If 0 or negative (default), the text field is 20 columns wide and
 * stretches horizontally.
 * </dd>
 * 
 * </dl>
 */
public abstract class EnhancedFieldRenderer extends ValueEditorRenderer
{
    /**
     * Public because EnhancedField.createGadget reads it to decide horizontal stretching.
     */
    public int columns = -1; // columns
    
    protected EnhancedFieldRenderer()
    {}
    
    /**
     * Gets and sets the value of the <code>columns</code> parameter.
     * See {@link ValueEditorRenderer#setParameters(StyleValue[],Style,StyledViewFactory,Element,Name)}.
     */
    public void setParameters(StyleValue[] paramValues, Style style, 
                              StyledViewFactory factory, 
                              Element element, Name attrName)
    {
        super.setParameters(paramValues, style, factory, element, attrName);
        
        int size = paramValues.length;
        // Rounds down to an even count, so an odd trailing key with no value is dropped. For 5
        // values, pairs 0-1 and 2-3 are read and index 4 is ignored.
        size = (size / 2) * 2;
        
        for (int i = 0; i < size; i += 2)
        {
            StyleValue key = paramValues[i];
            // Keys are expected to have type 2, and scanning stops at the first key that does not.
            if (key.type != 2)
                break;

            String name = key.string;
            StyleValue value = paramValues[i+1];
            
            // A later columns pair overrides an earlier one; -1 is passed to intValue as the
            // fallback.
            if ("columns".equals(name))
                columns = value.intValue(element, -1);
        }
    }    
    
    // Overridden.
    public int hashCode()
    {
        // Includes columns so that hashCode agrees with equals.
        return super.hashCode() ^ columns;
    }
    
    // Overridden.
    public boolean equals(Object o)
    {
        if (o != null && (o instanceof EnhancedFieldRenderer))
        {
            // The parent's fields must match too; only then are the widths compared.
            if (!super.equals(o))
                return false;
            EnhancedFieldRenderer renderer = (EnhancedFieldRenderer) o;

            return (columns == renderer.columns);
        }

        return false;
    }      

    /**
     * Inherits-Doc.
     */
    public Component getTemplate()
    {
        // Built once and cached; editors never share it, because doCreateComponent builds its own
        // panel.
        if (template == null)
            template = createPanel();

        return template;
    }
    
    private JPanel createPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 0;
        gb.fill = GridBagConstraints.VERTICAL;

        // stretchable
        JTextField textField = 
            new JTextField((columns <= 0) ? 20 : columns);
        // The text field gets all extra width through weight 1 and the button gets none, so only
        // the field grows when the panel stretches.
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.weightx = 1;
        // Added first, at child index 0, which getTextField depends on; the button must stay at
        // index 1.
        panel.add(textField, gb);

        // not stretchable
        JButton button = new JButton(getButtonIcon());
        DialogUtil.setIconic(button);
        gb.gridx += 1;
        gb.fill = GridBagConstraints.NONE;
        gb.weightx = 0;
        panel.add(button, gb);

        return panel;
    }

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JPanel panel = createPanel();

        final JTextField textField = getTextField(panel);

        // Any edit not caused by setValue marks the field as needing a commit.
        textField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e)
                {
                    needCommit();
                }

                public void removeUpdate(DocumentEvent e)
                {
                    needCommit();
                }

                public void changedUpdate(DocumentEvent e)
                {}

                private void needCommit()
                {
                    // Skipped while setValue is writing the text. The isCommitNeeded guard means
                    // pendingChanges is called only once per pending commit.
                    if (!Boolean.TRUE.equals(
                            panel.getClientProperty("settingValue")) &&
                        !isCommitNeeded(editor, panel))
                    {
                        setCommitNeeded(editor, panel, true);
                        DocumentUtil.pendingChanges(
                            editor.getView().getModel().getDocument());
                    }
                }
            });

        panel.putClientProperty("settingValue", Boolean.FALSE);
        
        textField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Enter commits right away, but only when an edit is pending.
                    if (isCommitNeeded(editor, panel))
                        commit(editor, panel, true);
                }
            });

        FocusAdapter focusListener = 
            new FocusAdapter() {
                public void focusLost(FocusEvent e)
                {
                    // Leaving the field, or leaving the button, which shares this listener, hands
                    // over to the editor's autoCommit.
                    if (isCommitNeeded(editor, panel))
                        editor.autoCommit(e);
                }
            };

        textField.addFocusListener(focusListener);

        // Escape reconfigures the field when a commit is pending.
        Keymap keymap = JTextComponent.addKeymap(null, textField.getKeymap());
        keymap.addActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            new AbstractAction() {
                public void actionPerformed(ActionEvent e)
                {
                    if (isCommitNeeded(editor, panel))
                        EnhancedFieldRenderer.this.configure(editor, panel);
                }
            });
        textField.setKeymap(keymap);
        
        JButton button = getButton(panel);
        // Subclass wiring for the button runs after the field's own listeners are in place.
        activateButton(editor, panel, textField, button);                
        button.addFocusListener(focusListener);
        
        return panel;
    }

    /**
     * Needs a panel built by createPanel; any other component fails the casts.
     */
    protected final static JTextField getTextField(Component component)
    {
        return (JTextField)
            ((JPanel) component).getComponent(0);
    }

    protected final static JButton getButton(Component component)
    {
        return (JButton)
            ((JPanel) component).getComponent(1);
    }
    
    protected abstract Icon getButtonIcon();

    protected abstract void activateButton(ValueEditorVP editor, 
                                           JPanel panel, 
                                           JTextField textField, 
                                           JButton button);

    // Overridden.
    protected boolean setValue(ValueEditorVP editor, Component component, 
                               String value)
    {
        JPanel panel = (JPanel) component;
        // Marks the change as programmatic so the document listener does not flag a commit. A null
        // value is shown as empty text and is reported by returning false.
        panel.putClientProperty("settingValue", Boolean.TRUE);
        getTextField(component).setText((value != null) ? value : "");
        panel.putClientProperty("settingValue", Boolean.FALSE);

        return (value != null);
    }
    
    // Overridden.
    protected String getValue(ValueEditorVP editor, Component component)
    {
        return getTextField(component).getText();
    }   

    // Overridden.
    protected void showError(ValueEditorVP editor, Component component)
    {
        // Beeps, then selects the whole text and takes focus, so the next keystroke replaces the
        // rejected value.
        JTextField textField = getTextField(component);
        Toolkit toolkit = textField.getToolkit();
        toolkit.beep();
        textField.selectAll();
        textField.requestFocus();        
    }

    // Overridden.
    protected void setFont(ValueEditorVP editor, Component component, 
                           Font font)
    {
        // Style fonts and colors go to the text field only; the button keeps its own look.
        getTextField(component).setFont(font);
    }
    
    // Overridden.
    protected void setForeground(ValueEditorVP editor, Component component, 
                                 Color color)
    {
        getTextField(component).setForeground(color);
    }

    // Overridden.
    protected void setBackground(ValueEditorVP editor, Component component, 
                                 Color color)
    {
        getTextField(component).setBackground(color);
    }

    // Overridden.
    protected void setOpaque(ValueEditorVP editor, Component component, 
                             boolean opaque)
    {
        getTextField(component).setOpaque(opaque);
    }

    public int getFirstBaseLine(ComponentImageBox box) 
    {
        return FormUtil.getBaseLine((ValueEditorVP) box);
    }
    
    public int getLastBaseLine(ComponentImageBox box) 
    {
        // The field holds a single line, so both baselines are the same.
        return getFirstBaseLine(box);
    }
    
    private JPanel template = null;
}
