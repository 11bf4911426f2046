package com.obdelio.xmledit.command;

/**
 * Implements command <b>wrap</b>.
 *
 * @navigCommand
 */
public class Wrap extends Convert {
    /**
     * Constructor.
     */
    public Wrap() {
        // Passing true selects wrapping behavior in Convert.
        super(true);
    }
}
