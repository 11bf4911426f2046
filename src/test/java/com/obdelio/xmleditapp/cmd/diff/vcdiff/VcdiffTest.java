package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Decoding VCDIFF deltas (RFC 3284) with the default code table.
 */
public class VcdiffTest
{
    private static String decode(byte[] source, byte[] delta)
        throws Exception
    {
        // The target starts empty, and the decoded window is written into it.
        ByteAccess target = new ByteAccess();
        new VcdiffDecoder().decode(new ByteAccess(source, false),
                                   new ByteArrayInputStream(delta), target);
        // ISO_8859_1 maps each byte to the character of the same value, so the comparison is byte
        // for byte.
        return new String(target.getBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void copyFromSourceIntoTargetRepeatsTheBytesJustDecoded()
        throws Exception
    {
        // RFC 3284, 3.: a COPY starting in the source segment may run on
        // into the target window being decoded. Source "abcd", target
        // window: COPY 6 bytes from address 2 ("cd" followed by its own
        // output) gives "cdcdcd".
        byte[] delta = {
            (byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0x00, // magic, version 0
            0x00,                   // Hdr_Indicator
            0x01,                   // Win_Indicator: VCD_SOURCE
            0x04, 0x00,             // source segment size 4, position 0
            0x07,                   // length of the delta encoding
            0x06,                   // target window size
            0x00,                   // Delta_Indicator
            0x00, 0x01, 0x01,       // data, instructions, addresses lengths
            22,                     // COPY size 6, mode VCD_SELF
            0x02                    // address 2
        };

        // Bytes 2 and 3 of the source give "cd". The next four bytes are read from target bytes 0
        // to 3, which have just been written.
        assertEquals("cdcdcd",
                     decode("abcd".getBytes(StandardCharsets.ISO_8859_1),
                            delta));
    }
}
