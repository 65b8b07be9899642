package com.velsavia.installer;

import com.velsavia.io.Log;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * An object to unpack pre-defined packs from a jar file.
 */
public class JarUnpacker
{
	/**
	 * The same jar serves both the counting pass and the unpacking pass, so the two passes see the
	 * same set of entries.
	 */
	private final JarFile jarFile;
	private final Log log;

	/**
	 * Creates a new JarUnpacker object.
	 *
	 * @param jarFile the jar file to unpack from
	 * @param log     a Log object to output logging information to
	 */
	JarUnpacker(final JarFile jarFile, final Log log)
	{
		this.jarFile = jarFile;
		this.log = log;
	}

	/**
	 * Counts files in a given branch.
	 * <p>
	 * @param branch the branch to count files for.
	 */
	int countFiles(final String branch)
	{
		Enumeration<JarEntry> entries = this.jarFile.entries();
		int nFiles = 0;
		String entryName;
		JarEntry entry;
		while (entries.hasMoreElements())
		{
			entry = entries.nextElement();
			entryName = entry.getName();
			if (!entry.isDirectory())
			{
				// look for files with the right source pack:
				if (entryName.equals(branch) || entryName.startsWith(branch + "/"))
				{
					nFiles++;
				}
			}
		}
		return nFiles;

	} // end of countFiles() method

	/**
	 * Unpacks a pack.
	 * <p>
	 * @param pack the <code>Pack</code> to unpack.
	 * @param targetFolder the folder to unpack to.
	 * @param label the <code>JLabel</code> to display the name of each file as it is
	 *  uncompressed.
	 * @param progressBar the <code>JProgressBar</code> to display progress.
	 *
	 * @throws IOException if the pack could not be unpacked. The installation may need to
	 * be cancelled.
	 */
	void unpack(final Pack pack,
	            final File targetFolder,
	            final JLabel label,
	            final JProgressBar progressBar)
			throws IOException
	{
		Enumeration<JarEntry> entries = this.jarFile.entries();
		File targetFile;
		String entryName;
		JarEntry entry;
		while (entries.hasMoreElements())   // while there are jar entries to do
		{
			entry = entries.nextElement();
			entryName = entry.getName();
			// look for files with the right source pack:
			if (!entryName.equals(pack.src) && !entryName.startsWith(pack.src + "/"))
			{
				continue;
			}
			targetFile = targetFolder;
			// When asFolder is true, the pack's top folder is kept: "docs/a/b.txt" goes to
			// target/docs/a/b.txt. Otherwise the top folder is dropped and the file goes to
			// target/a/b.txt.
			if (pack.asFolder)
			{
				targetFile = this.appendPath(targetFile, entry);
			}
			else
			{
				targetFile = this.appendPathExceptTopLevelFolder(targetFile, entry);
			}
			if (entry.isDirectory())
			{
				// If a regular file already has the folder's name, unpacking stops. Calling
				// mkdirs() on it would return false anyway.
				if (targetFile.exists()) // check that it is a folder
				{
					if (!targetFile.isDirectory())
					{
						throw new IOException(targetFile.getPath()
								+ " exists but is a regular file");
					}
				}
				else // does not exist - create it:
				{
					if (!targetFile.mkdirs())
					{
						throw new IOException("could not make folder "
								+ targetFile.getPath());
					}
				}
			}
			else // output this entry:
			{
				this.saveToFile(entryName, targetFile);
				label.setText("Extracted " + targetFile.getName());
				// Progress advances only for files, because countFiles() skips directory entries.
				progressBar.setValue(progressBar.getValue() + 1);
			}
		}
		// flush the label:
		label.setText("Done unpacking " + pack.name);

	} // end of unpack() method

	/**
	 * Appends a file name to a File path: used by unpack()
	 *
	 * @param path  existing File path to append to
	 * @param entry JarEntry containing file path
	 * @return File with appended path
	 */
	File appendPath(final File path,
	                final JarEntry entry)
	{
		File newPath = path;
		String entryName = entry.getName();
		// split() drops trailing empty strings, so the directory entry "docs/" gives just
		// ["docs"].
		String[] parts = entryName.split("/");
		for (String part : parts)
		{
			newPath = new File(newPath, part);
		}

		return newPath;

	} // end of appendPath() method

