package com.velsavia.unix;

import com.velsavia.installer.Installer;
import com.velsavia.io.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

/**
 * Sets up a Unix menu for Jim.
 *
 */
public class UnixMenu
{
    /**
     * Sets up a Unix menu for the specified program components.
     *
     * @param installer           reference to the Installer.
     * @param programs            a list of the program names.
     * @param installFolder       the main install folder.
     * @param allUsers            true if the item should be installed for all users, false if it should be installed just for
     *                            the current user.
     * @param log                 a Log for logging.
     * @throws IOException if there is a problem setting up the module.
     */
    public static void setupMenu(final Installer installer, final List<String> programs, final String installFolder,
                                 final boolean allUsers, final Log log)
            throws IOException
    {
        // The directory file and desktop files are written before the menu layout that refers to
        // them. Every Exec and Icon path points into installFolder, hence the check below.
        log.write("setting up menu on Linux system");

        // The menu name is progName + progVersion, so "Jim" and "2.1" give "Jim2.1". deleteMenu
        // rebuilds the same name from the uninstall properties, so both sides must agree.
        final String programFullName = installer.progName + installer.progVersion;

        File installDir = new File(installFolder);
        if (!installDir.exists() || !installDir.isDirectory())
        {
            log.write("install folder " + installDir + "does not exist or is a regular file.");
            throw new IOException("install folder does not exist or is a regular file");
        }

        // create the corresponding directory file
        UnixMenu.createDesktopDirectory(programFullName, installDir, installer.progVersion, allUsers, log);

        // create the corresponding desktop file for each program
        for (String program : programs)
            UnixMenu.createDesktopFile(program, installDir, installer.progVersion, allUsers, log);

        // create the menu
        UnixMenu.createMenu(programFullName, programs, installDir, installer.progVersion, allUsers, log);

        log.write("menu set up on Linux system");
    } // setupMenu()


    /**
     * Removes a Unix menu for the specified program components.
     *
     * @param programs           a list of the program names.
     * @param uninstallerProps   reference to the Uninstaller properties.
     * @param allUsersHasBeenSet if set, the installation was set up for all users.
     */
    public static void deleteMenu(final List<String> programs, final Properties uninstallerProps,
                                  final boolean allUsersHasBeenSet)
    {
        // A missing Program or Version turns into the text "null" in every file name. The files
        // are then not found and nothing is removed.
        final String progName = uninstallerProps.getProperty("Program");
        final String progVersion = uninstallerProps.getProperty("Version");
        final String menuName = progName + progVersion;

        // delete the corresponding directory file
        UnixMenu.deleteDesktopDirectory(menuName, progVersion, allUsersHasBeenSet);

        // delete the corresponding desktop file for each program
        for (String program : programs)
            UnixMenu.deleteDesktopFile(program, progVersion, allUsersHasBeenSet);

        // delete the menu
        UnixMenu.deleteMenu(menuName, progVersion, allUsersHasBeenSet);
    } // deleteMenu()

    /**
     * Creates a corresponding directory file.
     *
     * @param name         the (short) menu name.
     * @param installFolder the install folder, where icons can be found.
     * @param progVersion  the program version.
     * @param allUsers     true if the menu item should be installed for all users, false if it should be installed just for the current user.
     * @param log          a Log Object for logging.
     * @throws IOException if there was a problem creating the script.
     */
    static void createDesktopDirectory(final String name, final File installFolder, final String progVersion,
                                       final boolean allUsers, final Log log)
            throws IOException
    {
        File menuDataDir = UnixMenu.getMenuDataDir(allUsers, log);
        log.write("Unix menu data dir: " + menuDataDir.toString());

        // create or find the desktop-directories folder
        File desktopDirectoriesDir = new File(menuDataDir, "desktop-directories");
        // mkdir creates a single level and its result is ignored. If the folder cannot be made,
        // the PrintStream below throws FileNotFoundException.
        desktopDirectoriesDir.mkdir();

        // create the directory file
        String desktopFileName = "velsavia" + progVersion + "-" + name + ".directory";
        File desktopFile = new File(desktopDirectoriesDir, desktopFileName);

        // PrintStream overwrites an existing file, so reinstalling the same version replaces the
        // entry.
        PrintStream desktopStream = new PrintStream(desktopFile);
        try
        {
            desktopStream.println("[Desktop Entry]");
            // The name is used unchanged here, so "Jim2.1" looks for "Jim2.132.png". Only desktop
            // files strip a "Tool" suffix.
            desktopStream.println("Icon=" + installFolder + "/Unix/icons/" + name + "32.png");
            desktopStream.println("Type=Directory");
            desktopStream.println("Name=" + name);
        }
        finally
        {
            if (desktopStream != null)
                desktopStream.close();
        }

        log.write("Created desktop directory " + desktopFile.toString() + " in " + desktopFile);
    } // createDesktopDirectory()

