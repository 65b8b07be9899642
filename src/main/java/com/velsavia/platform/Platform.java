package com.velsavia.platform;

import com.velsavia.util.UIScaling;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Utilities to provide information about the platform on which we're running.
 */
public class Platform
{
	/**
	 * The asserted Java Version.
	 */
	private static final String javaVersion = System.getProperty("java.version");

	/**
	 * The major part of the Java Version number.
	 */
	private static final int javaVersionMajor;

	static
	{
		String s = "17"; // default if the version can't be determined
		if (Platform.javaVersion != null)
		{
			String[] fields = Platform.javaVersion.split("\\.");
			if (fields.length == 3)
			{
				int major = Integer.parseInt(fields[0]);
				if (major == 1) // legacy format
					s = fields[1];
				else
					s = fields[0];
			}
			else if (fields.length >= 1) // should be e.g. 24-ea if an early access release
				s = fields[0];
			else
				s = Platform.javaVersion;
		}

		int major_version = 17;
		try
		{
			StringBuilder digits = new StringBuilder();
			// Only leading digits are parsed, so "24-ea" becomes 24. With no leading digit the
			// empty string fails to parse and the default 17 stays.
			for (int i = 0; ((i < s.length()) && Character.isDigit(s.charAt(i))); i++)
				digits.append(s.charAt(i));

			major_version = Integer.parseInt(digits.toString());
		}
		catch (NumberFormatException nfe)
		{
		}

		javaVersionMajor = major_version;
	}

	/**
	 * Sets the font size for all Swing components to a size appropriate to the current UI scale factor.
	 */
	public static void setUIFontSize()
	{
		float scale_factor = UIScaling.getUIScale();
		// A scale of 1.0 leaves the defaults alone. Each call multiplies the current sizes again,
		// so two calls at 1.5 turn 12 into 18 and then 27.
		if (scale_factor != 1.0f)
		{
			UIDefaults defaults = UIManager.getDefaults();

			Enumeration<Object> e = defaults.keys();
			while (e.hasMoreElements())
			{
				Object key = e.nextElement();
				Object value = defaults.get(key);

				if (key instanceof String)
				{
					if (value instanceof FontUIResource)
					{
						FontUIResource font = (FontUIResource)value;
						// Sizes are rounded to the nearest point: 13 at scale 1.25 is 16.25,
						// giving 16.
						int new_size = Math.round(font.getSize() * scale_factor);
						// A FontUIResource is put back, not a plain Font, so it is still treated
						// as a look-and-feel default.
						UIManager.put(key, new FontUIResource(font.getName(), font.getStyle(), new_size));
					}
				}
			}
		}
	}

	/**
	 * Gets the JVM version (e.g. "17.0.0.1").
	 */
	public static String getJavaVersion()
	{
		return Platform.javaVersion;
	}

	/**
	 * Gets the major JVM version (e.g. 17 for Java 17).
	 */
	public static int getJavaVersionMajor()
	{
		return Platform.javaVersionMajor;
	}

	/**
	 * Gets the location for the Java installation.
	 * @return a File representing the absolute path of the Java installation location.
	 * This will normally be the JRE sub-directory of the JVM installation, unless the JVM has no JRE sub-directory, in which case the top-level directory is returned.
	 * @throws IOException if the location could not be determined.
	 */
	public static File getJVMHomeDir() throws IOException
	{
		String javaLoc = System.getProperty("java.home");
		if (javaLoc == null)
			throw new IOException("couldn't determine the Java installation location");

		File javaInstallLocation = new File(javaLoc);

		// use the jre sub-directory if there is one
		if ((new File(javaInstallLocation, "jre")).exists())
			javaInstallLocation = new File(javaInstallLocation, "jre");

		return javaInstallLocation;
	}

	/**
	 * Determines whether the Java Virtual Machine is a 64-bit version.
	 * The following properties are used to determine the JVM architecture, tried in order.
	 * os.arch
	 * sun.arch.data.model
	 * @return true if the JVM appears to be 64-bit.
	 * If the info can't be determined from the system properties we assume 64-bit.
	 */
	public static boolean is64BitJVM()
	{
		String arch = System.getProperty("os.arch").toLowerCase();
		if (arch != null)
			return arch.contains("64");
		else
		{
			arch = System.getProperty("sun.arch.data.model");
			if (arch != null)
				return arch.equalsIgnoreCase("64");
			else // don't know
				return true;
		}
	}

	/**
	 * Determines whether we are a Unix root user or equivalent.
	 * This will only work on Unix systems.
	 * @return true if EUID == 0.
	 */
	public static boolean isUnixRootUser()
	{
		if (OS.isUnix())
		{
			try
			{
				// The command id -u prints the effective numeric user id, and root's is 0. On
				// non-Unix systems, or when the command can't run, false is returned.
				Process process = Runtime.getRuntime().exec("id -u");
				InputStream stdoutStream = process.getInputStream();
				BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdoutStream));
				String uid = stdoutReader.readLine();

				return uid.startsWith("0");
			}
			catch (IOException ioe)
			{
			}
		}
		return false;
	}
}
