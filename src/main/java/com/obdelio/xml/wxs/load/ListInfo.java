/*
 * Info subclass with only a parent-taking constructor and no extra state.
 */
package com.obdelio.xml.wxs.load;

final class ListInfo extends Info
{
    public ListInfo(Info parent)
    {
        super(parent);
    }
}