    /**
     * Deletes a corresponding directory file.
     *
     * @param name      the (short) menu name.
     * @param progVersion the program version.
     * @param allUsers  true if the menu item should be installed for all users, false if it should be installed just for the current user.
     */
    static void deleteDesktopDirectory(final String name, final String progVersion, final boolean allUsers)
    {
        try
        {
            // A null Log means nothing is logged. A missing or unwritable menu folder ends in the
            // empty catch, and delete's false result for an absent file is ignored.
            final File menuDataDir = UnixMenu.getMenuDataDir(allUsers, null);
            final File desktopDirectoriesDir = new File(menuDataDir, "desktop-directories");
            final String menuFileName = "velsavia" + progVersion + "-" + name + ".directory";
            final File menuFile = new File(desktopDirectoriesDir, menuFileName);
            menuFile.delete();
        }
        catch (IOException e)
        {
            // can't do a thing about it
        }
    } // deleteDesktopDirectory()


    /**
     * Creates a corresponding desktop file for a shell script.
     *
     * @param name      the (short) program name.
     * @param installFolder the main install folder.
     * @param progVersion the program version.
     * @param allUsers  true if the menu item should be installed for all users, false if it should be installed just for the current user.
     * @param log       a Log Object for logging.
     * @throws IOException if there was a problem creating the script.
     */
    static void createDesktopFile(final String name, final File installFolder, final String progVersion,
                                  final boolean allUsers, final Log log)
            throws IOException
    {
        File menuDataDir = UnixMenu.getMenuDataDir(allUsers, log);
        File applicationsDir = new File(menuDataDir, "applications");
        applicationsDir.mkdir();
        // This must match the Filename entries written by createMenu and the name rebuilt by
        // deleteDesktopFile.
        String desktopFileName = "velsavia" + progVersion + "-" + name + ".desktop";
        File desktopFile = new File(applicationsDir, desktopFileName);
        PrintStream desktopStream = new PrintStream(desktopFile);
        desktopStream.println("[Desktop Entry]");
        desktopStream.println("Type=Application");
        desktopStream.println("Categories=Science;ImageProcessing;");
        // Exec is quoted so an install path with spaces stays one argument.
        desktopStream.println("Exec=\"" + installFolder + "/" + name + "\"");

        String iconTrunk = name;
        // "ViewTool" uses icon "View32.png", while "jim" keeps its full name and uses "jim32.png".
        if (name.endsWith("Tool"))
            iconTrunk = name.substring(0, name.length() - 4);
        String iconFile = iconTrunk + "32.png";
        desktopStream.println("Icon=" + installFolder + "/Unix/icons/" + iconFile);
        desktopStream.println("Name=" + name);
        desktopStream.println("Terminal=false");

        desktopStream.close();

        log.write("Created desktop file for " + name + " in " + desktopFile);
    } // createDesktopFile()


    /**
     * Removes a corresponding desktop file for a shell script.
     *
     * @param name      the (short) program name.
     * @param progVersion the program version.
     * @param allUsers  true if the menu item should be installed for all users, false if it should be installed just for the current user.
     */
    static void deleteDesktopFile(final String name, final String progVersion, final boolean allUsers)
    {
        try
        {
            final File menuDataDir = UnixMenu.getMenuDataDir(allUsers, null);
            final File applicationsDir = new File(menuDataDir, "applications");
            final String menuFileName = "velsavia" + progVersion + "-" + name + ".desktop";
            final File menuFile = new File(applicationsDir, menuFileName);
            menuFile.delete();
        }
        catch (IOException e)
        {
            // can't do a thing about it
        }
    } // deleteDesktopFile()

