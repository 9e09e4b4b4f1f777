package Newpo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the channel server, on a free port of 127.0.0.1. It answers
 * GET /iptv/androidtv.aspx?version=N with the channel XML of stubs/channels.xml, or with an empty
 * body when N is that file's version, as the real server answers "no change".
 */
public class ChannelServer {
	private final HttpServer server;
	private final String xml;
	private final String version;
	/** The version asked for by the last request, or null before any. */
	public volatile String lastVersion;

	public ChannelServer() throws IOException {
		xml = new String(Files.readAllBytes(Paths.get("stubs/channels.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<version>(\\d+)</version>").matcher(xml);
		version = m.find() ? m.group(1) : "";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iptv/androidtv.aspx", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				lastVersion = query != null && query.startsWith("version=") ? query.substring(8) : null;
				byte[] body = (version.equals(lastVersion) ? "" : xml).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/** The base address that the system property "channel.server" takes. */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
