package com.velsavia.platform;

/**
 * A class to determine the (user) Operating System.
 * It must all be public static methods so that it can be run in non-initialised
 * code, such as during installation.
 */
abstract public class OS
{
	private static final String SUNOS_STRING = "SunOS";
	private static final String WINDOWS_STRING = "Windows";
	private static final String LINUX_STRING = "Linux";
	private static final String IRIX_STRING = "Irix";
	private static final String MAC_OS_STRING = "mac os";
	private static final String MAC_OS_SOYLATTE_STRING = "Darwin";
	private static final String WINDOWS_95_STRING = "Windows 95";

	private static final String osName = System.getProperty("os.name");

	/**
	 * Determines whether the operating system is SunOS or Solaris.
	 *
	 * @return true if we think the operating system is SunOS or Solaris.
	 */
	public static boolean isSolaris()
	{
		return (osName != null &&
			osName.length() >= SUNOS_STRING.length() &&
			osName.substring(0, SUNOS_STRING.length()).equalsIgnoreCase(SUNOS_STRING));
	}

	/**
	 * Determines whether the operating system is Windows.
	 *
	 * @return true if we think the operating system is Windows, 95, 98 etc.
	 */
	public static boolean isWindows()
	{
		return (osName != null &&
			osName.length() >= WINDOWS_STRING.length() &&
			osName.substring(0, WINDOWS_STRING.length()).equalsIgnoreCase(WINDOWS_STRING));
	}

	/**
	 * Determines whether the operating system is Secure Windows.
	 *
	 * @return true if the operating system is Windows with a version of 6.0 or later.
	 */
	public static boolean isSecureWindows()
	{
		boolean isSecureWindows = false;

		if (isWindows())
		{
			final String versionString = System.getProperty("os.version", "");
			try
			{
				final float versionNumber = Float.parseFloat(versionString);
				if (versionNumber >= 6.0f)
				{
					isSecureWindows = true;
				}
			}
			catch (NumberFormatException e)
			{
				// don't worry about it
			}
		}

		return isSecureWindows;
	}

	/**
	 * Determines whether the operating system is Linux.
	 *
	 * @return true if we think the operating system is Linux.
	 */
	public static boolean isLinux()
	{
		return (osName != null &&
			osName.length() >= LINUX_STRING.length() &&
			osName.substring(0, LINUX_STRING.length()).equalsIgnoreCase(LINUX_STRING));
	}

	/**
	 * Determines whether the operating system is IRIX.
	 *
	 * @return true if we think the operating system is IRIX.
	 */
	public static boolean isIrix()
	{
		return (osName != null &&
			osName.length() >= IRIX_STRING.length() &&
			osName.substring(0, IRIX_STRING.length()).equalsIgnoreCase(IRIX_STRING));
	}

	/**
	 * Determines whether the operating system is Apple Mac OS or Darwin.
	 *
	 * @return true if we think the operating system is Apple Mac OS or Darwin.
	 */
	public static boolean isMacOS()
	{
		return (osName != null &&
			((osName.length() >= MAC_OS_STRING.length() &&
				osName.substring(0, MAC_OS_STRING.length()).equalsIgnoreCase(MAC_OS_STRING)) ||
				(osName.length() >= MAC_OS_SOYLATTE_STRING.length() &&
					osName.substring(0, MAC_OS_SOYLATTE_STRING.length()).equalsIgnoreCase(MAC_OS_SOYLATTE_STRING))));
	}

	/**
	 * Determines if the operating system is Unix-like (Linux, Irix, Solaris or MacOS).
	 *
	 * @return true if we are under a Unix-like OS.
	 */
	public static boolean isUnix()
	{
		return isLinux() || isMacOS() || isSolaris() || isIrix();
	}

	/**
	 * Determines whether the operating system is Windows 95.
	 *
	 * @return true if we think the operating system is Windows 95.
	 */
	public static boolean isWindows95()
	{
		return (osName != null &&
			osName.length() >= WINDOWS_95_STRING.length() &&
			osName.substring(0, WINDOWS_95_STRING.length()).equalsIgnoreCase(WINDOWS_95_STRING));
	}


	/**
	 * Returns the Operating System name, as given by the JVM.
	 *
	 * @return the OS name.
	 */
	public static String getName()
	{
		return osName;
	}


} // class OS
