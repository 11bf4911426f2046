package com.obdelio.xmledit.styledgadget;

/**
 * Interface implemented by gadgets which have a rendering style.
 */
public interface Styled
{
    Style getStyle();

    boolean hasDynamicVerticalMargins();

    int getMarginTop();

    int getMarginBottom();
}
