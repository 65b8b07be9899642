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
 * Uninstalls the Velsavia toolkit Java package and executables.
 */
public class Uninstall
{
	public static final String UNINSTALL_PROPERTIES_FILE_NAME   = "XUninstall.xml";
	private static final   String BATCH_FILE_NAME               = "uninstall.bat";
	final Properties uninstallProps = new Properties();
	final String     progName;
	final String     progVersion;

	final Log log = new Log("uninstall");

	/**
	 * The main method.
	 */
	public static void main(String[] args)
	{
		// anti-alias text elements
		System.getProperties().setProperty("swing.aatext", "true");

		new Uninstall();
	}

	/**
	 * Private constructor.
	 */
	private Uninstall()
	{
		log.write("Launching uninstall ...");

		if (OS.isMacOS() && !Platform.isUnixRootUser())
		{
			log.write("Not launched by superuser");
			System.err.println("You need to run the uninstaller using sudo");
			System.exit(-1);
		}


		// locate myself
		CodeSource codeSource = Uninstall.class.getProtectionDomain().getCodeSource();
		if (codeSource == null)
		{
			log.write("ERROR: couldn't find myself.");
			System.exit(-1);
		}
		final URL jar_url = codeSource.getLocation();
		File installDir = null;
		try
		{
			final URI jar_uri = jar_url.toURI();
			String jarPath = new File(jar_uri.getSchemeSpecificPart()).getCanonicalPath();
			File jar_file = new File(jarPath);
			installDir = jar_file.getParentFile();

			// read in the uninstall properties file from the same folder
			FileInputStream propsFR = new FileInputStream(new File(installDir, UNINSTALL_PROPERTIES_FILE_NAME));
			log.write("Read config file " + UNINSTALL_PROPERTIES_FILE_NAME);
			try
			{
				uninstallProps.loadFromXML(propsFR);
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
		progName = uninstallProps.getProperty("Program");
		if (progName == null)
		{
			log.write("ERROR: could not read Program from config file");
			System.exit(-1);
		}
		log.write("Program=" + progName);

		// get the program version number
		progVersion = uninstallProps.getProperty("Version");
		if (progVersion == null)
		{
			log.write("ERROR: could not read Version from config file");
			System.exit(-1);
		}
		log.write("Version=" + progVersion);

		try
		{
			// bring up a confirmation window to allow users a last chance to abort
			Object[] options = {"Cancel Uninstallation", "Continue Uninstallation"};
			int n = JOptionPane.showOptionDialog(null,
				"Really uninstall " + progName + " " + progVersion + "?",
				"Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]);

			if (n == 0)
				System.exit(0);
		}
		catch (Throwable t)
		{
			// headless
			Scanner s = new Scanner(System.in);
			System.out.print("Really uninstall " + progName + " " + progVersion + "? [yes/no]: ");
			String ans = s.next();
			if (ans.equalsIgnoreCase("yes") || ans.equalsIgnoreCase("y"))
			{ }
			else
			{
				System.out.println("Uninstallation cancelled.");
				System.exit(0);
			}
		}

		if (installDir != null)
		{
			// un-customise the install
			PreUninstall.uncustomise(this);

			// batch delete the rest of the stuff
			deleteFolder(installDir); // clean up the folder as much as possible
			batchDelete(installDir);
			System.exit(0);
		}
		System.exit(-1);
	} // constructor

	/**
	 * Creates a batch file to delete all files and folders in the install folder.
	 * <p>This is because we have to delete the file containing the currently running code from something else.
	 */
	private void batchDelete(File installDir)
	{
		// make a temporary batch file for the uninstall
		File batchFile = new File(TempDir.DEFAULT_TEMP_DIRECTORY, BATCH_FILE_NAME);
		if (batchFile.exists())
			batchFile.delete();
		try
		{
			log.write("Creating batch file for final deletion: " + batchFile.getCanonicalPath());
			PrintStream batchStream = new PrintStream(batchFile);
			batchStream.println("@echo off");

			// pause briefly to give the running uninstaller a chance to close
			batchStream.println("ping -n 2 localhost > NUL");

			// delete the uninstall program etc.
			batchStream.println("del /Q \"" + installDir.getCanonicalPath() + "\" > NUL");
			batchStream.println("rmdir /Q \"" + installDir.getCanonicalPath() + "\" > NUL");
			batchStream.println("del /Q \"" + BATCH_FILE_NAME + "\"");
			batchStream.close();
			if (batchFile.exists())
			{
				ProcessBuilder pb = new ProcessBuilder("\"" + batchFile.getCanonicalPath() + "\"");
				pb.redirectErrorStream(true);
				Process p = pb.start();
				log.write("executed batch file for final deletion");
			}
			else
			{
				log.write("batch file " + batchFile + " not created");
			}
		}
		catch (IOException e)
		{
			log.write("could not batch delete: " + e.getMessage());
		}
	} // batchDelete()

	/**
	 * Recursively deletes a folder.
	 *
	 * @param folder the folder to delete.
	 */
	private static void deleteFolder(File folder)
	{
		for (File file : folder.listFiles())
		{
			if (file.isDirectory())
				deleteFolder(file);
			else
			{
				file.delete();
				if (file.exists())
					file.deleteOnExit();
			}
		}
		folder.delete();
		if (folder.exists())
			folder.deleteOnExit();
	} // deleteFolder()
}
