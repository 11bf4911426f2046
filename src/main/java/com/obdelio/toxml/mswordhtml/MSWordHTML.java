/*
 * Sets up the "mswordhtml" processor, which parses Word-saved HTML with MSWordHTMLParser and then
 * edits it in a fixed series of named steps. Script steps are registered through
 * ScriptCache.addScripts, and Java EditStep objects are appended to editSteps. The calls are made
 * in the order of the scripts' numeric prefixes, 01 to 16, and the Java steps sit in the gaps:
 * styles after 01, lang after 03, tables after 08, and before-save after 16. getAfterParseStepName
 * reports "prune" to the Processor base.
 */
package com.obdelio.toxml.mswordhtml;

import com.obdelio.toxml.process.EditStep;
import com.obdelio.toxml.process.Processor;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Processor for a
 * <a href='https://en.wikipedia.org/wiki/Microsoft_Word#Word_2003'
 * target='_top'>Microsoft Word document</a> in HTML.
 *
 * @see Processor
 * @see MSWordHTMLParser
 */
public class MSWordHTML extends Processor
{
    public MSWordHTML()
    {
        // The processor name given to the base class.
        super("mswordhtml");
    }

    /*---------------------------------------------------------------*/

    public void initialize() throws IOException
    {
        // One variable holds each script resource path in turn, and each value is passed to
        // addScripts right after it is assigned.
        String xpcompile;

        xpcompile = "toxml-resource:xp/mswordhtml/01_after-parse.xp";
        ScriptCache.addScripts(this, "after-parse", xpcompile);

        // Resolves to this package's SetStyles subclass, because the process package's SetStyles
        // is not imported.
        EditStep styles = new SetStyles();
        styles.setName("styles");
        editSteps.add(styles);

        xpcompile = "toxml-resource:xp/mswordhtml/03_prune.xp";
        ScriptCache.addScripts(this, "prune", xpcompile);

        EditStep lang = new SetLang();
        lang.setName("lang");
        editSteps.add(lang);

        xpcompile = "toxml-resource:xp/mswordhtml/05_title.xp";
        ScriptCache.addScripts(this, "title", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/06_biblio.xp";
        ScriptCache.addScripts(this, "biblio", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/07_xrefs.xp";
        ScriptCache.addScripts(this, "xrefs", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/08_inlines.xp";
        ScriptCache.addScripts(this, "inlines", xpcompile);

        EditStep tables = new EditTables();
        tables.setName("tables");
        editSteps.add(tables);

        xpcompile = "toxml-resource:xp/mswordhtml/10_captions.xp";
        ScriptCache.addScripts(this, "captions", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/11_headings.xp";
        ScriptCache.addScripts(this, "headings", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/12_lists.xp";
        ScriptCache.addScripts(this, "lists", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/13_footnotes.xp";
        ScriptCache.addScripts(this, "footnotes", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/14_sections.xp";
        ScriptCache.addScripts(this, "sections", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/15_ids.xp";
        ScriptCache.addScripts(this, "ids", xpcompile);

        xpcompile = "toxml-resource:xp/mswordhtml/16_finish.xp";
        ScriptCache.addScripts(this, "finish", xpcompile);

        EditStep beforeSave = new BeforeSave();
        beforeSave.setName("before-save");
        editSteps.add(beforeSave);
    }

    /*---------------------------------------------------------------*/

    public String getAfterParseStepName()
    {
        // Names the script registered as "prune", the step right after the styles step.
        return "prune";
    }

    /*---------------------------------------------------------------*/

    protected Document parse(InputSource source, Console console)
        throws IOException, SAXException
    {
        // Ignores console.
        return new MSWordHTMLParser().parse(source);
    }
}
