/*
 * Offers two alternatives to CommandChoice: inserting a newline control character through
 * InsertControlChar, or splitting the block through SplitBlock.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.CommandChoice;
import com.obdelio.xmledit.edit.CommandEntry;

public class InsertNewlineOrSplitBlock extends CommandChoice {
    public InsertNewlineOrSplitBlock() {
        super(new CommandEntry[] {
	    new CommandEntry(new InsertControlChar(), "\n"),
	    new CommandEntry(new SplitBlock(), null)
        });
    }
}
