/*
 * Exercises Shell end to end on a three-page PDF and reads the results back with Content,
 * AcroFields and a QR decoder. The tests cover the one-call in/out methods, the init, change and
 * close sequence with a seal file, several signatures in one session, signing back into the input
 * file, and the riding seal. They also cover PKCS#12 signing with a wrong and a right password,
 * and signature checking on unsigned and altered files.
 */
package com.dratetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dratetro.Fixtures.Content;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.BlockJUnit4ClassRunner;

public class ShellTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File dir;
	private String in;
	private String out;
	private String seal;

	@Before
	public void setUp() throws Exception {
		// Three pages let the watermark and the riding seal start at page 2 and still span more
		// than one page.
		dir = folder.getRoot();
		in = Fixtures.pdf(dir, 3).getPath();
		out = new File(dir, "out.pdf").getPath();
		seal = Fixtures.sealFile(dir).getPath();
	}

	/**
	 * Reads the first widget position of the named signature field, which is the rectangle that
	 * seal passed to setVisibleSignature.
	 */
	private static Rectangle sealRect(String pdf, String name) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		AcroFields.FieldPosition position = reader.getAcroFields().getFieldPositions(name).get(0);
		reader.close();
		return position.position;
	}

	@Test
	public void addImageAsTheWindowDoes() throws Exception {
		Shell shell = new Shell();
		// Width and height 0 keep the 60x40 size; once has already written out.pdf and cleared the
		// document, so the following close does nothing.
		assertTrue(shell.addImage(in, out, Fixtures.pictureFile(dir, "bmp").getPath(), 50, 300, 0, 0, 2));
		shell.close();
		assertTrue(Content.of(new File(out), 1).images.isEmpty());
		assertArrayEquals(new float[] { 50, 300, 60, 40 }, Content.of(new File(out), 2).images.get(0), 0.01f);

		// Using out as both input and output works because init reads the whole file into memory
		// before close writes it.
		assertTrue(shell.addImage(out, out, Fixtures.pictureFile(dir, "gif").getPath(), 10, 20, 120, 80, 1));
		assertArrayEquals(new float[] { 10, 20, 120, 80 }, Content.of(new File(out), 1).images.get(0), 0.01f);
		// Page 4 of 3 fails in openReader, so once returns false without writing.
		assertFalse(shell.addImage(in, out, Fixtures.pictureFile(dir, "gif").getPath(), 10, 20, 0, 0, 4));
	}

	@Test
	public void addText() throws Exception {
		assertTrue(new Shell().addText(in, out, "合同编号:TWITD201200009", 100, 300, 1));
		Content page = Content.of(new File(out), 1);
		int index = page.texts.indexOf("合同编号:TWITD201200009");
		// The text run starts exactly at the requested (100, 300).
		assertArrayEquals(new float[] { 100, 300 }, page.textPlaces.get(index), 0.01f);
	}

	@Test
	public void addBarcodeReadsBack() throws Exception {
		String content = "哈哈，这是个二维码";
		assertTrue(new Shell().addBarcode(in, out, content, 10, 10, 1));
		Content page = Content.of(new File(out), 1);
		// The QR code's lower-left corner sits at (10, 10).
		assertEquals(10, page.images.get(0)[0], 0.01f);
		assertEquals(10, page.images.get(0)[1], 0.01f);
		BufferedImage qrCode = page.pictures.get(0);
		int width = qrCode.getWidth();
		int height = qrCode.getHeight();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, qrCode.getRGB(0, 0, width, height, null, 0, width))));
		// PURE_BARCODE makes the reader treat the image as a bare, unrotated code; getting the
		// Chinese text back shows the UTF-8 hint took effect.
		assertEquals(content, new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}

	@Test
	public void watermarkFromStartPageUnderTheText() throws Exception {
		assertTrue(new Shell().addWatemarkByBmp(in, out, Fixtures.pictureFile(dir, "bmp").getPath(), 100, 100, 2));
		// Page 1 comes before startPage, so it gets no image.
		assertTrue(Content.of(new File(out), 1).images.isEmpty());
		for (int page = 2; page <= 3; page++) {
			Content content = Content.of(new File(out), page);
			assertArrayEquals(new float[] { 100, 100, 60, 40 }, content.images.get(0), 0.01f);
			// The image comes before all text in the content stream, as under-content requires.
			assertEquals("image", content.order.get(0));
		}
	}

	@Test
	public void sealAtXYFromSealFile() throws Exception {
		Shell shell = new Shell();
		assertTrue(shell.init(in, out, seal, true));
		// Width and height 0 make the box take the 60x40 picture size, checked below.
		assertTrue(shell.addSealOpen(100, 500, 1));
		shell.close();
		assertTrue(shell.checkDocumentValid(out));
		Rectangle rect = sealRect(out, "Signature1");
		assertArrayEquals(new float[] { 100, 500, 160, 540 },
				new float[] { rect.getLeft(), rect.getBottom(), rect.getRight(), rect.getTop() }, 0.01f);
	}

	@Test
	public void sealAfterKeyWord() throws Exception {
		Shell shell = new Shell();
		// Input and output are the same file; the failed keyword search leaves the document
		// unchanged, so the keyword seal becomes Signature1.
		assertTrue(shell.init(in, in, seal, true));
		assertFalse(shell.addSealOpen("不存在的关键字"));
		assertTrue(shell.addSealOpen(Fixtures.KEY_WORD));
		shell.close();
		assertTrue(shell.checkDocumentValid(in));

		Content page = Content.of(new File(in), 2);
		int line = page.texts.indexOf("甲方签章：" + Fixtures.KEY_WORD + "。");
		float[] start = page.textPlaces.get(line);
		Rectangle rect = sealRect(in, "Signature1");
		// 宋体汉字和全角冒号每字宽12，关键字在第7个字结束
		assertEquals(start[0] + 7 * 12, rect.getLeft(), 0.01f);
		// The baseline lies halfway between the box's bottom and top, as sealAfterKeyWord centres
		// the picture on it.
		assertEquals(start[1], (rect.getBottom() + rect.getTop()) / 2, 0.01f);
		assertEquals(60, rect.getWidth(), 0.01f);
	}

	@Test
	public void sealEveryPageInOneSession() throws Exception {
		Shell shell = new Shell();
		assertTrue(shell.init(in, out, seal, true));
		int pageCount = shell.getPageCountOpen();
		assertEquals(3, pageCount);
		for (int j = 0; j < pageCount; ++j) {
			// Each signature is added as an incremental revision over the previous bytes, and all
			// three must still verify afterwards.
			assertTrue(shell.addSealOpen(200, 200, j + 1));
		}
		shell.close();
		assertTrue(shell.checkDocumentValid(out));
		PdfReader reader = new PdfReader(out);
		assertEquals(3, reader.getAcroFields().getSignatureNames().size());
		reader.close();
	}

	@Test
	public void ridingSealStripsOnePerPage() throws Exception {
		Shell shell = new Shell();
		assertTrue(shell.init(in, out, seal, true));
		// Start page 4 is beyond the three pages, so openReader rejects it and nothing is drawn.
		assertFalse(shell.addMultiPageSealOpen(4, 150));
		assertTrue(shell.addMultiPageSealOpen(2, 150));
		shell.close();
		assertTrue(Content.of(new File(out), 1).images.isEmpty());
		// 左半红、右半白的图片切成两条：第2页红，第3页白，都贴在右边缘
		int[] colors = { Color.RED.getRGB(), Color.WHITE.getRGB() };
		for (int page = 2; page <= 3; page++) {
			Content content = Content.of(new File(out), page);
			// The 60-pixel picture split over 2 pages gives 30-wide strips at x 595 minus 30, each
			// 40 high at y 150.
			assertArrayEquals(new float[] { 595 - 30, 150, 30, 40 }, content.images.get(0), 0.01f);
			// Pixel (15,20) lies in the middle of a strip.
			assertEquals(colors[page - 2], content.pictures.get(0).getRGB(15, 20));
		}

		// Re-initialising without a seal file sets sealParser to null, so both seal calls return
		// false before touching the document.
		assertTrue(shell.init(in, out, "", true));
		assertFalse(shell.addMultiPageSealOpen(1, 150));
		assertFalse(shell.addSealOpen(100, 100, 1));
	}

	@Test
	public void sealByBmpAndPfx() throws Exception {
		// PNG内容、.bmp文件名，和AddSealUtil写的印章图片一样
		File picture = new File(dir, "seal_png.bmp");
		Files.copy(Fixtures.pictureFile(dir, "png").toPath(), picture.toPath());
		String pfx = Fixtures.p12().getPath();
		Shell shell = new Shell();
		// With append false the signature is written as a full rewrite rather than an incremental
		// update.
		assertTrue(shell.init(in, out, "", false));
		// The wrong password fails when the key store loads, so the document stays unsigned and
		// the next call signs it as Signature1.
		assertFalse(shell.addSealByBmp(pfx, picture.getPath(), "wrong", 100, 100, 100, 50, 1));
		assertTrue(shell.addSealByBmp(pfx, picture.getPath(), Fixtures.PASSWORD, 100, 100, 100, 50, 1));
		shell.close();
		assertTrue(shell.checkDocumentValid(out));
		// An explicit width of 100 from x 100 gives a right edge of 200, so the given size
		// overrides the picture's.
		assertEquals(200, sealRect(out, "Signature1").getRight(), 0.01f);
	}

	@Test
	public void checkDocumentValidRejectsUnsignedAndChanged() throws Exception {
		Shell shell = new Shell();
		// The unsigned input has no signature names, so the check fails.
		assertFalse(shell.checkDocumentValid(in));
		assertTrue(shell.init(in, out, seal, true));
		assertTrue(shell.addSealOpen(100, 100, 1));
		shell.close();
		byte[] bytes = Files.readAllBytes(new File(out).toPath());
		// 改动文件头注释中的一个字节，它在签名范围内
		bytes[11]++;
		Files.write(new File(out).toPath(), bytes);
		// The altered byte lies inside the signed ranges, so the digest no longer matches and
		// verification fails.
		assertFalse(shell.checkDocumentValid(out));
	}

	/** 手动运行的TestAddSeal要能通过JUnit 4的类校验 */
	@Test
	public void harnessTestAddSealValidates() throws Exception {
		// Constructing the runner validates the class's test methods and throws
		// InitializationError if any is malformed, without running them.
		new BlockJUnit4ClassRunner(TestAddSeal.class);
	}
}
