package meldatro.link;

/**
 * Receives the bytes that arrive on a ManagedSerialPort, one call per byte.
 */
public interface SerialPortClient
{
	/**
	 * ch is one received byte; the parser keeps its frame state between calls.
	 */
	public abstract boolean serialPortInputParser(int ch);
}