	/**
	 * Appends a file name to a File path, missing the top-level directory: used by unpack()
	 *
	 * @param path  existing File path to append to
	 * @param entry JarEntry containing file path, without the first element
	 * @return File with appended path
	 */
	File appendPathExceptTopLevelFolder(final File path,
	                                    final JarEntry entry)
	{
		File newPath = path;
		String entryName = entry.getName();
		String[] parts = entryName.split("/", -1); // -1: the top folder entry "src/" gives the path itself
		int partNum = 1;
		if (parts.length > 1)
		{
			// Example: "docs/a/b.txt" gives [docs, a, b.txt]. This loop adds only "a", and the
			// last part then adds "b.txt". A lone file entry "docs" has one part, so it keeps its
			// own name.
			for (partNum = 1; partNum < parts.length - 1; partNum++)
			{
				newPath = new File(newPath, parts[partNum]);
			}
		}
		// the last part is always added:
		newPath = new File(newPath, parts[parts.length - 1]);

		return newPath;

	} // end of appendPathExceptTopLevelFolder() method

	/**
	 * Saves an entry to a file.
	 *
	 * @throws IOException if there was a problem saving the entry
	 */
	void saveToFile(final String inputEntryName,
	                final File outputFile)
			throws IOException
	{
		// set up the data input stream:
		InputStream input = new BufferedInputStream(this.getInputStreamFromEntry(inputEntryName));
		// create folder this file is in, if it doesn't exist:
		File parentFolder = outputFile.getParentFile();
		// Parent folders are created here in case no directory entry for this folder has been
		// processed yet.
		if (parentFolder != null && !parentFolder.exists())
		{
			parentFolder.mkdirs();
		}
		// set up the output stream:
		OutputStream output =
				new BufferedOutputStream(new FileOutputStream(outputFile));
		// save the data:
		int inputChar;
		// Copies one byte at a time. The buffers on both streams keep this from costing one system
		// call per byte. read() returns -1 at the end of the entry.
		while ((inputChar = input.read()) >= 0)
		{
			output.write(inputChar);
		}
		output.close();
		input.close();

	} // end of saveToFile() method

	/**
	 * Returns an InputStream connected to an entry in the jar file.
	 * <p>
	 * @param entryName the name of the jar file entry to get.
	 * <p>
	 * @throws IOException if the entry is not found or it is a directory.
	 */
	public InputStream getInputStreamFromEntry(String entryName)
			throws IOException
	{
		// getJarEntry() returns null for a name that is not in the jar.
		JarEntry entry = this.jarFile.getJarEntry(entryName);
		if (entry == null)
		{
			throw new IOException("entry " + entryName + " not found in jar file");
		}
		if (entry.isDirectory())
		{
			throw new IOException(entryName + " is a directory");
		}
		return jarFile.getInputStream(entry);

	} // end of getInputStreamFromEntry()

	/**
	 * Makes a BufferedImage out of a JarEntry.
	 * <p>
	 * This method assumes the InputStream is for an image such as a PNG file.
	 * <p>
	 * @param entryName the name of the image entry to make a BufferedImage of.
	 * <p>
	 * @throws IOException if the entry is not found or it is a directory.
	 * @throws IOException if the BufferedImage could not be made.
	 */
	public BufferedImage getBufferedImage(String entryName)
			throws IOException
	{
		// Image names are relative to the jar's "images/" folder.
		InputStream inputStream = this.getInputStreamFromEntry("images/" + entryName);
		BufferedImage image = ImageIO.read(inputStream);
		inputStream.close();

		return image;

	} // end of getBufferedImage()

	/**
	 * Makes an ImageIcon out of a JarEntry.
	 * <p>
	 * This method assumes the InputStream connected to the JarEntry is for an image such
	 * as a PNG file.
	 * <p>
	 * @param entryName the name of the image entry to make an ImageIcon of.
	 * <p>
	 * @throws IOException the entry is not found or it is a directory.
	 * @throws IOException the ImageIcon could not be made.
	 */
	public ImageIcon getImageIcon(final String entryName)
			throws IOException
	{
		// The whole entry is read into memory first, so ImageIcon decodes it from a byte array and
		// the stream can be closed before returning.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// put the jar entry in a byte array:
		int inputChar;
		InputStream inputStream = this.getInputStreamFromEntry("images/" + entryName);
		while ((inputChar = inputStream.read()) >= 0)
		{
			baos.write(inputChar);
		}
		byte[] bytes = baos.toByteArray();
		inputStream.close();

		return new ImageIcon(bytes);

	} // end of getImageIcon()

} // end of JarUnpacker class
