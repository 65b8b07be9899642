package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds components to containers laid out by a GridBagLayout.
 */
public class GridBagConstrainer
{
	/**
	 * Adds a component to a container with the given GridBagConstraints.
	 * The container must already have a GridBagLayout.
	 *
	 * @param container  the container to add the component to.
	 * @param component  the component to add.
	 * @param gridx      the cell column, or GridBagConstraints.RELATIVE.
	 * @param gridy      the cell row, or GridBagConstraints.RELATIVE.
	 * @param gridwidth  the number of cells in a row.
	 * @param gridheight the number of cells in a column.
	 * @param fill       how the component fills its cells.
	 * @param anchor     where the component is placed in its cells.
	 * @param weightx    how extra horizontal space is shared.
	 * @param weighty    how extra vertical space is shared.
	 * @param top        the top inset.
	 * @param left       the left inset.
	 * @param bottom     the bottom inset.
	 * @param right      the right inset.
	 */
	static public void constrain(Container container, Component component,
								 int gridx, int gridy, int gridwidth, int gridheight,
								 int fill, int anchor, double weightx, double weighty,
								 int top, int left, int bottom, int right)
	{
		GridBagConstraints constraints = new GridBagConstraints(gridx, gridy, gridwidth, gridheight,
																weightx, weighty, anchor, fill,
																new Insets(top, left, bottom, right), 0, 0);
		container.add(component, constraints);
	}

} // class GridBagConstrainer
