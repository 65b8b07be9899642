package com.velsavia.installer;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JPanel that provides a final dialog showing whether the installation succeeded.
 */
public class FinishedPanel extends InstallerPanel
{
	/**
	 * The label showing the result of the installation.
	 */
	private final JLabel successLabel = new JLabel();
	
	/**
	 * Constructor.
	 * @param installerFrame The Installer frame that this panel is part of.
	 *
	 * @throws IOException  if a problem is encountered in setting up the panel.
	 */
	public FinishedPanel(InstallerFrame installerFrame)
		throws IOException
	{
		super(installerFrame);

		// row 0, fill with empty panel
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
						                             this.successLabel,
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
			}

	@Override
	public void activate(boolean visible)
		throws Exception
	{
		super.activate(visible);

		// set the text according to whether the installation finished successfully or not
		if (visible)
		{
			this.successLabel.setText(this.parentFrame.installer.progName + " " + this.parentFrame.installer.progVersion +
				" installed");
		}
		else
		{
			this.successLabel.setText("Installation of " + this.parentFrame.installer.progName + " " +
				this.parentFrame.installer.progVersion + " failed!");
		}
			this.parentFrame.repaint();
	}

	@Override
	public boolean autoNext()
	{
		return false;
	}

	@Override
	public boolean canMoveToNextPanel()
	{
		return false;
	}

	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public String toString()
	{
		return "FinishedPanel";
	}
}
