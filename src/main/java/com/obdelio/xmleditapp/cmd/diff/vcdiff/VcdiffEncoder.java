/*
 * Writes a VCDIFF delta: a five-byte file header, then one window for each target slice of up to
 * WINDOW_SIZE bytes. For each window, doEncode loads a source segment and the target slice into
 * one buffer and runs Vdelta over it, which calls back insertOp and copyOp. Those callbacks fill
 * three growable sections: literal add data, opcodes with sizes, and copy addresses. Where the
 * default code table allows, two consecutive operations are paired into a single opcode. The
 * sections are then written behind a window header giving their lengths. The sections and the
 * pending instruction are instance state, so one encoder must not run two encodes at once.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A VCDIFF (RFC 3284) encoder.
 * <p>This implementation is not fully compliant with standard VCDIFF:
 * in particular only the default code table is supported.</p>
 */
public final class VcdiffEncoder extends VcdiffCodec implements Vdelta.Handler {
    /**
     * Largest target slice per window. The source segment for a window can be up to one and a half
     * times this.
     */
    private static final int WINDOW_SIZE = 100 * 1024;
    // In bytes.
    
    // State.
    
    private boolean isInst1; // There's no pending instruction.
    /**
     * Pending first half of a possible instruction pair: type 1 is ADD and 3 is COPY, with its
     * size and address mode. These fields are meaningful only while isInst1 is false.
     */
    private int inst1Type;
    private int inst1Size;
    private int inst1Mode;

    /**
     * Add section: the literal bytes of every ADD, in instruction order. Only the first
     * addDataSize bytes are valid.
     */
    private byte[] addDataBytes;
    private int addDataSize;

    private byte[] instructionBytes;
    private int instructionSize;

    /**
     * Address section: one entry per COPY, either a variable-length integer or, for same-cache
     * modes, a single byte.
     */
    private byte[] copyAddrBytes;
    private int copyAddrSize;

    /**
     * Holds the base-128 digits of one integer, least significant first; 16 bytes are more than
     * any long needs.
     */
    private byte[] encodedInt = new byte[16]; // Scratch.

    public VcdiffEncoder() 
    {
    }

