package com.obdelio.xmleditext.profiling;

import com.obdelio.xmleditapp.profiling.*;
import com.obdelio.xmledit.styledview.StyledViewFactory;

/**
 * StyleSheetExtension adding the profiling intrinsic style specs.
 */
public final class StyleSheetExtension
{
    /**
     * Constructor needed for the StyledViewFactory extension.
     *
     * @param parameters parameters passed to this StyledViewFactory extension.
     * @param factory StyledViewFactory object creating the currently running
     * StyledView. {@link StyledViewFactory#addIntrinsicStyleSpecs addIntrinsicStyleSpecs}
     * is called on this factory by this constructor.
     */
    public StyleSheetExtension(String[] parameters, StyledViewFactory factory)
    {
	// Registers the profiling styles as intrinsic style specs of the factory building this
	// StyledView, passing the flag true.
	factory.addIntrinsicStyleSpecs(new ProfilingStyles(factory), true);
    }
}
