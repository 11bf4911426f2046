package com.obdelio.xml.schematron;

import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * The built-in schemas of Schematron schemas: a RELAX NG grammar
 * (<tt>iso-schematron.rnc</tt>) and a Schematron schema
 * (<tt>iso-schematron.sch</tt>) checking what the grammar cannot check.
 * Both are loaded on first use.
 */
public final class SchematronForSchematron
{
    private static SubDocumentType grammar;
    private static Schematron schematron;

    private SchematronForSchematron()
    {
    }

    /**
     * Returns the RELAX NG grammar of ISO Schematron or null if it cannot
     * be loaded (errors are then printed on <tt>System.err</tt>).
     */
    public static synchronized SubDocumentType getGrammar()
    {
        // A failed load leaves grammar null, so every later call tries to load again and prints
        // the errors again.
        if (grammar == null) {
            URL url = 
                SchematronForSchematron.class.getResource("iso-schematron.rnc");
            // A missing resource returns null without printing anything.
            if (url != null) {
                DocumentTypeLoader loader = new DocumentTypeLoader();
                // The built-in grammar file is read as UTF-8.
                loader.setRNCEncoding("UTF-8");

                grammar = loader.loadSubDocumentType(url, null);
                if (grammar == null) {
                    System.err.println(Msg.msg("cannotLoadBuiltIn", url));
                    for (LoadError error : loader.getLoadErrors()) {
                        System.err.println(LoadErrorImpl.format(error, false));
                    }
                }
            }
        }

        return grammar;
    }

    /**
     * Returns the Schematron schema of ISO Schematron or null if it cannot
     * be loaded (errors are then printed on <tt>System.err</tt>).
     */
    public static synchronized Schematron getSchematron()
    {
        // Loaded under the class lock, so concurrent callers share one instance. A failed load is
        // retried on the next call.
        if (schematron == null) {
            URL url = 
                SchematronForSchematron.class.getResource("iso-schematron.sch");
            if (url != null) {
                SchematronLoader loader = new SchematronLoader();

                schematron = loader.load(url);
                if (schematron == null) {
                    System.err.println(Msg.msg("cannotLoadBuiltIn", url));
                    for (SchematronError error : loader.getErrors()) {
                        System.err.println(error.getMessageWithLocation());
                    }
                }
            }
        }

        return schematron;
    }
}
