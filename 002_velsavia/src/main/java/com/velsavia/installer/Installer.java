package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import sun.management.VMManagement;

/**
 * The Installer class.
 * <p>
 * The following properties must be specified in the config file: <ul> <li><code>Program</code> = the program name. <li><code>Version</code> = the program version. </ul>
 * <p>
 * The following properties can be specified in the config file: <ul> <li><code>JVMMinVersion</code> if set here, will be rejected if Java version is lower than the one set here. <li><code>IconFileName</code> = the
 * name of a .png file that acts as the installer icon. <li><code>SplashFileName</code> = the name of a .png file that acts as the installer splash screen. </ul>
 * <p>
 * These properties will be set automatically: <ul> <li><code>InvokingJavaCommand</code> = The Java command that was used to invoke the installer. </ul>
 */
public class Installer
{
	/**
	 * The name of the configuration file in the jar file.
	 */
	private static final String CONFIG_FILE_NAME = "XInstall.xml";

	/**
	 * The name of the property that specifies whether a 64-bit JVM is required.
	 */
	public static final String ONLY_64_BIT_PROPERTY_NAME = "Require64BitJVM";

	/**
	 * The name of the property that the minimum JVM version.
	 */
	public static final String JVM_MIN_VERSION_PROPERTY_NAME = "JVMMinVersion";

	/**
	 * The name of the property that the maximum JVM version.
	 */
	public static final String JVM_MAX_VERSION_PROPERTY_NAME = "JVMMaxVersion";

	/**
	 * The name of the property that the program name.
	 */
	public static final String PROGRAM_PROPERTY_NAME = "Program";

	/**
	 * The name of the property that the program version.
	 */
	public static final String VERSION_PROPERTY_NAME = "Version";

	/**
	 * The name of the property that holds the icon file name.
	 */
	static final String ICON_FILE_PROPERTY_NAME = "IconFileName";

	/**
	 * The name of the property that holds the splash screen file name.
	 */
	static final String SPLASH_FILE_PROPERTY_NAME = "SplashFileName";

	/**
	 * The name of the property that holds the Java command used to invoke the installer.
	 */
	public static final String INVOKING_JAVA_COMMAND_PROPERTY_NAME = "InvokingJavaCommand";

	/**
	 * The name of the icon used for the next button.
	 */
	public static final String NEXT_ICON_NAME = "Next.png";

	/**
	 * The name of the icon used for the search button.
	 */
	public static final String SEARCH_ICON_NAME = "Search.png";

	/**
	 * The name of the icon used for the quit button.
	 */
	public static final String QUIT_ICON_NAME = "Quit.png";

	/**
	 * The JAR file unpacker.
	 */
	public final JarUnpacker jarUnpacker;

	/**
	 * The installer configuration properties.
	 */
	public final Properties installerProps = new Properties();

	/**
	 * The program to be installed.
	 */
	public final String progName;

	/**
	 * The program version to be installed.
	 */
	public final String progVersion;

	/**
	 * The log file.
	 */
	public final Log log = new Log("velsavia");

	/**
	 * The entry point for the Install application.
	 *
	 * @param args the command-line arguments (none are expected).
	 */
	public static void main(String[] args)
	{
		Installer installer = null;

		try
		{
			// enable anti-aliased text
			System.getProperties().setProperty("swing.aatext", "true");
			Platform.setUIFontSize();

			installer = new Installer();
			installer.start();
		}
		catch (HeadlessException headlessException)
		{
			if (installer != null)
			{
				installer.log.write(headlessException, "unable to launch installer");
			}
			System.err.println("Installer ERROR: unable to access display; set DISPLAY environment variable?");
			System.exit(-1);
		}
		catch (IOException ioException)
		{
			if (installer != null)
			{
				installer.log.write(ioException, "unable to launch installer");
			}
			System.err.println("Installer ERROR: unable to launch installer: " + ioException.getMessage());
			System.exit(-1);
		}
		catch (RuntimeException rtException)
		{
			if (installer != null)
			{
				installer.log.write(rtException, "unable to start installer");
			}
			System.err.println("Installer ERROR: unable to launch installer: " + rtException.getMessage());
			System.exit(-1);
		} // catch RunTimeException
	} // main()

