/*
 * Runs AddSealUtil.addSeal end to end against a local HTTP certificate service, launched as a
 * separate JVM from stubs/PFXSealServlet.java. Class setup writes demo.pfx and demo.pwd into a
 * temporary certs folder, picks a free port, starts the process and waits until it accepts
 * connections; teardown destroys it. Both tests share that one process and folder. They check the
 * return codes: 0 with a document that Shell accepts, 2 for an unknown user or a URL without a
 * scheme, 1 when no font was set.
 */
package com.dratetro.pdfseal.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratetro.Fixtures;
import com.dratetro.Shell;

import java.awt.Font;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AddSealUtil.addSeal 通过 stubs/PFXSealServlet.java（印章服务的替身）下载证书并签章
 */
public class PFXSealServletTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Process server;
	private static String serverUrl;

	@BeforeClass
	public static void startStandIn() throws Exception {
		File certDir = folder.newFolder("certs");
		Files.copy(Fixtures.p12().toPath(), new File(certDir, "demo.pfx").toPath());
		// The service trims the password file, so the trailing newline does not reach the
		// certificate password.
		Files.write(new File(certDir, "demo.pwd").toPath(), (Fixtures.PASSWORD + "\n").getBytes());
		int port;
		// Port 0 lets the operating system choose a free port; the socket is closed at once so the
		// child process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Running a .java file directly uses the JDK single-file source launcher, and the relative
		// path means the tests must run from the project root; inheritIO sends the server's output
		// to the test log.
		server = new ProcessBuilder(java, "stubs/PFXSealServlet.java", String.valueOf(port), certDir.getPath()).inheritIO().start();
		serverUrl = "http://127.0.0.1:" + port + "/APWebPF/PFXSealServlet";
		// Polls up to 300 times with 100 ms pauses, roughly 30 seconds, and returns at the first
		// successful connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in did not start: " + serverUrl);
	}

	@AfterClass
	public static void stopStandIn() {
		server.destroy();
	}

	private static AddSealUtil withFont() {
		AddSealUtil util = new AddSealUtil();
		// Every call that is expected to succeed sets a font; without one, addSeal returns 1, as
		// the last test shows.
		util.setFont(new Font("Serif", Font.BOLD, 20));
		return util;
	}

	@Test
	public void sealsAfterKeyWordWithDownloadedCertificate() throws Exception {
		String in = Fixtures.pdf(folder.getRoot(), 2).getPath();
		String out = new File(folder.getRoot(), "out.pdf").getPath();
		assertEquals(0, withFont().addSeal(in, out, Fixtures.KEY_WORD, "demo", "王小明\n审批通过", serverUrl));
		assertTrue(new Shell().checkDocumentValid(out));
	}

	@Test
	public void unknownUserBadUrlAndMissingFont() throws Exception {
		String in = Fixtures.pdf(folder.getRoot(), 2).getPath();
		String out = new File(folder.getRoot(), "out2.pdf").getPath();
		// "nobody" has no .pfx or .pwd file in the certs folder, so the service answers with an
		// error and addSeal reports 2.
		assertEquals(2, withFont().addSeal(in, out, Fixtures.KEY_WORD, "nobody", "王小明", serverUrl));
		assertEquals(2, withFont().addSeal(in, out, Fixtures.KEY_WORD, "demo", "王小明", serverUrl.substring("http://".length())));
		assertEquals(1, new AddSealUtil().addSeal(in, out, Fixtures.KEY_WORD, "demo", "王小明", serverUrl));
	}
}
