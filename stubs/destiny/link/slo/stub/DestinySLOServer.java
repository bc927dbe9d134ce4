/*
 * Stand-in for the SLO authentication server, for the tests and the example; not the real server.
 * JDK only. Start: java stubs/destiny/link/slo/stub/DestinySLOServer.java [port] (default 8090).
 * Its API key is the system property common.SloAPIKey, default changeThisStatement.
 */
package destiny.link.slo.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DestinySLOServer {
	
	private static final String SESSION_PARAM = "&SLO_SESSION_KEY=";
	
	private final String apiKey = System.getProperty("common.SloAPIKey", "changeThisStatement");
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // session key -> account
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * 127.0.0.1의 port(0이면 빈 포트)에서 서버를 시작한다.
	 * 
	 * @param port
	 * @return 시작된 서버
	 * @throws IOException
	 */
	public static HttpServer start(int port) throws IOException {
		final DestinySLOServer slo = new DestinySLOServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/authSLO/", exchange -> {
			try {
				slo.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}
	
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("SLO stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}
	
	/**
	 * getToken.do, auth.do, move.do 요청에 응답한다.
	 * 
	 * @param exchange
	 * @throws IOException
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		query = query == null ? "" : query;
		Map<String, String> params = split(query, true);
		
		if (path.equals("/authSLO/getToken.do")) {
			String token = newKey();
			tokens.add(token);
			answer(exchange, "SLO_TOKEN", token);
		} else if (path.equals("/authSLO/auth.do")) {
			String token = params.get("SLO_TOKEN");
			Map<String, String> plain = null;
			if (token != null && tokens.remove(token)) {
				try {
					plain = split(decrypt(decrypt(params.get("key"), token), apiKey), false);
				} catch (Exception ex) {
					// a key that does not decrypt is answered 401 below
				}
			}
			if (plain == null || plain.get("ACCOUNT") == null) {
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			String sessionKey = plain.get("SLO_SESSION_KEY");
			if (sessionKey == null || !sessions.containsKey(sessionKey)) {
				sessionKey = newKey();
				sessions.put(sessionKey, plain.get("ACCOUNT"));
			}
			System.out.println("sign-on: account=" + plain.get("ACCOUNT") + " group=" + plain.get("GROUP_CODE")
					+ " remote=" + plain.get("REMOTE_ADDR") + " session=" + sessionKey);
			answer(exchange, "SLO_SESSION_KEY", sessionKey);
		} else if (path.equals("/authSLO/move.do")) {
			int at = query.lastIndexOf(SESSION_PARAM);
			int target = query.indexOf("TARGET_URL=");
			if (at < 0 || !sessions.containsKey(query.substring(at + SESSION_PARAM.length()))) {
				exchange.sendResponseHeaders(403, -1);
				return;
			}
			exchange.getResponseHeaders().set("Location",
					target >= 0 ? query.substring(target + "TARGET_URL=".length(), at) : params.get("REDIRECT_URL"));
			exchange.sendResponseHeaders(302, -1);
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}
	
	/**
	 * 200 {"params":{name:value}} 으로 응답한다.
	 */
	private static void answer(HttpExchange exchange, String name, String value) throws IOException {
		byte[] body = ("{\"params\":{\"" + name + "\":\"" + value + "\"}}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
	
	/**
	 * a=1&b=2 형식의 문자열을 맵으로 나눈다.
	 */
	private static Map<String, String> split(String text, boolean decode) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				map.put(pair.substring(0, eq), decode ? URLDecoder.decode(value, "UTF-8") : value);
			}
		}
		return map;
	}
	
	/**
	 * CryptoUtil.encrypt의 역: Base64 해독 후 key의 SHA-256 앞 16바이트로 AES 복호화.
	 */
	private static String decrypt(String text, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8");
	}
	
	private String newKey() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
