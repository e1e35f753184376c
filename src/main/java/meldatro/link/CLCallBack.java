package meldatro.link;

/**
 * Receives the messages of the command it is registered for.
 */
public interface CLCallBack
{
	/**
	 * Called from CLCom's input parsing, so a slow handler holds up the bytes behind it.
	 */
	public abstract void messageReceived(CLMessage message);
}
