/*
 * Runs a command in two stages: first obtain a field choice, then apply it through doExecute. The
 * choice is either prepared beforehand by the subclass or picked by the user in a dialog over the
 * choices from getFieldChoices. Command listeners on the view are told before and after the run,
 * and can veto it. resetCommand is called on each return from the coordinate-based execute.
 * makeMenuItems turns the same choices into flat label and parameter pairs for a menu.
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
 Utility abstract superclass you can extend to write commands which let
 end-users choose a field among several choices.
 */
public abstract class ChooseFieldCommand extends CommandBase {
    /**
     Holds the result of {@link #getFieldChoices}.
     */
    public static final class FieldChoices {
        /**
         Dialog title.
         */
        public String dialogTitle;

        /**
         Field choices.
         */
        public FieldChoice[] choices;

        /**
         Context element of the choices.
         */
        public Element context;

        public FieldChoices(String dialogTitle, FieldChoice[] choices,
                            Element context) {
            this.dialogTitle = dialogTitle;
            this.choices = choices;
            this.context = context;
        }
    }

    /**
     Returns the field choice prepared beforehand, if any. Returns null if the
     end-user is to be asked to choose a field.
     */
    public abstract FieldChoice getPreparedFieldChoice();

    /**
     Returns the field choices to be presented to the end-user.

     @return null if none
     */
    public abstract FieldChoices getFieldChoices(DocumentView documentView,
                                                 String parameter,
                                                 boolean dialogFlag,
                                                 boolean menu);

    public Object execute(DocumentView documentView, String parameter,
                          int x, int y) {
        // A prepared choice skips both getFieldChoices and the dialog.
        FieldChoice choice = getPreparedFieldChoice();
        if (choice == null) {
            // Asked with dialogFlag and menu both true; no choices, or a null from the dialog,
            // reset the command and return EXECUTION_FAILED.
            FieldChoices fieldChoices = getFieldChoices(documentView,
                                                        parameter,
                                                        true, true);
            if (fieldChoices == null) {
                resetCommand();
                return EXECUTION_FAILED;
            }

            choice = chooseField(documentView, fieldChoices);
            if (choice == null) {
                resetCommand();
                return EXECUTION_FAILED;
            }
        }

        execute(documentView, parameter, choice);
        resetCommand();

        return null;
    }

    /**
     * Created on the first dialog and shared by every later dialog of this command.
     */
    private FieldChooser fieldChooser = null;

    public FieldChoice chooseField(DocumentView documentView,
                                   FieldChoices fieldChoices) {
        if (fieldChooser == null) {
            fieldChooser = new FieldChooser();
        }

        FieldChooserDialog chooserDialog =
            new FieldChooserDialog(documentView.getPanel(),
                                   fieldChoices.dialogTitle,
                                   fieldChooser);

        FieldChoice choice =
            chooserDialog.chooseField(fieldChoices.choices, fieldChoices.context);

        // Takes the dialog off the shared chooser's listeners once its choice is made, since the
        // chooser outlives each dialog.
        fieldChooser.removeFieldChooserListener(chooserDialog);

        return choice;
    }

    public void execute(DocumentView documentView, String parameter,
                        FieldChoice choice) {
        // With no listeners, doExecute runs directly and its exceptions reach the caller.
        if (!documentView.hasCommandListeners()) {
            doExecute(documentView, parameter, choice);
            return;
        }

        // The first notice carries status UNKNOWN; a false result cancels the run, and no second
        // notice is sent.
        if (!documentView.notifyCommandListeners(this, parameter,
                                                 -1, -1,
                                                 CommandEvent.Status.UNKNOWN,
                                                 null)) {
            return;
        }

        Object userData = null;
        CommandEvent.Status status;

        // An exception is reported and becomes status CRASHED with EXECUTION_FAILED as user data,
        // and listeners then get the final status.
        try {
            doExecute(documentView, parameter, choice);
            status = CommandEvent.Status.EXECUTED;
        } catch (Exception e) {
            Bindings.reportCommandError(e, this, parameter);
            userData = EXECUTION_FAILED;
            status = CommandEvent.Status.CRASHED;
        }

        documentView.notifyCommandListeners(this, parameter,
                                            -1, -1,
                                            status, userData);
    }

    protected abstract void doExecute(DocumentView documentView,
                                      String parameter, FieldChoice choice);

    public abstract void resetCommand();

    public String[] makeMenuItems(DocumentView documentView, String parameter) {
        FieldChoices fieldChoices = getFieldChoices(documentView, parameter,
                                                    false, true);

        if (fieldChoices == null) {
            return null;
        }

        // Example: a text choice "Text" followed by "para" and "list" gives Text, its parameter,
        // "", "", para, its parameter, list, its parameter.
        ArrayList<String> tmp = new ArrayList<String>();

        FieldChoice[] choices = fieldChoices.choices;
        int n = choices.length;
        int i = 0;

        // Only the first choice is checked for the text flag, and the empty-string separator pair
        // follows it only when other choices exist.
        if (n > 0 && choices[i].text) {
            tmp.add(choices[i].label);
            tmp.add(makeParameter(parameter, choices[i]));
            ++i;

            // Separator after the text choice.
            if (n > 1) {
                tmp.add("");
                tmp.add("");
            }
        }

        for (; i < n; ++i) {
            FieldChoice choice = choices[i];
            tmp.add(choice.label);
            tmp.add(makeParameter(parameter, choice));
        }

        String[] items = new String[tmp.size()];
        tmp.toArray(items);

        return items;
    }

    protected abstract String makeParameter(String parameter, FieldChoice choice);

    /**
     * Shared empty array for subclasses to return instead of allocating one.
     */
    protected static final Field[] NO_FIELDS = new Field[0];
}
