package com.obdelio.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

	/**
	 * Returns the absolute file of <code>path</code>, resolved against <code>dir</code> when
	 * relative (against the current directory when <code>dir</code> is null). With
	 * <code>canonical</code>, the canonical file is returned, or the absolute one if the path
	 * cannot be made canonical.
	 */
	public static File resolve(String path, File dir, boolean canonical) {
		File file = new File(path);
		if (! file.isAbsolute() && dir != null)
			file = new File(dir, path);
		file = file.getAbsoluteFile();

		if (canonical) {
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				// Keeps the absolute file.
			}
		}
		return file;
	}

	/**
	 * Returns the existing files whose path matches <code>pattern</code>, sorted. Any component
	 * of the path may hold glob characters; a component with glob characters in a parent
	 * position matches directories only. A component that is not a valid pattern is taken
	 * literally.
	 *
	 * @return Never null; empty when nothing matches.
	 */
	public static File[] glob(File pattern) {
		List<File> list = expand(pattern);
		Collections.sort(list);
		return list.toArray(new File[list.size()]);
	}

	private static List<File> expand(File pattern) {
		List<File> matches = new ArrayList<File>();
		File parent = pattern.getParentFile();
		String name = pattern.getName();

		List<File> dirs = new ArrayList<File>();
		if (parent != null && GlobMatcher.containsGlobChar(parent.getPath(), false)) {
			for (File dir : expand(parent)) {
				if (dir.isDirectory())
					dirs.add(dir);
			}
		} else {
			// Null stands for the current directory of a path without parent.
			dirs.add(parent);
		}

		GlobFilter filter = null;
		if (GlobMatcher.containsGlobChar(name, false)) {
			try {
				filter = new GlobFilter(name);
			} catch (PatternSyntaxException e) {
				// Taken literally.
			}
		}

		for (File dir : dirs) {
			if (filter == null) {
				File file = new File(dir, name);
				if (file.exists())
					matches.add(file);
			} else {
				String[] names = ((dir == null)? new File(".") : dir).list(filter);
				if (names != null) {
					for (String n : names)
						matches.add(new File(dir, n));
				}
			}
		}
		return matches;
	}

	/*----------------------------------------------------------------------
	 | Variables
	 +---------------------------------------------------------------------*/

	private Matcher matcher;
}