    /**
     * Creates a corresponding menu for the scripts.
     *
     * @param name         the (short) menu name.
     * @param scripts      a List of scripts for the menu.
     * @param installFolder the install folder, where icons can be found.
     * @param progVersion  the program version.
     * @param allUsers     true if the menu item should be installed for all users, false if it should be installed just for the current user.
     * @param log          a Log Object for logging.
     * @throws IOException if there was a problem creating the script.
     */
    static void createMenu(final String name, final List<String> scripts, final File installFolder,
                           final String progVersion, final boolean allUsers, final Log log)
            throws IOException
    {
        // The layout lives under the config folder, not the data folder: /etc/xdg for all users,
        // otherwise XDG_CONFIG_HOME or ~/.config.
        File menuSysconfigDir = UnixMenu.getMenuSysconfigDir(allUsers, log);
        log.write("Unix menu sysconfig dir: " + menuSysconfigDir.toString());

        // create or find the menus folder
        File menusDir = new File(menuSysconfigDir, "menus");
        menusDir.mkdir();

        // create or find the applications-merged folder
        File appsMergedDir = new File(menusDir, "applications-merged");
        // Per the freedesktop menu spec, .menu files in menus/applications-merged are merged into
        // the main applications menu, so no existing menu file has to be edited.
        appsMergedDir.mkdir();

        // create the menu layout file
        String menuFileName = "velsavia" + progVersion + "-" + name + ".menu";
        File menuFile = new File(appsMergedDir, menuFileName);

        PrintStream menuStream = new PrintStream(menuFile);
        menuStream.println("<!DOCTYPE Menu PUBLIC \"-//freedesktop//DTD Menu 1.0//EN\"");
        menuStream.println("\"http://www.freedesktop.org/standards/menu-spec/menu-1.0.dtd\">");
        // A submenu named after the program sits inside a top-level "Velsavia V<version>" menu, so
        // each version gets its own top-level menu.
        menuStream.println("  <Menu>");
        menuStream.println("    <Name>Velsavia V" + progVersion + "</Name>");
        menuStream.println("    <Menu>");
        menuStream.println("      <Name>" + name + "</Name>");
        menuStream.println("      <Directory>velsavia" + progVersion + "-" + name + ".directory</Directory>");
        menuStream.println("      <Include>");
        // An empty scripts list gives an empty Include, and the submenu shows no entries.
        for (String script : scripts)
            menuStream.println("        <Filename>velsavia" + progVersion + "-" + script + ".desktop</Filename>");

        menuStream.println("      </Include>");
        menuStream.println("    </Menu>");
        menuStream.println("  </Menu>");

        menuStream.close();

        log.write("Created menu for " + name + " in " + menuFile);
    } // createMenu()


    /**
     * Deletes a corresponding menu for the scripts.
     *
     * @param name               the (short) menu name.
     * @param progVersion        the program version.
     * @param allUsersHasBeenSet if set, the installation was set up for all users.
     */
    static void deleteMenu(final String name, final String progVersion, final boolean allUsersHasBeenSet)
    {
        try
        {
            final File menuSysconfigDir = UnixMenu.getMenuSysconfigDir(allUsersHasBeenSet, null);

            // find the menus folder
            final File menusDir = new File(menuSysconfigDir, "menus");

            // find the applications-merged folder
            final File appsMergedDir = new File(menusDir, "applications-merged");

            // delete the menu layout file
            final String menuFileName = "velsavia" + progVersion + "-" + name + ".menu";
            final File menuFile = new File(appsMergedDir, menuFileName);
            menuFile.delete();
        }
        catch (IOException e)
        {
            // can't really do anything about it
        }
    } // deleteMenu()


