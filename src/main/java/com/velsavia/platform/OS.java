package com.velsavia.platform;

/**
 * Utility methods to determine the Operating System on which we are running.
 */
public abstract class OS
{
	/**
	 * The String that the Unix Operating System gives for Solaris.
	 */
	private final static String SUNOS_STRING = "SunOS";

	/**
	 * The String that the Microsoft Windows Operating System gives.
	 */
	private final static String WINDOWS_STRING = "Windows";

	/**
	 * The String that the Unix Operating System gives for Linux.
	 */
	private final static String LINUX_STRING = "Linux";

	/**
	 * The String that IRIX Operating System gives.
	 */
	private final static String IRIX_STRING = "Irix";

	/**
	 * The String that the Apple Macintosh Operating System gives.
	 */
	private final static String MAC_OS_STRING = "mac os";

	/**
	 * Alternative String that the Apple Macintosh Operating System may give.
	 */
	private final static String MAC_OS_SOYLATTE_STRING = "Darwin";

	/**
	 * The String that the Microsoft Windows Operating System gives for Windows 95.
	 */
	private final static String WINDOWS_95_STRING = "Windows 95";

	/**
	 * String representing the name of the Operating System we are running on (populated from the os.name property).
	 */
	private final static String osName = System.getProperty("os.name");

	/**
	 * Indicates whether this Operating System is Solaris.
	 *
	 * @return true if Solaris is the Operating System, else false.
	 */
	public static boolean isSolaris()
	{
		// Case-insensitive prefix match. The length check keeps substring from throwing on short
		// names, and a null os.name makes every check here return false.
		return ((osName != null) &&
				(osName.length() >= OS.SUNOS_STRING.length()) &&
				(osName.substring(0, OS.SUNOS_STRING.length()).equalsIgnoreCase(OS.SUNOS_STRING)));
	}

	/**
	 * Indicates whether this Operating System is Microsoft Windows.
	 *
	 * @return true if Microsoft Windows is the Operating System, else false.
	 */
	public static boolean isWindows()
	{
		return ((osName != null) &&
				(osName.length() >= OS.WINDOWS_STRING.length()) &&
				(osName.substring(0, OS.WINDOWS_STRING.length()).equalsIgnoreCase(OS.WINDOWS_STRING)));
	}

	/**
	 * Indicates whether this Operating System appears to be Microsoft Windows with an os.version of at least 6.
	 * @return true if Microsoft Windows is the Operating System and its version is at least 6 (Vista or later).
	 */
	public static boolean isSecureWindows()
	{
		if (isWindows())
		{
			String osVersion = System.getProperty("os.version", "");
			try
			{
				// os.version must parse as a single float: "6.1" gives 6.1 and "10.0" gives 10.0,
				// both true. A missing property gives "", which throws and falls through to false,
				// as does any value with two dots such as "6.1.7601".
				float version = Float.parseFloat(osVersion);
				return version >= 6.0f;
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		// Reached for non-Windows systems and for unparseable versions.
		return false;
	}

	/**
	 * Indicates whether this Operating System is Linux.
	 *
	 * @return true if Linux is the Operating System, else false.
	 */
	public static boolean isLinux()
	{
		return ((osName != null) &&
				(osName.length() >= OS.LINUX_STRING.length()) &&
				(osName.substring(0, OS.LINUX_STRING.length()).equalsIgnoreCase(OS.LINUX_STRING)));
	}

	/**
	 * Indicates whether this Operating System is IRIX.
	 *
	 * @return true if IRIX is the Operating System, else false.
	 */
	public static boolean isIrix()
	{
		return ((osName != null) &&
				(osName.length() >= OS.IRIX_STRING.length()) &&
				(osName.substring(0, OS.IRIX_STRING.length()).equalsIgnoreCase(OS.IRIX_STRING)));
	}

	/**
	 * Indicates whether this Operating System is an Apple Macintosh.
	 *
	 * @return true if Apple Macintosh is the Operating System, else false.
	 */
	public static boolean isMacOS()
	{
		// Either prefix counts as Mac OS, so names starting with "Mac OS X" or "Darwin" both
		// match.
		return ((osName != null) && (
				((osName.length() >= OS.MAC_OS_STRING.length()) &&
				(osName.substring(0, OS.MAC_OS_STRING.length()).equalsIgnoreCase(OS.MAC_OS_STRING))) ||
				((osName.length() >= OS.MAC_OS_SOYLATTE_STRING.length()) &&
				(osName.substring(0, OS.MAC_OS_SOYLATTE_STRING.length()).equalsIgnoreCase(OS.MAC_OS_SOYLATTE_STRING)))
		));
	}

	/**
	 * Indicates whether this Operating System belongs to the UNIX family.
	 *
	 * @return true if the Operating System belongs to the UNIX family, else false.
	 */
	public static boolean isUnix()
	{
		// Only these four prefixes count; Windows and unrecognised names give false.
		return (OS.isLinux() || OS.isMacOS() || OS.isSolaris() || OS.isIrix());
	}

	/**
	 * Indicates whether this Operating System is Windows 95.
	 *
	 * @return true if Microsoft Windows 95 is the Operating System, else false.
	 */
	public static boolean isWindows95()
	{
		// Any name matching here also satisfies isWindows().
		return ((osName != null) &&
				(osName.length() >= OS.WINDOWS_95_STRING.length()) &&
				(osName.substring(0, OS.WINDOWS_95_STRING.length()).equalsIgnoreCase(OS.WINDOWS_95_STRING)));
	}

	/**
	 * Gets the name of the Operating System as defined in the os.name property.
	 *
	 * @return a String representing the Operating System name.
	 */
	public static String getName()
	{
		// Read once when the class loads, so later changes to os.name are not seen. This may be
		// null when the property is unset.
		return osName;
	}
} // End of OS class
