/*
 * Generates sample PDFs with iText to compare font rendering. main writes one file with
 * simhei.ttf, then printTTf walks the Windows fonts folder and passes each .ttf file to test,
 * which names an output file after the font and calls createFirstPDF. The static outputFilePath is
 * shared and overwritten for each font. addSealByText wraps one Shell seal pass, and writeFile
 * appends messages to a log file.
 */
package com.dratetro.itext;

import com.dratetro.Shell;
import com.dratetro.pdfseal.unit.CommonUtil;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

public class TestCreatePdf {

	
    private static String inputFilePath = "C:/demo.pdf";
    private static String outputFilePath = "C:/demo_sign.pdf";
    private static String sealFilePath = "D:/file/seal/0100000000.dat";

	public static void main(String[] args) throws Exception {
		test(new File("C:/WINDOWS/Fonts/simhei.ttf"));
		printTTf();
	}
	public static void writeFile(String msg){
		// Each message is prefixed with a newline so it starts a fresh line, and it is encoded
		// with the platform default charset.
		CommonUtil.writeBytesToFileAppend(new StringBuilder("\n").append(msg).toString().getBytes(), "D:\\ttf.txt");
	}
	
	public static void test(File ttfFile){
		try {
			new File(outputFilePath);
			
			// A name without ".ttf" gives -1 here, which makes substring throw; the catch below
			// prints that exception.
			int index = ttfFile.getName().indexOf(".ttf");
			String ttfFileName = ttfFile.getName().substring(0, index);
			// Reassigns the static path per font, e.g. simhei.ttf gives
			// C:/testpdf/demo_sign_simhei.pdf, which createFirstPDF writes.
			outputFilePath = "C:/testpdf/demo_sign_" + ttfFileName + ".pdf";
			
        	createFirstPDF(outputFilePath, ttfFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void printTTf(){
		String fileName = "C:\\Windows\\Fonts";
		File file = new File(fileName);
		File[] files = file.listFiles();
		for(int i = 0 ; i < files.length; i ++){
			String childFileName = files[i].getAbsolutePath();
			// The check is case-sensitive, so files ending in .TTF are passed over.
			if(childFileName.endsWith(".ttf")){
				test(files[i]);
			}
		}
	}
	
    /**
     * Seals at the keyword text, prints the outcome and returns it after closing the Shell.
     */
    public static boolean addSealByText(String inputFilePath, String outputFilePath, String sealFilePath, String text) throws Exception{
        Shell shell = new Shell();
        shell.init(inputFilePath, outputFilePath, sealFilePath, true);
        boolean success = shell.addSealOpen(text);
        System.out.println(success ? "签章成功" : "签章失败");
        shell.close();
        return success;
}
    public static void createFirstPDF(String pdfPath, String fontPath) throws Exception {
        Document document = new Document(PageSize.A4);

        // The writer must be attached before open so that the content added afterwards goes to
        // pdfPath.
        PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
        document.open();

        // Meta information
        document.addAuthor("Sample Author");
        document.addCreator("Sample Author");
        document.addHeader("blog", "http://www.blog.example");
        document.addHeader("twitter", "@example_user");
        document.addHeader("weibo", "http://weibo.com/exampleuser");
        document.addHeader("mail", "author@mail.example");

        // Body
        document.add(new Paragraph("Hello iText."));
        document.add(Chunk.NEWLINE);
        document.add(new Paragraph("CN=test 018, OU=示例科技有限公司, O=示例科技有限公司, ST=北京, C=CN"));
        
        // 字体设置
        BaseFont bf = BaseFont.createFont(fontPath, "Identity-H", false);
        Font fontCN = new Font(bf, 12, Font.NORMAL, BaseColor.BLUE);
        fontCN.setStyle("宋体");
        document.add(new Paragraph("CN=test 018, OU=示例科技有限公司, O=示例科技有限公司, ST=北京, C=CN ", fontCN));
        
        String filePath = "C:\\itext.txt";
        byte[] bytes = CommonUtil.readBytesFromFile(filePath);
        
        // The file's bytes are decoded with the platform default charset before being set in the
        // CN font.
        document.add(new Paragraph(new String(bytes), fontCN));
        document.add(Chunk.NEWLINE);

        document.close();
    }
}
