/*
 * STAND-IN for the target device: a TI C2000 DSP, which cannot be had here. Not part of the tool
 * set. It plays the SCI boot ROM (ping answer, echo of the boot stream, read as a C28x boot table
 * to find its end), the flash kernel (a flash image: erase sets words to 0xFFFF, programming may
 * only clear bits) and the monitor (a word memory, the code GUID given on the command line), over
 * a TCP port on 127.0.0.1 or the far end of a socat pseudo-terminal pair. Frames are decoded and
 * encoded with the tool set's own CLEncodedMessage. It prints one line per command it receives.
 *
 *   java -cp "target/classes:target/test-classes" standin.TargetStandIn
 *        (--tcp PORT | --serial PATH) [--boot] [--guid B7-B4-8C-AC-FD-FE-F4-08]
 *        [--password FFFF,FFFF,...] [--dump FILE]
 */
package standin;

import meldatro.link.CLEncodedMessage;
import meldatro.link.CLMessage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class TargetStandIn implements Runnable
{
    static final int CHIP_ID = 0x0011, CHIP_REV = 0x0003, FLASH_API_VERSION = 0x0210;
    static final int BOOT_KEY = 0x08AA, BOOT_HEADER_WORDS = 11;
    static final long RESET_AFTER_MS = 2000;

    enum State { BOOT_ROM, BOOT_STREAM, KERNEL }

    private boolean boot;
    private int[] guid = new int[4];
    private int[] password;
    private String dumpFile;
    private ServerSocket server;
    private String serialPath;

    private State state;
    private int lowByte, bootWords, blockWordsLeft;
    private boolean expectSize, unlocked;
    private CLEncodedMessage frame = new CLEncodedMessage(1024);
    private OutputStream out;
    private final TreeMap<Long, Integer> memory = new TreeMap<>();
    private final Map<Long, Integer> viewed = new HashMap<>();  // address -> address words
    private final Set<Long> scoped = new HashSet<>();

    public TargetStandIn(String... args) throws IOException
    {
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--tcp": server = new ServerSocket(Integer.parseInt(args[++i]), 1, InetAddress.getLoopbackAddress()); break;
                case "--serial": serialPath = args[++i]; break;
                case "--boot": boot = true; break;
                case "--guid":
                    String[] bytes = args[++i].split("-");
                    for (int w = 0; w < 4; w++)
                        guid[w] = Integer.parseInt(bytes[2 * w], 16) << 8 | Integer.parseInt(bytes[2 * w + 1], 16);
                    break;
                case "--password":
                    String[] keys = args[++i].split(",");
                    password = new int[keys.length];
                    for (int k = 0; k < keys.length; k++) password[k] = Integer.parseInt(keys[k], 16);
                    break;
                case "--dump": dumpFile = args[++i]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (server == null && serialPath == null)
            throw new IllegalArgumentException("--tcp PORT or --serial PATH is needed");
    }

    public static void main(String[] args) throws IOException
    {
        TargetStandIn target = new TargetStandIn(args);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> target.writeImage(new PrintWriter(System.out, true))));
        target.run();
    }

    /** Runs the target in a background thread. */
    public TargetStandIn start()
    {
        Thread t = new Thread(this, "target stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** A copy of the memory: word address to word; words not held read 0xFFFF. */
    public synchronized TreeMap<Long, Integer> image()
    {
        return new TreeMap<>(memory);
    }

    public void run()
    {
        try
        {
            if (server == null)
            {
                serve(new FileInputStream(serialPath), new FileOutputStream(serialPath));
                return;
            }
            System.out.println("Target stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true)
            {
                Socket s = server.accept();
                serve(s.getInputStream(), s.getOutputStream());
                s.close();
            }
        }
        catch (IOException e)
        {
            System.out.println("Target stand-in stopped: " + e.getMessage());
        }
    }

    /** Answers one connection until its input ends. */
    void serve(InputStream in, OutputStream out) throws IOException
    {
        this.out = out;
        reset();
        BlockingQueue<Integer> input = new ArrayBlockingQueue<>(65536);
        Thread reader = new Thread(() -> {
            try
            {
                int b;
                while ((b = in.read()) >= 0) input.put(b);
            }
            catch (IOException | InterruptedException e)
            {
            }
            input.add(-1);
        });
        reader.setDaemon(true);
        reader.start();
        try
        {
            while (true)
            {
                Integer b = input.poll(RESET_AFTER_MS, TimeUnit.MILLISECONDS);
                if (b == null)
                {
                    if (boot && state != State.BOOT_ROM)
                    {
                        System.out.println("No input for 2 s: reset to the boot ROM");
                        reset();
                    }
                }
                else if (b < 0)
                {
                    System.out.println("Connection closed");
                    return;
                }
                else
                    received(b);
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    private void reset()
    {
        state = boot ? State.BOOT_ROM : State.KERNEL;
        unlocked = false;
        frame.clear();
    }

    private void received(int b) throws IOException
    {
        switch (state)
        {
            case BOOT_ROM:
                if (b == 'A' || b == 0x0D)
                {
                    System.out.println("Boot ROM: autobaud " + Integer.toHexString(b));
                    send(b == 'A' ? 'A' : 0xAA);
                    return;
                }
                state = State.BOOT_STREAM;
                lowByte = -1;
                bootWords = 0;
                bootByte(b);
                return;
            case BOOT_STREAM:
                bootByte(b);
                return;
            default:
                if (frame.remoteIn(b))
                {
                    if (frame.wasFramed() && frame.isValid())
                        command(frame.getMessage());
                    else if (frame.wasFramed())
                        System.out.println("Frame with a CRC error dropped");
                    frame.clear();
                }
        }
    }

    /** Echoes a byte of the boot stream and follows the boot table: key, 8 reserved words, entry point, blocks. */
    private void bootByte(int b) throws IOException
    {
        send(b);
        if (lowByte < 0)
        {
            lowByte = b;
            return;
        }
        int word = lowByte | b << 8;
        lowByte = -1;
        bootWords++;
        if (bootWords == 1 && word != BOOT_KEY)
        {
            System.out.println("Boot ROM: bad key " + Integer.toHexString(word));
            state = State.BOOT_ROM;
        }
        else if (bootWords == BOOT_HEADER_WORDS)
            expectSize = true;
        else if (bootWords > BOOT_HEADER_WORDS && expectSize)
        {
            // A block size of 0 only switches to kernel mode: the loaded blocks are neither stored
            // nor run. The C28x boot ROM instead copies each block to its destination address and
            // then branches to the entry point.
            if (word == 0)
            {
                System.out.println("Boot ROM: boot table of " + bootWords + " words loaded, running the flash kernel");
                state = State.KERNEL;
                frame.clear();
            }
            expectSize = false;
            blockWordsLeft = word + 2;
        }
        else if (bootWords > BOOT_HEADER_WORDS && --blockWordsLeft == 0)
            expectSize = true;
    }

    private synchronized int read(long address)
    {
        return memory.getOrDefault(address, 0xFFFF);
    }

    private void command(CLMessage m) throws IOException
    {
        int[] a = m.getArgs();
        int cmd = m.getCmd();
        StringBuilder line = new StringBuilder(String.format("cmd 0x%02X", cmd));
        for (int arg : a) line.append(String.format(" %04x", arg));
        System.out.println(line);
        switch (cmd)
        {
            case 0xD0: reply(cmd); break;
            case 0xD6: reply(cmd, CHIP_ID, CHIP_REV); break;
            case 0xD7: reply(cmd, FLASH_API_VERSION); break;
            case 0xD4:
                unlocked = (password == null) ? allErased(a) : java.util.Arrays.equals(a, password);
                System.out.println(unlocked ? "  flash unlocked" : "  wrong keys");
                reply(cmd, unlocked ? 0 : 1);
                break;
            case 0xD1:
                if (unlocked && a.length == 1 && a[0] != 0)
                {
                    // Any nonzero sector mask clears the whole image here, whereas flash on the
                    // device is erased sector by sector, as the mask selects.
                    synchronized (this) { memory.clear(); }
                    dump();
                }
                reply(cmd, unlocked ? 0 : 1);
                break;
            case 0xD2: reply(cmd, a[0], program(a[0], a, 1)); break;
            case 0xD5: reply(cmd, a[0], a[1], program(address32(a), a, 2)); break;
            case 0x1D: reply(cmd, guid); break;
            case 0x01: reply(cmd, a[0], read(a[0])); break;
            case 0x31: reply(cmd, a[0], a[1], read(address32(a))); break;
            case 0x33: write(a[0], a[1]); reply(cmd, a); dataIn(a[0]); break;
            case 0x32: write(address32(a), a[2]); reply(cmd, a); dataIn(address32(a)); break;
            case 0x14: viewed.put((long) a[0], 1); dataIn(a[0]); break;
            case 0x34: viewed.put(address32(a), 2); dataIn(address32(a)); break;
            case 0x1A: scoped.add((long) a[0]); break;
            case 0x3A: scoped.add(address32(a)); break;
            case 0x18: System.out.println("  scope of " + scoped + ": " + a[0] + " points, " + a[1] + " after the trigger"); break;
            default: System.out.println("  not a target command");
        }
    }

    private static boolean allErased(int[] keys)
    {
        for (int k : keys) if (k != 0xFFFF) return false;
        return true;
    }

    private static long address32(int[] a)
    {
        return (long) a[0] << 16 | a[1];
    }

    /** Programs the words after the address arguments; status 1 when locked or a bit would have to be set. */
    private int program(long address, int[] a, int first) throws IOException
    {
        synchronized (this)
        {
            for (int i = first; i < a.length; i++)
                if (!unlocked || (read(address + i - first) & a[i]) != a[i])
                    return 1;
            for (int i = first; i < a.length; i++)
                memory.put(address + i - first, a[i]);
        }
        dump();
        return 0;
    }

    private void write(long address, int value) throws IOException
    {
        synchronized (this) { memory.put(address, value); }
        dump();
    }

    /** DATA_IN for a viewed address, in the address form it was added with. */
    private void dataIn(long address) throws IOException
    {
        Integer words = viewed.get(address);
        if (words == null) return;
        if (words == 1) reply(0x1C, (int) address, read(address));
        else reply(0x1C, (int) (address >> 16), (int) (address & 0xFFFF), read(address));
    }

    private void reply(int cmd, int... args) throws IOException
    {
        CLMessage r = new CLMessage(args.length, cmd);
        for (int i = 0; i < args.length; i++) r.setArg(i, args[i]);
        for (int b : new CLEncodedMessage(r).remoteOut()) out.write(b);
        out.flush();
    }

    private void send(int b) throws IOException
    {
        out.write(b);
        out.flush();
    }

    private void dump() throws IOException
    {
        if (dumpFile == null) return;
        try (PrintWriter w = new PrintWriter(dumpFile))
        {
            writeImage(w);
        }
    }

    /** One line per word held: address and word in hex. */
    synchronized void writeImage(PrintWriter w)
    {
        for (Map.Entry<Long, Integer> e : memory.entrySet())
            w.println(String.format("%06x %04x", e.getKey(), e.getValue()));
        w.flush();
    }
}
