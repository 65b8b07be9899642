package com.velsavia.installer;

import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The class implements the main frame of the installer.
 * <p>
 * The main frame manages the main sequence of <code>InstallerPanel</code>s:<br>
 * 1. A <code>InstallLocationPanel</code>. <br>
 * 2. A <code>UnpackPanel.</code><br>
 * 3. A <code>FinishedPanel.</code><br>
 * <p>
 * The <code>JarUnpacker</code> used by the <code>UnpackPanel</code> is responsible for
 * the main unpacking. Any further work needed after unpacking is carried out
 * by <code>com.velsavia.postunpack.PostUnpack</code>.
 */
public class InstallerFrame extends JFrame
{
	public final Installer installer;

	// the panels to do the installation:
	private final JPanel rightPanel = new JPanel();
	/**
	 * The order is fixed: location, unpack, finished. activePanelIndex indexes this list, and its
	 * last index is treated as the final panel.
	 */
	private final List<InstallerPanel> installerPanels = new LinkedList<>(); // the install panels displayed on the right
	private final JPanel bottomPanel = new JPanel();

	// the bottom buttons:
	private final JButton nextButton;         
	private final JButton quitButton;         

	// index of active panel:
	private int activePanelIndex = 0;

	/**
	 * Set from setVisible and polled by Installer.start, which exits once it becomes true.
	 */
	boolean quitMe = false; // set to quit installer

	/**
	 * Creates and displays the <code>InstallerFrame</code> GUI.
	 *
	 * @param installer the <code>Installer</code> that displayed this
	 *                  <code>InstallerFrame</code>
	 * @throws IOException if the GUI components could not be displayed and the installer
	 *                     should be terminated.
	 */
	InstallerFrame(final Installer installer)
			throws IOException
	{
		this.installer = installer;

		// The window icon is optional and load errors are ignored. The splash image below is
		// required.
		final String iconFileName = installer.installerProps.getProperty(Installer.ICON_FILE_PROPERTY_NAME);
		if (iconFileName != null)
		{
			try
			{
				this.setIconImage(installer.jarUnpacker.getBufferedImage(iconFileName));
			}
			catch (IOException ignored) {}
		}

		final String splashFileName = installer.installerProps.getProperty(Installer.SPLASH_FILE_PROPERTY_NAME);
		if (splashFileName == null)
		{
			throw new IOException("splash file name not present in properties");
		}
		final ImageIcon icon = UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(splashFileName));

