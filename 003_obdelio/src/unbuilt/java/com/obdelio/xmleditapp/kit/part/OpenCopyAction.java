/*
 * Variant of NewAction that supplies the URL handling for opening a copy of an existing document.
 * promptUser and prepareCommand fill the inURL, copyURL and selectCopyURL fields inherited from
 * NewAction, which then uses them.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenCopyAction extends NewAction
{
    // Prompts for the input URL if it is missing and, when asked to, for
    // the copy URL.
    protected URL[] promptUser(URL inURL, boolean promptForSaveURL)
    {
        ChooseURLSupport chooseURLSupport = ChooseURLSupport.getInstance(app);

        // A known input URL skips the open chooser.
        URL outURL = inURL;

        if (outURL == null) {
            outURL = chooseURLSupport.selectOpenURL();
            if (outURL == null) {
                return null;
            }
        }

        URL copyURL = null;
        if (promptForSaveURL) {
            // The chooser gets no default URL, only an extension derived from the input URL;
            // cancelling returns null for the whole prompt.
            copyURL = chooseURLSupport.selectSaveURL(
                null, ChooseURLSupport.extensionOrXML(outURL));
            if (copyURL == null) {
                return null;
            }
        }

        return new URL[] { outURL, copyURL };
    }

    // Parameter: input URL or "-", optionally followed by the copy URL
    // or "-" to have the user select it.
    public boolean prepareCommand(Gadget gadget, 
                                  String parameter,
                                  int code, 
                                  int modifiers)
    {
        if (((DocumentView)gadget).getDocument() == null) {
            return false;
        }

        // Reset on every call so values from an earlier run are not reused.
        copyURL = null;
        inURL = null;
        selectCopyURL = false;

        if (parameter == null) {
            return true;
        }

        // Examples: "a.xml" gives inURL only; "a.xml b.xml" gives both URLs; "- -" leaves both to
        // prompts; three or more arguments reject the command.
        String[] args = StringUtil.splitArguments(parameter);

        switch (args.length) {
        case 0:
            return true;
        case 1:
            break;
        case 2:
            if ("-".equals(args[1])) {
                selectCopyURL = true;
                break;
            }
            // The second argument is tried as an absolute URL, then as a file path.
            try {
                copyURL = new URL(args[1]);
            } catch (MalformedURLException ignored) {}
            if (copyURL == null) {
                copyURL = FileUtil.fileToURL(args[1]);
            }
            break;
        default:
            return false;
        }

        // A given input that cannot be resolved or does not exist makes the command fail before
        // any prompt.
        if (!"-".equals(args[0])) {
            inURL = FileUtil.urlOrFile(args[0]);
            if (inURL == null || !URLUtil.exists(inURL)) {
                return false;
            }
        }

        return true;
    }    
}
