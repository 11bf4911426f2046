package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * A 'generic-table-edit' command.
 *
 * <p>The command is configured through the system property
 * "<i>command-name</i>.tableSpecification", parsed by
 * {@link GenericTableSpec#parse GenericTableSpec.parse}.
 *
 * <p>The value of this property is a String of the form:
 *
 * <pre>
 * # Names of the elements representing a table body.
 * # Cannot be omitted.
 * table=...
 *
 * # Names of the elements representing a row group.
 * rowGroup=...
 *
 * # Names of the elements representing a table row.
 * # Cannot be omitted.
 * row=...
 *
 * # Names of the elements representing a table cell.
 * # Cannot be omitted.
 * cell=...
 *
 * # Name of attribute giving the number of rows spanned by a cell.
 * # A trailing '+...' (e.g. rowspan+1) means that the cell spans
 * # the attribute value plus one rows.
 * rowSpan=...
 *
 * # Name of attribute giving the number of columns spanned by a cell.
 * # A trailing '+...' has the same meaning as for rowSpan.
 * columnSpan=...
 * </pre>
 *
 * Blank lines and lines starting with '#' are ignored.
 */
public class GenericTableEdit extends TableEditCommand
{
    /** Has 'tableEditorFactory' been already initialized ? */
    protected boolean initialized;

    /**
     * Creates an uninitialized 'generic-table-edit' command.
     * The actual initialization is postponed until the first call to
     * {@link #prepareCommand prepareCommand}.
     */
    public GenericTableEdit()
    {
        // No factory yet. prepareCommand builds it once the command's name, and so its property,
        // can be looked up.
        super(null);
    }

    /**
     * Overridden to perform some additional initialization.
     */
    public boolean prepareCommand(
        Gadget gadget, String arg, int modifiers, int shortcutIndex)
    {
        // Exactly once: initialize TableEditorFactory.
        if( !initialized )
        {
            // Set before parsing, so a missing or bad specification is reported only once and
            // never retried. The command then stays disabled.
            initialized = true;

            // With a null name no specification is read, and tableEditorFactory stays null.
            String name = Commands.getName(this);

            if( name != null )
            {
                String property = name + ".tableSpecification";
                GenericTableSpec gts = GenericTableSpec.parse(property);

                if( gts == null )
                {
                    System.err.println(
                        "Cannot initialize command '" + name + "': " +
                        GenericTableSpec.getLastParseError());
                }
                else
                {
                    tableEditorFactory = createTableEditorFactory(gts);
                }
            }
        }

        // Null after a failed or skipped initialization: the command reports itself as unavailable
        // without asking super.
        if( tableEditorFactory == null )
        {
            return false;
        }

        return super.prepareCommand(gadget, arg, modifiers, shortcutIndex);
    }

    /**
     * Invoked at most once to create our factory.
     *
     * <p>Subclasses may extend or replace the implementation provided here.
     */
    protected TableEditorFactory createTableEditorFactory(GenericTableSpec gts)
    {
        return new GenericTableEditorFactory(gts);
    }
}
