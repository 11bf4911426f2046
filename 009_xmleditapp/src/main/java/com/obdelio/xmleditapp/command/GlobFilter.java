package com.obdelio.xmleditapp.command;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class GlobFilter implements FilenameFilter
{
	/**
	 * Converts a shell glob to a regex: "*" to ".*", "?" to ".", "[!a]" to "[^a]", other
	 * non-alphanumerics escaped. Bad brackets throw PatternSyntaxException.
	 */
	public GlobFilter(String pattern) throws PatternSyntaxException {
		StringBuffer p = new StringBuffer();
		int n = pattern.length();

		for (int i = 0; i < n; ++i) {
			char ch = pattern.charAt(i);

			switch (ch) {
			case '*':
				p.append(".*");
				break;

			case '?':
				p.append('.');
				break;

			case '[':
				p.append('[');

				int first = i + 1;
				if (first < n) {
					int j;
					// Copy the bracket expression up to its closing ']'.
					scan: for (j = first; j < n; ++j) {
						ch = pattern.charAt(j);

						switch (ch) {
						// A "]" right after "[" is a literal member and does not close the set.
						case ']':
							p.append(ch);
							if (j > first)
								break scan;
							break;

						case '!':
							p.append(j == first ? '^' : ch);
							break;

						default:
							p.append(ch);
							break;
						}
					}
					// Leaves i on the closing "]" so the outer loop continues after it.
					i = j;
				}
				break;

			default:
				if (! Character.isLetterOrDigit(ch))
					p.append('\\');

				p.append(ch);
				break;
			}
		}

		// Compiled once; accept() resets the matcher per name, so one filter is not for concurrent
		// use.
		matcher = Pattern.compile(p.toString()).matcher("dummy");
	}

	public boolean accept(File dir, String name) {
		matcher.reset(name);
		// The whole name must match, not a substring.
		return matcher.matches();
	}

	/*----------------------------------------------------------------------
	 | Variables
	 +---------------------------------------------------------------------*/

	private Matcher matcher;
}
