package meldatro;

import java.io.File;
import java.io.IOException;

/**
 * A pseudo-terminal pair from socat: NAME in the working folder is the port the program opens
 * (listed in gnu.io.rxtx.SerialPorts), NAME.tty the far end the target stand-in opens.
 */
public class PtyPair implements AutoCloseable
{
    private final Process socat;
    public final String name;

    public PtyPair(String name) throws IOException, InterruptedException
    {
        this.name = name;
        // raw,echo=0 passes bytes unchanged and echoes nothing back, so sent frames never return
        // to the parser.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + name, "pty,raw,echo=0,link=" + farEnd())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits up to 100 × 50 ms = 5 s for both links, then continues either way.
        for (int i = 0; i < 100 && !(new File(name).exists() && new File(farEnd()).exists()); i++)
            Thread.sleep(50);
    }

    public String farEnd()
    {
        return name + ".tty";
    }

    public void close()
    {
        socat.destroy();
    }
}