    /**
     * The finally block releases the section buffers and closes all three files, ignoring close
     * errors. If any step threw, the partially written delta file is deleted.
     */
    public void encode(File source, File target, File delta)
        throws IOException 
    {
        FileAccess sourceFile = null;
        FileAccess targetFile = null;
        OutputStream os = null;
        boolean success = false;
        
        try {
            sourceFile = new FileAccess(source, false);
            targetFile = new FileAccess(target, false);
            os = new BufferedOutputStream(new FileOutputStream(delta));
            
            String deltaName = delta.getPath();
            
            beginEncode(os, deltaName);
            doEncode(sourceFile, source.length(), source.getPath(),
                targetFile, target.length(), target.getPath(),
                os, deltaName);
            os.flush();
            
            success = true;
        } finally {
            endEncode();
                
            try {
                if (sourceFile != null) {
                    sourceFile.close();
                }
            } catch (IOException unused) {
            }
            
            try {
                if (targetFile != null) {
                    targetFile.close();
                }
            } catch (IOException unused) {
            }
            
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException unused) {
            }
            
            if (!success) {
                delta.delete();
            }
        }
    }

    /**
     * The caller owns all three streams, which are neither flushed nor closed here. The
     * placeholder names appear only in read-error messages.
     */
    public void encode(
        RandomAccess source, RandomAccess target, 
        OutputStream os)
        throws IOException 
    {
        try {
            beginEncode(os, "(delta)");
            doEncode(source, source.length(), "(source)",
                target, target.length(), "(target)",
                os, "(delta)");
        } finally {
            endEncode();
        }
    }

    private void beginEncode(OutputStream os, String deltaName)
        throws IOException 
    {
        // Unimplemented: App-data checksums and secondary compressor.

        os.write(0xD6); // V
        os.write(0xC3); // C
        os.write(0xC4); // D

        // Version
        os.write(0x00);

        // Unimplemented: Hdr_Indicator
        os.write(0x00);
    }

    /**
     * Drops the section arrays; the next window reallocates them at 256 bytes or more.
     */
    private void endEncode()
    {
        addDataBytes = null;
        instructionBytes = null;
        copyAddrBytes = null;
    }

    private void doEncode(
        RandomAccess source, long sourceSize, String sourceName,
        RandomAccess target, long targetSize, String targetName,
        OutputStream os, String deltaName) throws IOException 
    {
        VcdiffDefaultCodes.getTable(); // Make sure that it has been initialized.
        
        byte[] buffer = new byte[2*WINDOW_SIZE + 2*(WINDOW_SIZE/4)];
        // Target window size + source window size (window size + window
        // predecessor min. size + window successor min. size).
        
        long start = 0;
        
        // Source window currently loaded at the beginning of buffer.
        long lastSourceStart = -1;
        int lastSourceWindowSize = -1;
        
        while (start < targetSize) {
            long pos = start;
            // Example: a 256000-byte target gives windows of 102400, 102400 and 51200 bytes.
            int targetWindowSize = (int) Math.min(WINDOW_SIZE, targetSize-start);

            // The segment starts a quarter window before the target position. Example: start
            // 204800 with a 51200-byte window gives 192000.
            long predecessorStart = pos - (targetWindowSize/4);
            if (predecessorStart < 0L) {
                predecessorStart = 0L;
            }
            
            // Window plus a quarter before and a quarter after, capped at the whole source; a
            // 102400-byte window asks for 153600 bytes.
            int sourceWindowSize = targetWindowSize + 2*(targetWindowSize/4);
            if (sourceWindowSize > sourceSize) {
                sourceWindowSize = (int) sourceSize;
            }

            long sourceStart = predecessorStart;
            // Shifts the segment back so that it ends at the source end; its size was already
            // capped, so it stays within the source.
            if (sourceStart + sourceWindowSize > sourceSize) {
                sourceStart = (int) (sourceSize - sourceWindowSize);
            }
                        
            if (sourceWindowSize > 0) {
                // When the source is small, consecutive windows map to the same segment and reuse
                // the bytes already at the start of buffer.
                if (lastSourceStart != sourceStart || 
                    lastSourceWindowSize != sourceWindowSize) {
                    
                    source.seek(sourceStart);
                    int n = source.read(buffer, 0, sourceWindowSize);
                    if (n != sourceWindowSize) {
                        throw new IOException(
                            Msg.msg("cannotRead", sourceName));
                    }
                    
                    lastSourceStart = sourceStart;
                    lastSourceWindowSize = sourceWindowSize;
                }
            }

            // The slice goes right after the segment. It is read from the target's current
            // position without seeking, so windows consume the target in order.
            int n = target.read(buffer, sourceWindowSize, targetWindowSize);
            if (n != targetWindowSize) {
                throw new IOException(Msg.msg("cannotRead", targetName));
            }
            
            if (sourceWindowSize > 0) {
                // Win_Indicator: with a source, the segment length and offset follow; 0 means the
                // window has no segment.
                os.write(1); // VCD_SOURCE
                writeInt(os, sourceWindowSize);
                writeInt(os, sourceStart);
            } else {
                os.write(0);
            }

            // Initialize state.

            initCache();
            
            // The caches and sections restart for each window, because each window is decoded on
            // its own.
            addDataSize = 0;
            instructionSize = 0;
            copyAddrSize = 0;

            isInst1 = true;
            
            // Calls back in target order; copy addresses index the buffer, source segment first.
            Vdelta.vdelta(buffer, sourceWindowSize, targetWindowSize, this);

            // End.
            if (!isInst1) {
                // There's a pending inst1.
                putInstruction(VcdiffDefaultCodes.getCode(
                        inst1Type, inst1Mode));
                // A lone pending instruction is written with the single-instruction code and an
                // explicit size.
                putSize(inst1Size);
            }
            
            // Length of everything after this field. intSize predicts how many bytes writeInt will
            // write. Example: a window of 102400 (3 bytes) and sections of 50, 200 and 300 (1, 2
            // and 2 bytes) give 3+1+1+2+2+550 = 559.
            writeInt(os,
                intSize(targetWindowSize) + 1 + intSize(addDataSize) + 
                intSize(instructionSize) + intSize(copyAddrSize) +
                addDataSize +
                instructionSize +
                copyAddrSize);
            writeInt(os, targetWindowSize);
            
            // Unimplemented: Delta_Indicator
            os.write(0x00);

            writeInt(os, addDataSize);
            writeInt(os, instructionSize);
            writeInt(os, copyAddrSize);

            if (addDataSize > 0) {
                os.write(addDataBytes, 0, addDataSize);
            }
            
            if (instructionSize > 0) {
                os.write(instructionBytes, 0, instructionSize);
            }

            if (copyAddrSize > 0) {
                os.write(copyAddrBytes, 0, copyAddrSize);
            }
            
            start += targetWindowSize;
        }
    }
    
    //---
    
    public void insertOp(int o, byte[] targetBytes, int offset, int size)
        throws IOException
    {
        // The first operation of a pair waits in the inst1 fields so that it can be merged with
        // the next one.
        if (isInst1) {
            inst1Type = 1; // ADD
            inst1Size = size;
            inst1Mode = 0;
        } else {
            // Asks for one opcode that covers the pending instruction and this ADD. A positive
            // result is written alone, with no size bytes.
            int code = VcdiffDefaultCodes.getCode(
                inst1Type, inst1Size, inst1Mode,
                1, size, 0);
            if (code > 0) {
                putInstruction(code);
            } else {
                // Emit pending inst1
                putInstruction(VcdiffDefaultCodes.getCode(
                        inst1Type, inst1Mode));
                putSize(inst1Size);

                putInstruction(VcdiffDefaultCodes.getCode(1, 0));
                putSize(size);                
            }
        }
        
        putAddData(targetBytes, offset, size);
        // Each call either starts a pair or completes one, so the flag flips every time.
        isInst1 = !isInst1;
    }

    public void copyOp(int o, byte[] targetBytes, int addr, int size)
        throws IOException
    {
        // Keeps the mode whose encoded value is smallest: mode 0 is the address itself and mode 1
        // is the distance back from o. Example: o 5000 and addr 4990 give here 10, mode 1.
        int mode = 0;
        int minAddr = addr;
        
        int here = o - addr;
        if (here < minAddr) {
            minAddr = here;
            mode = 1;
        }
        
        // Near modes 2 to 5 use the offset from each near-cache slot, but only when that offset is
        // not negative and is smaller.
        for (int i = 0; i < 4; i++) {
            int addrMinusCache = addr - nearCache[i];
            if (addrMinusCache >= 0 && addrMinusCache < minAddr) {
                minAddr = addrMinusCache;
                mode = 2 + i;
            }
        }
        
        // A same-cache hit wins outright and costs one byte. Example: addr 1000 gives m 232, mode
        // 6, byte 232; addr 1300 gives m 532, mode 8, byte 20.
        int m = addr % (3*256);
        if (sameCache[m] == addr) {
            minAddr = m % 256;
            mode = 6 + (m / 256);
        }
        
        // The update comes after the mode choice, because the address was encoded against the
        // previous cache state.
        updateCache(addr);
        
        if (isInst1) {
            inst1Type = 3; // COPY
            inst1Size = size;
            inst1Mode = mode;
        } else {
            int code = VcdiffDefaultCodes.getCode(
                inst1Type, inst1Size, inst1Mode,
                3, size, mode);
            if (code > 0) {
                putInstruction(code);
            } else {
                // Emit pending inst1
                putInstruction(VcdiffDefaultCodes.getCode(
                        inst1Type, inst1Mode));
                putSize(inst1Size);

                putInstruction(VcdiffDefaultCodes.getCode(
                        3, mode));
                putSize(size);                
            }
        }
        
        // Same-cache modes store one raw byte; all other modes store a variable-length integer.
        if (mode >= 6) {
            putCopyAddrByte(minAddr);
        } else {
            putCopyAddr(minAddr);
        }
        isInst1 = !isInst1;
    }

    //---

    private void writeInt(OutputStream os, long n)
        throws IOException 
    {
        // VCDIFF integer: base-128 digits, most significant first, with the high bit set on every
        // digit but the last. Example: 300 is written as 0x82 0x2C.
        int nbytes = 0;
        encodedInt[nbytes++] = (byte)(n & 0x7F);
        n >>>= 7;
        while (n != 0) {
            encodedInt[nbytes++] = (byte)(0x80 | (n & 0x7F));
            n >>>= 7;
        }
        
        for (int i = nbytes-1; i >= 0; i--) {
            os.write(encodedInt[i]);
        }
    }

    private int intSize(long n) 
    {
        // Runs the same digit loop as writeInt but only counts the digits: values 0 to 127 take 1
        // byte and values up to 16383 take 2.
        int nbytes = 0;
        encodedInt[nbytes++] = (byte)(n & 0x7F);
        n >>>= 7;
        while (n != 0) {
            encodedInt[nbytes++] = (byte)(0x80 | (n & 0x7F));
            n >>>= 7;
        }
        return nbytes;
    }

    private void putInstruction(int n) 
    {
        checkInstructionBytes(1);
        instructionBytes[instructionSize++] = (byte) n;
    }

    private void putSize(int n)
    {
        checkInstructionBytes(16); // Big enough.
        
        int nbytes = 0;
        encodedInt[nbytes++] = (byte)(n & 0x7F);
        n >>>= 7;
        while (n != 0) {
            encodedInt[nbytes++] = (byte)(0x80 | (n & 0x7F));
            n >>>= 7;
        }
        
        for (int i = nbytes-1; i >= 0; i--) {
            instructionBytes[instructionSize++] = encodedInt[i];
        }
    }

    private void checkInstructionBytes(int delta) 
    {
        if (instructionBytes == null ||
            instructionSize + delta > instructionBytes.length) {
            
            // Grows to double the current size, starting from 256, or to the exact need if that is
            // larger, and keeps the valid prefix.
            int n = (instructionBytes == null ? 
                256 : instructionBytes.length);
            byte[] newBytes = new byte[Math.max(instructionSize+delta, 2*n)];
            if (instructionSize > 0) {
                System.arraycopy(
                    instructionBytes, 0, newBytes, 0, instructionSize);
            }
            instructionBytes = newBytes;
        }
    }

    private void putAddData(
        byte[] targetBytes, int offset, int size)
    {
        if (addDataBytes == null ||
            size + addDataSize > addDataBytes.length) {
            
            int n = (addDataBytes == null ? 
                256 : addDataBytes.length);
            byte[] newBytes = new byte[Math.max(size+addDataSize, 2*n)];
            if (addDataSize > 0) {
                System.arraycopy(
                    addDataBytes, 0, newBytes, 0, addDataSize);
            }
            addDataBytes = newBytes;
        }
        
        System.arraycopy(
            targetBytes, offset, addDataBytes, addDataSize, size);
        addDataSize += size;
    }

    private void putCopyAddrByte(int n)
    {
        checkCopyAddrBytes(1);
        copyAddrBytes[copyAddrSize++] = (byte) n;
    }

    private void putCopyAddr(int n)
    {
        checkCopyAddrBytes(4*4); // Big enough.
        
        int nbytes = 0;
        encodedInt[nbytes++] = (byte)(n & 0x7F);
        n >>>= 7;
        while (n != 0) {
            encodedInt[nbytes++] = (byte)(0x80 | (n & 0x7F));
            n >>>= 7;
        }
        
        for (int i = nbytes-1; i >= 0; i--) {
            copyAddrBytes[copyAddrSize++] = encodedInt[i];
        }
    }

    private void checkCopyAddrBytes(int delta)
    {
        if (copyAddrBytes == null ||
            copyAddrSize + delta > copyAddrBytes.length) {
            
            int n = (copyAddrBytes == null ? 
                256 : copyAddrBytes.length);
            byte[] newBytes = new byte[Math.max(4*4+copyAddrSize, 2*n)];
            if (copyAddrSize > 0) {
                System.arraycopy(
                    copyAddrBytes, 0, newBytes, 0, copyAddrSize);
            }
            copyAddrBytes = newBytes;
        }
    }
}
