/*
 * Builds test inputs in a given directory: a PDF with one line per page plus a keyword line on
 * page 2, a 60x40 picture whose left half is red, that picture saved in a chosen format, and a
 * seal file made from the picture as PNG and the seal.p12 test resource. Content is a render
 * listener that records, for one page, each image's placement and pixels and each text run's start
 * point and text. Its order list records which of them came first in the content stream.
 */
package com.dratetro;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 测试用的PDF、印章图片、印章文件，以及读回PDF中文字和图片位置的方法
 */
public class Fixtures {

	public static final String KEY_WORD = "哈哈";
	public static final String PASSWORD = "123456";

	/** 每页一行文字，第2页另有一行含关键字 */
	public static File pdf(File dir, int pages) throws Exception {
		// Each call writes in.pdf in dir, replacing any earlier file of that name.
		File file = new File(dir, "in.pdf");
		// The default page size is A4, 595 units wide, which the riding-seal test relies on.
		Document document = new Document();
		// The writer must be attached before open, and document.close flushes and closes the file
		// stream.
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED), 12);
		for (int i = 1; i <= pages; i++) {
			// On the first pass the page is still empty, so newPage adds no blank page and page i
			// holds paragraph i.
			document.newPage();
			document.add(new Paragraph("第" + i + "页 合同正文", font));
			if (i == 2) {
				document.add(new Paragraph("甲方签章：" + KEY_WORD + "。", font));
			}
		}
		document.close();
		return file;
	}

	/** 60x40的印章图片：白底，左半红色 */
	public static BufferedImage picture() {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 40; y++) {
				// Columns 0–29 are red and 30–59 white, so each half of a strip split can be told
				// apart by colour.
				image.setRGB(x, y, x < 30 ? Color.RED.getRGB() : Color.WHITE.getRGB());
			}
		}
		return image;
	}

	public static File pictureFile(File dir, String format) throws Exception {
		File file = new File(dir, "seal." + format);
		ImageIO.write(picture(), format, file);
		return file;
	}

	public static File p12() throws Exception {
		// Works only while the resource is a plain file on the test classpath, because a resource
		// inside a jar has no File form.
		return new File(Fixtures.class.getResource("/seal.p12").toURI());
	}

	/** README所述格式的印章文件 */
	public static File sealFile(File dir) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture(), "png", png);
		File file = new File(dir, "seal.dat");
		// The image uses the MIME encoder, which breaks lines, and the certificate the basic
		// encoder on one line, so the parser sees both layouts.
		String xml = "<Root CertPwd=\"" + PASSWORD + "\"><Image>" + Base64.getMimeEncoder().encodeToString(png.toByteArray())
				+ "</Image><PFX>" + Base64.getEncoder().encodeToString(Files.readAllBytes(p12().toPath())) + "</PFX></Root>";
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		return file;
	}

	/** 页面上内容的读回：图片为{x, y, 宽, 高}及其像素，文字为{x, y}及其文字，order为内容流顺序 */
	public static class Content implements RenderListener {
		public final List<float[]> images = new ArrayList<float[]>();
		public final List<BufferedImage> pictures = new ArrayList<BufferedImage>();
		public final List<float[]> textPlaces = new ArrayList<float[]>();
		public final List<String> texts = new ArrayList<String>();
		public final List<String> order = new ArrayList<String>();

		public static Content of(File pdf, int page) throws Exception {
			PdfReader reader = new PdfReader(pdf.getAbsolutePath());
			Content content = new PdfReaderContentParser(reader).processContent(page, new Content());
			reader.close();
			return content;
		}

		public void renderImage(ImageRenderInfo info) {
			Matrix ctm = info.getImageCTM();
			// For an unrotated image, I31 and I32 of the CTM give the lower-left corner and I11
			// and I22 the drawn width and height; an unscaled 60x40 picture gives 60 and 40.
			images.add(new float[] { ctm.get(Matrix.I31), ctm.get(Matrix.I32), ctm.get(Matrix.I11), ctm.get(Matrix.I22) });
			// Adding null when decoding fails keeps pictures index-aligned with images.
			try {
				pictures.add(info.getImage().getBufferedImage());
			} catch (Exception e) {
				pictures.add(null); // iText解不出的格式，如1位色深
			}
			order.add("image");
		}

		public void renderText(TextRenderInfo info) {
			// Records the baseline start of each run, which for text drawn by addTextOpen is the
			// x, y passed to setTextMatrix.
			textPlaces.add(new float[] { info.getBaseline().getStartPoint().get(0), info.getBaseline().getStartPoint().get(1) });
			texts.add(info.getText());
			order.add("text");
		}

		public String text() {
			return String.join("", texts);
		}

		public void beginTextBlock() {
		}

		public void endTextBlock() {
		}
	}
}
