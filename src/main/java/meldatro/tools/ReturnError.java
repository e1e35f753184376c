package meldatro.tools;

/**
 * The result of an operation: error 0 means success, any other value comes with a message.
 */
public class ReturnError
{
	public int error;
	public String message;

	public ReturnError()
	{
		// A success carries an empty message, not null.
		this(0, "");
	}

	public ReturnError(int error, String message)
	{
		this.error = error;
		this.message = message;
	}
}
