/*
 * Puts the application's own commands into the Commands registry under fixed string names, each
 * registered with the flag true. A caller invokes registerAll to make all of these commands
 * available through the registry.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.edit.Commands;

/**
 * A simple entry point which can be used to register all user-defined commands.
 */
public class RegisterAll
{
    /**
     * Registers all user-defined commands.
     */
    public static final void registerAll()
    {
        // The first argument of each call is the name the command is registered under, so renaming
        // an entry here changes the name that must be used to refer to that command.
        Commands.register("prompt", new Prompt(), true);
        Commands.register("pick", new Pick(), true);
        Commands.register("selectFile", new SelectFile(), true);
        Commands.register("selectConvertedFile",
                          new SelectConvertedFile(), true);
        Commands.register("showMatchingChar", new ShowMatchingChar(), true);
        Commands.register("makeParagraphs", new MakeParagraphs(), true);
        Commands.register("alert", new Alert(), true);
        Commands.register("status", new Status(), true);
        Commands.register("beep", new Beep(), true);
        Commands.register("insertCharByName", new InsertCharByName(), true);

        Commands.register("incrSectionLevel", new IncrSectionLevel(), true);
        Commands.register("decrSectionLevel", new DecrSectionLevel(), true);

        Commands.register("copyAsInclusion", new CopyAsInclusion(), true);
        Commands.register("pasteInclusionEnabled",
                          new PasteInclusionEnabled(), true);
        Commands.register("include", new Include(), true);

        // SetImage and ExtractImage are passed through getInstance instead of a new object, so the
        // registry holds whatever instance those methods return.
        Commands.register("setImage", SetImage.getInstance(), true);
        Commands.register("setObject", new SetObject(), true);

        Commands.register("extractImage", ExtractImage.getInstance(), true);
        Commands.register("extractObject", new ExtractObject(), true);

        Commands.register("resizeSVG", new ResizeSVG(), true);
        Commands.register("selectBlockAtY", new SelectBlockAtY(), true);
        Commands.register("copyToClipboard", new CopyToClipboard(), true);
    }
}
