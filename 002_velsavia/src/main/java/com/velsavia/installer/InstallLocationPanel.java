package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.io.PathSelectionPanel;
import com.velsavia.platform.OS;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A JPanel that prompts the user for the installation location.
 */
public class InstallLocationPanel extends InstallerPanel
{
	/**
	 * The name of the property that holds the install location.
	 */
	public static final String INSTALL_LOCATION_PROPERTY_NAME = "InstallLocation";

	/**
	 * The name of the property specifying the default install location in Windows.
	 */
	private static final String INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME = "InstallLocationDefaultWindows";

	/**
	 * The name of the property specifying the default install location in Unix.
	 */
	private static final String INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME = "InstallLocationDefaultUnix";

	/**
	 * The default install location for a Mac.
	 */
	private static final String INSTALL_LOCATION_MAC = "/Applications";

	/**
	 * A path selection panel.
	 */
	private final PathSelectionPanel pathSelectionPanel;

	/**
	 * Constructor.
	 * @param installerFrame The Installer frame that this panel is part of.
	 *
	 * @throws IOException  if a problem is encountered in setting up the panel.
	 */
	public InstallLocationPanel(InstallerFrame installerFrame)
		throws IOException
	{
		super(installerFrame);

		if (OS.isMacOS()) {
			this.pathSelectionPanel = null;

			// row 0, contained padding panel
			GridBagConstrainer.constrain(this,
					                             new PaddingPanel(installerFrame.installer),
					                             0, 0,
					                             1, 1,
					                             GridBagConstraints.BOTH,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);
		} else {
			// row 0, fill with empty panel
			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             0, 0,
					                             1, 1,
					                             GridBagConstraints.BOTH,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);

			this.pathSelectionPanel = new PathSelectionPanel(this, "");
			GridBagConstrainer.constrain(this,
					                             new JLabel("Set the installation path:"),
					                             0, GridBagConstraints.RELATIVE,
					                             1, 1,
					                             GridBagConstraints.NONE,
					                             GridBagConstraints.WEST,
					                             0.0, 0.0,
					                             0, 0, 0, 0);
			GridBagConstrainer.constrain(this,
					                             this.pathSelectionPanel,
					                             0, GridBagConstraints.RELATIVE,
					                             1, 1,
					                             GridBagConstraints.HORIZONTAL,
					                             GridBagConstraints.WEST,
					                             1.0, 0.0,
					                             0, 0, 0, 0);

			// final row, fill with empty panel
			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             0, GridBagConstraints.RELATIVE,
					                             1, 1,
					                             GridBagConstraints.BOTH,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);
		}
	}

	@Override
	public void activate(boolean visible)
			throws Exception
	{
		File installLocDefault;

		// set a default text field
		if (this.parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME) == null)
		{
			installLocDefault = getInstallLocationDefault(this.parentFrame.installer);
			if (installLocDefault != null)
			{
				if (this.pathSelectionPanel != null) {
			  	this.pathSelectionPanel.setPath(installLocDefault);
			  }
			}
			this.parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME,
					                                                       installLocDefault.getAbsolutePath());
		}

		super.activate(visible);
	}

	@Override
	public boolean autoNext()
	{
		if (OS.isMacOS())
			return true;
		else
			return false;
	}

	@Override
	public boolean canMoveToNextPanel()
	{
		File    installLocFile;
		Object  options[];

		if (OS.isMacOS()) {
			installLocFile = new File(this.parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME));
		} else {
			installLocFile = new File(this.pathSelectionPanel.getPath());
		}

		if ((installLocFile.exists()) && (installLocFile.isFile()))
		{
			this.parentFrame.showError(installLocFile.toString() + " is a regular file, not a folder");
			return false;
		}
			
		if (!canWriteToFolder(installLocFile, this.parentFrame.installer.log))
		{
			this.parentFrame.showError("you don't have permission to write to " + installLocFile.toString());
			return false;
		}

		if (installLocFile.exists())
		{
			if (OS.isMacOS())
			{
				options = new Object[]{"Quit Installation", "Continue"};
				if (JOptionPane.showOptionDialog(this,
												 installLocFile.getPath() + " will be overwritten",
												 "Warning",
												 JOptionPane.DEFAULT_OPTION,
												 JOptionPane.WARNING_MESSAGE,
												 null,
												 options,
												 options[0]) == 0)
				{
					this.parentFrame.installer.log.write("rather than overwite, user chose to quit instllation");
					System.exit(-1);
				}
			}
			else
			{
				options = new Object[]{"Select another location", "Continue"};
				if (JOptionPane.showOptionDialog(this,
												 installLocFile.getPath() + " will be overwritten",
												 "Warning",
												 JOptionPane.DEFAULT_OPTION,
												 JOptionPane.WARNING_MESSAGE,
												 null,
												 options,
												 options[0]) == 0)
				{
					return false;
				}
			}
	  }

		this.parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME, installLocFile.getAbsolutePath());
		return true;
	}

	/**
	 * Tests whether the current user can write to a folder.
	 *
	 * @param f   the folder to test.
	 * @param log the log to write status to.
	 *
	 * @return <code>true</code> if we can write to the folder.
	 */
	static boolean canWriteToFolder(File f, Log log)
	{
		log.write("testing whether can write to folder " + f);

		if (f.exists())  // if it exists, only need to test this one
		{
			if (f.isDirectory() && f.canWrite())
			{
				log.write(f.toString() + " exists and is writable");
				return true;
			}
			else
			{
				log.write(f.toString() + " exists but is not writable");
				return false;
			}
		}

		// otherwise, iterate up the parent folders till we reach one that exists
		log.write(f.toString() + " does not exist");
		File parentFolder = f.getParentFile();
		while (parentFolder != null)
		{
			if (parentFolder.exists())
			{
				if (parentFolder.canWrite())
				{
					log.write("parent folder " + parentFolder.toString() + " exists and is writable");
					return true;
				}
				else
				{
					log.write("parent folder " + parentFolder.toString() + " exists but is not writable");
					return false;
				}
			}
			parentFolder = parentFolder.getParentFile();
		}

		// if we get here, something has gone wrong
		return false;
	}

	/**
	 * Return the default install location.
	 * <p>
	 * The base directory is the first of the following: <ul> <li>the &quot;InstallLocationDefaultWindows&quot; property (if on Windows) or <li>&quot;/Applications&quot; (if on a Mac) or <li>the &quot;InstallLocationDefaultUnix&quot; property (if
	 * on Unix) or <li>the current directory.<br> </ul> If the user cannot write to that directory, their home folder is used instead.
	 * <p>
	 * The installation folder is a folder called &quot;Velsavia&quot; within this directory, containing a folder named by the program name and version.<br> If that folder exists and the user cannot write to it,
	 * the same folder within the user's home folder is used instead (except on a Mac, where an exception is thrown).
	 *
	 * @param installer The Installer.
	 *
	 * @return the default install location.
	 *
	 * @throws IOException  if it seems that the installer would fail for other reasons.
	 */
	static File getInstallLocationDefault(Installer installer)
		throws IOException
	{
		String	installLocStr = null;

		if (OS.isWindows())
		{
			installLocStr = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME);
		}
		else if (OS.isMacOS())
		{
			installLocStr = INSTALL_LOCATION_MAC;
		}
		else if (OS.isUnix())
		{
			installLocStr = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME);
		}
		if (installLocStr == null)
		{
			// no property; get the current directory
			installLocStr = System.getProperty("user.dir");
		}

		// now we should have a directory to install into
		// check we can write to that
		if (!canWriteToFolder(new File(installLocStr), installer.log))
			installLocStr = System.getProperty("user.home");

		File installLocation = new File(installLocStr);

		// now we should have a directory to install into
		// create a directory called "Velsavia"
		File velsaviaDir     = new File(installLocation, "Velsavia");
		File installDir     = new File(velsaviaDir, installer.progName + installer.progVersion);
		if (installDir.exists() && (!canWriteToFolder(installDir, installer.log)))
		{
			if (OS.isMacOS())
				throw new IOException(installDir.toString() + " cannot be written to; run installer with sudo?");
			String  userHomePath = System.getProperty("user.home");
			File homeDir = new File(userHomePath);
			File homeVelsaviaDir = new File(homeDir, "Velsavia");
			installDir = new File(homeVelsaviaDir, installer.progName + installer.progVersion);
		}
		return installDir;
	}

	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public String toString()
	{
		return "InstallLocationPanel";
	}
	/**
	 * This panel provides some padding for the Mac.
	 */
	private class PaddingPanel extends JPanel
	{
		private Dimension preferredSize;

		PaddingPanel(final Installer installer) {
			final JLabel startInstallingLabel = new JLabel("About to install " + InstallLocationPanel.this.parentFrame.installer.progName +
							" " + InstallLocationPanel.this.parentFrame.installer.progVersion);

			// row 0, fill with empty panel
			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             0, 0,
					                             3, 1,
					                             GridBagConstraints.BOTH,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);

			// row 1, fill with empty panel

			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             0, 1,
					                             1, 1,
					                             GridBagConstraints.HORIZONTAL,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);

			// contained label
			GridBagConstrainer.constrain(this,
					                             startInstallingLabel,
					                             1, 1,
					                             1, 1,
					                             GridBagConstraints.HORIZONTAL,
					                             GridBagConstraints.CENTER,
					                             1.0, 0.0,
					                             0, 2, 0, 2);

			// another empty panel
			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             2, 1,
					                             1, 1,
					                             GridBagConstraints.HORIZONTAL,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);

			// row 2, fill with empty panel

			GridBagConstrainer.constrain(this,
					                             new JPanel(),
					                             0, 2,
					                             3, 1,
					                             GridBagConstraints.BOTH,
					                             GridBagConstraints.CENTER,
					                             1.0, 1.0,
					                             0, 0, 0, 0);
			this.preferredSize = UIScaling.scaleDimension(new Dimension(300, 400));

			// size to the splash image, if it can be loaded
			String splashFileName = installer.installerProps.getProperty(Installer.SPLASH_FILE_PROPERTY_NAME);
			try
			{
				ImageIcon splashIcon = UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(splashFileName));
				this.preferredSize = UIScaling.scaleDimension(new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight()));
			}
			catch (IOException e)
			{
				// ignore exceptions here
			}
		} // ctor

		@Override
		public Dimension getPreferredSize()
		{
			 return this.preferredSize;
		}

	} // private class PaddingPanel
}
