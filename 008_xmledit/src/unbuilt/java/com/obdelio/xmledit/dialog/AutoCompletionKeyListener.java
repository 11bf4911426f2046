/*
 * Auto-completes the attribute name when a space is typed and no wildcard is selected. It raises
 * the editor's doingAutoCompletion flag around the call, so the resulting selection events are
 * ignored, and it consumes the space so the space never reaches the attribute field.
 */
package com.obdelio.xmledit.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AutoCompletionKeyListener extends KeyAdapter {
    private final AttributeEditor attributeEditor;

    AutoCompletionKeyListener(AttributeEditor attributeEditor) {
        this.attributeEditor = attributeEditor;
    }
    
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();

        if (c == ' ' && 
                attributeEditor.wildcardCombo.getSelectedItem() == 
                AttributeEditor.NOT_A_WILDCARD) {
            // The ListSelectionEvents triggered by auto-completion
            // must be ignored.

            attributeEditor.doingAutoCompletion = true;
            attributeEditor.autoCompletion();
            attributeEditor.doingAutoCompletion = false;

            e.consume();
        }
    }
}
