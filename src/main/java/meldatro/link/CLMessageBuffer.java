package meldatro.link;

/**
 * CLMessageBuffer handles a range-limited array of 
 * CLMesage objects. This is used as an in- and out-queue
 * buffer. The implementation of CLMessageBuffer is 
 * a ring-buffer list, timing out after a certain 
 * wait time.
 */
public class CLMessageBuffer 
{
	// This is the remote buffer
	private final int REMOTE_BUF_LEN = 50;
	
	CLMessage[] remoteBuf;
	int remoteBufReadPtr, remoteBufWritePtr, remoteBufLen;        

	/**
     * Create a new message buffer object with a fixed size.
     */
	public CLMessageBuffer() 
	{
		remoteBuf = new CLMessage[REMOTE_BUF_LEN];
	}
	
	
	/**
     * Clear the buffer. This empties all messages in this buffer.
     */
	public synchronized void remoteBufClear() 
	{
        remoteBufReadPtr = remoteBufWritePtr = remoteBufLen = 0;
        // Wakes pushers waiting for space.
        notifyAll();
    }
	
	/**
     * Any messages available? 
     * @return True if yes
     */
    public synchronized boolean remoteBufAvailable() 
    {
        if (remoteBufLen != 0) 
        {
        	return true;
        }
        
        return false;
    }

    /**
     * Download the top-most message from the buffer. Waits up to
     * 500 ms for a message to arrive.
     * @return a CLMessage object, or null if none arrived
     */
	public synchronized CLMessage remoteBufPop() 
	{
	
	try 
	{
		// Waits at most one 500 ms period. A notify with nothing stored also returns null, so
		// callers must handle null as a timeout.
		while (remoteBufLen == 0) 
		{
			this.wait(500);
			if(remoteBufLen == 0)
				return null;
		}
	} 
	
	catch (InterruptedException e) 
	{
		return null;
	}
	
		CLMessage de = remoteBuf[remoteBufReadPtr];
		remoteBufLen--;
		remoteBufReadPtr++;
		if (remoteBufReadPtr == REMOTE_BUF_LEN) 
			remoteBufReadPtr = 0;
	
		// Wakes pushers that may be waiting for a free slot.
		notifyAll();
			
		return de;
	}

	/**
     * Add a message at the end of the buffer. Waits up to
     * 500 ms for free space.
     * @param m The CLMessage object to add
     * @return true if successful
     */
	public synchronized boolean remoteBufPush(CLMessage m) 
	{
	
		try 
	    {
	        // Waits one 500 ms period for space, then gives up and returns false.
	        while (remoteBufLen == REMOTE_BUF_LEN) 
	        {
	        	this.wait(500);
	        	if(remoteBufLen == REMOTE_BUF_LEN)
	        		return false;
	        }
	    } 
		catch (InterruptedException e) 
	    {
	        return false;
	    }
	
		remoteBuf[remoteBufWritePtr] = m;
		remoteBufLen++;
		remoteBufWritePtr++;
		
		if (remoteBufWritePtr == REMOTE_BUF_LEN) 
			remoteBufWritePtr = 0;        
	
		// Wakes a consumer blocked in remoteBufPop().
		notifyAll();
		
		return true;
	}
}
