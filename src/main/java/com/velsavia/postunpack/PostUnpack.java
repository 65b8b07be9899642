package com.velsavia.postunpack;

import com.velsavia.installer.InstallLocationPanel;
import com.velsavia.installer.Installer;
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
 * Does post-unpacking customisation after the release is unpacked.
 */
public class PostUnpack
{
	/**
	 * The string in the launch scripts that is substituted with the correct path to the java command.
	 */
	static final String JAVA_COMMAND_STRING = "JAVA_CMD";

	/**
	 * The string in the launch scripts that is substituted with the correct path to the Jim install
	 * folder.
	 */
	static final String JIM_INSTALL_FOLDER_STRING = "JIM_INSTALL_FOLDER";

	/**
	 * The name of the directory which holds the JRE.
	 */
	static final String JRE_DIR_NAME = "jre";

	/**
	 * The name of the MacOS folder in the release.
	 */
	private static final String MACOS_FOLDER_NAME = "MacOS";

	/**
	 * The name of the MacOS apps tar file.
	 */
	private static final String MACOS_APPS_TAR_FILE_NAME = "MacOSApps.tar";

	/**
	 * Does the post-unpacking customisation.
	 *
	 * @param frame the installer frame for this OS.
	 * @param label the label which contains progress information.
	 * @param bar   the progress bar.
	 * @throws IOException if the install failed.
	 */
	public static void customise(final InstallerFrame frame,
								 final JLabel label,
								 final JProgressBar bar)
		throws IOException
	{
		// Steps run in this order: per-OS menus or scripts, the shared RunTool edit, then the JRE
		// copy. A failed JRE copy is reported but does not stop the method, while any other
		// uncaught Throwable ends it through the outer catch.
		final Log log = frame.installer.log;
		log.write("os.name=" + System.getProperty("os.name"));
		log.write("os.version=" + System.getProperty("os.version"));
		try
		{
			final Properties props = frame.installer.installerProps;

			/* Determine the install location for Jim. */
			final String installLocation = props.getProperty(InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME);
			// A missing or empty install location is fatal before anything is changed.
			if (installLocation == null || installLocation.isEmpty())
			{
				log.write("could not determine Jim install folder.");
				throw new IOException("could not determine Jim install folder.");
			}
			log.write("Jim is installed at " + installLocation);

			/*
			 * Find the java command that was used to invoke the installer
			 */
			final File javaHomeDir = Platform.getJVMHomeDir();
			// The java command that ran the installer is preferred. Otherwise bin/java under the
			// JVM home is used, e.g. /usr/java/default/jre/bin/java when a jre sub-directory
			// exists.
			String javaCmd = props.getProperty(Installer.INVOKING_JAVA_COMMAND_PROPERTY_NAME);
			if (javaCmd == null || javaCmd.length() == 0)
				javaCmd = getJavaCommand(javaHomeDir);
			log.write("path to java command=" + javaCmd);

			/*
			 * Check Java home directory.
			 */
			try
			{
				if (javaHomeDir == null)
					throw new IOException("could not determine the Java installation location");
				log.write("Java home dir=" + javaHomeDir);
			}
			catch (Exception e)
			{
				log.write("could not finalise installation: " + e.getMessage());
				throw new IOException("could not finalise installation: " + e.getMessage());
			}

			/* create menus, etc. */
			if (OS.isWindows())
			{
				log.write("isSecureWindows=" + OS.isSecureWindows());
				final File iconFolder = new File(new File(installLocation, "Windows"), "icons");
				log.write("folder for Windows icons=" + iconFolder.getAbsolutePath());

				final WindowsMenu menu = new WindowsMenu(log);
				// If the install location cannot be listed, list() returns null, and the exception
				// that follows is rethrown by the outer catch as an IOException.
				final String[] jimReleaseFiles = new File(installLocation).list();
				label.setText("Setting up menu");
				bar.setValue(0);
				// The bar advances once per directory entry, whether or not the entry is an
				// executable.
				bar.setMaximum(jimReleaseFiles.length);
				for (final String jimFileName : jimReleaseFiles)
				{
					log.write("checking " + jimFileName);
					bar.setValue(bar.getValue() + 1);
					if (jimFileName.endsWith(".exe"))
					{
						/*
						 * Found an executable in Jim's installed directory.
						 */
						final String shortcutName = jimFileName.substring(0, jimFileName.length() - 4);
						// Dropping the four characters of ".exe" turns "Jim5.exe" into the
						// shortcut name "Jim5", with icon Windows/icons/Jim5.ico.
						label.setText("Adding menu item for " + shortcutName);
						final File iconFile = new File(iconFolder, shortcutName + ".ico");

						try
						{
							// The menu folder name joins program name and version with no
							// separator. A failed item is logged and the loop goes on.
							menu.addMenuItem(frame.installer.progName + frame.installer.progVersion,
											 shortcutName,
												   installLocation,
												   jimFileName,
												   iconFile);
							log.write("added windows menu item for " + shortcutName);
						}
						catch (IOException e)
						{
							log.write("couldn't add windows menu item for " + shortcutName +
									  ": " + e.getMessage());
						}
					}
				}
				// The desktop shortcut expects the executable to be named "Jim" plus the version.
				// Version "5.1" gives "Jim5.1.exe", icon "Jim5.1.ico" and shortcut "Jim 5.1".
				final String desktopShortcutName = "Jim " + frame.installer.progVersion;
				final String jimExeFileName = "Jim" + frame.installer.progVersion + ".exe";
				final File jimExeIconFile = new File(iconFolder, "Jim" + frame.installer.progVersion + ".ico");
				try
				{
					menu.addDesktopShortcut(desktopShortcutName,
											installLocation,
											jimExeFileName,
											jimExeIconFile);
				}
				catch (IOException e)
				{
					log.write("couldn't add desktop shortcut for " + desktopShortcutName +
							  ": " + e.getMessage());
				}
			}
			if (OS.isLinux())
			{
				log.write("operating system is Linux");

				/*
				 * Edit launch scripts and make executable.
				 */
				log.write("setting up launch scripts");
				final String[] jimReleaseFiles = new File(installLocation).list();
				final List<String> scriptNames = new LinkedList<String>();
				label.setText("Setting up scripts");
				bar.setValue(0);
				bar.setMaximum(jimReleaseFiles.length);
				for (final String s : jimReleaseFiles)
				{
					bar.setValue(bar.getValue() + 1);
					final File file = new File(installLocation, s);
					// Only regular files whose first line is a recognised shell line are edited.
					// Only those edited without error are passed to the menu setup.
					if (file.isFile() && isScript(file))
					{
						try
						{
							label.setText("Setting up " + file.getName());
							editUnixScript(file, javaCmd, installLocation, log);
							scriptNames.add(s);
						}
						catch (IOException e)
						{
							log.write("could not change permission for " + file + ": " + e.getMessage());
						}
					}
				}

				/*
				 * Set up menu items.
				 */
				try
				{
					// The root flag comes from this class's isUnixRootUser, which checks the user
					// name rather than the numeric user id. A menu failure is logged and does not
					// stop the install.
					UnixMenu.setupMenu(frame.installer,
									   scriptNames,
									   installLocation,
									   isUnixRootUser(),
									   log);
				}
				catch (IOException e)
				{
					log.write(e.getMessage());
				}
			}
			if (OS.isMacOS())
			{
				log.write("operating system is Mac OS");

				/*
				 * Set up Mac OS apps.
				 */
				label.setText("Setting up Mac OS apps");
				bar.setValue(0);
				bar.setMaximum(1);
				// Unlike menus and scripts, a failure here is thrown on and ends customisation
				// with an error.
				extractMacOSApps(installLocation, log);
				bar.setValue(1);
			}

			/*
			 * Shared bit.
			 */
			if (!OS.isWindows())
			{
				/*
				 * Edit launch scripts and make executable.
				 */
				try
				{
					// The Unix/RunTool script is edited on every non-Windows system, in addition
					// to the Linux-only edits above.
					final File unixDir = new File(new File(installLocation), "Unix");
					final File runToolScript = new File(unixDir, "RunTool");
					editUnixScript(runToolScript, javaCmd, installLocation, log);
				}
				catch (IOException e)
				{
					log.write("could not change permission for RunTool: " + e.getMessage());
				}
			}

			/*
			 * Copy JRE.
			 */
			label.setText("Copying JRE to Jim install folder");
			try
			{
				// A failed copy is logged and shown to the user, or printed to standard error when
				// there is no display. The install still finishes as "Done".
				copyJRE(javaHomeDir, installLocation, label, log);
			}
			catch (IOException e)
			{
				log.write("couldn't copy JRE: " + e.getMessage());
				try
				{
					JOptionPane.showMessageDialog(frame,
												  "Couldn't copy JRE to " + installLocation + ": " +
												  e.getMessage() + ".",
												  "Install failed!",
												  JOptionPane.ERROR_MESSAGE);
				}
				catch (HeadlessException ehe)
				{
					System.err.println("ERROR: couldn't copy JRE to " + installLocation + ": " +
									   e.getMessage() + ".");
				}
			}

			/* done */
			label.setText("Done");
		}
		catch (Throwable ee)
		{
			label.setText("Done with error(s)");
			log.write(ee);
			// IOExceptions are rethrown as they are, and anything else is wrapped, so callers
			// handle one exception type.
			throw ee instanceof IOException ? (IOException) ee : new IOException(ee);
		}
		finally
		{
			// The bar is always filled, whether customisation succeeded or not.
			bar.setValue(bar.getMaximum());
		}
	} // customise()