    /**
     * Find the menu data folder.
     *
     * @param allUsers if true, root-user privileges will be demanded.
     * @param log      a Log Object for logging. If null, no logging will be done.
     * @return the menu data folder.
     * @throws IOException if there was a problem finding the folder.
     */
    private static File getMenuDataDir(final boolean allUsers, Log log)
            throws IOException
    {
        // There is no fallback: if /usr/share is not writable, which usually means not root, the
        // call throws instead of using the user's folder.
        if (allUsers)
        {
            File potentialMenuDataDir = new File("/usr/share/");
            if (potentialMenuDataDir.exists() && potentialMenuDataDir.isDirectory() && potentialMenuDataDir.canWrite())
                return potentialMenuDataDir; // got it!
            else
            {
                if (log != null)
                    log.write("no writable public menu directory found");
                throw new FileNotFoundException("Unix menu data directory not found");
            }
        }
        else // return the private menu folder

            // see if the $XDG_DATA_HOME variable is set, and if it is a valid directory
        {
            String xdgDataHome = System.getenv("XDG_DATA_HOME");
            // If XDG_DATA_HOME is set but unusable, there is no fallback to ~/.local/share; the
            // method throws.
            if (xdgDataHome != null)
            {
                File potentialMenuDataDir = new File(xdgDataHome);
                if (potentialMenuDataDir.exists() && potentialMenuDataDir.isDirectory() && potentialMenuDataDir.canWrite())
                    return potentialMenuDataDir; // got it!
            }
            else // use $user.home/.local/share
            {
                String userHome = System.getProperty("user.home");
                if (userHome != null)
                {
                    // The folder must already exist; it is not created here.
                    File potentialMenuDataDir = new File(userHome, ".local/share");
                    if (potentialMenuDataDir.exists() && potentialMenuDataDir.isDirectory() && potentialMenuDataDir.canWrite())
                        return potentialMenuDataDir; // got it!
                }
            }
            if (log != null)
                log.write("no writable private menu directory found");
            throw new FileNotFoundException("Unix menu data directory not found");
        }
    } // getMenuDataDir()


    /**
     * Gets the sysconfig directory.
     *
     * @param allUsers if true, root-user privileges will be requested.
     * @param log      a Log Object for logging. If null, no logging will be done.
     * @return the sysconfig directory.
     * @throws IOException if there was a problem finding the folder.
     */
    private static File getMenuSysconfigDir(final boolean allUsers, final Log log)
            throws IOException
    {
        if (allUsers)
        {
            File potentialSysconfigDir = new File("/etc/xdg");
            if (potentialSysconfigDir.exists() && potentialSysconfigDir.isDirectory() && potentialSysconfigDir.canWrite())
                return potentialSysconfigDir; // got it!
            else
            {
                if (log != null)
                    log.write("no writable sysconfig directory found");
                throw new FileNotFoundException("Unix sysconfig directory not found");
            }
        }
        else // return the private menu folder

            // see if the $XDG_CONFIG_HOME variable is set, and if it is a valid directory
        {
            String xdgConfigHome = System.getenv("XDG_CONFIG_HOME");
            // As with the data folder, a set but unusable XDG_CONFIG_HOME does not fall back to
            // ~/.config.
            if (xdgConfigHome != null)
            {
                File potentialSysconfigDir = new File(xdgConfigHome);
                if (potentialSysconfigDir.exists() && potentialSysconfigDir.isDirectory() && potentialSysconfigDir.canWrite())
                    return potentialSysconfigDir; // got it!
            }
            else // use $user.home/.config
            {
                String userHome = System.getProperty("user.home");
                if (userHome != null)
                {
                    File potentialSysconfigDir = new File(userHome, ".config");
                    if (potentialSysconfigDir.exists() && potentialSysconfigDir.isDirectory() && potentialSysconfigDir.canWrite())
                        return potentialSysconfigDir; // got it!
                }
            }
            if (log != null)
                log.write("no writable private sysconfig directory found");
            throw new FileNotFoundException("Unix sysconfig directory not found");
        }
    } // getMenuSysconfigDir()

} // class UnixMenu
