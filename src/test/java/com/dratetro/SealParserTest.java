/*
 * Checks that a seal file built by Fixtures parses the same way through the path and stream
 * overloads, giving the fixture password, the exact p12 bytes and the decoded 60-pixel-wide
 * picture. It also checks that a PDF, a seal file without an Image element and one with a DOCTYPE
 * are each rejected with false.
 */
package com.dratetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SealParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void assertSeal(SealParser parser) throws Exception {
		assertEquals(Fixtures.PASSWORD, parser.getCertPassword());
		assertArrayEquals(Files.readAllBytes(Fixtures.p12().toPath()), parser.getCertificate());
		BufferedImage image = (BufferedImage) parser.getSealImage();
		assertEquals(60, image.getWidth());
		// Pixel (0,0) is red, and matching a freshly drawn picture shows that the decoded image
		// kept its colour.
		assertEquals(Fixtures.picture().getRGB(0, 0), image.getRGB(0, 0));
		// 0x89 is the first byte of the PNG signature, so the raw image bytes are kept in their
		// encoded form.
		assertEquals(0x89, parser.getSealImageData()[0] & 0xFF); // PNG
	}

	@Test
	public void parseFromPathAndStream() throws Exception {
		File seal = Fixtures.sealFile(folder.getRoot());
		SealParser byPath = new SealParser();
		assertTrue(byPath.parser(seal.getPath()));
		assertSeal(byPath);

		SealParser byStream = new SealParser();
		try (InputStream is = new FileInputStream(seal)) {
			assertTrue(byStream.parser(is));
		}
		assertSeal(byStream);
	}

	@Test
	public void refusesWhatIsNotASealFile() throws Exception {
		SealParser parser = new SealParser();
		assertFalse(parser.parser(Fixtures.pdf(folder.getRoot(), 1).getPath()));
		// With no Image element, decodeElement throws before the PFX element is read.
		assertFalse(parser.parser(new ByteArrayInputStream("<Root CertPwd=\"1\"><PFX>AAAA</PFX></Root>".getBytes())));
		// The DOCTYPE itself triggers the refusal, whatever it declares.
		assertFalse(parser.parser(new ByteArrayInputStream(
				"<!DOCTYPE Root [<!ENTITY x \"1\">]><Root CertPwd=\"&x;\"><Image>AAAA</Image><PFX>AAAA</PFX></Root>".getBytes())));
	}
}
