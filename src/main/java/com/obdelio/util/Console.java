package com.obdelio.util;

/**
	Console. Displays messages on behalf of the application.
**/
public interface Console
{
	/**
		Severity of a message, from the most severe to the least severe.
		Callers rely on this order (compare ordinals to filter messages).
	**/
	enum MessageType
	{
		/** Severity level ERROR (id est high). **/
		ERROR,

		/** Severity level WARNING. **/
		WARNING,

		/** Severity level INFO. **/
		INFO,

		/** Severity level VERBOSE. **/
		VERBOSE,

		/** Severity level DEBUG (id est low). **/
		DEBUG
	}

	/**
		Displays a message.

		@param message The text to display.
		@param type The severity level. One of: MessageType.ERROR,
			MessageType.WARNING, MessageType.INFO, MessageType.VERBOSE,
			MessageType.DEBUG.
	**/
	public void showMessage(String message, MessageType type);
}
