package com.velsavia.postunpack;

import com.velsavia.installer.InstallerFrame;
import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;
import com.velsavia.unix.UnixMenu;
import com.velsavia.windows.WindowsMenu;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Post-unpack customisation class for setting up scripts, menus etc.
 * <p/>
 * All methods are static.
 */
public class PostUnpack
{
	/**
	 * In the UNIX or Windows scripts, the actual string used for substitution
	 * of the path to the java command.
	 */
	static final String JAVA_COMMAND_STRING = "JAVA_CMD";

	/**
	 * In the UNIX or Windows scripts, the actual string used for substitution
	 * of the path to the Jim install folder.
	 */
	static final String JIM_INSTALL_FOLDER_STRING = "JIM_INSTALL_FOLDER";

	/**
	 * The name of the jre subdirectory.
	 */
	static final String JRE_DIR_NAME = "jre";
	
	/**
	 * The directory that will contain the macOS app bundles saved in the tar file.
	 */
	private static final String MACOS_FOLDER_NAME = "MacOS";

	/**
	 * The name of the tar file containing the macOS apps.
	 */
	private static final String MACOS_APPS_TAR_FILE_NAME = "MacOSApps.tar";

	/**
	 * Customise the installation.
	 * <p/>
	 * If Windows: creates Windows Start Menu items with icons, and a desktop shortcut.
	 * <p/>
	 * If Linux: sets the execute permission, edits the command files so they
	 * are correct for this platform, and sets up menus.
	 * <p/>
	 * If Mac OS: extracts the Mac OS apps.
	 * <p/>
	 * On all platforms, copies the JRE to the Jim install folder.
	 *
	 * @param frame the parent frame for any error messages etc.
	 * @param label JLabel to print progress to.
	 * @param bar   JProgressBar to indicate roughly how much has been done.
	 * @throws IOException if something went wrong.
	 */
	public static void customise(final InstallerFrame frame,
								 final JLabel label,
								 final JProgressBar bar)
		throws IOException
	{
		Log log = frame.installer.log;
		log.write("os.name=" + System.getProperty("os.name"));
		log.write("os.version=" + System.getProperty("os.version"));

		try
		{
			Properties installerProperties = frame.installer.installerProps;
			String installFolderName = installerProperties.getProperty("InstallLocation");
			if ( (installFolderName == null) ||
				 (installFolderName.isEmpty()) )
			{
				log.write("could not determine Jim install folder.");
				throw new IOException("could not determine Jim install folder.");
			}
			log.write("Jim is installed at " + installFolderName);

			File javaHomeDir = Platform.getJVMHomeDir();
			String javaCommandString = installerProperties.getProperty("InvokingJavaCommand");
			if ( (javaCommandString == null) ||
				 (javaCommandString.length() == 0) )
			{
				javaCommandString = getJavaCommand(javaHomeDir);
			}
			log.write("path to java command=" + javaCommandString);

			// check validity of JVM
			try
			{
				if (javaHomeDir == null)
				{
					throw new IOException("could not determine the Java installation location");
				}
				log.write("Java home dir=" + javaHomeDir);
			}
			catch (Exception e)
			{
				log.write("could not finalise installation: " + e.getMessage());
				throw new IOException("could not finalise installation: " + e.getMessage());
			}

			if (OS.isWindows())
			{
				log.write("isSecureWindows=" + OS.isSecureWindows());

				// find folder containing icons for Windows
				File windowsDir = new File(installFolderName, "Windows");
				File iconDir = new File(windowsDir, "icons");
				log.write("folder for Windows icons=" + iconDir.getAbsolutePath());

				WindowsMenu menu = new WindowsMenu(log);

				// customise the menu items
				File installFolder = new File(installFolderName);
				String[] files = installFolder.list();
				label.setText("Setting up menu");
				bar.setValue(0);
				bar.setMaximum(files.length);
				for (String fileName : files)
				{
					log.write("checking " + fileName);
					bar.setValue(bar.getValue()+1);
					if (fileName.endsWith(".exe"))
					{
						String toolName = fileName.substring(0, fileName.length() - 4);
						label.setText("Adding menu item for " + toolName);
						File iconFile = new File(iconDir, toolName + ".ico");
						try
						{
							menu.addMenuItem(
								frame.installer.progName + frame.installer.progVersion,
								toolName,
								installFolderName,
								fileName, // the exe file name
								iconFile);
							log.write("added windows menu item for " + toolName);
						}
						catch (IOException e)
						{
							// don't generate an error here - just tell the user, and keep going
							log.write("couldn't add windows menu item for " + toolName + ": " + e.getMessage());
						}
					}
				}

				// add desktop shortcut:
				final String shortcutName = "Jim " + frame.installer.progVersion;
				final String exeName = "Jim" + frame.installer.progVersion + ".exe";
				final File iconFile = new File(iconDir, "Jim" + frame.installer.progVersion + ".ico");
				try
				{
					menu.addDesktopShortcut(shortcutName, // name of shortcut
						installFolderName,
						exeName, // the exe to run
						iconFile);
				}
				catch (IOException e)
				{
					// don't generate an error here - just tell the user, and keep going
					log.write("couldn't add desktop shortcut for " + shortcutName + ": " + e.getMessage());
				}

			}

			if (OS.isLinux())
			{
				log.write("operating system is Linux");
				log.write("setting up launch scripts");

				// find shell scripts installed in Jim directory
				File installFolder = new File(installFolderName);
				String[] files = installFolder.list();
				List<String> scriptNames = new LinkedList<String>();
				label.setText("Setting up scripts");
				bar.setValue(0);
				bar.setMaximum(files.length);

				// edit and setup permissions on the Jim UNIX scripts:
				for (String fileName : files)
				{
					bar.setValue(bar.getValue()+1);
					File candidateFile = new File(installFolderName, fileName);
					if (candidateFile.isFile())
					{
						// it's a normal file, not a directory
						// now check that it is a valid script, not a binary
						if (isScript(candidateFile))
						{
							try
							{
								label.setText("Setting up " + candidateFile.getName());
								editUnixScript(candidateFile,
									javaCommandString,
									installFolderName,
									log);
								scriptNames.add(fileName);
							}
							catch (IOException e)
							{
								log.write("could not change permission for " + candidateFile + ": " + e.getMessage());
								// don't quit just for this
							}
						}
					}
				}

				// set up menus
				try
				{
					UnixMenu.setupMenu(frame.installer, scriptNames, installFolderName, PostUnpack.isUnixRootUser(), log);
				}
				catch (IOException e)
				{
					log.write(e.getMessage());
				}

			}

			if (OS.isMacOS())
			{
				log.write("operating system is Mac OS");
				label.setText("Setting up Mac OS apps");
				bar.setValue(0);
				bar.setMaximum(1);

				// extract the Jim macOS apps
				extractMacOSApps(installFolderName, log);

				bar.setValue(1);
			}

			if (!OS.isWindows())
			{
				// edit RunTool
				try
				{
					File unixDir = new File(installFolderName, "Unix");
					File runToolFile = new File(unixDir, "RunTool");
					editUnixScript(runToolFile, javaCommandString, installFolderName, log);

				}
				catch (IOException e)
				{
					log.write("could not change permission for RunTool: " + e.getMessage());
					// don't quit just for this
				}
			}


			// finally copy the JRE
			label.setText("Copying JRE to Jim install folder");
			try
			{
				copyJRE(javaHomeDir, installFolderName, label, log);
			}
			catch (IOException e)
			{
				log.write("couldn't copy JRE: " + e.getMessage());
				// don't generate an error here - just tell the user
				try
				{
					JOptionPane.showMessageDialog(frame,
						"Couldn't copy JRE to " + installFolderName + ": " + e.getMessage() + ".",
						"Install failed!",
						JOptionPane.ERROR_MESSAGE);
				}
				catch (HeadlessException hE)
				{
					// no display available, so output an error message to System.err
					System.err.println("ERROR: couldn't copy JRE to " + installFolderName + ": " + e.getMessage() + ".");
				}
			}
			label.setText("Done");
		}
		catch (Throwable t)
		{
			label.setText("Done with error(s)");
			log.write(t);
		}
		finally
		{
			bar.setValue(bar.getMaximum());
		}

	} // customise()

