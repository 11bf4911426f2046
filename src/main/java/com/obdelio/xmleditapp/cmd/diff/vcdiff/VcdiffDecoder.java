package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A VCDIFF decoder.
 * <p>
 * The encoded data is expected to <EM>not</EM> use a secondary
 * compressor and <EM>not</EM> use a custom code table. I.e., the failure
 * of a check on those conditions will cause an {@link IOException}.
 *
 * @see <CITE>RFC 3284: The VCDIFF Generic Differencing and
 * Compression Data Format</CITE>
 */
public final class VcdiffDecoder extends VcdiffCodec {
    // The next buffers are reused to decode any number of windows.
    // When necessary, a buffer is reallocated with a larger size;
    // in other words, the sizes of the buffers always increase.

    /**
     * The source segment followed by the target window being decoded.
     */
    private byte []dataBuffer;

    /**
     * Data for ADDs and RUNs.
     */
    private byte []addDataBuffer;

    /**
     * Instructions.
     */
    private byte []instructionBuffer;

    /**
     * Addresses for COPYs.
     */
    private byte []copyAddrBuffer;

    // VcdiffDecoder is not thread safe.
    private int []copyAddrOffset = new int[1];
    /**
     * One-element arrays serve as cursors that nextInt advances in place. They are instance state,
     * so one instance decodes one delta at a time.
     */
    private int []instructionOffset = new int[1];

    /**
     * Use the specified vcdiff file (delta file) to decode the specified
     * source file and convert it in the specified target file.
     *
     * @param sourceFile source file.
     * @param deltaFile delta file.
     * @param targetFile where the target data is written to.
     * If the decoding fails, this file is deleted.
     * @exception IOException if an I/O error occurred while accessing the
     * specified files.
     */
    public void decode(File sourceFile, File deltaFile, File targetFile)
	    throws IOException {
	FileAccess sa = null;
	InputStream sis = null;
	FileAccess ta = null;

	boolean doneDecode = false;

	try {
	    sa = new FileAccess(sourceFile, false);
	    sis = new BufferedInputStream(
		new FileInputStream(deltaFile));
	    ta = new FileAccess(targetFile, true);

	    String deltaName = deltaFile.getPath();
	    beginDecode(sis, deltaName);

	    doDecode(sa, sourceFile.getPath(), sis, deltaName,
		     ta, targetFile.getPath());

	    doneDecode = true;
	} finally {
	    // Drops the buffers so their memory can be reclaimed between calls.
	    endDecode();
	    
	    // Each close is attempted on its own, so one failure does not leave the others open.
	    try {
		if( sa != null ) {
		    sa.close();
		}
	    } catch( IOException ignored ) {
	    }

	    try {
		if( sis != null ) {
		    sis.close();
		}
	    } catch( IOException ignored ) {
	    }

	    try {
		if( ta != null ) {
		    ta.close();
		}
	    } catch( IOException ignored ) {
	    }

	    // The target is deleted only after it has been closed.
	    if( !doneDecode ) {
		targetFile.delete();
	    }
	}
    }

    /**
     * Use the specified vcdiff stream (delta stream), read on the fly,
     * to decode the specified source and convert it in the specified
     * target.
     *
     * @param sa source data.
     * @param dis delta stream.
     * @param ta where the target data is written to.
     * The caller is responsible for closing this access.
     * @exception IOException if an I/O error occurred while reading
     * the specified delta stream.
     */
    public void decode(RandomAccess sa, InputStream dis, RandomAccess ta)
	throws IOException {
	try {
	    beginDecode(dis, "(delta)");

	    doDecode(sa, "(source)", dis, "(delta)", ta, "(target)");
	} finally {
	    endDecode();
	}
    }

    private void beginDecode(InputStream dis, String deltaName)
	    throws IOException {
	// Checks for vcdiff in file header.
	if( dis.read() != HEADER1 || dis.read() != HEADER2 ||
	    dis.read() != HEADER3 || dis.read() != HEADER4 ) {
	    // The first four bytes must be the magic bytes followed by version 0.
	    throw new IOException(Msg.msg("notAVcdiff", deltaName));
	}

	// Checks the Header_Indicator.
	int hi = dis.read();
	// Later header fields are never read, so a compressor id or custom table would be misread as
	// window data.
	if( (hi & VCD_DECOMPRESS) != 0 ) {
	    throw new IOException(
		Msg.msg("secondaryCompressionNotSupported", deltaName));
	} else if( (hi & VCD_CODETABLE) != 0 ) {
	    throw new IOException(
		Msg.msg("customCodeTableNotSupported", deltaName));
	}
    }

    private void endDecode() {
	dataBuffer = null;
	addDataBuffer = null;
	instructionBuffer = null;
	copyAddrBuffer = null;
    }

