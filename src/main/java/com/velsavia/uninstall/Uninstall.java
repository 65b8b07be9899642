package com.velsavia.uninstall;

import com.velsavia.io.Log;
import com.velsavia.io.TempDir;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
 * The Uninstaller for Jim.
 *
 */
public class Uninstall
{
  /**
   * Name of file that holds the install properties.
   */
  public static final String UNINSTALL_PROPERTIES_FILE_NAME = "XUninstall.xml";

  /**
   * Name of the batch file.
   */
  private static final String BATCH_FILE_NAME = "uninstall.bat";

  // members
  final Properties uninstallProps = new Properties();
  final String progName;
  final String progVersion;
  final Log log = new Log("uninstall");


  /**
   * Uninstalls the program.
   */
  public static void main(String[] args)
  {
    // turn on text anti-aliasing
    System.getProperties().setProperty("swing.aatext", "true");

    new Uninstall();  // do the uninstall
  }

  /**
   * The Uninstall programs constructor does all the work of uninstalling the program.
   */
  private Uninstall()
  {
    log.write("Launching uninstall ...");

    // On macOS only root may uninstall. An exit status of -1 shows as 255 in the shell.
    if (OS.isMacOS() && !Platform.isUnixRootUser())
    {
      // we're running OS X and not as superuser
      log.write("Not launched by superuser");
      System.err.println("You need to run the uninstaller using sudo");
      System.exit(-1);
    }

    CodeSource componentCodeSrc = Uninstall.class.getProtectionDomain().getCodeSource();
    if (componentCodeSrc == null)
    {
      log.write("ERROR: couldn't find myself.");
      System.exit(-1);
    }
    URL componentUrl = componentCodeSrc.getLocation();
    File jarFolder = null;
    try
    { // find the folder containing the jar file
      URI componentUri = componentUrl.toURI();
      // getSchemeSpecificPart decodes %-escapes, so a jar path with spaces still resolves. The
      // folder holding this jar is the one that gets deleted, not InstallLocation.
      String jarFileName = componentUri.getSchemeSpecificPart();
      jarFolder = (new File(jarFileName)).getCanonicalFile().getParentFile();

      // find the uninstall properties
      FileInputStream uninstallPropsIS = new FileInputStream(new File(jarFolder, UNINSTALL_PROPERTIES_FILE_NAME));
      log.write("Read config file " + UNINSTALL_PROPERTIES_FILE_NAME);
      try
      {
        uninstallProps.loadFromXML(uninstallPropsIS);
      }
      catch (IOException e)
      {
        log.write("ERROR: could not read uninstaller configuration file: " + e.getMessage());
        System.exit(-1);
      }
    }
    catch (IOException e)
    {
      log.write("ERROR: configuration file not found: " + e.getMessage());
      System.exit(-1);
    }
    catch (URISyntaxException e)
    {
      log.write(e, "couldn't load jar file: " + e.getMessage());
      System.exit(-1);
    }

    // get the program name
    this.progName = uninstallProps.getProperty("Program");
    // System.exit never returns, so a missing Program or Version never reaches the prompt or
    // uncustomise.
    if (this.progName == null)
    {
      log.write("ERROR: could not read Program from config file");
      System.exit(-1);
    }
    log.write("Program=" + progName);

    // get the program version
    this.progVersion = uninstallProps.getProperty("Version");
    if (this.progVersion == null)
    {
      log.write("ERROR: could not read Version from config file");
      System.exit(-1);
    }
    log.write("Version=" + progVersion);

    try
    {
      // check whether they really want to uninstall
      final Object[] options = {"Cancel Uninstallation", "Continue Uninstallation"};
      int answer = JOptionPane.showOptionDialog(
              null,
              "Really uninstall " + this.progName + " " + this.progVersion + "?",
              "Warning",
              JOptionPane.DEFAULT_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[0]);

      // Index 1 is "Continue Uninstallation". Closing the dialog returns -1 and counts as a
      // cancel.
      if (answer != 1) // cancelled, or the dialog closed
        System.exit(0);
    }
    catch (Throwable e)
    {
      // something has gone wrong with the display - try in text mode
      boolean proceed = false;
      // Reached when no display can be used, for example in a headless session. Only "yes" or "y",
      // in any case, lets the uninstall go on.
      Scanner scanner = new Scanner(System.in);
      System.out.print("Really uninstall " + this.progName + " " + this.progVersion + "? [yes/no]: ");
      String answer = scanner.next();
      if (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("y"))
        proceed = true;
      if (!proceed)
      {
        System.out.println("Uninstallation cancelled.");
        System.exit(0);
      }
    }

    // The order matters. uncustomise lists the install folder to find menu entries, so it must run
    // before the files go. The batch file then removes what this running JVM still holds open,
    // such as its own jar.
    if (jarFolder != null)
    {
      // First do the pre-uninstall activity
      PreUninstall.uncustomise(this);

      // do the deletion
      deleteFolder(jarFolder);

      // now batch delete the installation folder (after we exit)
      batchDelete(jarFolder);

      System.exit(0); // we succeeded
    }

    System.exit(-1); // didn't succeed - jar folder not found
  } // constructor

  /**
   * Writes and runs a batch file that deletes the specified folder once this program has exited.
   *
   * @param folder the folder to delete.
   */
  private void batchDelete(File folder)
  {
    File tempDir = TempDir.DEFAULT_TEMP_DIRECTORY;
    File batchFile = new File(tempDir, Uninstall.BATCH_FILE_NAME);

    // Any leftover file from an earlier run is removed before the new script is written.
    if (batchFile.exists())
      batchFile.delete();

    try
    {
      log.write("Creating batch file for final deletion: " + batchFile.getCanonicalPath());
      final PrintStream batchStream = new PrintStream(batchFile);
      batchStream.println("@echo off");
      // Pinging localhost twice waits about a second, so this JVM has exited before the folder is
      // removed. The script deletes itself last.
      batchStream.println("ping -n 2 localhost > NUL");
      batchStream.println("del /Q \"" + folder.getCanonicalPath() + "\" > NUL");
      batchStream.println("rmdir /Q \"" + folder.getCanonicalPath() + "\" > NUL");
      batchStream.println("del /Q \"" + batchFile.getCanonicalPath() + "\"");
      batchStream.close();
      if (!batchFile.exists())
        log.write("batch file " + batchFile + " not created");
      else
      {
        ProcessBuilder pb = new ProcessBuilder("\"" + batchFile.getCanonicalPath() + "\"");
        pb.redirectErrorStream(true);
        pb.start();
        log.write("executed batch file for final deletion");
      }
    }
    catch (IOException e)
    {
      log.write("could not batch delete: " + e.getMessage());
    }
  } // batchDelete()

  /**
   * Deletes the specified folder and its children, deleting them on exit if they couldn't be deleted.
   *
   * @param folder the folder to delete.
   */
  private static void deleteFolder(File folder)
  {
    // Children go first because a non-empty folder cannot be deleted. Anything still locked is
    // queued with deleteOnExit, which only runs when the JVM shuts down normally, as System.exit
    // does.
    File[] files = folder.listFiles();
    for (File file : files)
    {
      if (file.isDirectory())
      {
        deleteFolder(file);
      }
      else
      {
        file.delete();
        if (file.exists())
          file.deleteOnExit(); // didn't delete so delete on exit
      }
    } // for
    folder.delete();
    if (folder.exists())
      folder.deleteOnExit(); // delete on exit
  }

} // class Uninstall
