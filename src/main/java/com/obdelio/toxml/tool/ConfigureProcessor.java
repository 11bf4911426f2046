/*
 * Builds and edits the step pipeline of one Processor from command-line style options. The wrapper
 * holds a Processor, either chosen by input format name or passed in, and begin must initialize it
 * before any edit. Edits change the processor's edit step list in place, and end or configure hand
 * the same Processor back. The static run reads the options in the order given, applies each at
 * once, and stops at the first argument it does not know.
 */
package com.obdelio.toxml.tool;

import static com.obdelio.toxml.tool.Msg.msg;

import com.obdelio.toxml.mswordhtml.MSWordHTML;
import com.obdelio.toxml.process.EditStep;
import com.obdelio.toxml.process.Processor;
import com.obdelio.toxml.process.TransformStep;
import com.obdelio.toxml.process.xpscript.ExecScript;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class ConfigureProcessor {
    /**
     * Main appends this help to its own usage text. run also uses it as the message of the
     * IllegalArgumentException thrown when an option lacks its operands.
     */
    static final String USAGE = 
        "Process options:\n" +
        "-p name value\n" +
        "    Set step parameter name to value.\n" +
        "    Name syntax is: step_name '.' param_name.\n" +
        "-i step script_file\n" +
        "    Insert script before step.\n" +
        "-a step script_file\n" +
        "    Add script after step.\n" +
        "-r step script_file\n" +
        "    Replace step by script.\n" +
        "    Step may be a single step name or a range:\n" +
        "    first..last or ..last or first..\n" +
        "-d step\n" +
        "    Delete step.\n" +
        "    Step may be a single step name or a range.\n" +
        "-t xslt_file\n" +
        "    Specifies last transform step (always called 'transform').\n" +
        "-parse\n" +
        "    Save XHTML without processing it.";

    /**
     * Each editing method works on the list returned by getEditSteps rather than setting a new
     * one.
     */
    private Processor processor;
    /**
     * Set only by removeStepsForParse. Main reads it through isParseOnly to save the parsed
     * document instead of running the full process.
     */
    private boolean parseOnly;
    
    public ConfigureProcessor(String inputFormat) 
        throws IllegalArgumentException
    {
        // Only mswordhtml is known; any other name, null included, ends in
        // IllegalArgumentException.
        if ("mswordhtml".equals(inputFormat)) {
            processor = new MSWordHTML();
        } else {
            throw new IllegalArgumentException(
                msg("unsupportedInputFormat", inputFormat)
            );
        }
    }
    
    public ConfigureProcessor(Processor proc) {
        processor = proc;
    }

    /**
     * Any exception from initialize is rethrown as a RuntimeException whose message names the
     * processor class and the reason, without the original as its cause.
     */
    public void begin() throws RuntimeException {
        try {
            processor.initialize();
        } catch (Exception e) {
            throw new RuntimeException(
                msg("cannotInitProcessor", 
                    processor.getClass().getName(), 
                    ThrowableUtil.reason(e))
            );
        }
    }
    
    /**
     * Removes the processor's after-parse step and every step after it, removing from the end so
     * earlier indexes stay valid. If that step is not in the list, the index is forced to 0 and
     * the whole list is cleared.
     */
    public void removeStepsForParse() {
        List steps = processor.getEditSteps();
        int i = Processor.indexOfEditStep(
            steps, processor.getAfterParseStepName()
        );
        if (i < 0) {
            i = 0;
        }

        for (int j = steps.size() - 1; j >= i; --j) {
            steps.remove(j);
        }

        parseOnly = true;
    }
    
    public boolean isParseOnly() {
        return parseOnly;
    }
    
    public void setParameter(String nameParam, String value) 
        throws RuntimeException
    {
        // The name splits at its first dot, which needs at least one character on each side. So
        // clean.mode gives step clean and parameter mode, and a.b.c gives step a and parameter
        // b.c, while .x, x. and x are rejected.
        int k = nameParam.indexOf('.');
        if (k <= 0 || k >= nameParam.length() - 1) {
            throw new IllegalArgumentException(msg("invalidParamName", nameParam));
        }
        
        String stepName = nameParam.substring(0, k);
        String paramName = nameParam.substring(k+1);

        TransformStep transform = null;
        EditStep step = null;
        
        // The name transform selects the transform step rather than an edit step. If the processor
        // has none, this reaches the unknownStep error below.
        if ("transform".equals(stepName)) {
            transform = processor.getTransformStep();
        } else {
            List steps = processor.getEditSteps();
            k = Processor.indexOfEditStep(steps, stepName);
            if (k >= 0) {
                step = (EditStep) steps.get(k);
            }
        }
        
        if (transform == null && step == null) {
            throw new IllegalArgumentException(msg("unknownStep", stepName));
        }
        
        try {
            if (transform != null) {
                transform.setParameter(paramName, value);
            } else {
                step.setParameter(paramName, value);
            }
        } catch (Exception e) {
            throw new RuntimeException(
                msg("cannotSetParam",
                    stepName, paramName, value, ThrowableUtil.reason(e))
            );
        }
    }
    
    public void setTransformStep(URL xslt) {
        processor.setTransformStep(new TransformStep(xslt));
    }
    
    /**
     * Returns the new step's name, which a later -p option can use to set the script's parameters.
     */
    public String addScript(URL script, boolean after, String stepRange) 
        throws IllegalArgumentException
    {
        String[] names = expandStepNames(stepRange);
        // For range b..d over steps a,b,c,d,e, inserting before uses b's index 1, while inserting
        // after uses d's index 3 plus one, so the script lands just past d.
        String stepName = after ? names[names.length-1] : names[0];
        
        List steps = processor.getEditSteps();
        int k = Processor.indexOfEditStep(steps, stepName);
        if (k < 0) {
            throw new IllegalArgumentException(msg("unknownStep", stepName));
        }
        
        if (after) {
            ++k;
        }

        // The step is named after the script file without its extension, so a script fix.xps gives
        // fix. With no script or no base name, two underscores plus the current time in base 36
        // are used instead.
        String name = null;
        if (script != null) {
            name = URLUtil.getBaseName(script);
            if (name != null) {
                name = URIComponent.setRawExtension(name, null);
            }
        }

        if (name == null) {
            name = "__" + Long.toString(System.currentTimeMillis(), 36);
        }

        ExecScript step = new ExecScript(script);
        step.setName(name);
        
        steps.add(k, step);
        return name;
    }
    
    /**
     * Returns the names a range covers, in list order; text without .. comes back as is,
     * unchecked. In ..last the first edit step starts the range, and in first.. the last one ends
     * it. Over a,b,c,d, b..c gives b,c; a missing last name collects to the end, while a missing
     * first name, or a last name placed before it, gives an empty array.
     */
    private String[] expandStepNames(String stepRange) {
        int k = stepRange.indexOf("..");
        if (k < 0) {
            return new String[] { stepRange };
        }
        
        List steps = processor.getEditSteps();
        int N = steps.size();

        String firstStep;
        String lastStep;

        if (k == 0) {
            firstStep = ((EditStep) steps.get(0)).getName();
            lastStep = stepRange.substring(2);
        } else if (k == stepRange.length()-2) {
            firstStep = stepRange.substring(0, k);
            lastStep = ((EditStep) steps.get(N-1)).getName();
        } else {
            firstStep = stepRange.substring(0, k);
            lastStep = stepRange.substring(k+2);
        }
        
        String[] names = new String[N];
        int count = 0;
        boolean collect = false;
        
        for (int i = 0; i < N; ++i) {
            EditStep step = (EditStep) steps.get(i);
            
            String name = step.getName();
            if (name.equals(firstStep)) {
                collect = true;
            }
            
            if (collect) {
                names[count++] = name;
            }
            
            if (name.equals(lastStep)) {
                break;
            }
        }

        // The array was sized for every step, so it is shrunk to the collected count.
        if (count != names.length) {
            names = ArrayUtil.trimToSize(names, count);
        }
        
        return names;
    }

    public void replaceStep(URL script, String stepRange) 
        throws RuntimeException
    {
        String[] names = expandStepNames(stepRange);
        List steps = processor.getEditSteps();
        int k = Processor.indexOfEditStep(steps, names[0]);
        addScript(script, false, stepRange); // doesn't modify stepRange
        // addScript inserted at the same index k found above, so this is the new step. It is kept
        // even when its name, taken from the script file, equals a replaced step's name.
        Object added = steps.get(k);
        for (int i = steps.size()-1; i >= 0; --i) {
            EditStep step = (EditStep) steps.get(i);
            if (step != added && StringList.contains(names, step.getName())) {
                steps.remove(i);
            }
        }
    }

    /**
     * Every step whose name is in the range is removed, so a name shared by several steps removes
     * them all.
     */
    public void removeStep(String stepRange) {
        String[] names = expandStepNames(stepRange);

        List steps = processor.getEditSteps();
        for (int i = steps.size()-1; i >= 0; --i) {
            EditStep step = (EditStep) steps.get(i);
            if (StringList.contains(names, step.getName())) {
                steps.remove(i);
            }
        }
    }
    
    public Processor end() {
        return processor;
    }

    /**
     * Options after the first unknown argument are ignored here, since run's returned index is
     * dropped.
     */
    public Processor configure(String[] args) throws RuntimeException {
        run(this, args, USAGE);
        return processor;
    }

    /**
     * Options take effect in order, so a -p may name a script added by an earlier -a or -i. The
     * result is the index of the first argument that is not a process option, or args.length if
     * all were consumed. With cp null nothing changes and only operand counts are checked.
     */
    static int run(ConfigureProcessor cp, String[] args, String usage) 
        throws RuntimeException
    {
        if (cp != null) {
            cp.begin();
        }

        boolean parseOnly = false;
        int i = 0; // in case args.length <= 0
        
        for (i = 0; i < args.length; ++i) {
            String s = args[i];
            
            if ("-p".equals(s)) {
                if (i + 2 >= args.length) {
                    throw new IllegalArgumentException(usage);
                }
                
                String nameParam = args[++i];
                String value = args[++i];
                if (cp != null) {
                    cp.setParameter(nameParam, value);
                }
            } else if ("-i".equals(s) || "-a".equals(s)) {
                if (i + 2 >= args.length) {
                    throw new IllegalArgumentException(usage);
                }
                
                String stepRange = args[++i];
                String scriptFile = args[++i];
                if (cp != null) {
                    cp.addScript(urlOrFile(scriptFile), "-a".equals(s),
                                 stepRange);
                }
            } else if ("-r".equals(s)) {
                if (i + 2 >= args.length) {
                    throw new IllegalArgumentException(usage);
                }
                
                String stepRange = args[++i];
                String scriptFile = args[++i];
                if (cp != null) {
                    cp.replaceStep(urlOrFile(scriptFile), stepRange);
                }
            } else if ("-d".equals(s)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException(usage);
                }
                
                String stepRange = args[++i];
                if (cp != null) {
                    cp.removeStep(stepRange);
                }
            } else if ("-t".equals(s)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException(usage);
                }
                
                String xslt = args[++i];
                if (cp != null) {
                    cp.setTransformStep(urlOrFile(xslt));
                }
            } else if ("-parse".equals(s)) {
                // Applied after the loop whatever its position, so steps that other options place
                // at or after the parse point are cut as well.
                parseOnly = true;
            } else {
                break;
            }
        }
        
        if (cp != null) {
            if (parseOnly) {
                cp.removeStepsForParse();
            }
            
            cp.end();
        }

        return i;
    }
    
    /**
     * Tries the XML catalogs first, so names rewritten by catalog entries, such as the
     * toxml-resource: prefix Main registers, can resolve. It then tries the path of an existing
     * regular file. A malformed URL only moves on to the file check, and if both fail
     * IllegalArgumentException is thrown.
     */
    private static URL urlOrFile(String urlStr) 
        throws IllegalArgumentException
    {
        URL url = null;
        try {
            url = XMLCatalogs.resolveURI(urlStr, null);
        } catch (MalformedURLException e) {
            // Ok.
        }
        
        if (url == null) {
            // Try with a file name.
            File file = new File(urlStr);
            if (file.isFile()) {
                url = FileUtil.fileToURL(file);
            }
        }

        if (url == null) {
            throw new IllegalArgumentException(msg("notAnURLOrFile", urlStr));
        }
        
        return url;
    }
}
