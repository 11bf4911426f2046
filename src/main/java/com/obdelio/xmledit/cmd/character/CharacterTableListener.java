package com.obdelio.xmledit.cmd.character;

import java.util.EventListener;

// A character in a CharacterTable has been left/middle/right clicked.

public interface CharacterTableListener extends EventListener {
	/**
	 * Fired on single clicks only; the character is already mapped.
	 */
	void characterSelected(CharacterTableEvent event);
}
