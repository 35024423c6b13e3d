// Replacement for the upload server, which can't be had here: upload.php and photo.php of ../shared/NOTES.md,
// with the photos kept in memory.
package ru.garnotor.sharmix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.simple.JSONObject;

public class UploadServer {

	static class Photo {
		int id;
		String hash, text, lat, lng;
		boolean trusted;
		byte[] img;
		List<String> answers = new ArrayList<String>();
	}

	final List<Photo> photos = new ArrayList<Photo>();
	int downloads;
	private final Random random = new Random();
	private final HttpServer http;

	public UploadServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/upload.php", this::upload);
		http.createContext("/photo.php", this::photo);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private synchronized void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		Map<String, String> f = new HashMap<String, String>();
		for (String part : body.split("--" + type.replaceAll(".*boundary=([^;]+).*", "$1"))) {
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			int i = part.indexOf("\r\n\r\n");
			if (i > 0 && m.find())
				f.put(m.group(1), part.substring(i + 4, part.length() - 2));
		}
		JSONObject j = new JSONObject();
		if (f.containsKey("ans")) {
			Photo p = find(f.get("ans"), f.get("hash"));
			if (p != null)
				p.answers.add(f.get("img"));
			j.put("success", p != null);
			j.put("hand", "answer to " + f.get("ans"));
		} else if (!f.containsKey("img")) {
			j.put("error", error("No photo", "The request holds no photo."));
		} else {
			Photo p = new Photo();
			p.id = photos.size() + 1;
			p.hash = Long.toHexString(random.nextLong());
			p.text = new String(f.get("text").getBytes(ISO_8859_1), UTF_8);
			p.lat = f.get("lat");
			p.lng = f.get("lng");
			p.trusted = f.containsKey("trusted");
			p.img = f.get("img").getBytes(ISO_8859_1);
			photos.add(p);
			if (photos.size() == 1) {
				j.put("error", error("No photos yet", "Nobody else has sent a photo yet."));
			} else {
				Photo o = photos.get(random.nextInt(photos.size() - 1));
				j.put("id", String.valueOf(o.id));
				j.put("hash", o.hash);
				j.put("lat", o.lat);
				j.put("lng", o.lng);
				j.put("text", o.text);
				j.put("trusted", o.trusted ? "1" : "0");
				j.put("hand", "exchange " + p.id + " for " + o.id);
			}
		}
		send(ex, 200, j.toJSONString().getBytes(UTF_8));
	}

	private JSONObject error(String title, String message) {
		JSONObject e = new JSONObject();
		e.put("title", title);
		e.put("message", message);
		return e;
	}

	private synchronized void photo(HttpExchange ex) throws IOException {
		Photo p = null;
		downloads++;
		for (Photo o : photos)
			if (("id=" + o.id + "&hash=" + o.hash).equals(ex.getRequestURI().getQuery()))
				p = o;
		send(ex, p == null ? 404 : 200, p == null ? new byte[0] : p.img);
	}

	private Photo find(String id, String hash) {
		for (Photo p : photos)
			if (String.valueOf(p.id).equals(id) && p.hash.equals(hash))
				return p;
		return null;
	}

	private void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}
}
