package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.xmleditext.profiling.ProfileSelector;
import com.obdelio.xmleditext.profiling.SetProfiling;

import java.awt.Component;

/**
 * Extends {@link com.obdelio.xmleditext.profiling.SetProfiling} by
 * allowing profiling attributes and values to be specified via a
 * DITAVAL file.
 *
 */
public final class SetDITAProfiling extends SetProfiling {
    public SetDITAProfiling() {
    }

    /**
     * This is the only change from SetProfiling: the selector dialog also offers a DITAVAL file.
     */
    protected ProfileSelector createProfileSelector(Component owner,
                                                    String groupID) {
        return new DITAProfileSelector(owner, groupID);
    }
}
