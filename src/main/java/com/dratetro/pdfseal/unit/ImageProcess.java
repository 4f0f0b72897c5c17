/*
 * Turns the white pixels of an image transparent. The image is first drawn onto an ARGB buffer of
 * the same size, so every source type gains an alpha channel. Each pure-white pixel is then
 * replaced, and the result is encoded as PNG, which keeps the alpha.
 */
package com.dratetro.pdfseal.unit;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageProcess
{
	/**
	 * 镂空图片：白色像素变为透明，返回PNG字节
	 */
	public static byte[] hollowImage(final Image image) throws IOException
	{
		final int width = image.getWidth(null);
		final int height = image.getHeight(null);
		final BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2D = bi.createGraphics();
		g2D.drawImage(image, 0, 0, null);
		g2D.dispose();

		// Only exact white 0xFFFFFF matches; near-white edge pixels such as 0xFEFEFE stay as they
		// are.
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// 白色（不论原透明度）变为完全透明
				if ((bi.getRGB(x, y) & 0x00FFFFFF) == 0x00FFFFFF)
					bi.setRGB(x, y, 0x00FFFFFF);
			}
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", baos);
		return baos.toByteArray();
	}

	public static void writeBytesToFile(final byte[] bytes, final String fileName)
	{
		CommonUtil.writeBytesToFile(bytes, fileName);
	}
}
