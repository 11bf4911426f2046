package com.obdelio.xmleditapp.cmd.diff.vcdiff;

/**
 * Enumerated values found in a vcdiff file.
 *
 * @see VcdiffCodec
 * @see VcdiffDecoder
 */
interface VcdiffConstants {
    // VCDIFF_MAGIC
    static final int HEADER1 = 0xD6;
    static final int HEADER2 = 0xC3;
    static final int HEADER3 = 0xC4;
    // "version 0".
    static final int HEADER4 = 0x00;

    //----------------------------------------------------------------

    // Hdr_Indicator  flag values
    /**
     * If set, a secondary compressor is used.
     * <p>
     * Secondary compressors are not supported, so if this bit
     * is set, decoding stops with an IOException.
     */
    static final int VCD_DECOMPRESS = 0x01;

    /**
     * If set, a custom code table is used.
     */
    static final int VCD_CODETABLE  = 0x02;

    //----------------------------------------------------------------

    /* Win_Indicator flag values */
    /**
     * Copy data comes from the source data,
     * ie the <var>source_segment_data</var>.
     */
    static final int VCD_SOURCE   = 0x01;

    /**
     * Copy data comes from the previously decoded target data.
     */
    static final int VCD_TARGET   = 0x02;

    /**
     * Any Win_Indicator bit other than VCD_SOURCE and VCD_TARGET ends decoding.
     */
    static final int STOP_MASK = ~(VCD_SOURCE | VCD_TARGET);

    //----------------------------------------------------------------

    // Instruction types.
    /**
     * No operation.
     */
    static final int NOOP = 0;

    /**
     * Paremeter <var>mode</var> not set.
     */
    static final int ADD = 1;

    /**
     * Paremeter <var>mode</var> not set.
     */
    static final int RUN = 2;

    /**
     * NearCacheSize + SameCacheSize copy modes are supported
     */
    static final int COPY = 3;

    //----------------------------------------------------------------

    // COPY address modes; higher modes use the near and same caches.
    static final int VCD_SELF = 0;
    /**
     * Modes 2 to 5 use the near cache and modes 6 to 8 the same cache; code keys are built from
     * COPY + mode.
     */
    static final int VCD_HERE = 1;
}
