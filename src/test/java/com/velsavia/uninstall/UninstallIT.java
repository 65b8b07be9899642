/*
 * Runs com.velsavia.uninstall.Uninstall in a child Java from a copy of the packaged jar placed
 * inside a hand-built installed folder. layOut must run first: it sets the folder, the three menu
 * file paths and the XDG environment that the checks and the child use. uninstall feeds a yes or
 * no answer on standard input to a headless child. The last test instead runs the child with a
 * display through DialogCloser, which closes the uninstaller's first dialog. Each test passes its
 * own name, so their files under target/uninstall-it do not overlap.
 */
package com.velsavia.uninstall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.ChildJava;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The uninstaller, run from the copy of target/velsavia.jar in an installed folder.
 */
class UninstallIT
{
	/** An installed Jim 1.0, its menu files and the environment that locates them. */
	private Path folder;
	/**
	 * The desktop entry, the directory file and the merged menu file, in that order, created by
	 * layOut.
	 */
	private Path[] menuFiles;
	/**
	 * The child uses these XDG variables to find the menu files.
	 */
	private Map<String, String> environment;

	/**
	 * Lays out, under target/uninstall-it, an installed folder and the freedesktop files that UnixMenu writes for its launcher.
	 */
	private void layOut(final String name) throws Exception
	{
		final Path dir = Paths.get("target", "uninstall-it", name).toAbsolutePath();
		this.folder = dir.resolve("Jim1.0");
		Files.createDirectories(this.folder);
		// The uninstaller runs from this copy, so the jar lies inside the folder that a yes answer
		// removes.
		Files.copy(Paths.get("target", "velsavia.jar"), this.folder.resolve("velsavia.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(this.folder.resolve("JimTool"), "#!/bin/sh\necho Jim\n");

		final Properties uninstallerProps = new Properties();
		// The same keys the install writes to XUninstall.xml, pointing at this folder.
		uninstallerProps.setProperty("InstallLocation", this.folder.toString());
		uninstallerProps.setProperty("Program", "Jim");
		uninstallerProps.setProperty("Version", "1.0");
		try (OutputStream out = new FileOutputStream(this.folder.resolve("XUninstall.xml").toFile()))
		{
			uninstallerProps.storeToXML(out, null);
		}

		final Path dataHome = dir.resolve("data");
		final Path configHome = dir.resolve("config");
		this.environment = Map.of("XDG_DATA_HOME", dataHome.toString(), "XDG_CONFIG_HOME", configHome.toString());
		this.menuFiles = new Path[] {
			dataHome.resolve("applications/velsavia1.0-JimTool.desktop"),
			dataHome.resolve("desktop-directories/velsavia1.0-Jim1.0.directory"),
			configHome.resolve("menus/applications-merged/velsavia1.0-Jim1.0.menu") };
		for (final Path menuFile : this.menuFiles)
		{
			Files.createDirectories(menuFile.getParent());
			// The content is only a placeholder; the tests check only whether each file still
			// exists.
			Files.writeString(menuFile, "[Desktop Entry]\n");
		}
	}

	/**
	 * Runs the uninstaller from the installed folder, answering its question.
	 */
	private ChildJava uninstall(final String answer) throws Exception
	{
		// The answer and a newline make up the whole of standard input. user.name is set to a
		// fixed value for the child.
		return new ChildJava(this.environment, answer + "\n", "-Duser.name=velsavia-tester",
				"-cp", this.folder.resolve("velsavia.jar").toString(), "com.velsavia.uninstall.Uninstall");
	}

	@Test
	void yesRemovesTheFolderAndTheMenus() throws Exception
	{
		layOut("yes");
		final ChildJava child = uninstall("yes");
		// The child's standard error serves as the failure message.
		assertEquals(0, child.exitCode, child.err);
		assertFalse(Files.exists(this.folder));
		for (final Path menuFile : this.menuFiles)
			assertFalse(Files.exists(menuFile), menuFile.toString());
	}

	@Test
	void noKeepsTheFolder() throws Exception
	{
		layOut("no");
		final ChildJava child = uninstall("no");
		assertTrue(child.out.contains("Uninstallation cancelled."), child.out);
		// A no answer must leave the folder's XUninstall.xml in place.
		assertTrue(Files.exists(this.folder.resolve("XUninstall.xml")));
	}

	@Test
	void closingTheDialogKeepsTheFolder() throws Exception
	{
		layOut("closed");
		// The later -Djava.awt.headless=false overrides ChildJava's true. Adding
		// target/test-classes lets DialogCloser load, which then calls Uninstall.main with no
		// arguments.
		final ChildJava child = new ChildJava(this.environment, "", "-Djava.awt.headless=false", "-Duser.name=velsavia-tester",
				"-cp", this.folder.resolve("velsavia.jar") + File.pathSeparator + Paths.get("target", "test-classes").toAbsolutePath(),
				"com.velsavia.DialogCloser", "com.velsavia.uninstall.Uninstall");
		// The exit code is 0 even though the dialog was closed instead of answered, and every file
		// is kept.
		assertEquals(0, child.exitCode, child.err);
		assertTrue(Files.exists(this.folder.resolve("XUninstall.xml")));
		for (final Path menuFile : this.menuFiles)
			assertTrue(Files.exists(menuFile), menuFile.toString());
	}

} // class UninstallIT
