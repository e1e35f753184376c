package meldatro.tools;

import java.net.URL;

/**
 * Serial bootstrap loader for 24xx/240x targets.
 */

public class BootLoader240x extends BootLoader2xxx
{
    // Splits each 16-bit word into its low byte followed by its high byte.
    int[] convertToBytes(int[] boot240Array)
    {
        // Output is exactly twice the input length; for example 0x1234 becomes 0x34 then 0x12.
        int[] bArray = new int[2 * boot240Array.length]; 
        for(int i = 0; i < boot240Array.length; i++)
        {   
            bArray[2 * i] = boot240Array[i] & 0xFF;
            // Masking keeps each byte in 0..255 even if a word has bits above 16 set or is
            // negative.
            bArray[2 * i + 1] = (boot240Array[i] >> 8) & 0xFF;
        }

        return(bArray);
    }

    int[] getBootArray(URL url)
    {
        return convertToBytes(new IntelHexReader().getBoot240Array(url));
    }
    
    int[] getBootArray(String filename)
    {
        return convertToBytes(new IntelHexReader().getBoot240Array(filename));        
    }

    public BootLoader240x()
    {
        // Ping sends 0x0D and expects 0xAA back, with a 50 ms ping delay; the delay also divides
        // the transmit timeout in open, so it sets how many pings are tried.
        super((byte)0x0D, (byte)0xAA, 50);
        // Bursts of 10 bytes every 10 ms.
        this.configureTiming(10, 10);
    }
}
