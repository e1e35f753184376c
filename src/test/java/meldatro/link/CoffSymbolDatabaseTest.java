/*
 * Builds a small COFF2 file in memory, runs CoffReader on it twice, and checks the resulting
 * database through CSUtils and ExtendedCodeSymbolReader. It also checks that CodeLink.readCoff
 * refuses to run without a licence that verifies.
 */
package meldatro.link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.CoffReader;
import meldatro.tools.ReturnError;
import org.jdom.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CodeLink.readCoff behind its licence check, and the symbol database CoffReader writes.
 */
class CoffSymbolDatabaseTest
{
    static final String GUID = "B7-B4-8C-AC-FD-FE-F4-08";

    @TempDir
    File dir;

    @Test
    void readCoffNeedsAValidLicence() throws Exception
    {
        File license = new File(ApplicationOutput.getApplicationDir(), "license.txt");
        // The test relies on no licence file being present in the working folder.
        assertFalse(license.exists());
        ReturnError error = CodeLink.readCoff("test.out", "test.sdb", new String[0]);
        assertEquals(-1, error.error);
        assertEquals("No valid license found!", error.message);
        try
        {
            // A licence file whose signature does not verify must also give error -1.
            Files.writeString(license.toPath(), "customer=test\ntype=2\nsignature=" + "QUJD".repeat(86) + "\n");
            assertEquals(-1, CodeLink.readCoff("test.out", "test.sdb", new String[0]).error);
        }
        finally
        {
            license.delete();
        }
    }

    /** A COFF2 file: .text and .econst, the GUID in .econst's raw data, globals, a static, an enum. */
    static byte[] coff()
    {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // 14 entries: 10 primary symbols, 3 aux entries and the .eos entry.
        ByteBuffer symbols = ByteBuffer.allocate(18 * 14).order(ByteOrder.LITTLE_ENDIAN);
        // Type 0x24 is a function in .text, so it must not reach the database.
        symbol(symbols, strings, "_main", 0x3F0000, 1, 0x24, 2, 0);
        symbol(symbols, strings, "_CodeGUID", 0x8000, 2, 0x3E, 2, 0);
        symbol(symbols, strings, "_TriangleCounter", 0x8004, 2, 14, 2, 0);
        symbol(symbols, strings, "_Offset", 0x8005, 2, 4, 2, 0);
        // Aux count 1 means the next entry is this variable's aux entry.
        symbol(symbols, strings, "_PowerStageState", 0x8006, 2, 10, 2, 1);
        // The aux entry points at entry 6, the PowerStates tag.
        symbols.putInt(6).put(new byte[14]);                 // aux: index of the enum tag
        symbol(symbols, strings, "PowerStates", 0, -2, 10, 15, 1);
        symbols.put(new byte[18]);
        symbol(symbols, strings, "OFF", 0, -1, 11, 16, 0);
        symbol(symbols, strings, "ON", 1, -1, 11, 16, 0);
        symbol(symbols, strings, "FAULT", 3, -1, 11, 16, 0);
        // Storage class 102 ends readEnum's walk over the members.
        symbol(symbols, strings, ".eos", 0, -1, 0, 102, 1);
        symbols.put(new byte[18]);
        // Storage class 3 is not external, so this symbol stays out of the database.
        symbol(symbols, strings, "_local", 0x8007, 2, 14, 3, 0);

        // There is no optional header, so the raw data follows the 22-byte file header and two
        // 48-byte section headers at 118.
        int raw = 22 + 2 * 48;
        // The symbol table starts after the 8 GUID bytes, at 126.
        int symbolTable = raw + 8;
        ByteBuffer file = ByteBuffer.allocate(symbolTable + symbols.capacity() + 4 + strings.size()).order(ByteOrder.LITTLE_ENDIAN);
        // File header: magic 0xC2, 2 sections, a zero word, symbol table pointer, 14 entries and
        // optional header size 0; CoffReader does not read the last two fields.
        file.putShort((short) 0xC2).putShort((short) 2).putInt(0).putInt(symbolTable).putInt(14)
            .putShort((short) 0).putShort((short) 0x0102).putShort((short) 0x009D);
        // Flag 0x20 marks .text, which CoffReader skips for data symbols.
        section(file, ".text", 0x3F0000, 0, 0, 0x20);
        section(file, ".econst", 0x8000, 4, raw, 0x40);
        // Written little-endian, these words read back as the GUID string above.
        file.putShort((short) 0xB7B4).putShort((short) 0x8CAC).putShort((short) 0xFDFE).putShort((short) 0xF408);
        // The string table's size counts its own 4-byte field, so string offsets start at 4, as
        // symbol assigns them.
        file.put(symbols.array()).putInt(4 + strings.size()).put(strings.toByteArray());
        return file.array();
    }

