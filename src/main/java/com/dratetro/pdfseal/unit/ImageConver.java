/*
 * Turns an image into a 1-bit black-and-white BMP held in memory: initialize decodes the stream
 * into row-major ARGB pixels and dimensions kept in fields, and startConver, which must run after
 * it, maps each pixel and encodes the result.
 */
package com.dratetro.pdfseal.unit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageConver
{
	/**
	* 宽
	*/
	protected int width;

	/**
	* 高
	*/
	protected int height;

	/**
	* 图片数据
	*/
	protected int[] pixels;

	/**
	* @param ImageStream
	*/
	public void initialize(final InputStream ImageStream)
	{
		try
		{
			final BufferedImage bi = ImageIO.read(ImageStream);

			width = bi.getWidth(null);
			height = bi.getHeight(null);
			pixels = new int[width * height];

			bi.getRGB(0, 0, width, height, pixels, 0, width);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	* 转换为黑白
	* 
	* @param pixel
	* @return
	*/
	private int convertToBlackWhite(final int pixel)
	{
		// 默认黑色
		int result = 0xFF000000;

		//染成白色
		if (pixel == 0xFFFFFFFF)
		{
			// 0xFF000000 plus 0xFFFFFF gives 0xFFFFFFFF, so only exactly opaque white pixels stay
			// white; any other value, even 0xFFFEFEFE, becomes black.
			result += (256 * 256 * 256 - 1);
		}

		return result;
	}

	public OutputStream startConver()
	{
		ByteArrayOutputStream baos = null;

		// 处理图片

		int[] newPixels = new int[width * height];

		for (int i = 0; i < (width * height); i++)
		{
			newPixels[i] = convertToBlackWhite(pixels[i]);
		}

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		bi.setRGB(0, 0, width, height, newPixels, 0, width);
		newPixels = null;
		try
		{
			baos = new ByteArrayOutputStream();
			ImageIO.write(bi, "BMP", baos);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return baos;
	}

}
