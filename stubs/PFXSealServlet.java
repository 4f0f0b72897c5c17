/*
 * 替身（stand-in）：印章服务的证书下载接口，只实现AddSealUtil调用的 action=7。
 * 真正的印章服务在这里拿不到，这个文件让 AddSealUtil.addSeal 在本机可以运行。
 *
 * 启动：java stubs/PFXSealServlet.java PORT CERT_DIR
 * 只监听127.0.0.1，地址为 http://127.0.0.1:PORT/APWebPF/PFXSealServlet
 * CERT_DIR 中每个用户一对文件：<loginname>.pfx（PKCS#12证书）和 <loginname>.pwd（证书口令）。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PFXSealServlet {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File certDir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/APWebPF/PFXSealServlet", exchange -> answer(exchange, certDir));
		server.start();
		System.out.println("PFXSealServlet: http://127.0.0.1:" + port + "/APWebPF/PFXSealServlet, CERT_DIR " + certDir.getAbsolutePath());
	}

	private static void answer(HttpExchange exchange, File certDir) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String xml;
		String login = params.get("loginname");
		File pfx = new File(certDir, login + ".pfx");
		File pwd = new File(certDir, login + ".pwd");
		if (!"7".equals(params.get("action"))) {
			xml = error("不支持的操作：" + params.get("action"));
		} else if (login == null || login.isEmpty()) {
			xml = error("缺少登录名");
		} else if (!pfx.isFile() || !pwd.isFile()) {
			xml = error("用户不存在或没有证书：" + login);
		} else {
			String password = new String(Files.readAllBytes(pwd.toPath()), StandardCharsets.UTF_8).trim();
			xml = "<Root error=\"\" CertPwd=\"" + escape(password) + "\"><PFX>"
					+ Base64.getEncoder().encodeToString(Files.readAllBytes(pfx.toPath())) + "</PFX></Root>";
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** 错误信息按AddSealUtil的读法用Base64编码 */
	private static String error(String message) {
		return "<Root error=\"" + Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)) + "\"/>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
