/*
 * Drives CodeClient end to end against a TargetStandIn, first over a plain TCP host:port and then
 * through the RS232Server bridge to a pseudo-terminal, and separately checks
 * ExtendedCodeSymbolReader's scaling, rounding and limits. Each test builds its symbol Document
 * the same way: symbolDocument writes the SYMBOLS database and the CONFIG definitions to the
 * temporary folder and merges them with CSUtils.readXMLSymbolConfiguration. Symbols are looked up
 * through the static CodeLink.getSymbol, so the lookups come after activate has returned with
 * error 0. Written values are checked in the target's memory image. They are then read back with
 * readVariable after the local value has been cleared.
 */
package meldatro.link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import meldatro.PtyPair;
import meldatro.tools.CSUtils;
import meldatro.tools.ReturnError;
import org.jdom.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TargetStandIn;

/**
 * The monitor link (CodeClient, CodeLink, CLCom) against the target stand-in, and the symbol
 * rules it rests on.
 */
class MonitorLinkTest
{
    /**
     * The build's GUID; a matching target is started with it, and
     * activationFailsWithoutMatchingTarget shows that another GUID makes activation fail.
     */
    static final String GUID = "B7-B4-8C-AC-FD-FE-F4-08";
    /**
     * Symbol database for one build. Speed sits at 0x3F8002, which needs more than 16 address
     * bits. State is typed by the PowerStates enum, whose tags OFF, ON and FAULT hold 0, 1 and 2.
     */
    static final String SYMBOLS = "<code><builds><build-" + GUID + "><symbols>"
        + symbol("TriangleCounter (T_UINT,C)", "T_UINT", "8000", null)
        + symbol("Gain (T_INT,C)", "T_INT", "8001", null)
        + symbol("Speed (T_INT,C)", "T_INT", "3f8002", null)
        + symbol("State (T_ENUM,C)", "T_ENUM", "8003", "PowerStates")
        + "</symbols><enums><enum><name>PowerStates</name><tags>"
        + "<tag><name>OFF</name><value>0.0</value></tag><tag><name>ON</name><value>1.0</value></tag>"
        + "<tag><name>FAULT</name><value>2.0</value></tag></tags></enum></enums>"
        + "</build-" + GUID + "></builds></code>";
    /**
     * Per-symbol configuration: the Q format and a reference, which is either the number 1 or the
     * name of a reference value. Speed is Q15 relative to NominalSpeed (3000 rpm), so 1500 rpm is
     * 0.5 per unit, stored as 0.5 × 32768 = 16384. Gain is limited to the range from -0.5 to 0.9.
     */
    static final String CONFIG = "<code><definitions>"
        + definition("TriangleCounter (T_UINT,C)", 0, "1")
        + definition("Gain (T_INT,C)", 15, "1")
        + definition("Speed (T_INT,C)", 15, "NominalSpeed")
        + definition("State (T_ENUM,C)", 8, "1")
        + "</definitions><references><reference><name>NominalSpeed</name><value>3000</value>"
        + "<unit>rpm</unit></reference></references>"
        + "<limits><limit><name>Gain (T_INT,C)</name><min>-0.5</min><max>0.9</max></limit></limits></code>";

    @TempDir
    File dir;

    /**
     * The typedef element is added only when an enum name is given, as for State.
     */
    static String symbol(String name, String type, String address, String typedef)
    {
        return "<symbol>" + (typedef == null ? "" : "<typedef>" + typedef + "</typedef>") + "<name>" + name
            + "</name><type>" + type + "</type><hex_value>" + address + "</hex_value></symbol>";
    }

    /**
     * The alias is the name up to its first space, e.g. Gain for "Gain (T_INT,C)".
     */
    static String definition(String name, int q, String reference)
    {
        return "<symbol><name>" + name + "</name><alias>" + name.split(" ")[0] + "</alias><fixed-point>" + q
            + "</fixed-point><reference>" + reference + "</reference></symbol>";
    }

    /**
     * Writes both XML strings to files in the temporary folder, because the reader takes file
     * paths, and returns the merged Document.
     */
    Document symbolDocument(String symbols, String config) throws Exception
    {
        File sdb = new File(dir, "test.sdb");
        File ccx = new File(dir, "test.ccx");
        Files.writeString(sdb.toPath(), symbols);
        Files.writeString(ccx.toPath(), config);
        return CSUtils.readXMLSymbolConfiguration(sdb.getPath(), ccx.getPath());
    }

