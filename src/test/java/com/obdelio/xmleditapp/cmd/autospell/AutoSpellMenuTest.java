package com.obdelio.xmleditapp.cmd.autospell;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.Test;

/**
 * The contextual menu (command contextualMenu) first offers the commands of its group
 * "contextualMenu": the automatic spell checker's menu is one of them, and it applies only to a
 * misspelled word under the pointer, with no selection.
 */
public class AutoSpellMenuTest
{
    @Test
    public void contextualMenuGroupHasTheSpellCheckerMenu()
        throws Exception
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

        AutoSpellMenu menu = null;
        for (Command command : Commands.getAllCommands("contextualMenu")) {
            if (command instanceof AutoSpellMenu)
                menu = (AutoSpellMenu) command;
        }
        assertNotNull(menu);

        // The automatic spell checker is off: no misspelled word anywhere.
        DocumentView view = view("<doc><p>Frst paragrph</p></doc>", "file:/tmp/spell.xml");
        caret(view, (com.obdelio.xml.doc.TextNode)
              view.getDocument().getRootElement().getChildElement(0).getFirstChild(), 2);
        assertFalse(menu.prepareCommand(view, null, 10, 10));
        view.selectNode(view.getDocument().getRootElement().getChildElement(0));
        assertFalse(menu.prepareCommand(view, null, 10, 10));
    }

    @Test
    public void rightClickRunsTheContextualMenu()
    {
        UserInput rightClick = UserInput.get(4, 0, java.awt.event.MouseEvent.MOUSE_PRESSED);
        String command = null;
        for (BindingSpec spec : DefaultBindingSpecs.EDITOR) {
            UserInput[] inputs = spec.getUserInputs();
            if (inputs != null && inputs.length == 1 && rightClick.equals(inputs[0]))
                command = spec.getCommandName();
        }
        assertEquals("contextualMenu", command);
    }
}
