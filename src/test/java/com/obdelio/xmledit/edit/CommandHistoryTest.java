package com.obdelio.xmledit.edit;

import static org.junit.Assert.assertEquals;

import com.obdelio.xmledit.gadget.Command;

import org.junit.Test;

/**
 * Edit > Command History names each command it lists.
 */
public class CommandHistoryTest
{
    /**
     * The desktop GUI spec registers convert and wrap for each window; a Wrap run in the first
     * window after Window > New Window is listed as wrap, not as convert (of whose command class
     * the wrap command's is a subclass). Checked again with the two names swapped, so that the
     * superclass's entry comes first in one of the two, whatever the registry's HashMap order.
     */
    @Test
    public void wrapOfAnEarlierWindowIsListedAsWrap()
    {
        // Kept to be restored afterwards, so the registry is left as the other tests expect it.
        Command convert = Commands.getCommand("convert");
        Command wrap = Commands.getCommand("wrap");
        try {
            assertEquals("wrap [implicitElement] tip", listedWrap("convert", "wrap"));
            assertEquals("convert [implicitElement] tip", listedWrap("wrap", "convert"));
        } finally {
            restore("convert", convert);
            restore("wrap", wrap);
        }
    }

    private static String listedWrap(String convertName, String wrapName)
    {
        // The first registration stands for the first window; registering again stands for Window
        // > New Window.
        Command firstWrap = registerConvertAndWrap(convertName, wrapName);
        registerConvertAndWrap(convertName, wrapName);

        CommandHistory history = new CommandHistory();
        history.addCommand(firstWrap, "[implicitElement] tip", "Wrap");
        // The listed name must be the one the wrap command was registered under.
        return history.getCommand(0).toString();
    }

    private static Command registerConvertAndWrap(String convertName, String wrapName)
    {
        Commands.register(convertName, "com.obdelio.xmleditapp.kit.part.ConvertCmd");
        Commands.register(wrapName, "com.obdelio.xmleditapp.kit.part.WrapCmd");
        // Getting convert creates its command too, so instances of both classes exist, as with a
        // real window.
        Commands.getCommand(convertName);
        return Commands.getCommand(wrapName);
    }

    private static void restore(String name, Command command)
    {
        // A name that had no command before is unregistered rather than registered as null.
        if (command == null)
            Commands.unregister(name);
        else
            Commands.register(name, command);
    }
}
