package com.velsavia.uninstall;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.postunpack.PostUnpack;
import com.velsavia.unix.UnixMenu;
import com.velsavia.windows.WindowsMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Performs some system-level uninstall tasks (See the Java class {@link com.velsavia.postunpack.PostUnpack PostUnpack})
 * <p>Removes the menu items and shortcuts that were created when the application was installed.
 */
public class PreUninstall
{
	/**
	 * Removes the menu items and desktop shortcuts created at install time.
	 *
	 * @param uninstall an Uninstall object.
	 */
	public static void uncustomise(Uninstall uninstall)
	{
		Log log = uninstall.log;

		log.write("os.name=" + System.getProperty("os.name"));
		log.write("os.version=" + System.getProperty("os.version"));
		try
		{
			Properties uninstallProps = uninstall.uninstallProps;
			String installDirName = uninstallProps.getProperty("InstallLocation");
			if (installDirName == null || installDirName.isEmpty())
			{
				log.write("could not determine install folder.");
				throw new IOException("could not determine install folder.");
			}
			log.write("Jim is installed at " + installDirName);

			if (OS.isWindows())
			{
				log.write("isSecureWindows=" + OS.isSecureWindows());

				// get the folder containing the icon files
				File iconFilesFolder = new File(new File(installDirName, "Windows"), "icons");

				log.write("folder for Windows icons=" + iconFilesFolder.getAbsolutePath());

				WindowsMenu menu = new WindowsMenu(log);
				File installFolder = new File(installDirName);
				String[] installFileNames = installFolder.list();

				// delete the menu item for each executable
				for (String installFileName : installFileNames)
				{
					log.write("checking " + installFileName);
					if (installFileName.endsWith(".exe"))
					{
						String installFileBaseName = installFileName.substring(0, installFileName.length() - 4);
						File iconFile = new File(iconFilesFolder, installFileBaseName + ".ico");
						menu.deleteMenuItem(uninstall.progName + uninstall.progVersion, installFileBaseName);
						log.write("deleted windows menu item for " + installFileBaseName);
					}
				}

				// delete the desktop shortcut
				menu.deleteDesktopShortcut("Jim " + uninstall.progVersion);
			}

			if (OS.isLinux())
			{
				log.write("operating system is Linux");
				// find the shell script files in the install folder
				File installDir = new File(installDirName);
				String[] fileNames = installDir.list();
				List<String> scriptFiles = new LinkedList<>();
				for (String fileName : fileNames)
				{
					File file = new File(installDirName, fileName);
					if (file.isFile())
					{
						// try to read the first line. If it can't be read, then the file is not
						// executable for us, so skip it.
						try
						{
							LineNumberReader firstLine = new LineNumberReader(new FileReader(file));
							String line = firstLine.readLine();
							firstLine.close();
							if (line != null)
							{
								if (line.startsWith("#!/bin/sh") ||
									line.startsWith("#!/bin/bash") ||
									line.startsWith("#!/bin/csh") ||
									line.startsWith("#!/bin/tcsh"))
									scriptFiles.add(fileName);
							}
						}
						catch (FileNotFoundException e)
						{
							log.write("could not change permission: " + e.getMessage());
						}
						catch (IOException e)
						{
							log.write("could not change permission for " + file + ": " + e.getMessage());
						}
					}
				}
				UnixMenu.deleteMenu(scriptFiles, uninstallProps, PostUnpack.isUnixRootUser());
			}
		}
		catch (Throwable e)
		{
			log.write(e);
		}
	}
}
