/*
 * Moves bytes between the program and a device over either a serial port or a TCP socket, chosen
 * in open from the device string. open picks the link, opens an optional debug log and then
 * connects. write sends one byte at a time, and incoming bytes reach the subclass's inputParser;
 * on a socket they arrive through a polling SocketReceiveThread. serviceAvailable records whether
 * a link is up, and close clears it, stops the receive thread and releases the port or socket.
 */
package meldatro.link;

import meldatro.tools.ApplicationOutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/** 
 * This class handles the low level serial port or socket communication.
 */
abstract class CLDriver implements SerialPortClient
{
    /**
     * Set only for a socket link; close uses a non-null value to know that a socket must be
     * closed.
     */
    private Socket           ccSocket = null;
    /**
     * Set by open: true when the device string has no colon, which sends write, close and the
     * receive thread down the serial path.
     */
    private boolean isRS232Connection ;
    private ManagedSerialPort serialPort ;
    private SocketReceiveThread socketRxThread ;
    private String host ;
    private int port ;

    /**
     * True only while a link is open; open skips reconnecting while it is set, and close clears
     * it.
     */
    boolean serviceAvailable;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Null unless commdebug.txt already existed when open ran; debugprint writes nothing while it
     * is null.
     */
    FileWriter debugFile = null;
    static final int BAUD_RATE = 19200;
    /**
     * Milliseconds waited before each byte is written to the serial port.
     */
    static final int RS232_TX_PAUSE = 10;

    public CLDriver() {
    }

    
    /**
     * Subclass hook that receives every incoming byte; on the socket path a false result ends the
     * current batch of available bytes.
     */
    public abstract boolean inputParser(int ch);
    public boolean serialPortInputParser(int ch)
    {
    	// Forwards to inputParser so serial and socket input reach the same parser.
    	return inputParser(ch);
    }

    public void debugprint(String s)
    {
    	if (debugFile != null)
    	{
    		try
    		{
				debugFile.write(s);
				// Flushed after every write so the log holds everything written so far, even if
				// the program stops abruptly.
				debugFile.flush();
			}
    		catch (IOException e)
    		{
    			ApplicationOutput.println("Could not create debug file");
			}	
    	}
    }
    public void debugprintln(String s) {
    	debugprint(s + "\n");
    }
    /**
     * Open this service
     * 	 
     * @return true = success, false, an error occurred
     */
    public boolean open(String device)
    {
    	isRS232Connection = true;
    	host = device;
    	// A colon marks host:port, e.g. "localhost:5000" gives host "localhost" and port 5000,
    	// while a string without a colon stays a serial device name.
    	StringTokenizer t = new StringTokenizer(host,":");
    	if (t.countTokens() > 1) {
    		isRS232Connection = false;
    		host = "";
    		for (int i = 0;i < t.countTokens();i++)
    			host += t.nextToken();
    		String portStr = t.nextToken();
    		try {
    			port = Integer.parseInt(portStr);
    		}
    		catch (NumberFormatException nfe) {
    			// A non-numeric port makes open fail before the debug file or the connection is
    			// touched.
    			return false;
    		}
    	}

    	
    	if (isRS232Connection)
    		System.out.println("Detected RS232");
    	else
    		System.out.println("Detected Socket, host:" + host + ", port:" + port);
    	
    	try
   		{	// Only write debug output if the file already exists 
    		if (debugFile != null) debugFile.close();
    		File f = new File("commdebug.txt");
    		// An existing file is truncated, since append is false.
    		if (f.exists())
    			debugFile = new FileWriter("commdebug.txt",false);
    		else
    			debugFile = null;
   		}
    	catch (IOException e)
   		{
   			ApplicationOutput.println("Could not open debug file");
		}	

        // When a link is already up, no new connection is made and the current state is returned.
        if(!serviceAvailable) { 	// Open the connection
        	
        	if (isRS232Connection)
        	{
        		serviceAvailable = false;    	          
	            serialPort = SerialPortManager.getPort(host);
	            if (serialPort != null) {
		            try {	            		
		            	serialPort.open(BAUD_RATE, 8, 1, 0, this);
		            	
		                // The waits need this object's monitor; each wait(400) acts as a 400 ms
		                // pause between DTR low, RTS high and DTR high.
		                synchronized(this) {
		                	// Toggle DTR and RTS with pauses in between
		                	serialPort.setDTR(false);
		                    wait(400);
		        	    	serialPort.setRTS(true);
		        	    	wait(400);
		                	serialPort.setDTR(true);
		                	wait(400);
		                }
		                
		                // Reached only if every step above succeeded; an exception leaves the flag
		                // false.
		                serviceAvailable = true; 	 
		            } 
		            
		            catch (IOException e) { 
		                e.printStackTrace(); 
		                ApplicationOutput.println("Could not open: "+host+" because "+e.getMessage()); 
		            } 
		            
		            catch (InterruptedException e) { 
		                e.printStackTrace(); 
		                ApplicationOutput.println("Could not open: "+host+" because "+e.getMessage()); 
		            } 
	            }
	            else {
	                ApplicationOutput.println("Port does not exist: "+host); 
	            }
        	}
        	else
        	{   	          
	            // Set before connecting and cleared by either catch, so the check below decides
	            // whether the receive thread starts.
	            serviceAvailable = true; 	           
	          
		    	try {
					ccSocket = new Socket(host, port);
					outputStream = ccSocket.getOutputStream();
		            inputStream  = ccSocket.getInputStream();
				} catch (UnknownHostException e) {
			          System.err.println("Don't know about host.");
			          serviceAvailable = false; 
				} catch (IOException e) {
			          System.err.println("Couldn't get I/O for the connection.");
			          serviceAvailable = false; 			          
				}
				
		    	if (serviceAvailable)
		    	{
		    		ApplicationOutput.println("Opened Socket");
		    		socketRxThread = new SocketReceiveThread();
		    		socketRxThread.start();
		    	}
		    	else
		    		ApplicationOutput.println("Failed Opening Socket");
		    	
        	}	
        }
        
        return serviceAvailable;
    } 
    
