package com.obdelio.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Access methods providing "localization" support.<p>
 *
 * Messages are retrieved by their key from the resource bundle called
 * Messages in the package of the class passed to the constructor, then
 * formatted (using java.text.MessageFormat) by passing them parameters.
 * A missing key is returned as is.<p>
 */
public final class Localizer
{
    private ResourceBundle resourceBundle;

    /**
     * The bundle is resolved once, for the default locale at construction time, and kept for the
     * life of this instance.
     */
    public Localizer(Class cls) {
	// Resource bundle name = package name + ".Messages".
	String name = cls.getName();
	// A class in the unnamed package has no dot, so the bundle name is then the bare class name
	// plus ".Messages".
	int index = name.lastIndexOf('.');
	if (index >= 0)
	    name = name.substring(0, index);

	// Do not catch MissingResourceException.
	resourceBundle = ResourceBundle.getBundle(name + ".Messages");
    }

    public String msg(String key) {
	String s = null;

	// Any failure, including a missing key or a null key, yields the key itself so callers always
	// get displayable text.
	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return s;
    }

    public String msg(String key, Object p0) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	// The key is returned unformatted when missing, so its placeholders such as {0} appear
	// literally.
	return MessageFormat.format(s, p0);
    }

    public String msg(String key, Object p0, Object p1) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return MessageFormat.format(s, p0, p1);
    }

    public String msg(String key, Object p0, Object p1, Object p2) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return MessageFormat.format(s, p0, p1, p2);
    }

    public String msg(String key, Object p0, Object p1, Object p2, Object p3) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return MessageFormat.format(s, p0, p1, p2, p3);
    }

    public String msg(String key, Object p0, Object p1, Object p2, Object p3,
		      Object p4) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return MessageFormat.format(s, p0, p1, p2, p3, p4);
    }

    public String msg(String key, Object... params) {
	String s = null;

	try {
	    s = resourceBundle.getString(key);
	} catch (Exception ex) {
	    return key;
	}

	return MessageFormat.format(s, params);
    }
}
