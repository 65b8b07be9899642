/*
 * Drives the installer wizard inside the test's own JVM through Swing, so the tests need a
 * display. openWizard builds an Installer through its no-argument constructor and wraps it in an
 * InstallerFrame. Each test types a folder into the first text field and clicks Next on the event
 * dispatch thread. The first test polls for the Done button and then checks the installed scripts,
 * the JRE copy, XUninstall.xml and the freedesktop menu files, which go under the XDG_DATA_HOME
 * and XDG_CONFIG_HOME folders set for the test run. The second test lets DialogCloser close the
 * warning about an existing folder and checks that nothing was installed.
 */
package com.velsavia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.DialogCloser;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The install job, as the program joins it: the wizard of target/velsavia.jar installs its pack into a new folder.
 */
class InstallIT
{
	/**
	 * Finds the first component of a type, walking down from a container.
	 */
	private static <T extends Component> T find(final Container container, final Class<T> type, final String text)
	{
		// The search is depth-first in getComponents order: a component is tested before its
		// children, so the first match found is returned.
		for (final Component component : container.getComponents())
		{
			// Whenever text is given, the component is read as a JButton, so the callers here pass
			// text only with JButton.class.
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText())))
				return type.cast(component);
			if (component instanceof Container)
			{
				final T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		// Returns null when nothing in this subtree matches; the polling loop below relies on that
		// to keep waiting.
		return null;
	}

	/**
	 * Deletes a folder and everything in it, if it is there.
	 */
	private static void delete(final Path folder) throws Exception
	{
		if (Files.exists(folder))
			try (Stream<Path> paths = Files.walk(folder))
			{
				// Reverse order puts a path such as a/b before a, so each folder's contents are
				// deleted before the folder itself.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
	}

	/**
	 * Opens the wizard of a new Installer, as Installer.main does.
	 */
	private static InstallerFrame openWizard() throws Exception
	{
		final Constructor<Installer> constructor = Installer.class.getDeclaredConstructor();
		// getDeclaredConstructor finds the constructor whatever its access, and setAccessible lets
		// newInstance call it even if it is not public.
		constructor.setAccessible(true);
		return new InstallerFrame(constructor.newInstance());
	}

	@Test
	void wizardInstallsThePackWithScriptsMenusJreAndUninstallerData() throws Exception
	{
		// Paths.get throws NullPointerException if either variable is unset. These folders are
		// where the menu files checked at the end must appear.
		final Path dataHome = Paths.get(System.getenv("XDG_DATA_HOME"));
		final Path configHome = Paths.get(System.getenv("XDG_CONFIG_HOME"));
		final File folder = Paths.get("target", "install-it", "Jim1.0").toAbsolutePath().toFile();
		// Removing the whole install-it parent folder ensures the install folder is new.
		for (final Path old : new Path[] { dataHome, configHome, folder.toPath().getParent() })
			delete(old);
		Files.createDirectories(dataHome);
		Files.createDirectories(configHome);

		final InstallerFrame frame = openWizard();

		// invokeAndWait returns only after the text is set and the Next click handler has
		// finished.
		SwingUtilities.invokeAndWait(() ->
		{
			find(frame.getContentPane(), JTextField.class, null).setText(folder.getPath());
			find(frame.getContentPane(), JButton.class, "Next").doClick();
		});
		// Polls every 200 ms for up to 300,000 ms, which is five minutes, because the Done button
		// appears only once the wizard reaches its last panel.
		final long end = System.currentTimeMillis() + 300_000;
		while (find(frame.getContentPane(), JButton.class, "Done") == null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		final JButton done = find(frame.getContentPane(), JButton.class, "Done");
		assertNotNull(done, "the wizard did not reach its last panel");
		SwingUtilities.invokeAndWait(done::doClick);
		assertTrue(frame.quitMe);

		// the pack's files, without the pack's top folder, with the special strings replaced, executable:
		assertFalse(new File(folder, "Jim").exists());
		for (final String script : new String[] { "JimTool", "Unix/RunTool" })
		{
			final Path path = new File(folder, script).toPath();
			final String text = Files.readString(path);
			assertFalse(text.contains("JAVA_CMD") || text.contains("JIM_INSTALL_FOLDER"), text);
			// The path must appear in double quotes, e.g. "/home/u/proj/target/install-it/Jim1.0".
			assertTrue(text.contains("\"" + folder.getPath() + "\""), text);
			assertTrue(Files.getPosixFilePermissions(path).contains(PosixFilePermission.OTHERS_EXECUTE), script);
		}

		// a copy of the running JRE:
		final File jre = new File(folder, "jre");
		// Files.mismatch returns -1 only when the two release files are byte-for-byte equal.
		assertEquals(-1, Files.mismatch(Paths.get(System.getProperty("java.home"), "release"), jre.toPath().resolve("release")));
		assertTrue(new File(jre, "bin/java").canExecute());

		// the uninstaller's data:
		final Properties uninstallerProps = new Properties();
		try (InputStream in = new FileInputStream(new File(folder, "XUninstall.xml")))
		{
			uninstallerProps.loadFromXML(in);
		}
		// UninstallIT writes these same three keys by hand when it lays out an installed folder.
		assertEquals(folder.getPath(), uninstallerProps.getProperty("InstallLocation"));
		assertEquals("Jim", uninstallerProps.getProperty("Program"));
		assertEquals("1.0", uninstallerProps.getProperty("Version"));

		// the freedesktop menu for the launcher:
		assertTrue(Files.readString(dataHome.resolve("applications/velsavia1.0-JimTool.desktop")).contains("Exec=\"" + folder + "/JimTool\""));
		assertTrue(Files.exists(dataHome.resolve("desktop-directories/velsavia1.0-Jim1.0.directory")));
		assertTrue(Files.readString(configHome.resolve("menus/applications-merged/velsavia1.0-Jim1.0.menu")).contains("velsavia1.0-JimTool.desktop"));
	}

	@Test
	void closingTheOverwriteWarningKeepsTheWizardOnTheFolder() throws Exception
	{
		final File folder = Paths.get("target", "install-it-existing", "Jim1.0").toAbsolutePath().toFile();
		delete(folder.toPath());
		// The folder exists but is empty, which makes Next meet an existing folder.
		Files.createDirectories(folder.toPath());
		final InstallerFrame frame = openWizard();

		// The closer starts first, because invokeAndWait does not return until the Next handler
		// does.
		DialogCloser.closeTheFirstDialog();
		SwingUtilities.invokeAndWait(() ->
		{
			find(frame.getContentPane(), JTextField.class, null).setText(folder.getPath());
			find(frame.getContentPane(), JButton.class, "Next").doClick();
		});
		// With the warning closed, InstallLocation must not hold the folder and the folder must
		// stay empty.
		assertNotEquals(folder.getPath(), frame.installer.installerProps.getProperty("InstallLocation"));
		assertEquals(0, folder.list().length);
		// The wizard never reaches Done here, so the frame is disposed directly.
		frame.dispose();
	}

} // class InstallIT
