/*
 * Applies signatures, images, text, QR codes and watermarks to one PDF held in memory as pdfBytes.
 * init reads the file, counts its pages and optionally parses a seal file. Each later change goes
 * through stamp or seal, which open a fresh PdfReader over the current bytes via openReader, write
 * into a buffer and replace pdfBytes only when the whole change succeeds; close then writes the
 * bytes out. Keyword sealing first locates the text with findKeyWord and then signs at that place.
 * The in/out convenience methods wrap a single change in once, which runs init, the change and
 * close in that order.
 */
package com.dratetro;

import com.dratetro.pdfseal.unit.CommonUtil;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;
import com.itextpdf.text.pdf.qrcode.EncodeHintType;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.MakeSignature.CryptoStandard;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PDF签章的统一入口。init到close之间文档保存在内存中，每次修改都是对这些字节的一次
 * PdfReader/PdfStamper处理，所以输入输出可以是同一个文件，一次打开可以盖多个章。
 * 坐标为PDF单位，原点在页面左下角；图片按原尺寸时一个像素为一个单位。
 */
public class Shell {

	static {
		// seal asks PrivateKeySignature for this provider by name, so the provider must be
		// registered before any signing; the static block registers it once, when the class loads.
		Security.addProvider(new BouncyCastleProvider());
	}

	private static final int QRCODE_SIZE = 100; // 二维码宽高
	private static final float TEXT_SIZE = 12; // 文字大小

	/**
	 * Every successful change replaces this array, so each change sees the earlier ones;
	 * openReader refuses to work while it is null, and getPageCountOpen reports 0.
	 */
	private byte[] pdfBytes; // 打开的文档，null表示没有打开
	private String outputFile;
	/**
	 * Passed unchanged to every stamper and signature stamper this class creates; once always sets
	 * it to true.
	 */
	private boolean append; // true：增量保存，已有签章保持有效
	/**
	 * Counted once in init, and used to bound page numbers in openReader and in the loops that run
	 * over pages.
	 */
	private int pageCount;
	private SealParser sealParser; // 印章文件，init时没有则为null

	/** 对打开的文档做一次修改 */
	private interface PdfWork {
		/**
		 * Receives the stamper together with the reader it wraps, so the work can read page
		 * geometry such as the crop box; any exception makes stamp return false and keeps the
		 * previous bytes.
		 */
		void draw(PdfStamper stamper, PdfReader reader) throws Exception;
	}

