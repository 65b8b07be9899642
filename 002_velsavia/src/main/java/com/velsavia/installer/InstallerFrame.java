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
 * The <code>InstallerFrame</code> class is the main installer window, and functions as a wizard.
 *
 */
public class InstallerFrame extends JFrame
{
    /**
     * The object that defines properties of the installer software and manages the JAR file.
     */
    public final Installer installer;

	private final JPanel rightPanel = new JPanel();
    private final List<InstallerPanel> installerPanels = new LinkedList<InstallerPanel>();
    private final JPanel bottomPanel = new JPanel();
    private final JButton nextButton;
    private final JButton quitButton;
    private int activePanelIndex = 0;
	boolean quitMe = false;
    
    /**
     * Instantiates an installer frame.
     * @param installer the installer object.
     * @throws IOException if a problem occurred.
     */
    InstallerFrame(final Installer installer) throws IOException
    {
        this.installer = installer;

        // get the frame icon
        final String iconFileName = this.installer.installerProps.getProperty("IconFileName");
        if (iconFileName != null)
        {
            try
            {
                this.setIconImage(this.installer.jarUnpacker.getBufferedImage(iconFileName));
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        // get the splash panel image
        final String splashFileName = this.installer.installerProps.getProperty("SplashFileName");
        if (splashFileName == null)
            throw new IOException("splash file name not present in properties");
        final ImageIcon icon = UIScaling.scaleImage(this.installer.jarUnpacker.getImageIcon(splashFileName));

        // create the buttons
        this.nextButton = new JButton("Next", UIScaling.scaleImage(this.installer.jarUnpacker.getImageIcon("Next.png")));
        this.quitButton = new JButton("Quit", UIScaling.scaleImage(this.installer.jarUnpacker.getImageIcon("Quit.png")));
        this.nextButton.addActionListener(new NextActionListener());
        this.quitButton.addActionListener(new QuitActionListener());

        // get the content pane to add stuff to
        final Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // set up the splash panel on the left
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(panel, new JLabel(icon, SwingConstants.CENTER),
            0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0,
            10, 10, 0, 10);

        // create the panel on the right hand side
        this.rightPanel.setLayout(new GridBagLayout());
		int column = 0;

        // create the different dialog panels, one after the other
        this.installerPanels.add(new InstallLocationPanel(this));
        this.installerPanels.add(new UnpackPanel(this));
        this.installerPanels.add(new FinishedPanel(this));

        // lay out the panels one after the other...
        for (InstallerPanel installerPanel : this.installerPanels)
        {
        	GridBagConstrainer.constrain(this.rightPanel, installerPanel,
            	column++, 0, 1, 1,
            	GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
            	0, 0, 0, 10);

        	// ...but make them all invisible
            installerPanel.setVisible(false);
        }

        this.activePanelIndex = 0;
		try
		{
			this.installerPanels.get(this.activePanelIndex).activate(true);
		}
		catch (Exception e)
		{
			installer.log.write(e);
		}

        // set up Next and Quit buttons in the bottom panel of the frame
        this.bottomPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.bottomPanel, new JPanel(),
            0, 0, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(this.bottomPanel, this.nextButton,
            GridBagConstraints.RELATIVE, 0, 1, 1,
            0, GridBagConstraints.CENTER, 0.0, 0.0,
            2, 5, 0, 5);
        GridBagConstrainer.constrain(this.bottomPanel, this.quitButton,
        	GridBagConstraints.RELATIVE, 0, 1, 1,
            0, GridBagConstraints.CENTER, 0.0, 0.0,
            2, 5, 0, 5);

        GridBagConstrainer.constrain(contentPane, panel,
            0, 0, 1, 1,
            0, GridBagConstraints.CENTER, 0.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.rightPanel,
            1, 0, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, new JPanel(),
            0, 1, 2, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, new JSeparator(),
            0, 2, 2, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane, this.bottomPanel,
            0, 3, 2, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
            0, 0, 0, 0);

        // pack it up
        this.setTitle("Installation of " + this.installer.progName + " version " +
            this.installer.progVersion);
        this.pack();
        FrameUtils.centreComponent(this, (JFrame) null);
        this.setResizable(false);
        this.setVisible(true);
    }

    /**
	 * Over-ridden to ask for confirmation before cancelling an unfinished installation, and to
	 * write the uninstaller data when the installation finishes.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		if (!visible && this.activePanelIndex < this.installerPanels.size()-1) // Quit
		{
			Object[] options = {"Cancel Installation", "Continue"};

			int choice = JOptionPane.showOptionDialog(this,
				"Really cancel the installation?",
				"Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]);

			// continuing on with the install
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}
		}

		super.setVisible(visible);

		if (!visible && this.activePanelIndex == this.installerPanels.size()-1) // installation is finishing normally
			this.writeUninstallerData();

		this.quitMe = !visible;
	}

    /**
     * Show an error message, and do nothing else.
     * @param message the error message.
     */
    public void showError(final String message)
    {
        JOptionPane.showMessageDialog(this,
            "Error: " + message + ".",
            "Error!",
            JOptionPane.ERROR_MESSAGE);
    }

	// ---------------- inner classes ----------------------

	class NextActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			nextPanel(true);
		}
	}

   	/**
	 * Try to move to the next panel, if the panel says it is happy with its content.
	 * @param forward passed on to the activation of the next panel.
	 */
	void nextPanel(boolean forward)
	{
		InstallerPanel activePanel = this.installerPanels.get(this.activePanelIndex);
		if (!activePanel.canMoveToNextPanel())
			; // don't do anything
		else if (this.activePanelIndex < this.installerPanels.size() - 1) // not last panel
		{
			activePanel.setVisible(false);
			this.activePanelIndex++;
			activePanel = this.installerPanels.get(this.activePanelIndex);
			try {
                this.installer.log.write("activating " + activePanel);
				activePanel.activate(forward);
			} catch (Exception e) {
				this.showError(e.getMessage());
			}
			if (activePanel.autoNext())
			{
				this.nextButton.setVisible(false);
				this.quitButton.setEnabled(false);
			}
			else
			{
				this.nextButton.setVisible(true);
				this.quitButton.setEnabled(true);
			}
			if (this.activePanelIndex == this.installerPanels.size() - 1) // last panel
			{
				this.nextButton.setVisible(false);
				this.quitButton.setEnabled(true);
				this.quitButton.setText("Done");
			}
		}
		activePanel.repaint();
		this.repaint();
	}

	class QuitActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
        {
            setVisible(false);
        }
	}


	/**
	 * Write the uninstaller configuration data to disk.
	 */
	private void writeUninstallerData()
    {
        final File installFolder = new File(this.installer.installerProps.getProperty("InstallLocation"));
        if (installFolder != null)
        {
            Properties uninstallerProperties =  new Properties();
            uninstallerProperties.setProperty("InstallLocation", installFolder.getAbsolutePath());
            uninstallerProperties.setProperty("Program", this.installer.installerProps.getProperty(
                "Program"));
            uninstallerProperties.setProperty("Version", this.installer.installerProps.getProperty(
                "Version"));
            try
            {
                uninstallerProperties.storeToXML(new FileOutputStream(
                    new File(installFolder, "XUninstall.xml")),
                    "Uninstaller properties for XInstall");
            }
            catch (IOException e)
            {
                this.installer.log.write("could not write uninstaller data: " + e.getMessage());
            }
        }
        else
            this.installer.log.write("could not write uninstaller data: unknown install location");
    }


}
