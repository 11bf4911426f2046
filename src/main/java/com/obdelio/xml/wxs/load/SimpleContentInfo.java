/*
 * An Info node that only records its parent and adds nothing else.
 */
package com.obdelio.xml.wxs.load;

final class SimpleContentInfo extends Info
{
    public SimpleContentInfo(Info parent)
    {
        super(parent);
    }
}
