package com.velsavia.installer;

import java.util.Optional;

/**
 * This class uses the Java 9+ ProcessHandle API.
 * It is a separate class that is only loaded at runtime via reflection, so that the installer can still run on Java 8.
 */
class CommandLineJava9 
{
	/**
	 * Gets the Java command used to invoke this program.
	 * This only works in Java 9+.
	 * @return the Java command used to invoke this program or null if it couldn't be found.
	 */
	public static String getCommandLineJavaCommand() 
	{
		// ProcessHandle.Info.command() is empty when the OS does not expose the executable path,
		// so callers get null in that case.
		Optional<String> cmd = ProcessHandle.current().info().command();
		if (cmd.isPresent())
		   return cmd.get();
		else
		   return null;
	}
} // CommandLineJava9
