package meldatro.link;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CRC16;

/**
 * CLEncodedMessage is a class used for encoding a message before transmition 
 * over serial routines.
 */
public class CLEncodedMessage
{
	/**
	 * In the data stream a CMD_CODE byte is sent twice; a CMD_CODE followed by any other byte
	 * marks a control position.
	 */
	final static int  CMD_CODE = 255;
	final static int  EOM_CODE = 254;

	// Remote Buffer					// This is the remote buffer
	final static int DEFAULT_REMOTE_BUF_LEN = 100;
	
	private boolean msgValid
	               ,inFrame
	               ,remoteEol;
	
	private int      REMOTE_BUF_LEN
	               , remoteWrite
	               , remoteRead;
	private int[]    data;	// The data buffer	 
	private int cmd;						// Message number
	
		
	public void clear()
	{ 
		remoteEol = false;
		remoteWrite = remoteRead = 0;
	}
	/**
	 * Create a new message object with a specified buffer length
	 * 
	 * @param bufLen The size of the buffer to allocate for local data 
	 */
	public CLEncodedMessage(int bufLen)
	{
		REMOTE_BUF_LEN = bufLen;
		data = new int[REMOTE_BUF_LEN];
		clear();	// Clear the uplink stuff
	}
	
	/**
	 * Create a new message object with a default buffer length
	 */	
	public CLEncodedMessage()
	{
		this(DEFAULT_REMOTE_BUF_LEN);
	}
	
	/**
	 * Each argument is stored as two bytes, high then low, so values must lie in 0..65535.
	 */
	public CLEncodedMessage(CLMessage message)
	{
		this();
		cmd = message.getCmd();
		int args[] = message.getArgs();
		for(int i=0; i<args.length; i++)
		{
			putInt(args[i]);
		}
	}
	
	public CLMessage getMessage()
	{		
		// Room for remoteWrite/2 arguments; getInt() returns -1 once fewer than two bytes remain,
		// which ends the loop.
		CLMessage msg = new CLMessage(remoteWrite/2, cmd);		
		int arg = getInt();
		int cnt = 0;
		while(arg >= 0)
		{
			msg.setArg(cnt, arg);
			arg = getInt();
			cnt++;
		}
		
		return msg;
	}

	private boolean crcCheck()
	{
		// A seed of 0xFFFF plus the received CRC bytes give a residue of 0 when the frame is
		// intact.
		int crc = 0xFFFF; // seed value
		for (int i = 0; i < remoteWrite; i++)
		{
			crc = CRC16.updateByte(data[i], crc);	
	 	}
		
		if (crc != 0)
			return false;

		return true;
	}
	
	// Serial in to buffer: filter and detect returns
	public boolean remoteIn(int b)
	{
		// End of buffer?
		if (remoteEol)
		{
			// First byte is a command code?
			if (b == CMD_CODE)
			{
				// No, check next
				remoteEol = false;
			}
			// Not new command?
			else 
			{		
				// Not frame control?
				if (b != EOM_CODE)
				{
					// Then assume new running message
					msgValid = true;
					inFrame  = false;
					cmd = b;  // New command in LSB
					// Drops the stored first CMD_CODE byte; the byte after it becomes the new
					// command.
					remoteWrite--;
				}
				else
				{
					// Handle end of message code (tail of the frame)
					inFrame  = true;
					remoteWrite--;
			
					// Do CRC check
					msgValid = crcCheck();
					if (!msgValid )
					{   
						ApplicationOutput.println("\nCRC Error, command was: " + Integer.toHexString(cmd));
						ApplicationOutput.print("Data with error: ");
						for (int i = 0;i < remoteWrite;i++)
							ApplicationOutput.print(Integer.toHexString(data[i])+";");	
						ApplicationOutput.println();
					}
					// After the EOM step, data holds payload, cmd, CRC high and CRC low, so three
					// bytes are removed here. Clamped at zero for short frames.
					remoteWrite-=3;   // Remove cmd, CRCHigh, and CRCLow
					
					// Rollback to last cmd if possible
					if (remoteWrite < 0)
						remoteWrite = 0;
					cmd = data[remoteWrite];
				}
				return true;
			}
		}
		else
		{
			// End of current command?
			if (b == CMD_CODE)
				// Yes
				remoteEol = true;

			// Store the byte
  			if (remoteWrite < REMOTE_BUF_LEN)
  			{
  				data[remoteWrite] = b;
  				remoteWrite++;
  			}
  			else
  				clear();	// Serious Error: Flush Buffer
		}
		// No message at hand
		return false;
	}
	
