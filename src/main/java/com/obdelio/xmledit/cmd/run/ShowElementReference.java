package com.obdelio.xmledit.cmd.run;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows the reference documentation of the selected element (or of the
 * element containing the caret) in the default viewer, generally a Web
 * browser.
 *
 * <p>The argument is the URL template of the reference page. In this
 * template, <tt>%L</tt> is replaced by the local name of the element and
 * <tt>%N</tt> by its namespace URI (empty when the element has no
 * namespace). A relative URL is resolved against the URL of the
 * document.
 */
public class ShowElementReference extends CommandBase {
    // Set by prepare().
    private Element element;

    /**
     * Available when a URL template is given and an element is selected or
     * contains the caret.
     */
    public boolean prepare(DocumentView view, String argument,
                           int x, int y) {
        // Cleared first so that a failed prepare never leaves an element from an earlier call for
        // execute to use.
        element = null;

        // A blank template or a view with no document makes the command unavailable.
        if (argument == null || argument.trim().length() == 0 ||
            view.getDocument() == null) {
            return false;
        }

        element = view.getSelectedElement(true);
        return (element != null);
    }

    public Object execute(DocumentView view, String argument, int x, int y) {
        Name name = element.getName();
        // The template is trimmed before substitution; for an element with local name "para", the
        // template "%L.html" gives "para.html".
        String spec = StringUtil.substituteVars(argument.trim(),
            new char[] { 'L', 'N' },
            new Object[] { name.localPart, name.namespace.uri });

        URL url;
        try {
            URL base = view.getDocument().getSourceURL();
            // With no source URL the spec must be absolute, or the URL constructor throws
            // MalformedURLException.
            url = (base == null)? new URL(spec) : new URL(base, spec);
        } catch (MalformedURLException ex) {
            Alert.showError(view.getPanel(),
                            Msg.msg("SER.badURL", spec));
            return EXECUTION_FAILED;
        }

        if (!HelperApplications.invokeDefaultViewer(url, view.getPanel())) {
            return EXECUTION_FAILED;
        }

        return null;
    }
}
