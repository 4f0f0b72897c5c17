/*
 * JUnit test that renders a text line to an image, then stamps a PDF with that text and image
 * through Shell. Before each test, init() builds the input, output and seal paths under the
 * CommonPath folders and calls createImgNew. That call also sets the static imgWidth and imgHeight
 * the test needs, so init() must run first. The signed output is then opened with
 * CommonUtil.openFile. The two other renderers draw fixed-size images.
 */
package com.dratetro;

import com.dratetro.pdfseal.unit.CommonUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class CreateImg {
	
	/**
	 * Target path written by createImgNew through init() and by createImg, and read by the test.
	 */
	public static String imgFile = "c:/image.jpg";
	
	private String inputFilePath = "";
	private String outputFilePath = "";
	private String sealFilePath = "";
	private String keyWord = "哈哈";
	private String imageFileName = "C:\\王小明.bmp";
	
	private static String signText = "王小明 已批准";
	
	/**
	 * Set by createImgNew; they stay zero until init() has run.
	 */
	private static int imgWidth;
	private static int imgHeight;
	
	@Before
	public void init() {
		String pdfFileName = "demo-first.pdf";
		String sealFileName = "wxm001_wxm.dat";
		inputFilePath = CommonPath.INPUT_FILE_PATH + pdfFileName;
		// replaceAll takes a regex in which "." matches any character; for these names the result
		// is "<output>demo-first - wxm001_wxm.pdf".
		outputFilePath = CommonPath.OUTPUT_FILE_PATH + pdfFileName.replaceAll(".pdf", "") + " - " + sealFileName.replaceAll(".dat", "") + ".pdf";
		sealFilePath = CommonPath.SEAL_FILE_PATH + sealFileName;
		createImgNew(signText, imgFile);
	}
	
	@Test
	public void addSealByXYPosition() throws Exception {
		Shell shell = new Shell();
		// init is called before the other Shell calls on this instance.
		shell.init(inputFilePath, outputFilePath, sealFilePath, true);
		shell.addTextOpen(CreateImg.signText, 20, 20, 1);
		// imgWidth and imgHeight are the values createImgNew computed during init().
		shell.addSealByBmp("C:\\test1.pfx", CreateImg.imgFile, "1111", 200.0F, 200.0F, imgWidth, imgHeight, 1);
		shell.close();
		CommonUtil.openFile(outputFilePath);
	}
	
	/**
	 * 创建图片
	 * @param text 文字（印章名）
	 */
	private static void createImgNew(String text, String fileName) {
		// 图片的宽高
		int fontSize = 30;
		// Width follows the byte count in the platform charset, not the character count; e.g. "ab"
		// gives 2 * 30 / 2 + 6 = 36 px wide and 30 + 6 = 36 px high.
		int textLength = text.getBytes().length;
		int offset = fontSize / 5;
		imgWidth = textLength * fontSize / 2 + offset;
		imgHeight = fontSize + offset;
		//创建缓存图对象
        BufferedImage image= new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);    

        Graphics2D g2d=image.createGraphics();    

        //设置透明图片背景
       image= g2d.getDeviceConfiguration().createCompatibleImage(imgWidth, imgHeight, Transparency.TRANSLUCENT);    
       g2d.dispose();
       g2d=image.createGraphics();
       //设置字体颜色
       g2d.setPaint(Color.BLACK);   

       //设置字体
      Font font = new Font("Serif", Font.BOLD, fontSize);    

      g2d.setFont(font);    

      //设置文字位置
      g2d.drawString(text, 0, fontSize);
      // 设置图片框颜色
      g2d.setColor(new Color(255,0,0));
      
      g2d.setStroke(new BasicStroke(1));//边框粗细
      
      g2d.dispose();
      try {
          // Encoded as PNG, which keeps the alpha channel; a write failure is only printed and the
          // file is still opened.
          ImageIO.write(image, "png", new File(fileName));
      } catch (IOException e) {
          e.printStackTrace();
      }
      CommonUtil.openFile(fileName);
	}
	
	/**
	 * Fixed 250x45 canvas with the baseline at 40.
	 */
	private static void createImgNew1() {
		// 图片的宽高
		int imgWidth = 250;
		int imgHeight = 45;
		//创建缓存图对象
       BufferedImage image= new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);    

       Graphics2D g2d=image.createGraphics();    

       //设置透明图片背景
      image= g2d.getDeviceConfiguration().createCompatibleImage(imgWidth, imgHeight, Transparency.TRANSLUCENT);    
      g2d.dispose();
      g2d=image.createGraphics();
      //设置字体颜色
      g2d.setPaint(Color.RED);   

      //设置字体
     Font font = new Font("Serif", Font.BOLD, 40);    

     g2d.setFont(font);    

     //设置图片上的文字背景及其大小
     g2d.fillRect(0, 0, imgWidth, imgHeight);
     // 设置字体颜色
     g2d.setColor(Color.BLACK);
     //设置文字位置
     g2d.drawString(signText, 0, 40);
     // 设置图片框颜色
     g2d.setColor(new Color(255,0,0));
     
     g2d.setStroke(new BasicStroke(1));//边框粗细
     
     g2d.dispose();
     try {
         ImageIO.write(image, "png", new File("c:/image_1.jpg"));
     } catch (IOException e) {
         e.printStackTrace();
     }
     CommonUtil.openFile("c:/image_1.jpg");
	}
	
	/**
	 * 将一段字体生成图片
	 */
	private static void createImg() {
		// 图片尺寸
		int width = 80, height = 25;
		// 生成的文件
		File file = new File(imgFile);
		// 字体
		Font font = new Font("Serif", Font.BOLD, 20);
		// 创建RGB图片
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_RGB);
		// 创建图像内容
		Graphics2D g2d = (Graphics2D) image.getGraphics();
		// 设置背景色
		g2d.setBackground(Color.WHITE);
		// 替换矩形所定义的矩形区域内的任何内容
		g2d.clearRect(0, 0, width, height);
		// 设置字体颜色
		g2d.setPaint(Color.RED);
		// 返回FontRenderContext对象
		FontRenderContext context = g2d.getFontRenderContext();
		// 字体信息
		Rectangle2D bounds = font.getStringBounds(signText, context);
		// 字体信息集合
		double cWidth = bounds.getWidth(), cHeight = bounds.getHeight();
		// 中心点信息
		double x = (width - cWidth) / 2.0, y = (height - cHeight) / 2.0;
		// 距离顶部
		double ascent = -bounds.getY();
		// bounds.getY() is the negative ascent, so the baseline is the box top plus the ascent;
		// e.g. with height 23 and getY() = -18, y = (25 - 23) / 2 = 1 and baseY = 19.
		double baseY = y + ascent;
		g2d.drawString(signText, (int) x, (int) baseY);
		try {
			// JPEG has no alpha channel, which fits this opaque image with its white background.
			ImageIO.write(image, "jpg", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		CommonUtil.openFile(imgFile);
	}
}
