/*
 * Renders an XSL-FO file with an FO processor looked up by name, with an optional chain of
 * fallback items. If the named processor is not registered and a fallback exists, the whole
 * execution is handed to that fallback, recursively, and the last link reports the absence as an
 * error. Otherwise the input and output paths are substituted, resolved and checked, the parameter
 * pairs are substituted, and processFO is called with any failure wrapped in a
 * ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;

/**
 * An item of a {@link ProcessCommand} which processes an XSL-FO file
 * using a named FO processor.
 */
public final class ProcessFOItem extends ProcessCommandItem
{
    private String processorName;
    private String input;
    private String output;
    private String[] parameters;
    /**
     * Tried only when this item's processor is not registered; it has its own processor name,
     * paths and parameters.
     */
    private ProcessFOItem fallback;

    public ProcessFOItem(String processorName, String input, String output,
        String[] parameters, ProcessFOItem fallback)
    {
        this.processorName = processorName;
        this.input = input;
        this.output = output;
        this.parameters = parameters;
        this.fallback = fallback;
    }

    /**
     * Propagates the owning command down the whole fallback chain.
     */
    void setProcessCommand(ProcessCommand processCommand)
    {
        super.setProcessCommand(processCommand);

        if (fallback != null)
            fallback.setProcessCommand(processCommand);
    }

    public String getProcessorName()
    {
        return processorName;
    }

    public String getInput()
    {
        return input;
    }

    public String getOutput()
    {
        return output;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    public ProcessFOItem getFallback()
    {
        return fallback;
    }

    public String execute(Document document, File workingDir,
        String[] args, String[] vars, Console console)
        throws Exception
    {
        FOProcessor processor = FOProcessors.get(processorName);

        if (processor == null && fallback != null)
        {
            return fallback.execute(document, workingDir, args, vars, console);
        }
        else
        {
            String input = substitute(this.input, args, vars);
            String output = substitute(this.output, args, vars);

            console.showMessage(Msg.msg("processingFO", 
                    input, output, processorName), 0);

            File inputFile = resolve(input, workingDir);
            // The input must be an existing regular file after resolution.
            if (!inputFile.isFile())
                throw new ProcessCommandItemException(Msg.msg("notAFile", inputFile));

            File outputFile = resolve(output, workingDir);
            // An output directory gets a file named after the input, e.g. input out/a.fo with
            // output "out" gives out/a.fo, which equals the input and is rejected.
            if (outputFile.isDirectory())
            {
                outputFile = new File(outputFile, inputFile.getName());
                if (outputFile.getCanonicalFile().equals(inputFile.getCanonicalFile()))
                    throw new ProcessCommandItemException(Msg.msg("notAFile", outputFile));
            }

            // A missing processor is checked only after the paths, so bad input or output paths
            // are reported first.
            if (processor == null)
            {
                throw new ProcessCommandItemException(
                    Msg.msg("foProcessorNotFound", processorName));
            }

            String[] params;
            // Without configured parameters the processor gets an empty array, never null.
            if (this.parameters != null)
                params = substituteParameters(this.parameters, args, vars, 
                    document);
            else
                params = new String[0];

            try
            {
                processor.processFO(inputFile, outputFile, params, console);
            }
            catch (Exception e)
            {
                // Any processor exception is wrapped so that ProcessCommand shows its short reason
                // together with the processor name.
                throw new ProcessCommandItemException(Msg.msg("foProcessorError", 
                        processorName, MiscUtil.reason(e)));
            }

            // Returns null so an earlier result, such as one from a ReadItem, is kept.
            return null;
        }
    }
}
