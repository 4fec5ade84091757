/*
 * start, a no-op while already running, loads token-to-user pairs from stubs/tokens.properties;
 * handle answers /openapi/ paths with code 200 by default, stubs/config.json for config.html, and
 * a token lookup for validate.html or exchange.html, with code 401 for an unknown token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers (stats, config and sign-in) over HTTPS on 127.0.0.1, where
 * stubs/hosts points their hosts. Prints each request it receives and keeps it for the tests.
 */
public class StubServer {
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static final Properties tokens = new Properties();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		try (InputStream in = new FileInputStream("stubs/tokens.properties")) {
			tokens.load(in);
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/openapi/", StubServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		System.out.println("stub server <- " + path + " " + body);
		requests.add(path + " " + body);
		String answer = "{\"code\":200}";
		if (path.endsWith("/config.html")) {
			answer = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
		} else if (path.endsWith("/validate.html") || path.endsWith("/exchange.html")) {
			answer = account(path, body.replaceFirst("^token=", ""));
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Validation answers the token's user; exchange issues a fresh token for the same user.
	 */
	private static String account(String path, String token) {
		String user = tokens.getProperty(token);
		if (user == null) {
			return "{\"code\":401,\"message\":\"Unknown access token\"}";
		}
		if (path.endsWith("/exchange.html")) {
			String fresh = UUID.randomUUID().toString();
			tokens.setProperty(fresh, user);
			return "{\"code\":200,\"token\":" + JSONObject.quote(fresh) + "}";
		}
		String[] uidAndName = user.split(",", 2);
		return "{\"code\":200,\"uid\":" + JSONObject.quote(uidAndName[0]) + ",\"name\":" + JSONObject.quote(uidAndName[1]) + "}";
	}
}
