/*
 * Resolves a dotted "Owner.method" name, when the item is built, to a public static method of the
 * named class. The method must take (String, File), (String, File, Console) or (String, File,
 * Console, Document), and these are tried in that order; if none fits, the constructor throws
 * NoSuchMethodException. execute substitutes variables into the argument string, fills an argument
 * array sized for the matched signature, invokes the method and returns its result as text. The
 * parameter classes are loaded lazily into static fields shared by all instances.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class InvokeItem extends ProcessCommandItem
{
	private String methodName;
	private String arguments;

	private Method method;
	private Object[] methodArgs;

	public InvokeItem(String methodName, String arguments)
		throws NoSuchMethodException
	{
		this.methodName = methodName;
		this.arguments = arguments;

		String owner = null;
		String methodName1 = null;

		// The split is on the last period, so "a.b.C.run" gives owner class "a.b.C" and method
		// "run"; a name with no period leaves owner null, so no lookup happens and the constructor
		// throws with no reason attached.
		int period = methodName.lastIndexOf('.');
		if (period >= 0)
		{
			owner = methodName.substring(0, period);
			methodName1 = methodName.substring(period+1);
		}

		String reason = null;

		Class c = null;
		if (owner != null)
		{
			try
			{
				c = Class.forName(owner);
			}
			catch (Exception e)
			{
				// A failure to load the owner class becomes the reason reported in the exception
				// thrown at the end.
				reason = MiscUtil.reason(e);
				c = null;
			}
		}

		if (c != null)
		{
			// Try the (String, File), (String, File, Console) and
			// (String, File, Console, Document) signatures in turn.
			try
			{
				// Each parameter class is loaded once and cached in its static field by the
				// assignment inside the conditional; getMethod only finds public methods.
				method = c.getMethod(
					methodName1, 
					stringClass == null ? 
						(stringClass = loadClass("java.lang.String")) 
						: stringClass,
					fileClass == null ? 
						(fileClass = loadClass("java.io.File")) 
						: fileClass);
				// The array length records which signature matched, and execute relies on it to
				// decide how many slots to fill.
				methodArgs = new Object[2];
			}
			catch (Exception e)
			{
			}

			if (method == null)
			{
				try
				{
					method = c.getMethod(
						methodName1, 
						stringClass == null ? 
							(stringClass = loadClass("java.lang.String")): 
							stringClass,
						fileClass == null ? 
							(fileClass = loadClass("java.io.File")): 
							fileClass,
						consoleClass == null ? 
							(consoleClass = 
							 loadClass("com.obdelio.xmledit.util.Console")) :
							consoleClass);
					methodArgs = new Object[3];
				}
				catch (Exception e)
				{
				}
			}

			if (method == null)
			{
				try
				{
					method = c.getMethod(
						methodName1, 
						stringClass == null ? 
							(stringClass = loadClass("java.lang.String")): 
							stringClass,
						fileClass == null ? 
							(fileClass = loadClass("java.io.File")): 
							fileClass,
						consoleClass == null ? 
							(consoleClass = 
							 loadClass("com.obdelio.xmledit.util.Console")) :
							consoleClass,
						documentClass == null ? 
							(documentClass = 
							 loadClass("com.obdelio.xmledit.doc.Document")) : 
							documentClass);
					methodArgs = new Object[4];
				}
				catch (Exception e)
				{
					// Only this last attempt's failure is reported, because the exceptions from
					// the earlier attempts are discarded.
					reason = MiscUtil.reason(e);
				}
			}
		}

		if (method != null)
		{
			// Instance methods are rejected because execute invokes the method with a null target.
			if ((method.getModifiers() & Modifier.STATIC) == 0)
			{
				method = null;
				reason = "not a static method";
			}
		}

		if (method == null)
		{
			String s = "invalid method '" + methodName + "'";
			if (reason != null)
			{
				s += ": " + reason;
			}

			throw new NoSuchMethodException(s);
		}
	}

	public String getMethodName()
	{
		return methodName;
	}

	public String getArguments()
	{
		return arguments;
	}

	public String execute(Document doc, File baseDir, 
		String[] varNames, String[] varValues, Console console)
		throws ProcessCommandItemException
	{
		String args = ProcessCommandItem.substitute(
			arguments, varNames, varValues);

		console.showMessage(Msg.msg("invokingMethod", methodName, args), 
			0);

		String result = null;

		// methodArgs is a single array held by this item and refilled on every call.
		methodArgs[0] = args;
		methodArgs[1] = baseDir;
		if (methodArgs.length >= 3)
		{
			methodArgs[2] = console;
		}
		if (methodArgs.length == 4)
		{
			methodArgs[3] = doc;
		}

		try
		{
			// A null return value leaves result null.
			Object r = (Object) method.invoke(null, methodArgs);
			if (r != null)
			{
				result = r.toString();
			}
		}
		catch (Throwable e)
		{
			if (e instanceof InvocationTargetException)
			{
				// Unwrapping makes the message name the exception thrown by the invoked method
				// itself rather than the reflection wrapper.
				e = ((InvocationTargetException) e).getTargetException();
			}

			throw new ProcessCommandItemException(
				Msg.msg("methodInvocationFailed", methodName, args, 
					e.getClass().getName() + ":\n" + 
					MiscUtil.detailedReason(e)));
		}

		return result;
	}

	/**
	 * @exclude
	 **/
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// The checked ClassNotFoundException is turned into an error, so loadClass can be
			// called inside the getMethod argument expressions.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
        
	/**
	 * @exclude
	 **/
	static Class stringClass;
        
	/**
	 * @exclude
	 **/
	static Class fileClass;

	/**
	 * @exclude
	 **/
	static Class consoleClass;

	/**
	 * @exclude
	 **/
	static Class documentClass;

}
