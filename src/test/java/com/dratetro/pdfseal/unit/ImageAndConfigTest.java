/*
 * Checks image conversion and configuration loading. Each image test draws the same 30x10
 * three-stripe image in memory and reads the result back through ImageIO. ImageConver is fed that
 * image as PNG bytes, while ImageProcess.hollowImage takes the BufferedImage directly and returns
 * encoded bytes. The config test needs only the properties file that Config loads.
 */
package com.dratetro.pdfseal.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageAndConfigTest {

	/** 白、红、灰三条竖条 */
	private static BufferedImage stripes() {
		// Each stripe is 10 pixels wide, since x / 10 maps columns 0-9 to white, 10-19 to red and
		// 20-29 to light gray; the probes at x = 5, 15 and 25 therefore land mid-stripe.
		BufferedImage image = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
		int[] colors = { Color.WHITE.getRGB(), Color.RED.getRGB(), Color.LIGHT_GRAY.getRGB() };
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 10; y++) {
				image.setRGB(x, y, colors[x / 10]);
			}
		}
		return image;
	}

	@Test
	public void converLeavesOnlyBlackAndWhite() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(stripes(), "png", png);
		ImageConver conver = new ImageConver();
		conver.initialize(new ByteArrayInputStream(png.toByteArray()));
		// The cast requires startConver to return a ByteArrayOutputStream; any other stream type
		// fails here with ClassCastException.
		ByteArrayOutputStream bmp = (ByteArrayOutputStream) conver.startConver();
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(bmp.toByteArray()));
		assertEquals(0xFFFFFFFF, result.getRGB(5, 5));
		// Light gray is expected to turn black just as red does, so only pure white survives the
		// conversion.
		assertEquals(0xFF000000, result.getRGB(15, 5));
		assertEquals(0xFF000000, result.getRGB(25, 5));
	}

	@Test
	public void hollowImageMakesWhiteTransparent() throws Exception {
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(ImageProcess.hollowImage(stripes())));
		// The unsigned shift isolates the alpha byte, so 0 means white became fully transparent;
		// red and gray must keep their full opaque ARGB values.
		assertEquals(0, result.getRGB(5, 5) >>> 24);
		assertEquals(Color.RED.getRGB(), result.getRGB(15, 5));
		assertEquals(Color.LIGHT_GRAY.getRGB(), result.getRGB(25, 5));
	}

	@Test
	public void configLoadsItsFile() {
		assertNotNull(Config.props);
		// A key missing from the loaded properties yields the supplied default.
		assertEquals("默认", Config.getValue("未配置的键", "默认"));
	}
}
