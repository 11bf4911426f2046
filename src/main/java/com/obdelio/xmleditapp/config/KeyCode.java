/*
 * Translates between key names and AWT virtual key codes in both directions. LIST pairs each name
 * with a KeyEvent constant. The static initializer indexes LIST into nameToCode, keyed by exact
 * name, and into codeToName, keyed by KeyCode instances whose equality and hash use the code
 * alone. keyNameToCode and keyCodeToName are plain lookups over those maps and return -1 or null
 * when nothing matches. The static fields must stay in their textual order, since LIST has to
 * exist before the initializer block walks it.
 */
package com.obdelio.xmleditapp.config;

public final class KeyCode
{
	/**
	 * Display name, also used as the key in nameToCode; it takes no part in equals or hashCode.
	 */
	public String name;
	/**
	 * AWT virtual key code. equals and hashCode depend on it, so it must not change on an instance
	 * already used as a codeToName key, or that entry can no longer be found.
	 */
	public int code;
	
	public KeyCode(String name, int code)
	{
		this.name = name;
		this.code = code;
	}
	
	/**
	 * Hashing on the code alone keeps hashCode consistent with equals, which lets a probe with any
	 * name find an entry.
	 */
	public int hashCode() { return code; }
	
	/**
	 * Two instances are equal when their codes match, whatever their names; e.g. KeyCode("X", 5)
	 * equals KeyCode(null, 5).
	 */
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof KeyCode)
			return (code == ((KeyCode) obj).code);
		else
			return false;
	}
	
	/**
	 * Returns the name, which can be null for a probe instance.
	 */
	public String toString() { return name; }
	
	/**
	 * Name and code pairs from which both maps are built. Names are matched case-sensitively, e.g.
	 * A resolves but a does not. The CONTEXT_MENU entry is given as a literal code rather than a
	 * KeyEvent constant. The maps are filled once from this array during class initialisation, so
	 * later changes to the array do not reach them.
	 */
	public static KeyCode[] LIST = 
	{
		// a-zA-Z0-9, punctuation, misc.
		new KeyCode("0", java.awt.event.KeyEvent.VK_0),
		new KeyCode("1", java.awt.event.KeyEvent.VK_1),
		new KeyCode("2", java.awt.event.KeyEvent.VK_2),
		new KeyCode("3", java.awt.event.KeyEvent.VK_3),
		new KeyCode("4", java.awt.event.KeyEvent.VK_4),
		new KeyCode("5", java.awt.event.KeyEvent.VK_5),
		new KeyCode("6", java.awt.event.KeyEvent.VK_6),
		new KeyCode("7", java.awt.event.KeyEvent.VK_7),
		new KeyCode("8", java.awt.event.KeyEvent.VK_8),
		new KeyCode("9", java.awt.event.KeyEvent.VK_9),
		new KeyCode("A", java.awt.event.KeyEvent.VK_A),
		new KeyCode("ACCEPT", java.awt.event.KeyEvent.VK_ACCEPT),
		new KeyCode("ADD", java.awt.event.KeyEvent.VK_ADD),
		new KeyCode("AGAIN", java.awt.event.KeyEvent.VK_AGAIN),
		new KeyCode("ALL_CANDIDATES", java.awt.event.KeyEvent.VK_ALL_CANDIDATES),
		new KeyCode("ALPHANUMERIC", java.awt.event.KeyEvent.VK_ALPHANUMERIC),
		new KeyCode("AMPERSAND", java.awt.event.KeyEvent.VK_AMPERSAND),
		new KeyCode("ASTERISK", java.awt.event.KeyEvent.VK_ASTERISK),
		new KeyCode("AT", java.awt.event.KeyEvent.VK_AT),
		new KeyCode("B", java.awt.event.KeyEvent.VK_B),
		new KeyCode("BACK_QUOTE", java.awt.event.KeyEvent.VK_BACK_QUOTE),
		new KeyCode("BACK_SLASH", java.awt.event.KeyEvent.VK_BACK_SLASH),
		new KeyCode("BACK_SPACE", java.awt.event.KeyEvent.VK_BACK_SPACE),
		new KeyCode("BEGIN", java.awt.event.KeyEvent.VK_BEGIN),
		new KeyCode("BRACELEFT", java.awt.event.KeyEvent.VK_BRACELEFT),
		new KeyCode("BRACERIGHT", java.awt.event.KeyEvent.VK_BRACERIGHT),
		new KeyCode("C", java.awt.event.KeyEvent.VK_C),
		new KeyCode("CANCEL", java.awt.event.KeyEvent.VK_CANCEL),
		new KeyCode("CAPS_LOCK", java.awt.event.KeyEvent.VK_CAPS_LOCK),
		new KeyCode("CIRCUMFLEX", java.awt.event.KeyEvent.VK_CIRCUMFLEX),
		new KeyCode("CLEAR", java.awt.event.KeyEvent.VK_CLEAR),
		new KeyCode("CLOSE_BRACKET", java.awt.event.KeyEvent.VK_CLOSE_BRACKET),
		new KeyCode("CODE_INPUT", java.awt.event.KeyEvent.VK_CODE_INPUT),
		new KeyCode("COLON", java.awt.event.KeyEvent.VK_COLON),
		new KeyCode("COMMA", java.awt.event.KeyEvent.VK_COMMA),
		new KeyCode("COMPOSE", java.awt.event.KeyEvent.VK_COMPOSE),
		new KeyCode("CONTEXT_MENU", 525),
		new KeyCode("CONVERT", java.awt.event.KeyEvent.VK_CONVERT),
		new KeyCode("COPY", java.awt.event.KeyEvent.VK_COPY),
		new KeyCode("CUT", java.awt.event.KeyEvent.VK_CUT),
		new KeyCode("D", java.awt.event.KeyEvent.VK_D),
		new KeyCode("DEAD_ABOVEDOT", java.awt.event.KeyEvent.VK_DEAD_ABOVEDOT),
		new KeyCode("DEAD_ABOVERING", java.awt.event.KeyEvent.VK_DEAD_ABOVERING),
		new KeyCode("DEAD_ACUTE", java.awt.event.KeyEvent.VK_DEAD_ACUTE),
		new KeyCode("DEAD_BREVE", java.awt.event.KeyEvent.VK_DEAD_BREVE),
		new KeyCode("DEAD_CARON", java.awt.event.KeyEvent.VK_DEAD_CARON),
		new KeyCode("DEAD_CEDILLA", java.awt.event.KeyEvent.VK_DEAD_CEDILLA),
		new KeyCode("DEAD_CIRCUMFLEX", java.awt.event.KeyEvent.VK_DEAD_CIRCUMFLEX),
		new KeyCode("DEAD_DIAERESIS", java.awt.event.KeyEvent.VK_DEAD_DIAERESIS),
		new KeyCode("DEAD_DOUBLEACUTE", java.awt.event.KeyEvent.VK_DEAD_DOUBLEACUTE),
		new KeyCode("DEAD_GRAVE", java.awt.event.KeyEvent.VK_DEAD_GRAVE),
		new KeyCode("DEAD_IOTA", java.awt.event.KeyEvent.VK_DEAD_IOTA),
		new KeyCode("DEAD_MACRON", java.awt.event.KeyEvent.VK_DEAD_MACRON),
		new KeyCode("DEAD_OGONEK", java.awt.event.KeyEvent.VK_DEAD_OGONEK),
		new KeyCode("DEAD_SEMIVOICED_SOUND", java.awt.event.KeyEvent.VK_DEAD_SEMIVOICED_SOUND),
		new KeyCode("DEAD_TILDE", java.awt.event.KeyEvent.VK_DEAD_TILDE),
		new KeyCode("DEAD_VOICED_SOUND", java.awt.event.KeyEvent.VK_DEAD_VOICED_SOUND),
		new KeyCode("DECIMAL", java.awt.event.KeyEvent.VK_DECIMAL),
		new KeyCode("DELETE", java.awt.event.KeyEvent.VK_DELETE),
		new KeyCode("DIVIDE", java.awt.event.KeyEvent.VK_DIVIDE),
		new KeyCode("DOLLAR", java.awt.event.KeyEvent.VK_DOLLAR),
		new KeyCode("DOWN", java.awt.event.KeyEvent.VK_DOWN),
		new KeyCode("E", java.awt.event.KeyEvent.VK_E),
		new KeyCode("END", java.awt.event.KeyEvent.VK_END),
		new KeyCode("ENTER", java.awt.event.KeyEvent.VK_ENTER),
		new KeyCode("EQUALS", java.awt.event.KeyEvent.VK_EQUALS),
		new KeyCode("ESCAPE", java.awt.event.KeyEvent.VK_ESCAPE),
		new KeyCode("EURO_SIGN", java.awt.event.KeyEvent.VK_EURO_SIGN),
		new KeyCode("EXCLAMATION_MARK", java.awt.event.KeyEvent.VK_EXCLAMATION_MARK),
		new KeyCode("F", java.awt.event.KeyEvent.VK_F),
		new KeyCode("F1", java.awt.event.KeyEvent.VK_F1),
		new KeyCode("F10", java.awt.event.KeyEvent.VK_F10),
		new KeyCode("F11", java.awt.event.KeyEvent.VK_F11),
		new KeyCode("F12", java.awt.event.KeyEvent.VK_F12),
		new KeyCode("F13", java.awt.event.KeyEvent.VK_F13),
		new KeyCode("F14", java.awt.event.KeyEvent.VK_F14),
		new KeyCode("F15", java.awt.event.KeyEvent.VK_F15),
		new KeyCode("F16", java.awt.event.KeyEvent.VK_F16),
		new KeyCode("F17", java.awt.event.KeyEvent.VK_F17),
		new KeyCode("F18", java.awt.event.KeyEvent.VK_F18),
		new KeyCode("F19", java.awt.event.KeyEvent.VK_F19),
		new KeyCode("F2", java.awt.event.KeyEvent.VK_F2),
		new KeyCode("F20", java.awt.event.KeyEvent.VK_F20),
		new KeyCode("F21", java.awt.event.KeyEvent.VK_F21),
		new KeyCode("F22", java.awt.event.KeyEvent.VK_F22),
		new KeyCode("F23", java.awt.event.KeyEvent.VK_F23),
		new KeyCode("F24", java.awt.event.KeyEvent.VK_F24),
		new KeyCode("F3", java.awt.event.KeyEvent.VK_F3),
		new KeyCode("F4", java.awt.event.KeyEvent.VK_F4),
		new KeyCode("F5", java.awt.event.KeyEvent.VK_F5),
		new KeyCode("F6", java.awt.event.KeyEvent.VK_F6),
		new KeyCode("F7", java.awt.event.KeyEvent.VK_F7),
		new KeyCode("F8", java.awt.event.KeyEvent.VK_F8),
		new KeyCode("F9", java.awt.event.KeyEvent.VK_F9),
		new KeyCode("FINAL", java.awt.event.KeyEvent.VK_FINAL),
		new KeyCode("FIND", java.awt.event.KeyEvent.VK_FIND),
		new KeyCode("FULL_WIDTH", java.awt.event.KeyEvent.VK_FULL_WIDTH),
		new KeyCode("G", java.awt.event.KeyEvent.VK_G),
		new KeyCode("GREATER", java.awt.event.KeyEvent.VK_GREATER),
		new KeyCode("H", java.awt.event.KeyEvent.VK_H),
		new KeyCode("HALF_WIDTH", java.awt.event.KeyEvent.VK_HALF_WIDTH),
		new KeyCode("HELP", java.awt.event.KeyEvent.VK_HELP),
		new KeyCode("HIRAGANA", java.awt.event.KeyEvent.VK_HIRAGANA),
		new KeyCode("HOME", java.awt.event.KeyEvent.VK_HOME),
		new KeyCode("I", java.awt.event.KeyEvent.VK_I),
		new KeyCode("INPUT_METHOD_ON_OFF", java.awt.event.KeyEvent.VK_INPUT_METHOD_ON_OFF),
		new KeyCode("INSERT", java.awt.event.KeyEvent.VK_INSERT),
		new KeyCode("INVERTED_EXCLAMATION_MARK", java.awt.event.KeyEvent.VK_INVERTED_EXCLAMATION_MARK),
		new KeyCode("J", java.awt.event.KeyEvent.VK_J),
		new KeyCode("JAPANESE_HIRAGANA", java.awt.event.KeyEvent.VK_JAPANESE_HIRAGANA),
		new KeyCode("JAPANESE_KATAKANA", java.awt.event.KeyEvent.VK_JAPANESE_KATAKANA),
		new KeyCode("JAPANESE_ROMAN", java.awt.event.KeyEvent.VK_JAPANESE_ROMAN),
		new KeyCode("K", java.awt.event.KeyEvent.VK_K),
		new KeyCode("KANA", java.awt.event.KeyEvent.VK_KANA),
		new KeyCode("KANA_LOCK", java.awt.event.KeyEvent.VK_KANA_LOCK),
		new KeyCode("KANJI", java.awt.event.KeyEvent.VK_KANJI),
		new KeyCode("KATAKANA", java.awt.event.KeyEvent.VK_KATAKANA),
		new KeyCode("KP_DOWN", java.awt.event.KeyEvent.VK_KP_DOWN),
		new KeyCode("KP_LEFT", java.awt.event.KeyEvent.VK_KP_LEFT),
		new KeyCode("KP_RIGHT", java.awt.event.KeyEvent.VK_KP_RIGHT),
		new KeyCode("KP_UP", java.awt.event.KeyEvent.VK_KP_UP),
		new KeyCode("L", java.awt.event.KeyEvent.VK_L),
		new KeyCode("LEFT", java.awt.event.KeyEvent.VK_LEFT),
		new KeyCode("LEFT_PARENTHESIS", java.awt.event.KeyEvent.VK_LEFT_PARENTHESIS),
		new KeyCode("LESS", java.awt.event.KeyEvent.VK_LESS),
		new KeyCode("M", java.awt.event.KeyEvent.VK_M),
		new KeyCode("MINUS", java.awt.event.KeyEvent.VK_MINUS),
		new KeyCode("MODECHANGE", java.awt.event.KeyEvent.VK_MODECHANGE),
		new KeyCode("MULTIPLY", java.awt.event.KeyEvent.VK_MULTIPLY),
		new KeyCode("N", java.awt.event.KeyEvent.VK_N),
		new KeyCode("NONCONVERT", java.awt.event.KeyEvent.VK_NONCONVERT),
		new KeyCode("NUMBER_SIGN", java.awt.event.KeyEvent.VK_NUMBER_SIGN),
		new KeyCode("NUMPAD0", java.awt.event.KeyEvent.VK_NUMPAD0),
		new KeyCode("NUMPAD1", java.awt.event.KeyEvent.VK_NUMPAD1),
		new KeyCode("NUMPAD2", java.awt.event.KeyEvent.VK_NUMPAD2),
		new KeyCode("NUMPAD3", java.awt.event.KeyEvent.VK_NUMPAD3),
		new KeyCode("NUMPAD4", java.awt.event.KeyEvent.VK_NUMPAD4),
		new KeyCode("NUMPAD5", java.awt.event.KeyEvent.VK_NUMPAD5),
		new KeyCode("NUMPAD6", java.awt.event.KeyEvent.VK_NUMPAD6),
		new KeyCode("NUMPAD7", java.awt.event.KeyEvent.VK_NUMPAD7),
		new KeyCode("NUMPAD8", java.awt.event.KeyEvent.VK_NUMPAD8),
		new KeyCode("NUMPAD9", java.awt.event.KeyEvent.VK_NUMPAD9),
		new KeyCode("NUM_LOCK", java.awt.event.KeyEvent.VK_NUM_LOCK),
		new KeyCode("O", java.awt.event.KeyEvent.VK_O),
		new KeyCode("OPEN_BRACKET", java.awt.event.KeyEvent.VK_OPEN_BRACKET),
		new KeyCode("P", java.awt.event.KeyEvent.VK_P),
		new KeyCode("PAGE_DOWN", java.awt.event.KeyEvent.VK_PAGE_DOWN),
		new KeyCode("PAGE_UP", java.awt.event.KeyEvent.VK_PAGE_UP),
		new KeyCode("PASTE", java.awt.event.KeyEvent.VK_PASTE),
		new KeyCode("PAUSE", java.awt.event.KeyEvent.VK_PAUSE),
		new KeyCode("PERIOD", java.awt.event.KeyEvent.VK_PERIOD),
		new KeyCode("PLUS", java.awt.event.KeyEvent.VK_PLUS),
		new KeyCode("PREVIOUS_CANDIDATE", java.awt.event.KeyEvent.VK_PREVIOUS_CANDIDATE),
		new KeyCode("PRINTSCREEN", java.awt.event.KeyEvent.VK_PRINTSCREEN),
		new KeyCode("PROPS", java.awt.event.KeyEvent.VK_PROPS),
		new KeyCode("Q", java.awt.event.KeyEvent.VK_Q),
		new KeyCode("QUOTE", java.awt.event.KeyEvent.VK_QUOTE),
		new KeyCode("QUOTEDBL", java.awt.event.KeyEvent.VK_QUOTEDBL),
		new KeyCode("R", java.awt.event.KeyEvent.VK_R),
		new KeyCode("RIGHT", java.awt.event.KeyEvent.VK_RIGHT),
		new KeyCode("RIGHT_PARENTHESIS", java.awt.event.KeyEvent.VK_RIGHT_PARENTHESIS),
		new KeyCode("ROMAN_CHARACTERS", java.awt.event.KeyEvent.VK_ROMAN_CHARACTERS),
		new KeyCode("S", java.awt.event.KeyEvent.VK_S),
		new KeyCode("SCROLL_LOCK", java.awt.event.KeyEvent.VK_SCROLL_LOCK),
		new KeyCode("SEMICOLON", java.awt.event.KeyEvent.VK_SEMICOLON),
		new KeyCode("SEPARATOR", java.awt.event.KeyEvent.VK_SEPARATOR),
		new KeyCode("SLASH", java.awt.event.KeyEvent.VK_SLASH),
		new KeyCode("SPACE", java.awt.event.KeyEvent.VK_SPACE),
		new KeyCode("STOP", java.awt.event.KeyEvent.VK_STOP),
		new KeyCode("SUBTRACT", java.awt.event.KeyEvent.VK_SUBTRACT),
		new KeyCode("T", java.awt.event.KeyEvent.VK_T),
		new KeyCode("TAB", java.awt.event.KeyEvent.VK_TAB),
		new KeyCode("U", java.awt.event.KeyEvent.VK_U),
		new KeyCode("UNDERSCORE", java.awt.event.KeyEvent.VK_UNDERSCORE),
		new KeyCode("UNDO", java.awt.event.KeyEvent.VK_UNDO),
		new KeyCode("UP", java.awt.event.KeyEvent.VK_UP),
		new KeyCode("V", java.awt.event.KeyEvent.VK_V),
		new KeyCode("W", java.awt.event.KeyEvent.VK_W),
		new KeyCode("WINDOWS", java.awt.event.KeyEvent.VK_WINDOWS),
		new KeyCode("X", java.awt.event.KeyEvent.VK_X),
		new KeyCode("Y", java.awt.event.KeyEvent.VK_Y),
		new KeyCode("Z", java.awt.event.KeyEvent.VK_Z)
	};
	
	/**
	 * Index from name to entry, filled once by the static initializer, with an initial capacity of
	 * 200.
	 */
	private static java.util.HashMap<String, KeyCode> nameToCode =
		new java.util.HashMap<String, KeyCode>(200);
	
	/**
	 * Index from code to name, used by keyCodeToName through a probe key.
	 */
	private static java.util.HashMap<KeyCode, String>  codeToName =
		new java.util.HashMap<KeyCode, String>(200);
	
	static
	{
		for (int i = 0; i < LIST.length; ++i)
		{
			KeyCode keyCode = LIST[i];
			
			// A name repeated in LIST would leave only its last entry in nameToCode.
			nameToCode.put(keyCode.name, keyCode);
			// HashMap.put keeps the first equal key object but replaces its value, so if two
			// entries shared a code, the last name in LIST would be the one returned.
			codeToName.put(keyCode, keyCode.name);
		}
	}
	
	// Lookup key reused by keyCodeToName; equality only compares codes.
	private static KeyCode probe = new KeyCode(null, -1);

	/**
	 * Returns -1 for any name not in LIST, including null, since HashMap.get then yields null.
	 */
	public static int keyNameToCode(String name)
	{
		KeyCode code = nameToCode.get(name);
		return (code == null) ? -1 : code.code;
	}
	
	/**
	 * Looks the code up by setting it on the shared probe instead of allocating a key per call;
	 * returns null for a code with no entry, such as -1.
	 */
	public static String keyCodeToName(int code)
	{
		probe.code = code;
		// The probe is only used as a lookup key and is never stored, so changing its code does
		// not disturb the map.
		return codeToName.get(probe);
	}
}