	/**
	 * Work out the appropriate command for running Java on this platform.
	 *
	 * @param javaHomeDir the JVM installation directory.
	 * @return the command to run java on this platform.
	 */
	static String getJavaCommand(final File javaHomeDir)
	{
		return new File(new File(javaHomeDir, "bin"), "java").toString();
	} // getJavaCommand(File)

	/**
	 * Edit a Unix script on this platform.
	 * <p/>
	 * Sets up the relevant script for this platform.  The script uses symbolic
	 * substitutions for the Java executable and the install folder.  These
	 * are replaced by the actual values.  The script is also given read and
	 * execute permission.
	 *
	 * @param file          the script File to edit.
	 * @param javaCommand   the path to the Java command line interpreter.
	 * @param installFolder the Jim install folder.
	 * @param log           the Log to write progress to.
	 * @throws IOException if the file could not be edited.
	 */
	static void editUnixScript(final File file,
							   final String javaCommand,
							   final String installFolder,
							   final Log log)
		throws IOException
	{
		LineNumberReader in = new LineNumberReader(new FileReader(file));
		List<String> linesOfFile = new LinkedList<String>();
		try
		{
			// read the file, substituting the symbolic strings
			String line = null;
			while ((line = in.readLine()) != null)
			{
				linesOfFile.add(line.replace(JAVA_COMMAND_STRING, javaCommand).replace(JIM_INSTALL_FOLDER_STRING, installFolder));
			}
		}
		catch (IOException e)
		{
			// keep whatever lines were read
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		// write back the edited file
		if (linesOfFile.size() > 0)
		{
			// first delete the original file
			boolean deleted = file.delete();
			if (!deleted)
			{
				throw new IOException("could not modify script " + file);
			}
		}

		// now create the new one
		PrintWriter out = new PrintWriter(file);
		try
		{
			for (String line : linesOfFile)
			{
				out.println(line);
			}
		}
		finally
		{
			if (out != null)
				out.close();
		}
		file.setReadable(true, false);
		file.setExecutable(true, false);
		log.write("edited and changed read/execute permission on " + file.getAbsolutePath());
	} // editUnixScript()

	/**
	 * Copy the JRE to the jre sub-folder of the Jim install folder.
	 *
	 * @param jreDir     the JRE directory the copy.
	 * @param installDir the Jim install directory.
	 * @param label      JLabel to print progress to.
	 * @param log        the Log to write progress to.
	 * @throws IOException if the JRE could not be copied.
	 */
	static private void copyJRE(final File jreDir,
								final String installDir,
								final JLabel label,
								final Log log)
		throws IOException
	{

		// make the new jre directory to receive the files
		File destJREDir = new File(installDir, JRE_DIR_NAME);
		destJREDir.mkdir();
		destJREDir.setReadable(true, false);
		destJREDir.setExecutable(true, false);

		// now copy everything
		File sourceJREDir = jreDir;
		if (OS.isMacOS()) {
			// on Mac OS, the Java directory containing Contents/Home is copied, and has to retain its name
			sourceJREDir = jreDir.getParentFile().getParentFile(); // Contents/Home to the Java directory
			String javaDirName = sourceJREDir.getName();
			sourceJREDir = sourceJREDir.getParentFile();
			log.write("copying JRE from " + sourceJREDir.getAbsolutePath() + "/" + javaDirName + " to " + destJREDir.getAbsolutePath());

			// we need to do this using tar, since the JVM does lots of symbolic links
			copyUsingTar(sourceJREDir, javaDirName, destJREDir, log);
		}
		else
		{
			log.write("copying JRE from " + sourceJREDir.getAbsolutePath() + " to " + destJREDir.getAbsolutePath());

			copyRecursively(sourceJREDir, destJREDir, label);
		}
		log.write("JRE copied from " + sourceJREDir.getAbsolutePath() + " to " + destJREDir.getAbsolutePath());
	} // copyJRE(File, String)

	/**
	 * Copy the JRE to a specific folder on Mac OS.
	 * <p/>
	 * This is implemented using tar, since the JVM does lots of symbolic links.
	 *
	 * @param sourceDir       the source directory.
	 * @param javaDirName     the name of the Java directory inside the sourceDir directory.
	 * @param destDir         the destination directory.
	 * @param log             the Log to write progress to.
	 * @throws IOException if the JRE could not be copied.
	 */
	static private void copyUsingTar(final File sourceDir,
									 final String javaDirName,
									 final File destDir,
									 final Log log)
		throws IOException
	{
		// this has to be done in 2 parts (create and extract), piping one tar process into the other,
		// so that the symbolic links are preserved
		String[] tarCommand = new String[] {"tar", "cf", "-", javaDirName};
		log.write("tar create command: " + String.join(" ", tarCommand));
		Process tarProcess = Runtime.getRuntime().exec(tarCommand, null, sourceDir);

		if (tarProcess == null)
		{
			log.write("JRE could not be copied (could not get process)");
			return;
		}

		try

		(
			InputStream tarInputStream = tarProcess.getInputStream();
			InputStreamReader isr2 = new InputStreamReader(tarProcess.getErrorStream());)
		{
			String[] untarCommand = new String[] {"tar", "xf", "-"};
			log.write("tar extract command: " + String.join(" ", untarCommand));
			Process untarProcess = Runtime.getRuntime().exec(untarCommand, null, destDir);
			if (untarProcess == null)
			{
				log.write("JRE could not be copied (could not get process)");
				return;
			}

			try
			(
				OutputStream outputStream = untarProcess.getOutputStream();)
			{
				// now read from the tarInputStream, and write the bytes to output stream
				byte[] buffer = new byte[8192];
				int len;
				while ((len = tarInputStream.read(buffer)) > 0)
				{
					outputStream.write(buffer, 0, len);
				}
			}

			// change the quarantine status for all the copied files, so they can be run
			String[] xattrCommand = new String[] {"xattr", "-dr", "com.apple.quarantine", javaDirName};
			log.write("xattr command: " + String.join(" ", xattrCommand));
			Process xattrProcess = Runtime.getRuntime().exec(xattrCommand, null, destDir);

			if (xattrProcess == null)
			{
				log.write("JRE quarantine status could not be changed (could not get process)");
				return;
			}
			try
			{
				int retval = xattrProcess.waitFor();
				if (retval != 0)
				{
					log.write("JRE quarantine status could not be changed (return code=" + retval + ")");
				} else {
					log.write("JRE quarantine status changed");
				}
			}
			catch (InterruptedException e)
			{
				log.write("JRE quarantine status could not be changed (interrupted)");
			}
		}
		catch (IOException e)
		{
			log.write("JRE could not be copied: " + e.getMessage());
		}

	} // copyUsingTar()

	/**
	 * Copy a source directory recursively (all files and sub-directories) to a destination directory.
	 *
	 * @param sourceDir the source directory to copy.
	 * @param destDir   the destination directory.
	 * @param label     JLabel to print progress to.
	 * @throws IOException if the JRE could not be copied.
	 */
	static private void copyRecursively(final File sourceDir,
										final File destDir,
										final JLabel label)
		throws IOException
	{

		File[] files = sourceDir.listFiles();
		for (File file : files)
		{
			if (file.isDirectory())
			{
				String dirName = file.getName();
				File subDir = new File(destDir, dirName);
				subDir.mkdir();
				subDir.setReadable(true, false);
				subDir.setExecutable(true, false);
				// read it recursively
				copyRecursively(file, subDir, label);
			}
			else
			{
				String fileName = file.getName();
				// don't copy src.zip
				if (!fileName.equalsIgnoreCase("src.zip"))
				{
					File newFile = new File(destDir, fileName);
					Files.copy(file.toPath(), newFile.toPath(), // note use of toPath() from File
						StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					label.setText("Copied JRE file " + file.getName());
				}
			}
		}

	} // copyRecursively()

	/**
	 * Extract the Mac OS apps contained in 'MacOS/MacOSApps.tar' into the install folder.
	 *
	 * @param installFolder the Jim install folder.
	 * @param log the Log to send messages to.
	 * @throws IOException if the apps could not be extracted.
	 */
	private static void extractMacOSApps(String installFolder,
										 Log log)
		throws IOException
	{
		File installDir = new File(installFolder);
		File macOsDir = new File(installDir, MACOS_FOLDER_NAME);
		File tarFile = new File(macOsDir, MACOS_APPS_TAR_FILE_NAME);
		if (!tarFile.exists())
		{
			log.write("MacOS apps could not be created: tar file " + tarFile.getAbsolutePath() + " does not exist.");
			throw new IOException("MacOS apps could not be created: tar file " + tarFile.getAbsolutePath() + " does not exist");
		}

		String[] pbCommand = new String[] {"tar", "pxf", tarFile.getAbsolutePath()};
		Process pbProcess = Runtime.getRuntime().exec(pbCommand, null, installDir);

		if (pbProcess == null)
		{
			log.write("MacOS apps could not be created (could not get extraction process)");
			throw new IOException("MacOS apps could not be created (could not get extraction process)");
		}

		try
		{
			int retval = pbProcess.waitFor();
			if (retval != 0)
			{
				log.write("MacOS apps could not be created (return code=" + retval + ")");
				throw new IOException("MacOS apps could not be created (return code=" + retval + ")");
			}
			log.write("created MacOS apps");
		}
		catch (InterruptedException e)
		{
			log.write("MacOS apps could not be created (interrupted)");
			throw new IOException("MacOS apps could not be created (interrupted)");
		}

	} // extractMacOSApps()

	/**
	 * Determine whether a file is likely to be a script.
	 * <p/>
	 * A file is determined to be a script if:
	 * <UL>
	 * <LI>The first line begins with the String '#!/bin/bash', '#!/bin/zsh', '#!/bin/sh',
	 * '#!/bin/csh' or '#!/bin/tcsh'</LI>
	 * </UL>
	 *
	 * @param file the File to test.
	 * @return true if the file is likely to be a script.
	 */
	private static boolean isScript(File file)
	{
		try
		{
			LineNumberReader in = new LineNumberReader(new FileReader(file));
			String firstLine = in.readLine();
			in.close();

			final boolean result = firstLine != null &&
				(firstLine.startsWith("#!/bin/bash") || firstLine.startsWith("#!/bin/zsh") || firstLine.startsWith("#!/bin/sh") || firstLine.startsWith("#!/bin/csh") || firstLine.startsWith("#!/bin/tcsh"));
			return result;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns whether this is the root user or not.
	 *
	 * @return true if the user is the root user.
	 */
	public static boolean isUnixRootUser()
	{
		String userName = System.getProperty("user.name");

		if (userName != null)
			return userName.equalsIgnoreCase("root");
		return false;
	}

} // class PostUnpack
