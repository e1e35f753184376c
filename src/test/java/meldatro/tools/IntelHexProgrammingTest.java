/*
 * Checks how C2000Programmer.ProgrammingInfo vets a hex file against a two-sector target before
 * programming, how IntelHexReader computes the CRC, and the two boot array readers. Before each
 * test, readTarget parses TARGET into a fresh ProgrammingInfo. check writes a hex file, turns on
 * auto sectoring and optionally the CRC, and returns OK or the message left by configureCLLoader.
 * The static hex and record helpers build Intel hex lines and are also used by
 * ConsoleProgrammerTest.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hex files as the programmer checks them before it runs: sectors, checksum placement, malformed
 * records, and the two boot array forms.
 */
class IntelHexProgrammingTest
{
    /**
     * Sector B (number 2) covers 0x3F4000 to 0x3F5FFF and sector A (number 1) covers 0x3F6000 to
     * 0x3F7FFF. The csmblock is the last 128 words of A, and a crc element is present.
     */
    static final String TARGET = "<target><name>T</name><bootclass>meldatro.tools.BootLoader28xx</bootclass>"
        + "<bootbaud>38400</bootbaud><bootfile>kernel.hex</bootfile><loadbaud>38400</loadbaud><keynumber>8</keynumber>"
        + "<sectors><sector><number>2</number><tag>B</tag><start>3F4000</start><end>3F5FFF</end></sector>"
        + "<sector><number>1</number><tag>A</tag><start>3F6000</start><end>3F7FFF</end></sector></sectors>"
        + "<csmblock><start>3F7F80</start><end>3F7FFF</end></csmblock><crc/></target>";

    @TempDir
    File dir;
    C2000Programmer.ProgrammingInfo info;

    @BeforeEach
    void readTarget() throws Exception
    {
        // ProgrammingInfo is an inner class, so it needs a C2000Programmer instance.
        info = new C2000Programmer().new ProgrammingInfo();
        Element target = new SAXBuilder().build(new StringReader(TARGET)).getRootElement();
        assertTrue(info.readXML(target, dir.toURI().toURL()));
    }

    /** Intel hex lines: an extended linear address record, then one data record per block. */
    static String hex(long wordAddress, int... words)
    {
        // Word addresses are doubled into the byte addresses Intel hex uses; e.g. 0x3F6000 becomes
        // 0x7EC000.
        long byteAddress = wordAddress * 2;
        int[] data = new int[words.length * 2];
        for (int i = 0; i < words.length; i++)
        {
            // Each word goes out high byte first.
            data[2 * i] = words[i] >> 8;
            data[2 * i + 1] = words[i] & 0xFF;
        }
        // The type 4 record carries the upper 16 bits of the byte address (0x007E for 0x7EC000),
        // and the data record carries the lower 16 bits (0xC000).
        return record(4, 0, (int) (byteAddress >> 24), (int) (byteAddress >> 16) & 0xFF)
            + record(0, (int) byteAddress & 0xFFFF, data);
    }

