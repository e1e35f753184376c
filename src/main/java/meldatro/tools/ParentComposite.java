package meldatro.tools;

/**
 * The window that embeds a programmer view and is told when it closes.
 */
public interface ParentComposite
{
	public abstract void signal(String msg);
}
