package meldatro.tools;

import java.net.URL;
import java.util.Map;

/**
 * A boot loader that brings the flash kernel into the target over a serial port.
 */
public interface Downloader
{
	public abstract void configureTiming(int transmitPause_ms, int transmitBurst);
	public abstract int loadData(URL url);
	public abstract boolean open(String comPort, int baudRate, int transmitTimeout_ms);
	public abstract boolean program(Map progOptions, AppIO app);
	public abstract void close();
	/**
	 * Unlike close(), leaves the serial port open.
	 */
	public abstract void closeButNotSerial();
}