    private byte[] getDataBuffer(int windowSize) {
	if( dataBuffer == null || dataBuffer.length < windowSize ) {
	    dataBuffer = new byte[windowSize];
	}
	return dataBuffer;
    }

    private byte[] getAddDataBuffer(int size) {
	if( addDataBuffer == null || addDataBuffer.length < size ) {
	    addDataBuffer = new byte[size];
	}
	return addDataBuffer;
    }

    private byte[] getInstructionBuffer(int size) {
	if( instructionBuffer == null || instructionBuffer.length < size ) {
	    instructionBuffer = new byte[size];
	}
	return instructionBuffer;
    }

    private byte[] getCopyAddrBuffer(int size) {
	if( copyAddrBuffer == null || copyAddrBuffer.length < size ) {
	    copyAddrBuffer = new byte[size];
	}
	return copyAddrBuffer;
    }

    private void doDecode(RandomAccess sa, String sourceName,
			  InputStream dis, String deltaName,
			  RandomAccess ta, String targetName)
	    throws IOException {
	// The target is computed by decoding a sequence of windows.
	// The windows occur sequentially.

	for( ;; ) {
	    //----------------------------------------------------------

	    // Start decoding the next window.

	    int win_indicator = dis.read();
	    // The -1 check stops cleanly at end of stream between windows.
	    if( win_indicator == -1 || (win_indicator & STOP_MASK) != 0 ) {
		// Reached either the EOF or the stop zone.
		break;
	    }

	    //----------------------------------------------------------

	    // Read Win_Indicator.

	    int source_segment_size = 0;
	    int source_segment_position = -1;

	    boolean fromTarget = ((win_indicator & VCD_TARGET) != 0);

	    if( fromTarget || (win_indicator & VCD_SOURCE) != 0 ) {
		source_segment_size = readInt(dis, "Source segment size",
					      deltaName);
		source_segment_position = readInt(dis, "Source segment position",
						  deltaName);
	    }

	    //----------------------------------------------------------

	    // 4. Read Length of the delta encoding (not used).

	    readInt(dis, "Length of the delta encoding", deltaName);

	    //----------------------------------------------------------

	    // 5. Read Size of the target window

	    int target_window_size = readInt(dis,
		    "Length of the target window", deltaName);

	    //----------------------------------------------------------

	    // The source segment must lie within the available data.
	    if( source_segment_size > 0 ) {
		// With VCD_TARGET, the segment must lie within target bytes already written, and tell()
		// equals that count because windows are appended in order.
		long sourceLength = fromTarget ? ta.tell() : sa.length();
		if( (long) source_segment_position + source_segment_size
		    > sourceLength ) {
		    throw new IOException(
			Msg.msg("invalidField", deltaName,
			    Integer.toString(source_segment_size),
			    "Source segment size"));
		}
	    }

	    // The sum sizes one Java array, so it must fit in an int.
	    if( (long) target_window_size + source_segment_size
		> Integer.MAX_VALUE ) {
		throw new IOException(
		    Msg.msg("invalidField", deltaName,
			Integer.toString(target_window_size),
			"Length of the target window"));
	    }

	    // Large enough to contain the source segment followed by
	    // the target window.
	    byte[] window = getDataBuffer(
		target_window_size + source_segment_size);

	    // Read the source segment.
	    if( source_segment_size > 0 ) {
		// The write position is restored so the next window is appended after the earlier ones.
		if( fromTarget ) {
		    // Restore the write position after reading.
		    long targetEnd = ta.tell();
		    ta.seek(source_segment_position);
		    checkedRead(ta, targetName,
				window, 0, source_segment_size);
		    ta.seek(targetEnd);
		} else {
		    sa.seek(source_segment_position);
		    checkedRead(sa, sourceName,
				window, 0, source_segment_size);
		}
	    }

	    //----------------------------------------------------------

	    // 6. Read Delta Indicator

	    int delta_indicator = dis.read();
	    // Any nonzero value asks for compressed sections, which are not supported.
	    if( delta_indicator != 0 ) {
		throw new IOException(
		    Msg.msg("invalidField", deltaName,
			Integer.toString(delta_indicator), "Delta_Indicator"));
	    }

	    // 7. Read the lengths of the remaining delta data
	    //    data, instruction and address sections.

	    int addCopyRunLength = readInt(dis,
		    "Length of data for ADDs and RUNs", deltaName);
	    int instructionsLength = readInt(dis,
		    "Length of instructions section", deltaName);
	    int addressesLength = readInt(dis,
		    "Length of addresses for COPYs", deltaName);


	    //----------------------------------------------------------

	    // 8. Read data for ADD and RUN instructions.
	    byte[] addCopyRunData = getAddDataBuffer(addCopyRunLength);
	    // The three sections follow one another in the stream, so they must be read in this order.
	    checkedRead(dis, deltaName,
		addCopyRunData, 0, addCopyRunLength);

	    // 9. Read instructions section
	    byte[] instructions = getInstructionBuffer(instructionsLength);
	    checkedRead(dis, deltaName,
		instructions, 0, instructionsLength);

	    // 10. Read addresses for COPY instructions
	    byte[] copyAddrData = getCopyAddrBuffer(addressesLength);
	    checkedRead(dis, deltaName,
		copyAddrData, 0, addressesLength);

	    //----------------------------------------------------------

	    decodeWindow(window,
		source_segment_size, target_window_size,
		addCopyRunData, addCopyRunLength,
		instructions, instructionsLength,
		copyAddrData, addressesLength, deltaName);

	    //----------------------------------------------------------

	    // Write the just decoded target window.
	    ta.write(window, source_segment_size, target_window_size);
	}
    }

