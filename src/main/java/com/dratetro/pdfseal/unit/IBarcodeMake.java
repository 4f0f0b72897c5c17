package com.dratetro.pdfseal.unit;

public interface IBarcodeMake
{
	/**
	 * 使用指定的条形码编码将字符串转换成条形码
	 * 
	 * @param content 编码内容
	 * @param width 条形码的宽度 按pixel计算
	 * @param height 条形码的高度 按pixel计算
	 * @param style 条形码的编码格式
	 * @param encodeType 编码类型
	 * @return 错误代码
	 */
	public int make(String content, final long width, final long height, final long style,
			final long encodeType);

	/**
	 * 修改bmp文件色深
	 * 
	 * @param colorBit 新的色深
	 * @return 错误代码
	 */
	public int setColorDepth(final int colorBit);

	/**
	 * Get ColorDepth
	 * 
	 * @return 当前色深
	 */
	public int getColorDepth();

	/**
	 * Merge Text With Barcode
	 * 
	 * @param text 要混合的字符串
	 * @param width 要混合的字符串的宽度 按pixel计算
	 * @param height 要混合的字符串的高度 按pixel计算
	 * @param locX 要混合的字符串的X坐标 按pixel计算
	 * @param locY 要混合的字符串的Y坐标 按pixel计算
	 * @param style 字符串的Style
	 * @return 错误代码
	 */
	public long mixText(String text, final long width, final long height, final long locX,
			final long locY, final long style);

}
