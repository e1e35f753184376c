/*
 * Declares what callers can do with one serial port: open it with line settings and a
 * SerialPortClient for the incoming bytes, close it, write single bytes or arrays, set DTR and
 * RTS, and ask about overflow.
 */
package meldatro.link;

import java.io.IOException;

/**
 * A serial port handed out by SerialPortManager, one object per physical port.
 */
public interface ManagedSerialPort
{
	public abstract void open(int bitRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException;
	public abstract void close() throws IOException;
	public abstract boolean isOpen();
	public abstract void write(int c) throws IOException;
	public abstract void write(byte[] c) throws IOException;
	public abstract boolean overflowOccured();
	public abstract void setDTR(boolean set) throws IOException;
	public abstract void setRTS(boolean set) throws IOException;
}