    /**
     * wait inside a synchronized method releases the lock while pausing; an interrupt just ends
     * the pause early.
     */
    private synchronized void pause(long l)
    {
        try
        {
            wait(l)	;			
        }	
        catch(InterruptedException e) { }   
    }
    /** 
     * Write character to the serial port
     * 
     * @param b - character to be written
     */
    public void write(int b)
    {    	
    	try
    	{    	
    		if (isRS232Connection) {
	        	// Spaces serial bytes at least 10 ms apart; the socket path has no pause but
	        	// flushes after every byte.
	        	pause(RS232_TX_PAUSE);
	        	serialPort.write(b);
    		}
	        else {    	
		        outputStream.write(b);
		        outputStream.flush();
			}
    		// Logs each successfully written byte as hex in parentheses, e.g. 255 becomes (ff).
    		debugprint("(" + Integer.toHexString(b) + ")");
    	}
        catch(IOException e) {
            System.err.println("OutputStream write error: " + e );
        }
    } 
    
    /** 
     * Log the end of a written block to the debug file
     */
    public void flush() 
    {    		
 	   // Flushes no stream; it only marks the end of a block in the debug log with a millisecond
 	   // timestamp.
 	   debugprintln("(tx) EOB @time=" + System.currentTimeMillis());   	   
    } 
    
    public void close ()
    {   
    	// Cleared first so that a later open reconnects even if closing fails.
    	serviceAvailable = false;
    	if((socketRxThread != null) && (socketRxThread.isAlive()))
		{
			socketRxThread.requestStop();		// Ask the thread to Stop Gracefully
			while(socketRxThread.isAlive())
				Thread.yield();						        // Waste time until it stops
		}
        try {
        	if (isRS232Connection)
        	{
	        	if (serialPort != null) {
	        		ApplicationOutput.println("Closing serial port");
	        		serialPort.close();
	       		
	        	}
        	}
        	else
        	{
        		if (ccSocket != null){
        			ccSocket.close();
        			ApplicationOutput.println("Closed Socket");
        		}
        	}
        	if (debugFile != null) debugFile.close();
        }   
        catch(IOException e) {
            e.printStackTrace();
        }  
    }
    


    /**
     * Create a thread to receive and parse a data stream 
     */
    class SocketReceiveThread extends Thread
    {
    	/**
    	 * Written by close() in another thread.
    	 */
    	private volatile boolean stopRequest = false;
  	  // Ask this thread to die
  	    public void requestStop()
  	    { stopRequest = true;}

  	  /**
  	   * Polls the socket until requestStop is called: it drains all available bytes into
  	   * inputParser and then sleeps 5 ms. A false from inputParser leaves the remaining bytes for
  	   * the next pass.
  	   */
  	  public void run()
  	  {  	  	
  	    int b;
  		
  	    try
  	    {
  	    	// Input on a serial link is not read here.
  	    	if (isRS232Connection)
  	    		return;
  	    	
  	      while(!stopRequest)
  	      {  	    		
  	    	while ((inputStream.available() > 0)) {
  	    		b =  inputStream.read();
	       	    if (!inputParser(b))
	       	    	break;
  	    	}
			// Snooze before continuing
			Thread.sleep(5);  	      }
  	      ApplicationOutput.println("Socket ReceiveThread died (normally).");  	      
  	    }
  	    catch (IOException e)
  	    {
  	      ApplicationOutput.println("IO Error!");
  	      e.printStackTrace();
  	    }
  	    catch (InterruptedException e)
  	    {
  	      ApplicationOutput.println("InterruptedException2!");
  	      e.printStackTrace();
  	    }
  	  }
    }
}
