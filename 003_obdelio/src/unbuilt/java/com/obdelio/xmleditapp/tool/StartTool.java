package com.obdelio.xmleditapp.tool;

import com.obdelio.xmleditapp.start.Start;

/**
 * This is the entry point when running C/XXE in CLI mode.
 */
public final class StartTool {
    public static void main(String[] args) {
        // Hands the Tool class name to Start, which does the actual launch.
        new Start().start("com.obdelio.xmleditapp.tool.Tool", args);
    }
}
