/*
 * Checks how CommandSequence records itself in a document's command history. Commands are
 * registered once for the class, and an empty CommandHistory is attached to a loaded document as a
 * property. A failing sequence and then a working sequence are run through a view of that
 * document, and the history entries are counted after each.
 */
package com.obdelio.xmledit.cmd;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A repeatable sequence goes into the command history as one entry, but only when it succeeds.
 */
public class CommandSequenceTest
{
    @BeforeClass
    public static void registerCommands()
    {
        RegisterAll.registerAll();
    }

    /** Always prepared; its execution returns result. */
    private static CommandBase returning(final Object result)
    {
        // Passing CommandBase.EXECUTION_FAILED as the result makes this stub's execution count as
        // failed.
        return new CommandBase() {
            public boolean prepare(DocumentView view, String parameter, int x, int y)
            {
                return true;
            }

            public Object execute(DocumentView view, String parameter, int x, int y)
            {
                return result;
            }
        };
    }

    @Test
    public void onlyASuccessfulRepeatableSequenceIsRecorded()
        throws Exception
    {
        Document doc = load("<doc/>", "file:/tmp/sequence.xml");
        CommandHistory history = new CommandHistory();
        // The history is attached before any sequence runs, so whatever the runs record ends up in
        // this object.
        doc.putProperty(Constants.COMMAND_HISTORY_PROPERTY, history);
        DocumentView view = view(doc);

        CommandSequence failing = new CommandSequence(new CommandEntry[] {
                new CommandEntry(returning("ok"), null),
                new CommandEntry(returning(CommandBase.EXECUTION_FAILED), null) },
            false, true, "failing");
        assertFalse(run(failing, view, null));
        // The first entry succeeded, but because the whole sequence failed, nothing is recorded.
        assertEquals(0, history.getCommandCount());

        CommandSequence working = new CommandSequence(new CommandEntry[] {
                new CommandEntry(returning("ok"), null) }, false, true, "working");
        assertTrue(run(working, view, null));
        assertEquals(1, history.getCommandCount());
        // The recorded entry is the sequence itself, not the command inside it.
        assertSame(working, history.getCommand(0).getCommand());
    }
}
