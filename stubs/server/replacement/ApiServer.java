/*
 * Stands in for the app's web server (api.php, api_save.php and the uploads folder, see Api) and, as the JVM's HTTP
 * proxy (http.proxyHost=127.0.0.1, http.proxyPort=port()), for the outside hosts the code names: the media host's
 * recordings folder, the forum, song-meanings, payment and translation pages, and the video host (upload, watch page,
 * thumbnails). JDK HttpServer on 127.0.0.1, state in memory; uploads go to a temporary folder removed by stop().
 */
package replacement;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {
	final HttpServer server;
	final ExecutorService pool;
	final File data, uploads;
	final Api api;

	ApiServer(File data, int port) throws Exception {
		this.data = new File(data, "uploads");
		uploads = Files.createTempDirectory("uploads").toFile();
		api = new Api(data, uploads);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ApiServer");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts on a free port with the data in stubs/server/data (or the folder named by -Dreplacement.data). */
	public static ApiServer start() throws Exception {
		return new ApiServer(new File(System.getProperty("replacement.data", "stubs/server/data")), 0);
	}

	/** http://127.0.0.1:PORT; the app wants base()+"/api.php", base()+"/api_save.php" and base()+"/uploads/". */
	public String base() {
		return "http://127.0.0.1:" + port();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The last mail the server sent to this address (newPassword), or null. */
	public String mail(String email) {
		synchronized (api) {
			return api.outbox.get(email.toLowerCase());
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		for (File f : uploads.listFiles())
			f.delete();
		uploads.delete();
	}

	void handle(HttpExchange x) throws IOException {
		try {
			URI u = x.getRequestURI();
			String host = u.getHost() == null ? "127.0.0.1" : u.getHost(), path = u.getPath();
			Map<String, String> q = form(u.getRawQuery());
			switch (host) {
			case "127.0.0.1":
			case "localhost":
			case "api.example":
				if (path.endsWith("/api.php") || path.endsWith("/api_save.php"))
					action(x, q);
				else if (path.startsWith("/uploads/"))
					file(x, path.substring(9));
				else
					send(x, 404, "text/plain", "not found");
				break;
			case "media-host.example":
				if (path.startsWith("/admin/uploads/"))
					file(x, path.substring(15));
				else
					send(x, 404, "text/plain", "not found");
				break;
			case "app-forum.example":
				page(x, "Forum", "Talk about songs and languages with other learners.");
				break;
			case "www.songmeanings.net":
				page(x, "Song meanings", "What the words of a song mean, told by its listeners.");
				break;
			case "payments.example":
				page(x, "Payment", "No payment is taken on this page.");
				break;
			// The page only echoes the source and target language codes and the text from the
			// query; nothing is translated, unlike Google Translate, which answers with the
			// translated text.
			case "translate.google.co.uk":
				page(x, "Translate", "From " + esc(q.get("sl")) + " to " + esc(q.get("tl")) + ": " + esc(q.get("q")));
				break;
			// Every request to this host gets the same thumb.jpg whatever the path, where the real
			// thumbnail host serves a different image for each video id in the path.
			case "img.youtube.com":
				file(x, "thumb.jpg");
				break;
			case "uploads.gdata.youtube.com":
				if (x.getRequestMethod().equals("POST") && path.equals("/feeds/api/users/default/uploads")) {
					String id = api.storeVideo(x.getRequestBody().readAllBytes(), x.getRequestHeaders().getFirst("Content-Type"));
					send(x, 201, "application/json; charset=utf-8", Api.obj("id", id).toString());
				} else
					send(x, 404, "text/plain", "not found");
				break;
			case "www.youtube.com":
				// A watch URL with a known v answers with the stored video file itself, not with
				// the HTML player page that YouTube's /watch gives.
				String name = q.get("v") == null ? null : api.videoFile(q.get("v"));
				if (path.equals("/watch") && name != null)
					file(x, name);
				else
					send(x, 404, "text/plain", "no such video");
				break;
			// Hosts not listed get a 502 here and are never fetched, where a real HTTP proxy would
			// forward the request to that host.
			default:
				send(x, 502, "text/plain", "unknown host " + host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e));
		} finally {
			x.close();
		}
	}

	/** api.php / api_save.php: params from the query string and the form or multipart body. */
	void action(HttpExchange x, Map<String, String> p) throws Exception {
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type"), fileName = null;
		byte[] file = null;
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/form-data") && m.find()) {
			byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			for (int at = indexOf(body, delimiter, 0), start, end, head; at >= 0; at = end) {
				start = at + delimiter.length;
				end = indexOf(body, delimiter, start);
				head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (end < 0 || head < 0 || head > end)
					break;
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] value = Arrays.copyOfRange(body, head + 4, end - 2);
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (!name.find())
					continue;
				if (fn.find()) {
					fileName = fn.group(1);
					file = value;
				} else
					p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		} else
			p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
		Object r = p.get("action") == null ? null : api.call(p.get("action"), p, fileName, file);
		if (r == null)
			send(x, 404, "application/json; charset=utf-8", "[]");
		else
			send(x, 200, "application/json; charset=utf-8", r.toString());
	}

	/** A media file: recordings and videos sent by the app first, then the data's uploads; with Range. */
	void file(HttpExchange x, String name) throws IOException {
		File f = new File(uploads, name);
		if (!f.isFile())
			f = new File(data, name);
		if (name.contains("/") || name.contains("\\") || !f.isFile()) {
			send(x, 404, "text/plain", "not found");
			return;
		}
		long length = f.length(), from = 0, to = length - 1;
		int code = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (m.matches() && !(m.group(1) + m.group(2)).equals("")) {
			if (m.group(1).equals(""))
				from = Math.max(0, length - Long.parseLong(m.group(2)));
			else {
				from = Long.parseLong(m.group(1));
				to = m.group(2).equals("") ? to : Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(x, 416, "text/plain", "");
				return;
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		String n = name.toLowerCase();
		x.getResponseHeaders().set("Content-Type", n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".xml") ? "text/xml; charset=utf-8"
				: n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".mp4") ? "video/mp4"
				: n.endsWith(".avi") ? "video/x-msvideo" : n.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream");
		long count = to - from + 1;
		if (x.getRequestMethod().equals("HEAD") || count <= 0) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(Math.max(count, 0)));
			x.sendResponseHeaders(code, -1);
			return;
		}
		x.sendResponseHeaders(code, count);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = x.getResponseBody()) {
			in.seek(from);
			byte[] b = new byte[8192];
			for (int k; count > 0 && (k = in.read(b, 0, (int) Math.min(b.length, count))) > 0; count -= k)
				out.write(b, 0, k);
		}
	}

	void page(HttpExchange x, String title, String text) throws IOException {
		send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>");
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream out = x.getResponseBody()) {
				out.write(b);
			}
	}

	static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null)
			for (String pair : s.split("&"))
				if (!pair.equals("")) {
					int i = pair.indexOf('=');
					p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
		return p;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
