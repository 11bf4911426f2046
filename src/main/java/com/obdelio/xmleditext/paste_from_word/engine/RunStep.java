package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.toxml.process.xpscript.Command;
import com.obdelio.toxml.process.xpscript.Script;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.toxml.process.xpscript.ScriptExprContext;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.ExprContext;

import java.net.URL;

/**
 * Runs one of the steps of the default script, which invokes it at top level:
 * <code>invoke("com.obdelio.xmleditext.paste_from_word.engine.RunStep", step, script?)</code>.
 * First the script inserted before the step (-i: parameter "before.STEP"), then the step's own
 * script, relative to the invoking one, unless the step has been deleted (-d, -r, -parse:
 * parameter "do.STEP" set to ""), then the script added after the step (-a, -r: "after.STEP").
 */
public final class RunStep extends Command {
    /**
     * The default of "script" is "", so when it is omitted the step's own script is not run.
     */
    private static final String[] ARG_SPEC = {
        "step", "String", null,
        "script", "String", ""
    };

    public void executeCommand(Object[] arguments, XNode contextNode, ExprContext exprContext,
                               NamespacePrefixMap prefixMap, Console console)
        throws Exception {
        Object[] args = parseArguments(arguments, ARG_SPEC, "invoke", contextNode, exprContext,
                                       prefixMap);
        String step = (String) args[0];
        ScriptExprContext context = (ScriptExprContext) exprContext;

        // The "before" and "after" scripts resolve against a null base, not relative to the
        // invoking script.
        run(EditStep.getStringParam(exprContext, "before." + step, ""), null, context, console);

        // Only an explicit "" skips the step's own script. A missing "do.STEP" gives null and the
        // step runs.
        if (!"".equals(EditStep.getStringParam(exprContext, "do." + step, null))) {
            // The invoking script is passed in as prefixMap, and its URL is the base for a
            // relative step script.
            run((String) args[1], ((Script) prefixMap).getURL(), context, console);
        }

        run(EditStep.getStringParam(exprContext, "after." + step, ""), null, context, console);
    }

    private static void run(String uri, URL baseURL, ScriptExprContext context, Console console)
        throws Exception {
        // An empty URI means there is nothing to run.
        if (uri.length() > 0) {
            ScriptCache.load(XMLCatalogs.resolveURI(uri, baseURL), console).run(context, console);
        }
    }
}
