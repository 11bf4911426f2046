/*
 * Wraps an XML Schema regular expression for whole-string matching: the pattern text is translated
 * to java.util.regex syntax and compiled once into a reusable Matcher. Only the source text is
 * serialized, and readObject recompiles it. Equality, hashing and toString all use that source
 * text.
 */
package com.obdelio.xml.wxs.datatype;

import com.thaiopensource.datatype.xsd.regex.RegexSyntaxException;
import com.thaiopensource.datatype.xsd.regex.java.Translator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

public final class Pattern implements Serializable
{
    private String pattern;
    private transient Matcher matcher;

    public Pattern(String pattern)
    {
	this.pattern = pattern;
	matcher = createMatcher(pattern);
    }

    private static Matcher createMatcher(String pattern)
    {
	java.util.regex.Pattern p = null;

	try {
	    // A syntax error from translation or compilation becomes IllegalArgumentException, so an
	    // invalid pattern fails in the constructor.
	    p = java.util.regex.Pattern.compile(Translator.translate(pattern));
	} catch (RegexSyntaxException ex) {
	    throw new IllegalArgumentException(ex.getMessage());
	} catch (PatternSyntaxException ex) {
	    throw new IllegalArgumentException(ex.getMessage());
	}

	// The input given here is a placeholder; matches() resets the matcher to the real input before
	// each use.
	return p.matcher("dummy");
    }

    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	in.defaultReadObject();
	matcher = createMatcher(pattern);
    }

    public boolean matches(String input)
    {
	// Reset before matches() so state from the previous input is cleared; matches() requires the
	// whole input to match, not a substring.
	matcher.reset(input);
	return matcher.matches();
    }

    // java.lang.Object

    public int hashCode()
    {
	return pattern.hashCode();
    }

    public boolean equals(Object o)
    {
	if (o != null && o instanceof Pattern) {
	    return pattern.equals(((Pattern) o).pattern);
	} else {
	    return false;
        }
    }

    public String toString()
    {
	return pattern;
    }
}
