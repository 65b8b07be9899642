package com.velsavia.installer;

import com.velsavia.postunpack.PostUnpack;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * A panel that does the actual unpacking of the installation.
 */
public class UnpackPanel extends InstallerPanel
{
	private final JLabel progressLabel = new JLabel();
	/**
	 * This bar is shared by every pack and by PostUnpack. Its value counts the files extracted so
	 * far.
	 */
	private final JProgressBar progressBar = new JProgressBar();
	private UnpackerWorker unpackerWorker;


	/**
	 * Creates a panel for displaying progress during unpacking.
	 * <p>
	 *
	 * @param parentFrame the <code>InstallerFrame</code> that created this panel.
	 * @throws IOException if the GUI components could not be displayed and the installer
	 *                     should be terminated.
	 */
	public UnpackPanel(final InstallerFrame parentFrame)
			throws IOException
	{
		super(parentFrame);

		// set up the layout:
		GridBagConstrainer.constrain(this,
		                             new JPanel(),
		                             0, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.CENTER,
		                             1.0, 1.0,  // extra space: enough
		                             0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(this,
		                             this.progressLabel,
		                             0, GridBagConstraints.RELATIVE, // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.WEST,
		                             1.0, 0.0,    // extra space: enough
		                             0, 2, 0, 2); // insets
		GridBagConstrainer.constrain(this,
		                             this.progressBar,
		                             0, GridBagConstraints.RELATIVE, // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.WEST,
		                             1.0, 0.0,    // extra space: enough
		                             0, 2, 0, 2); // insets
		GridBagConstrainer.constrain(this,
		                             new JPanel(),
		                             0, GridBagConstraints.RELATIVE, // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.CENTER,
		                             1.0, 1.0,  // extra space: enough
		                             0, 0, 0, 0); // insets

	} // end of constructor

	@Override
	public boolean autoNext()
	{
		return true;
	}

	/**
	 * This returns true before activation and while the worker is still running. The worker calls
	 * nextPanel() from inside doInBackground(), before isDone() becomes true. Once the worker has
	 * finished, this returns false.
	 */
	@Override
	public boolean canMoveToNextPanel()
	{
		// the worker moves on to the next panel itself while it is still running
		if (this.unpackerWorker == null)
			return true;
		else
			return !this.unpackerWorker.isDone();
	}

	/**
	 * Run when this panel is activated, by the InstallerFrame.
	 * <p>
	 * Runs an instance of the UnpackerWorker class in a separate thread.
	 *
	 * @param proceed this parameter is ignored by this implementation - installation
	 *  always proceeds.
	 */
	@Override
	public void activate(final boolean proceed)
			throws Exception
	{
		// (re)initialise the installation folder:
		final String installFolderName = this.parentFrame.installer.installerProps.getProperty(InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME);
		// The location must be set before the worker is built, because the worker's constructor
		// creates and checks the folder.
		if (installFolderName == null)
		{
			throw new IOException("install folder is not set");
		}

		try
		{
			// The worker's constructor creates the folder if needed and checks that it can be
			// written. Only the message of any failure is kept.
			this.unpackerWorker = new UnpackerWorker(this, installFolderName);
		}
		catch (IOException e)
		{
			throw new IOException("couldn't install: " + e.getMessage());
		}

		// This point is reached only when the install folder exists and can be written.
		super.activate(proceed);

		final File folder = new File(installFolderName);
		// Old contents are removed so that the unpack starts from an empty folder. The folder
		// itself is kept.
		if (folder.exists())
		{
			this.emptyFolder(folder);
		}

		unpackerWorker.execute();

	} // end of activate() method

	/**
	 * Deletes the contents of the installation folder, if any.
	 * <p>
	 * @param folder the <code>File</code> representation of the folder to empty.
	 */
	private void emptyFolder(File folder)
	{
		// Subfolders are emptied before they are deleted, because File.delete() fails on a folder
		// that is not empty.
		for (File file : folder.listFiles())
		{
			if (file.isDirectory())
			{
				emptyFolder(file);
			}
			file.delete();
		}

	} // end of emptyFolder() method


	// ----------------- worker class to do the unpacking:

	class UnpackerWorker extends SwingWorker<Boolean, String>
	{
		final UnpackPanel unpackPanel;
		final File installFolder;
		/**
		 * This flag starts true and is only ever set to false. A failed step is logged and the
		 * steps after it still run.
		 */
		boolean success = true;

		UnpackerWorker(final UnpackPanel unpackPanel,
		               String installFolderName)
				throws IOException
		{
			super();

			this.unpackPanel = unpackPanel;
			this.installFolder = new File(installFolderName);
			if (this.installFolder.exists())
			{
				if (!this.installFolder.isDirectory())
				{
					throw new IOException("installation location is not a folder");
				}
			}
			else // installation folder does not exist - create it if we can:
			{
				File testFolder = this.installFolder.getParentFile();
				// The folder and possibly some of its parents do not exist yet, so write
				// permission is checked on the nearest ancestor that does exist.
				while (!testFolder.exists())
				{
					testFolder = testFolder.getParentFile();
				}
				// now testFolder exists:
				if (!testFolder.canWrite())
				{
					throw new IOException("you don't have permission to write to " + testFolder);
				}
				// test succeeded - we can create the installFolder:
				try
				{
					// This also creates any missing parent folders between testFolder and
					// installFolder.
					Files.createDirectories(this.installFolder.toPath());
				}
				catch (UnsupportedOperationException e)
				{
					throw new IOException("could not create installation folder " + this.installFolder + ": unsupported operation");
				}
				catch (IOException e)
				{
					throw new IOException("could not create installation folder " + this.installFolder + ": I/O error");
				}
				catch (SecurityException e)
				{
					throw new IOException("could not create installation folder " + this.installFolder + ": security error");
				}
			}
			// installation folder exists: check it is writeable:
			if (!installFolder.canWrite())
			{
				throw new IOException("you don't have permission to write to the folder " + installFolder);
			}

		}

		/**
		 * Runs the unpacker.
		 */
		@Override
		public Boolean doInBackground()
		{
			try
			{
				// get the data for this installation:
				final JarUnpacker jarUnpacker = parentFrame.installer.jarUnpacker;
				final Properties installerProps = parentFrame.installer.installerProps;

				// collect the packs needed for this installation:
				final List<Pack> packList = new LinkedList<>();

				Pack pack;
				String packName;
				Enumeration enumeration = installerProps.propertyNames();
				while (enumeration.hasMoreElements())
				{
					packName = (String) enumeration.nextElement();
					// Any property whose name starts with "pack", in any case, defines a pack. For
					// example, "pack1" and "PackDocs" both count.
					if (packName.toLowerCase().startsWith("pack"))
					{
						parentFrame.installer.log.write("Pack name: " + packName);

						try
						{
							pack = new Pack(installerProps, packName, parentFrame.installer.log);
							packList.add(pack);
							parentFrame.installer.log.write("added pack " + pack);
						}
						catch (Pack.PackNotNeededException e)
						{
							parentFrame.installer.log.write(e.getMessage());
						}
						catch (ParseException e)
						{
							parentFrame.installer.log.write(e);
							this.success = false;
						}
					}
				}

				// count the total number of files to unpack:
				int totalFileCount = 0;
				for (Pack p : packList)
				{
					int i = p.countFiles(parentFrame.installer.jarUnpacker);
					parentFrame.installer.log.write("number of files in pack " + p.getName() + "=" + i);
					totalFileCount += i;
				}
				parentFrame.installer.log.write("total number of files=" + totalFileCount);
				// initialise the progress bar:
				progressBar.setMaximum(totalFileCount);
				progressBar.setValue(0);

				// unpack files:
				try
				{
					// One IOException stops the remaining packs. PostUnpack still runs afterwards.
					for (Pack p : packList)
					{
						p.unpack(parentFrame, installFolder, progressLabel, progressBar);
					}
				}
				catch (IOException e)
				{
					parentFrame.installer.log.write(e);
					this.success = false;
				}

				// unpacking done:
				// carry out any additional customisation necessary:

				try
				{
					PostUnpack.customise(parentFrame, progressLabel, progressBar);
				}
				catch (IOException e)
				{
					parentFrame.installer.log.write(e);
					this.success = false;
				}
			}
			finally
			{
				// Because this is in finally, the frame always moves on, even after an unchecked
				// exception, and it is told whether everything succeeded.
				parentFrame.nextPanel(this.success);
			}

			return this.success;

		} // end of doInBackground() method


	} // end of UnpackerWorker inner class


	/**
	 * Returns a String representation of this panel.
	 */
	@Override
	public String toString()
	{
		return "UnpackPanel";

	} // end of toString() method

} // end of UnpackPanel class