	/**
	 * Checks everything before assigning any field: the PDF must open and, when a non-empty seal
	 * path is given, the seal file must parse. On failure it returns false and the previous state
	 * stays as it was. Calling it again replaces the open document without writing it.
	 */
	public boolean init(String inputFile, String outputFile, String sealFile, boolean append) {
		try {
			byte[] bytes = readFile(inputFile);
			PdfReader reader = new PdfReader(bytes);
			int count = reader.getNumberOfPages();
			// Only the byte array is kept; each change later opens its own reader over the current
			// bytes.
			reader.close();
			SealParser parser = null;
			if (sealFile != null && sealFile.length() > 0) {
				parser = new SealParser();
				if (!parser.parser(sealFile)) {
					return false;
				}
			}
			this.pdfBytes = bytes;
			this.outputFile = outputFile;
			this.append = append;
			this.pageCount = count;
			this.sealParser = parser;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 把文档写入输出文件并关闭，没有打开的文档时什么也不做
	 */
	public void close() {
		if (pdfBytes == null) {
			return;
		}
		// writeBytesToFile prints and swallows an IOException, so close cannot report a failed
		// write, and the state is cleared either way.
		CommonUtil.writeBytesToFile(pdfBytes, outputFile);
		pdfBytes = null;
		sealParser = null;
	}

	public int getPageCountOpen() {
		return pdfBytes == null ? 0 : pageCount;
	}

	/**
	 * 用PKCS#12证书和图片在指定位置签章
	 */
	public boolean addSealByBmp(String pfxFile, String imageFile, String password, float x, float y, float width, float height, int page) {
		try {
			// A wrong password or an unreadable file throws in the reads or in seal and becomes
			// false; seal assigns pdfBytes only after signing, so the document is unchanged.
			// Image.getInstance chooses the format from the bytes, so a PNG works under a .bmp
			// name.
			seal(readFile(pfxFile), password, Image.getInstance(readFile(imageFile)), x, y, width, height, page);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 用PKCS#12证书和图片在关键字后签章
	 */
	public boolean addSealByBmp(String pfxFile, String imageFile, String password, String keyWord) {
		try {
			// Returns false without signing when the keyword is absent; read and signing errors
			// also give false.
			return sealAfterKeyWord(readFile(pfxFile), password, Image.getInstance(readFile(imageFile)), keyWord);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 用印章文件在指定位置签章
	 */
	public boolean addSealOpen(int x, int y, int page) {
		if (!hasSealFile()) {
			return false;
		}
		try {
			// Passing 0 for width and height makes the signature box take the seal picture's own
			// size, so the 60x40 test picture placed at (100, 500) gives a box from 100,500 to
			// 160,540.
			seal(sealParser.getCertificate(), sealParser.getCertPassword(), Image.getInstance(sealParser.getSealImageData()), x, y, 0, 0, page);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 用印章文件在关键字后签章
	 */
	public boolean addSealOpen(String keyWord) {
		if (!hasSealFile()) {
			return false;
		}
		try {
			// The same keyword placement as the file-based overload, using the certificate,
			// password and picture bytes from the seal file.
			return sealAfterKeyWord(sealParser.getCertificate(), sealParser.getCertPassword(), Image.getInstance(sealParser.getSealImageData()), keyWord);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 骑缝章：印章图片竖切成等宽的条，从startPage起每页一条，贴在页面右边缘，高度y
	 */
	public boolean addMultiPageSealOpen(final int startPage, final int y) {
		if (!hasSealFile()) {
			return false;
		}
		// stamp checks startPage against the page count before any strip is cut, so a start beyond
		// the last page returns false.
		return stamp(startPage, (stamper, reader) -> {
			// ImageIO.read produced this image in SealParser, which is why the cast to
			// BufferedImage holds.
			BufferedImage picture = (BufferedImage) sealParser.getSealImage();
			// One strip per page from startPage through the last page inclusive; with 3 pages and
			// startPage 2 this gives 2.
			int count = pageCount - startPage + 1;
			for (int i = 0; i < count; i++) {
				// Integer bounds i*w/count and (i+1)*w/count cover every pixel column exactly once
				// and spread the remainder: width 61 over 2 pages gives columns 0–30 and 30–61,
				// strips 30 and 31 wide. With more pages than columns a strip gets width 0,
				// getSubimage throws, and stamp returns false.
				int left = picture.getWidth() * i / count;
				int right = picture.getWidth() * (i + 1) / count;
				Image strip = Image.getInstance(picture.getSubimage(left, 0, right - left, picture.getHeight()), null);
				int page = startPage + i;
				// The crop box's right edge minus the strip width places the strip flush with the
				// page's right edge; on a 595-wide page a 30-pixel strip starts at x 565. Strips
				// are not scaled, so one pixel is one unit.
				strip.setAbsolutePosition(reader.getCropBox(page).getRight() - strip.getWidth(), y);
				stamper.getOverContent(page).addImage(strip);
			}
		});
	}

	public boolean addTextOpen(final String text, final int x, final int y, final int page) {
		return stamp(page, (stamper, reader) -> {
			// The CJK font is not embedded and lets Chinese text be shown; the viewer supplies the
			// glyphs.
			BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
			PdfContentByte over = stamper.getOverContent(page);
			over.beginText();
			over.setFontAndSize(font, TEXT_SIZE);
			// Places the baseline start of the text at (x, y), with no rotation.
			over.setTextMatrix(x, y);
			over.showText(text);
			over.endText();
		});
	}

	public boolean addBarcodeOpen(final String content, final int x, final int y, final int page) {
		return stamp(page, (stamper, reader) -> {
			// QRCODE_SIZE is the requested width and height, and the character-set hint encodes
			// the content as UTF-8, so Chinese text survives the round trip.
			Image qrCode = new BarcodeQRCode(content, QRCODE_SIZE, QRCODE_SIZE,
					Collections.<EncodeHintType, Object>singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")).getImage();
			qrCode.setAbsolutePosition(x, y);
			stamper.getOverContent(page).addImage(qrCode);
		});
	}

	public boolean addText(String in, String out, String text, int x, int y, int page) {
		// Opens in with no seal file and incremental saving, runs the one change, and writes out
		// only when that change succeeded.
		return once(in, out, () -> addTextOpen(text, x, y, page));
	}

	public boolean addBarcode(String in, String out, String content, int x, int y, int page) {
		return once(in, out, () -> addBarcodeOpen(content, x, y, page));
	}

	/**
	 * 在指定位置加图片，宽或高为0时按图片原尺寸
	 */
	public boolean addImage(String in, String out, final String imageFile, final int x, final int y, final int width, final int height, final int page) {
		// stamp checks the page number before the image file is read.
		return once(in, out, () -> stamp(page, (stamper, reader) -> {
			Image image = Image.getInstance(readFile(imageFile));
			// Both values must be non-zero to scale; if only one is zero the picture keeps its own
			// size, the same rule that seal applies.
			if (width != 0 && height != 0) {
				image.scaleAbsolute(width, height);
			}
			image.setAbsolutePosition(x, y);
			stamper.getOverContent(page).addImage(image);
		}));
	}

	/**
	 * 水印：图片按原尺寸放在startPage起每一页的内容之下
	 */
	public boolean addWatemarkByBmp(String in, String out, final String imageFile, final int x, final int y, final int startPage) {
		// stamp range-checks only startPage; the loop then covers every page from there through
		// the last.
		return once(in, out, () -> stamp(startPage, (stamper, reader) -> {
			Image image = Image.getInstance(readFile(imageFile));
			image.setAbsolutePosition(x, y);
			for (int page = startPage; page <= pageCount; page++) {
				// Under-content is drawn before the page's own content, so the existing text stays
				// on top; the same Image object is added to each page.
				stamper.getUnderContent(page).addImage(image);
			}
		}));
	}

	/**
	 * 文档至少有一个签名，且每个签名所签的内容都没有被改动
	 */
	public boolean checkDocumentValid(String inputFile) {
		// Independent of the open document, because it reads the given path directly. valid starts
		// as whether any signature exists, so an unsigned file gives false. The loop still checks
		// every signature, so each invalid one is printed.
		try {
			PdfReader reader = new PdfReader(inputFile);
			AcroFields fields = reader.getAcroFields();
			List<String> names = fields.getSignatureNames();
			boolean valid = !names.isEmpty();
			for (String name : names) {
				if (!fields.verifySignature(name).verify()) {
					System.out.println("签名无效：" + name);
					valid = false;
				}
			}
			reader.close();
			return valid;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean hasSealFile() {
		if (sealParser == null) {
			System.out.println("没有印章文件");
		}
		return sealParser != null;
	}

	/**
	 * init、修改、close；修改失败时不写输出文件
	 */
	private boolean once(String in, String out, BooleanSupplier work) {
		// The empty seal path skips seal parsing, and true selects incremental saving; calling
		// this while another document is open replaces that document without writing it.
		if (!init(in, out, "", true)) {
			return false;
		}
		boolean success = work.getAsBoolean();
		if (success) {
			close();
		} else {
			// Dropping the bytes without close leaves the output file untouched and the object
			// with no open document.
			pdfBytes = null;
		}
		return success;
	}

	private static byte[] readFile(String file) throws Exception {
		return Files.readAllBytes(Paths.get(file));
	}

	/**
	 * Every change opens its document here, so no change runs without an open document or with a
	 * page outside 1..pageCount; each change gets its own reader over the current bytes.
	 */
	private PdfReader openReader(int page) throws Exception {
		if (pdfBytes == null) {
			throw new IllegalStateException("没有打开的文档");
		}
		if (page < 1 || page > pageCount) {
			throw new IllegalArgumentException("页码超出范围：" + page);
		}
		return new PdfReader(pdfBytes);
	}

	private boolean stamp(int page, PdfWork work) {
		try {
			PdfReader reader = openReader(page);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The '\0' version keeps the source PDF version, and append selects an incremental
			// update instead of a full rewrite.
			PdfStamper stamper = new PdfStamper(reader, baos, '\0', append);
			work.draw(stamper, reader);
			// Closing the stamper writes the finished PDF into baos, so the bytes can only be
			// taken after this call.
			stamper.close();
			reader.close();
			// Reached only when draw and close both succeed, so a failed change keeps the previous
			// bytes.
			pdfBytes = baos.toByteArray();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 可见数字签名，外观为图片，宽或高为0时按图片原尺寸
	 */
	private void seal(byte[] pfx, String password, Image image, float x, float y, float width, float height, int page) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The same password opens the key store and, below, the private key entry.
		keyStore.load(new ByteArrayInputStream(pfx), password.toCharArray());
		String alias = null;
		// Picks the first alias in enumeration order that holds a private key, skipping entries
		// that hold only a certificate.
		for (String name : Collections.list(keyStore.aliases())) {
			if (alias == null && keyStore.isKeyEntry(name)) {
				alias = name;
			}
		}
		if (alias == null) {
			throw new IllegalArgumentException("证书中没有私钥");
		}
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

		// If either dimension is zero, both come from the picture at one unit per pixel.
		if (width == 0 || height == 0) {
			width = image.getWidth();
			height = image.getHeight();
		}
		PdfReader reader = openReader(page);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A null temporary file keeps the whole signing process in memory, writing to baos.
		PdfStamper stamper = PdfStamper.createSignature(reader, baos, '\0', null, append);
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		appearance.setImage(image);
		// The empty layer-2 text leaves only the image visible, without iText's default signer
		// description.
		appearance.setLayer2Text("");
		// The box runs from the lower-left corner (x, y) to (x+width, y+height). The page was
		// already checked by openReader, and the null field name lets iText generate one, so the
		// first signature is read back as Signature1.
		appearance.setVisibleSignature(new Rectangle(x, y, x + width, y + height), page, null);
		// A detached CMS signature with SHA-256, with no CRL, OCSP or timestamp, and an estimated
		// size of 0 so that iText sizes it. signDetached closes the signature appearance, which
		// writes baos, so no explicit stamper close follows.
		MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
				new PrivateKeySignature(key, DigestAlgorithms.SHA256, BouncyCastleProvider.PROVIDER_NAME),
				keyStore.getCertificateChain(alias), null, null, null, 0, CryptoStandard.CMS);
		pdfBytes = baos.toByteArray();
	}

	/**
	 * 图片按原尺寸从关键字结束处开始，以关键字基线为垂直中心；找不到关键字返回false
	 */
	private boolean sealAfterKeyWord(byte[] pfx, String password, Image image, String keyWord) throws Exception {
		float[] place = findKeyWord(keyWord);
		if (place == null) {
			System.out.println("未找到关键字：" + keyWord);
			return false;
		}
		// Centres the picture vertically on the keyword's baseline and starts it where the
		// keyword's last character ends; a 40-high picture on baseline y 700 spans 680 to 720.
		seal(pfx, password, image, place[1], place[2] - image.getHeight() / 2, image.getWidth(), image.getHeight(), (int) place[0]);
		return true;
	}

	/**
	 * 按页查找关键字，返回{页码, 关键字结束处x, 基线y}，找不到返回null
	 */
	private float[] findKeyWord(String keyWord) throws Exception {
		// Page 1 here only makes openReader check that a document is open; one reader then serves
		// the scan of all the pages.
		PdfReader reader = openReader(1);
		PdfReaderContentParser parser = new PdfReaderContentParser(reader);
		for (int page = 1; page <= pageCount; page++) {
			final StringBuilder text = new StringBuilder();
			final List<Vector> ends = new ArrayList<Vector>();
			parser.processContent(page, new RenderListener() {
				public void renderText(TextRenderInfo info) {
					// Text is collected glyph by glyph and one end point is added per char, so
					// ends stays index-aligned with text even when a glyph yields several chars.
					for (TextRenderInfo character : info.getCharacterRenderInfos()) {
						text.append(character.getText());
						for (int i = 0; i < character.getText().length(); i++) {
							ends.add(character.getBaseline().getEndPoint());
						}
					}
				}

				public void beginTextBlock() {
				}

				public void endTextBlock() {
				}

				public void renderImage(ImageRenderInfo info) {
				}
			});
			// A page's runs are joined without separators, so a keyword split across runs on one
			// page is still found, while a keyword split across pages is not; only the first
			// occurrence on the first matching page counts.
			int index = text.indexOf(keyWord);
			if (index >= 0) {
				reader.close();
				// Takes the end point of the keyword's last char: a 2-char keyword found at index
				// 5 uses entry 6.
				Vector end = ends.get(index + keyWord.length() - 1);
				return new float[] { page, end.get(Vector.I1), end.get(Vector.I2) };
			}
		}
		reader.close();
		return null;
	}
}
