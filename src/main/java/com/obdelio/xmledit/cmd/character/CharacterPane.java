package com.obdelio.xmledit.cmd.character;

import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.event.InputEvent;

/**
 * A {@link CharacterChooser} which inserts the character clicked in its
 * table into the document view it is attached to (if any), using the
 * <samp>insertString</samp> command.
 */
public class CharacterPane extends CharacterChooser
    implements CharacterTableListener {

    /**
     * Null while detached. Clicks then insert nothing.
     */
    private DocumentView documentView;

    public CharacterPane() {
        addCharacterTableListener(this);
    }

    /**
     * Attaches this pane to specified view; <code>null</code> detaches it,
     * clicked characters being then inserted nowhere.
     */
    public void setDocumentView(DocumentView view) {
        documentView = view;
    }

    public DocumentView getDocumentView() {
        return documentView;
    }

    //
    // CharacterTableListener.
    //

    public void characterSelected(CharacterTableEvent event) {
        // Other buttons pop up the menu of the chooser.
        if ((event.modifiers & InputEvent.BUTTON1_MASK) == 0 ||
            documentView == null) {
            return;
        }

        // Characters not allowed in XML are never inserted.
        if (!XMLText.isXMLChar(event.character)) {
            getToolkit().beep();
            return;
        }

        // When no insertString command is registered, the click is ignored without a beep.
        Command command = Commands.getCommand("insertString");
        if (command == null) {
            return;
        }

        String s = Character.toString(event.character);
        // executeCommand runs only after prepareCommand accepts the string. A refusal, such as a
        // view that cannot insert here, beeps.
        if (command.prepareCommand(documentView, s, -1, -1)) {
            command.executeCommand(documentView, s, -1, -1);
        } else {
            getToolkit().beep();
        }
    }
}
