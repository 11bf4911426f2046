/*
 * Checks which items the character chooser's popup menu holds, first with favorites off and then
 * with them on, by reading the action commands of its menu items after a simulated right-button
 * press on the character table.
 */
package com.obdelio.xmledit.cmd.character;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * The popup menu of the character chooser.
 */
public class CharacterChooserTest
{
    /**
     * Returns the action commands of the menu items in menu order, skipping any component that is
     * not a JMenuItem.
     */
    private static List<String> popupCommands(CharacterChooser chooser)
    {
        // A press at (5, 5) with button 3 and the popup trigger flag set, sent from the table
        // itself.
        MouseEvent e = new MouseEvent(chooser.getCharacterTable(), MouseEvent.MOUSE_PRESSED,
                                      0L, 0, 5, 5, 1, true, MouseEvent.BUTTON3);
        try {
            chooser.popupMenu(e);
        } catch (IllegalComponentStateException notShowing) {
            // The menu is built, but the table is not on a screen to show it on.
        }

        List<String> commands = new ArrayList<String>();
        for (Component item : chooser.popupMenu.getComponents()) {
            if (item instanceof JMenuItem)
                commands.add(((JMenuItem) item).getActionCommand());
        }
        return commands;
    }

    @Test
    public void theFontItemsAreInThePopupWithOrWithoutFavorites()
    {
        CharacterChooser chooser = new CharacterChooser();
        assertEquals("[copyToClipboard, chooseFont, resetFont]",
                     popupCommands(chooser).toString());

        // An empty favorites array is enough for the favorites items to appear once favorites are
        // shown.
        chooser.setFavorites(new char[0]);
        chooser.setShowingFavorites(true);
        assertEquals("[copyToClipboard, addToFavorites, removeFromFavorites, showFavorites," +
                     " chooseFont, resetFont]", popupCommands(chooser).toString());
    }
}
