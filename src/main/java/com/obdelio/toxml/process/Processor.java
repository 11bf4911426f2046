package com.obdelio.toxml.process;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
   Parses an input document, then performs a sequence of edit steps and an
   optional transform step on it.
**/
public abstract class Processor
{
    public final String processorName;

    protected ArrayList<EditStep> editSteps;
    protected TransformStep transformStep;

    protected Processor(String processorName)
    {
        this.processorName = processorName;
        editSteps = new ArrayList<EditStep>();
    }

    /**
       Initializes this processor.
    **/
    public abstract void initialize() throws Exception;

    /**
       Returns a list of EditStep's which are performed in the order in which
       they are found in this list.

       Not to be modified.
    **/
    public List<EditStep> getEditSteps()
    {
        // This is the live internal list, not a copy. Changes to it alter the steps that later
        // process calls perform.
        return editSteps;
    }

    /**
       @param name EditStep name.
       Returns -1 if there is no such EditStep.
    **/
    public static int indexOfEditStep(List<EditStep> list, String name)
    {
        for (int i = 0, n = list.size(); i < n; ++i) {
            EditStep step = list.get(i);
            if (step.getName().equals(name)) {
                return i;
            }
        }

        return -1;
    }

    /**
       Returns the name of the step performed after parsing.
    **/
    public abstract String getAfterParseStepName();

    /**
       Sets the step performed by process* methods after all EditSteps are
       performed.

       By default, a Processor performs no transformation whatsoever.

       @param step May be null.
    **/
    public void setTransformStep(TransformStep step)
    {
        transformStep = step;
    }

    public TransformStep getTransformStep()
    {
        return transformStep;
    }

    public Document process(File inFile, File outFile, ProgressMonitor monitor)
        throws Exception
    {
        URL url = FileUtil.fileToURL(inFile);
        return process(url, outFile, monitor);
    }

    /**
       Performs the successive EditSteps's in their list order, then the
       TransformStep, if any. When there is no TransformStep, the resulting
       document is saved to 'outFile', if any.

       @param outFile May be null.

       @param monitor Optional.

       @return The result of the TransformStep, if any. Otherwise the
       Document resulting after executing all the EditStep's if 'outFile' is
       null. Null if the document has been saved or if processing has been
       stopped.
    **/
    public Document process(URL inUrl, File outFile, ProgressMonitor monitor)
        throws Exception
    {
        InputStream in = null;
        // The stream is opened here and closed in finally even when parsing or editing throws. The
        // caller's URL is used as the system ID so relative URIs resolve against it.
        try {
            in = URLUtil.openStreamNoCache(inUrl);

            InputSource source = new InputSource(in);
            source.setSystemId(inUrl.toExternalForm());

            return process(source, outFile, monitor);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
       @param inString Input data.
       @param baseUrl May be null. Base URL of the input data.
       @param outFile May be null.
       @param monitor Optional.
    **/
    public Document process(String inString,
                            URL baseUrl, File outFile, ProgressMonitor monitor)
        throws Exception
    {
        InputSource source = new InputSource(new StringReader(inString));
        if (baseUrl == null) {
            // Without a base URL, a placeholder file URL is used as the system ID so that relative
            // references still have a base to resolve against.
            baseUrl = FileUtil.fileToURL(new File("(string)"));
        }
        source.setSystemId(baseUrl.toExternalForm());

        return process(source, outFile, monitor);
    }

    protected Document process(InputSource source,
                               File outFile, ProgressMonitor monitor)
        throws Exception
    {
        Document doc = null;

        if (monitor == null) {
            monitor = new NoProgressMonitor();
        }
        ProgressMonitorConsole console = new ProgressMonitorConsole(monitor);

        // The monitor is started before any early return, and every return after it sits inside
        // the try whose finally stops it. Moving a return above the try would leave the monitor
        // running.
        monitor.start();

        // Parse step, edit steps and optional transform step.
        int stepNum = 1 + editSteps.size();
        if (transformStep != null) {
            ++stepNum;
        }
        // If the monitor returns false here or at any later step, processing is cancelled and null
        // is returned. Nothing is saved in that case.
        if (!monitor.stepCount(stepNum)) {
            return null;
        }
        int step = 0;

        try {
            if (!monitor.step(step++)) {
                return null;
            }

            doc = parse(source, console);

            for (EditStep editStep : editSteps) {
                if (!monitor.step(step++)
                    || !monitor.message(Msg.msg("performingStep",
                                                editStep.getName(),
                                                joinParams(editStep)),
                                        Console.MessageType.VERBOSE)) {
                    return null;
                }
                editStep.edit(doc, console);
            }

            if (transformStep != null) {
                if (!monitor.step(step++)
                    || !monitor.message(Msg.msg("performingStep",
                                                "transform",
                                                joinParams(transformStep)),
                                        Console.MessageType.VERBOSE)) {
                    return null;
                }

                // The transform step receives outFile and decides what to do with it. Its return
                // value becomes the result, so SaveDocument is never called on this path.
                doc = transformStep.transform(doc, outFile, console);
            } else if (outFile != null) {
                SaveDocument.save(doc, false, outFile);
                // A saved document is not returned. Null therefore means either saved or
                // cancelled.
                doc = null;
            }

            return doc;
        } finally {
            monitor.stop();
        }
    }

    /**
     * Parameters are stored as a flat name/value array. For example, {"a","1","b","2"} gives `
     * (a="1";b="2")`, and no parameters gives "". An odd-length array would read past its end.
     */
    private static String joinParams(ProcessStep step)
    {
        String[] params = StringUtil.EMPTY_LIST;
        if (step.getParameterCount() > 0) {
            params = step.getParameters();
        }

        int total = params.length;
        if (total == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(" (");
        for (int i = 0; i < total; i += 2) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(params[i]);
            sb.append("=\"");
            sb.append(params[i+1]);
            sb.append('"');
        }
        sb.append(')');

        return sb.toString();
    }

    protected abstract Document parse(InputSource source, Console console)
        throws Exception;

    public static final URL resolveURI(String sysId, Class<?> relativeTo)
    {
        URL url = null;

        try {
            // The XML catalogs are tried first. A malformed URI is ignored here, so the lookup
            // falls back to class resources.
            url = XMLCatalogs.resolveURI(sysId, null);
        } catch (MalformedURLException e) {
        }

        if (url == null && relativeTo != null) {
            url = relativeTo.getResource(sysId);
            // If the name is not absolute, it is retried from the classpath root.
            // Class.getResource resolves names without a leading "/" relative to the class's
            // package.
            if (url == null && !sysId.startsWith("/")) {
                url = relativeTo.getResource('/' + sysId);
            }
        }

        return url;
    }
}
