package com.velsavia.windows;

import com.velsavia.io.Log;

import java.io.File;
import java.io.IOException;

import mslinks.ShellLink;

/**
 * Windows Menu Items.
 */
public class WindowsMenu
{
	private final Log log;

	/**
	 * Creates a WindowsMenu object.
	 *
	 * @param log the log file to write messages to.
	 */
	public WindowsMenu(Log log)
	{
		this.log = log;
	}


	/**
	 * Adds an item in the Start menu to run an application.
	 * If possible, the item is added for ALL users.  If the current user does not have permission to add
	 * the menu item to the All Users menu, then the item is added for the current user only.
	 *
	 * @param subMenuName  the optional name of a sub-menu to add. May be null, in which case no sub-menu is added.
	 * @param itemName     the menu item name.
	 * @param workingDir   the working directory for the shortcut file.
	 * @param targetName   the name of the executable.
	 * @param iconFilename the icon file to use for the menu item.
	 *
	 * @throws IOException if the menu item could not be added.
	 */
	public void addMenuItem(String subMenuName, String itemName, String workingDir, String targetName, File iconFilename) throws IOException
	{
		if (this.log != null)
			this.log.write("adding menu for " + itemName);
		File menuDir = WindowsDirs.getMenuDir(UserType.ALL_USERS);
		if (!menuDir.exists() || !menuDir.canWrite())
		{
			this.log.write("menu directory for all users (" + menuDir + ") is not writable");
			menuDir = WindowsDirs.getMenuDir(UserType.CURRENT_USER);
		}

		if (menuDir.exists() && menuDir.canWrite())
		{
			if (subMenuName != null && subMenuName.trim().length() > 0)
			{
				menuDir = new File(menuDir, subMenuName.trim());  // adding a sub-directory in the Programs menu
				menuDir.mkdir();  // create it
				if (menuDir.exists() && menuDir.canWrite())  // confirm that the sub-menu has been created
					this.log.write("create sub-menu " + subMenuName);
				else
				{
					this.log.write("could not create sub-menu " + subMenuName + " as " + menuDir.getAbsolutePath());
					throw new IOException("could not create sub-menu " + subMenuName);
				}
			}

			this.log.write("creating menu item in " + menuDir.getAbsolutePath());
			ShellLink sl = ShellLink.createLink(new File(workingDir, targetName).getAbsolutePath());
			sl.setWorkingDir(workingDir);
			sl.setIconLocation(iconFilename.getAbsolutePath());
			sl.saveTo(new File(menuDir, itemName + ".lnk").getPath());
			this.log.write("added menu");
		}
		else
		{
			this.log.write("menu directory for current user (" + menuDir + ") is not writable");
			this.log.write("could not add menu for " + itemName);
			throw new IOException("could not add menu; menu dir " + menuDir + " does not exist or is not writable");
		}
	}


	/**
	 * Attempts to delete a Start menu item and optional sub-directory.
	 *
	 * @param itemName    the name of the menu item.
	 * @param subMenuName the optional sub-menu name. If null no sub-menu is searched for.
	 */
	public void deleteMenuItem(String subMenuName, String itemName)
	{
		this.log.write("deleting menu item for: " + itemName);
		File menuDir = WindowsDirs.getMenuDir(UserType.ALL_USERS);
		if (menuDir.exists())
		{
			if (subMenuName != null && subMenuName.length() > 0)
				menuDir = new File(menuDir, subMenuName);
			if (!menuDir.exists())
				menuDir = null;
		}
		else
			menuDir = null;

		if (menuDir == null)
		{
			menuDir = WindowsDirs.getMenuDir(UserType.CURRENT_USER);
			if (subMenuName != null && subMenuName.length() > 0)
				menuDir = new File(menuDir, subMenuName);
			if (!menuDir.exists())
				menuDir = null;
		}

		if (menuDir == null)
			this.log.write("menu dir for " + subMenuName + " does not exist");
		else
		{
			File linkFile = new File(menuDir, itemName + ".lnk");
			if (linkFile.exists())
			{
				linkFile.delete();
				if (linkFile.exists())
					this.log.write("menu item " + itemName + " could not be deleted");
			}
			else
				this.log.write("menu item for " + itemName + " does not exist and cannot be deleted");

			menuDir.delete();  // delete the directory if it is empty
		}

	}


	/**
	 * Adds an icon on the desktop to run an application.
	 * If possible, the icon is added for ALL users.  If the current user does not have permission to add
	 * the icon to the desktop for all users, then the icon is added for the current user only.
	 *
	 * @param name        the desktop shortcut name. May not be null.
	 * @param workingDir   the working directory for the shortcut file.
	 * @param targetName   the name of the executable.
	 * @param iconFilename the icon file to use for the shortcut.
	 *
	 * @throws IOException if the shortcut could not be added.
	 */
	public void addDesktopShortcut(String name, String workingDir, String targetName, File iconFilename) throws IOException
	{
		if (this.log != null)
			this.log.write("adding desktop shortcut for " + name);
		File desktopDir = WindowsDirs.getDesktopDir(UserType.ALL_USERS);
		if (!desktopDir.exists() || !desktopDir.canWrite())
			desktopDir = WindowsDirs.getDesktopDir(UserType.CURRENT_USER);

		if (desktopDir.exists() && desktopDir.canWrite())
		{
			this.log.write("creating desktop shortcut in " + desktopDir.getAbsolutePath());
			ShellLink sl = ShellLink.createLink(new File(workingDir, targetName).getAbsolutePath());
			sl.setWorkingDir(workingDir);
			sl.setIconLocation(iconFilename.getAbsolutePath());
			sl.saveTo(new File(desktopDir, name + ".lnk").getPath());
			this.log.write("added desktop shortcut");
		}
		else
		{
			this.log.write("desktop directory (" + desktopDir + ") is not writable");
			this.log.write("could not add desktop shortcut for " + name);
			throw new IOException("could not add desktop directory; desktop dir " + desktopDir + " does not exist or is not writable");
		}
	}


	/**
	 * Attempts to delete a desktop shortcut.
	 *
	 * @param name       the name of the shortcut.
	 */
	public void deleteDesktopShortcut(String name)
	{
		if (this.log != null)
			this.log.write("deleting desktop shortcut for " + name);
		File desktopDir = WindowsDirs.getDesktopDir(UserType.ALL_USERS);
		if (!desktopDir.exists())
			desktopDir = WindowsDirs.getDesktopDir(UserType.CURRENT_USER);

		if (!desktopDir.exists())
			this.log.write("desktop directory (" + desktopDir + ") does not exist");
		else
		{
			File linkFile = new File(desktopDir, name + ".lnk");
			if (linkFile.exists())
			{
				linkFile.delete();
				if (linkFile.exists())
					this.log.write("desktop link " + linkFile + " could not be deleted");
			}
			else
				this.log.write("desktop link " + linkFile + " is not present and therefore was not deleted");
		}
	}
}