    static void symbol(ByteBuffer b, ByteArrayOutputStream strings, String name, int value, int section, int type,
                       int storageClass, int aux)
    {
        // Names longer than 8 characters go to the string table, with a zero first int and the
        // offset in the second.
        if (name.length() > 8)
        {
            b.putInt(0).putInt(4 + strings.size());
            strings.writeBytes((name + "\0").getBytes());
        }
        else
            b.put(java.util.Arrays.copyOf(name.getBytes(), 8));
        // The rest of the 18-byte entry: value, section, type, storage class, aux count.
        b.putInt(value).putShort((short) section).putShort((short) type).put((byte) storageClass).put((byte) aux);
    }

    static void section(ByteBuffer b, String name, int address, int size, int raw, int flags)
    {
        // A 48-byte COFF2 section header: name, two addresses, size, raw pointer, four unused
        // ints, 32-bit flags at offset 40, and two shorts.
        b.put(java.util.Arrays.copyOf(name.getBytes(), 8)).putInt(address).putInt(address).putInt(size).putInt(raw)
            .putInt(0).putInt(0).putInt(0).putInt(0).putInt(flags).putShort((short) 0).putShort((short) 0);
    }

    @Test
    void coffFilesBecomeSymbolDatabases() throws Exception
    {
        File out = new File(dir, "test.out");
        File sdb = new File(dir, "test.sdb");
        File ccx = new File(dir, "test.ccx");
        Files.write(out.toPath(), coff());
        Files.writeString(ccx.toPath(), "<code><definitions>"
            + MonitorLinkTest.definition("TriangleCounter (T_UINT,C)", 0, "1")
            + MonitorLinkTest.definition("PowerStageState (T_ENUM,C)", 0, "1") + "</definitions></code>");

        assertEquals(0, new CoffReader(new String[0], 0).execute(out.getPath(), sdb.getPath()).error);
        // A second run for the same GUID must replace the build, leaving exactly one.
        assertEquals(0, new CoffReader(new String[0], 0).execute(out.getPath(), sdb.getPath()).error);
        assertEquals(1, CSUtils.readXMLDoc(sdb.getPath()).getRootElement().getChild("builds").getChildren().size());
        // Relies on Linux /proc to show that no descriptor still refers to the database file.
        for (File fd : new File("/proc/self/fd").listFiles()) // the database file is closed again
            assertNotEquals(sdb.getCanonicalPath(), fd.getCanonicalPath());

        Document doc = CSUtils.readXMLSymbolConfiguration(sdb.getPath(), ccx.getPath());
        // Symbols keep symbol-table order; _main (function in .text) and _local (not external) are
        // left out.
        assertEquals(List.of("CodeGUID (T_UINT,C)", "TriangleCounter (T_UINT,C)", "Offset (T_INT,C)", "PowerStageState (T_ENUM,C)"),
            new ArrayList<>(ExtendedCodeSymbolReader.getAllCodeSymbols(doc)));
        ExtendedCodeSymbolReader reader = new ExtendedCodeSymbolReader();
        assertEquals(ExtendedCodeSymbolReader.XML_OK, reader.loadXML(doc, GUID));
        assertEquals(0x8004, ((CSSymbol) reader.getSymbolMap().get("TriangleCounter (T_UINT,C)")).getAddress());
        CSSymbol state = (CSSymbol) reader.getSymbolMap().get("PowerStageState (T_ENUM,C)");
        List<String> members = new ArrayList<>(List.of(state.getEditChoice()));
        Collections.sort(members);
        assertEquals(List.of("FAULT", "OFF", "ON"), members);
        // Raw value 3 maps to the enum member FAULT.
        state.dataIn(new byte[] {0, 3});
        assertEquals("FAULT", state.getValue());

        // The configuration file is XML, so its first short is neither 0xC1 nor 0xC2.
        ReturnError notCoff = new CoffReader(new String[0], 0).execute(ccx.getPath(), sdb.getPath());
        assertEquals(1, notCoff.error);
        // A missing file fails in the read step, also with error 1.
        assertEquals(1, new CoffReader(new String[0], 0).execute(new File(dir, "none.out").getPath(), sdb.getPath()).error);
    }
}
