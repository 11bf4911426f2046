/*
 * A single shared command that turns down every request: preparing always returns false and
 * executing does nothing and returns null.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;

public final class DisabledCommand implements Command {

    public static DisabledCommand INSTANCE = new DisabledCommand();

    public boolean prepareCommand(Gadget gadget, String command, int x, int y) {
        return false;
    }

    public Object executeCommand(Gadget gadget, String command, int x, int y) {
        return null;
    }
}
