/*
 * Base for commands that need the user to pick one field choice before acting. execute uses a
 * choice the subclass has already prepared; otherwise it asks getFieldChoices and shows a
 * FieldChooserDialog. If either step yields null, it resets and returns EXECUTION_FAILED. The same
 * choices also feed makeMenuItems, and resetCommand runs after every execute path.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
   Represents a choose field command.
*/
public abstract class ChooseFieldCommand extends CommandBase {
    /**
     * Created on first use and shared by every dialog this command opens.
     */
    private FieldChooser fieldChooser = null;

    protected static final Field[] NO_FIELDS = new Field[0];

    /**
       Unless a field choice has been prepared, builds a FieldChoices by
       calling {@link #getFieldChoices getFieldChoices} and displays a
       dialog which allows the user to choose one among these choices.
    */
    public Object execute(DocumentView view, String s, int start, int length) {
	FieldChoice choice = getPreparedFieldChoice();
        if (choice == null) {
	    FieldChoices fch = getFieldChoices(view, s, true, true);
	    if (fch == null) {
		resetCommand();
		return EXECUTION_FAILED;
	    }
	    
	    choice = chooseField(view, fch);
	    if (choice == null) {
		resetCommand();
		return EXECUTION_FAILED;
	    }
	}

	execute(view, s, choice);

	resetCommand();
	return null;
    }

    public abstract FieldChoice getPreparedFieldChoice();

    /**
     * Carries the dialog title, the choices to offer and the context element handed to the dialog.
     */
    public static final class FieldChoices {
	public String dialogTitle;
	public FieldChoice[] choices;
	public Element context;
	
	public FieldChoices(String dialogTitle, FieldChoice[] choices,
	    Element context) {
	    this.dialogTitle = dialogTitle;
	    this.choices = choices;
	    this.context = context;
	}
    }

    public abstract FieldChoices getFieldChoices(DocumentView view, 
        String s, boolean keepOrderIfRecorderEnabled, boolean sort);

    /**
     * Returns whatever the dialog yields; execute treats null as a failed or cancelled choice.
     */
    public FieldChoice chooseField(DocumentView view, FieldChoices fch) {
	if (fieldChooser == null) {
	    fieldChooser = new FieldChooser();
	}

	FieldChooserDialog dialog = new 
	    FieldChooserDialog(view.getPanel(), fch.dialogTitle, fieldChooser);
	FieldChoice choice = dialog.chooseField(fch.choices, fch.context);
        // Detaches the finished dialog from the shared chooser so later dialogs do not notify it.
        fieldChooser.removeFieldChooserListener(dialog);

	return choice;
    }

    /**
     * With no listeners, doExecute runs directly and exceptions propagate. Otherwise a first
     * UNKNOWN notification can veto the run, exceptions are reported and turned into CRASHED, and
     * listeners receive the final status; -1 stands for the unused start and length.
     */
    public void execute(DocumentView view, String s, FieldChoice choice) {
	if (!view.hasCommandListeners()) {
	    doExecute(view, s, choice);
	} else {
	    if (!view.notifyCommandListeners(this, s, -1, -1, 
		    CommandEvent.Status.UNKNOWN, null)) {
		return;
	    }
            
	    Object result;
	    CommandEvent.Status status;

	    try {
		doExecute(view, s, choice);
		result = null;
		status = CommandEvent.Status.EXECUTED;
	    } catch (Exception ex) {
		Bindings.reportCommandError(ex, this, s);
	        result = EXECUTION_FAILED;
	        status = CommandEvent.Status.CRASHED;
	    }

	    view.notifyCommandListeners(this, s, -1, -1, status, result);
	}
    }

    protected abstract void doExecute(DocumentView view, 
	String s, FieldChoice choice);

    public abstract void resetCommand();

    // ---

    /**
       Generates menu items together with one parameter string for each
       menu item.
    */
    public String[] makeMenuItems(DocumentView view, String s) {
	FieldChoices fch = getFieldChoices(view, s, false, true);
	if (fch == null) {
	    return null;
	}

	ArrayList<String> list = new ArrayList<String>();

	FieldChoice[] choices = fch.choices;
	int begin = 0;

	// Items come as label and parameter pairs. A leading text choice gets its own pair, followed
	// by an empty separator pair when more choices follow, e.g. [text, a, b] gives 8 strings.
	if (choices.length > 0 && choices[begin].text) {
	    list.add(choices[begin].label);
	    list.add(makeParameter(s, choices[begin]));
	    ++begin;

	    if (choices.length > 1) {
		list.add("");    // empty menu item
		list.add("");
	    }
	}

	for (int i = begin; i < choices.length; ++i) {
	    FieldChoice choice = choices[i];
		
	    list.add(choice.label);
	    list.add(makeParameter(s, choice));
	}

      String[] items = new String[list.size()];
	list.toArray(items);

	return items;
    }

    protected abstract String makeParameter(String s, FieldChoice choice);
}
