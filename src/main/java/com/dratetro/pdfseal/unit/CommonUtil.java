/*
 * Static helpers for files, random strings and Base64. All file writes go through writeBytes,
 * which either overwrites or appends and prints an IOException instead of throwing it, and
 * readBytesFromFile likewise returns null on failure. Base64 decoding uses the MIME decoder so
 * that encoded text may contain line breaks, and base64DecodeString reads its input as ASCII and
 * its output as UTF-8.
 */
package com.dratetro.pdfseal.unit;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 文件、字符串、Base64等公用方法
 */
public class CommonUtil
{
	public static final String FILE_SEPARRTOR = File.separator;

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * A single shared generator serves every randomString call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 用系统默认程序打开文件，不能打开时打印文件路径
	 */
	public static void openFile(final String fileName)
	{
		final File file = new File(fileName);
		try
		{
			// Opening is skipped when the platform has no desktop or no open action, as on
			// headless systems; in that case, or when opening throws, the absolute path is printed
			// instead.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			{
				Desktop.getDesktop().open(file);
				return;
			}
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("文件：" + file.getAbsolutePath());
	}

	/**
	 * 生成指定长度的随机字符串（小写字母和数字）
	 */
	public static String randomString(final int length)
	{
		// A length of 0 gives an empty string; each character is drawn uniformly from the 36
		// letters and digits.
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		return sb.toString();
	}

	public static boolean deleteFile(final String fileName)
	{
		return new File(fileName).delete();
	}

	/**
	 * 读出流中的全部字节，流由调用者关闭
	 */
	public static byte[] transInputstreamToBytes(final InputStream is) throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int len;
		// Reads in 8 KB chunks and stops only when read returns -1.
		while ((len = is.read(buffer)) != -1)
			baos.write(buffer, 0, len);
		return baos.toByteArray();
	}

	/**
	 * Base64解码为UTF-8字符串
	 */
	public static String base64DecodeString(final String str)
	{
		return new String(base64DecodeByte(str.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
	}

	/**
	 * Base64解码，允许换行
	 */
	public static byte[] base64DecodeByte(final byte[] bytes)
	{
		// The MIME decoder ignores characters outside the Base64 alphabet, line breaks included,
		// and throws IllegalArgumentException on malformed padding.
		return Base64.getMimeDecoder().decode(bytes);
	}

	public static void writeBytesToFile(final byte[] bytes, final String fileName)
	{
		writeBytes(bytes, fileName, false);
	}

	public static void writeBytesToFileAppend(final byte[] bytes, final String fileName)
	{
		writeBytes(bytes, fileName, true);
	}

	private static void writeBytes(final byte[] bytes, final String fileName, final boolean append)
	{
		// With append false, an existing file is truncated before writing.
		try (OutputStream os = new FileOutputStream(fileName, append))
		{
			os.write(bytes);
		} catch (final IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 读取文件的全部字节，读取失败时返回null
	 */
	public static byte[] readBytesFromFile(final String fileName)
	{
		try (InputStream is = new FileInputStream(fileName))
		{
			return transInputstreamToBytes(is);
		} catch (final IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
