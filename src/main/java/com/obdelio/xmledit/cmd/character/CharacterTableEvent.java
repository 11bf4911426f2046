package com.obdelio.xmledit.cmd.character;

import java.awt.Point;
import java.util.EventObject;

// A character in a CharacterTable has been selected (using the left, middle
// or right mouse button).

public class CharacterTableEvent extends EventObject {
	/**
	 * Input event modifier flags of the click that selected the character.
	 */
	public final int modifiers;
	public final Point point;
	public final char character;

	public CharacterTableEvent(CharacterTable table,
			int modifiers, Point point, char character) {
		super(table);
		this.modifiers = modifiers;
		this.point = point;
		this.character = character;
	}

	public CharacterTable getCharacterTable() {
		// The constructor only accepts a CharacterTable as source, so this cast holds.
		return (CharacterTable) source;
	}
}
