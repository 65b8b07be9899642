package com.velsavia.io;

import com.velsavia.installer.Installer;
import com.velsavia.installer.InstallerPanel;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A Swing JPanel containing a a text input field into which the user can type a path,
 * and a push button, which triggers a file browser window, which allows the user to
 * navigate to a specific directory.
 */
public class PathSelectionPanel extends JPanel implements ActionListener
{
	/**
	 * The text input field.
	 */
	private JTextField textField;

	/**
	 * The browse button.
	 */
	private JButton browseButton;

	/**
	 * The parent InstallerPanel to refer to, if any.
	 */
	private InstallerPanel parent;

	/**
	 * Creates a new PathSelectionPanel.
	 *
	 * @param installerPanel the InstallerPanel that will contain this PathSelectionPanel, if any.
	 * @param path           the initial path to display in the jTextField.
	 */
	public PathSelectionPanel(final InstallerPanel installerPanel, final String path)
			throws IOException
	{
		super();
		this.parent = installerPanel;

		// The parent must be stored first, because createLayout reads it to decide whether the
		// browse button gets an icon from the installer's unpacker.
		this.createLayout(path);
	}

	/**
	 * Create the GUI components of this panel.
	 *
	 * @param path the initial path to display in the jTextField.
	 */
	protected void createLayout(String path)
			throws IOException
	{
		// set the layout manager
		this.setLayout(new GridBagLayout());

		this.textField = new JTextField(path, 30);
		// Pressing Enter in the field fires an action event, and actionPerformed passes it on to
		// the parent when the parent is an ActionListener.
		this.textField.addActionListener(this);
		if (this.parent == null) // no installer to load the icon from
			this.browseButton = new JButton("Browse...");
		else
			this.browseButton = new JButton("Browse...", this.parent.parentFrame.installer.jarUnpacker.getImageIcon(Installer.SEARCH_ICON_NAME));
		this.browseButton.setMargin(new Insets(0, 0, 0, 0));

		this.browseButton.addActionListener(this);
		// add componentsPanel
		GridBagConstrainer.constrain(this,
				this.textField,
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,
				0, 0, 0, 0);

		// RELATIVE puts the button in the cell after the text field, with a 3-pixel left gap. Only
		// the text field has a horizontal weight, so it takes all spare width.
		GridBagConstrainer.constrain(this,
				this.browseButton,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,
				0, 3, 0, 0);

		this.textField.requestFocus(); // put the cursor in the path textField to start with
	}

	public Dimension getMinimumSize()
	{
		// Height comes from the preferred size. With a parent, the width matches the parent's
		// current width, so the panel is not laid out narrower than its container.
		Dimension size = super.getPreferredSize();
		if (this.parent != null)
			size.width = this.parent.getSize().width;
		return size;
	}

	/**
	 * Respond to the actions from the buttons.
	 *
	 * @param event the action event that caused this method to be called.
	 */
	public void actionPerformed(ActionEvent event)
	{
		// Only the browse button opens the chooser. Any other source, such as Enter in the text
		// field, goes to the parent.
		if (event.getSource() == this.browseButton)
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(new File(this.textField.getText()));
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
			// Cancelling the dialog leaves the typed path unchanged; only an approved directory
			// replaces it.
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				String selectedFilename = chooser.getSelectedFile().getAbsolutePath();

				this.textField.setText(selectedFilename);
			}
		}
		else if (this.parent instanceof ActionListener)
			((ActionListener)this.parent).actionPerformed(event);
	}

	/**
	 * Gets the absolute path.
	 */
	public String getPath()
	{
		return this.textField.getText();
	}

	/**
	 * Sets the path for this PathSelectionPanel.
	 */
	public void setPath(final File path)
	{
		this.textField.setText(path.getAbsolutePath());
	}

	/**
	 * Gets the JTextField for the path.
	 *
	 * @return the JTextField component.
	 */
	public JTextField getPathInputField()
	{
		return this.textField;
	}

	/**
	 * Gets the Browse JButton.
	 *
	 * @return the JButton component.
	 */
	public JButton getBrowseButton()
	{
		return this.browseButton;
	}
}
// end of PathSelectionPanel class
