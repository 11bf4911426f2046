package com.obdelio.xmledit.styledgadget;

/** Interface implemented by gadgets having a style that can be set.
 */
public interface Styleable extends Styled
{
    void setStyle(Style style);
}
