/*
 * Entry point that passes its arguments to Start to launch the ConvertApp class by name.
 */
package com.obdelio.xmleditapp.app;

public final class StartConvertApp
{
    public static void main(String[] args)
    {
	Start.start("com.obdelio.xmleditapp.app.ConvertApp", args);
    }
}
