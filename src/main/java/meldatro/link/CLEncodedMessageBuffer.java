package meldatro.link;

/**
 * CLEncodedMessageBuffer handles a range-limited array of 
 * CLEncodedMesage objects. This is used as an in- and out-queue buffer. 
 * 
 */
public class CLEncodedMessageBuffer 
{
	// Command Buffer
	final static int DEFAULT_CMD_BUF_CMD = 20;
		
	/**
	 * A ring buffer that does not block; push fails when full and pop returns null when empty.
	 */
	private int CMD_BUF_LEN;
	private int readPtr, writePtr, len;        
    private CLEncodedMessage data[];

    /**
     * Create a new message buffer object with the specified size.
     */
    public CLEncodedMessageBuffer(int bufLen) 
    {
       CMD_BUF_LEN = bufLen;
       data = new CLEncodedMessage[CMD_BUF_LEN];
       clear();
    }
    /**
     * Create a new message buffer object with a default size.
     */
    public CLEncodedMessageBuffer() 
    {
    	this(DEFAULT_CMD_BUF_CMD);
    }

    /** 
     * Clear the buffer. This empties all messages in this buffer.
     */
    public synchronized void clear() 
    {
        readPtr = writePtr = len = 0;        
    }
    
    /**
     * Any messages available? 
     * @return True if yes
     */
    public synchronized boolean available() 
    {
        if (len != 0) 
        	return true;
        else
        	return false;
    }
    
    /**
     * Download the top-most message from the buffer.
     * @return a CLEncodedMessage object 
     */
    
    public synchronized CLEncodedMessage pop() 
    {
    	if (len == 0) 
    		return null;
   
        CLEncodedMessage de = data[readPtr];
        len--;
        readPtr++;
        if (readPtr == CMD_BUF_LEN) 
        	readPtr = 0;
          
        return de;
    }

    /**
     * Add a message at the end of the buffer.
     * @param m The CLEncodedMessage object to add
     * @return true if successful
     */
    public synchronized boolean push(CLEncodedMessage m) 
    {
        // Full when len reaches the capacity; readPtr equals writePtr both when empty and when
        // full, so len tells the two apart.
        if (len == CMD_BUF_LEN) 
        	return false;

        data[writePtr] = m;
        len++;
        writePtr++;
        
        if (writePtr == CMD_BUF_LEN) 
        	writePtr = 0;        

        return true;
    }
}
