package com.velsavia.windows;

import java.io.File;

/**
 * Useful directories in Windows.
 */
public class WindowsDirs
{
	/**
	 * These are joined in order below, as APPDATA\Microsoft\Windows\Start Menu.
	 */
	final static private String MICROSOFT = "Microsoft";
	final static private String WINDOWS = "Windows";
	final static private String START_MENU = "Start Menu";
	final static private String PUBLIC = "Public";
	final static private String DESKTOP = "Desktop";

	/**
	 * System.getenv ignores case on Windows, so these lower-case names still match.
	 */
	final static private String WINDIR_ENV_NAME = "windir";
	final static private String APP_DATA_ENV_NAME = "APPDATA";
	final static private String USER_PROFILE = "userprofile";
	final static private String ALL_USERS_PROFILE = "allusersprofile";
	final static private String PROGRAM_DATA_ENV_NAME = "ProgramData";


	/**
	 * Gets the Windows directory.
	 *
	 * @return the Windows directory, or null if this does not exist.
	 */
	static public File getWindowsDirectory()
	{
		// The value is used as it is; whether that folder exists is not checked.
		String rtn = System.getenv(WINDIR_ENV_NAME);
		if (rtn != null)
		{
			return new File(rtn);
		}
		return null;
	}


	/**
	 * Gets the menu directory.
	 * The menu directory is the directory where the Start menu items for All Users or for the current user are stored.
	 *
	 * @param type the user type (all users or current user).
	 * @return the menu directory; if it is not found, the last candidate tried (which may not exist),
	 *         or null if none of the environment variables is set.
	 */
	static public File getMenuDir(UserType type)
	{
		File tmpDir = null;
		// Any other value, null included, takes the all-users branch.
		if (type == UserType.CURRENT_USER)
		{
			String appDataDir = System.getenv(APP_DATA_ENV_NAME);
			if (appDataDir != null)
			{
				tmpDir = new File(appDataDir);
				// Each level is checked before stepping down. When one is missing, tmpDir stays at
				// that missing path, and that path is returned if no later candidate applies.
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, MICROSOFT);
					if (tmpDir.exists())
					{
						tmpDir = new File(tmpDir, WINDOWS);
						if (tmpDir.exists())
						{
							tmpDir = new File(tmpDir, START_MENU);
							if (tmpDir.exists())
								return tmpDir;
						}
					}
				}
			}

			// try again with the user profile environment variable
			String userProfileDir = System.getenv(USER_PROFILE);
			// The fallback replaces tmpDir only when its variable is set.
			if (userProfileDir != null)
			{
				tmpDir = new File(userProfileDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, START_MENU);
					if (tmpDir.exists())
						return tmpDir;
				}
			}
		}
		else // for all users
		{
			// ProgramData is tried first, then allusersprofile.
			String allUsersDir = System.getenv(PROGRAM_DATA_ENV_NAME);
			if (allUsersDir != null)
			{
				tmpDir = new File(allUsersDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, MICROSOFT);
					if (tmpDir.exists())
					{
						tmpDir = new File(tmpDir, WINDOWS);
						if (tmpDir.exists())
						{
							tmpDir = new File(tmpDir, START_MENU);
							if (tmpDir.exists())
								return tmpDir;
						}
					}
				}
			}

			// try again with the all users profile environment variable
			allUsersDir = System.getenv(ALL_USERS_PROFILE);
			if (allUsersDir != null)
			{
				tmpDir = new File(allUsersDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, START_MENU);
					if (tmpDir.exists())
						return tmpDir;
				}
			}
		}

		return tmpDir;
	}


	/**
	 * Gets the desktop directory.
	 * The desktop directory is the directory where the Desktop items for All Users or for the current user are stored.
	 *
	 * @param type the user type (all users or current user).
	 * @return the desktop directory; if it is not found, the last candidate tried (which may not exist),
	 *         or null if none of the environment variables is set.
	 */
	static public File getDesktopDir(UserType type)
	{
		File tmpDir = null;
		if (type == UserType.CURRENT_USER)
		{
			String userProfileDir = System.getenv(USER_PROFILE);
			if (userProfileDir != null)
			{
				tmpDir = new File(userProfileDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, DESKTOP);
					if (tmpDir.exists())
						return tmpDir;
				}
			}
		}
		else // for all users
		{
			// For all users, the Public folder is tried before allusersprofile.
			String allUsersDir = System.getenv(PUBLIC);
			if (allUsersDir != null)
			{
				tmpDir = new File(allUsersDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, DESKTOP);
					if (tmpDir.exists())
						return tmpDir;
				}
			}

			// try again with the all users profile environment variable
			allUsersDir = System.getenv(ALL_USERS_PROFILE);
			if (allUsersDir != null)
			{
				tmpDir = new File(allUsersDir);
				if (tmpDir.exists())
				{
					tmpDir = new File(tmpDir, DESKTOP);
					if (tmpDir.exists())
						return tmpDir;
				}
			}
		}

		return tmpDir;
	}


	/**
	 * For testing.
	 *
	 * @param args command line arguments (ignored).
	 */
	public static void main(String[] args)
	{
		// A null in the output means none of the variables was set.
		System.out.println("Desktop dir for current user=" + WindowsDirs.getDesktopDir(UserType.CURRENT_USER));
		System.out.println("Desktop dir for all users=" + WindowsDirs.getDesktopDir(UserType.ALL_USERS));
		System.out.println("Menu dir for current user=" + WindowsDirs.getMenuDir(UserType.CURRENT_USER));
		System.out.println("Menu dir for all users=" + WindowsDirs.getMenuDir(UserType.ALL_USERS));
	}
}