    private void decodeWindow(
	byte[] window,
	int sourceSegmentSize, int targetWindowSize,
	byte[] addCopyRunData, int addCopyRunLength,
	byte[] instructions, int instructionsLength,
	byte[] copyAddrData, int addressesLength,
	String deltaName)
	    throws IOException {
	// The default table is always used; a custom one is rejected in beginDecode.
	VcdiffDefaultCodes.Entry []codeTable =
		VcdiffDefaultCodes.getTable();

	initCache();

	// window = | source segment | target window |
	// COPY addresses are relative to the start of the window.

	// Bump over the source segment.
	int target_pos = sourceSegmentSize;
	int end_pos = sourceSegmentSize + targetWindowSize;

	int addCopyRunPos = 0;

	copyAddrOffset[0] = 0;
	instructionOffset[0] = 0;

	while( instructionOffset[0] < instructionsLength ) {
	    VcdiffDefaultCodes.Entry entry =
		codeTable[ instructions[instructionOffset[0]++] & 0x0FF ];

	    // Each code holds two instructions, executed in order; NOOP fills the unused slot.
	    for( int ii = 0; ii < 2; ++ii ) {
		VcdiffDefaultCodes.Instruction inst =
		    (ii == 0 ? entry.inst1 : entry.inst2);

		switch( inst.type ) {
		case NOOP:
		    break;

		case ADD:
		    {
			int size = inst.size;
			// Size 0 in the table means the real size follows as an integer in the instructions
			// section.
			if( size == 0 ) {
			    size = nextInt(
				instructions, instructionsLength, instructionOffset,
				"Instructions section", deltaName);
			}

			int x = addCopyRunPos + size;
			if( x > addCopyRunLength ) {
			    throw new IOException(Msg.msg("unexpectedEOD",
				deltaName, "Data section for ADDs and RUNs"));
			}

			addCopyRunPos = x;
			x = target_pos + size;
			if( x > end_pos ) {
			    throw new IOException(Msg.msg("targetWindowTooSmall",
				deltaName, Integer.toString(targetWindowSize)));
			}

			// addCopyRunPos has already been advanced, so the source start is addCopyRunPos -
			// size.
			System.arraycopy(addCopyRunData, addCopyRunPos - size,
					 window, target_pos, size);

			target_pos = x;
		    }
		    break;

		case RUN:
		    {
			int size = inst.size;
			if( size == 0 ) {
			    size = nextInt(
				instructions, instructionsLength, instructionOffset,
				"Instructions section", deltaName);
			}

			if( addCopyRunPos >= addCopyRunLength ) {
			    throw new IOException(Msg.msg("unexpectedEOD",
				deltaName, "Data section for ADDs and RUNs"));
			}
			// A RUN takes one byte from the data section and repeats it size times.
			byte b = addCopyRunData[addCopyRunPos++];

			int x = target_pos + size;
			if( x > end_pos ) {
			    throw new IOException(Msg.msg("targetWindowTooSmall",
				deltaName, Integer.toString(targetWindowSize)));
			}

			for( ; target_pos < x; ++target_pos ) {
			    window[target_pos] = b;
			}
		    }
		    break;

		case COPY:
		    {
			int size = inst.size;
			if( size == 0 ) {
			    size = nextInt(
				instructions, instructionsLength, instructionOffset,
				"Instructions section",
				deltaName);
			}

			int copyAddress;

			// Determines the decoded copy address
			switch( inst.mode ) {
			// The address is absolute within the window.
			case VCD_SELF:
			    copyAddress = nextInt(
				copyAddrData, addressesLength, copyAddrOffset,
				"Addresses section for COPYs", deltaName);
			    break;

			// The value is subtracted from target_pos. Example: target_pos 100 and value 3 give
			// address 97.
			case VCD_HERE:
			    // Address relative to the current position.
			    copyAddress = target_pos - nextInt(
				copyAddrData, addressesLength, copyAddrOffset,
				"Addresses section for COPYs", deltaName);
			    break;

			default:
			    // Modes 2 to 5 map to near cache slots 0 to 3, adding the decoded value to the
			    // cached address.
			    int nearIndex = inst.mode - 2;
			    if( nearIndex >= 0 && nearIndex < S_NEAR ) {
				copyAddress = nearCache[nearIndex] + nextInt(
				    copyAddrData, addressesLength, copyAddrOffset,
				    "Addresses section for COPYs",
				    deltaName);
			    } else {
				// Modes 6 to 8 map to same cache blocks 0 to 2; a single raw byte picks the entry
				// in the block.
				int sameIndex = nearIndex - S_NEAR;

				if( copyAddrOffset[0] >= addressesLength ) {
				    throw new IOException(Msg.msg("unexpectedEOD",
					deltaName, "Addresses section for COPYs"));
				}

				int byteval = (copyAddrData[copyAddrOffset[0]++] & 0xFF);
				copyAddress = sameCache[(sameIndex * 256) + byteval];
			    }
			}

			// Validate the copied range against the window.
			if( copyAddress < 0 
			    || (copyAddress + size) > end_pos ) {
			    throw new IOException(Msg.msg("copyOutOfRange",
				deltaName, Integer.toString(size),
				Integer.toString(copyAddress),
				Integer.toString(end_pos)));
			}

			// The cache must be updated with every COPY address in decoding order to stay in step
			// with the encoder.
			updateCache(copyAddress);

			int x = target_pos + size;

			if( x > end_pos ) {
			    throw new IOException(Msg.msg("targetWindowTooSmall",
				deltaName, Integer.toString(targetWindowSize)));
			}

			// Ranges ending before the bytes being produced are copied in one call.
			if( copyAddress + size <= target_pos ) {
			    System.arraycopy(window, copyAddress, window, target_pos, size);
			} else {
			    // Byte by byte: the copied range may overlap
			    // the bytes being produced.
			    for( int j = 0; j < size; ++j ) {
				// Overlap is intended. Example: address target_pos - 1 with size 5 repeats the
				// previous byte five times.
				window[target_pos + j] = window[copyAddress + j];
			    }
			}

			target_pos = x;
		    }
		    break;

		default:
		    throw new IOException(Msg.msg("unknownInstruction",
			deltaName, Integer.toString(inst.type)));
		}
	    }
	}
    }

