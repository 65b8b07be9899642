/*
 * Builds a Pack from a Properties object whose only key is Pack1, and checks three rules for that
 * line. A pack whose OS value names windows is not needed on the system running the test. A line
 * without src is refused. With asfolder set, unpacking keeps the src folder itself inside the
 * target. The last test builds a small jar in a JUnit temporary folder and unpacks it with
 * JarUnpacker into a new folder.
 */
package com.velsavia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsavia.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules for the Pack lines of XInstall.xml.
 */
class PackTest
{
	/**
	 * One Log serves every Pack and JarUnpacker made by these tests.
	 */
	private final Log log = new Log("pack-test");

	/**
	 * Makes the properties with one pack line.
	 */
	private static Properties packLine(final String line)
	{
		final Properties props = new Properties();
		props.setProperty("Pack1", line);
		return props;
	}

	@Test
	void packForAnotherSystemIsNotNeeded()
	{
		assertThrows(Pack.PackNotNeededException.class, () -> new Pack(packLine("src=\"Tools\";OS=\"windows\""), "Pack1", this.log));
	}

	@Test
	void packLineWithoutSrcIsRejected()
	{
		assertThrows(ParseException.class, () -> new Pack(packLine("asfolder=\"true\""), "Pack1", this.log));
	}

	@Test
	void asFolderKeepsThePacksTopFolder(@TempDir final File dir) throws Exception
	{
		final File jar = new File(dir, "packs.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			// Only the Tools entries belong to the pack; Other/file lies outside src.
			out.putNextEntry(new JarEntry("Tools/"));
			out.putNextEntry(new JarEntry("Tools/bin/"));
			out.putNextEntry(new JarEntry("Tools/bin/run"));
			out.write("run".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new JarEntry("Other/file"));
		}
		final File target = new File(dir, "install");
		final JProgressBar bar = new JProgressBar();

		new JarUnpacker(new JarFile(jar), this.log).unpack(new Pack(packLine("src=\"Tools\";asfolder=\"true\""), "Pack1", this.log), target, new JLabel(), bar);

		assertEquals("run", Files.readString(new File(target, "Tools/bin/run").toPath()));
		// Only Tools is found in the target, so Other/file was skipped.
		assertEquals(1, target.list().length);
		// The bar ends at 1 after unpacking this pack.
		assertEquals(1, bar.getValue());
	}

} // class PackTest
