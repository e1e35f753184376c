package meldatro.tools;

/**
 * What a loader reports to the application that runs it.
 */
public interface AppIO
{
	public abstract void signal(String msg);
	/**
	 * Progress of the running job as a fraction of the whole.
	 */
	public abstract void updateProcess(double fraction);
	public abstract void debugWriteLn(String msg);
	public abstract void statusWrite(String msg);
}