    /** Writes a Q15 symbol, reads it back and closes, over the given port. */
    void writeAndReadBack(String port, TargetStandIn target) throws Exception
    {
        CodeClient cc = new CodeClient();
        ReturnError error = cc.activate(symbolDocument(SYMBOLS, CONFIG), port);
        assertEquals(0, error.error, error.message);
        CSSymbol gain = (CSSymbol) CodeLink.getSymbol("Gain (T_INT,C)");
        assertTrue(gain.setValue("0.5"));
        assertEquals(1, cc.writeVariable(gain));
        // 0.5 in Q15 is 0.5 × 32768 = 16384, which must now sit at Gain's address 0x8001.
        assertEquals(16384, target.image().get(0x8001L));
        // Clearing the local value to 0 first means the next assertions can only pass if
        // readVariable really brought 0.5 back from the target.
        gain.dataIn(new byte[] {0, 0});
        assertEquals(1, cc.readVariable(gain));
        assertTrue(gain.dataIsComplete());
        assertEquals("0.5", gain.getValue());
        cc.close();
    }

    @Test
    void readsAndWritesVariablesThroughHostAndPort() throws Exception
    {
        // Port 0 lets the target take any free port, which getPort then reports.
        TargetStandIn target = new TargetStandIn("--tcp", "0", "--guid", GUID).start();
        String port = "127.0.0.1:" + target.getPort();
        // A full activate, write, read and close cycle comes first. A second CodeClient then
        // activates on the same port, so the target must accept a new connection after the first
        // one closes.
        writeAndReadBack(port, target);

        CodeClient cc = new CodeClient();
        assertEquals(0, cc.activate(symbolDocument(SYMBOLS, CONFIG), port).error);
        // The names come back in the order of the SYMBOLS document.
        assertEquals(List.of("TriangleCounter (T_UINT,C)", "Gain (T_INT,C)", "Speed (T_INT,C)", "State (T_ENUM,C)"),
            new ArrayList<>(cc.getSymbolNames()));
        // Speed takes its unit from its reference NominalSpeed; Gain, with reference 1, has none
        // of its own.
        assertEquals("rpm", cc.getSymbolUnit("Speed (T_INT,C)"));

        CSSymbol speed = (CSSymbol) CodeLink.getSymbol("Speed (T_INT,C)");
        // 1500 rpm over the 3000 rpm reference is 0.5 per unit, so 16384 must land at the 32-bit
        // address 0x3F8002.
        speed.setValue("1500");
        assertEquals(1, cc.writeVariable(speed));
        assertEquals(16384, target.image().get(0x3f8002L));
        CSSymbol state = (CSSymbol) CodeLink.getSymbol("State (T_ENUM,C)");
        // Enum values are set by tag name; FAULT is the tag with value 2.
        state.setValue("FAULT");
        cc.writeVariable(state);
        // As above, the local value is zeroed so that only the read can restore FAULT from the
        // target.
        state.dataIn(new byte[] {0, 0});
        cc.readVariable(state);
        assertEquals("FAULT", state.getValue());

        // The callback collects DATA_IN messages, and the test polls the list while they may still
        // be arriving.
        List<CLMessage> dataIn = Collections.synchronizedList(new ArrayList<>());
        cc.registerCallback(CodeClient.DATA_IN_CMD, dataIn::add);
        CSSymbol counter = (CSSymbol) CodeLink.getSymbol("TriangleCounter (T_UINT,C)");
        counter.setValue("77");
        cc.writeVariable(counter);
        // The counter is reset so that dataIsComplete below shows that the DATA_IN reached this
        // symbol.
        counter.resetDataInCtr();
        // Selecting the symbol for viewing makes the target answer with one DATA_IN holding the
        // 16-bit address and the current value, i.e. 0x8000 and the 77 written above.
        cc.selectVarViewVars(Map.of("TriangleCounter (T_UINT,C)", counter));
        // Waits at most 100 × 20 ms = 2 s for that message.
        for (int i = 0; i < 100 && dataIn.isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, dataIn.size());
        assertArrayEquals(new int[] {0x8000, 77}, dataIn.get(0).getArgs());
        assertTrue(counter.dataIsComplete());
        cc.retireCallback(CodeClient.DATA_IN_CMD);
        // Only checks that a scope selection of 1000 points goes out without an exception before
        // close.
        cc.selectScopeVars(new Vector<>(List.of(counter, speed)), 1000, 0.25);
        cc.close();
    }

