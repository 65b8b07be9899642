package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Utility methods applying to Frames, Dialogs, etc.
 */
public class FrameUtils
{
	/**
	 * Centres a component over the given JFrame, or in the centre of the screen if the JFrame is null.
	 */
	static public void centreComponent(Component theComponent, JFrame parent)
	{
		// The cast selects the Component overload. Without it the call would resolve to this same
		// JFrame method and recurse forever.
		FrameUtils.centreComponent(theComponent, (Component) parent);
	}


	/**
	 * Centres a component over the given JDialog, or in the centre of the screen if the JDialog is null.
	 */
	static public void centreComponent(Component theComponent, JDialog parent)
	{
		// The cast selects the Component overload. Without it the call would resolve to this same
		// JDialog method and recurse forever.
		FrameUtils.centreComponent(theComponent, (Component) parent);
	}


	/**
	 * Centres a given Component over another Component.
	 *
	 * @param theComponent the Component to be centred.
	 * @param parent       Centre relative to this component.
	 */
	static public void centreComponent(Component theComponent, Component parent)
	{
		// A null component is ignored, and nothing is moved.
		if (theComponent != null)
		{
			// Placement is kept inside these bounds, which leave out task bars and menu bars.
			Rectangle maximumWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

			Dimension componentSize = theComponent.getSize();

			// With no parent, the component is centred in the window bounds without any clamping.
			// A component larger than that area gets a location to the left of it or above it.
			if (parent != null)   // centre relative to supplied component
			{
				Dimension parentSize = parent.getSize();
				Point parentPoint;
				// getLocationOnScreen throws IllegalComponentStateException for a component that
				// is not showing, so the plain location is used instead.
				if (parent.isShowing())
					parentPoint = parent.getLocationOnScreen();
				else  // parent not visible on screen (maybe it's iconified)
					parentPoint = parent.getLocation();  // get location on the desk top (which may be a 'virtual' desktop!)

				// For example, a parent at (100,50) of size 800x600 has its centre at (500,350). A
				// 400x300 component then goes to (300,200).
				Point centralPoint = new Point((int) (parentPoint.getX() + parentSize.width / 2.0f),
											   (int) (parentPoint.getY() + parentSize.height / 2.0f));

				int locationX = (int) (centralPoint.getX() - componentSize.width / 2.0f);
				int locationY = (int) (centralPoint.getY() - componentSize.height / 2.0f);

				// check the selected location is not off the screen, and shift it onto the screen otherwise

				if (locationX + componentSize.width > maximumWindowBounds.x + maximumWindowBounds.width)
					locationX = maximumWindowBounds.x + maximumWindowBounds.width - componentSize.width;

				// Right and bottom are clamped before left and top. A component bigger than the
				// area therefore ends up pinned at the top-left, with its far edges off the area.
				if (locationY + componentSize.height > maximumWindowBounds.y + maximumWindowBounds.height)
					locationY = maximumWindowBounds.y + maximumWindowBounds.height - componentSize.height;

				if (locationX < maximumWindowBounds.x)
					locationX = maximumWindowBounds.x;

				if (locationY < maximumWindowBounds.y)
					locationY = maximumWindowBounds.y;

				theComponent.setLocation(locationX, locationY);
			} else  // centre relative to maximum screen size
				theComponent.setLocation(maximumWindowBounds.x + (maximumWindowBounds.width -
												 componentSize.width) / 2,
										 maximumWindowBounds.y + (maximumWindowBounds.height -
												 componentSize.height) / 2);
		}
	}


	/**
	 * Modifies the location of the given Component, to ensure that it is fully visible on the screen.
	 * Horizontal and vertical scrolling of the desktop are taken into account.
	 *
	 * @param theComponent the component to move if necessary.
	 */
	static public void makeFullyVisible(Component theComponent)
	{
		// theComponent must not be null.
		Rectangle maximumWindowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

		Dimension componentSize = theComponent.getSize();
		Point componentLocation = null;
		if (theComponent.isShowing())
			componentLocation = theComponent.getLocationOnScreen();
		else  // parent not visible on screen (maybe it's iconified)
			componentLocation = theComponent.getLocation();  // get location on the desktop (which may be a 'virtual' desktop!)

		// check the selected location is not off the screen, and shift it onto the screen otherwise

		if (componentLocation.x + componentSize.width > maximumWindowBounds.x + maximumWindowBounds.width)
			componentLocation.x = maximumWindowBounds.x + maximumWindowBounds.width - componentSize.width;

		// The order matters as in centreComponent: the left and top clamps come last, so they win
		// when the component is larger than the area.
		if (componentLocation.y + componentSize.height > maximumWindowBounds.y + maximumWindowBounds.height)
			componentLocation.y = maximumWindowBounds.y + maximumWindowBounds.height - componentSize.height;

		if (componentLocation.x < maximumWindowBounds.x)
			componentLocation.x = maximumWindowBounds.x;

		if (componentLocation.y < maximumWindowBounds.y)
			componentLocation.y = maximumWindowBounds.y;

		theComponent.setLocation(componentLocation);

	} // makeFullyVisible()


	/**
	 * Packs the containing window of the given Component.
	 * The window is found by searching up the hierarchy from the given Component.
	 *
	 * @param component the component whose enclosing window is to be packed.
	 */
	static public void packContainingWindow(Component component)
	{
		// When no ancestor is a Window, nothing is packed.
		Window containingWindow = FrameUtils.getContainingWindow(component);
		if (containingWindow != null)
			containingWindow.pack();
	}


	/**
	 * Finds the containing window for the given component.
	 * The window is found by searching up the hierarchy from the given component.
	 *
	 * @param component the component whose parent Window is to be found.
	 * @return the containing window, or null if none can be found.
	 */
	static public Window getContainingWindow(Component component)
	{
		// The search starts at the parent, so a Window passed in is never returned itself. The
		// component must not be null.
		Container container = component.getParent();
		while (container != null)
		{
			if (container instanceof Window)
				return (Window) container;

			container = container.getParent();
		}

		return null;
	}

} // class FrameUtils
