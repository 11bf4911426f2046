package com.obdelio.xmledit.gadget;

import java.awt.Component;

/**
 * Supplies the components a {@link ComponentImage} displays: a shared template
 * painted while the image is passive, and a fresh component used while it is
 * active.
 * <p>
 * Renderers may be shared between images (see
 * <tt>StyledViewFactory.shareRenderer</tt>), so implementations which can be
 * shared should define <tt>equals</tt> and <tt>hashCode</tt>.
 */
public interface ComponentImageRenderer
{
    /**
     * Returns the component used to paint specified image while it is
     * passive. This component may be reused for other images.
     */
    Component getTemplate(ComponentImage image);

    /**
     * Creates a new component for specified image, which is being activated.
     */
    Component createComponent(ComponentImage image);

    /**
     * Commits (<tt>approve</tt> is <tt>true</tt>) or discards the edit made
     * using specified component, the active component of specified image.
     *
     * @return <tt>false</tt> if the edit could not be committed, in which
     * case the component should remain active; <tt>true</tt> otherwise
     */
    boolean commit(ComponentImage image, Component component, boolean approve);
}
