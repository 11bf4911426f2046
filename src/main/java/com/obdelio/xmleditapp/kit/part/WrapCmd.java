package com.obdelio.xmleditapp.kit.part;

// A ConvertCmd working in wrap mode.
public class WrapCmd extends ConvertCmd {

    /**
     * The true argument selects wrap mode.
     */
    public WrapCmd() {
        super(true);
    }
}
