/*
 * Holds one facet: its int code, its raw string value and whether it was marked fixed, under its
 * parent Info.
 */
package com.obdelio.xml.wxs.load;

final class FacetInfo extends Info {
    public int facet;
    public String value;
    public boolean fixed;

    public FacetInfo(Info parent, int facet, String value, boolean fixed) {
        super(parent);
        this.facet = facet;
        this.value = value;
        this.fixed = fixed;
    }
}
