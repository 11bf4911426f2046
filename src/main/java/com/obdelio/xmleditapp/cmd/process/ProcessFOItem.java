/*
 * Runs a formatting-object processor, chosen by name, on an input file and writes the result to an
 * output file. When no processor is registered under that name and a fallback item is set, the
 * whole step is handed to the fallback, which may have its own fallback, forming a chain. The
 * input path, output path and per-item parameters have %-variables substituted, and the paths are
 * resolved against the document directory.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class ProcessFOItem extends ProcessCommandItem
{
    private String processorName;
    private String input;
    private String output;
    private String[] parameters;
    /**
     * Next item in the fallback chain; it is tried only when this item's processor is not
     * registered.
     */
    private ProcessFOItem fallback;

    public ProcessFOItem(
        String processorName,
        String input,
        String output,
        String[] parameters,
        ProcessFOItem fallback)
    {
        this.processorName = processorName;
        this.input = input;
        this.output = output;
        this.parameters = parameters; // possibly null
        this.fallback = fallback; // possibly null
    }

    /**
     * Passes the owning command down the whole fallback chain, so a fallback that runs also knows
     * its command.
     */
    void setProcessCommand(ProcessCommand processCommand)
    {
        super.setProcessCommand(processCommand);

        if (fallback != null) {
            fallback.setProcessCommand(processCommand);
        }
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

    public String execute(
        Document srcDoc,
        File absDocDir, 
        String[] parameters,
        String parameterString,
        String[] variables,
        Console console)
        throws Exception
    {
        FOProcessor foProcessor = FOProcessors.get(processorName);

        // Delegation happens before any substitution or message, so only the fallback that
        // actually runs reports its work.
        if (foProcessor == null && fallback != null) {
            return fallback.execute(srcDoc, absDocDir, 
                parameters, parameterString, variables, console);
        }

        String actualInput =
            substitute(input, parameters, parameterString, variables);
        String actualOutput =
            substitute(output, parameters, parameterString, variables);

        console.showMessage(
            Msg.msg(
                "processingFO", 
                actualInput, actualOutput, processorName),
            Console.MessageType.INFO);

        // -------------------------------------------------------------------

        File inputFile = resolve(actualInput, absDocDir); 

        // The input must be an existing regular file.
        if (!inputFile.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", inputFile));
        }

        File outputFile = resolve(actualOutput, absDocDir);

        // A directory as output becomes a file named after the input inside it; for example, out
        // plus doc.fo gives out/doc.fo. The canonical comparison rejects the case where that file
        // is the input itself.
        if (outputFile.isDirectory()) {
            outputFile = new File(outputFile, inputFile.getName());
            if (outputFile.getCanonicalFile().equals(inputFile.getCanonicalFile())) {
                throw new ProcessCommandItemException(
                    Msg.msg("notAFile", outputFile));
            }
        }

        // -------------------------------------------------------------------

        if (foProcessor == null) {
            // This check comes after the path checks, so a bad path is reported before a missing
            // processor.
            throw new ProcessCommandItemException(
                Msg.msg("foProcessorNotFound", processorName));
        }

        String[] foParameters = null;

        // The field this.parameters holds the item's own name/value pairs. The method parameter
        // holds the invocation arguments used to substitute into them.
        if (this.parameters != null) {
            foParameters = substituteParameters(
                this.parameters,
                parameters,
                parameterString, 
                variables,
                srcDoc);
        } else {
            foParameters = new String[0];
        }

        try {
            foProcessor.processFO(FileUtil.fileToURL(inputFile), outputFile,
                foParameters, console);
        } catch (Exception e) {
            // Any processor failure is rethrown with the processor name and a reason string; the
            // original exception is not attached as a cause.
            throw new ProcessCommandItemException(
                Msg.msg(
                    "foProcessorError",
                    processorName,
                    ThrowableUtil.reason(e)));
        }

        // An FO step writes a file and returns no text output.
        return null;
    }
}
