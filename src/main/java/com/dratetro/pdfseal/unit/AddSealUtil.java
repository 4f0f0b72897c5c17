/*
 * Stamps a PDF with an image seal: addSeal fetches a PFX certificate and its password as XML from
 * a server, renders the text into a transparent image, and hands both to Shell to sign the input
 * file into the output file. downloadPfxCert fills the password field that addSeal later passes to
 * Shell, so the download must come first. Temporary files live under a PdfSign folder in the
 * system temp directory.
 */
package com.dratetro.pdfseal.unit;

import com.dratetro.Shell;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AddSealUtil
{
	// pfx口令
	private String password;
	/**
	 * Read by createSealImg for both sizing and drawing, so setFont must be called before any
	 * image is made.
	 */
	private Font font = null;

	public static void main(final String[] args)
	{
		final String imgFileName = "C:\\test.bmp";

		final AddSealUtil util = new AddSealUtil();

		final Font font = new Font("微软雅黑", Font.BOLD, 50);

		// 设置水印字体
		util.setFont(font);

		// 图片的文本
		String img_txt = "李四审批通过李四审批通过李四";
		img_txt += "\n于"
				+ new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date());
		img_txt += "\n审批通过";
		// 生成图片 (输入文本)
		util.createSealImg(img_txt, imgFileName);

		CommonUtil.openFile(imgFileName);
	}

	public void setFont(final Font font)
	{
		this.font = font;
	}

	/**
	 * Returns 0 on success, 1 when no font is set, 2 when no certificate file was written, 3 when
	 * no image file was written, and 4 when Shell reports failure or the image is gone afterwards.
	 * The temporary files are deleted only on success; otherwise they wait for the ten-minute
	 * cleanup.
	 */
	public int addSeal(final String inputFile, final String outputFile,
			final String keyWord, final String userName, final String img_txt,
			final String serverUrl)
	{

		final String separator = System.getProperty("file.separator");
		final String tempDir = System.getProperty("java.io.tmpdir");

		// PDF电子签证临时文件路径
		final String TempFilePath = tempDir + separator + "PdfSign";
		if (!new File(TempFilePath).exists())
			new File(TempFilePath).mkdirs();

		// 清理临时文件(10分钟前的临时文件)
		final File[] files = new File(TempFilePath).listFiles();
		for (int i = 0; i < files.length; i++)
		{
			final File file = files[i];
			final long time = System.currentTimeMillis() - file.lastModified();
			// 10 * 60 * 1000 = 600000 ms, so every file last modified more than ten minutes ago is
			// removed, including leftovers from earlier failed calls.
			if (time > 10 * 60 * 1000)
				file.delete();
		}

		// 下载pfx证书
		final String pfxFilePath = TempFilePath + CommonUtil.FILE_SEPARRTOR
				+ CommonUtil.randomString(10) + ".pfx";
		// Its returned error text is not used; a failed download shows up only as the missing file
		// checked below.
		downloadPfxCert(serverUrl, userName, pfxFilePath);

		if (font == null)
			return 1;// 没有设置水印字体

		if (!new File(pfxFilePath).exists())
			return 2;// 证书生成失败

		// 生成印章图片
		final String ImgFileName = TempFilePath + CommonUtil.FILE_SEPARRTOR
				+ CommonUtil.randomString(10) + ".bmp";
		createSealImg(img_txt, ImgFileName);
		if (!new File(ImgFileName).exists())
			return 3;// 印章图片生成失败

		// 打开要签章的文件
		final Shell shell = new Shell();
		// Shell is closed right after the single addSealByBmp call, which uses the password stored
		// by downloadPfxCert.
		shell.init(inputFile, outputFile, "", true);

		// 盖章
		final boolean add = shell.addSealByBmp(pfxFilePath, ImgFileName,
				password, keyWord);
		// 关闭
		shell.close();

		if (!add) // 签章失败
			return 4;
		if (!new File(ImgFileName).exists())
			return 4;
		// 删除PFX证书和图片临时文件
		CommonUtil.deleteFile(pfxFilePath);
		CommonUtil.deleteFile(ImgFileName);
		return 0;
	}

	/**
	 * 取得行数
	 * 
	 * @param texts
	 * @return
	 */
	private int getRowNum(final String[] texts)
	{
		int rowNum = 1;
		// A null or empty array still counts as one row, so the image is at least one line high.
		if (texts != null && texts.length > 0)
			rowNum = texts.length;
		return rowNum;
	}

	/**
	 * 取得最大行的长度
	 * 
	 * @param texts
	 * @return
	 */
	private int getMaxRowLength(final String[] texts)
	{
		int textLength = 0;
		if (texts != null && texts.length > 0)
		{
			for (int i = 0; i < texts.length; i++)
			{
				final String txt = texts[i];
				// Length is counted in bytes of the platform default charset, so a CJK character
				// counts as 2 under GBK or 3 under UTF-8, and an ASCII character counts as 1.
				final int lenInText = txt.getBytes().length;
				if (textLength < lenInText)
					textLength = lenInText;
				// 补位
				final int digitNum = getDigitNum(txt);
				// Padding is added to the running maximum after each line, a quarter unit per
				// digit rounded down: 'ab12345' has 7 bytes and 5 digits, giving 7 + 5/4 = 8.
				if (digitNum != 0)
					textLength += digitNum / 4;
			}
		}
		return textLength;
	}

	/**
	 * 计算字符串中数字的个数
	 * 
	 * @param txt
	 * @return
	 */
	private int getDigitNum(final String txt)
	{
		int len = 0;
		for (int i = 0; i < txt.length(); i++)
		{
			if (txt.charAt(i) >= '0' && txt.charAt(i) <= '9')
				len++;
		}
		return len;
	}

	private void createSealImg(final String text, final String fileName)
	{
		final int fontSize = font.getSize();

		// 计算行数
		// 计算最长行的长度
		final String[] texts = text.split("\n");

		final int textLength = getMaxRowLength(texts);
		// 计算图片的宽度和高度
		final int offset = fontSize / 5;
		// Each length unit is half a font size wide: with size 50 and length 8, offset is 10,
		// width 8*50/2+10 = 210, and three rows give height 50*3+10 = 160.
		final int imgWidth = textLength * fontSize / 2 + offset;
		final int imgHeight = fontSize * getRowNum(texts) + offset;

		BufferedImage buffImg = new BufferedImage(imgWidth, imgHeight,
				BufferedImage.TYPE_INT_RGB);

		// This RGB image only supplies a Graphics2D whose device configuration creates the
		// translucent image actually drawn on; the first context is disposed before drawing.
		Graphics2D g2D = buffImg.createGraphics();

		// 换成透明背景的图片
		buffImg = g2D.getDeviceConfiguration().createCompatibleImage(imgWidth,
				imgHeight, Transparency.TRANSLUCENT);

		g2D.dispose();

		g2D = buffImg.createGraphics();

		// 画图
		g2D.setBackground(Color.red);

		g2D.setPaint(Color.BLACK);
		g2D.setFont(font);

		for (int i = 0; i < texts.length; i++)
		{
			// Row i has its baseline at fontSize*(i+1), so rows sit one font size apart in black
			// on a transparent background.
			g2D.drawString(texts[i], 0, fontSize * (i + 1));
		}

		g2D.setColor(new Color(255, 0, 0));
		g2D.setStroke(new BasicStroke(1));
		g2D.dispose();

		try
		{
			// Writes PNG data, which keeps the alpha channel, under whatever name is given; a
			// failure is only printed, so callers check whether the file exists.
			ImageIO.write(buffImg, "png", new File(fileName));
		} catch (final IOException e)
		{
			e.printStackTrace();
		}

	}

	/*
	 * 下载pfx证书
	 * 
	 * @param serverUrl 服务地址
	 * 
	 * @param userName 用户名。
	 * 
	 * @param pfxPath 证书存放地址。
	 */
	private String downloadPfxCert(String serverUrl, final String userName,
			final String pfxPath)
	{
		// Stays empty when the connection fails or an exception is caught before the error
		// attribute is read.
		String errInfo = "";

		try
		{
			// 用户名按UTF-8做URL编码
			serverUrl += "?action=7&loginname=" + URLEncoder.encode(userName, "UTF-8");
			final HttpURLConnection connection = getHttpURLConnection(serverUrl);
			if (connection == null)
				return errInfo;// 连接失败
			final InputStream is = connection.getInputStream();
			final byte[] bytes = CommonUtil.transInputstreamToBytes(is);
			is.close();

			final DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE，防止外部实体注入
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document document = db.parse(new ByteArrayInputStream(bytes));
			final NodeList rootNodeList = document
					.getElementsByTagName("Root");
			final Node rootNode = rootNodeList.item(0);

			// The certificate is written only when the decoded error text is null or empty.
			errInfo = getAttributeValue(rootNode, "error");
			errInfo = CommonUtil.base64DecodeString(errInfo);

			if (errInfo == null || errInfo.length() == 0)
			{
				// Stored in the field for addSeal to hand to Shell; an absent CertPwd gives an
				// empty password.
				password = getAttributeValue(rootNode, "CertPwd");

				final NodeList pfxNodeList = document
						.getElementsByTagName("PFX");
				final Node pfxNode = pfxNodeList.item(0);
				final String pfx = pfxNode.getTextContent();

				// Only the first PFX element is used; its Base64 text becomes the raw certificate
				// bytes written to pfxPath.
				final byte[] pfxBytes = CommonUtil.base64DecodeByte(pfx
						.getBytes());

				CommonUtil.writeBytesToFile(pfxBytes, pfxPath);
			}
		} catch (final IOException e)
		{
			e.printStackTrace();
		} catch (final SAXException e)
		{
			e.printStackTrace();
		} catch (final ParserConfigurationException e)
		{
			e.printStackTrace();
		}

		return errInfo;
	}

	private static String getAttributeValue(final Node rootNode, final String attName)
	{
		final Node attNode = rootNode.getAttributes().getNamedItem(attName);
		String value = "";
		if (attNode != null)
			value = attNode.getNodeValue();
		return value;
	}

	/**
	 * Only configures the request, with 30-second connect and read timeouts; no traffic happens
	 * until the caller reads the input stream. Returns null after printing the error when the URL
	 * is malformed or opening fails.
	 */
	public static HttpURLConnection getHttpURLConnection(final String serverUrl)
	{
		URL url = null;
		HttpURLConnection con = null;
		try
		{
			url = new URL(serverUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			con.setRequestMethod("GET");
			con.setRequestProperty("Pragma", "no-cache");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setReadTimeout(30000);
			con.setConnectTimeout(30000);
		} catch (final MalformedURLException e)
		{
			e.printStackTrace();
			System.out.println("连接失败：" + serverUrl);
		} catch (final IOException e)
		{
			e.printStackTrace();
			System.out.println("连接失败：" + serverUrl);
		}
		return con;
	}

}
