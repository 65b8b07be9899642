package com.velsavia.io;

import com.velsavia.platform.OS;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Tries to get the location of a suitable temporary directory for temporary files.
 */
public class TempDir
{
	/**
	 * The default temporary directory.
	 * This should represent a temporary directory that we can write to.
	 */
	public final static File DEFAULT_TEMP_DIRECTORY = TempDir.getDefaultTempDirectory();

	/**
	 * Returns the absolute path of the default temporary directory.
	 * @return the fully quailified name of the directory.
	 */
	public static String getDefaultTempDirectoryName()
	{
		// DEFAULT_TEMP_DIRECTORY is computed once, when the class is loaded, so this returns the
		// same path for the whole run.
		return TempDir.DEFAULT_TEMP_DIRECTORY.getAbsolutePath();
	}

	/**
	 * Gets the temporary directory.
	 * This gets the directory suitable for temporary files at the time this method was called.
	 * If no writeable location is found, the user's current directory is returned.
	 */
	private static File getDefaultTempDirectory()
	{
		// first, try to create a temporary file, and find where it has been created
		try
		{
			// The probe file is created in the JVM's default temporary directory, so its parent is
			// the answer. The probe is deleted before returning.
			File tmp = File.createTempFile("XInstall", null);
			if (tmp.exists())
			{
				tmp.delete(); // the probe file is not needed any more
				return tmp.getParentFile();
			}
		}
		catch (IOException ioe)
		{
			// couldn't use the default temporary file mechanism
		}

		File temp;
		File candidate;

		try
		{
			// If java.io.tmpdir is unset, the File constructor throws on null, and the catch lets
			// the search go on.
			temp = new File(System.getProperty("java.io.tmpdir"));
			if (canWriteTo(temp))
				return temp;
		}
		catch (Exception ex)
		{
			// something went wrong
		}

		// Each Unix fallback is tried only when the previous one is not writeable, and on Mac OS
		// /private/tmp is tried last. The final check is needed because the last name tried may
		// also fail.
		if (OS.isUnix())
		{
			String tmpDir = "/tmp";
			// check that we can write to the default temporary directory
			if (!canWriteTo(tmpDir))
				tmpDir = "/temp";

			if (!canWriteTo(tmpDir))
				tmpDir = "/usr/tmp";

			if (!canWriteTo(tmpDir))
				tmpDir = "/usr/temp";

			if (!canWriteTo(tmpDir))
			{
				// on MacOS, try another location
				if (OS.isMacOS())
					tmpDir = "/private/tmp";
			}

			if (canWriteTo(tmpDir))
				return new File(tmpDir);
		}
		else if (OS.isWindows())
		{
			// try some home directory places
			candidate = new File(System.getProperty("user.home"), "temp");
			if (canWriteTo(candidate))
				return candidate;

			candidate = new File(System.getProperty("user.home"), "tmp");
			if (canWriteTo(candidate))
				return candidate;

			// try some other places for writeable temporary directory
			candidate = new File("/Temp");
			if (canWriteTo(candidate))
				return candidate;

			candidate = new File("/tmp");
			if (canWriteTo(candidate))
				return candidate;
		}

		// try the user's current directory at the time the VM was launched.
		temp = new File(System.getProperty("user.dir", "tmp"));
		return temp;
	}

	/**
	 * Determines whether it is possible to write to the directory represented by the abstract pathname.
	 * This is done by trying to create a new temporary file in the directory: if that is possible,
	 * the directory must be writeable.
	 *
	 * @param pathname the abstract pathname of the directory to be tested.
	 * @return true if it is possible to write to the directory, else false.
	 */
	private static boolean canWriteTo(String pathname)
	{
		return canWriteTo(new File(pathname));
	}

	/**
	 * Determines whether it is possible to write to the given directory.
	 *
	 * @param directory the File object representing the directory.
	 * This must be a directory - it is an error to pass a regular file object.
	 * @return true if it is possible to write to the directory, else false.
	 */
	private static boolean canWriteTo(File directory)
	{
		boolean result = true;

		// A missing directory counts as not writeable, and nothing is created for it.
		if (!directory.exists())
			result = false; // there is no such thing as a directory that doesn't exist
		else
		{
			// create the temporary file's name
			Random r = new Random();
			// The random number makes a clash with an existing file unlikely.
			String tmpFileName = "XInstall" + r.nextInt() + ".tmp";

			File tmpFile = new File(directory, tmpFileName);

			try
			{
				// the file shouldn't exist, but it might
				tmpFile.createNewFile();
				if (!tmpFile.exists())
					result = false;
			}
			catch (IOException ioe)
			{
				result = false;
			}
			finally
			{
				// clean up
				if (tmpFile.exists())
					tmpFile.delete();
			}
		}

		return result;
	}
}
// end of TempDir