	/**
	 * Constructor.
	 */
	private Installer()
	{
		JarFile jarFile = null;
		InputStream configIn;

		this.log.write("Launching ...");

		String invokingJavaCmd = this.getCommandLineJavaCommand();
		if (invokingJavaCmd != null)
		{
			log.write("Installer was invoked using Java command=" + invokingJavaCmd);
		}
		else
		{
			log.write("Could not determine Java command used to invoke installer");
		}

        // can we get back to ourselves?
		CodeSource codeSource = Installer.class.getProtectionDomain().getCodeSource();
		if(codeSource == null)
		{
			this.log.write("ERROR: couldn't find myself.");
			System.exit(-1);
		}

		URL jarUrl = codeSource.getLocation();

		// try and load the jar file
		try
		{
			URI jarUri = jarUrl.toURI();
			File jarFileFile = new File(jarUri.getSchemeSpecificPart());
			jarFile = new JarFile(jarFileFile.getAbsolutePath());
            this.log.write("Loaded from " + jarFileFile.getAbsolutePath());
			if (OS.isMacOS() && !Platform.isUnixRootUser()) {
				log.write("Not launched by superuser");
				System.err.println("You need to run the installer as root user using:");
				System.err.println("sudo " + invokingJavaCmd + " -jar " + jarFileFile.getAbsolutePath());
				System.exit(-1);
			}
		}
		catch (IOException ioException)
		{
			this.log.write(ioException, "couldn't load jar file: ");
			System.exit(-1);
		}
		catch (URISyntaxException urisException)
		{
			this.log.write(urisException, "couldn't load jar file: " + urisException.getMessage());
			System.exit(-1);
		}

		this.jarUnpacker = new JarUnpacker(jarFile, this.log);
		if (this.jarUnpacker == null)
		{
			this.log.write("ERROR: could not create JarUnpacker from jar file");
			System.exit(-1);
		}

		// get the config file in
		try
		{
			configIn = jarUnpacker.getInputStreamFromEntry(Installer.CONFIG_FILE_NAME);
			log.write("Read config file " + Installer.CONFIG_FILE_NAME);
			try
			{
				installerProps.loadFromXML(configIn);
			}
			catch (IOException ioException)
			{
				this.log.write("ERROR: could not read installer configuration file: " + ioException.getMessage());
				System.exit(-1);
			}
		}
		catch (IOException ioException)
		{
			this.log.write("ERROR: configuration file not found: " + ioException.getMessage());
			System.exit(-1);
		}

		// update the properties with the invoking Java command
		if	(invokingJavaCmd != null && invokingJavaCmd.length() > 0)
		{
			this.installerProps.setProperty(INVOKING_JAVA_COMMAND_PROPERTY_NAME, invokingJavaCmd);
		}

		// log the configuration properties
		Enumeration<?> propNames = this.installerProps.propertyNames();
		while (propNames.hasMoreElements())
		{
			String propName = (String) propNames.nextElement();
			this.log.write("property name=" + propName + " value=" + this.installerProps.getProperty(propName));
		}

		// check that a 64-bit JVM is used if required
		if (this.installerProps.getProperty(ONLY_64_BIT_PROPERTY_NAME).equalsIgnoreCase("true") &&
			(!Platform.is64BitJVM()))
		{
			try
			{
				JOptionPane.showMessageDialog(null,
				                              "64-bit Java is required to run this program.",
				                              "Invalid Java Version",
				                              JOptionPane.ERROR_MESSAGE);
			}
			catch (HeadlessException he)
			{
				System.err.println("ERROR: 64-bit Java is required to run this program.");
			}
			System.exit(-1);
		}

		String  jvmMinVersionStr = this.installerProps.getProperty(JVM_MIN_VERSION_PROPERTY_NAME);
		boolean minVersionCheckFailed = false;
		if (jvmMinVersionStr != null)
		{
			final int minJavaVersion = Integer.parseInt(jvmMinVersionStr);
			if (Platform.getJavaVersionMajor() < minJavaVersion)
			{
				minVersionCheckFailed = true;
			}
		}
		String  jvmMaxVersionStr = this.installerProps.getProperty(JVM_MAX_VERSION_PROPERTY_NAME);
		boolean maxVersionCheckFailed = false;
		if (jvmMaxVersionStr != null)
		{
			final int maxJavaVersion = Integer.parseInt(jvmMaxVersionStr);
			if (Platform.getJavaVersionMajor() > maxJavaVersion)
			{
				maxVersionCheckFailed = true;
			}
		}

		if (minVersionCheckFailed || maxVersionCheckFailed)
		{
			final String needsStr;
			if ((jvmMinVersionStr != null) && (jvmMaxVersionStr != null))
			{
				if (jvmMinVersionStr.equals(jvmMaxVersionStr))
					needsStr = "This program needs Java " + jvmMinVersionStr;
				else
					needsStr = "This program needs Java version between " + jvmMinVersionStr + " and " + jvmMaxVersionStr + " (inclusive)";
			}
			else if (jvmMinVersionStr != null)
				needsStr = "This program needs Java " + jvmMinVersionStr + " or higher";
			else // no min version number
				needsStr = "This program needs Java " + jvmMaxVersionStr + " or lower";

			try
			{
				JOptionPane.showMessageDialog(null,
								                      "Invalid Java version (" + Platform.getJavaVersion() + "). " + needsStr + ".",
								                      "Invalid Java Version",
								                      JOptionPane.ERROR_MESSAGE);
			}
			catch (HeadlessException he)
			{
				System.err.println("ERROR: invalid Java version (" + Platform.getJavaVersion() + "). " + needsStr + ".");
			}
			System.exit(-1);
		} // if we write a message to user and exit

		if (jvmMinVersionStr != null)
		{
			final int minJavaVersion = Integer.parseInt(jvmMinVersionStr);
			if (Platform.getJavaVersionMajor() < minJavaVersion)
			{
				try
				{
					JOptionPane.showMessageDialog(null,
							                              "Invalid Java version (" + Platform.getJavaVersion() + ") .This program needs Java " + minJavaVersion + " or higher.",
							                              "Invalid Java Version",
							                              JOptionPane.ERROR_MESSAGE);
				}
				catch (HeadlessException he)
				{
					System.err.println("ERROR: invalid Java version (" + Platform.getJavaVersion() + ") .This program needs Java " + minJavaVersion + " or higher.");
				}
				System.exit(-1);
			}
		}

		this.progName = this.installerProps.getProperty(PROGRAM_PROPERTY_NAME);
		if (progName == null)
		{
			this.log.write("ERROR: could not read " + PROGRAM_PROPERTY_NAME + " from config file");
			System.exit(-1);
		}
		this.log.write(PROGRAM_PROPERTY_NAME + "=" + this.progName);

		// read in the program version
		this.progVersion = this.installerProps.getProperty(VERSION_PROPERTY_NAME);
		if (progVersion == null)
		{
			this.log.write("ERROR: could not read " + VERSION_PROPERTY_NAME + " from config file");
			System.exit(-1);
		}
		this.log.write(VERSION_PROPERTY_NAME + "=" + this.progVersion);
	}

