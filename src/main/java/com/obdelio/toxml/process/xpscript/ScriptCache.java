package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.Processor;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
The ScriptCache maintains a &quot;global&quot; cache of {@link Script}s.

@see com.obdelio.toxml.process.xpscript.ScriptLoader
@see com.obdelio.toxml.process.xpscript.ScriptLoadException
@see com.obdelio.toxml.process.xpscript.Script
@see com.obdelio.toxml.process.xpscript.ExecScript
*/
public final class ScriptCache
{
    //---------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------

    private ScriptCache()
    {
    }

    //---------------------------------------------------------------------
    // ThreadSafe methods
    //---------------------------------------------------------------------

    private static final HashMap<URL,Script> cache =
        new HashMap<URL,Script>();

    /**
    Loads a script.
    <ol>
    <li>Resolves the location <code>scriptURI</code> of the script into an
        absolute URL using <code>caller</code>.
    <li>Checks in the cache whether this URL is associated with an already
        loaded Script. If so, returns it.
    <li>Otherwise loads the script and adds it to the cache.
    </ol>

    @param scriptURI location of script.
    @param caller Class used for resolving <code>scriptURI</code>.
    @param msgWriter used for reporting verbose messages such as
    &quot;Loading script ...&quot;. May be <code>null</code>.
    */
    public static Script load(String scriptURI, Class<?> caller,
                              Console msgWriter)
        throws IOException
    {
        // Relative locations are resolved against caller. If the script cannot be found, an
        // IOException is thrown.
        URL url = Processor.resolveURI(scriptURI, caller);
        if (url == null) {
            throw new IOException(Msg.msg("scriptNotFound", scriptURI));
        }

        return load(url, msgWriter);
    }

    /**
    Loads a script.
    <ol>
    <li>Checks in the cache whether <code>url</code> is associated with an
        already loaded Script. If so, returns it.
    <li>Otherwise loads the script and adds it to the cache.
    </ol>

    @param url script's location.
    @param msgWriter used for reporting verbose messages such as
    &quot;Loading script ...&quot;. May be <code>null</code>.
    */
    public static Script load(URL url, Console msgWriter)
        throws IOException
    {
        // The lock stays held during loading, so each URL is loaded only once, and other load()
        // calls wait meanwhile.
        synchronized (cache) {
            Script script = cache.get(url);

            if (script == null) {
                if (msgWriter != null) {
                    msgWriter.showMessage(Msg.msg("loadingScript", url),
                                          Console.MessageType.VERBOSE);
                }

                try {
                    script = new ScriptLoader().load(url);
                } catch (Exception ex) {
                    // Any loading failure is wrapped in an IOException, and nothing is cached. A
                    // later call will try to load again.
                    throw new IOException(Msg.msg("cannotLoadScript",
                                                  url,
                                                  ThrowableUtil.reason(ex)));
                }

                cache.put(url, script);
            }
            
            return script;
        }
    }

    /**
    Empties the cache, so that each script is loaded anew on next use.
    */
    public static void clear()
    {
        synchronized (cache) {
            cache.clear();
        }
    }

    // -----

    /**
    Adds a batch of scripts into <code>processor</code>'s list of edit steps.
    Each script is not added directly but via an instance of {@link ExecScript}.

    @param processor Processor to whose list of edit steps new edit steps will
    be added.
    @param scripts script names and script locations, alternatively.
    */
    public static void addScripts(Processor processor, String... scripts)
        throws IOException
    {
        Class<?> caller = processor.getClass();
        List editSteps = processor.getEditSteps();

        int len = scripts.length;
        // The arguments are taken in pairs (name, uri). An odd count makes scripts[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            String name = scripts[i];
            String uri = scripts[i + 1];

            Script script = load(uri, caller, null);
            ExecScript editStep = new ExecScript(script);
            editStep.setName(name);

            editSteps.add(editStep);
        }
    }
}
