package com.velsavia.io;

import com.velsavia.platform.OS;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * TempDir is a class for determining where temporary files should be stored.
 */
public class TempDir
{
	/**
	 * The default temporary directory for the current run-time environment.
	 */
	public static final File DEFAULT_TEMP_DIRECTORY = getDefaultTempDirectory();

	/**
	 * Returns the name of the default temp directory.
	 *
	 * @return the name of the default temp directory.
	 */
	public static String getDefaultTempDirectoryName()
	{
		return DEFAULT_TEMP_DIRECTORY.getAbsolutePath();
	}

	/**
	 * Determines where to store temporary files.
	 *
	 * @return a valid write-able directory, will be the user directory (or 'tmp')
	 * as a last resort.
	 */
	private static File getDefaultTempDirectory()
	{
		try
		{
			final File tempFile = File.createTempFile("XInstall",
				null); // default suffix
			if (tempFile.exists())
			{
				return tempFile.getParentFile();
			}
		}
		catch (IOException e)
		{
			// don't worry - we'll try other methods.
		}

		String tempDirName = null;
		File tempDir = null;

		// then look at the java.io.tmpdir system property
		try
		{
			tempDirName = System.getProperty("java.io.tmpdir");
			if (tempDirName != null &&
				canWriteTo(tempDirName))
			{
				return new File(tempDirName);
			}
		}
		catch (Exception e)
		{
			tempDir = null;
		}

		if (OS.isUnix())
		{
			tempDirName = "/tmp";
			if (!canWriteTo(tempDirName))
			{
				tempDirName = "/temp";
			}
			if (!canWriteTo(tempDirName))
			{
				tempDirName = "/usr/tmp";
			}
			if (!canWriteTo(tempDirName))
			{
				tempDirName = "/usr/temp";
			}
			if (!canWriteTo(tempDirName) &&
				OS.isMacOS())
			{
				tempDirName = "/private/tmp";
			}
			if (canWriteTo(tempDirName))
			{
				return new File(tempDirName);
			}
		}

		else if (OS.isWindows()) // Windows
		{
			// we check four directories:

			// temp under home directory
			tempDir = new File(System.getProperty("user.home"), "temp");
			if (canWriteTo(tempDir))
			{
				return tempDir;
			}

			// tmp under home directory
			tempDir = new File(System.getProperty("user.home"), "tmp");
			if (canWriteTo(tempDir))
			{
				return tempDir;
			}

			// /Temp under current drive
			tempDir = new File("/Temp");
			if (canWriteTo(tempDir))
			{
				return tempDir;
			}

			// /tmp on current drive
			tempDir = new File("/tmp");
			if (canWriteTo(tempDir))
			{
				return tempDir;
			}
		}

		// last resort
		final String userDir = System.getProperty("user.dir", "tmp");
		return new File(userDir);
	} // getDefaultTempDirectory

	// private implementation
	/**
	 * Determines if we can write to a given place.
	 *
	 * @param pathname the place to try.
	 * @return true if we could write there.
	 */
	private static boolean canWriteTo(String pathname)
	{
		return canWriteTo(new File(pathname));
	} // canWriteTo(String)

	/**
	 * Determines if we can write to a given place.
	 *
	 * @param tocheck The directory to try.
	 * @return true if we could write there.
	 */
	private static boolean canWriteTo(File tocheck)
	{
		if (tocheck.exists())
		{
			// try writing a temporary file:
			File tempFile = new File(tocheck,
				"XInstall" + new Random().nextInt() + ".tmp");
			try
			{
				tempFile.createNewFile();
				if (tempFile.exists())
				{
					tempFile.delete();
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (IOException e)
			{
				if (tempFile.exists())
				{
					tempFile.delete();
				}
			}
		}
		// we couldn't create the temporary file:
		return false;
	} // canWriteTo(File)

} // class TempDir
