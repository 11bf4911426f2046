/*
 * Edit step that runs an xpscript on a document. edit first turns the step's parameters into
 * global string variables of a fresh ScriptExprContext, then obtains the script, either the one
 * given to the constructor or one loaded once from its URL through ScriptCache, and performs its
 * top-level actions in order on the document. Any failure other than an ActionException is wrapped
 * in one that names the failing action and its script position.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.EditStep;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.StringVariant;

import java.io.IOException;
import java.net.URL;

public final class ExecScript extends EditStep
{
    public final URL scriptURL;

    /**
     * Null when the step was built from a URL; loadedScript then holds the script after the first
     * load.
     */
    public final Script script;

    private Script loadedScript;

    public ExecScript(URL scriptURL)
    {
        this.scriptURL = scriptURL;
        this.loadedScript = null;
        this.script = null;
    }

    public ExecScript(Script script)
    {
        this.scriptURL = null;
        this.loadedScript = script;
        this.script = script;
    }

    //--------------------------------------------------------------------
    // EditStep
    //--------------------------------------------------------------------

    public void edit(Document doc, Console console)
        throws RuntimeException, IOException, ActionException
    {
        ScriptExprContext exprContext = new ScriptExprContext(doc);

        String[] parameters = getParameters();
        // Parameters come as a flat name/value array: {"lang", "en"} sets the variable lang to the
        // string "en".
        for (int i = 0; i < parameters.length; i += 2) {
            String varQName = parameters[i];
            // Variable names must be NCNames, so a prefixed name such as a:b is rejected.
            if (!XMLText.isNCName(varQName)) {
                throw new RuntimeException(Msg.msg(
                     "paramNameNotAnNCName", (Object)varQName
                ));
            }

            exprContext.setGlobalVariable(
                 Name.get(varQName),
                 new StringVariant(parameters[i + 1])
            );
        }

        Script loadedScript = getScript(console);

        for (Action action: loadedScript.getActions()) {
            try {
                action.performAction(
                    doc, exprContext, loadedScript, console
                );
            }
            catch (ActionException x) {
                // ActionExceptions already carry their location and are passed on unchanged.
                throw x;
            }
            catch (Exception x) {
                // Wrap the original exception.
                throw new ActionException(
                    action.name, action.scriptURL, action.lineNumber,
                    action.columnNumber, ThrowableUtil.reason(x)
                );
            }
        }
    }

    public Script getScript(Console console)
        throws IOException
    {
        if (loadedScript == null) {
            loadedScript = ScriptCache.load(scriptURL, console);
        }

        return loadedScript;
    }
}
