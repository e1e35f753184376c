package meldatro.link;

/**
 * The monitor link to a running target, as CodeClient uses it.
 */
public interface CLConnection
{
	public abstract String getCodeGUID();
	/**
	 * Same return codes as CLCom.sendMessage: 0 on success, negative on failure.
	 */
	public abstract int sendMessage(CLMessage msg, int timeout, CLCallBack cb);
	public abstract void registerCallback(int cmd, CLCallBack cb);
	public abstract void retireCallback(int cmd);
	public abstract void retireAllSymbols();
	public abstract void registerSymbol(CLSymbol symbol);
}
