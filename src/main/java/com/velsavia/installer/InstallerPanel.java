package com.velsavia.installer;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * Superclass for panels used in an <code>Installer</code> for doing an installation.
 */
public abstract class InstallerPanel extends JPanel
{
	/**
	 * The frame whose installer supplies the log that activate() writes to.
	 */
	public final InstallerFrame parentFrame;

	/**
	 * Creates a new instance.
	 *
	 * @param parentFrame the <code>InstallerFrame</code> it belongs to.
	 */
	InstallerPanel(final InstallerFrame parentFrame)
	{
		this.parentFrame = parentFrame;
		// Subclasses place their components with GridBagConstraints.
		this.setLayout(new GridBagLayout());

	} // end of constructor


	/**
	 * Shows this panel, then logs it by its toString().
	 */
	public void activate(final boolean proceed)
			throws Exception
	{
		this.setVisible(true);
		this.parentFrame.installer.log.write("activated " + this);
	}

	/**
	 * Returns true if the installation is allowed to move to the next panel.
	 */
	public abstract boolean canMoveToNextPanel();

	/**
	 * Returns true if the installation should proceed by itself to the next panel.
	 */
	public abstract boolean autoNext();

} // end of InstallerPanel class
