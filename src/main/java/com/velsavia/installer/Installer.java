package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;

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
 * A wizard-style installer.
 * Properties are read from a configuration file in the jar file
 * (the filename is XInstall.xml) which is exposed in the property installerProps.
 */
public class Installer
{	
	/** the name of the configuration file in the jar file. The file is expected to be in XML format. */
	private static final String CONFIG_FILE_NAME = "XInstall.xml";

	/** property name (as specified in installerProps) for the property indicating whether a 64-bit JVM is required. */
	public static final String ONLY_64_BIT_PROPERTY_NAME = "Require64BitJVM";

	/** property name (as specified in installerProps) for the property indicating the minimum Java version required. */
	public static final String JVM_MIN_VERSION_PROPERTY_NAME = "JVMMinVersion";
	
	/** property name (as specified in installerProps) for the property indicating the maximum Java version required. */
	public static final String JVM_MAX_VERSION_PROPERTY_NAME = "JVMMaxVersion";
	
	/** property name (as specified in installerProps) for the property indicating the program name. */
	public static final String PROGRAM_PROPERTY_NAME = "Program";
	
	/** property name (as specified in installerProps) for the property indicating the program version number. */
	public static final String VERSION_PROPERTY_NAME = "Version";
	
	/** property name (as specified in installerProps) for the installer icon filename in XInstall.xml. */
	static final String ICON_FILE_PROPERTY_NAME = "IconFileName";
	
	/** property name (as specified in installerProps) for the installer splash filename in XInstall.xml. */
	static final String SPLASH_FILE_PROPERTY_NAME = "SplashFileName";

	
	/** property name for the Java command used to call this program. */
	public static final String INVOKING_JAVA_COMMAND_PROPERTY_NAME = "InvokingJavaCommand";
	

	/** Image filename for Next button icon. */
	public static final String NEXT_ICON_NAME = "Next.png";

	/** Image filename for Search button icon. */
	public static final String SEARCH_ICON_NAME = "Search.png";

	/** Image filename for Quit button icon. */
	public static final String QUIT_ICON_NAME = "Quit.png";

	
	/**
	 * The JarUnpacker used to unpack the contents of the jar file.
	 */
	public final JarUnpacker jarUnpacker;

	/**
	 * A Properties object that gets its properties from the installer configuration file.
	 */
	public final Properties installerProps = new Properties();
	
	/** The name of the program being installed/uninstalled. */
	public final String progName;
	
	/** The version of the program being installed/uninstalled. */
	public final String progVersion;
	
	/**
	 * The log to which diagnostics messages will be written.
	 */
	public final Log log = new Log("velsavia");

	
	/**
	 * Creates and launches the installer.
	 * @param args command line arguments - these are ignored.
	 */
	public static void main(String[] args)
	{
		// Declared outside the try so the catch blocks can log. If the constructor itself threw,
		// this is still null and only stderr gets the message.
		Installer installer = null;
		try
		{
			// Enables antialiased Swing text; it must be set before any component is created.
			System.getProperties().setProperty("swing.aatext", "true");
			Platform.setUIFontSize();
    		// The constructor calls System.exit itself on most setup errors instead of throwing.
    		installer = new Installer();
    		installer.start();
		}
		catch (java.awt.HeadlessException e)
		{
			if (installer != null)
				installer.log.write(e, "unable to launch installer");
			System.err.println("Installer ERROR: unable to access display; set DISPLAY environment variable?");
	    	System.exit(-1);
		}
		catch (IOException e)
		{
			if (installer != null)
				installer.log.write(e, "unable to launch installer");
			System.err.println("Installer ERROR: unable to launch installer: " + e.getMessage());
	    	System.exit(-1);
		}
		catch (RuntimeException e)
		{
			if (installer != null)
				installer.log.write(e, "unable to start installer");
			System.err.println("Installer ERROR: unable to launch installer: " + e.getMessage());
	    	System.exit(-1);
		}
	} // main method
	

