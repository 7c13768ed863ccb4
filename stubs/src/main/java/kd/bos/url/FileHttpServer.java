/**
 * Stand-in for the Kingdee Cosmic platform's web server, file part: a loopback HTTP server, started on first use, that
 * serves GET "/ierp/fs/&lt;path&gt;" from the file services and GET "/ierp/tempfile/download.do?...&amp;id=..." from
 * the temporary file cache. Host and port: system properties {@code cvp.files.host} (default localhost) and
 * {@code cvp.files.port} (default 0, a free port). Its threads are daemon threads.
 */
package kd.bos.url;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

final class FileHttpServer {
	private static String baseUrl;

	private FileHttpServer() {
	}

	static synchronized String baseUrl() {
		if (baseUrl == null) {
			String host = System.getProperty("cvp.files.host", "localhost");
			int port = Integer.getInteger("cvp.files.port", 0);
			HttpServer[] server = new HttpServer[1];
			Thread starter = new Thread(() -> {
				try {
					server[0] = HttpServer.create(new InetSocketAddress(host, port), 0);
					server[0].createContext("/ierp/", FileHttpServer::handle);
					server[0].setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "cvp-file-http");
						t.setDaemon(true);
						return t;
					}));
					server[0].start();
				} catch (IOException e) {
					throw new IllegalStateException("cannot start the file HTTP server on " + host + ":" + port, e);
				}
			});
			starter.setDaemon(true); // the server's dispatcher thread inherits it
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (server[0] == null) {
				throw new IllegalStateException("cannot start the file HTTP server on " + host + ":" + port);
			}
			baseUrl = "http://" + host + ":" + server[0].getAddress().getPort();
		}
		return baseUrl;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().toString();
		try (ex) {
			if (!"GET".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			InputStream in;
			try {
				in = uri.contains("/tempfile/download.do") ? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(uri)
						: FileServiceFactory.getImageFileService().getInputStream(baseUrl + uri);
			} catch (RuntimeException e) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			try (InputStream body = in; OutputStream out = ex.getResponseBody()) {
				String type = URLConnection.guessContentTypeFromName(uri.split("\\?")[0]);
				ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				ex.sendResponseHeaders(200, 0);
				body.transferTo(out);
			}
		}
	}
}
