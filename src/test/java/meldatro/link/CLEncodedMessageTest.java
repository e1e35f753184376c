/*
 * Encodes messages with CLEncodedMessage and feeds the frames back byte by byte, checking round
 * trips, corrupt frames and how CLCom routes read answers to registered symbols.
 */
package meldatro.link;

import static org.junit.jupiter.api.Assertions.*;

import meldatro.tools.CodeSymbol;
import org.junit.jupiter.api.Test;

/**
 * The frame rules the link and the loader rest on, and CLCom's routing of answers to symbols.
 */
class CLEncodedMessageTest
{
    /**
     * Fails if remoteIn reports a finished frame before its last byte.
     */
    static CLEncodedMessage receive(int[] frame)
    {
        CLEncodedMessage in = new CLEncodedMessage();
        for (int i = 0; i < frame.length; i++)
            if (in.remoteIn(frame[i]))
                assertEquals(frame.length - 1, i, "frame ended early");
        return in;
    }

    @Test
    void framesWithStuffedBytesComeBackWhole()
    {
        CLMessage out = new CLMessage(3, 0xD5);
        out.setArg(0, 0x00FF);
        out.setArg(1, 0xFFFF);
        out.setArg(2, 0x1234);
        int[] frame = new CLEncodedMessage(out).remoteOut();

        CLEncodedMessage in = receive(frame);
        assertTrue(in.wasFramed());
        assertTrue(in.isValid());
        CLMessage back = in.getMessage();
        assertEquals(0xD5, back.getCmd());
        assertArrayEquals(new int[] {0x00FF, 0xFFFF, 0x1234}, back.getArgs());

        // Flipping a single bit must leave the frame recognised but make it invalid.
        frame[frame.length - 6] ^= 0x01;   // the low byte of the last argument
        CLEncodedMessage corrupt = receive(frame);
        assertTrue(corrupt.wasFramed());
        assertFalse(corrupt.isValid());
    }

    @Test
    void answersReachTheSymbolAtTheirAddress()
    {
        ExtendedCodeSymbol low = new ExtendedCodeSymbol(new CodeSymbol("A (T_UINT,C)", 0x8000, "T_UINT", null).toXML());
        ExtendedCodeSymbol high = new ExtendedCodeSymbol(new CodeSymbol("B (T_UINT,C)", 0x3f8000, "T_UINT", null).toXML());
        // The port is never opened; inputParser alone drives dispatch.
        CLCom com = new CLCom("unused");
        com.registerSymbol(low);
        com.registerSymbol(high);

        CLMessage read = new CLMessage(2, CodeClient.READ_WORD_CMD);
        read.setArg(0, 0x8000);
        read.setArg(1, 0xABCD);
        for (int b : new CLEncodedMessage(read).remoteOut()) com.inputParser(b);
        CLMessage read32 = new CLMessage(3, CodeClient.READ_WORD_32_CMD);
        // A 32-bit address arrives as high word then low word: 0x003F << 16 | 0x8000 = 0x3F8000.
        read32.setArg(0, 0x003F);
        read32.setArg(1, 0x8000);
        read32.setArg(2, 0x0102);
        for (int b : new CLEncodedMessage(read32).remoteOut()) com.inputParser(b);

        // dispatch hands the value over as two bytes, high first: 0xABCD is 43981 and 0x0102 is
        // 258.
        assertEquals("43981.0", low.getRawValue());
        assertEquals("258.0", high.getRawValue());
    }
}