	/**
	 * Constructor. The installer configuration file will be read.
	 */
	private Installer()
	{
		// Runs before anything else so the launch appears in the log even if setup then fails.
		this.log.write("Launching ...");
		
        // This is fetched before the config is read so the Mac root check can show the exact
        // command to rerun with sudo.
        final String commandLineJavaCommand = this.getCommandLineJavaCommand();
        if (commandLineJavaCommand != null)
        	this.log.write("Installer was invoked using Java command=" + commandLineJavaCommand);
        else
        	this.log.write("Could not determine Java command used to invoke installer");
        	
		/* Read the installer configuration from the Jar file. */
        final CodeSource installerSource = this.getClass().getProtectionDomain().getCodeSource();
        
        // getCodeSource() can return null; without a location the jar cannot be opened, so the
        // process exits.
        if (installerSource == null)
        {
        	this.log.write("ERROR: couldn't find myself.");
        	System.exit(-1);
        }
        
        JarFile jarFile = null;
        URL jarFileUrl = installerSource.getLocation();
        
        try
		{
			URI jarFileUri = jarFileUrl.toURI();
			// getSchemeSpecificPart() decodes escapes, e.g. file:/tmp/My%20Setup.jar gives /tmp/My
			// Setup.jar.
			final String jarFileString = new File(jarFileUri.getSchemeSpecificPart()).getAbsolutePath();
			jarFile = new JarFile(jarFileString);
			this.log.write("Loaded from " + jarFileString);
			
			// Mac installs into /Applications, so a non-root run exits at once with a ready-made
			// sudo command line.
			if (OS.isMacOS())
			{
				final boolean isRoot = Platform.isUnixRootUser();
				if (!isRoot)
				{
					this.log.write("Not launched by superuser");
					System.err.println("You need to run the installer as root user using:");
					System.err.println("sudo " + (commandLineJavaCommand != null ? commandLineJavaCommand : "java") + " -jar " + jarFileString);
					System.exit(-1);
				}
			}
		}
		catch (IOException e)
		{
			this.log.write(e, "couldn't load jar file: ");
			System.exit(-1);
		}
		catch (URISyntaxException e)
		{
			this.log.write(e, "couldn't load jar file: " + e.getMessage());
			System.exit(-1);
		}
		
		this.jarUnpacker = new JarUnpacker(jarFile, this.log);
		if (this.jarUnpacker == null)
		{
			this.log.write("ERROR: could not create JarUnpacker from jar file");
			System.exit(-1);
		}
			
		  
    	try
    	{
    		// The config entry must be in java.util.Properties XML format, as read by loadFromXML.
    		InputStream installerXMLFileStream = this.jarUnpacker.getInputStreamFromEntry(CONFIG_FILE_NAME);
    		this.log.write("Read config file " + CONFIG_FILE_NAME);
 
    		try
    		{
    			this.installerProps.loadFromXML(installerXMLFileStream); 
    		} // try
    		catch (IOException e)
    		{
    			this.log.write("ERROR: could not read installer configuration file: " + e.getMessage());
    			System.exit(-1);
    		} // catch
    	}
    	catch (IOException e)
    	{
    		this.log.write("ERROR: configuration file not found: " + e.getMessage());
    		System.exit(-1);
    	}
    	

		// The command is stored only when it is non-empty, so later steps can reuse the same Java.
		if (commandLineJavaCommand != null && commandLineJavaCommand.length() > 0)
			this.installerProps.setProperty(INVOKING_JAVA_COMMAND_PROPERTY_NAME, commandLineJavaCommand);
		
		// Every property, including the invoking command, is written to the log with its value.
		final Enumeration propertyNames = this.installerProps.propertyNames();
		while (propertyNames.hasMoreElements())
     	{
       		final String propertyName = (String)propertyNames.nextElement();
     		this.log.write("property name=" + propertyName + " value=" + this.installerProps.getProperty(propertyName));
     	}
		
    	/* read Java requirements */
    	
    	/* is 64-bit required? */
    	if ("true".equalsIgnoreCase(this.installerProps.getProperty(ONLY_64_BIT_PROPERTY_NAME)) && !Platform.is64BitJVM())
    	{
			try
			{
				JOptionPane.showMessageDialog(null,
						"64-bit Java is required to run this program.",
						"Invalid Java Version", JOptionPane.ERROR_MESSAGE);
			}
			catch (java.awt.HeadlessException e)
			{ // problem getting UI - write error message
				System.err.println("ERROR: 64-bit Java is required to run this program.");
			}
				
			System.exit(-1); // use a non-zero exit code
    	}
    	
    	/* check min version */
    	boolean minVersionProblem = false;
    	final String minVersionString = this.installerProps.getProperty(Installer.JVM_MIN_VERSION_PROPERTY_NAME);
    	if (minVersionString != null)
    	{
			// Integer.parseInt throws NumberFormatException for values like "1.8". That
			// RuntimeException is caught in main, which prints it and exits. The number is
			// compared with the major version, e.g. 11.
			final int minVersion = Integer.parseInt(minVersionString);
			if (Platform.getJavaVersionMajor() < minVersion)
				minVersionProblem = true;
    	} // min version exists
    	
    	/* check max version */
    	boolean maxVersionProblem = false;
    	final String maxVersionString = this.installerProps.getProperty(Installer.JVM_MAX_VERSION_PROPERTY_NAME);
    	if (maxVersionString != null)
    	{
			final int maxVersion = Integer.parseInt(maxVersionString);
			if (Platform.getJavaVersionMajor() > maxVersion)
				maxVersionProblem = true;
    	} // max version exists
    	
    	if (minVersionProblem || maxVersionProblem)
    	{
    		String versionMessage = "";
    		// Example messages: min=max=11 gives "needs Java 11"; min 8 and max 17 gives "between
    		// 8 and 17 (inclusive)".
    		if (minVersionString != null && maxVersionString != null)
    		{
    			if (minVersionString.equals(maxVersionString))
    				versionMessage = "This program needs Java " + minVersionString;
    			else
    				versionMessage = "This program needs Java version between " + minVersionString + " and " + maxVersionString + " (inclusive)";
    		}
    		else if (minVersionString != null)
    		{
    			versionMessage = "This program needs Java " + minVersionString + " or higher";
    		}
    		else
    		{
    			versionMessage = "This program needs Java " + maxVersionString + " or lower";
    		}
			try
			{
				JOptionPane.showMessageDialog(null,
						"Invalid Java version (" + Platform.getJavaVersion() + "). " + versionMessage + ".",
						"Invalid Java Version", JOptionPane.ERROR_MESSAGE);
			}
			catch (java.awt.HeadlessException e)
			{ // problem getting UI - write error message
				System.err.println("ERROR: invalid Java version (" + Platform.getJavaVersion() + "). " + versionMessage + ".");
			}
				
			System.exit(-1); // use a non-zero exit code
    	}
    	
    	/* also reject Java versions older than the min version */
    	if (minVersionString != null)
    	{
			final int minVersion = Integer.parseInt(minVersionString);
			if (Platform.getJavaVersionMajor() < minVersion)
			{
				try
				{
					JOptionPane.showMessageDialog(null,
							"Invalid Java version (" + Platform.getJavaVersion() + ") .This program needs Java " + minVersion + " or higher.",
							"Invalid Java Version", JOptionPane.ERROR_MESSAGE);
				}
				catch (java.awt.HeadlessException e)
				{ // problem getting UI - write error message
					System.err.println("ERROR: invalid Java version (" + Platform.getJavaVersion() + ") .This program needs Java " + minVersion + " or higher.");
				}
					
				System.exit(-1); // use a non-zero exit code
			}
    	} // min version exists
    	
    	
    	/* get the program name */

    	this.progName = this.installerProps.getProperty(PROGRAM_PROPERTY_NAME);
		// Program and Version are required, since they name the install folder and the window
		// title; a missing one ends the process.
		if (this.progName == null)
		{
			this.log.write("ERROR: could not read Program from config file");
			System.exit(-1);
		}
		this.log.write(PROGRAM_PROPERTY_NAME + "=" + this.progName);
		
		
		/* get the program version number */

		this.progVersion = this.installerProps.getProperty(VERSION_PROPERTY_NAME);
		if (this.progVersion == null)
		{
			this.log.write("ERROR: could not read Version from config file");
			System.exit(-1);
		}

		this.log.write(VERSION_PROPERTY_NAME + "=" + this.progVersion);
		

	} // constructor
	
	
	/**
	 * Launch the installation wizard.
	 * @throws IOException if the installer frame could not be created.
	 */
	public void start() throws IOException
	{		
		// The frame runs on the Swing thread. This thread polls quitMe every 100 ms until the
		// frame is hidden, then exits with code 0, including after a cancel.
		final InstallerFrame installerFrame = new InstallerFrame(this);
	
		// wait for the GUI to set a flag to say that it has completed
		while (!installerFrame.quitMe)
 		{
			try
			{
				/* wait 100ms before checking again */
				Thread.sleep(100); 
			}
			catch (InterruptedException e)
			{ /* do nothing */ }
 		}
	
		System.exit(0);
	} // start method
	
	
	/**
	 * Gets the Java command used to invoke this program.
	 * On Windows, it's just 'java',
	 * On Unix and Mac, it can be obtained from the operating system via the PID.
	 * @return the Java command used to invoke this program or null if it couldn't be found.
	 */
	private String getCommandLineJavaCommand()
	{
		// Windows gets the plain command "java" without any lookup.
		if (OS.isWindows())
		{
			return "java";
		}
		
		// The Java 9+ path goes through ProcessHandle. The class is loaded reflectively so this
		// class still loads on Java 8.
		if (Platform.getJavaVersionMajor() >= 9)
		{ // do it the Java 9 way (does not work with Java 8)

			try
			{
				/* CommandLineJava9 uses the Java 9 API, so it is only loaded via reflection
				 * when running on Java 9+. */
				Class commandLineJava9Class = Class.forName("com.velsavia.installer.CommandLineJava9");
				Method getCommandLineJavaCommandMethod = commandLineJava9Class.getDeclaredMethod("getCommandLineJavaCommand");
				// The method is static, so the object passed to invoke() is ignored.
				return (String)getCommandLineJavaCommandMethod.invoke(commandLineJava9Class);
			}
			catch (Throwable e)
			{
				this.log.write("Could not get invoking Java command: " + e.getMessage());
			}			
		}
		else
		{ // do it the old way
			
			try
			{
				final long pid = this.getPID();
				this.log.write("Installer PID=" + pid);
				String line = null;
				if (OS.isMacOS())
				{
					/* get the first two lines of ps */
					final Process p = Runtime.getRuntime().exec("ps -o command -p " + pid);
					final InputStream is = p.getInputStream();
					final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					reader.readLine(); // skip the first line ( = 'COMMAND')
					line = reader.readLine();   // read the second line
					reader.close();
					p.waitFor();
					
					if (line.length() > 0)
					{
						if (line.startsWith("/usr/bin/java"))
							return "/usr/bin/java";
						else if (line.startsWith("java "))
							return "java";
						else
						{ // try to find java somewhere in the line
							// Example: "/opt/jdk/bin/java -jar x.jar" gives index 13, and
							// substring(0, 17) gives "/opt/jdk/bin/java".
							final int javaIndex = line.indexOf("java ");
							if (javaIndex >= 0)
								return line.substring(0, javaIndex + 4);
						}
					} // line is not empty
				} // Mac OS X
				else if (OS.isUnix())
				{
					// get the invoking process info from /proc/<pid>/cmdline
					try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/cmdline"))))
					{
						// /proc/<pid>/cmdline holds the arguments separated by NUL characters. The
						// text before the first NUL is the executable, e.g. "/usr/bin/java" from
						// "/usr/bin/java\0-jar\0x.jar".
						line = br.readLine();
						int i;
						for (i = 0; i < line.length(); i++)
						    if (line.charAt(i) == '\0')
						        break;
						
						return line.substring(0, i);
					}
					catch (IOException e)
					{
						this.log.write("Could not get invoking Java command: " + e.getMessage());
					}
				}
				
			}
			catch (Throwable e)
			{ // any other exception: log it
				this.log.write("Could not get PID: " + e.getMessage());
			}
		} // Java 8 or less
		
		return null;
	} // getCommandLineJavaCommand method
	
	
	/**
	 * Gets the process id.
	 * @return the process id.
	 * @throws NoSuchFieldException if this cannot be run correctly in this JVM.
	 * @throws NoSuchMethodException if this cannot be run correctly in this JVM.
	 * @throws IllegalAccessException if this cannot be run correctly in this JVM.
	 * @throws InvocationTargetException if this cannot be run correctly in this JVM.
	 */
	private long getPID() throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
	    // The PID is read through the runtime MXBean's private "jvm" field and its getProcessId
	    // method using reflection. This is reached only on Java 8 and older, and any failure is
	    // caught by the caller.
	    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	    Field jvmField = runtime.getClass().getDeclaredField("jvm");
	    jvmField.setAccessible(true);
	    VMManagement mgmt = (VMManagement)jvmField.get(runtime);
	    Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
	    pid_method.setAccessible(true);

	    return ((Integer)pid_method.invoke(mgmt)).intValue();
	} // getPID method
	
} // Installer class
