/*
 * Sets up sample arguments for a server-side seal: endpoint, user, caption, position, page and
 * files.
 */
package com.dratetro.huizhong;

public class AddSealTest {

	public static void main(String[] args) {
		String serverUrl = "http://127.0.0.1:8080/APWebPF/PFXSealServlet";
		String userName = "demo";
		String imgText="王小明 已批准";
		int x=100;
		int y=100;
		int pageNumber = 1;
		String inputFile = "C:\\4.pdf";
		String outputFile = "C:\\4_sign.pdf";
	}

}
