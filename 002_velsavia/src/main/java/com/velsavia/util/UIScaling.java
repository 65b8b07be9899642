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
 * Static method to compute the required scaling for the UI.
 */
public class UIScaling
{
	/**
	 * Screen height in pixels which defines unity scale.
	 * (i.e. above this screen height, UI elements will be scaled larger).
	 */
	private static final int HEIGHT_FOR_UNITY_SCALING = 1080;

	/**
	 * Assumed default screen resolution, on which nominal scaling is based.
	 */
	private static final int DESIGN_DPI = 96;

	/**
	 * Scaling factor for UI elements (1.0 means unity).
	 */
	private static final float UI_SCALE;

	static
	{
		float uiScale = 1.0F;
		try
		{
			// We scale if we have a large enough screen.
			// Use the screen with the maximum resolution.
			GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] gs = gEnv.getScreenDevices();
			int maxHeight = 0;
			for (GraphicsDevice graphicsDevice : gs)
			{
				DisplayMode displayMode = graphicsDevice.getDisplayMode();
				if (displayMode.getHeight() > maxHeight)
					maxHeight = displayMode.getHeight();
			}
			if (maxHeight != 0)
			{
				// scale with the frame size, but more slowly
				uiScale = (float) Math.pow((float) maxHeight / (float) HEIGHT_FOR_UNITY_SCALING, 0.85);
				if (uiScale < 0.7) uiScale = 0.7F;
			}

			if (OS.isWindows())
			{
				// Divide out the scaling for screen resolutions above the design DPI.
				Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
				int screenResolution = defaultToolkit.getScreenResolution();
				uiScale *= (float) DESIGN_DPI / (float) screenResolution;
			}

		}
		catch (HeadlessException e)
		{
		}

		UI_SCALE = uiScale;
	}

	/**
	 * Obtains the scaling factor for UI elements.
	 *
	 * @return the UI scaling.
	 */
	public static float getUIScale()
	{
		return UI_SCALE;
	}

	/**
	 * Obtains a scaled value for a line thickness.
	 *
	 * @return a scaled value for line thickness.
	 */
	public static float getScaledLineThickness()
	{
		float theValue = 1.0F;
		theValue = (float) Math.sqrt(UIScaling.UI_SCALE);
		return theValue;
	}

	/**
	 * Scales an integer value.
	 *
	 * @param value the value to be scaled.
	 * @return the reported value scaled by the UI scaling factor.
	 */
	public static int scaleInt(int value)
	{
		float uiScale = getUIScale();

		int scaledValue = Math.round(value * uiScale);
		if ((value != 0) && (scaledValue == 0))
			scaledValue = 1;

		return scaledValue;
	}

	/**
	 * Scales an integer value.
	 * The returned value is made odd.
	 *
	 * @param value the value to be scaled.
	 * @return an odd number, equal to the reported value scaled by the UI scaling factor.
	 */
	public static int scaleOddInt(int value)
	{
		float uiScale = getUIScale();

		int scaledValue = Math.round(value * uiScale);
		if (scaledValue % 2 == 0)
		{
			if (uiScale > 0.0F)
				scaledValue--;
			else
				scaledValue++;
		}

		return scaledValue;
	}

	/**
	 * Scales a {@link java.awt.Dimension Dimension} object.
	 *
	 * @param source the Dimension object to be scaled.
	 * @return a new scaled {@link java.awt.Dimension Dimension} object.
	 */
	public static Dimension scaleDimension(Dimension source)
	{
		float uiScale = getUIScale();

		return new Dimension(Math.round(uiScale * source.width),
			Math.round(uiScale * source.height));
	}

	/**
	 * Scales an {@link java.awt.Insets Insets} object.
	 *
	 * @param source the Insets object to be scaled.
	 * @return a new scaled {@link java.awt.Insets Insets} object.
	 */
	public static Insets scaleInsets(Insets source)
	{
		float uiScale = getUIScale();

		return new Insets(Math.round(uiScale * source.top),
			Math.round(uiScale * source.left),
			Math.round(uiScale * source.bottom),
			Math.round(uiScale * source.right));
	}

	/**
	 * Scales a {@link BufferedImage} object.
	 *
	 * @param source the {@link BufferedImage} object to be scaled.
	 * @return a new scaled {@link BufferedImage} object.
	 */
	public static BufferedImage scaleImage(BufferedImage source)
	{
		BufferedImage theImage = source;
		int iconWidth = source.getWidth();
		int iconHeight = source.getHeight();

		float uiScale = getUIScale();
		if (uiScale != 1.0F)
		{
			iconWidth = Math.round(iconWidth * uiScale);
			iconHeight = Math.round(iconHeight * uiScale);
			theImage = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics g = theImage.getGraphics();
			g.setColor(new Color(0, 0, 0, 0));
			g.fillRect(0, 0, iconWidth, iconHeight);
			g.drawImage(source, 0, 0, iconWidth, iconHeight, Color.WHITE, null);
		}

		return theImage;
	}

	/**
	 * Scales an {@link javax.swing.ImageIcon ImageIcon} object.
	 *
	 * @param source the {@link javax.swing.ImageIcon ImageIcon} object to be scaled.
	 * @return a new scaled {@link javax.swing.ImageIcon ImageIcon} object.
	 */
	public static ImageIcon scaleImage(ImageIcon source)
	{
		ImageIcon theIcon = source;
		int iconWidth = source.getIconWidth();
		int iconHeight = source.getIconHeight();

		float uiScale = getUIScale();
		if (uiScale != 1.0F)
		{
			iconWidth = Math.round(iconWidth * uiScale);
			iconHeight = Math.round(iconHeight * uiScale);
			BufferedImage image = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
			image.getGraphics().drawImage(source.getImage(), 0, 0, iconWidth, iconHeight, Color.WHITE, null);
			theIcon = new ImageIcon(image);
		}

		return theIcon;
	}

}
