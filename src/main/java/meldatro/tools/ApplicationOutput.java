package meldatro.tools;

/**
 * Console output of the whole tool set. Everything goes to standard output unless super quiet
 * mode is on.
 */
public class ApplicationOutput
{
	/**
	 * Also governs println(), so empty lines are silenced too.
	 */
	public static boolean superquiet = false;

	public static void setSuperQuiet(boolean quiet)
	{
		superquiet = quiet;
	}

	public static void print(String s)
	{
		if (!superquiet)
			System.out.print(s);
	}

	public static void println(String s)
	{
		if (!superquiet)
			System.out.println(s);
	}

	public static void println()
	{
		println("");
	}

	/**
	 * The folder the program runs in.
	 */
	public static String getApplicationDir()
	{
		// The working folder at JVM start, not the folder of the jar.
		return System.getProperty("user.dir");
	}
}
