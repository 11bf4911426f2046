package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;

/**
 * A ProcessFOItem processes an XSL-FO document using a named FO
 * processor.
 *
 * @see com.obdelio.xmleditapp.command.FOProcessor FOProcessor
 * @see com.obdelio.xmleditapp.command.FOProcessors FOProcessors
 */
public final class ProcessFOItem extends ProcessCommandItem
{
    private String processorName;
    private String input;
    private String output;
    private String[] parameters;
    private ProcessFOItem fallback;

    /**
     * Constructs a process FO item.
     *
     * @param input May contain variables.
     * @param output May contain variables.
     * @param parameters An array of key/value pairs as described
     * in <code>ParameterGroups.expand</code>.
     * May contain variables.
     * @param fallback A ProcessFOItem that only gets executed when 
     * <code>processor</code> is not known to the implementation. May be
     * null.
     */
    public ProcessFOItem(String processorName,
                         String input, String output,
                         String[] parameters, ProcessFOItem fallback)
    {
        this.processorName = processorName;
        this.input = input;
        this.output = output;
        this.parameters = parameters;
        this.fallback = fallback;
    }

    /**
     * Propagates the command to the whole fallback chain, so fallbacks can use getProcessCommand.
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
        Document doc, File workingDir, 
        String[] docContext, String[] context, Console console)
        throws Exception
    {
        // First, check if this processor is known. If it is not
        // use the associated fallback.

        FOProcessor proc = FOProcessors.get(processorName);
        // The fallback is used only for an unknown processor. Without a fallback, the
        // unknown-processor error is raised after input is checked.
        if (proc == null && fallback != null) {
            return fallback.execute(doc, workingDir, 
                                    docContext, context, console);
        }

        // Second, expand variables in input and output.

        String expandedInput = substitute(input, docContext, context);
        String expandedOutput = substitute(output, docContext, context);

        console.showMessage(
            Msg.msg("processingFO", 
                    expandedInput, expandedOutput, processorName), 
            0);

        // Third, resolve input/output.

        File xslFO = resolve(expandedInput, workingDir);
        if (!xslFO.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", xslFO));
        }

        File rtfOrPDF = resolve(expandedOutput, workingDir);
        if (rtfOrPDF.isDirectory()) {
            // An output naming a directory receives a file with the input's name.
            rtfOrPDF = new File(rtfOrPDF, xslFO.getName());
            if (rtfOrPDF.getCanonicalFile().equals(xslFO.getCanonicalFile())) {
                throw new ProcessCommandItemException(
                    Msg.msg("notAFile", rtfOrPDF));
            }
        }
    
        // Fourth, make sure this processor is known.

        if (proc == null) {
            throw new ProcessCommandItemException(
                Msg.msg("unknownFOProcessor", 
                        processorName, processorName.toLowerCase()));
        }

        // Fifth, make sure FO processing is enabled.

        boolean processingDisabled = "Standard".equals("Standard");
        // FO processing stays enabled only for XEP whose description contains "trial", "stamp" or
        // "[[[", in any letter case. Every other processor is refused.
        if (processingDisabled && "XEP".equals(processorName)) {
            String desc = proc.getDescription();

            if (desc != null) {
                desc = desc.toLowerCase();
                if (desc.indexOf("trial") >= 0 ||
                    desc.indexOf("stamp") >= 0 ||
                    desc.indexOf("[[[") >= 0)
                {
                    processingDisabled = false;
                }
            }
        }

        if (processingDisabled) {
            throw new ProcessCommandItemException(
                Msg.msg("foProcessingDisabled", processorName));
        }

        String[] params;
        if (parameters != null) {
            params = substituteParameters(parameters, docContext, context);
        } else {
            params = new String[0];
        }

        try {
            proc.processFO(xslFO, rtfOrPDF, params, console);
        } catch (Exception e) {
            throw new ProcessCommandItemException(
                Msg.msg("foProcessorError", processorName, MiscUtil.reason(e)));
        }

        return null;
    }
}