	/**
	 * Gets the path to the java command of a Java Virtual Machine.
	 *
	 * @param jvmHomeDir the home directory for the Java Virtual Machine.
	 * @return the full pathname of the java command in the bin directory of the JVM home.
	 */
	static String getJavaCommand(final File jvmHomeDir)
	{
		final File jvmBinDir = new File(jvmHomeDir, "bin");
		File javaCmd = new File(jvmBinDir, "java");
		return javaCmd.toString();
	} // getJavaCommand()

	/**
	 * Edits a script to replace special strings with the correct java command and changes its permissions.
	 *
	 * @param script            the script to edit.
	 * @param javaCmd           the java command to use.
	 * @param jimInstallFolder  the Jim install folder.
	 * @param log               the installer log.
	 * @throws IOException if there was a problem.
	 */
	static void editUnixScript(final File script,
							   final String javaCmd,
							   final String jimInstallFolder,
							   final Log log)
		throws IOException
	{
		/*
		 * Work through the file, replacing the special string.
		 */
		final LineNumberReader lnr = new LineNumberReader(new FileReader(script));
		final List<String> lines = new LinkedList<String>();
		try
		{
			String line;
			while ((line = lnr.readLine()) != null)
			{
				// JAVA_CMD is replaced before JIM_INSTALL_FOLDER, so a java path containing the
				// second placeholder would be changed too. For example, "JAVA_CMD -cp
				// JIM_INSTALL_FOLDER/lib" becomes "/usr/bin/java -cp /opt/Jim/lib".
				line = line.replace(JAVA_COMMAND_STRING, javaCmd);
				line = line.replace(JIM_INSTALL_FOLDER_STRING, jimInstallFolder);
				lines.add(line);
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			if (lnr != null)
			{
				try
				{
					lnr.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		/*
		 * If anything was read, delete the old script, then write the new one in its place.
		 */
		if (lines.size() > 0 && !script.delete())
			throw new IOException("could not modify script " + script);
		// The new PrintWriter creates or truncates the file, and lines are written with the
		// platform line separator.
		final PrintWriter pw = new PrintWriter(script);
		try
		{
			for (final String str : lines)
				pw.println(str);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}

		/*
		 * Make the script readable and executable.
		 */
		script.setReadable(true, false);
		// Passing false as the owner-only flag applies read and execute to all users where the
		// file system allows it.
		script.setExecutable(true, false);
		log.write("edited and changed read/execute permission on " + script.getAbsolutePath());
	} // editUnixScript()

	/**
	 * Copy the JRE that is being used to run the installer into the Jim installation directory.
	 *
	 * @param jvmHomeDir       the JVM home directory, e.g. Library/Java/JavaVirtualMachines/jdk-1.8.jre/Contents/Home
	 *                         or usr/java/default
	 * @param jimInstallFolder the folder into which Jim was installed.
	 * @param label            a label to update with progress.
	 * @param log              the installer log file.
	 * @throws IOException if the JRE could not be copied.
	 */
	private static void copyJRE(final File jvmHomeDir,
								final String jimInstallFolder,
								final JLabel label,
								final Log log)
		throws IOException
	{
		final File jreDestDir = new File(jimInstallFolder, JRE_DIR_NAME);
		// An existing jre folder is reused, and files copied into it replace those already there.
		jreDestDir.mkdir();

		// set up read/exec permissions
		jreDestDir.setReadable(true, false);
		jreDestDir.setExecutable(true, false);

		/*
		 * On Mac OS the jvmHomeDir is /Library/Java/JavaVirtualMachines/jdk-xxx.jre/Contents/Home,
		 * so go up two levels to the JRE bundle and copy it from the folder that contains it.
		 */
		final File jreSourceDir;
		if (OS.isMacOS())
		{
			// Tar runs in the folder containing the bundle and is given the bundle name, so the
			// copy lands as jre/jdk-xxx.jre/Contents/Home. On other systems the home's contents go
			// straight into jre.
			final File macOSJreDir = jvmHomeDir.getParentFile().getParentFile();
			final String macOSJreDirName = macOSJreDir.getName();
			jreSourceDir = macOSJreDir.getParentFile();
			log.write("copying JRE from " + jreSourceDir.getAbsolutePath() + "/" + macOSJreDirName +
				" to " + jreDestDir.getAbsolutePath());
			copyUsingTar(jreSourceDir, macOSJreDirName, jreDestDir, log);
		}
		else // not Mac OS - we can do simple recursive copy.
		{
			jreSourceDir = jvmHomeDir;
			log.write("copying JRE from " + jreSourceDir.getAbsolutePath() + " to " + jreDestDir.getAbsolutePath());
			copyRecursively(jreSourceDir, jreDestDir, label);
		}

		log.write("JRE copied from " + jreSourceDir.getAbsolutePath() + " to " + jreDestDir.getAbsolutePath());
	} // copyJRE()

	/**
	 * Uses TAR to copy the installed JRE for Mac OS to a folder within the Jim install directory.
	 *
	 * @param jreSrcDir     the directory containing the JRE source, e.g. /Library/Java/JavaVirtualMachines/.
	 * @param jreDirName    the name of the JRE location, e.g. jdk1.8.0_xxx.jre.
	 * @param jreDestDir    the destination directory, e.g. Jim-xxx/jre
	 * @param log           the installer log file.
	 * @throws IOException if the JRE could not be copied.
	 */
	private static void copyUsingTar(final File jreSrcDir,
									 final String jreDirName,
									 final File jreDestDir,
									 final Log log)
		throws IOException
	{
		// The two tar processes are joined through this method. The first writes the archive to
		// its standard output, and the second reads it from standard input in the destination.
		final String[] copyToTarCommand = {"tar",
										   "cf", "-",
										   jreDirName};
		log.write("tar create command: " + String.join(" ", copyToTarCommand));
		final Process copyToTarProcess = Runtime.getRuntime().exec(copyToTarCommand,
																   null, // inherit environment
																   jreSrcDir);
		if (copyToTarProcess == null)
			log.write("JRE could not be copied (could not get process)");
		else
		{
			try
			{
				try (InputStream copyToTarStream = copyToTarProcess.getInputStream();
					 InputStreamReader isr = new InputStreamReader(copyToTarProcess.getErrorStream()))
				{
					final String[] copyFromTarCommand = {"tar",
														 "xf", "-"}; // read from stdin
					log.write("tar extract command: " + String.join(" ", copyFromTarCommand));
					final Process copyFromTarProcess = Runtime.getRuntime().exec(copyFromTarCommand,
																				 null, // inherit environment
																				 jreDestDir);
					if (copyFromTarProcess == null)
						log.write("JRE could not be copied (could not get process)");
					else
					{
						// Closing this stream at the end of the try block gives the extracting tar
						// its end of input; without that, its waitFor below would block.
						try (final OutputStream copyFromTarStream = copyFromTarProcess.getOutputStream())
						{
							// pipe from copyToTarStream to the untar process
							byte[] buffer = new byte[8192];
							int nRead;

							// read returns -1 at end of stream, which ends the loop.
							while ((nRead = copyToTarStream.read(buffer)) > 0)
								copyFromTarStream.write(buffer, 0, nRead);
						}
						// the copy is complete only when both tar processes have ended well
						final int createCode = copyToTarProcess.waitFor();
						final int extractCode = copyFromTarProcess.waitFor();
						if (createCode != 0 || extractCode != 0)
							throw new IOException("tar return codes " + createCode + " and " + extractCode);

						/*
						 * Change the quarantine status
						 */
						final String[] xattrCommand = {"xattr",
													   "-dr", "com.apple.quarantine",
													   jreDirName};
						log.write("xattr command: " + String.join(" ", xattrCommand));
						// This removes the quarantine attribute recursively from the copied
						// bundle. A failure is only logged because the copy itself has already
						// succeeded.
						final Process xattrProcess = Runtime.getRuntime().exec(xattrCommand,
															   null, // inherit environment
															   jreDestDir);
						if (xattrProcess == null)
							log.write("JRE quarantine status could not be changed (could not get process)");
						else
						{
							try
							{
								final int returnCode = xattrProcess.waitFor();
								if (returnCode != 0)
									log.write("JRE quarantine status could not be changed (return code=" +
										returnCode + ")");
								else
									log.write("JRE quarantine status changed");
							}
							catch (InterruptedException ie)
							{
								log.write("JRE quarantine status could not be changed (interrupted)");
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				log.write("JRE could not be copied: " + e.getMessage());
				throw e;
			}
			catch (InterruptedException e)
			{
				throw new IOException("interrupted while copying the JRE");
			}
		}

	} // copyUsingTar()

	/**
	 * Copy a directory to the relevent directory in the Jim installation directory.
	 *
	 * @param jreSrcDir  the JRE source directory, e.g. /usr/java/default.
	 * @param jreDestDir the JRE destination directory, e.g. /opt/Jim-xxx/jre.
	 * @param label      a label to update with progress.
	 * @throws IOException if the JRE could not be copied.
	 */
	private static void copyRecursively(final File jreSrcDir,
										final File jreDestDir,
										final JLabel label)
		throws IOException
	{
		for (final File file : jreSrcDir.listFiles())
		{
			// isDirectory follows symbolic links, so linked directories are copied as real
			// directories.
			if (file.isDirectory())
			{
				/*
				 * Create the sub-directory in the JRE dest dir.
				 */
				final String subDirName = file.getName();
				final File subDestDir = new File(jreDestDir, subDirName);
				// New sub-directories get read and execute for all users, matching the jre folder
				// itself.
				subDestDir.mkdir();
				subDestDir.setReadable(true, false);
				subDestDir.setExecutable(true, false);
				copyRecursively(file, subDestDir, label);
			}
			else
			{
				/*
				 * Copy the file to the JRE destination directory.
				 */
				final String sourceFileName = file.getName();
				if (sourceFileName.equalsIgnoreCase("src.zip")) // src.zip is not copied
					continue;

				final File copiedFile = new File(jreDestDir, sourceFileName);

				// REPLACE_EXISTING lets a repeated install overwrite earlier files.
				// COPY_ATTRIBUTES keeps timestamps and, where the file system supports it,
				// permissions, so executables in bin stay runnable.
				Files.copy(file.toPath(),
						   copiedFile.toPath(),
						   StandardCopyOption.REPLACE_EXISTING,
						   StandardCopyOption.COPY_ATTRIBUTES);
				label.setText("Copied JRE file " + file.getName());
			}
		}
	} // copyRecursively()

	/**
	 * Extracts the MacOS apps from the tar file in the MacOS sub-folder of the install folder.
	 *
	 * @param jimInstallFolder the installation folder of Jim.
	 * @param log              the installer log.
	 * @throws IOException if the extraction process failed.
	 */
	private static void extractMacOSApps(final String jimInstallFolder,
										 final Log log)
		throws IOException
	{
		/* use tar to extract the MacOS apps */
		final File jimInstallDir = new File(jimInstallFolder);
		final File macOSFolder = new File(jimInstallDir, MACOS_FOLDER_NAME);
		final File macOSAppsTarFile = new File(macOSFolder, MACOS_APPS_TAR_FILE_NAME);
		if (!macOSAppsTarFile.exists())
		{
			final String message = "MacOS apps could not be created: tar file " + macOSAppsTarFile.getAbsolutePath() +
				" does not exist";
			log.write(message + ".");
			throw new IOException(message);
		}
		final String[] extractMacOSAppsCommand = {"tar",
												  "pxf", macOSAppsTarFile.getAbsolutePath()};
		// Tar runs in the install folder, so archive entries are placed relative to it, not to the
		// MacOS folder. The p flag keeps the stored permissions.
		final Process extractMacOSAppsProcess = Runtime.getRuntime().exec(extractMacOSAppsCommand,
																		  null, // inherit environment
																		  jimInstallDir);
		if (extractMacOSAppsProcess == null)
		{
			log.write("MacOS apps could not be created (could not get extraction process)");
			throw new IOException("MacOS apps could not be created (could not get extraction process)");
		}

		try
		{
			final int exitVal = extractMacOSAppsProcess.waitFor();
			// Any non-zero tar exit is fatal, like a missing archive.
			if (exitVal != 0)
			{
				log.write("MacOS apps could not be created (return code=" + exitVal + ")");
				throw new IOException("MacOS apps could not be created (return code=" + exitVal + ")");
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
	 * Works out if a file is a shell script by looking at the first line.
	 *
	 * @param file the file to check.
	 * @return true if the file looks like a shell script.
	 */
	private static boolean isScript(final File file)
	{
		try
		{
			final LineNumberReader lnr = new LineNumberReader(new FileReader(file));
			final String line = lnr.readLine();
			lnr.close();
			if (line == null)
				return false;

			// Only these absolute /bin interpreter lines match; a line like "#!/usr/bin/env bash"
			// does not. An empty or unreadable file is not treated as a script.
			return (line.startsWith("#!/bin/bash") ||
					line.startsWith("#!/bin/zsh") ||
					line.startsWith("#!/bin/sh") ||
					line.startsWith("#!/bin/csh") ||
					line.startsWith("#!/bin/tcsh"));
		}
		catch (IOException e)
		{
			return false;
		}
	} // isScript()

	/**
	 * Gets whether the user is the root user in Unix-like operating systems.
	 *
	 * @return true if the user is the root user.
	 */
	public static boolean isUnixRootUser()
	{
		final String username = System.getProperty("user.name");
		// This compares the name only, ignoring case, and does not look at the numeric user id.
		return (username != null && username.equalsIgnoreCase("root"));
	} // isUnixRootUser()

} // class PostUnpack
