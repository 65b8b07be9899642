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
 * The panel of the installation wizard where the install location can be gathered.
 */
public class InstallLocationPanel extends InstallerPanel
{
	/** property name for the installer location. */
	public static final String INSTALL_LOCATION_PROPERTY_NAME = "InstallLocation";
	/**
	 * Config keys naming the per-OS base folder; "Velsavia/<progName><progVersion>" is appended to
	 * whichever base is chosen.
	 */
	private static final String INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME = "InstallLocationDefaultWindows";
	private static final String INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME = "InstallLocationDefaultUnix";
	
	/** default install location for Mac applications. */
	private static final String INSTALL_LOCATION_MAC = "/Applications";
	
	/** Control for selecting install path. */
	private final PathSelectionPanel pathSelectionPanel;

	
	/**
	 * Constructor.
	 * @param installerFrame the parent InstallerFrame.
	 * @throws IOException if the panel could not be created.
	 */
	public InstallLocationPanel(final InstallerFrame installerFrame) throws IOException
	{
		super(installerFrame);
		
		// On Mac no path chooser is built, so pathSelectionPanel stays null and the location comes
		// only from the InstallLocation property. Code touching the chooser must check the OS or
		// null first.
		if (OS.isMacOS())
		{
			this.pathSelectionPanel = null;
			/* we'll create a padding panel just so the content is the same size as the other OSs */
			GridBagConstrainer.constrain(this, new PaddingPanel(installerFrame.installer),			0, 0, 1, 1, GridBagConstraints.BOTH,        GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		}
		else
		{
			// Empty filler panels above and below take all the vertical weight, which keeps the
			// label and chooser vertically centred.
			GridBagConstrainer.constrain(this, new JPanel(),												0, 0, 1, 1, GridBagConstraints.BOTH,        GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
			
			this.pathSelectionPanel = new PathSelectionPanel(this, "");
			
			// A gridy of -1 equals GridBagConstraints.RELATIVE, placing each component in the row
			// after the previous one.
			GridBagConstrainer.constrain(this, new JLabel("Set the installation path:"),					0,-1, 1, 1, GridBagConstraints.NONE,        GridBagConstraints.WEST,   0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.pathSelectionPanel,										0,-1, 1, 1, GridBagConstraints.HORIZONTAL,  GridBagConstraints.WEST,   1.0, 0.0, 0, 0, 0, 0);
			
			GridBagConstrainer.constrain(this, new JPanel(),												0,-1, 1, 1, GridBagConstraints.BOTH,        GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		}
	} // constructor


	/**
	 * Activates the current panel.
	 * If no install path has been set yet, this calculates a suggested install path and sets the install path property accordingly.
	 * @param install passed on to the superclass.
	 * @throws Exception if the panel could not be activated.
	 */
	@Override
	public void activate(final boolean install) throws Exception
	{
        // A default is computed only when no location is stored yet, so activating again does not
        // replace a location already chosen.
        if (this.parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME) == null)
        {
        	final File defaultInstallLocation = getInstallLocationDefault(this.parentFrame.installer);

        	// On Mac there is no chooser to update; the property alone carries the default.
        	if (defaultInstallLocation != null && this.pathSelectionPanel != null)
        		this.pathSelectionPanel.setPath(defaultInstallLocation);

        	this.parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME, defaultInstallLocation.getAbsolutePath());
        } // install location property is null
		
		super.activate(install);
	} // activate method

	
	/**
	 * Whether this panel is skipped by automatic navigation.
	 * Returns true as we can bypass this panel for Mac applications and use the path /Applications
	 * @return true if panel is to be skipped by automatic navigation.
	 */
	@Override
	public boolean autoNext()
	{
		// True only on Mac, where the location is fixed. nextPanel hides Next and disables Quit
		// for such panels.
		return OS.isMacOS();
	}
	
	
	/**
	 * Checks whether we can settle on this install path.
	 * If the path is a regular file, or the installer doesn't have permission to write to it,
	 * an error is shown and the user cannot continue.
	 * If the path exists, we pop up a warning dialog saying that it will be overwritten;
	 * on Mac the user may quit the installation, otherwise the user may select another location.
	 * @return true if the next panel can be shown.
	 */
	@Override
	public boolean canMoveToNextPanel()
	{
		final File installLocation;
		// On Mac the stored property, the /Applications based default, is used because there is no
		// chooser to read.
		if (OS.isMacOS())
		{
			installLocation = new File(this.parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME));
		}
		else
		{
			installLocation = new File(this.pathSelectionPanel.getPath());
		}
		
		// A regular file at the target path cannot become the install folder.
		if (installLocation.exists() && installLocation.isFile())
		{
			this.parentFrame.showError(installLocation.toString() + " is a regular file, not a folder");
			return false;
		}
		
		/* test whether install location is writable */
		if (!canWriteToFolder(installLocation, this.parentFrame.installer.log))
		{
			this.parentFrame.showError("you don't have permission to write to " + installLocation.toString());
			return false;
		}
		
		// An existing folder has already passed the write check, so only the overwrite needs
		// confirming.
		if (installLocation.exists()) // warn about existing files being overwritten.
		{
			if (OS.isMacOS())
			{
				/* make Quit Installation the first button */
                Object[] options = { "Quit Installation", "Continue" };
                int userOption = JOptionPane.showOptionDialog(this, 
                		installLocation.getPath() + " will be overwritten", "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                		null, options, options[0]);
                // showOptionDialog returns the index of the chosen option: 0 is "Quit
                // Installation", 1 is "Continue", and -1 means the dialog was closed. Anything but
                // 1 ends the process with exit code -1.
                if (userOption != 1) // quit, or the dialog closed
                {
                	this.parentFrame.installer.log.write("rather than overwite, user chose to quit instllation");
                	System.exit(-1);
                }
			}
			else
			{
				/* make Select another location the first button */
                Object[] options = { "Select another location", "Continue" };
                int userOption = JOptionPane.showOptionDialog(this, 
                		installLocation.getPath() + " will be overwritten", "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                		null, options, options[0]);
				// Same indices as the Mac case; anything but "Continue" keeps the user on this
				// panel.
				if (userOption != 1) // select another location, or the dialog closed
                	return false;
			}
		} // install location exists
		
		
		// The absolute path is stored so later panels and the uninstaller data see a resolved
		// location, not a relative one.
		this.parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME, installLocation.getAbsolutePath());
			
 		return true;
	} // canMoveToNextPanel method
	
	
	/**
     * Determines whether the user running this has sufficient permission to write 
     * to the given path.
     *
     * @param path Path to be checked
     * @param log the Install log
     *
     * @return true if the user can write to the folder
     *         false otherwise.
     */
	static boolean canWriteToFolder(File path, final Log log)
	{
		// An existing path must be a writable directory. For a missing path, the nearest existing
		// ancestor decides, since that is where the folders would be created.
		log.write("testing whether can write to folder " + path);
		if (path.exists())
		{
			if (path.isDirectory() && path.canWrite())
			{
				log.write(path.toString() + " exists and is writable");
				return true;
			}
			else
			{
				log.write(path.toString() + " exists but is not writable");
				return false;
			}
		}
		else
		{
			log.write(path.toString() + " does not exist");
			File parentFolder = path.getParentFile();
			// Example: for /opt/a/b with only /opt present, /opt/a is checked and skipped, then
			// /opt decides the result.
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
			} // looping through parent folders
			
			// Reached only when no ancestor exists, e.g. a bare relative name whose
			// getParentFile() is null.
			return false; // couldn't get write permission
			
		} // else no install location
		
	} // canWriteToFolder method
	
	
	/**
	 * Gets the default install location for this program, for this OS.
	 * @param installer the Installer object that contains this panel.
	 * @return the default install location.
	 * @throws IOException if a suitable default location could not be found.
	 */
	static File getInstallLocationDefault(final Installer installer) throws IOException
	{
   		// The base folder is the per-OS config value (always /Applications on Mac), else the
   		// working directory. If that base is not writable, the user's home is used without a
   		// further check.
   		String installLocationString = null;
   		if (OS.isWindows())
           	installLocationString = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME);
   		else if (OS.isMacOS())
       		installLocationString = InstallLocationPanel.INSTALL_LOCATION_MAC;
   		else if (OS.isUnix())
           	installLocationString = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME);
           
   		if (installLocationString == null)
    		installLocationString = System.getProperty("user.dir");

    	if (!canWriteToFolder(new File(installLocationString), installer.log))
    		installLocationString = System.getProperty("user.home");
    	
    	final File installLocationBase = new File(installLocationString);
    	final File firstInstallerFolder = new File(installLocationBase, "Velsavia");
    	// Example: base /opt, progName "Foo", progVersion "2.1" gives /opt/Velsavia/Foo2.1; there
    	// is no separator between name and version.
    	File installLocation = new File(firstInstallerFolder, installer.progName + installer.progVersion);

    	// Only an existing target is checked again; a missing one was covered by the base check
    	// above.
    	if (installLocation.exists())
    	{
    		/* does this installer have permission to write to this folder? */
    		if (!canWriteToFolder(installLocation, installer.log))
    		{ 
    			final String error = installLocation.toString() + " cannot be written to";

    			// Mac always uses /Applications and has no home-folder fallback, so an unwritable
    			// target is an error there.
    			if (OS.isMacOS()) 
    				throw new IOException(error + "; run installer with sudo?");
   
    			// try install location in user home folder
    			String userHomeString = System.getProperty("user.home");
    			File userHomeBase = new File(userHomeString);
    			File userHomeFirstInstallerFolder = new File(userHomeBase, "Velsavia");
    			// The home-based location is returned without checking whether it is writable.
    			installLocation = new File(userHomeFirstInstallerFolder, installer.progName + installer.progVersion);
    		} // install location NOT writeable
    	} // install location exists
    	
    	return installLocation;
	} // getInstallLocationDefault method
	
	
	/**
	 * Creates a textual representation of this panel. 
	 * @return the String "InstallLocationPanel"
	 */
	@Override
	public String toString()
	{
		return "InstallLocationPanel";
	}
	

	/**
	 * A panel to fill up the space, to make it the same size as other OSs.
	 */
	private class PaddingPanel extends JPanel
	{
		/** the preferred size for the panel. */
		private Dimension preferredSize;
		
		
		/**
		 * Constructor.
		 * @param installer Installer object containing this panel.
		 */
		PaddingPanel(final Installer installer)
		{
			super();
			
			final JLabel messageLabel = new JLabel("About to install " + parentFrame.installer.progName + " " + parentFrame.installer.progVersion);
			this.setLayout(new GridBagLayout());
			// A 3x3 grid with weighted empty cells around the label keeps the message centred in
			// the panel.
			GridBagConstrainer.constrain(this, new JPanel(), 			0, 0, 3, 1, GridBagConstraints.BOTH,       GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
			
			GridBagConstrainer.constrain(this, new JPanel(), 			0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, messageLabel,			1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 2, 0, 2);
			GridBagConstrainer.constrain(this, new JPanel(), 			2, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
			
			GridBagConstrainer.constrain(this, new JPanel(), 			0, 2, 3, 1, GridBagConstraints.BOTH,       GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
			
			/* try to set the preferred size to be the same as the splash screen, if it exists. */
			this.preferredSize = UIScaling.scaleDimension(new Dimension(300, 400));
	        // The default is 300x400, scaled. The splash image's scaled size replaces it when the
	        // image loads; an IOException keeps the default.
	        final String splashFileName = installer.installerProps.getProperty(Installer.SPLASH_FILE_PROPERTY_NAME);
	        try
			{
	        	ImageIcon splashIcon = UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(splashFileName));
	        	this.preferredSize = new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight());
			}
			catch (IOException e)
			{ /* do nothing */ }
		} // constructor
		
		
		/**
		 * Gets the preferred size of this panel.
		 * @return the preferred size of the panel.
		 */
		@Override
		public Dimension getPreferredSize()
		{
			// A fixed size is returned whatever the content, so the Mac panel matches the splash
			// height like the other OSs.
			return preferredSize;
		}
		
	} // PaddingPanel class
		
} // InstallLocationPanel class
