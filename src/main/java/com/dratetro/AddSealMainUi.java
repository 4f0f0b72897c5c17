/*
 * Builds a fixed-size Swing window for stamping an image onto a PDF. The user types X and Y
 * coordinates and a page number, and picks a PDF and a seal image through file choosers. The two
 * chooser listeners fill the shared pdfFile and imgFile fields. They reset a field to null when
 * the extension is wrong, and the start listener reads both fields. The start listener runs
 * check() first. Only if it passes does it parse the numbers and call Shell.addImage, writing the
 * result beside the input with "_sign" before ".pdf". Every outcome is reported through showMsg as
 * a modal dialog over the frame.
 */
package com.dratetro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class AddSealMainUi extends JFrame {

	/**
	 * Pixel sizes shared by every label, field and button; with absolute positioning these,
	 * together with the literal offsets, fix the whole layout.
	 */
	private static int LABLE_WIDTH = 60; // 标签宽度
	private static int LABLE_HEIGHT = 15; // 标签高度
	private static int FIELD_WIDTH = 200; // 输入框宽度
	private static int FIELD_HEIGHT = 21; // 输入框高度
	private static int BTN_WIDTH = 70; // 按钮宽度
	private static int BTN_HEIGHT = 21; // 按钮高度
	/**
	 * The visible window, also used as the parent of every message dialog in showMsg.
	 */
	private JFrame frame; // 窗口

	private JTextField xPoisitonField; // 印章X坐标输入框
	private JTextField yPoisitonField; // 印章Y坐标输入框
	private JTextField sealImgFileField; // 印章图片输入框
	private JTextField pageNumFeild; // 印章所在页输入框
	private JTextField pdfFileFiled; // pdf文件输入框
	private JButton startButton; // 签章按钮

	/**
	 * Null until a .bmp or .gif file is chosen; check() refuses to sign while it is null.
	 */
	private File imgFile = null;
	private File pdfFile = null; // pdf文件对象

	/**
	 * 初始化界面，创建并显示主窗口
	 */
	private void initFlow() {
		// 设置UI观感样式
		try {
			// If the system look and feel cannot be set, the error is only printed and the default
			// look is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 添加窗口
		frame = new JFrame("PDF签章");
		frame.setBounds(50, 50, 430, 270);
		frame.setResizable(false);
		// Closing the window ends the whole JVM.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Called after setBounds, so the 430x270 size is kept but the window is centered on screen
		// instead of placed at 50,50.
		frame.setLocationRelativeTo(null);
		// A null layout is needed for the panel's setBounds to take effect.
		frame.getContentPane().setLayout(null);

		// 创建盛放各个控件的窗格,控件使用绝对定位
		JPanel panel = new JPanel();
		panel.setBounds(10, 12, 400, 220);
		frame.getContentPane().add(panel);
		panel.setLayout(null);
		panel.setBorder(new TitledBorder("印章信息"));

		JLabel xLabel = new JLabel("X坐标");
		xLabel.setBounds(10, 26, LABLE_WIDTH, LABLE_HEIGHT);
		panel.add(xLabel);
		xLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		xPoisitonField = new JTextField();
		xPoisitonField.setName("xPosition");
		xPoisitonField.setToolTipText("X坐标");
		// Rows are 30 px apart (fields at y 23, 53, 83, 113, 143); each label sits 3 px lower so
		// its text lines up with the field.
		xPoisitonField.setBounds(100, 23, FIELD_WIDTH, FIELD_HEIGHT);
		panel.add(xPoisitonField);
		xPoisitonField.setColumns(10);

		JLabel yLabel = new JLabel("Y坐标");
		yLabel.setBounds(10, 56, LABLE_WIDTH, LABLE_HEIGHT);
		panel.add(yLabel);
		yLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		yPoisitonField = new JTextField();
		yPoisitonField.setName("yPosition");
		yPoisitonField.setToolTipText("Y坐标");
		yPoisitonField.setBounds(100, 53, FIELD_WIDTH, FIELD_HEIGHT);
		panel.add(yPoisitonField);

		JLabel pageNumLabel = new JLabel("印章所在页");
		pageNumLabel.setBounds(10, 86, LABLE_WIDTH, LABLE_HEIGHT);
		panel.add(pageNumLabel);
		pageNumLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		pageNumFeild = new JTextField();
		pageNumFeild.setName("pageNum");
		pageNumFeild.setToolTipText("印章所在页");
		pageNumFeild.setBounds(100, 83, FIELD_WIDTH, FIELD_HEIGHT);
		panel.add(pageNumFeild);

		JLabel pdfFileLabel = new JLabel("PDF文件");
		pdfFileLabel.setBounds(10, 116, LABLE_WIDTH, LABLE_HEIGHT);
		panel.add(pdfFileLabel);
		pdfFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		pdfFileFiled = new JTextField();
		// Not editable, so this text comes only from the chooser.
		pdfFileFiled.setEditable(false);
		pdfFileFiled.setName("pdfFile");
		pdfFileFiled.setToolTipText("PDF文件");
		pdfFileFiled.setBounds(100, 113, FIELD_WIDTH, FIELD_HEIGHT);
		panel.add(pdfFileFiled);

		JButton choosePdfBtn = new JButton();
		choosePdfBtn.setText("选择");
		// Choose buttons share the column at x 310, right of the 200 px fields that start at x
		// 100.
		choosePdfBtn.setBounds(310, 113, BTN_WIDTH, BTN_HEIGHT);
		panel.add(choosePdfBtn);
		choosePdfBtn.addActionListener(new choosePdfBtnAction());

		JLabel sealImgLabel = new JLabel("印章图片");
		sealImgLabel.setBounds(10, 146, LABLE_WIDTH, LABLE_HEIGHT);
		panel.add(sealImgLabel);
		sealImgLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		sealImgFileField = new JTextField();
		sealImgFileField.setEditable(false);
		sealImgFileField.setName("sealImgFile");
		sealImgFileField.setToolTipText("印章图片");
		sealImgFileField.setBounds(100, 143, FIELD_WIDTH, FIELD_HEIGHT);
		sealImgFileField.setVisible(true);
		panel.add(sealImgFileField);

		JButton chooseImgBtn = new JButton();
		chooseImgBtn.setText("选择");
		chooseImgBtn.setBounds(310, 143, BTN_WIDTH, BTN_HEIGHT);
		panel.add(chooseImgBtn);
		chooseImgBtn.addActionListener(new chooseImgBtnAction());
		
		startButton = new JButton();
		startButton.setText("签章");
		// Placed at y 180, below the last row at 143.
		startButton.setBounds(10, 180, BTN_WIDTH, BTN_HEIGHT);
		panel.add(startButton);
		startButton.addActionListener(new startButtonAction());

		// Shown only after every control is added, so the first paint already includes them.
		frame.setVisible(true);
	}

	// 签章按钮绑定动作
	class startButtonAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// On failure check() has already shown its own message, so nothing else is done.
			if (check()) {
				// These conversions cannot throw here because check() has already parsed each text
				// with isDigit; signed values such as "-5" pass that test.
				int xPosition = Integer.valueOf(xPoisitonField.getText());
				int yPosition = Integer.valueOf(yPoisitonField.getText());
				int pageNum = Integer.valueOf(pageNumFeild.getText());
				
				String inputFile = pdfFile.getAbsolutePath();
				// The pattern is anchored at the end and case sensitive, e.g. "D:\docs\a.pdf"
				// becomes "D:\docs\a_sign.pdf"; the PDF chooser only accepts paths ending in
				// ".pdf", so the replacement always matches.
				String outputFile = inputFile.replaceAll("\\.pdf$", "_sign.pdf");
				String imageFile = imgFile.getAbsolutePath();
			
				Shell shell = new Shell();
				boolean success = shell.addImage(inputFile, outputFile, imageFile, xPosition, yPosition, 0, 0, pageNum);
				shell.close();
				// The boolean from addImage alone decides which message is shown.
				if (success) {
					showMsg("签章成功，签章后文件：" + outputFile);
				} else {
					showMsg("签章失败");
				}
			}
		}
	}

	/**
	 * 显示提示框
	 */
	public void showMsg(String msg) {
		// Modal: blocks the event thread until the user dismisses it.
		JOptionPane.showMessageDialog(frame, msg);
	}

	/**
	 * 检查签章信息是否符合要求
	 */
	public boolean check() {
		// Checks run in order and only the first failure is reported; e.g. with X empty and no PDF
		// chosen, only the X message appears.
		boolean pass = true;
		// 获取文本框值
		String xPosition = xPoisitonField.getText();
		String yPosition = yPoisitonField.getText();
		String pageNum = pageNumFeild.getText();
		// 输入检查
		if (!isNotNull(xPosition)) {
			showMsg("请输入X坐标");
			pass = false;
		} else if (!isNotNull(yPosition)) {
			showMsg("请输入Y坐标");
			pass = false;
		} else if (!isNotNull(pageNum)) {
			showMsg("请输入印章所在页");
			pass = false;
		} else if (pdfFile == null) {
			showMsg("请选择PDF文件");
			pass = false;
		} else if (imgFile == null) {
			showMsg("请输入图片文件");
			pass = false;
		} else if (!isDigit(xPosition) || !isDigit(yPosition) || !isDigit(pageNum)) {
			showMsg("X坐标、Y坐标、页码必须为数字");
			pass = false;
		}
		return pass;
	}

	class chooseImgBtnAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The chooser opens in the working directory each time.
			String path = System.getProperty("user.dir");
			JFileChooser jChooser = new JFileChooser(path);
			// 打开文件选择框（线程将被阻塞, 直到选择框被关闭）
			int result = jChooser.showOpenDialog(jChooser);
			// Cancelling or closing the dialog leaves any earlier selection untouched.
			if (result == JFileChooser.APPROVE_OPTION) {
				imgFile = jChooser.getSelectedFile();
				// The extension test is case sensitive, so "seal.BMP" is rejected.
				if (!(imgFile.getAbsolutePath().endsWith(".bmp") || imgFile.getAbsolutePath().endsWith(".gif"))) {
					showMsg("印章图片必须为gif图片或者bmp图片");
					imgFile = null;
					return;
				}
				// 将选择的文件显示在文本框中
				String imgFilePath = imgFile.getAbsolutePath();
				sealImgFileField.setText(imgFilePath);
				// 刷新页面
				frame.getContentPane().repaint();
			}
		}
	}

	class choosePdfBtnAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			String path = System.getProperty("user.dir");
			JFileChooser jChooser = new JFileChooser(path);
			// 打开文件选择框（线程将被阻塞, 直到选择框被关闭）
			int result = jChooser.showOpenDialog(jChooser);
			if (result == JFileChooser.APPROVE_OPTION) {
				pdfFile = jChooser.getSelectedFile();
				// Same rule as the image chooser: only a lowercase ".pdf" ending is accepted.
				if (!pdfFile.getAbsolutePath().endsWith(".pdf")) {
					showMsg("必须选择PDF文件");
					pdfFile = null;
					return;
				}
				// 将选择的文件显示在文本框中
				String pdfFilePath = pdfFile.getAbsolutePath();
				pdfFileFiled.setText(pdfFilePath);
				// 刷新页面
				frame.getContentPane().repaint();
			}
		}
	}
	
	public static void main(String[] args) {
		// Entry point: builds and shows the window through initFlow.
		new AddSealMainUi().initFlow();
	}
	
	public static boolean isNotNull(String input) {
		// Whitespace-only input counts as empty, e.g. "  " gives false.
		if (input == null || input.trim().length() <= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * 字符串是否为数字
	 */
	public static boolean isDigit(String digit) {
		boolean isDigit = true;
		try {
			// Integer.valueOf accepts an optional sign; "", "1.5", "12a", null and values outside
			// int range throw NumberFormatException and give false.
			Integer.valueOf(digit);
		} catch (NumberFormatException e) {
			isDigit = false;
		}
		return isDigit;
	}
}
