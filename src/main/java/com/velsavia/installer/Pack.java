package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A "pack" of files unpacked by this installer from the installation jar file,
 * as described by a line of the installer properties.
 */
class Pack
{
	/**
	 * The name of the pack.
	 */
	final String name;

	/**
	 * The source directory within the installation jar file, i.e. where to unpack
	 * this pack from.
	 */
	final String src;

	/**
	 * True if this pack should be unpacked as a folder with the given name.
	 */
	final boolean asFolder;

	/**
	 * Creates a new Pack object, based on the installer properties file.
	 * <p>
	 * Parses a line from an Installer properties file that describes a set of
	 * files to be unpacked. If the pack should not be added, this may be because the
	 * pack is OS-specific and we are running on a different OS.
	 *
	 * @param installerProps contains the installer properties, including the packs to unpack.
	 * @param packName the name of the pack.
	 * @param log                 a Log object to output logging information to
	 * @throws PackNotNeededException if this pack should be skipped and nothing done.
	 * @throws ParseException         if the pack attributes could not be parsed.
	 */
	Pack(final Properties installerProps,
	     final String packName,
	     final Log log)
			throws PackNotNeededException, ParseException
	{
		log.write("OS=" + OS.getName());

		// Attributes are ';'-separated name=value pairs, e.g. src="lib";OS="linux". A packName
		// with no property gives null, and split() then throws NullPointerException.
		final String[] packAttribs = installerProps.getProperty(packName).split(";");

		String srcAttrib = null;
		boolean asFolderAttrib = false;
		String osAttrib;
		// Names match ignoring case and unknown names are ignored. A repeated src or asfolder
		// overwrites the earlier value.
		for (String attrib : packAttribs)
		{
			// An attribute with no '=' has no eqElems[1], so a recognised name without a value
			// throws ArrayIndexOutOfBoundsException. Text after a second '=' is dropped.
			String[] eqElems = attrib.split("=");
			if (eqElems[0].equalsIgnoreCase("src"))
			{
				srcAttrib = eqElems[1].replace("\"", "");
			}
			else if (eqElems[0].equalsIgnoreCase("asfolder"))
			{
				// Any value other than true, ignoring case, means false.
				asFolderAttrib = eqElems[1].replace("\"", "").equalsIgnoreCase("true");
			}
			else if (eqElems[0].equalsIgnoreCase("OS"))
			{  // decide if the pack should go in, depending on the OS attrib:
				// An empty OS value keeps the pack on every OS. Matching is by substring, so
				// "windows,linux" keeps the pack on both. On an OS none of these checks recognise,
				// the pack is always kept.
				osAttrib = (eqElems[1].replace("\"", "")).toLowerCase().trim();
				if (OS.isWindows())
				{
					if (osAttrib.length() > 0 && osAttrib.indexOf("windows") < 0)
					{
						throw new PackNotNeededException("pack " + packName + " not needed");
					}
				}
				else if (OS.isMacOS())
				{
					if (osAttrib.length() > 0 && osAttrib.indexOf("mac") < 0)
					{
						throw new PackNotNeededException("pack " + packName + " not needed");
					}
				}
				else if (OS.isLinux())
				{
					if (osAttrib.length() > 0 && osAttrib.indexOf("linux") < 0)
					{
						throw new PackNotNeededException("pack " + packName + " not needed");
					}
				}
				else if (OS.isSolaris())
				{
					if (osAttrib.length() > 0 && osAttrib.indexOf("solaris") < 0)
					{
						throw new PackNotNeededException("pack " + packName + " not needed");
					}
				}
			}
		}

		// A mismatched OS attribute throws before this point, even when src is missing.
		if (srcAttrib == null)
			throw new ParseException("malformed pack attribs for pack "
					+ packName + ": " + Arrays.toString(packAttribs), 0);
		this.name = packName;
		this.src = srcAttrib;
		this.asFolder = asFolderAttrib;
	}

	/**
	 * Counts the files to be unpacked.
	 * <p>
	 * @param unpacker the <code>JarUnpacker</code> to use.
	 */
	int countFiles(JarUnpacker unpacker)
	{
		return unpacker.countFiles(this.src);
	}

	/**
	 * Unpacks this pack.
	 *
	 * @param parentFrame the <code>InstallerFrame</code> that called this <code>unpack()</code> method.
	 * @param targetFolder the folder to unpack to.
	 * @param label the <code>JLabel</code> to display the name of each file as it is
	 *  uncompressed.
	 * @param progressBar the <code>JProgressBar</code> to display progress.
	 *
	 * @throws IOException if the pack could not be unpacked. The installation may need to
	 * be cancelled.
	 */
	void unpack(final InstallerFrame parentFrame,
	            final File targetFolder,
	            final JLabel label,
	            final JProgressBar progressBar)
			throws IOException
	{
		// unpack this pack:
		parentFrame.installer.jarUnpacker.unpack(this,
		                                         targetFolder,
		                                         label,
		                                         progressBar);

	} // end of unpack() method


	public String getName()
	{
		return this.name;
	}


	class PackNotNeededException extends Exception
	{
		PackNotNeededException(String msg)
		{
			super(msg);
		}
	}

	@Override
	public String toString()
	{
		return "Pack name=" + this.name + " src=" + this.src;
	}

} // end of Pack class
