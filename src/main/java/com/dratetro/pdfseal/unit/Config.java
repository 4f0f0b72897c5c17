/*
 * Loads PDFConfig.properties once in a static initializer and serves its entries through typed
 * static getters. The file is taken from the filesystem root, then from C:/, then from the
 * classpath next to Shell, whichever is found first.
 */
package com.dratetro.pdfseal.unit;

import com.dratetro.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config
{
	private static Logger log = Logger.getLogger(Config.class);
	public static Properties props;

	static
	{
		try
		{
			InputStream is = null;

			// (1) 得到配置文件路径
			File file = new File("/PDFConfig.properties");
			if (!file.exists())
				file = new File("C:/PDFConfig.properties");
			System.out.println("配置文件路径:" + file.getAbsolutePath());

			// (2) 文件不存在时从类路径读取
			if (!file.exists())
			{
				is = Shell.class.getResourceAsStream("/PDFConfig.properties");
			} else
			{
				log.debug("Loading Config File: " + file.getAbsolutePath());
				is = new FileInputStream(file);
			}

			// (3) 装载系统配置
			props = new Properties();
			props.load(is);
			is.close();
		} catch (final Exception e)
		{
			// After a load failure props is empty, so the getters read every key as missing.
			props = new Properties();
			e.printStackTrace();
		}
	}

	public static String getValue(final String key, final String defaultValue)
	{
		return props.getProperty(key, defaultValue);
	}

	public static String getValue(final String key)
	{
		return props.getProperty(key);
	}

	/**
	 * 将ISO-8859-1读入的值按GBK重新解码
	 * 
	 * @param key
	 * @return
	 */
	public static String getGBKValue(final String key)
	{
		try
		{
			final String v = props.getProperty(key);
			// Properties.load reads bytes as ISO-8859-1, so turning the value back into those
			// bytes and decoding them as GBK recovers Chinese text; a missing key ends in the
			// catch and yields an empty string.
			return new String(v.getBytes("ISO-8859-1"), "gbk");
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public static long GetLongValue(final String key)
	{
		return Long.valueOf(props.getProperty(key));
	}

	public static float GetFloatValue(final String key)
	{
		return Float.valueOf(props.getProperty(key));
	}

	public static int GetIntValue(final String key)
	{
		String v = props.getProperty(key);
		// Missing or empty keys read as 0, unlike GetLongValue and GetFloatValue, which throw on a
		// missing key.
		if (v == null || v.length() == 0)
			v = "0";
		return Integer.parseInt(v);
	}

	public static boolean GetBooleanValue(final String key)
	{
		// Only a case-insensitive "true" gives true; a missing key gives false.
		return Boolean.parseBoolean(getValue(key, "false"));
	}
}
