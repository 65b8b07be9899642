package com.velsavia.util;

import com.velsavia.platform.OS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Scaling factors for the User Interface, based on the screen height.
 */
public class UIScaling
{
	/**
	 * Height of screen that results in a scaling factor of 1.0.
	 */
	private static final int HEIGHT_FOR_UNITY_SCALING = 1080;

	/**
	 * The DPI used in the original design of the application icons.
	 */
	private static final int DESIGN_DPI = 96;

	/**
	 * Scaling factor for Fonts and other User Interface components.
	 */
	private static final float UI_SCALE;

	/**
	 * This runs once, when the class is loaded. Screens or resolutions that change later do not
	 * alter the scale.
	 */
	static
	{
		float scaling = 1.0f;
		// 0 means no display mode was read. In that case the height-based scaling stays at 1.0.
		int maxScreenHeight = 0; // initialise to an invalid value
		// Without a display, getScreenDevices throws HeadlessException and UI_SCALE stays 1.0.
		try
		{
			GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			for (GraphicsDevice device : devices)
			{
				DisplayMode dm = device.getDisplayMode();
				if (dm.getHeight() > maxScreenHeight)
					maxScreenHeight = dm.getHeight();
			}

			if (maxScreenHeight != 0)
			{
				// A height of 2160 gives 2^0.85, about 1.80. A height of 720 gives about 0.71. The
				// 0.7 floor applies below roughly 710 pixels.
				scaling = (float) (Math.pow(maxScreenHeight / (float) HEIGHT_FOR_UNITY_SCALING, 0.85));
				if (scaling < 0.7)
					scaling = 0.7f;
			}

			if (OS.isWindows())
			{
				// in Windows, scale for the resolution
				int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
				// This runs after the 0.7 floor, so the result can drop below it. At 144 dpi a
				// scale of 1.0 becomes 0.667.
				scaling = scaling * (DESIGN_DPI / (float) dpi);
			}
		}
		catch (HeadlessException e)
		{
			// no screen: keep the default scaling
		}
		UI_SCALE = scaling;
	}


	/**
	 * Returns the UI scaling factor.
	 *
	 * @return the UI scaling factor.
	 */
	public static float getUIScale()
	{
		return UI_SCALE;
	}


	/**
	 * Returns the scaled line thickness.
	 *
	 * @return the scaled line thickness.
	 */
	public static float getScaledLineThickness()
	{
		// Lines grow more slowly than the UI: a scale of 1.8 gives a thickness of about 1.34.
		return (float) Math.sqrt(UI_SCALE);
	}


	/**
	 * Scales an integer square dimension according to the scaling factor.
	 *
	 * @param size the unscaled size.
	 */
	public static int scaleInt(int size)
	{
		// A non-zero size never scales to 0. At a scale of 0.4, a size of 1 rounds to 0 and is
		// raised to 1.
		int scaledSize = Math.round(size * UI_SCALE);
		if (size != 0 && scaledSize == 0)
			scaledSize = 1;
		return scaledSize;
	}


	/**
	 * Scales an integer, adjusting the result by one when the unscaled value is even.
	 *
	 * @param i the unscaled size.
	 */
	public static int scaleOddInt(int i)
	{
		// Only even inputs are adjusted. For example, 10 at a scale of 1.0 gives 9, and 10 at 1.8
		// gives 17.
		int scaledSize = Math.round(i * UI_SCALE);

		if (i % 2 == 0) // even unscaled value
			if (UI_SCALE > 0)
				scaledSize--;
			else
				scaledSize++;

		return scaledSize;
	}


	/**
	 * Scales a dimension according to the scaling factor.
	 *
	 * @param dimension the unscaled size.
	 */
	public static Dimension scaleDimension(Dimension dimension)
	{
		return new Dimension(Math.round(UI_SCALE * dimension.width),
							 Math.round(UI_SCALE * dimension.height));
	}


	/**
	 * Scales an Inset according to the scaling factor.
	 *
	 * @param insets the unscaled size.
	 */
	public static Insets scaleInsets(Insets insets)
	{
		return new Insets(Math.round(UI_SCALE * insets.top),
						  Math.round(UI_SCALE * insets.left),
						  Math.round(UI_SCALE * insets.bottom),
						  Math.round(UI_SCALE * insets.right));
	}


	/**
	 * Scales a buffered image according to the scaling factor.
	 *
	 * @param source the source image.
	 * @return the scaled image.
	 */
	public static BufferedImage scaleImage(BufferedImage source)
	{
		final int originalWidth = source.getWidth();
		final int originalHeight = source.getHeight();
		BufferedImage returnImage = source;
		float scaleFactor = UIScaling.getUIScale();
		// At a scale of exactly 1.0 the source object itself is returned, not a copy.
		if (scaleFactor != 1.0f)
		{
			int scaledWidth = Math.round(originalWidth * scaleFactor);
			int scaledHeight = Math.round(originalHeight * scaleFactor);
			// A scaled width or height that rounds to 0 makes this constructor throw
			// IllegalArgumentException.
			returnImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB); // include alpha (transparency) channel
			// the transparent area of the image needs to be cleared first, before drawing the image onscreen
			Graphics graphics = returnImage.getGraphics();
			graphics.setColor(new Color(0, 0, 0, 0));
			graphics.fillRect(0, 0, scaledWidth, scaledHeight);
			graphics.drawImage(source, 0, 0, scaledWidth, scaledHeight, null);
			graphics.dispose();
		}

		return returnImage;
	}

	/**
	 * Scales an ImageIcon according to the scaling factor.
	 *
	 * @param icon the icon.
	 * @return the scaled icon.
	 */
	public static ImageIcon scaleImage(ImageIcon icon)
	{
		final int originalWidth = icon.getIconWidth();
		final int originalHeight = icon.getIconHeight();
		float scaleFactor = UIScaling.getUIScale();
		// At a scale of exactly 1.0 the same icon object is returned.
		if (scaleFactor != 1.0f)
		{
			int scaledWidth = Math.round(originalWidth * scaleFactor);
			int scaledHeight = Math.round(originalHeight * scaleFactor);
			BufferedImage bufferedImage = new BufferedImage(scaledWidth,
															scaledHeight,
															BufferedImage.TYPE_INT_ARGB); // include alpha (transparency) channel
			Graphics graphics = bufferedImage.getGraphics();
			graphics.drawImage(icon.getImage(), 0, 0, scaledWidth, scaledHeight, null);
			graphics.dispose();
			icon = new ImageIcon(bufferedImage);
		}

		return icon;
	}
}
