/*
 * Formats text as an element through the inherited FormatTextAs behaviour, then pastes that
 * element as a string through a private PasteCmd. The command parameter is split at its first
 * space: the rest goes to formatting, and the first word plus the serialized element goes to
 * paste. prepare() checks both steps, caching the serialized template per element template, and
 * doExecute() formats, then prepares and runs paste with the string result.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.view.DocumentView;

import java.util.IdentityHashMap;

/**
 * Formats text as an element using {@link FormatTextAs}, then pastes the
 * resulting element using paste ({@link PasteCmd}).
 * <p>The first word of the parameter is passed to paste, followed by the
 * formatted element. The rest of the parameter is passed to 
 * {@link FormatTextAs}.
 */
public final class PasteAs extends FormatTextAs
{
    private final PasteCmd pasteCmd = new PasteCmd();

    // Pastables are cached per element template.

    private final IdentityHashMap<ElementTemplate,String> templateToPastable =
        new IdentityHashMap<ElementTemplate,String>();

    public PasteAs()
    {
    }

    public boolean prepare(DocumentView view, String parameter,
                           int x, int y)
    {
        if (! super.prepare(view, formatParameter(parameter), 
                            x, y)) {
            return false;
        }

        assert elementTemplate != null;

        String pastable = templateToPastable.get(elementTemplate);
        if (pastable == null) {
            pastable = toString(elementTemplate.copyElement());
            templateToPastable.put(elementTemplate, pastable);
        }

        // Paste is checked with the serialized template, before any text has been formatted.
        return pasteCmd.prepare(view, pasteParameter(parameter, pastable), 
                                x, y);
    }

    /**
     * Example: 'A B C' gives 'B C'. A null parameter, or one with no space after a non-empty first
     * word, gives the empty string.
     */
    private static String formatParameter(String parameter)
    {
        if (parameter != null) {
            parameter = parameter.trim();

            int sep = parameter.indexOf(' ');
            if (sep > 0) {
                return parameter.substring(sep+1).trim();
            }
        }

        return "";
    }

    /**
     * Example: 'A B C' with pastable X gives 'A X'. It returns the empty string in the same cases
     * as formatParameter().
     */
    private static String pasteParameter(String theParameter, String pastable)
    {
        if (theParameter != null) {
            theParameter = theParameter.trim();

            int sep = theParameter.indexOf(' ');
            if (sep > 0) {
                StringBuilder buffer = new StringBuilder();
                buffer.append(theParameter.substring(0, sep));
                buffer.append(' ');
                buffer.append(pastable);

                return buffer.toString();
            }
        }

        return "";
    }

    protected Object doExecute(DocumentView view, String theParameter,
                               int x, int y)
    {
        Object result = super.doExecute(view, formatParameter(theParameter), 
                                         x, y);
        // A non-String result, including null, is treated as a failure.
        if (result != null && result instanceof String) {
            String _pastable = (String) result;
            _pastable = pasteParameter(theParameter, _pastable);

            if (! pasteCmd.prepare(view, _pastable, x, y)) {
                Alert.showError(
                    view.getPanel(), 
                    Msg.msg("PAA.cannotExecute", "paste " + _pastable));

                return EXECUTION_FAILED;
            }

            pasteCmd.doExecute(view, _pastable, x, y);
            return null;
        } else {
            return EXECUTION_FAILED;
        }
    }
}
