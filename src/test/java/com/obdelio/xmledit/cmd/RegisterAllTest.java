package com.obdelio.xmledit.cmd;

import static org.junit.Assert.*;

import com.obdelio.xmledit.edit.Commands;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The editor registers its commands by class name (App.registerCommands) and
 * creates each one when a binding, menu or configuration first names it.
 */
public class RegisterAllTest
{
    @Test
    public void everyRegisteredCommandIsCreated()
    {
        RegisterAll.registerAll();
        // The application's command set, whose class has the same simple name, is registered on
        // top.
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

        String[] names = Commands.getAllNames();
        // This guards against an empty table passing the check trivially.
        assertTrue(names.length > 100);

        List<String> missing = new ArrayList<String>();
        for (String name : names) {
            if (Commands.getCommand(name) == null)
                missing.add(name);
        }
        // Comparing as a string lists the missing names in the failure message.
        assertEquals("[]", missing.toString());
    }
}