    static String record(int type, int address, int... data)
    {
        // The checksum is the two's complement of the low byte of the sum of count, both address
        // bytes, type and data. For the end record :00000001FF the sum is 1, giving 0xFF.
        int sum = data.length + (address >> 8) + (address & 0xFF) + type;
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        for (int b : data)
        {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X\n", -sum & 0xFF)).toString();
    }

    String check(String hex, boolean crc) throws Exception
    {
        File file = new File(dir, "load.hex");
        Files.writeString(file.toPath(), hex + ":00000001FF\n");
        info.setLoadFileURL(file.toURI().toURL());
        info.enableAutoSector(true);
        info.enableCRCWrite(crc);
        return info.configureCLLoader() ? "OK" : info.message;
    }

    @Test
    void filesAreCheckedAgainstTheTargetsSectors() throws Exception
    {
        // 0x3F5FFE and 0x3F5FFF fall in B and 0x3F6000 in A, so both sectors are marked (mask 3).
        // The CRC goes right after the last word, at 0x3F6001.
        assertEquals("OK", check(hex(0x3F5FFE, 1, 2, 3), true));
        assertEquals(3, info.sectorMask);
        assertEquals(0x3F6001, info.crcMemData.address);
        // Data only in A gives mask 1.
        assertEquals("OK", check(hex(0x3F6000, 1, 2), false));
        assertEquals(1, info.sectorMask);

        // 0x3E0000 lies in neither sector.
        assertEquals("Sector violation", check(hex(0x3E0000, 1, 2), false));
        // The data ends at 0x3F7FFF, the end of A, so the CRC would need 0x3F8000.
        assertEquals("CRC caused sector violation", check(hex(0x3F7FFE, 1, 2), true));
        // The data ends at 0x3F7F7F, so the CRC would land on 0x3F7F80, the first word of the
        // csmblock.
        assertEquals("Invalid hex data", check(hex(0x3F7F7E, 1, 2), true));
        // Replaces the last record's checksum with 00. That one bad record rejects the whole file,
        // even though the record at 0x3F4000 before it is valid.
        String badChecksum = hex(0x3F6000, 1, 2).replaceAll("..\n$", "00\n");
        assertEquals("No valid hex data", check(hex(0x3F4000, 7) + badChecksum, false));
    }

    @Test
    void checksumLeavesOutTheCodeSecurityBlock()
    {
        // Keys are word addresses as decimal strings; values are the words starting there.
        Map map = new HashMap();
        map.put(Long.toString(0x3F6000), new int[] {0x0102, 0x0304});
        map.put(Long.toString(0x3F7F90), new int[] {0x1111});
        // Both CRCs leave out the csmblock from 0x3F7F80 to 0x3F7FFF, so changing the word at
        // 0x3F7F90 must not change the result.
        IntelHexReader.MemData first = new IntelHexReader().createCRC(map, 0x3F7F80, 0x3F7FFF);
        map.put(Long.toString(0x3F7F90), new int[] {0x2222});
        IntelHexReader.MemData second = new IntelHexReader().createCRC(map, 0x3F7F80, 0x3F7FFF);

        // The expected CRC-32 covers only the two words outside the block, high byte first, as
        // bytes 1, 2, 3, 4. It is placed after the highest address given and stored low half
        // first.
        CRC32 crc = new CRC32();
        crc.update(new byte[] {1, 2, 3, 4});
        assertEquals(0x3F7F91, first.address);
        assertArrayEquals(new int[] {(int) crc.getValue() & 0xFFFF, (int) (crc.getValue() >> 16)}, first.data);
        assertArrayEquals(first.data, second.data);
    }

    @Test
    void bootArraysGiveOneByteStream() throws Exception
    {
        File file = new File(dir, "boot.hex");
        // Seven bytes in two data records, at byte offsets 0 and 4.
        Files.writeString(file.toPath(), record(0, 0, 0xAA, 0x08, 0x00, 0x12) + record(0, 4, 0x34, 0x56, 0xFF) + ":00000001FF\n");
        int[] bytes = new IntelHexReader().getBoot280Array(file.getPath());
        assertArrayEquals(new int[] {0xAA, 0x08, 0x00, 0x12, 0x34, 0x56, 0xFF}, bytes);
        // The word form pairs bytes low byte first, so AA 08 gives 0x08AA.
        int[] words = new IntelHexReader().getBoot240Array(file.toURI().toURL());
        assertEquals(0x08AA, words[0]);
        int[] split = new BootLoader240x().convertToBytes(words);
        // Seven bytes make four words, so the split array can hold a padding byte; only the first
        // seven bytes are compared.
        assertArrayEquals(bytes, java.util.Arrays.copyOf(split, bytes.length));

        // A missing file and a line that is not a hex record both give null.
        assertNull(new IntelHexReader().getBoot280Array(new File(dir, "missing.hex").getPath()));
        Files.writeString(file.toPath(), "1000000000\n");
        assertNull(new IntelHexReader().getBoot280Array(file.getPath()));
    }
}