		// create the next and quit buttons:
		this.nextButton = new JButton("Next", UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(Installer.NEXT_ICON_NAME)));
		this.quitButton = new JButton("Quit", UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(Installer.QUIT_ICON_NAME)));

		// set up listeners for the buttons:
		this.nextButton.addActionListener(new NextActionListener());
		this.quitButton.addActionListener(new QuitActionListener());

		// set up layout for this JFrame:
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(leftPanel,
		                             new JLabel(icon, SwingConstants.CENTER),
		                             0, 0, // move to first cell
		                             1, 1, // number of cells in x,y
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.CENTER,
		                             0.0, 0.0,    // extra space: none
		                             10, 10, 0, 10); // insets

		// build the rightPanel, which will contain each of the panels in turn:
		this.rightPanel.setLayout(new GridBagLayout());

		// build the installer panels:

		int interactionIndex = 0;
		// Panels are built after this.installer is set, because their constructors read it through
		// the frame.
		this.installerPanels.add(new InstallLocationPanel(this));
		this.installerPanels.add(new UnpackPanel(this));
		this.installerPanels.add(new FinishedPanel(this));

		// add the panels which will be displayed in turn to the rightPanel:
		for (final InstallerPanel installerPanel : installerPanels)
		{
			// Each panel gets its own column and starts hidden; only the active panel is ever
			// shown.
			GridBagConstrainer.constrain(this.rightPanel,
			                             installerPanel,
			                             interactionIndex++, 0, // cell number
			                             1, 1,  // number of cells in x,y
			                             GridBagConstraints.BOTH,
			                             GridBagConstraints.CENTER,
			                             1.0, 1.0,  // extra space: enough
			                             0, 0, 0, 10); // insets
			installerPanel.setVisible(false); // one at at time
		}

		// bring up the first installer panel:
		this.activePanelIndex = 0;
		try
		{
			// The first panel is activated directly rather than through nextPanel, so the buttons
			// keep their initial state. Errors here are only logged.
			this.installerPanels.get(this.activePanelIndex).activate(true);
		}
		catch (Exception e)
		{
			installer.log.write(e);
		}

		// assemble the bottom panel, which just contains the buttons:
		bottomPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(bottomPanel,
		                             new JPanel(), // glue to pad out the next and quit buttons on the right:
		                             0, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.CENTER,
		                             1.0, 0.0,  // extra space: enough
		                             0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(bottomPanel,
		                             this.nextButton,
		                             GridBagConstraints.RELATIVE, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.CENTER,
		                             0.0, 0.0,    // extra space: none
		                             2, 5, 0, 5); // insets
		GridBagConstrainer.constrain(bottomPanel,
		                             this.quitButton,
		                             GridBagConstraints.RELATIVE, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.CENTER,
		                             0.0, 0.0,    // extra space: none
		                             2, 5, 0, 5); // insets

		// assemble the whole window:
		GridBagConstrainer.constrain(contentPane,
		                             leftPanel,
		                             0, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.CENTER,
		                             0.0, 0.0,  // extra space: none
		                             0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(contentPane,
		                             this.rightPanel,
		                             1, 0,  // cell number
		                             1, 1,  // number of cells in x,y
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.CENTER,
		                             1.0, 1.0,  // extra space: enough
		                             0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(contentPane,
		                             new JPanel(), // invisible pad with lots of extra space
		                             0, 1,  // cell number
		                             2, 1,  // number of cells in x,y
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.CENTER,
		                             1.0, 1.0,  // extra space: enough
		                             0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(contentPane,
		                             new JSeparator(),
		                             0, 2,  // cell number
		                             2, 1,  // number of cells in x,y
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.CENTER,
		                             1.0, 0.0,  // extra space: enough
		                             0, 0, 0, 0); // insets

		GridBagConstrainer.constrain(contentPane,
		                             this.bottomPanel,
		                             0, 3,  // cell number
		                             2, 1,  // number of cells in x,y
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.CENTER,
		                             1.0, 0.0,  // extra space: enough
		                             0, 0, 0, 0); // insets

		// set up the frame:
		this.setTitle("Installation of " + installer.progName + " version " + installer.progVersion);
		// pack() runs before centring so the frame's size is known when it is positioned.
		this.pack();
		FrameUtils.centreComponent(this, (JFrame) null);
		this.setResizable(false);
		this.setVisible(true);

	} // end of constructor

	/**
	 * Set the visibility of the installer.
	 * <p>
	 * Hiding the installer before the final panel is reached asks the user to confirm
	 * cancelling the installation. Hiding it from the final panel writes the
	 * uninstaller data.
	 *
	 * @param visible set <code>true</code> for the application to be visible,
	 *                <code>false</code> to close it.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Closing before the final panel asks for confirmation. "Cancel Installation" is index 0,
		// equal to OK_OPTION. "Continue" or closing the dialog (-1) keeps the installer open.
		if (!visible && this.activePanelIndex < installerPanels.size() - 1)
		{
			Object[] options = {"Cancel Installation", "Continue"};
			int ans = JOptionPane.showOptionDialog(this, "Really cancel the installation?",
			                                       "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (ans != JOptionPane.OK_OPTION)
			{
				return;
			}
		}

		super.setVisible(visible);

		// Uninstaller data is written only when the window closes from the final panel.
		if (!visible && this.activePanelIndex == installerPanels.size() - 1) // quitting finished installation
		{
			// write uninstaller data:
			this.writeUninstallerData();
		}
		// Showing the frame resets this to false; hiding it signals Installer.start to exit.
		this.quitMe = !visible;

	} // end of setVisible() method

	/**
	 * Displays an error message in a dialog box.
	 */
	public void showError(final String msg)
	{
		JOptionPane.showMessageDialog(this, "Error: " + msg + ".", "Error!", JOptionPane.ERROR_MESSAGE);

	} // end of showError()


	class QuitActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			InstallerFrame.this.setVisible(false);
		}
	} // end of QuitActionListener class

	/**
	 * canMoveToNextPanel() runs first, even on the final panel, and may show dialogs or exit the
	 * process. proceed is passed on to the next panel's activate().
	 */
	void nextPanel(final boolean proceed)
	{
		InstallerPanel panel = this.installerPanels.get(this.activePanelIndex);
		if (panel.canMoveToNextPanel() && this.activePanelIndex < this.installerPanels.size() - 1) // if allowed to proceed and not already on final panel
		{
			// deactivate the current panel:
			panel.setVisible(false);

			// bring up the next panel:
			this.activePanelIndex++;
			panel = this.installerPanels.get(this.activePanelIndex);
			try
			{
				installer.log.write("activating " + panel);
				panel.activate(proceed);
			}
			catch (Exception exception)
			{
				// Activation errors are shown, but the index has already advanced, so the new
				// panel stays current.
				this.showError(exception.getMessage());
			}
			// An auto-next panel gets no Next button and a disabled Quit; advancing it is left to
			// the panel.
			if (panel.autoNext())
			{
				this.nextButton.setVisible(false);
				this.quitButton.setEnabled(false);
			}
			else
			{
				this.nextButton.setVisible(true);
				this.quitButton.setEnabled(true);
			}
			// The final panel overrides the settings above: only Quit, relabelled "Done", remains.
			if (this.activePanelIndex == this.installerPanels.size() - 1) // if now on final panel
			{
				this.nextButton.setVisible(false); // only one button
				this.quitButton.setEnabled(true);
				this.quitButton.setText("Done");  // this button will finish the installation
			}
		}
		panel.repaint(); // to eliminate artifacts
		this.repaint();

	}


	class NextActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			InstallerFrame.this.nextPanel(true);
		}
	}


	/**
	 * Writes data to be read by the uninstaller
	 */
	private void writeUninstallerData()
	{
		// XUninstall.xml in the install folder records location, program and version as XML
		// properties.
		final File installLocation = new File(installer.installerProps.getProperty(InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME));
		if (installLocation != null)
		{
			// put the installation data into a Properties object:
			final Properties uninstallerProps = new Properties();
			uninstallerProps.setProperty("InstallLocation", installLocation.getAbsolutePath());
			uninstallerProps.setProperty("Program", installer.installerProps.getProperty(Installer.PROGRAM_PROPERTY_NAME));
			uninstallerProps.setProperty("Version", installer.installerProps.getProperty(Installer.VERSION_PROPERTY_NAME));

			// write this file to the installLocation:
			try
			{
				uninstallerProps.storeToXML(new FileOutputStream(new File(installLocation, "XUninstall.xml")),
				                            "Uninstaller properties for XInstall");
			}
			catch (IOException e)
			{
				installer.log.write("could not write uninstaller data: " + e.getMessage());
			}
		}
		else
		{
			installer.log.write("could not write uninstaller data: unknown install location");
		}

	} // end of writeUninstallerData() method


} // end of InstallerFrame class
