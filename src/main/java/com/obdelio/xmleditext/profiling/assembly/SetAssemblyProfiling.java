/*
 * Runs the inherited profiling command and, unless it returned EXECUTION_FAILED, looks for the
 * document set stored in the document's DOCUMENT_SET_PROPERTY. When that set's specification URL
 * equals the document's source URL, it runs the "masterDocumentControl" command with the argument
 * "reset". Documents that belong to no set are left alone.
 */
package com.obdelio.xmleditext.profiling.assembly;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.profiling.SelectedProfile;
import com.obdelio.xmleditext.profiling.SetProfiling;

import java.net.URL;

public final class SetAssemblyProfiling extends SetProfiling
{
    @Override
    protected Object doExecute(DocumentView docView, Document doc,
                               SelectedProfile selected,
                               App app)
    {
        Object r = super.doExecute(docView, doc, selected, app);

        if (r != EXECUTION_FAILED) {
            DocumentSet docSet = (DocumentSet)
                doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);

            if (docSet != null) {
                URL specURL = docSet.getSpecificationURL();

                if (specURL.equals(doc.getSourceURL())) {
                    docView.executeCommand("masterDocumentControl", "reset",
                                           -1, -1);
                }
            }
        }

        return r;
    }
}
