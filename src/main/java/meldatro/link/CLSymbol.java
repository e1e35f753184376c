/*
 * Named, addressed symbol whose contents move in and out as bytes.
 */
package meldatro.link;

public interface CLSymbol 
{
	public abstract String getName();
	public abstract long getAddress();
	public abstract void dataIn(byte[] inData);
	public abstract byte[] dataOut();
}
