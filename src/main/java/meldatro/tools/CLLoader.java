/*
 * Drives a flash download to a target over a serial port as a timer-driven state machine. loadData
 * fills an address-to-data map, open sets the timeouts and opens the port with this object as the
 * byte listener, and program encodes every line, takes a copy of it for sending and starts
 * pinging. serialPortInputParser then moves forward on each decoded reply in this order: echo,
 * chip ID, flash API version, unlock, erase, and finally a TransmitTask that sends unacknowledged
 * lines over and over until every address has been acknowledged. The reply handler and the
 * transmit task share the LoaderData object and synchronize on its monitor. WaitTask and PingTask
 * report timeouts through the same AppIO.
 */
package meldatro.tools;

import meldatro.link.CLEncodedMessage;
import meldatro.link.CLMessage;
import meldatro.link.ManagedSerialPort;
import meldatro.link.SerialPortClient;
import meldatro.link.SerialPortManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CLLoader implements SerialPortClient
{
    AppIO app;
    ManagedSerialPort serialPort;
    
    /**
     * Collects one incoming message from the bytes fed in by serialPortInputParser. It is cleared
     * after each complete message, so the next frame starts empty.
     */
    private CLEncodedMessage rlInMes      = new CLEncodedMessage();

    /**
     * Lines to program, keyed by the address as a decimal String, each holding an int[] of data
     * words. program parses each key with Long.parseLong, so the keys must be plain decimal
     * digits.
     */
    Map      rawMap;
    /**
     * Total line count captured in program; it is the denominator of the progress fraction.
     */
    int      lines;
    int[]    keys;
    
    /**
     * Erase mask with one bit per sector. Bit 0 is shown as sector A and bit 15 as P; higher bits
     * are still sent in the erase message but are never printed.
     */
    int      sectorMask;
    /**
     * Set in open from stepTimeout by integer division. For example, 3000 ms gives 30 pings at 100
     * ms and 600 ticks at 5 ms.
     */
    int      pingTimeout;
    int      txTimeout;
    /**
     * Milliseconds each WaitTask waits for a reply before it reports a timeout.
     */
    int      stepTimeout;
    
    Timer timer;
    TransmitTask txTask;
    PingTask pingTask;
    WaitTask waitTask;
    /**
     * Countdown, in transmit ticks, before a finished pass is sent again. It is reloaded from
     * RETRANS_DELAY after each pass.
     */
    int retransmitDelay;
    long     downloadStartTime;
    
    final boolean VERBOSE_MODE = false;
    
    // Remote command codes
    
    static final int REMOTE_ECHO_CMD          = 0xD0;
    static final int REMOTE_ERASE_FLASH_CMD   = 0xD1;
    static final int REMOTE_PROGR_FLASH_CMD   = 0xD2;
    static final int REMOTE_BRANCH_CMD        = 0xD3;
    static final int REMOTE_UNLOCK_FLASH_CMD  = 0xD4;
    static final int REMOTE_PROGR_FLASH32_CMD = 0xD5;
    static final int REMOTE_GET_CHIP_ID       = 0xD6;
    static final int REMOTE_GET_FLASH_API_VER = 0xD7;

    
    /**
     * Replies the target sends in place of an acknowledge. Both are only logged; the line stays in
     * linesMap, so the next resend pass retries it.
     */
    static final int REMOTE_CRC_ERROR      = 0xFD;
    static final int REMOTE_OVERFLOW_ERROR = 0xFC;
    
    /**
     * These values are milliseconds, except RETRANS_DELAY, which counts TransmitTask ticks. Its
     * default of 10 is twice the default download rate.
     */
    int PING_DELAY_MS    = 100;
    int RS232_TX_PAUSE   = 1;
    int DOWNLOAD_RATE_MS = 5;
    int RETRANS_DELAY    = 10;
    
    /**
     * When set, each resend pass writes every pending address to the debug output, with its raw
     * data words and its encoded bytes.
     */
    static boolean RESEND_VERBOSE = true;

    /**
     * State shared between the serial reader thread and the timer thread. Its monitor guards the
     * line maps, the pass iterator and the loader state.
     */
    private LoaderData loaderData = new LoaderData ();
    
    /**
     * Call this before open, since open derives txTimeout from DOWNLOAD_RATE_MS at that moment.
     * The resend pause becomes two download ticks; for example, a 5 ms rate gives a 10-tick pause,
     * about 50 ms.
     */
    public  void configureTiming (int downloadRateMs, int rs232TxDelay)
    {
        DOWNLOAD_RATE_MS = downloadRateMs;
    	RETRANS_DELAY    = 2 * DOWNLOAD_RATE_MS;
        
        RS232_TX_PAUSE   = rs232TxDelay;
    }
// __________________________________________________________________________________________________
//  * open
//  *   Open COM port on the specified baud-rate.
//  *   
// __________________________________________________________________________________________________
    
    public boolean open (String portName, int baudRate, int stepTimeout)
    {
        // A stepTimeout below PING_DELAY_MS gives zero pings, so the PingTask reports no response
        // on its very first run.
        pingTimeout = stepTimeout/PING_DELAY_MS;
        txTimeout   = stepTimeout/DOWNLOAD_RATE_MS;
        this.stepTimeout = stepTimeout;
        
        serialPort =  SerialPortManager.getPort(portName);
        if (serialPort == null) return false;
        try
        {
            // Passing this object as the client routes every received byte to
            // serialPortInputParser.
            serialPort.open (baudRate, 8, 1, 0, this);
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            ApplicationOutput.println ("Could not open port because "+e.getMessage ());
            return false;
        }
        
        return true;
    }

// __________________________________________________________________________________________________
//  * close
//  *   Close serial port. 
//  *   
// __________________________________________________________________________________________________    
    public void close()
    {
        // The timers are stopped before the port closes, so no task writes to a closing port.
        // serialPort is set to null only if close succeeds.
        closeButNotSerial ();
        if (serialPort != null)
        {
            try
            {
                serialPort.close ();
                serialPort = null;
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }
    }
    
    public void closeButNotSerial()
    {
        app.debugWriteLn ("Closing CLLoader");
        // Timer.cancel discards every scheduled ping, wait and transmit task. program creates a
        // fresh Timer on its next call.
        if (timer != null) timer.cancel ();
    }

// __________________________________________________________________________________________________
//  * loadData
//  *   Load data from a HashMap containing arrays of int:s keyed by their address.
//  *   
// __________________________________________________________________________________________________    
    public int loadData (Map rawMap)
    {
        // The map is kept as given and is read later by program and by the resend dump. The return
        // value is its line count.
        this.rawMap = rawMap;
        return rawMap.size ();
    }
    
// __________________________________________________________________________________________________
//  * loadData
//  *   Load Intel Hex data into a HashMap containing arrays of int:s keyed by their address.
//  *   
// __________________________________________________________________________________________________    
    
    public int loadData (URL urlIn)
    {
        // A null map from the reader means the hex could not be read. In that case 0 is returned
        // and rawMap stays null, and program needs a non-null rawMap.
        rawMap = (new IntelHexReader ()).getLinesMap (urlIn);
        if (rawMap == null)
        {
            ApplicationOutput.println ("Could not read Intel Hex!");
            return 0;
        }
        return rawMap.size ();
    }
    
    public int loadData (String fileName)
    {
        // Same as the URL variant, but reads from a file name.
        rawMap = (new IntelHexReader ()).getLinesMap (fileName);
        if (rawMap == null)
        {
            ApplicationOutput.println ("Could not read Intel Hex!");
            return 0;
        }
        return rawMap.size ();
    }

// __________________________________________________________________________________________________
//  * program
//  *   Load data into the chip flash.
//  *   
// __________________________________________________________________________________________________    
    public boolean program (Map optionsMap, AppIO app)
    {
        // Needs open and loadData first, because it reads rawMap, pingTimeout, stepTimeout and
        // serialPort. It returns true as soon as pinging starts; the real outcome arrives later
        // through app.signal.
        Map  lineIds;
        int  i, sum, sumEnc;
        int  dec = 0;
        
        int[] keys = null;
        int    sectorMask;
        
        if (optionsMap != null)
        {
            // keys is an int[] sent as the unlock arguments, and sectormask is an Integer. When
            // either is missing, the code falls back to no keys and a mask of 0xffff, which covers
            // all sixteen sectors.
            keys = (int[]) optionsMap.get ("keys");
        }
        
        if (keys == null) keys = new int [0];
        
        final Integer secMaskInteger = (optionsMap != null) ? (Integer) optionsMap.get ("sectormask") : null;
        
        sectorMask = (secMaskInteger != null)?secMaskInteger.intValue ():0xffff;
        
        app.debugWriteLn ("Sectors mask: "+sectorMask);
        app.debugWriteLn ("Number of keys: "+ keys.length);
        
        // Stored in fields because the reply handler and the timer tasks read the fields, not
        // these locals.
        this.app = app;
        this.keys = keys;
        this.sectorMask = sectorMask;
        
        sum = sumEnc = 0;
        // linesMap holds the encoded lines still waiting for an acknowledge, and each successful
        // ack removes its entry.
        loaderData.linesMap = new HashMap ();
        lineIds = new HashMap ();
        
        lines = rawMap.size ();
        
        i = 1;
        
        for (Iterator it = rawMap.keySet().iterator(); it.hasNext(); )
        {
            String sAddress = (String) it.next ();
            lineIds.put (sAddress, Integer.toString (i));
            i++;
            
            int dataArray[] = (int[]) rawMap.get (sAddress);
            
            sum += dataArray.length;

            dec     = 0;
            // Addresses above 16 bits use the 32-bit command, with the address split into two
            // 16-bit arguments. For example, 0x12345 becomes 0x1 and 0x2345, followed by the data
            // words; lower addresses send a single address argument.
            long address = Long.parseLong (sAddress);
            CLMessage progrMes;
            if (address > 0xFFFF)
            {
                progrMes = new CLMessage (dataArray.length + 2, REMOTE_PROGR_FLASH32_CMD);
                progrMes.setArg (dec++, (int) (address >> 16));
                progrMes.setArg (dec++, (int) (address & 0xFFFF));
                for (int j=0; j<dataArray.length; j++) progrMes.setArg (dec++, dataArray[j]);
            }
            else
            {
                progrMes = new CLMessage (dataArray.length + 1, REMOTE_PROGR_FLASH_CMD);
                progrMes.setArg (dec++, (int) address);
                for (int j=0; j<dataArray.length; j++) progrMes.setArg (dec++, dataArray[j]);
            }

            int encodedArray[];
            
            // Encode the programming message
            
            CLEncodedMessage outEncodedMessage = new CLEncodedMessage (progrMes);
            // Each line is encoded once here, so every resend reuses the same bytes.
            encodedArray = outEncodedMessage.remoteOut ();

            sumEnc += encodedArray.length;
            
            loaderData.linesMap.put (sAddress, encodedArray);
        }

        synchronized (loaderData)
        {
            // The transmit pass walks a copy of linesMap. Acks that remove entries from linesMap
            // during a pass therefore do not disturb the iterator.
            loaderData.txLinesMap         = new HashMap (loaderData.linesMap);
            loaderData.txLinesMapIterator = loaderData.txLinesMap.keySet ().iterator ();
            retransmitDelay = RETRANS_DELAY;
        
            timer = new Timer ();
            
            pingTask = new PingTask ();
            pingTask.configure (pingTimeout);
            
            // Send ECHO messages to the target every PING_DELAY_MS until
            // it answers or the attempts run out
            
            timer.schedule (pingTask, PING_DELAY_MS, PING_DELAY_MS);
            
            loaderData.loaderState = LoaderData.PINGING;
            // Wakes any thread waiting on loaderData now that the state and the maps are ready.
            loaderData.notifyAll ();
        }
        return true;
    }
    
    /**
     * Waits up to millis on this object's own monitor, not on loaderData. An interrupt just ends
     * the pause early.
     */
    private synchronized void pause (long millis)
    {
        try
        {
            wait (millis);
        }
        catch (InterruptedException e)
        {
        }
    }
    
// __________________________________________________________________________________________________
//  * sendUnlockMessage 
//  *  Send an unlock message
//  *   
// __________________________________________________________________________________________________    
    private void sendUnlockMessage ()
    {
        // Sends one argument per key, in order. With no keys, the unlock command goes out with no
        // arguments.
        CLMessage outMessage = new CLMessage (keys.length, REMOTE_UNLOCK_FLASH_CMD);
        for (int i = 0; i < keys.length; i++)
        {
            app.debugWriteLn ("Key " + i + ":" + keys[i]);
            outMessage.setArg (i, keys[i]);
        }

        CLEncodedMessage rlOutMes = new CLEncodedMessage (outMessage);
        int rlOutMesArray[] = rlOutMes.remoteOut ();
        String toDebug = "Encoded Unlock: ";
        for (int i = 0; i < rlOutMesArray.length; i++) toDebug = toDebug.concat (Integer.toHexString (rlOutMesArray[i]) + ";");
        app.debugWriteLn (toDebug);
        // Send unlock message

        try
        {
            // Writes the bytes one at a time, with RS232_TX_PAUSE ms between them whenever that
            // value is positive.
            for (int i=0;i<rlOutMesArray.length; i++)
            {
                if (RS232_TX_PAUSE > 0)
                {
                    pause (RS232_TX_PAUSE);
                }
                serialPort.write (rlOutMesArray[i]);
            }
        }
        catch (IOException e)
        {
            ApplicationOutput.println ("OutputStream write error: " + e);
        }
    }
    
/**
 * Sends the erase command with the sector mask as its only argument. The reply is handled under
 * REMOTE_ERASE_FLASH_CMD.
 */
private void sendEraseMessage (final int sectorMask)
    {
        CLMessage outMessage = new CLMessage (1, REMOTE_ERASE_FLASH_CMD);
        outMessage.setArg (0, sectorMask);

        CLEncodedMessage rlOutMes = new CLEncodedMessage (outMessage);
        int rlOutMesArray[] = rlOutMes.remoteOut ();
        String toDebug = "Encoded Erase: ";
        for (int i = 0; i < rlOutMesArray.length; i++) toDebug = toDebug.concat (Integer.toHexString (rlOutMesArray[i]) + ";");
        app.debugWriteLn (toDebug);
        // Send erase message

        try
        {
            for (int i=0;i<rlOutMesArray.length; i++)
            {
                if (RS232_TX_PAUSE > 0)
                {
                    pause (RS232_TX_PAUSE);
                }
                serialPort.write (rlOutMesArray[i]);
            }
        }
        catch (IOException e)
        {
            ApplicationOutput.println ("OutputStream write error: " + e);
        }
    }
    /**
     * Used for the ECHO, GET_CHIP_ID and GET_FLASH_API_VER requests, each a bare command with no
     * arguments, written byte by byte like the other senders.
     */
    private void sendNoArgsMessage (final int cmd)
    {
        CLMessage outMessage = new CLMessage (0, cmd);
        
        CLEncodedMessage rlOutMes     = new CLEncodedMessage (outMessage);
        int rlOutMesArray[] = rlOutMes.remoteOut ();
        try
        {
        for (int i=0;i<rlOutMesArray.length; i++)
        {
            if (RS232_TX_PAUSE > 0)
            {
                pause (RS232_TX_PAUSE);
            }
            serialPort.write (rlOutMesArray[i]);
        }
        }
        catch (IOException e)
        {
            ApplicationOutput.println ("OutputStream write error: " + e);
        }
    }

    /**
     * ******************************************************************************** 
     * @param data
     */
    
    @Override
    public boolean serialPortInputParser(int data) // gets called for EACH data received
    {
        int inByte;
        
        synchronized (loaderData)
        {
            // Keeps only the low eight bits of the received value.
            inByte = (byte) data & 0xFF;
            // remoteIn returns true once a whole message has been collected; only then is the
            // message inspected and the decoder cleared.
            if (rlInMes.remoteIn (inByte))
            {
                // Incomplete or corrupt frames are dropped without a reply. The pending WaitTask
                // or the next resend pass covers the loss.
                if (rlInMes.wasFramed () && rlInMes.isValid ())
                {
                    CLMessage recMes  = rlInMes.getMessage ();
                    // While pinging, any reply other than an echo is ignored.
                    if (loaderData.loaderState == LoaderData.PINGING)
                    {
                        if ((recMes.getCmd ()) == REMOTE_ECHO_CMD)
                        {
                            // Got a response from the target so we should identify it.
                            
                            loaderData.loaderState = LoaderData.PROGRAMMING;
                            app.statusWrite ("Identifying target... ");

                            // Stop the timer
                            pingTask.stopRequest = true;
                            
                            // Wait for the timer
                            while (pingTask.stopRequest) ;
                            // stopRequest is volatile, and PingTask.run does not take loaderData.
                            // The ping task can therefore run, cancel itself and clear the flag
                            // while this thread spins holding the lock.
                            pingTask = null;

                            // Each request arms a WaitTask that fires after stepTimeout, and the
                            // matching reply cancels it.
                            waitTask = new WaitTask ();
                            waitTask.configure ();
                            timer.schedule (waitTask, stepTimeout, 1000);
                            sendNoArgsMessage (REMOTE_GET_CHIP_ID);
                            
                        }
                    }
                    else if (loaderData.loaderState == LoaderData.PROGRAMMING)
                    {
                        try
                        {
                            switch (recMes.getCmd ())
                            {
                                // Error replies are only logged. The line stays pending and is
                                // retried in the next resend pass.
                                case REMOTE_CRC_ERROR:

                                    app.debugWriteLn ("Target Reports CRC Error");
                                    break;

                                case REMOTE_OVERFLOW_ERROR:

                                    app.debugWriteLn ("Target Reports Overflow");
                                    break;

                                case REMOTE_UNLOCK_FLASH_CMD:
                                    if (waitTask != null) waitTask.cancel ();
                                    // For unlock and erase replies, argument 0 equal to zero means
                                    // success. Any other value reports the failure and signals the
                                    // matching error.
                                    if (recMes.getArg (0) == 0)
                                    {

                                        // Flash is unlocked, Erase the flash
                                        
                                        app.statusWrite ("OK.\nClearing/erasing flash (sectors ");
                                        int mask = sectorMask;
                                        // Maps mask bits 0 to 15 onto the letters A to P; for
                                        // example, 0x0005 prints AC.
                                        for (int i1 = 0; i1 < 16; i1++)
                                        {
                                            if ((mask & 0x01) != 0)
                                            {
                                                app.statusWrite (Character.toString ((char) ('A'+i1)));
                                            }
                                            mask >>= 1;
                                        }
                                        app.statusWrite (")... ");
                                            
                                        waitTask = new WaitTask ();
                                        waitTask.configure ();
                                        timer.schedule (waitTask, stepTimeout, 1000);
                                        sendEraseMessage (sectorMask);
                                    }
                                    else
                                    {
                                        app.statusWrite ("operation failed!\n");
                                        app.signal ("DOWNLD_LOCKED_ERROR");
                                    }

                                    break;

                                case REMOTE_ERASE_FLASH_CMD:
                                    if (waitTask != null) waitTask.cancel ();
                                    if (recMes.getArg (0) == 0)
                                    {

                                        // Flash is erased/cleared, start to program it

                                        app.statusWrite ("OK.\n");
                                        app.statusWrite ("Programming flash... ");

                                        // Starts the transmit task at once, sending one line per
                                        // DOWNLOAD_RATE_MS tick. txdLines restarts at zero for
                                        // this download.
                                        loaderData.txdLines = 0;
                                        txTask = new TransmitTask ();
                                        timer.schedule (txTask, 0, DOWNLOAD_RATE_MS);
                                        downloadStartTime = System.currentTimeMillis ();
                                    }
                                    else
                                    {
                                        app.statusWrite ("operation failed!\n");
                                        app.signal ("DOWNLD_ERASE_ERROR");
                                    }
                                    break;

                                case REMOTE_PROGR_FLASH_CMD:
                                case REMOTE_PROGR_FLASH32_CMD:
                                    long   address = 0;
                                    int    status  = 0;
                                    
                                    // Program acks that arrive while no transmit task exists are
                                    // ignored.
                                    if (txTask == null) break; // we are not in download mode now
                                    
                                    address = recMes.getArg (0);
                                    if (rlInMes.getCmd () == REMOTE_PROGR_FLASH32_CMD)
                                    {
                                        // Rebuilds the 32-bit address from its two 16-bit halves
                                        // so it matches the decimal key. For example, 0x1 and
                                        // 0x2345 give 74565.
                                        address = (address << 16) + recMes.getArg (1);
                                        status = recMes.getArg (2);
                                    }
                                    else
                                    {
                                        status = recMes.getArg (1);
                                    }
                                    if (status == 0)
                                    {
                                        // A repeated ack finds no entry and is only logged, but
                                        // the progress is still updated.
                                        if (!loaderData.linesMap.containsKey (Long.toString(address)))
                                        {
                                            app.debugWriteLn ("No such address: " + Long.toHexString (address));
                                        }
                                        else
                                        {
                                            loaderData.linesMap.remove (Long.toString (address));
                                        }
                                        // Progress is the acknowledged fraction of lines; for
                                        // example, 25 of 100 lines left gives 0.75.
                                        app.updateProcess (1.0-(double) loaderData.linesMap.size ()/lines);

                                        if (loaderData.linesMap.size () == 0)
                                        {
                                            // The transmit task cancels itself on its next tick
                                            // once it sees this flag.
                                            txTask.stopRequest = true;
                                            app.statusWrite ("Download completed.\n");
                                            app.statusWrite ("You may now close this window and reset the target.\n");
                                            app.signal ("DOWNLD_OK");
                                        }
                                    }
                                    else
                                    {
                                        // A non-zero status ends the download. In DONE state,
                                        // later replies fall outside both state branches and are
                                        // ignored.
                                        loaderData.loaderState = LoaderData.DONE;
                                        app.statusWrite ("Program error @"+Long.toHexString (address)+"!\n");
                                        app.signal ("DOWNLD_PROGRAM_ERROR");

                                        // Stop the timer
                                        txTask.stopRequest = true;

                                        // Wait for the timer, releasing the lock so that it can run
                                        while (txTask.stopRequest)
                                        {
                                            try
                                            {
                                                // loaderData.wait releases the lock, so
                                                // TransmitTask.run can enter, cancel itself, clear
                                                // the flag and call notifyAll, which ends this loop.
                                                loaderData.wait ();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                break;
                                            }
                                        }
                                        txTask = null;
                                    }

                                    break;
                                                    
                                            case REMOTE_GET_CHIP_ID:
                                            if (waitTask != null) waitTask.cancel ();
                                            // The chip ID and revision are only displayed; the
                                            // next step asks for the flash API version.
                                            int chipId = recMes.getArg (0);
                                            int chipRevision = recMes.getArg (1);
                                            
                                            app.statusWrite ("\n-Chip ID: 0x" + Integer.toHexString (chipId));
                                            app.statusWrite ("\n-Chip Rev: 0x" + Integer.toHexString (chipRevision));
                                            
                                            waitTask = new WaitTask ();
                                            waitTask.configure ();
                                            timer.schedule (waitTask, stepTimeout, 1000);
                                            sendNoArgsMessage (REMOTE_GET_FLASH_API_VER);
                                            break;
                                            
                                            case REMOTE_GET_FLASH_API_VER:
                                            if (waitTask != null) waitTask.cancel ();
                                            // The API version is only displayed, after which
                                            // unlocking starts with the configured keys.
                                            int apiVersion = recMes.getArg (0);
                                            app.statusWrite ("\n-Flash API version: " + Integer.toHexString (apiVersion));
                                                app.statusWrite ("\nUnlocking flash... ");
                                            waitTask = new WaitTask ();
                                            waitTask.configure ();
                                            timer.schedule (waitTask, stepTimeout, 1000);
                                            sendUnlockMessage ();
                                            break;
                                            
                                default:

                                    app.debugWriteLn ("Received: " + Integer.toHexString (rlInMes.getCmd ()));
                                    break;

                            } // end of case
                        }
                        catch (CLMessage.ArgIndexOutOfBoundsException e)
                        {
                            // Reached when a reply carries fewer arguments than its case reads.
                            e.printStackTrace ();
                            app.statusWrite ("Communication Error.");
                            app.signal ("COMMUNICATION_ERROR");
                        }
                    }

                }
                // Cleared even for invalid frames, so the decoder starts fresh on the next byte.
                rlInMes.clear ();
            }
            // Runs after every byte, so any thread waiting on loaderData wakes up.
            loaderData.notifyAll ();
        }
        return true;
    }
    
// __________________________________________________________________________________________________
//********** transmit message handling, one message every DOWNLOAD_RATE_MS
// __________________________________________________________________________________________________

    class TransmitTask  extends TimerTask
    {
        /**
         * The reply handler sets stopRequest while holding loaderData, and the next tick acts on
         * it by cancelling the task. attempts limits resend passes; its default of -1 is never
         * decremented, so passes go on until the task is stopped.
         */
        boolean delayOver   = false;
        boolean stopRequest = false;
        int attempts = -1;
        
        public void configure (int attempts)
        {
            this.attempts = attempts;
        }
        
        /**
         * Each tick either sends the next encoded line of the current pass in a single write or,
         * once the pass is over, counts down retransmitDelay before starting a new pass over the
         * lines still unacknowledged.
         */
        public void run ()
        {
            synchronized (loaderData)
            {
                if (stopRequest)
                {
                    cancel ();
                    stopRequest = false;
                }
                else
                {
                    delayOver = true;
                    if (loaderData.txLinesMapIterator.hasNext ())
                    {
                        int[] toSend = (int[]) loaderData.txLinesMap.get (loaderData.txLinesMapIterator.next ());

                        try
                        {
                            byte[] bytesToSend = new byte [toSend.length];
                            
                            for (int i = 0; i < toSend.length; i++)
                            {
                                bytesToSend [i] = (byte) toSend [i];
                            }
                            
                            serialPort.write (bytesToSend);
                        }
                        catch (IOException e)
                        {
                            ApplicationOutput.println ("OutputStream write error: " + e);
                        }
                        loaderData.txdLines++;
                    }
                    else
                    {
                        // With the defaults, about 50 ms of idle ticks pass before a resend, which
                        // gives outstanding acks time to arrive.
                        if (retransmitDelay > 0)
                        {
                            retransmitDelay--;
                        }
                        else
                        {
                            if (attempts > 0) attempts--;
                            // Reached only when configure set a positive count and that many
                            // passes have run. The pass is still rebuilt below, but the cancelled
                            // task never runs again.
                            if (attempts == 0)
                            {
                                cancel ();
                                txTask = null;
                                app.statusWrite ("operation timeout out!");
                                app.signal ("DOWNLD_TIMEOUT_ERROR");
                            }
                            retransmitDelay = RETRANS_DELAY;

                            // Takes a new copy of the lines still in linesMap. Once every line is
                            // acknowledged the copy is empty, and the ticks only count down.
                            loaderData.txLinesMap = new HashMap (loaderData.linesMap);
                            loaderData.txLinesMapIterator = loaderData.txLinesMap.keySet ().iterator ();//reset the iterator to the beginning
                               
                            if (loaderData.txLinesMapIterator.hasNext ())//check again because of resetting the iterator
                            {
                                app.debugWriteLn ("Resending some..."+"("+loaderData.txLinesMap.size ()+")");
                                if (RESEND_VERBOSE)
                                {
                                    for (Iterator it = loaderData.txLinesMap.keySet().iterator(); it.hasNext(); )
                                    {
                                        
                                        String sAddress = (String) it.next();
                                        long address = Long.parseLong (sAddress);
                                        // rawMap uses the same keys as linesMap, so the raw words
                                        // can be printed next to the encoded bytes.
                                        int dataArray[] = (int[]) rawMap.get (sAddress);
                                        String dbgString = "- Address: "+Long.toHexString (address)+" ";
                                        for (int i = 0; i < dataArray.length; i++) dbgString = dbgString.concat (Integer.toHexString (dataArray[i])+",");
                                        dbgString = dbgString.concat ("\n");
                                        
                                        int dataArrayEncoded[] = (int[]) loaderData.txLinesMap.get (sAddress);
                                        for (int i1 = 0; i1 < dataArrayEncoded.length; i1++) dbgString = dbgString.concat (Integer.toHexString (dataArrayEncoded[i1])+"-");
                                        
                                        app.debugWriteLn (dbgString);
                                    }
                                }
                            }
                        }
                       }
                }
                loaderData.notifyAll ();
            }
        }
    }

// __________________________________________________________________________________________________
//********** Timer task for waiting for acknowledges and signalling a timeout if none arrives
// __________________________________________________________________________________________________

    class WaitTask extends TimerTask
    {
        /**
         * armed only decides whether the status message is printed; the timeout signal is sent
         * either way.
         */
        boolean armed;
        
        public void configure ()
        {
            armed = true;
        }
        
        public void run ()
        {
            // The task cancels itself on its first run, so the 1000 ms period never repeats it. A
            // reply that cancels it first prevents the timeout entirely.
            cancel ();
            waitTask = null;
            if (armed) app.statusWrite ("operation timeout out!");
            app.signal ("DOWNLD_TIMEOUT_ERROR");
        }
    }
    
// __________________________________________________________________________________________________
//********** Timer task for ping the target until success or timeout
// __________________________________________________________________________________________________

    
    class PingTask  extends TimerTask
    {
        /**
         * stopRequest is volatile because the reply handler spins on it from the serial thread
         * until run clears it.
         */
        boolean delayOver   = false;
        volatile boolean stopRequest = false;
        int attempts = -1;
        
        public void configure (int attempts)
        {
            this.attempts = attempts;
        }
        
        /**
         * Each run sends one echo until attempts reaches zero, and then reports that the target
         * did not respond. A negative count pings without limit.
         */
        public void run ()
        {
            if (stopRequest)
            {
                cancel ();
                stopRequest = false;
            }
            else if (attempts == 0)
            {
                cancel ();
                pingTask = null;
                app.statusWrite ("no response from target!");
                app.signal ("DOWNLD_PING_ERROR");
            }
            else
            {
                delayOver = true;
                sendNoArgsMessage (REMOTE_ECHO_CMD);
                if (attempts > 0) attempts--;
            }
        }
    }

// __________________________________________________________________________________________________
//********** internal data class
// __________________________________________________________________________________________________

    
    
    private class LoaderData
    {
            /**
             * txLinesMapIterator walks txLinesMap, the copy used for the current pass. linesMap
             * holds the lines not yet acknowledged, and txdLines counts the lines written since
             * the erase finished.
             */
            Iterator       txLinesMapIterator;
            Map            txLinesMap;
            Map            linesMap;
            int      txdLines;

            /**
             * The state moves from RESET to PINGING in program, to PROGRAMMING on the first echo
             * reply, and to DONE only after a program error.
             */
            static final int RESET       = 0;
            static final int PINGING     = 1;
            static final int PROGRAMMING = 2;
            static final int DONE        = 3;
            
            int      loaderState    = RESET;
    }
}
