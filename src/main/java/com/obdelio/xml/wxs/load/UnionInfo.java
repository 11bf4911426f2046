/*
 * Carries a union definition's source information and adds nothing more.
 */
package com.obdelio.xml.wxs.load;

final class UnionInfo extends Info
{
    public
    UnionInfo(Info source)
    {
	super(source);
    }
}
