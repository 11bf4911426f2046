/*
 * Runs a named FO processor on one input file to produce an output file. execute looks the
 * processor up by name. If it is not registered and a fallback item exists, the whole call goes to
 * the fallback, which may chain further. Otherwise it substitutes and resolves the input and
 * output paths, checks them, substitutes the parameters and calls processFO, turning any failure
 * into a ProcessCommandItemException. setProcessCommand is overridden so every item in the
 * fallback chain gets the same owning command.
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
     * Item tried instead when processorName is not registered; it may itself have a fallback.
     */
    private ProcessFOItem fallback;

    public ProcessFOItem(
        String processorName, String input, String output,
        String[] parameters, ProcessFOItem fallback)
    {
        this.processorName = processorName;
        this.input = input;
        this.output = output;
        this.parameters = parameters;
        this.fallback = fallback;
    }

    void setProcessCommand(ProcessCommand processCommand)
    {
        super.setProcessCommand(processCommand);
        if(fallback != null) {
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
        Document document,
        File workingDir, String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception
    {
        FOProcessor processor = FOProcessors.get(processorName);
        // The fallback runs only when the processor is missing. A missing processor with no
        // fallback is reported after the path checks below, so a bad input path is reported first.
        if(processor == null && fallback != null) {
            return fallback.execute(
                document, workingDir, args, allArgs, vars, console);
        }
            
        String substitutedInput = substitute(input, args, allArgs, vars);
        String substitutedOutput = substitute(output, args, allArgs, vars);

        console.showMessage(
            Msg.msg("processingFO", substitutedInput, substitutedOutput,
                    processorName),
            Console.MessageType.INFO);

        File inputFile = resolve(substitutedInput, workingDir);
        if(!inputFile.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", inputFile));
        }

        File outputFile = resolve(substitutedOutput, workingDir);
        // A directory output becomes <dir>/<input name>; e.g. input doc.fo with output out gives
        // out/doc.fo. This is refused when it lands on the input itself, as when out is the
        // input's own directory.
        if(outputFile.isDirectory()) {
            outputFile = new File(outputFile, inputFile.getName());
            if(outputFile.getCanonicalFile().equals(inputFile.getCanonicalFile())) {
                throw new ProcessCommandItemException(
                    Msg.msg("notAFile", outputFile));
            }
        }

        if(processor == null) {
            throw new ProcessCommandItemException(
                Msg.msg("foProcessorNotFound", processorName));
        }

        String[] params;
        // Null parameters become an empty array.
        if(parameters != null) {
            params = substituteParameters(
                parameters, args, allArgs, vars, document);
        } else {
            params = new String[0];
        }

        try {
            processor.processFO(
                FileUtil.fileToURL(inputFile), outputFile, params, console);
        } catch(Exception e) {
            // The console log gets the detailed reason, while the thrown exception carries only
            // the short reason that ProcessCommand shows as the error.
            console.showMessage(
                Msg.msg("foProcessorError",
                        processorName, ThrowableUtil.detailedReason(e)),
                Console.MessageType.ERROR);

            throw new ProcessCommandItemException(
                Msg.msg("foProcessorError",
                        processorName, ThrowableUtil.reason(e)));
        }

        return null;
    }
}
