package com.obdelio.xml.xpath;

/**
 * Maps extension function names to {@link SimpleFunction}s.
 */
public interface SimpleFunctionTable
{
    /**
     * Maps a function name to a {@link SimpleFunction}.
     *
     * @param name the name of the extension function
     * @return <code>null</code> if there is no SimpleFunction bound to this
     * name.
     */
    SimpleFunction getSimpleFunction(String name);
}
