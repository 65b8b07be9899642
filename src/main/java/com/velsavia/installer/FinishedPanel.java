package com.velsavia.installer;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The finished panel of the installation wizard.
 * The 'success' message being shown will be dependent on whether or not the installation was successful.
 */
public class FinishedPanel extends InstallerPanel
{
	/**
	 * Control for showing success message. 
	 */
	private final JLabel successLabel;
	
	
	/**
	 * Constructor.
	 * @param installerFrame the parent InstallerFrame.
	 * @throws IOException if the panel could not be created.
	 */
	public FinishedPanel(final InstallerFrame installerFrame) throws IOException
	{
		super(installerFrame);
		
		this.successLabel = new JLabel();
		
		// Empty filler panels on every side of the label share the spare space and keep the label
		// centred. Rows 0 and 2 span all three columns.
		GridBagConstrainer.constrain(this, new JPanel(),			0, 0, 3, 1, GridBagConstraints.BOTH,       GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		
		GridBagConstrainer.constrain(this, new JPanel(),			0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		// The label is the only cell with zero vertical weight, so the fillers above and below it
		// take all the extra height.
		GridBagConstrainer.constrain(this, this.successLabel,		1, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 2, 0, 2);
		GridBagConstrainer.constrain(this, new JPanel(),			2, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		
		GridBagConstrainer.constrain(this, new JPanel(),			0, 2, 3, 1, GridBagConstraints.BOTH,       GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
	} // constructor
	

	/**
	 * Activates the current panel.
	 * This draws a 'success' or 'failure' banner depending on whether installation was successful.
	 * @param succeeded true if the installation was successful.
	 * @throws Exception if the panel could not be activated.
	 */
	@Override
	public void activate(final boolean succeeded) throws Exception
	{
		super.activate(succeeded);
		
		// The label is created empty and only gets text here, so it shows nothing until
		// activation. Each activation replaces the previous message.
		if (succeeded)
       		this.successLabel.setText(this.parentFrame.installer.progName + " " + this.parentFrame.installer.progVersion + " installed");
		else
       		this.successLabel.setText("Installation of " + this.parentFrame.installer.progName + " " + this.parentFrame.installer.progVersion + " failed!");
		
		// The whole parent frame is repainted once the message has changed.
		this.parentFrame.repaint();
	} // activate method


	/**
	 * Whether this panel is skipped by automatic navigation.
	 * Returns false as we don't want to automatically navigate to this panel.
	 * @return true if panel is to be skipped by automatic navigation.
	 */
	@Override
	public boolean autoNext()
	{
		return false;
	}
	
	
	/**
	 * Checks whether we can move to the next panel.
	 * Returns false as this was the last panel!
	 * @return true if the next panel can be shown.
	 */
	@Override
	public boolean canMoveToNextPanel()
	{
 		// Always false, since no panel follows this one.
 		return false;
	}
	
	
	/**
	 * Creates a textual representation of this panel. 
	 * @return the String "FinishedPanel"
	 */
	@Override
	public String toString()
	{
		return "FinishedPanel";
	}
	
} // FinishedPanel class
