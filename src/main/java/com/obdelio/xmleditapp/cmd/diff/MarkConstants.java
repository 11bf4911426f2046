/*
 * Holds the names and colors shared by diff highlighting: a class name and a dotted id prefix for
 * each kind of mark, the same names gathered into two arrays, a suffix for a second text location,
 * and the paint colors. Each class name begins with DIFF_COMMON_PREFIX, and each prefix is its
 * class name followed by a dot.
 */
package com.obdelio.xmleditapp.cmd.diff;

import java.awt.Color;

public interface MarkConstants
{
    String DIFF_COMMON_PREFIX   = "diff_";

    String DIFF_aA_CLASS        = "diff_aA";
    String DIFF_aA_PREFIX       = "diff_aA.";

    String DIFF_aD_CLASS        = "diff_aD";
    String DIFF_aD_PREFIX       = "diff_aD.";

    String DIFF_aa_CLASS        = "diff_aa";
    String DIFF_aa_PREFIX       = "diff_aa.";

    String DIFF_ad_CLASS        = "diff_ad";
    String DIFF_ad_PREFIX       = "diff_ad.";
    

    String DIFF_cA_CLASS        = "diff_cA";
    String DIFF_cA_PREFIX       = "diff_cA.";

    String DIFF_cD_CLASS        = "diff_cD";
    String DIFF_cD_PREFIX       = "diff_cD.";

    String DIFF_ca_CLASS        = "diff_ca";
    String DIFF_ca_PREFIX       = "diff_ca.";

    String DIFF_cd_CLASS        = "diff_cd";
    String DIFF_cd_PREFIX       = "diff_cd.";
    

    String DIFF_R_CLASS         = "diff_R";
    String DIFF_R_PREFIX        = "diff_R.";
    
    /**
     * DIFF_CLASSES and DIFF_PREFIXES list the same nine kinds in the same order, so index i of one
     * matches index i of the other; keep them in step when adding a kind.
     */
    String DIFF_CLASSES[] = {
        DIFF_aA_CLASS,
        DIFF_aD_CLASS,
        DIFF_aa_CLASS,
        DIFF_ad_CLASS,

        DIFF_cA_CLASS,
        DIFF_cD_CLASS,
        DIFF_ca_CLASS,
        DIFF_cd_CLASS,

        DIFF_R_CLASS
    };

    String DIFF_PREFIXES[] = {
        DIFF_aA_PREFIX,
        DIFF_aD_PREFIX,
        DIFF_aa_PREFIX,
        DIFF_ad_PREFIX,

        DIFF_cA_PREFIX,
        DIFF_cD_PREFIX,
        DIFF_ca_PREFIX,
        DIFF_cd_PREFIX,

        DIFF_R_PREFIX
    };

    String TEXT_LOCATION2_SUFFIX    = "-2";
    /**
     * Two, the length of "-2".
     */
    int    TEXT_LOCATION2_SUFFIX_LENGTH =
        TEXT_LOCATION2_SUFFIX.length();


    Color COLOR_A = new Color(0x228b22);	// forest green
    Color COLOR_D = new Color(0xb22222);	// firebrick
    Color COLOR_a = new Color(0x71bc78);
    Color COLOR_d = new Color(0xe25822);
    Color COLOR_R = Color.lightGray;
}
