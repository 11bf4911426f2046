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
     * the wrap command's is a subclass).
     */
    @Test
    public void wrapOfAnEarlierWindowIsListedAsWrap()
    {
        Command convert = Commands.getCommand("convert");
        Command wrap = Commands.getCommand("wrap");
        try {
            Command firstWrap = registerConvertAndWrap();
            registerConvertAndWrap();

            CommandHistory history = new CommandHistory();
            history.addCommand(firstWrap, "[implicitElement] tip", "Wrap");
            assertEquals("wrap [implicitElement] tip", history.getCommand(0).toString());
        } finally {
            restore("convert", convert);
            restore("wrap", wrap);
        }
    }

    private static Command registerConvertAndWrap()
    {
        Commands.register("convert", "com.obdelio.xmleditapp.kit.part.ConvertCmd");
        Commands.register("wrap", "com.obdelio.xmleditapp.kit.part.WrapCmd");
        Commands.getCommand("convert");
        return Commands.getCommand("wrap");
    }

    private static void restore(String name, Command command)
    {
        if (command == null)
            Commands.unregister(name);
        else
            Commands.register(name, command);
    }
}
