package com.obdelio.xmleditapp.cmd.diff.vcdiff;

/**
 * Code shared by the VCDIFF codecs.
 *
 * @see <CITE>RFC 3284: The VCDIFF Generic Differencing and
 * Compression Data Format</CITE>
 */
public abstract class VcdiffCodec implements VcdiffConstants {
    // The caches used for instruction type COPY.
    // Always 4 and 3 in vcdiff...
    protected static final int S_NEAR = 4;
    protected static final int S_SAME = 3;

    /**
     * Round-robin record of the last S_NEAR COPY addresses.
     */
    protected int []nearCache = new int[S_NEAR];
    protected int nearCacheIndex;
    /**
     * Slot for an address is address % 768. Example: address 1000 goes in slot 232.
     */
    protected int []sameCache = new int[S_SAME * 256]; // == 768

    /**
     * Must run at the start of each window so both sides start with the same zeroed caches.
     */
    protected final void initCache() {
        // memset-ish
	nearCacheIndex = 0;
        for( int i = 0; i < nearCache.length; ++i ) {
            nearCache[i] = 0;
        }
        for( int i = 0; i < sameCache.length; ++i ) {
            sameCache[i] = 0;
        }
    }

    
    /**
     * Requires val >= 0, otherwise the sameCache index is negative.
     */
    protected final void updateCache(int val) {
        nearCache[nearCacheIndex++] = val;
        if ( nearCacheIndex >= S_NEAR ) {
            nearCacheIndex = 0;
        }
        sameCache[val % (S_SAME * 256)] = val;
    }
}
