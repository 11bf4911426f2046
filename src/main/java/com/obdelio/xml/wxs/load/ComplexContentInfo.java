/*
 * Represents complex content in the schema tree, adding nothing to Info.
 */
package com.obdelio.xml.wxs.load;

final class ComplexContentInfo extends Info {
    public ComplexContentInfo(Info parent) {
        super(parent);
    }
}
