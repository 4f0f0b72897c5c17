package com.dratetro.fonts;

/**
 * <p>
 * 这是一个支持字体资源打包的一个空内容文件, 含义仅仅是为了支持字体资源打包
 */
public class FontsResourceAnchor {

}
