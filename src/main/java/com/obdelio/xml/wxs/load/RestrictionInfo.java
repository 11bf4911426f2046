/*
 * Holds no state of its own beyond what the Info base class keeps for its parent.
 */
package com.obdelio.xml.wxs.load;

final class RestrictionInfo extends Info {
    public RestrictionInfo(Info parent) {
        super(parent);
    }

}
