/*
 * Opens an existing document as a template for a new one, from a menu or as a recordable command.
 * As an action, init asks the user for the template URL and exec runs doExec. As a command,
 * prepareCommand parses the parameter into inURL, copyURL and selectCopyURL, and executeCommand
 * passes through RecordCommandSupport. doExecuteCommand prompts for whatever the parameter left
 * open and runs doExec under a wait cursor. doExec creates an OpenedDocument, opens it from the
 * template, registers it with the application and checks its validity when possible. The three
 * fields carry state from the preparing step to doExec, so each path resets them first.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenAsTemplateAction extends LengthyAction
 implements Command, RecordCommandSupport.ExecutableStep
{
    protected boolean init()
    {
        // Fields are reset so nothing from an earlier command run leaks in; the menu path never
        // asks for a copy URL, so copyURL stays null.
        copyURL = null;
        inURL = null;
        selectCopyURL = false;

        URL[] urls = promptUser(null, false);
        if (urls == null) {
            return false;
        }

        inURL = urls[0];
        return true;
    }
    
    protected void exec()
    {
        doExec();
    }

    protected Object doExec()
    {
        OpenedDocument openedDoc = app.createOpenedDocument();

        // openAsTemplate runs only if creating succeeds, and the document is added to the
        // application only when both succeed.
        if (!openedDoc.creating(false, inURL) ||
            !openedDoc.openAsTemplate(inURL, copyURL)) {
            return Command.EXECUTION_FAILED;
        }

        app.addOpenedDocument(openedDoc);

        // Validity is checked only when the opened document says it can be.
        if (openedDoc.canCheckValidity()) {
            openedDoc.checkValidity();
        }

        // The new Document becomes the command's result; exec discards it.
        return openedDoc.getDocument();
    }
    
    public void updateEnabled()
    {
    }
    
    // ----------

    protected URL[] promptUser(URL inURL, boolean promptForSaveURL)
    {
        ChooseURLSupport chooseURLSupport = ChooseURLSupport.getInstance(app);

        // A known input URL skips the open chooser entirely.
        URL outURL = inURL;

        if (outURL == null) {
            outURL = chooseURLSupport.selectOpenURL();
            if (outURL == null) {
                return null;
            }
        }

        URL copyURL = null;
        if (promptForSaveURL) {
            // The save chooser gets no default URL, only an extension derived from the input URL.
            copyURL = chooseURLSupport.selectSaveURL(
                null, ChooseURLSupport.extensionOrXML(outURL));
            if (copyURL == null) {
                return null;
            }
        }

        // Element 1 is null when no copy URL was asked for; cancelling either chooser returns null
        // instead.
        return new URL[] { outURL, copyURL };
    }

    // Implementing Command
    //--------------------------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, 
                                  String parameter,
                                  int code, 
                                  int modifiers)
    {
        // The command is refused when the view shows no document.
        if (((DocumentView)gadget).getDocument() == null) {
            return false;
        }

        copyURL = null;
        inURL = null;
        selectCopyURL = false;

        if (parameter == null) {
            return true;
        }

        // Examples: "a.xml" sets inURL only; "a.xml out.xml" sets both URLs; "- -" leaves both to
        // prompts; three or more arguments are rejected.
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
            // The second argument is first tried as an absolute URL; if that is malformed it is
            // treated as a file path.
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

        // "-" leaves inURL null so doExecuteCommand prompts for it; a given input that cannot be
        // resolved or does not exist rejects the command.
        if (!"-".equals(args[0])) {
            inURL = FileUtil.urlOrFile(args[0]);
            if (inURL == null || !URLUtil.exists(inURL)) {
                return false;
            }
        }

        return true;
    }

    public Object executeCommand(Gadget gadget, 
                                 String parameter,
                                 int code, 
                                 int modifiers)
    {
        return RecordCommandSupport.executeCommand(
            this, gadget, parameter, code, modifiers);
    }

    public Object doExecuteCommand(DocumentView docView,
                                   String parameter,
                                   int code, 
                                   int modifiers)
    {
        // Prompt for the URLs the parameter left unspecified.

        if (inURL == null || selectCopyURL) {
            // e.g. parameter "a.xml -" keeps inURL and prompts only for the copy URL, while "-"
            // prompts only for the input URL.
            URL[] urls = promptUser(inURL, selectCopyURL);
            if (urls == null) {
                return Command.EXECUTION_FAILED;
            }

            inURL = urls[0];

            // A copy URL given in the parameter is kept; it is replaced only when the user was
            // asked to choose one.
            if (selectCopyURL) {
                copyURL = urls[1];
            }
        }

        //----------

        app.waitCursor(true);

        try {
            return doExec();
        } finally {
            // The wait cursor is cleared even when doExec throws.
            app.waitCursor(false);
        }
    }

    //Instance variables
    //--------------------------------------------------------------------------

    protected URL inURL;
    protected URL copyURL;
    /**
     * True only when the parameter's second argument is "-".
     */
    protected boolean selectCopyURL;
}