	/**
	 * Builds a frame: stuffed payload, cmd, CRC high, CRC low (each stuffed if equal to CMD_CODE),
	 * then CMD_CODE and EOM_CODE. This consumes the data, since remoteRead ends at remoteWrite.
	 */
	public int[] remoteOut()
	{	
		 int cntr=0;
		 int crc = 0xFFFF; // seed value
		 for (int i = remoteRead; i < remoteWrite; i++)
		 {
		 	 if (data[i] == CMD_CODE)
		 		cntr++;
		 	 
		 	 crc = CRC16.updateByte(data[i], crc);	 	 
		 }	
		 
		 // Include the command byte in the CRC
		crc = CRC16.updateByte(cmd, crc);
		
		 // Expand message with duplicates
		 int outbuf[] = new int[remoteWrite+1+cntr];
		 int i = 0;
		 while (remoteRead < remoteWrite)
		 {
		 	 outbuf[i] = data[remoteRead];
		 	 if (outbuf[i] == CMD_CODE)
		 	 {
				 i++;
		 		 outbuf[i] = CMD_CODE;			 		
		 	 }
		 	 remoteRead++;
		 	 i++;
		 }
		      
		 outbuf[i] = cmd;			// and write command	
		 i++;

		 cntr = 0;		// count extra bytes in CRC
		 // form HIGH-byte
		 int crcH = crc;
		 int hi = ((crcH >> 8)) & 0xFF;
		 if (hi == CMD_CODE)		//  Is this a CMD-CODE byte?
		 	cntr++;
		 // form LOW-byte
		 int lo = (crcH) & 0xFF;		 
		  if (lo == CMD_CODE)		//  Is this a CMD-CODE byte?
		 	cntr++;
		 
 	 	 // make frame buffer and copy buffer + space for CRC, CMD_CODE & EOM_CODE
		 int frame[] = new int[outbuf.length + 2 + 1 + 1 + cntr];
		 // copy buffer
		 int n=0;
		 for (i=0;i< outbuf.length;i++)
		 {
		 	frame[n] = outbuf[i];
		 	n++;
		 }
		 // copy crc
		 frame[n] = hi;
		 n++;
		 if (hi == CMD_CODE)
		 {
		 	frame[n] = CMD_CODE;
		 	n++;
		 }
		 frame[n] = lo;
		 n++;
		 if (lo == CMD_CODE)
		 {
		 	frame[n] = CMD_CODE;
		 	n++;
		 }
		 // copy cmd code
		 frame[n] = CMD_CODE;
		 n++;
	     // copy eom code
		 frame[n] = EOM_CODE;

		 				 
		 // Return the compiled buffer
		 return frame;		 
	}	
	
	private int getData()
	{
		int ret;

		if (remoteRead < remoteWrite)
		{
			ret = data[remoteRead];
			remoteRead++;
			return ret;
		}
		else
			return -1;
	}
	
	public int getCmd()
	{
		return cmd;
	}

	public boolean wasFramed()
	{
		return inFrame;
	}
	public boolean isValid()
	{
		return msgValid;
	}	
	
	private int getInt()
	{
		int a1, a2;
		if (remoteRead < remoteWrite-1)
		{
			a1 = getData();
			a2 = getData();
			return a1 * 256 + a2;
		}
		else
			return -1;
	}

	private void putData(int b)
	{
		if (remoteWrite < REMOTE_BUF_LEN)
  		{
  			data[remoteWrite] = b;
  			remoteWrite++;
  		}	
	}	
	
	private void putInt(int i) 
	{
		// Not masked, so a value above 65535 or below 0 gives bytes outside 0..255.
		putData(i/256);
		putData(i%256);
	}
}
