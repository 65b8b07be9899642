package com.velsavia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

/**
 * The scaling of the wizard's images on a display whose height is not 1080 pixels, such as xvfb-run's.
 */
class UIScalingTest
{
	@Test
	void scaledImagesAndIconsKeepTheirTransparentPixels()
	{
		// At a scale of 1.0 nothing is scaled, so the test would pass without checking anything.
		assertNotEquals(1.0f, UIScaling.getUIScale(), "run on a display whose height is not 1080 pixels");
		final BufferedImage clear = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		// The unsigned shift keeps only the alpha byte, so 0x00FFFFFF gives 0 and 0xFF000000 gives
		// 255.
		assertEquals(0, UIScaling.scaleImage(clear).getRGB(5, 5) >>> 24);
		assertEquals(0, ((BufferedImage) UIScaling.scaleImage(new ImageIcon(clear)).getImage()).getRGB(5, 5) >>> 24);
	}

} // class UIScalingTest
