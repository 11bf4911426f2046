/*
 * Carries one command's source view, command, string parameter, x and y position, outcome status
 * and result to command listeners. The constructor sets every field, and the getters only read
 * them.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.Command;

public final class CommandEvent
{
	/**
	 * VETOED, CRASHED and EXECUTED name distinct outcomes, and UNKNOWN stands for none of them.
	 */
	public enum Status
	{
		UNKNOWN,
		VETOED,
		CRASHED,
		EXECUTED
	}

	/**
	 * Package-private and not final, so classes in this package can change an event after it is
	 * built.
	 */
	DocumentView source;
	Command command;
	String parameter;
	int x, y;
	Status status;
	Object result;

	public CommandEvent(DocumentView source, Command command, String parameter,
		int x, int y, Status status, Object result)
	{
		this.source = source;
		this.command = command;
		this.parameter = parameter;
		this.x = x;
		this.y = y;
		this.status = status;
		this.result = result;
	}

	public DocumentView getSource()
	{
		return source;
	}

	public Command getCommand()
	{
		return command;
	}

	public String getParameter()
	{
		return parameter;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public Status getStatus()
	{
		return status;
	}

	public Object getResult()
	{
		return result;
	}
}
