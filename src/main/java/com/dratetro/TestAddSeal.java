/*
 * Exercises the sealing operations of Shell against one PDF and one seal data file. init runs
 * before each test and derives the input, output and seal paths from CommonPath. Most tests then
 * create a Shell, call shell.init with those paths, perform one operation and close it. addText,
 * addImage, validate and addWatermarkAllPage skip shell.init and pass the paths straight to the
 * call. main runs init and the watermark test without JUnit.
 */
package com.dratetro;

import com.dratetro.pdfseal.unit.ImageProcess;

import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

public class TestAddSeal{
	/**
	 * PDF文件名，输入/输出文件路径 通过CommonPath类来设定
	 * 
	 * 印章文件路径 通过CommonPath类来设定
	 *  
	 */
	private String inputFilePath = "";
	private String outputFilePath = "";
	private String sealFilePath = "";
	/**
	 * Keyword searched in the PDF text; addSealByText seals at the first position after it.
	 */
	private String keyWord = "哈哈";
	/**
	 * Image used by the bitmap, hollow-image and add-image tests; addWatermarkAllPage replaces it,
	 * and JUnit limits that change to the instance running that test.
	 */
	private String imageFileName = "C:\\王小明.bmp";
	
	@Before
	public void init(){
		String pdfFileName = "demo_first.pdf";
		String sealFileName = "demo001_demo.dat";
		inputFilePath = CommonPath.INPUT_FILE_PATH +  pdfFileName;
		// With the names above, the output becomes OUTPUT_FILE_PATH plus "demo_first -
		// demo001_demo.pdf", so the sealed copy does not overwrite the input.
		outputFilePath = CommonPath.OUTPUT_FILE_PATH + pdfFileName.replaceAll(".pdf", "") + " - " + sealFileName.replaceAll(".dat", "") + ".pdf";
		sealFilePath = CommonPath.SEAL_FILE_PATH + sealFileName;
	}
	
	/**
 	* 功能：根据seal dat文件对pdf文件中的关键字后第一个位置加章
	*/
	@Test
	public void addSealByText() throws Exception {
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    System.out.println("Result:" + shell.addSealOpen(keyWord));
	    shell.close();
	}
	
	/**
	 * 根据坐标签章
	 */
	@Test
	public void addSealByXYPosition() throws Exception{
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    shell.addSealOpen(100, 100, 1);
	    shell.close();
	}
	
	/**
	 * 根据BMP图片以及证书进行签章
	 */
	@Test
	public void addSealByBmpAndPfx(){
		Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
		shell.addSealByBmp("D:\\test1.pfx", imageFileName, "1111", 100, 100, 200, 200, 1);
		shell.close();
	}

	@Test
	public void addSealInAllPage(){
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    int pageCount = shell.getPageCountOpen();
	    // Pages are numbered from 1: a page count of 3 seals pages 1, 2 and 3 at the same spot,
	    // and a count of 0 seals nothing.
	    for(int j=0;j<pageCount;++j){
	        shell.addSealOpen(200, 200, j+1);
	    }
	    shell.close();
	}
	
	/**
	 * 在多页文档上签章
	 */
	@Test
	public void addMultiPageSealOpen(){
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    shell.addMultiPageSealOpen(1, 150);
		shell.close();
	}
	
	@Test
	public void addBarcode(){
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    shell.addBarcodeOpen("哈哈，这是个二维码",10,10, 1);
	    shell.close();
	}
	
	@Test
	public void addText(){
	    Shell shell = new Shell();
	    // The text is written from input to output in one call, without shell.init or close.
	    shell.addText(inputFilePath, outputFilePath, "合同编号:TWITD201200009", 100, 300, 1);
	}
	
	@Test
	public void hollowImg() throws Exception{
        Image image=ImageIO.read(new File(imageFileName));
        // The hollowed bytes are written back to the source path, replacing the original image.
        byte[] bytes= ImageProcess.hollowImage(image);
        ImageProcess.writeBytesToFile(bytes,imageFileName);
	}
	@Test
	public void addImage() throws Exception{
			    Shell shell = new Shell();
			    shell.addImage(inputFilePath, outputFilePath, imageFileName, 10, 300, 0, 0, 1);
			    shell.close();
	}
	
	@Test
	public void validate(){
	    Shell shell = new Shell();
        shell.checkDocumentValid(inputFilePath);
  }
	
	@Test
	public void addWatermarkAllPage(){
	    imageFileName = "C:\\tmp.bmp";
	    Shell shell = new Shell();
	    shell.addWatemarkByBmp(inputFilePath, outputFilePath, imageFileName, 100, 100, 2);
	    shell.close();
	}
	
	public static void main(String[] args) {
	    TestAddSeal test = new TestAddSeal();
	    test.init();
	    test.addWatermarkAllPage();
	}
	
	/**
	 * Values are in MiB through two integer divisions, so fractions are dropped; used memory is
	 * total minus free, e.g. 256 total and 200 free gives 56.
	 */
	private void printMemoryInfo(){
	     System.out.println("空闲内存：" + Runtime.getRuntime().freeMemory()/ 1024/ 1024 );
	     System.out.println("总内存：：" + Runtime.getRuntime().totalMemory() / 1024/ 1024);
	     System.out.println("最大内存：" + Runtime.getRuntime().maxMemory() / 1024/ 1024);
	     System.out.println("已占用的内存：" + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024/1024));
	     System.out.println("--------------------------------------------------------");
	}
}
