package com.obdelio.xmleditapp.cmd.diff.vcdiff;

/**
 * This class generates (once, on first call of getTable) the default
 * VCDIFF code table.
 *
 * @see <CITE>RFC 3284: The VCDIFF Generic Differencing and
 * Compression Data Format</CITE>
 */
public final class VcdiffDefaultCodes implements VcdiffConstants {
    // There are 256 different codes, each encoding a pair of
    // instructions:
    //
    // code -> [type,size,mode],[type,size,mode]
    //
    // - the type of instruction: NOOP, ADD, RUN or COPY.
    // - the size of the instruction: 0 (size follows in the
    //   instructions section) or 1-18.
    // - the mode of instruction: only used by COPY.

    //----------------------------------------------------------------

    public static final class Instruction {
	/**
	 * Type plus mode forms a 4-bit key part: NOOP 0, ADD 1, RUN 2, COPY 3 to 11.
	 */
	public byte type;
	public byte size;
	public byte mode; // This field is not always used.

	public Instruction(int type, int size, int mode) {
	    this.type = (byte) type;
	    this.size = (byte) size;
	    this.mode = (byte) mode;
	}
    }

    public static final class Entry {
	public Instruction inst1;
	public Instruction inst2;

	public Entry(int type1, int size1, int mode1,
		     int type2, int size2, int mode2) {
	    this.inst1 = new Instruction(type1, size1, mode1);
	    this.inst2 = new Instruction(type2, size2, mode2);
	}
    }

    //----------------------------------------------------------------

    private static Entry[] defaultTable = null;
    /**
     * Reverse map from a packed instruction pair to its code. 1 << 18 covers the largest key: 11
     * << 14 plus the lower fields.
     */
    private static byte[] defaultCodes = null;
    /**
     * Highest type + mode value, 11.
     */
    private static final int COPY_MODE8 = COPY + 8;

    /**
     * Built once, on first call. Entries in order: 1 RUN, 18 ADDs, 144 COPYs, 72 and 12 ADD/COPY
     * pairs, 9 COPY/ADD pairs, which makes 256.
     */
    public static Entry[] getTable() {
	if( defaultTable == null ) {
	    defaultTable = new Entry[256];
	    defaultCodes = new byte[1 << 18];

	    int i = 0;  // the next index to be added to defaultTable

	    // Code 0: RUN with size read from the instructions section.
	    setCode(RUN, 0, 0, NOOP, 0, 0, i);
	    defaultTable[i++] = new Entry(RUN, 0, 0, NOOP, 0, 0);

	    // ADD, size 0-17.
	    for( int size = 0; size <= 17; ++size ) {
		setCode(ADD, size, 0, 0, 0, 0, i);
		defaultTable[i++] = new Entry(ADD, size, 0, 0, 0, 0);
	    }

	    // COPY, size 0 and 4-18, mode 0-8.
	    for( int mode = 0; mode <= 8; ++mode ) {
		setCode(COPY, 0, mode, 0, 0, 0, i);
		defaultTable[i++] = new Entry(COPY, 0, mode, 0, 0, 0);

		for( int size = 4; size <= 18; ++size ) {
		    setCode(COPY, size, mode, 0, 0, 0, i);
		    defaultTable[i++] = new Entry(COPY, size, mode, 0, 0, 0);
		}
	    }

	    // Particular combinations of two instructions

	    // Code for ADD 1-4/COPY 4-6, mode = 0-5.
	    for( int mode = 0; mode <= 5; ++mode ) {
		for( int size1 = 1; size1 <= 4; ++size1 ) {
		    for( int size2 = 4; size2 <= 6; ++size2 ) {
			setCode(ADD, size1, 0, COPY, size2, mode, i);
			defaultTable[i++] = new Entry(ADD, size1, 0, COPY, size2, mode);
		    }
		}
	    }

	    // Code for ADD 1-4/COPY 4, mode = 6-8.
	    for( int mode = 6; mode <= 8; ++mode ) {
		for( int size1 = 1; size1 <= 4; ++size1 ) {
		    setCode(ADD, size1, 0, COPY, 4, mode, i);
		    defaultTable[i++] = new Entry(ADD, size1, 0, COPY, 4, mode);
		}
	    }

	    // Code for COPY 4/ADD 1, mode = 0-8.
	    for( int mode = 0; mode <= 8; ++mode ) {
		setCode(COPY, 4, mode, ADD, 1, 0, i);
		defaultTable[i++] = new Entry(COPY, 4, mode, ADD, 1, 0);
	    }
	}

	return defaultTable;
    }

    private static void setCode(int type1, int size1, int mode1,
				int type2, int size2, int mode2,
				int code) {
	// Key layout: type1 + mode1 in bits 14 and up, size1 in bits 9 to 13, type2 + mode2 in bits 5
	// to 8, size2 in bits 0 to 4. Sizes up to 18 fit in 5 bits.
	defaultCodes[((type1 + mode1) << 14) | (size1 << 9)
		     | ((type2 + mode2) << 5) | size2] = (byte) code;
    }

    public static int getCode(int type1, int size1, int mode1,
			      int type2, int size2, int mode2) {
	// Sizes or modes beyond the table's range would index outside defaultCodes, so -1 is returned
	// instead.
	if( size1 > 18 || size2 > 18 ) {
	    return -1;
	}
	int w1 = type1 + mode1;
	if( w1 > COPY_MODE8 ) {
	    return -1;
	}
	int w2 = type2 + mode2;
	if( w2 > COPY_MODE8 ) {
	    return -1;
	}

	// Requires getTable to have run, since defaultCodes is filled there.
	int key = (w1 << 14) | (size1 << 9) | (w2 << 5) | size2;
	int code = defaultCodes[key] & 0x0FF;
	// Code 0 also marks pairs absent from the table; only the RUN entry really owns it.
	if( code == 0 && key != ((RUN << 14) | (NOOP << 5)) ) {
	    return -1;
	}
	return code;
    }

    /**
     * Single instruction with size 0, paired with NOOP.
     */
    public static int getCode(int type1, int mode1) {
	return getCode(type1, 0, mode1, 0, 0, 0);
    }
}
