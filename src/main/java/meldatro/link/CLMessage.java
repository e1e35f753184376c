/*
 * Holds a command number and an int array of arguments; len bounds setArg, while getArg and
 * toString use the array's real length.
 */
package meldatro.link;

/**
 * CLMessage is a class representing a message for communication use.
 */
public class CLMessage
{
	private int[] data;	
	private int cmd;
	private int len;

	public CLMessage(int l) 
	{
		data = new int[l];
		len = l;
	}
	
	public CLMessage(int l, int c)
	{
		this(l);
		cmd = c;
	}
	
	public CLMessage(int[] data, int cmd)
	{
		this.data = data;
		this.cmd = cmd;
	}
	
	public void copy(CLMessage messageToCopy)
	{
		cmd = messageToCopy.cmd; 
		// Shares the other message's array rather than copying it, so later setArg calls affect
		// both messages.
		data = messageToCopy.data;
		len = messageToCopy.len;
	}
	
	@Override
	public String toString(){
		// E.g. cmd 5 with args 1 and 2 gives "Cmd: 5 / 1/ 2".
		String msg = "Cmd: " + cmd + " ";
		for(int i=0;i<data.length; i++)
			msg = msg + "/ " + data[i];
		return msg;
	}
	
	public void setCmd(int c)
	{
		cmd = c;
	}
	
	public int getCmd()
	{
		return cmd;
	}

	public int[] getArgs()
	{
		return data;
	}
	
	public void setArg(int pos, int arg)
	{
		// Writes at or past len are silently ignored.
		if(pos < len)
			data[pos] = arg;
	}
	
	public int getArg(int pos)throws ArgIndexOutOfBoundsException
	{
		int arg = 0;
		try{
			arg = data[pos];
		}catch(ArrayIndexOutOfBoundsException e){
			e.printStackTrace();
			throw new ArgIndexOutOfBoundsException();
		}
		return arg;
	}
	
	public class ArgIndexOutOfBoundsException extends Exception{}
	
}
