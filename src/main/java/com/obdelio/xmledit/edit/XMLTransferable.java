/*
 * Offers one XML string to the AWT clipboard under three flavors: application/xml, text/xml, and a
 * MIME type unique to the instance, built from its identity hash. Any listed flavor yields the
 * same String, and any other flavor throws UnsupportedFlavorException.
 */
package com.obdelio.xmledit.edit;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public final class XMLTransferable
    implements Transferable, ClipboardOwner
{
    public static final DataFlavor APPLICATION_XML_FLAVOR =
        new DataFlavor("application/xml; class=java.lang.String", null);

    public static final DataFlavor TEXT_XML_FLAVOR =
        new DataFlavor("text/xml; class=java.lang.String", null);

    //--------------------------------------------------------------------------

    public final String xmlString;
    private final DataFlavor[] dataFlavors;

    public XMLTransferable(String xmlString)
    {
        assert xmlString != null && xmlString.startsWith("<?xml ");

        this.xmlString = xmlString;

        // The template is copied so that the per-instance flavor written into index 2 leaves the
        // shared template untouched.
        dataFlavors = DATA_FLAVORS.clone();

        StringBuilder sb = new StringBuilder();
        sb.append("application/x-xe-");
        // Character.MAX_RADIX is 36, so an identity hash of 1295 becomes "zz" and the flavor reads
        // application/x-xe-zz+xml; class=java.lang.String.
        sb.append(Integer.toString(System.identityHashCode(this),
                                   Character.MAX_RADIX));
        sb.append("+xml; class=java.lang.String");
        dataFlavors[2] = new DataFlavor(sb.toString(), null);
    }

    //--------------------------------------------------------------------------
    //Transferable

    public DataFlavor[] getTransferDataFlavors()
    {
        // A copy is returned, so callers cannot change which flavors this object answers for.
        return dataFlavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (DataFlavor flavor2 : dataFlavors) {
            if (flavor.equals(flavor2)) {
                return true;
            }
        }

        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException
    {
        // A linear scan over three entries; the payload does not vary with the flavor.
        for (DataFlavor flavor2 : dataFlavors) {
            if (flavor.equals(flavor2)) {
                return xmlString;
            }
        }

        throw new UnsupportedFlavorException(flavor);
    }

    //--------------------------------------------------------------------------
    //ClipboardOwner

    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        //nothing
    }

    //--------------------------------------------------------------------------

    private static final DataFlavor[] DATA_FLAVORS =
    {
        APPLICATION_XML_FLAVOR,
        TEXT_XML_FLAVOR,
        TEXT_XML_FLAVOR
    };
}
