package com.obdelio.xmledit.util;

/**
	Console. Displays messages on behalf of the application.
**/
public interface Console
{
	/** Severity level INFO (id est low). **/
	int INFO = 0;

	/** Severity level WARNING. **/
	int WARNING = 1;

	/** Severity level ERROR (id est high). **/
	int ERROR = 2;

	/**
		Displays a message.

		@param message The text to display.
		@param type The severity level. One of: Console.INFO,
			Console.WARNING, Console.ERROR.
	**/
	public void showMessage(String message, int type);
}
