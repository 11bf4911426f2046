package com.obdelio.xml.validate;

/**
 * Empty tagging interface.
 * Specify that an object can be an <i>item</i> of a <code>Structure</code>.
 */
public interface Item
{
}
