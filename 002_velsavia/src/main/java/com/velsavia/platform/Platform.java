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
 * A class to determine various aspects of the Java platform.
 */
public class Platform
{
	private static final String javaVersion = System.getProperty("java.version");
	private static final int javaVersionMajor;

	static
	{
		// try and work out the major version number
		String major;
		if (javaVersion == null)
		{
			major = "17"; // something sensible as a max
		}
		else
		{
			String[] vs = javaVersion.split("\\.");
			if (vs.length == 3)
			{
				if (Integer.parseInt(vs[0]) == 1)
					major = vs[1];
				else
					major = vs[0];
			}
			else if (vs.length >= 1)
			{
				major = vs[0];
			}
			else
			{
				major = javaVersion;
			}
		}

		// parse the major value, removing any trailing non-digit characters
		int javaVersionMajorTemp = 17;
		try
		{
			StringBuilder ss = new StringBuilder();
			for (int i = 0; i < major.length(); i++)
			{
				if (Character.isDigit(major.charAt(i)))
				{
					ss.append(major.charAt(i));
				}
				else
				{
					break;
				}
			}
			major = ss.toString();
			javaVersionMajorTemp = Integer.parseInt(major);
		}
		catch (NumberFormatException e)
		{
			// as a last resort - assume it is 17 or later
		}
		javaVersionMajor = javaVersionMajorTemp;
	}

	/**
	 * Increases font sizes of UI elements.
	 * <p/>
	 * Scales the size of each UI font resource by the
	 * value returned by {@link UIScaling#getUIScale()}, keeping its name and style.
	 */
	static public void setUIFontSize()
	{
		final float factor = UIScaling.getUIScale();
		if (factor == 1.0f)
			return;

		UIDefaults defaults = UIManager.getDefaults();
		for (Enumeration<Object> e = defaults.keys(); e.hasMoreElements(); )
		{
			Object key = e.nextElement();
			Object value = UIManager.get(key);

			if (key instanceof String)
			{
				String sKey = (String) key;

				if (value instanceof javax.swing.plaf.FontUIResource)
				{
					FontUIResource f = (FontUIResource) value;

					int newSize = Math.round(f.getSize() * factor);

					// FontUIResource takes an integer size, so fractional font sizes can't be set here

					FontUIResource resource = new FontUIResource(
						f.getName(),
						f.getStyle(),
						newSize);

					UIManager.put(key, resource);
				}
			}
		}
	}

	/**
	 * Get the Java version number for the JVM the code is running on.
	 *
	 * @return the Java version number for the JVM the code is running on.
	 */
	static public String getJavaVersion()
	{
		return javaVersion;
	}

	/**
	 * Get the major Java version number for the JVM the code is running on.
	 *
	 * @return the major Java version number for the JVM the code is running on (e.g. 5, 11).
	 */
	static public int getJavaVersionMajor()
	{
		return javaVersionMajor;
	}

	/**
	 * Return the directory that is designated as the top-level directory
	 * for the current JVM installation.
	 *
	 * @return the JVM's top-level directory.
	 * @throws IOException if the JVM's top-level directory could not be determined.
	 */
	static public File getJVMHomeDir()
		throws IOException
	{
		final String javaHomeDir = System.getProperty("java.home");
		if (javaHomeDir == null)
		{
			throw new IOException("couldn't determine the Java installation location");
		}

		File jvmDir = new File(javaHomeDir);
		if (new File(jvmDir, "jre").exists()) // use the jre sub-directory if there is one
			jvmDir = new File(jvmDir, "jre");

		return jvmDir;
	} // getJVMHomeDir()

	/**
	 * Determine whether the current JVM is a 64-bit version
	 *
	 * @return true if the current JVM is a 64-bit version (default), false for 32-bit.
	 */
	static public boolean is64BitJVM() {
		final String arch = System.getProperty("os.arch").toLowerCase();
		if (arch != null) {
			return arch.contains("64");
		} 
		
		final String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null) {
			return dataModel.equalsIgnoreCase("64");
		}
		
		// last resort - return true
		return true;
	} // is64BitJVM()

	/**
	 * Returns whether the current user is the root user or not, by running "id -u"
	 * on a Unix-like OS.
	 *
	 * @return true if the user is the root user.
	 */
	public static boolean isUnixRootUser()
	{
		if (OS.isUnix())
		{
			// try running id -u
			try
			{
				final InputStream idIs = Runtime.getRuntime().exec("id -u").getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(idIs));
				final String line = reader.readLine();

				return line.startsWith("0" );
			}
			catch (IOException e)
			{
				return false;
			}
		}
		return false;
	} // isUnixRootUser()

} // class Platform
