/*
 * Loads the boot array unchanged from IntelHexReader's 280 reader, pings with 'A' every 1000 ms
 * expecting 'A' back, and sends 50-byte bursts 10 ms apart.
 */
package meldatro.tools;

import java.net.URL;

/**
 * Serial bootstrap loader for 28xx targets.
 */

public class BootLoader28xx extends BootLoader2xxx
{
    int[] getBootArray(URL url)
    {
        return new IntelHexReader().getBoot280Array(url);
    }
    
    int[] getBootArray(String filename)
    {
        return new IntelHexReader().getBoot280Array(filename);
    }

    public BootLoader28xx()
    {
        super((byte)'A', (byte)'A', 1000);
        this.configureTiming(10, 50);
    }
}
