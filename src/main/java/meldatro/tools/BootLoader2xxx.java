/*
 * Drives a serial boot download through one shared LoaderData object, whose state field every
 * thread reads and writes under its monitor. A caller opens the port, loads the boot array, then
 * calls program, which resets the target through DTR and RTS and starts ProgramThread. That thread
 * runs PingTask until the serial callback serialPortInputParser sees the expected answer byte. It
 * then runs TransmitTask, which writes the array in bursts while the callback compares each echoed
 * byte with the array. ProgramThread reports the end state through AppIO signals, and close or
 * closeButNotSerial force the state to RESET and stop the tasks.
 */
package meldatro.tools;

import meldatro.link.ManagedSerialPort;
import meldatro.link.SerialPortClient;
import meldatro.link.SerialPortManager;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Base class for serial bootstrap loaders of 24xx, 240x and 28xx targets.
 * <p>
 * The loader pings the target until it answers with the expected byte, then
 * transmits the boot array in bursts and checks the echo of every byte.
 * </p>
 */

abstract class BootLoader2xxx implements Downloader, SerialPortClient
{
    /**
     * Subclasses return the array to send, one byte value per element, or null when the Intel Hex
     * cannot be read; loadData turns null into a zero length.
     */
    abstract int[] getBootArray(URL url);
    abstract int[] getBootArray(String filename);

    /**
     * Set by program and used by the worker threads and the input callback for status, progress
     * and result signals.
     */
    AppIO app;
    ManagedSerialPort serialPort;
    /**
     * Numbers of ping attempts and of transmit pauses allowed, derived in open from one timeout in
     * milliseconds.
     */
    int pingTimeout;
    int txTimeout;
    
    /**
     * Created anew by each run of ProgramThread and kept in fields so closeButNotSerial can stop
     * and join the tasks of an earlier download.
     */
    TransmitTask txTask;
    PingTask pingTask;    
    ProgramThread pt;

    final boolean VERBOSE_MODE = false;

    /**
     * Defaults only: the constructor replaces the ping delay and configureTiming replaces the
     * pause and burst size, and both must happen before open divides by them.
     */
    int PING_DELAY_MS = 1000;
    int DOWNLOAD_PAUSE_MS = 100;
    int DOWNLOAD_BURST = 10; 
    
    private LoaderData loaderData = new LoaderData();
    
    /**
     * Byte sent on each ping, and the byte the target must answer with before transmission starts.
     */
    byte pingTxByte;
    byte pingRxByte;
    
    public BootLoader2xxx(byte pingTxByte, byte pingRxByte, int pingDelay)
    {
        this.pingTxByte = pingTxByte;
        this.pingRxByte = pingRxByte;
        this.PING_DELAY_MS = pingDelay;
    }
    
    /**
     * Must be called before open, since open derives the transmit pause count from
     * DOWNLOAD_PAUSE_MS.
     */
    public void configureTiming(int transmitPause_ms, int transmitBurst)
    {
        DOWNLOAD_PAUSE_MS = transmitPause_ms;
        DOWNLOAD_BURST = transmitBurst;
    }

