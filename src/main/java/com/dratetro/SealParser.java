/*
 * Reads a seal file, which is an XML document whose Root element holds the certificate password in
 * its CertPwd attribute and Base64 text in Image and PFX child elements. The stream overload
 * parses the XML with DOCTYPE declarations refused and decodes both children through
 * decodeElement. It then checks that ImageIO can decode the picture, and only after that stores
 * the image, the raw image bytes, the certificate bytes and the password together, so a failed
 * parse leaves any earlier result untouched. Both overloads report every failure by printing the
 * stack trace and returning false, and the getters return null until a parse succeeds.
 */
package com.dratetro;

import com.dratetro.pdfseal.unit.CommonUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析印章文件(.dat)：
 * &lt;Root CertPwd="证书口令"&gt;&lt;Image&gt;图片的Base64&lt;/Image&gt;&lt;PFX&gt;PKCS#12证书的Base64&lt;/PFX&gt;&lt;/Root&gt;
 */
public class SealParser {

	private Image sealImage;
	private byte[] sealImageData;
	private byte[] certificate;
	private String certPassword;

	public boolean parser(String file) {
		try (InputStream is = new FileInputStream(file)) {
			return parser(is);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean parser(InputStream is) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE，防止外部实体注入
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = dbf.newDocumentBuilder().parse(is);
			Element root = document.getDocumentElement();
			// This exception, like the ones thrown below, is caught at the end of the method, so
			// the caller sees false rather than the exception.
			if (!"Root".equals(root.getTagName()) || !root.hasAttribute("CertPwd")) {
				throw new IllegalArgumentException("不是印章文件");
			}
			byte[] imageData = decodeElement(root, "Image");
			byte[] cert = decodeElement(root, "PFX");
			Image image = ImageIO.read(new ByteArrayInputStream(imageData));
			if (image == null) {
				throw new IllegalArgumentException("印章图片无法识别");
			}
			sealImage = image;
			sealImageData = imageData;
			certificate = cert;
			certPassword = root.getAttribute("CertPwd");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Takes the first matching descendant under root in document order, trims the whitespace
	 * around its text and MIME-decodes it, so line breaks inside the Base64 are accepted; a
	 * missing tag throws.
	 */
	private static byte[] decodeElement(Element root, String tagName) {
		NodeList nodes = root.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("印章文件缺少" + tagName);
		}
		return CommonUtil.base64DecodeByte(nodes.item(0).getTextContent().trim().getBytes());
	}

	public Image getSealImage() {
		return sealImage;
	}

	public byte[] getSealImageData() {
		return sealImageData;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public String getCertPassword() {
		return certPassword;
	}
}
