package com.obdelio.xmleditapp.convert;

import com.obdelio.xmleditapp.start.Start;

/**
 * Executable jar's main entry point.
 */
public final class StartConvertDoc {
    /**
     * Startup goes through Start, which gets the main class by name and passes the arguments on
     * unchanged.
     */
    public static void main(String [] args) {
        Start start = new Start();

        // The main class is passed by name.
        start.start("com.obdelio.xmleditapp.convert.ConvertDoc", args);
    }
}
