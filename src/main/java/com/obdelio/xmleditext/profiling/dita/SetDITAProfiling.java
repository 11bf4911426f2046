/*
 * Specializes the profiling command for DITA. createProfileSelector supplies a
 * DITAProfileSelector, so the selection dialog also offers a DITAVAL filter. doExecute runs the
 * inherited command and then, unless it returned EXECUTION_FAILED, resets the Master Document
 * Control when the document is the specification of its document set.
 */
package com.obdelio.xmleditext.profiling.dita;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditext.profiling.ProfileSelector;
import com.obdelio.xmleditapp.profiling.SelectedProfile;
import com.obdelio.xmleditext.profiling.SetProfiling;

import java.awt.Component;
import java.net.URL;

public final class SetDITAProfiling extends SetProfiling
{
    @Override
    protected Object doExecute(DocumentView docView, Document doc,
                               SelectedProfile selected,
                               App app)
    {
        Object r = super.doExecute(docView, doc, selected, app);

        if (r != EXECUTION_FAILED) {
            // When the document is the specification of its document set,
            // reset the Master Document Control.

            DocumentSet docSet = (DocumentSet)
                doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);

            // A document without a DOCUMENT_SET_PROPERTY belongs to no set and needs no reset. The
            // check compares the set's specification URL with the document's source URL.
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

    @Override
    protected ProfileSelector createProfileSelector(Component parent,
                                                    String configName)
    {
        return new DITAProfileSelector(parent, configName);
    }
}
