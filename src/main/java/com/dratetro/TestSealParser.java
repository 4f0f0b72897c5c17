/*
 * Checks that SealParser reads the same seal file identically by path and by stream: both tests
 * expect a decoded image, image data and a certificate longer than 100 bytes, and a certificate
 * password of "123".
 */
package com.dratetro;

import java.io.FileInputStream;

import org.junit.Assert;
import org.junit.Test;

public class TestSealParser {
	private static String path =  System.getProperty("user.dir");
	/**
	 * Resolved against the working directory with Windows separators, so the tests expect
	 * temp\seal under it.
	 */
	private static String sealFilePath = path + "\\temp\\seal\\0100000000.dat";
	
	
	@Test
	public void parseSealByFile(){
	    SealParser sealParser = new SealParser();
		sealParser.parser(sealFilePath);
		Assert.assertTrue(sealParser.getSealImage()!=null);
		Assert.assertTrue(sealParser.getSealImageData().length > 100);
		Assert.assertTrue(sealParser.getCertificate().length > 100);
		Assert.assertTrue(sealParser.getCertPassword().equals("123"));
	}
	
	@Test
	public void parseSealByIS() throws Exception{
	    SealParser sealParser = new SealParser();
		FileInputStream fis = new FileInputStream(sealFilePath);
		sealParser.parser(fis);
		Assert.assertTrue(sealParser.getSealImage()!=null);
        Assert.assertTrue(sealParser.getSealImageData().length > 100);
        Assert.assertTrue(sealParser.getCertificate().length > 100);
        Assert.assertTrue(sealParser.getCertPassword().equals("123"));
	}
}
