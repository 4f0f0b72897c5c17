/*
 * Collects sealing scenarios as static methods on fixed local paths, driven through Shell or
 * AddSealUtil; main runs only the watermark scenario.
 */
package com.dratetro.huizhong;

import com.dratetro.Shell;
import com.dratetro.pdfseal.unit.AddSealUtil;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddSealUtilTest {

	public static void main(String[] args) {
	   addWatermarkAllPage();
	}
	
	public static void addWatermarkAllPage(){
	    String inputFilePath = "C:\\2.pdf";
	    String imageFileName = "C:\\WaterMark.bmp";
	    Shell shell = new Shell();
	    // The same path is given as input and output, so the result is written over the source
	    // file.
	    shell.addWatemarkByBmp(inputFilePath, inputFilePath, imageFileName, 100, 100, 1);
	}
	public static void addBarcode(){
	    String inputFilePath = "C:\\2.pdf";
	    Shell shell = new Shell();
	    shell.addBarcode(inputFilePath, inputFilePath, "123", 100, 100, 1);
	}
	
	public static void addSealByText(){
	    String inputFilePath = "C:\\1.pdf";
	    String outputFilePath = "C:\\1_sign.pdf";
	    String sealFilePath = "C:\\temp\\seal\\0100000000.dat";
	    Shell shell = new Shell();
	    shell.init(inputFilePath, outputFilePath, sealFilePath, true);
	    System.out.println("Result:" + shell.addSealOpen("123"));
	    shell.close();
	}
	private static void addSeal(){
        String inputFile = "C:\\1.pdf";
        String outputFile = "C:\\1_sign.pdf";
        String keyWord="#S11#";
        String userName="demo";
        String imgText="李四";
        // The caption has three lines split by \n: the signer, the signing time in year-month-day
        // hour-minute-second form, and an approval line.
        imgText+="\n于" + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒" ).format(new Date());
        imgText+="\n审批通过";
        String serverUrl = "http://127.0.0.1:8080/APWebPF/PFXSealServlet";
        AddSealUtil addSealUtil= new AddSealUtil();
        // The font is handed to the util before addSeal runs.
        Font font = new Font("微软雅黑", Font.BOLD, 15);
        addSealUtil.setFont(font);
        // The int result is printed as returned, without interpretation.
        int result = addSealUtil.addSeal(inputFile, outputFile, keyWord, userName, imgText, serverUrl);
        System.out.println(result);
	}
}
