/*
 * Runs the C2000 programmer against a TargetStandIn in boot mode on a pseudo-terminal pair. The
 * first test starts the console application in its own JVM and compares the flash image it leaves
 * behind. The other two call C2000Programmer directly, once with wrong keys and once with no
 * target answering. The programmer helper reads the shipped targets/targets.xml, takes its first
 * target and points it at HEX with all-0xFFFF keys and auto sectoring.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import meldatro.PtyPair;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TargetStandIn;

/**
 * The programmer against the target stand-in on a socat pair: boot loader, then flash loader.
 */
class ConsoleProgrammerTest
{
    /**
     * Four words at 0x3F6000 and one at 0x3F4010, followed by the end-of-file record.
     */
    static final String HEX = IntelHexProgrammingTest.hex(0x3F6000, 0x1011, 0x1213, 0xFFFF, 0x00FF)
        + IntelHexProgrammingTest.hex(0x3F4010, 0xCAFE) + ":00000001FF\n";

    @TempDir
    File dir;

    @Test
    void consoleStartProgramsTheFlash() throws Exception
    {
        File hex = new File(dir, "app.hex");
        Files.writeString(hex.toPath(), HEX);
        try (PtyPair com8 = new PtyPair("COM8"))
        {
            TargetStandIn target = new TargetStandIn("--serial", com8.farEnd(), "--boot").start();
            // RXTX lists the pseudo-terminal only because gnu.io.rxtx.SerialPorts names COM8. The
            // application runs from the built classes and the copied libraries, with the targets
            // folder, device, hex file and port as arguments.
            Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "-Dgnu.io.rxtx.SerialPorts=COM8",
                "meldatro.tools.C2000ProgApp", "-s", "-t=targets", "-d=F2812", "-h=" + hex.getPath(), "-p=COM8")
                .inheritIO().start();
            // Allows up to 90 s for boot loading and flash programming, after which the process
            // must have exited with 0.
            assertTrue(console.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, console.exitValue());

            // The image must hold exactly the five words of HEX and nothing else.
            TreeMap<Long, Integer> flash = new TreeMap<>();
            flash.put(0x3F6000L, 0x1011);
            flash.put(0x3F6001L, 0x1213);
            flash.put(0x3F6002L, 0xFFFF);
            flash.put(0x3F6003L, 0x00FF);
            flash.put(0x3F4010L, 0xCAFE);
            assertEquals(flash, target.image());
        }
    }

    C2000Programmer programmer(boolean sectorList) throws Exception
    {
        File hex = new File(dir, "app.hex");
        Files.writeString(hex.toPath(), HEX);
        List targets = new SAXBuilder().build(new File("targets/targets.xml")).getRootElement().getChildren();
        Element f2812 = (Element) targets.get(0);
        // Swaps the sector list for a bare count of 10 sectors.
        if (!sectorList)
        {
            f2812.removeChild("sectors");
            f2812.addContent(new Element("sectnumber").setText("10"));
        }
        C2000Programmer progr = new C2000Programmer();
        assertTrue(progr.configureTarget(f2812, C2000ProgApp.string2URL("targets")));
        // Eight keys, all 0xFFFF.
        progr.getProgrammingInfo().setKeys(new int[] {0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF});
        progr.getProgrammingInfo().setLoadFileURL(hex.toURI().toURL());
        progr.getProgrammingInfo().enableAutoSector(true);
        return progr;
    }

    @Test
    void wrongKeysLeaveTheFlashLocked() throws Exception
    {
        try (PtyPair com9 = new PtyPair("COM9"))
        {
            // Password words are parsed as hex, so the target expects 1 to 8 and the all-0xFFFF
            // keys are refused; nothing may be written.
            TargetStandIn target = new TargetStandIn("--serial", com9.farEnd(), "--boot",
                "--password", "1,2,3,4,5,6,7,8").start();
            C2000Programmer progr = programmer(true);
            assertFalse(progr.program("COM9"));
            assertEquals("Unable to unlock flash", progr.getProgrammerState().getMessage());
            assertTrue(target.image().isEmpty());
            progr.close();
        }
    }

    @Test
    void aSilentTargetTimesOut() throws Exception
    {
        try (PtyPair com10 = new PtyPair("COM10"))
        {
            // Nothing runs on the far end, so no reply ever comes.
            C2000Programmer progr = programmer(false); // a sector count instead of a sector list
            progr.getProgrammingInfo().setSectorsMask(3);
            progr.getProgrammingInfo().enableCRCWrite(true);
            assertFalse(progr.program("COM10"));
            assertEquals("No response from target", progr.getProgrammerState().getMessage());
            progr.close();
        }
    }
}
