/*
 * An Info node for an extension element that adds nothing beyond the parent link.
 */
package com.obdelio.xml.wxs.load;

final class ExtensionInfo extends Info {
    public ExtensionInfo(Info parent) {
        super(parent);
    }
}
