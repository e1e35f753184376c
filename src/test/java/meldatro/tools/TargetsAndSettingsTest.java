/*
 * Reads the shipped targets folder through both C2000ProgApp and FlasherPluginHelper and checks
 * the per-target values each of them sees. It then round-trips C2000ProgApp's settings file in a
 * temporary home folder. user.home is a JVM-wide property, so the settings test points it at the
 * temporary folder and restores it in its finally block.
 */
package meldatro.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped targets.xml as the window programmer and the plug-in helper read it, and the
 * window programmer's settings file.
 */
class TargetsAndSettingsTest
{
    @TempDir
    File home;

    @Test
    void shippedTargetsAreReadByBothPrograms() throws Exception
    {
        C2000ProgApp app = new C2000ProgApp();
        assertTrue(app.loadTargets(C2000ProgApp.string2URL("./targets")));
        // targetOptions is private, so it is read by reflection.
        Field options = C2000ProgApp.class.getDeclaredField("targetOptions");
        options.setAccessible(true);
        assertArrayEquals(new String[] {"F2812", "LF2407A"}, (String[]) options.get(app));

        FlasherPluginHelper helper = new FlasherPluginHelper();
        helper.configure(C2000ProgApp.string2URL("./targets"));
        Object f2812 = helper.targetMap.get("F2812");
        // The map's values are ProgrammingInfo objects, and the assertions read them through the
        // TargetSpecs type.
        assertInstanceOf(C2000Programmer.ProgrammingInfo.class, f2812);
        assertEquals(8, ((C2000Programmer.TargetSpecs) f2812).getNumOfKeys());
        // F2812 has ten sectors, while LF2407A below has four.
        assertEquals(10, ((C2000Programmer.TargetSpecs) f2812).getNumOfSectors());
        assertTrue(((C2000Programmer.TargetSpecs) f2812).isCRCConfigured());
        C2000Programmer.TargetSpecs lf2407a = (C2000Programmer.TargetSpecs) helper.targetMap.get("LF2407A");
        assertEquals(4, lf2407a.getNumOfKeys());
        assertEquals(4, lf2407a.getNumOfSectors());
        assertFalse(lf2407a.isCRCConfigured());
    }

    @Test
    void settingsAreKeptInTheHomeFolder() throws Exception
    {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try
        {
            File file = new File(home, "C2000Prog.properties");
            Properties chosen = new Properties();
            chosen.put("portName", "COM7");
            chosen.put("DSPName", "LF2407A");
            chosen.put("sectors", "5");
            chosen.put("appendCRC", "true");
            chosen.put("autoSector", "true");
            // user.dir is set to its current value, so loading it leaves the working folder of the
            // rest of the JVM unchanged.
            chosen.put("user.dir", System.getProperty("user.dir"));
            try (FileOutputStream out = new FileOutputStream(file))
            {
                chosen.store(out, null);
            }
            C2000ProgApp app = new C2000ProgApp();
            app.loadProperties();
            // Deleting the file makes saveProperties write it anew, so equality shows that every
            // loaded key, user.dir included, was kept.
            assertTrue(file.delete());
            app.saveProperties();

            Properties saved = new Properties();
            try (FileInputStream in = new FileInputStream(file))
            {
                saved.load(in);
            }
            // Both sides are Properties, so the key order in the file does not matter.
            assertEquals(chosen, saved);

            String userDir = System.getProperty("user.dir");
            chosen.remove("user.dir");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                chosen.store(out, null);
            }
            app.loadProperties(); // a file without user.dir keeps the working folder
            assertEquals(userDir, System.getProperty("user.dir"));
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }
}
