package com.obdelio.xmledit.styledview;

/**
 * Marker interface with no methods. Only the type of an implementing view matters.
 */
public interface ContainerView
{
    // No methods.
}