    @Test
    void readsAndWritesVariablesThroughTheSerialBridge() throws Exception
    {
        try (PtyPair com7 = new PtyPair("COM7"))
        {
            // The target runs on the pair's far end, while the bridge is to open COM7 itself.
            TargetStandIn target = new TargetStandIn("--serial", com7.farEnd(), "--guid", GUID).start();
            RS232Server server = new RS232Server();
            // Binding port 0 and closing the socket at once gives a port number that was free a
            // moment ago, for the bridge to listen on.
            java.net.ServerSocket free = new java.net.ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            assertTrue(server.openSocket(port));
            // Holding COM7 here keeps the bridge from opening the serial port for the next client.
            gnu.io.CommPort taken = gnu.io.CommPortIdentifier.getPortIdentifier("COM7").open("test", 100);
            try (java.net.Socket refused = new java.net.Socket("127.0.0.1", port))
            {
                // The timeout keeps the test from hanging on a bridge that neither answers nor
                // closes.
                refused.setSoTimeout(5000);
                assertEquals(-1, refused.getInputStream().read()); // COM7 is in use: the client is let go
            }
            taken.close();
            writeAndReadBack("127.0.0.1:" + port, target);
            writeAndReadBack("127.0.0.1:" + port, target); // the bridge serves the next client too
        }
    }

    @Test
    void activationFailsWithoutMatchingTarget() throws Exception
    {
        // The target reports another GUID, so activation must fail and name the GUID it got.
        TargetStandIn other = new TargetStandIn("--tcp", "0", "--guid", "00-11-22-33-44-55-66-77").start();
        ReturnError error = new CodeClient().activate(symbolDocument(SYMBOLS, CONFIG), "127.0.0.1:" + other.getPort());
        assertEquals(1, error.error);
        assertEquals("Could not find symbol information for\nthis build (00-11-22-33-44-55-66-77)!", error.message);

        // A port freed this way has no listener, so activate must report that it could not open
        // it.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        String closed = "127.0.0.1:" + free.getLocalPort();
        free.close();
        assertEquals("Could not open port " + closed, new CodeClient().activate(symbolDocument(SYMBOLS, CONFIG), closed).message);
    }

    @Test
    void symbolsScaleRoundAndCheckTheirValues() throws Exception
    {
        ExtendedCodeSymbolReader reader = new ExtendedCodeSymbolReader();
        // Covers an unknown GUID, a configuration without its sections, and a GUID in lower case,
        // which still matches the upper-case build name.
        assertEquals(ExtendedCodeSymbolReader.NO_SUCH_BUILD, reader.loadXML(symbolDocument(SYMBOLS, CONFIG), "00-00-00-00-00-00-00-00"));
        assertEquals(ExtendedCodeSymbolReader.MISSING_SECTION, reader.loadXML(symbolDocument(SYMBOLS, "<code/>"), GUID));
        assertEquals(ExtendedCodeSymbolReader.XML_OK, reader.loadXML(symbolDocument(SYMBOLS, CONFIG), GUID.toLowerCase()));
        Map symbols = reader.getSymbolMap();

        ExtendedCodeSymbol gain = (ExtendedCodeSymbol) symbols.get("Gain (T_INT,C)");
        // With the reference 1, the unit shown is the Q format rather than a physical unit.
        assertEquals("Q15", gain.getUnit());
        // -0.3 × 32768 = -9830.4, which becomes the word 0xD99A and is sent high byte first.
        gain.setValue("-0.3");
        assertArrayEquals(new byte[] {(byte) 0xD9, (byte) 0x9A}, gain.dataOut()); // -9830, rounded away from zero
        // Read back, -9830 / 32768 = -0.2999878, shown as -0.299988.
        gain.dataIn(new byte[] {(byte) 0xD9, (byte) 0x9A});
        assertEquals("-0.299988", gain.getValue());
        // 0.95 is above Gain's maximum of 0.9, so setValue refuses it and the status gives the
        // reason.
        assertFalse(gain.setValue("0.95"));
        assertEquals("Limits Violation", gain.getStatus());

        ExtendedCodeSymbol speed = (ExtendedCodeSymbol) symbols.get("Speed (T_INT,C)");
        // 750 rpm over 3000 rpm is 0.25 per unit; 0.25 × 32768 = 8192 = 0x2000.
        speed.setValue("750");
        assertArrayEquals(new byte[] {0x20, 0x00}, speed.dataOut());
        // 0x4000 = 16384 is 0.5 per unit, which is 1500 rpm.
        speed.dataIn(new byte[] {0x40, 0x00});
        assertEquals(0.5, speed.getNumPUValue());
        assertEquals("1500.0", speed.getValue());

        ExtendedCodeSymbol state = (ExtendedCodeSymbol) symbols.get("State (T_ENUM,C)");
        // Only the set of tag names is asserted, not their order, hence the sort.
        List<String> choices = new ArrayList<>(List.of(state.getEditChoice()));
        Collections.sort(choices);
        assertEquals(List.of("FAULT", "OFF", "ON"), choices);
        state.setValue("ON");
        state.fakeWriteRead();
        assertEquals("ON", state.getValue());
    }
}