	/**
	 * Starts the installer frame.
	 * <p>
	 * The installer waits until the user quits the frame, then as soon as it is quit, the program exits.
	 */
	public void start()
			throws IOException
	{
		InstallerFrame installerFrame = new InstallerFrame(this);

		// keep going until the frame is quit
		while (!installerFrame.quitMe)
		{
			try { Thread.sleep(100L); } // 100ms
			catch (InterruptedException ie)
			{
				// ignore
			}
		}
		// exit the JVM
		System.exit(0);
	}
	
	/**
	 * Get the Java command used to invoke the installer.
	 *
	 * @return the Java command used to invoke the installer, or <code>null</code> if it could not be determined.
	 */
	private String getCommandLineJavaCommand()
	{
		if (OS.isWindows()) {
			return "java";
		}

		if (Platform.getJavaVersionMajor() >= 9)
		{
			// attempt to get the Java command for Java 9
			try
			{
				Class<?> cmdLineJava9 = Class.forName("com.velsavia.installer.CommandLineJava9");
				return (String)cmdLineJava9.getDeclaredMethod("getCommandLineJavaCommand").invoke(cmdLineJava9);
			}
			catch (Throwable t)
			{
				this.log.write("Could not get invoking Java command: " + t.getMessage());
			}
		}
		else
		{
			// attempt to get the Java command for other versions of Java ...
			try
			{
				final long pid = this.getPID();
				this.log.write("Installer PID=" + pid);
				if (OS.isMacOS()) {
					Runtime rt = Runtime.getRuntime();
					Process proc = rt.exec("ps -o command -p " + pid);

					InputStream stdInput = proc.getInputStream();
					BufferedReader stdInRdr = new BufferedReader(new InputStreamReader(stdInput));
					// skip the ps heading line
					stdInRdr.readLine();
					String psOutput = stdInRdr.readLine();
					if (psOutput.length() > 0) {
						if (psOutput.startsWith("/usr/bin/java"))
							return "/usr/bin/java";
						else if (psOutput.startsWith("java "))
							return "java";
						else {
							int javaPos = psOutput.indexOf("java ");
							if (javaPos >= 0)
								return psOutput.substring(0, javaPos + "java".length());
						}
					}
				} else if (OS.isUnix()) {
					try {
						BufferedReader cmdLinrdr = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline")));
						String cmdLine = cmdLinrdr.readLine();
						int firstNullPos;
						for (firstNullPos = 0; firstNullPos < cmdLine.length(); firstNullPos++) {
							if (cmdLine.charAt(firstNullPos) == (char) 0)
								break;
						}
						return cmdLine.substring(0, firstNullPos);
					} catch (IOException ioe) {
						log.write("Could not get invoking Java command: " + ioe.getMessage());
					}
				}
			}
			catch (Throwable t)
			{
				this.log.write("Could not get PID: " + t.getMessage());
			}
		}

		// if we get to here, then something went wrong
		return null;
	}

	/**
	 * Get the PID of this process.
	 *
	 * @return the process PID.
	 *
	 * @throws NoSuchFieldException to indicate some problem.
	 * @throws NoSuchMethodException to indicate some problem.
	 * @throws IllegalAccessException to indicate some problem.
	 * @throws InvocationTargetException to indicate some problem.
	 */
	private long getPID()
			throws NoSuchFieldException,
			       NoSuchMethodException,
			       IllegalAccessException,
			       InvocationTargetException {

		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		Field jvmField = runtime.getClass().getDeclaredField("jvm");
		jvmField.setAccessible(true);
		VMManagement mgmt = (VMManagement) jvmField.get(runtime);
		Method pidMethod = mgmt.getClass().getDeclaredMethod("getProcessId");
		pidMethod.setAccessible(true);
		return (Integer) pidMethod.invoke(mgmt);
	}
}
