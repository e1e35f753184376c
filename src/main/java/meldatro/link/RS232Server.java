/*
 * Bridges one TCP client to a serial port by relaying framed messages in both directions.
 * openSocket starts a listener thread. While no serial port is held, that thread accepts a client,
 * gets and opens COM7 at 19200 baud with this object as its receiver, then starts a connection
 * thread. Socket bytes go to socketInputParser, which re-encodes each complete valid message and
 * writes it byte by byte to the serial port. Serial bytes go to serialPortInputParser, which
 * queues valid messages in socketOutBuf for the connection thread to send. On connection failure
 * both sides close and serialPort becomes null, so the next client can be accepted.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class RS232Server implements SerialPortClient
{
    /**
     * Volatile because the listener thread, the connection thread and the serial receive path all
     * read it; null means no client is being served.
     */
    volatile ManagedSerialPort serialPort;
    ServerSocket echoServer; // this is created once	
    Socket clientSocket;
    InputStream socketInputStream; // is created and destroyed every time a client connects/disconnects
    OutputStream socketOutputStream; // is created and destroyed every time a client connects/disconnects

    /**
     * Stays null if the file cannot be opened, and debugprint then writes nothing.
     */
    FileWriter debugFile=null;

    boolean rs232EOL=false;
    boolean socketEOL=false;
    boolean tokenValid=false;
    CLEncodedMessage rs232InMes; // buffer for remote/serial incoming message
    CLEncodedMessage socketInMes; // buffer for local/socket incoming message
    MessageBuffer socketOutBuf; // Outgoing queue for local/socket
    MessageBuffer rs232OutBuf;
    /**
     * Start time in milliseconds; debug lines print elapsed times relative to it.
     */
    long time0;
    /**
     * Set by startSelfTest; enables console output of token messages and lost connections.
     */
    boolean testMode=false;

    /**
     * Flushes after every write so the file shows progress even if the process stops; a write
     * failure is reported with the same text as an open failure.
     */
    public void debugprint( String t)
    {
        if ( debugFile != null)
        {
            try
            {
                debugFile.write( t);
                debugFile.flush();
            }
            catch ( java.io.IOException e)
            {
                ApplicationOutput.println("Could not create debug file");
            }
        }
    }

    public void debugprintln( String t)
    {
        debugprint( t + "\n");
    }

    /* Causes current thread to wait for specified amount of time, or until notified */
    private synchronized void pause( long milliseconds)
    {
        // No method of this class calls notify on this object, so each call waits the full time
        // unless interrupted, and the interrupt is swallowed.
        try
        {
            wait( milliseconds);
        }
        catch (InterruptedException e)
        {
        }
    }

    public RS232Server()
    {
        try
        {
            // Opened in append mode, so earlier sessions stay in the file and each run starts with
            // an open marker.
            debugFile = new FileWriter("rs232serverdebug.txt",true);
            debugFile.write( "\n\r==== open ====\n\r");
        }
        catch ( java.io.IOException e)
        {
            ApplicationOutput.println("Could not create debug file");
        }
        rs232InMes = new CLEncodedMessage();
        socketInMes = new CLEncodedMessage();
        socketOutBuf = new MessageBuffer();
        rs232OutBuf = new MessageBuffer();
        time0 = System.currentTimeMillis();
        serialPort=null;
    }

    public boolean openSocket( int serverport)
    {
        try
        {
            // Returns false only if the ServerSocket cannot be created; accepting happens on a
            // separate thread, so this call returns at once.
            echoServer = new ServerSocket( serverport);
            serverSocketHandler ssh = new serverSocketHandler( echoServer, this);
            new Thread( ssh).start();
            return true;
        }
        catch (IOException e)
        {
            System.out.println(e);
            return false;
        }
    }

    /**
     * Returns true to keep reading and false after a complete message, so the read loop in
     * socketHandler stops after each message to check for outgoing data.
     */
    public boolean socketInputParser( int c)
    {
        try
        {
            debugprint( "(" + Integer.toHexString( c)  + ")");

            socketEOL = socketInMes.remoteIn( c);
            if ( socketEOL)
            {
                debugprint( " (socrx) EOB @time=" + ( System.currentTimeMillis() - time0) + "\n");
                if ( socketInMes.wasFramed() && socketInMes.isValid() )
                {
					// forward the message to the serial port
                    CLMessage tmpmes = socketInMes.getMessage();
                    debugprint( "Starting RS232: " + ( System.currentTimeMillis() - time0) + "\n");
                    // The decoded message is wrapped again so remoteOut gives its encoded form for
                    // the serial side; this new object replaces socketInMes and is cleared below
                    // before reuse.
                    socketInMes = new CLEncodedMessage( tmpmes);
                    int[] enc = socketInMes.remoteOut();
                    int i =0;
                    while( i < enc.length)
                    {
                        // One byte, then a 10 ms wait, so an n-byte message takes at least 10·n ms
                        // (e.g. 12 bytes, about 120 ms) on the connection thread, which reads no
                        // socket data meanwhile.
                        serialPort.write( enc[i++]);
                        pause( 10);
                    }
                    debugprint( "Ending RS232 send: " + ( System.currentTimeMillis() - time0) + "\n");
                }
                else
                {
                    debugprint( "Invalid Message!!!\n");
                }
                // Cleared whether or not the message was valid, so a bad frame never carries over
                // into the next message.
                socketInMes.clear();
                return false;
            }
            return true;
        }
        catch ( IOException e)
        {
            // A failed serial write ends only the current message; returning false sends the read
            // loop on to its sending step.
            ApplicationOutput.println("Could not write to the serial port because " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same framing and return convention as socketInputParser, but for bytes from the
     * serial port.
     */
    public boolean serialPortInputParser( int c)
    {
		// parse incoming data on serialport
        // << debug >>
        debugprint( "<" + Integer.toHexString( c)  + ">");
		// << /debug >>

        rs232EOL = rs232InMes.remoteIn( c);
        debugprint( " <232rx> EOB @time=" + ( System.currentTimeMillis() - time0) + "\n");
        if ( rs232EOL)
        {
			// get message
            if ( rs232InMes.wasFramed() && rs232InMes.isValid() )
            {
                CLMessage tmpmes = rs232InMes.getMessage();
                // Queued for the connection thread; when 25 messages are already waiting, push
                // returns false and this message is not sent.
                socketOutBuf.push( tmpmes);
				// for test purposes, also print token value
                if ( testMode && tmpmes.getCmd() == 0xF0)
                {
                    try
                    {
                        System.out.println( "Token = " + Integer.toHexString( tmpmes.getArg( 0)));
                    }
                    catch ( CLMessage.ArgIndexOutOfBoundsException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            else
            {
                debugprint( " <232rx> message invalid!");
            }
			// clear - receive new message
            rs232InMes.clear();
            return false;
        }
        return true;
    }

	public void startSelfTest()
	{
	    // Starts a client that connects to local port 23, so openSocket(23) must already be
	    // running, or the connection attempts fail and repeat without pause.
	    testMode=true;
	    SelfTest st = new SelfTest();
	    new Thread( st).start();
	}

    public static void main( String[] args)
    {
        new RS232Server().openSocket( 23);
    }


    /**
     * Serves one accepted client. Its streams go into the outer fields, so only one connection can
     * be handled at a time; the listener ensures this by accepting only while serialPort is null.
     */
    class socketHandler implements Runnable {
	Socket s;

	socketHandler( Socket s)
	{
	    this.s = s;
	}

	public void run()
	{
	    try
	    {
		socketInputStream = s.getInputStream();
        socketOutputStream = s.getOutputStream();
        s.setSoTimeout( 5); // a read waits at most 5 ms, so queued messages still go out
        int c = 0;

		while (true)
		{
		    // Reads until a timeout, end of stream or a completed message; after a timeout, c
		    // keeps its last byte value, so it is not taken for end of stream.
		    try { while ( ( c = socketInputStream.read()) >= 0 && socketInputParser( c)) { } }
		    catch ( SocketTimeoutException e) { }
		    // The end of the client's stream is a lost connection too.
		    if ( c < 0) throw new EOFException( "Client closed the connection");
		    Thread.yield();  // empty incoming as much as possible, then try sending

		    // At most one queued message is sent per pass, followed by a 5 ms sleep.
		    if ( socketOutBuf.available() > 0)
		    {
				// send to socket
			CLMessage tmpmes = socketOutBuf.pop();
			CLEncodedMessage emes = new CLEncodedMessage( tmpmes);
			int[] encmes = emes.remoteOut();

			debugprint("Starting socket send: " + ( System.currentTimeMillis() - time0) + "\n");
            int j = 0;
            while ( j < encmes.length)
                socketOutputStream.write( encmes[j++]);
			socketOutputStream.flush();
			debugprint("Ending socket send: " + ( System.currentTimeMillis() - time0) + "\n");
		    }
		    try { Thread.sleep( 5); } catch ( InterruptedException e) { }
		}
	    }
	    catch ( IOException e)
	    {
			// something went wrong - close our resources at least 
		try
		{
		    // Any IOException, including the EOF above, tears down both sides.
		    socketOutputStream.close();
		    socketInputStream.close();
		}
		catch ( IOException e2) { }
			
		try
		{
		    s.close();
            // Closing the serial port and then nulling serialPort lets serverSocketHandler accept
            // the next client.
            serialPort.close();
		}
		catch ( IOException e2) 
		{
			e2.printStackTrace();
		}
		socketOutputStream = null;
		socketInputStream = null; 
        serialPort = null;

        debugprintln("Lost Connection");
        if (testMode) System.out.println("Lost Connection!!!");
		return;
	    }
	}
    }


    /**
     * Accepts only while serialPort is null; otherwise each pass just sleeps 50 ms, so a second
     * client waits in the backlog until the current connection ends.
     */
    class serverSocketHandler implements Runnable {
	ServerSocket ss;
	SerialPortClient spc;

	serverSocketHandler( ServerSocket server, SerialPortClient spc)
	{
	    ss = server;
	    this.spc = spc;
	}

	public void run()
	{
	    try
	    {
	    	while ( true) { 
		    if ( serialPort == null)
		    {
			Socket s = ss.accept();
			debugprintln( "Opened new socket: " + s.getLocalPort());
			socketHandler sh = new socketHandler( s); 
			boolean success;
			
			// The port name is fixed, and spc, this server, is passed to open as the client for
			// received serial data.
			serialPort = SerialPortManager.getPort( "COM7");
  
			if ( serialPort != null)
			{
			    success = true;
			    try
			    {
				serialPort.open( 19200, 8, 1, 0, spc);
			    }
			    catch ( IOException e)
			    {
				success = false;
				serialPort = null;
				e.printStackTrace();
                ApplicationOutput.println("Could not open port because " + e.getMessage());
			    }
			}
			else
			{
			    debugprintln("Problem opening COM port!");
			    success = false;
                serialPort = null;
			}
			// On failure the client socket is closed at once and serialPort stays null, so the
			// next pass accepts again.
			if ( success) new Thread( sh).start();
			else try { s.close(); } catch ( IOException e) { }
            }
            try { Thread.sleep( 50); } catch ( InterruptedException e) {}
	    	}
	    }
	    catch ( IOException e)
	    {
		// An accept failure ends the listener thread, after which no more clients are accepted.
		debugprintln( "IOException on socket listen: " + e);
		e.printStackTrace();
		return;
	    }
	}
    }

    class SelfTest implements Runnable
    {
	Socket s;

	public void run()
	{
	    while ( true)
	    {
		try
		{
		    s = new Socket( "127.0.0.1", 23);
		    OutputStream os = s.getOutputStream();
		    InputStream is = s.getInputStream();
		    Timer mySelfTest = new Timer();
		    TestTask mySelfTestTask = new TestTask();
		    // A life of 10 gives ten sends; the eleventh run stops the task, so each connection
		    // lasts about ten seconds at the 1000 ms period.
		    mySelfTestTask.configure( is, os, 10);
		    mySelfTest.schedule( mySelfTestTask, 0, 1000);
		    
		    // Polled every 50 ms because the timer thread signals completion only through the
		    // volatile flag.
		    while( !mySelfTestTask.taskStopped)
		    {
			try { Thread.sleep( 50); } catch ( InterruptedException e) { }
		    }
		    
		    mySelfTest.cancel();
		    s.close();
		}
		catch (UnknownHostException e) 
		{
		    System.err.println("Don't know about host.");
		} 
		catch (IOException e) 
		{
		    System.err.println("Couldn't get I/O for the connection.");
		} 
	    }
	}
    }

    class TestTask extends TimerTask
    {
	InputStream is; 
	OutputStream os;
	int taskLifeCtr;
	int tokenLifeCtr;
	int newtoken;
	volatile boolean taskStopped; // Notification flag
	
	public void configure( InputStream is, OutputStream os, int tlc)
	{
	    this.os = os;
	    this.is = is;
	    tokenLifeCtr = 0;
	    taskLifeCtr = tlc;
	    taskStopped = false;
	}
	
	public void run()
	{
	    if ( taskLifeCtr <= 0)
	    {
		cancel();
		taskStopped = true;
		System.out.println( "Timer-Task Stopped");
	    }
	    else
	    {
		taskLifeCtr= taskLifeCtr - 1;
		// update token
		try 
		{
		    // A new random token in 0..65534 is drawn on the first send and then on every sixth
		    // send, since the counter is reset to 5 and counted down; e.g. sends 1 and 7 draw,
		    // while sends 2–6 repeat send 1's token.
		    if ( tokenLifeCtr <= 0)
		    {
			newtoken = (int)( Math.random() * 65535.0);
			tokenLifeCtr = 5;
		    }
		    else
		    {
			tokenLifeCtr = tokenLifeCtr - 1;
		    }
		    CLMessage m = new CLMessage( 1, 3);
		    m.setArg(0, newtoken);
		    // The token goes in as argument 0, and the encoded bytes are written and flushed as
		    // one message.
		    CLEncodedMessage em = new CLEncodedMessage( m);
		    int[] ema = em.remoteOut();
		    int i = 0;
		    while ( i < ema.length)
		    {
			os.write( ema[i]);
			i = i + 1;
		    }
		    os.flush();
		    System.out.println( "ASSIGNED NEW TOKEN: " + Integer.toHexString( newtoken));
		}
		catch ( IOException e)
		{
		    System.err.println( "IO Exception!!!");
		}
	    }
	}
    }

    /**
     * A fixed ring of 25 messages. push refuses when full and pop returns null when empty.
     */
    public class MessageBuffer
    {
	final int BUFFER_LENGTH = 25;
        CLMessage tdata[]= new CLMessage[ BUFFER_LENGTH];
	/**
	 * tRd is the next slot to pop, tWr the next slot to fill and tLen the count; tRd equals tWr
	 * both when empty and when full, so only tLen tells the two apart.
	 */
	int tRd = 0;
	int tWr = 0;
	int tLen = 0;

	/**
	 * Resets the indices only; old references stay in the array until they are overwritten.
	 */
	public synchronized void clear()
	{
	    tRd = 0;
	    tWr = 0;
	    tLen = 0;
	}

	public synchronized boolean push( CLMessage m)
	{
	    if ( tLen == BUFFER_LENGTH)
		return false;

	    tdata[tWr] = m;
	    tLen = tLen + 1;
	    tWr = tWr + 1;
	    // Wraps the write index, so the push after slot 24 goes to slot 0.
	    if ( tWr == BUFFER_LENGTH)
		tWr = 0;
	    return true;
	}

        public synchronized CLMessage pop()
	{
	if ( tLen == 0)
		return null;

	    CLMessage st = tdata[tRd];
	    tLen = tLen - 1;
	    tRd = tRd + 1;
	    if ( tRd == BUFFER_LENGTH)
		tRd = 0;
	    return st;
	}
	
	/**
	 * Every method locks this buffer, so the serial receive path can push while the connection
	 * thread pops.
	 */
	public synchronized int available()
	{
	    return tLen;
	}
    }
}