    public boolean open(String comPort, int baudRate, int transmitTimeout_ms)
    {
        // Integer division turns the timeout into counts: with 5000 ms, a 1000 ms ping delay gives
        // 5 pings and a 10 ms pause gives 500 waits. A timeout under one delay gives 0, which
        // makes PingTask give up at its first wake without sending a ping.
        this.pingTimeout = transmitTimeout_ms / PING_DELAY_MS;
        this.txTimeout = transmitTimeout_ms / DOWNLOAD_PAUSE_MS;

        // SerialPortManager returns null for an identifier that is not a present serial port, so a
        // missing port fails here without an exception.
        serialPort = SerialPortManager.getPort(comPort);
        if(serialPort == null)
            return false;
        try
        {
            // Passing this registers the loader as the client whose serialPortInputParser receives
            // incoming bytes.
            serialPort.open(baudRate, 8, 1, 0, this);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            ApplicationOutput.println("Could not open port because " + ioe.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Closes serial interface
     * 
     */
    public void close()
    {
        // Worker threads are stopped and joined first, so none of them writes to the port after it
        // is closed.
        closeButNotSerial();

        if(serialPort != null)
        {
            try
            {
                serialPort.close();
                // Cleared only on a successful close, so a second close does nothing, while a
                // failed close keeps the reference.
                serialPort = null;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Stops the threads in the down-loader object without closing the serial port.
     */
    public void closeButNotSerial()
    {
        ApplicationOutput.println("Closing 28xx Bootloader");

        // Make any state machines in download halt. 
        synchronized(loaderData)
        {
            // RESET is not a state ProgramThread waits on, so its wait loops end and it returns
            // without signalling, and PingTask leaves its loop on its next wake.
            loaderData.loaderState = LoaderData.RESET;
            loaderData.notifyAll();
        }

        // Make sure the tasks in any download executed before are terminated.
        try
        {
            // join blocks until each task's loop sees stopRequest, which can take up to one ping
            // delay or one transmit pause.
            if(pingTask != null)
            {
                pingTask.stopRequest = true;
                pingTask.join();
            }
            if(txTask != null)
            {
                txTask.stopRequest = true;
                txTask.join();
            }

        }
        catch(InterruptedException ie)
        {
            ie.printStackTrace();
        }

    }
    
    public int loadData(URL url)
    {
        ApplicationOutput.println("Bootloader URL: " + url);

        int[] bootArray = this.getBootArray(url);
        if(bootArray == null)
        {
            ApplicationOutput.println("Could not read loader Intel Hex!");
            return 0;
        }
        // The array is kept for the next program call, and the returned length is its number of
        // bytes to send.
        loaderData.dataArray = bootArray;
        return bootArray.length;
    }
    
    public int loadData(String filename)
    {
        ApplicationOutput.println("Bootloader File: " + filename);

        int[] bootArray = this.getBootArray(filename);
        if(bootArray == null)
        {
            ApplicationOutput.println("Could not read loader Intel Hex!");
            return 0;
        }
        loaderData.dataArray = bootArray;
        return bootArray.length;
    }
    
    /**
     * Resets the target by toggling DTR and RTS, then starts the thread that
     * pings the target and transmits the boot array.
     */
    public boolean program(Map progOptions, AppIO app)
    {
        this.app = app;
        // Resetting both indexes and the state lets program be called again on the same object and
        // restart the array from its first byte.
        loaderData.txIndex = 0;
        loaderData.rxIndex = 0;
        loaderData.loaderState = LoaderData.RESET;
        
        try
        {
            // wait requires holding this object's monitor; each call here serves as a 400 ms pause
            // between line changes, about 1.2 s in all.
            synchronized(this)
            {
                serialPort.setDTR(false);
                wait(400);
                serialPort.setRTS(false);
                wait(400);
                serialPort.setDTR(true);
                wait(400);
            }
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            return false;
        }
        catch(InterruptedException ie)
        {
            ie.printStackTrace();
            return false;
        }

        // Returns at once; the outcome reaches the caller only through AppIO signals from
        // ProgramThread.
        pt = new ProgramThread();
        pt.start();
        
        return(true);
    }


    /**
     * Called with each received byte. Every state check and change happens under the loaderData
     * monitor shared with the worker threads, and each notifyAll wakes ProgramThread from its 100
     * ms wait early.
     */
    public boolean serialPortInputParser(int input)
    {
        // Only the low 8 bits are compared, and the array value is cast the same way, so an array
        // value 0xAA matches a received 0xAA even though both read as -86 as bytes.
        byte rx = (byte)input;
        
        synchronized(loaderData)
        {
            if(loaderData.loaderState == LoaderData.PINGING)
            {
                if(rx == pingRxByte)
                {
                    loaderData.loaderState = LoaderData.PINGING_DONE;
                    loaderData.notifyAll();
                }
            }
            else if((loaderData.loaderState == LoaderData.TRANSMITTING) && (loaderData.rxIndex < loaderData.dataArray.length))
            {
                // Echo bytes are matched in order against rxIndex; bytes that arrive after the
                // whole array has been echoed, or in any other state, are ignored.
                if(rx != (byte)loaderData.dataArray[loaderData.rxIndex])
                {
                    loaderData.loaderState = LoaderData.TRANSMITTING_ERROR;
                    loaderData.notifyAll();
                }
                else
                {
                    loaderData.rxIndex++;
                    // Progress is the echoed fraction; for example, 25 of 100 bytes gives 0.25.
                    app.updateProcess((double)loaderData.rxIndex/(double)loaderData.dataArray.length);

                    // The last correct echo, not the last write, ends the transmit phase
                    // successfully.
                    if(loaderData.dataArray.length == loaderData.rxIndex)
                    {
                        loaderData.loaderState = LoaderData.TRANSMITTING_DONE;
                        loaderData.notifyAll();
                    }
                }
            }
        }
        return true;
    }
    /**
     * Sends the array in bursts and, once everything is written, counts pauses until the echoes
     * are complete or the pause count runs out.
     */
    class TransmitTask extends Thread
    {
        boolean stopRequest = false;
        boolean endOfArray = false;
        /**
         * -1 means no limit, since the countdown only decrements positive values and fires at
         * exactly 0.
         */
        int attempts = -1;
        
        public void configure(int timeout_ms)
        {
            attempts = timeout_ms;
        }
        
        public void run()
        {
            // The monitor is held for the whole loop but released during each wait, which is when
            // serialPortInputParser can process echoes. This task also cannot start its loop until
            // ProgramThread enters its own wait.
            synchronized(loaderData)
            {
                while(!stopRequest)
                {
                    if(endOfArray == false)
                    {
                        try
                        {
                            // Each burst holds at most DOWNLOAD_BURST bytes: 120 bytes with a
                            // burst of 50 go out as 50, 50 and 20, with one pause after each.
                            int cnt = loaderData.dataArray.length - loaderData.txIndex;
                            if(cnt > DOWNLOAD_BURST)
                                cnt = DOWNLOAD_BURST;
                            
                            byte[] txBuffer = new byte[cnt];
                            for(int i = 0; i < cnt; i++)
                            {
                                txBuffer[i] = (byte)loaderData.dataArray[loaderData.txIndex];
                                loaderData.txIndex++;
                            }

                            // txIndex has already advanced past this burst, so a failed write is
                            // only printed and those bytes are not resent.
                            serialPort.write(txBuffer);

                            if(loaderData.txIndex >= loaderData.dataArray.length)
                            {
                                endOfArray = true;
                            }
                        }
                        catch(IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                    }
                    else
                    {
                        // After the last burst, each pause costs one attempt; with txTimeout 500
                        // and a 10 ms pause, the echoes have about 5 s to finish before
                        // TRANSMITTING_TIMEDOUT.
                        if(attempts > 0)
                        {
                            attempts--;
                        }
                        if(attempts == 0)
                        {
                            loaderData.loaderState = LoaderData.TRANSMITTING_TIMEDOUT;
                            loaderData.notifyAll();
                            break;
                        }
                        else
                        {
                            app.debugWriteLn("Waiting...");
                        }
                    }
                    try
                    {
                        // Any notifyAll on loaderData also wakes this wait, so a pause can be
                        // shorter than DOWNLOAD_PAUSE_MS.
                        loaderData.wait(DOWNLOAD_PAUSE_MS);
                    }
                    catch(InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }
                }
                // Cleared so the flag does not stay set, whether the loop ended by request or by
                // timeout.
                stopRequest = false;
            }
        }
    }

    /**
     * Sends the ping byte once per PING_DELAY_MS while the state stays PINGING, and gives up after
     * the configured number of pings.
     */
    class PingTask extends Thread
    {
        boolean stopRequest = false;
        int attempts = -1;
        
        public void configure(int timeout_ms)
        {
            attempts = timeout_ms;
        }
        
        public void run()
        {
            try
            {
                while(!stopRequest)
                {
                    synchronized(loaderData)
                    {
                        // Each pass waits first, so the first ping goes out one full delay after
                        // the task starts. A state change by the input parser wakes this wait
                        // early, and the check below then ends the loop.
                        loaderData.wait(PING_DELAY_MS);
                        if(loaderData.loaderState == LoaderData.PINGING)
                        {
                            // With 5 attempts configured, five pings are sent and the sixth wake
                            // sets PINGING_ERROR; ProgramThread sees it at its next 100 ms poll,
                            // since no notify follows.
                            if(attempts == 0)
                            {
                                loaderData.loaderState = LoaderData.PINGING_ERROR;
                                break;
                            }
                            else
                            {
                                // Written while holding the monitor, so the answer byte is parsed
                                // only after this task waits again.
                                serialPort.write(pingTxByte);
                                loaderData.notifyAll();
                                if(attempts > 0)
                                    attempts--;
                                loaderData.notifyAll();
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                stopRequest = false;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                // A ping that cannot be written ends the ping phase as unanswered.
                synchronized(loaderData) { loaderData.loaderState = LoaderData.PINGING_ERROR; }
            }
            catch(InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Runs one download from start to end, moving the state from PINGING through TRANSMITTING and
     * turning the final state into a status message and a signal.
     */
    class ProgramThread extends Thread
    {
        public void run()
        {
            loaderData.loaderState = LoaderData.PINGING;
            
            // The ping task starts before the prompt is printed, and its first ping follows one
            // PING_DELAY_MS later.
            pingTask = new PingTask();
            pingTask.configure(pingTimeout);
            pingTask.start();

            app.statusWrite("*** PLEASE RESET TARGET IN SCI BOOT-LOADER MODE ***\n");
            app.statusWrite("Pinging target... ");

            synchronized(loaderData)
            {
                try
                {
                    // A timed wait is used so that state changes made without notifyAll, such as
                    // the ping error, are still seen within 100 ms.
                    while(loaderData.loaderState == LoaderData.PINGING)
                    {
                        loaderData.wait(100);
                    }
                }
                catch(InterruptedException ie)
                {
                    ie.printStackTrace();
                }

                /* The ping phase is over, successful or not. */
                pingTask.stopRequest = true;

                // Any state other than the two ping outcomes here means RESET from
                // closeButNotSerial, so the thread ends quietly.
                if(loaderData.loaderState == LoaderData.PINGING_ERROR)
                {
                    app.statusWrite(" no response!\n");
                    app.signal("DOWNLD_PING_ERROR");
                    return;
                }
                else if(loaderData.loaderState == LoaderData.PINGING_DONE)
                {
                    app.statusWrite("Baudrate locked.\n");
                    app.statusWrite("Loading kernel... ");
                }
                else
                {
                    return;
                }

                // Set while still holding the monitor, so the input parser already treats the
                // first echo as transmit data when txTask starts.
                loaderData.loaderState = LoaderData.TRANSMITTING;
                txTask = new TransmitTask();
                txTask.configure(txTimeout);
                txTask.start();
                
                try
                {
                    while(loaderData.loaderState == LoaderData.TRANSMITTING)
                    {
                        loaderData.wait(100);
                    }
                }
                catch(InterruptedException ie)
                {
                    ie.printStackTrace();
                }

                // The transmit task ends at its next wake; it is not joined here.
                txTask.stopRequest = true;

                // TRANSMITTING_ERROR, a mismatched echo, falls into the echo error branch below.
                if(loaderData.loaderState == LoaderData.TRANSMITTING_DONE)
                {
                    app.signal("DOWNLD_OK");
                }
                else if(loaderData.loaderState == LoaderData.TRANSMITTING_TIMEDOUT)
                {
                    app.statusWrite(" communication timed out!\n");
                    app.signal("DOWNLD_TIMEOUT_ERROR");
                }
                else if(loaderData.loaderState != LoaderData.RESET) // RESET: closed while transmitting
                {
                    app.statusWrite(" echo error!\n");
                    app.signal("DOWNLD_ECHO_ERROR");
                }
            }
        }
    }
    
    /**
     * The one and only object for holding all the data relevant to the
     * downloader state.
     */
    private class LoaderData
    {
        /**
         * States in download order: ProgramThread waits while the state is PINGING or
         * TRANSMITTING, and reads the others as results.
         */
        static final int RESET = 0;
        
        static final int PINGING = 1;
        static final int PINGING_ERROR = 2;
        static final int PINGING_DONE = 3;
        
        static final int TRANSMITTING = 4;
        static final int TRANSMITTING_TIMEDOUT = 5;
        static final int TRANSMITTING_ERROR = 6;
        static final int TRANSMITTING_DONE = 7;

        /**
         * Byte values to send, shared by loadData, TransmitTask and the parser. txIndex counts
         * bytes written and rxIndex counts bytes echoed correctly, so rxIndex trails txIndex.
         */
        int[] dataArray;
        int txIndex;
        int rxIndex;
        int loaderState = LoaderData.RESET;
    }
}
