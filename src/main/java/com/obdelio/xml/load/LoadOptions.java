package com.obdelio.xml.load;

/**
 * The options of {@link LoadDocument#load(java.net.URL, int,
 * com.obdelio.util.Console, java.util.List, java.util.List) LoadDocument.load},
 * a bitwise-OR of:
 * <dl>
 * <dt><tt>0x1</tt>
 * <dd>Add the source URL property to the elements coming from an external
 * entity other than the document entity.
 * <dt><tt>0x2</tt>
 * <dd>Add the line/column property to elements.
 * <dt><tt>0x4</tt>
 * <dd>Add the declared-prefixes property to the elements declaring
 * namespace prefixes.
 * <dt><tt>0x100</tt>
 * <dd>Use an "any" document type when no document type is found.
 * <dt><tt>0x200</tt>
 * <dd>Use an automatic document type (guessed from the document itself)
 * when no document type is found. Has priority over <tt>0x100</tt>.
 * <dt><tt>0x400</tt>
 * <dd>Keep all whitespace as is.
 * <dt><tt>0x800</tt>
 * <dd>When there is no document type, trim whitespace anyway (outside
 * <tt>xml:space="preserve"</tt> elements).
 * <dt><tt>0x1000</tt>
 * <dd>Do not process the inclusions.
 * <dt><tt>0x2000</tt>
 * <dd>When no inclusion scheme has been detected, use XInclude.
 * </dl>
 * The first three options are those of
 * {@link DocumentLoader#setOptions DocumentLoader.setOptions}.
 */
public interface LoadOptions
{
}
