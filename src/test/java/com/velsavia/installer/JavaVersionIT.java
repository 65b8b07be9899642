package com.velsavia.installer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.ChildJava;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The Java version rules of XInstall.xml, as a user meets them: copies of target/velsavia.jar run headless.
 */
class JavaVersionIT
{
	/** The major version of the Java that runs the tests and the children. */
	private static final int RUNNING = Runtime.version().feature();

	/**
	 * Runs a copy of the packaged installer whose XInstall.xml has the given minimum Java version, and maximum unless null.
	 */
	private static ChildJava runWithVersions(final int min, final Integer max) throws Exception
	{
		// Each min/max pair gets its own jar, so runs do not overwrite each other's copies. A
		// missing maximum appears as "null" in the name.
		final Path jar = Paths.get("target", "version-it", "velsavia-" + min + "-" + max + ".jar");
		Files.createDirectories(jar.getParent());
		Files.copy(Paths.get("target", "velsavia.jar"), jar, StandardCopyOption.REPLACE_EXISTING);
		// The cast picks the ClassLoader overload, since a bare null also fits the Map one.
		// Changes are written back into the jar when this file system closes.
		try (FileSystem jarFiles = FileSystems.newFileSystem(jar, (ClassLoader) null))
		{
			final Path config = jarFiles.getPath("XInstall.xml");
			final Properties props = new Properties();
			try (InputStream in = Files.newInputStream(config))
			{
				props.loadFromXML(in);
			}
			// The other properties were loaded first, so storing rewrites them unchanged.
			props.setProperty("JVMMinVersion", String.valueOf(min));
			if (max != null)
				props.setProperty("JVMMaxVersion", String.valueOf(max));
			try (OutputStream out = Files.newOutputStream(config))
			{
				props.storeToXML(out, null);
			}
		}
		return new ChildJava(Collections.emptyMap(), "", "-jar", jar.toString());
	}

	@Test
	void javaBelowTheMinimumIsRefused() throws Exception
	{
		// A minimum one above the running version must make the child exit non-zero with this
		// message.
		final ChildJava child = runWithVersions(RUNNING + 1, null);
		assertNotEquals(0, child.exitCode);
		assertTrue(child.err.contains("This program needs Java " + (RUNNING + 1) + " or higher"), child.err);
	}

	@Test
	void javaBetweenTheMinimumAndTheMaximumIsAccepted() throws Exception
	{
		// A child that passes the version check goes on to need a display. Being headless, it
		// fails there, and that message shows the check was passed.
		final ChildJava child = runWithVersions(RUNNING - 1, RUNNING + 1);
		assertFalse(child.err.contains("invalid Java version"), child.err);
		assertTrue(child.err.contains("unable to access display"), child.err);
	}

} // class JavaVersionIT