    /**
     * Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128.
     */
    private static final int readInt(InputStream dis, String what,
				     String deltaName)
	    throws IOException {
	// A VCDIFF encoding of an integer is a sequence of bytes
	// where all but the last have their most significant bit set
	// and the least significant 7 bits of each byte contain
	// sequential 7-bit groupings of the number.

	long val = 0;
	for( ;; ) {
	    int b = dis.read();
	    if( b == -1 ) {
		throw new IOException(Msg.msg("unexpectedEOF", deltaName));
	    }

	    val = (val << 7) | (b & 0x7F);

	    if( (b & 0x80) == 0 ) {
		break;
	    }
	}

	if( val > Integer.MAX_VALUE ) {
	    throw new IOException(Msg.msg("integerTooLarge",
		deltaName, Long.toString(val), what));
	}

	return (int) val;
    }

    private static final void checkedRead(InputStream dis, String deltaName,
					  byte[] buffer, int offset, int length)
	    throws IOException {
	// Reads repeatedly until the whole length has come back; end of stream before that is an error.
	int done = 0;
	while( done < length ) {
	    int n = dis.read(buffer, offset + done, length - done);
	    if( n < 0 ) {
		throw new IOException(Msg.msg("unexpectedEOF", deltaName));
	    }
	    done += n;
	}
    }

    private static final void checkedRead(RandomAccess ta, String targetName,
					  byte[] buffer, int offset, int length)
	    throws IOException {
	if( ta.read(buffer, offset, length) != length ) {
	    throw new IOException(Msg.msg("unexpectedEOF", targetName));
	}
    }

    /**
     * On success, offset[0] is moved past the integer; on failure, it is left unchanged.
     */
    private static final int nextInt(byte[] data, int length, int[] offset,
				     String what, String deltaName)
	    throws IOException {
	int i = offset[0];
	long val = 0;

	for( ;; ) {
	    if( i >= length ) {
		throw new IOException(
		    Msg.msg("unexpectedEOD", deltaName, what));
	    }

	    byte b = data[i++];
	    val = (val << 7) | (b & 0x7F);

	    if( (b & 0x80) == 0 ) {
		break;
	    }
	}

	if( val > Integer.MAX_VALUE ) {
	    throw new IOException(Msg.msg("integerTooLarge2",
		deltaName, Long.toString(val), what));
	}

	offset[0] = i;

	return (int) val;
    }
}
