/*
 * Undoes the desktop integration of an installed program before its files are removed; Uninstall
 * calls uncustomise before it deletes the install folder, because this code still lists that
 * folder's contents. The install location comes from the InstallLocation property. On Windows,
 * each .exe name in that folder is turned into a Start menu item to remove, and then the desktop
 * shortcut is removed. On Linux, the shell scripts are collected and UnixMenu removes their menu
 * files.
 */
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

public class PreUninstall
{
  /**
   * Reverses the "customisations" to the file system.
   *
   * @param uninstall reference to the Uninstall object.
   */
  public static void uncustomise(Uninstall uninstall)
  {
    final Log log = uninstall.log;
    log.write("os.name=" + System.getProperty("os.name"));
    log.write("os.version=" + System.getProperty("os.version"));
    try
    {
      final Properties uninstallProps = uninstall.uninstallProps;

      // get install folder
      final String installFolder = uninstallProps.getProperty("InstallLocation");
      // The IOException thrown here is caught by the Throwable handler at the end, so uncustomise
      // only logs and returns, and the caller still goes on to delete files.
      if (installFolder == null || installFolder.isEmpty())
      {
        log.write("could not determine install folder.");
        throw new IOException("could not determine install folder.");
      }

      log.write("Jim is installed at " + installFolder);

      if (OS.isWindows())
      {
        log.write("isSecureWindows=" + OS.isSecureWindows());

        final File installationFolder = new File(installFolder);
        final File windowsFolder = new File(installationFolder, "Windows");
        final File iconsFolder = new File(windowsFolder, "icons");
        log.write("folder for Windows icons=" + iconsFolder.getAbsolutePath());
        final WindowsMenu menu = new WindowsMenu(log);
        // If the folder is absent, list() returns null, and the loop below then fails into the
        // Throwable handler.
        final String[] instFiles = installationFolder.list();

        // delete all Start menu items
        for (String instFile : instFiles)
        {
          log.write("checking " + instFile);
          if (instFile.endsWith(".exe"))
          {
            // Strips the four-character ".exe" suffix; for example, "Jim.exe" (length 7) becomes
            // substring(0, 3), which is "Jim".
            final String withoutExtension = instFile.substring(0, instFile.length() - 4);
            // The menu folder name is progName and progVersion joined with no separator.
            menu.deleteMenuItem(uninstall.progName + uninstall.progVersion, withoutExtension);
            log.write("deleted windows menu item for " + withoutExtension);
          }
        }
        // now delete the desktop shortcut
        menu.deleteDesktopShortcut("Jim " + uninstall.progVersion);
      } // end of Windows-specific stuff

      if (OS.isLinux())
      {
        log.write("operating system is Linux");
        final String[] installedPrograms = new File(installFolder).list();
        List<String> installedScripts = new LinkedList<String>(); // will hold shell scripts only
        for (String installedProgram : installedPrograms)
        {
          File programFile = new File(installFolder, installedProgram);

          if (programFile.isFile())
          {
            // first see if it's a shell script
            try
            {
              // Only the first line is read to look for a shebang. The names collected must match
              // those given to UnixMenu.createDesktopFile, since the .desktop file names are
              // rebuilt from them.
              LineNumberReader reader = new LineNumberReader(new FileReader(programFile));
              String firstLine = reader.readLine();
              reader.close();
              if (firstLine != null &&
                  (firstLine.startsWith("#!/bin/sh") ||
                   firstLine.startsWith("#!/bin/bash") ||
                   firstLine.startsWith("#!/bin/csh") ||
                   firstLine.startsWith("#!/bin/tcsh")))
              {
                // programFile is a shell script
                installedScripts.add(installedProgram);
              }
            }
            catch (FileNotFoundException e)
            {
              // A file that cannot be read is only logged and skipped, so any menu entry for it is
              // left in place.
              log.write("could not change permission: " + e.getMessage());
            }
            catch (IOException e)
            {
              log.write("could not change permission for " + programFile + ": " + e.getMessage());
            }
          }
        }

        // The boolean selects the system-wide /usr/share and /etc/xdg folders when true, and the
        // per-user XDG or home folders otherwise.
        UnixMenu.deleteMenu(installedScripts, uninstallProps, PostUnpack.isUnixRootUser());
      } // end of Linux-specific stuff
    }
    catch (Throwable e)
    {
      // Catching Throwable means no failure here stops the caller's deletion of the install
      // folder.
      log.write(e);
    }
  } // uncustomise()

} // class PreUninstall
