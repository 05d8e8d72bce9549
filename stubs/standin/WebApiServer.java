// Stand-in for the web APIs the app calls at fixed outside hosts: YouTube Data API v3 (search,
// videos), MapQuest and Google reverse geocoding, YouTube thumbnails and Google static maps.
// Answers from youtube_catalogue.txt and places.txt (shipped next to this class).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiServer implements HttpHandler {

	final HttpServer http;
	final ExecutorService pool = Executors.newCachedThreadPool();
	final List<String[]> videos = table("youtube_catalogue.txt", 6), places = table("places.txt", 6);

	WebApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	public static WebApiServer start(int port) {
		try {
			return new WebApiServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	/** The lines of a shipped data file, split at "|"; "#" lines and short lines are skipped. */
	static List<String[]> table(String name, int fields) {
		List<String[]> rows = new ArrayList<String[]>();
		try (InputStream in = WebApiServer.class.getResourceAsStream(name)) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String l; (l = r.readLine()) != null;) {
				String[] f = l.trim().split("\\|");
				if (!l.startsWith("#") && f.length >= fields)
					rows.add(f);
			}
		} catch (Exception e) {
			throw new IllegalStateException("standin/" + name + " not on the class path", e);
		}
		return rows;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = x.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		String base = "http://" + x.getRequestHeaders().getFirst("Host");
		try {
			// Any "key" parameter is ignored and never checked here, unlike the real YouTube Data
			// API and Google Geocoding API, which reject requests without a valid key.
			if (path.equals("/youtube/v3/search"))
				send(x, "application/json", json(search(q)));
			else if (path.equals("/youtube/v3/videos"))
				send(x, "application/json", json(videos(q, base)));
			else if (path.equals("/geocoding/v1/reverse")) {
				String s = json(mapQuest(q.get("location")));
				String cb = q.get("callback");
				send(x, "application/javascript", cb == null ? s : cb + "(" + s + ");");
			} else if (path.equals("/maps/api/geocode/json"))
				send(x, "application/json", json(google(q.get("latlng"))));
			else if (path.matches("/vi/[^/]+/[^/]+\\.jpg")) {
				String n = path.substring(path.lastIndexOf('/') + 1);
				// Every thumbnail name other than default.jpg and mqdefault.jpg gets 480 by 360
				// here. YouTube serves sddefault.jpg at 640 by 480 and maxresdefault.jpg at 1280
				// by 720. The picture is one flat colour taken from the id's hash, not a frame of
				// the video.
				int w = n.equals("default.jpg") ? 120 : n.equals("mqdefault.jpg") ? 320 : 480;
				image(x, "jpeg", w, w * (w == 320 ? 9 : 12) / 16, path.split("/")[2].hashCode());
			} else if (path.equals("/maps/api/staticmap")) {
				String[] size = q.containsKey("size") ? q.get("size").split("x") : new String[] { "600", "400" };
				// Only size is read; center, zoom, markers and scale are ignored, so scale=2 does
				// not double the pixels as Google's static maps do.
				image(x, "png", Math.min(640, Integer.parseInt(size[0])), Math.min(640, Integer.parseInt(size[1])), 0xd8e8c8);
			} else
				send(x, 404, "text/plain", "not found");
		} catch (Exception e) {
			send(x, 400, "text/plain", String.valueOf(e));
		}
	}

	JSONObject search(Map<String, String> q) throws JSONException {
		String[] words = q.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		// maxResults is not range-checked, unlike the YouTube API, which accepts only 0 to 50 and
		// rejects other values.
		int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
		List<int[]> hits = new ArrayList<int[]>();
		for (int v = 0; v < videos.size(); v++) {
			String text = (videos.get(v)[1] + " " + videos.get(v)[2] + " " + videos.get(v)[3]).toLowerCase(Locale.ROOT);
			int score = 0;
			for (String w : words)
				if (w.length() > 0 && text.contains(w))
					score++;
			if (score > 0 || String.join("", words).isEmpty())
				hits.add(new int[] { score, v });
		}
		hits.sort((a, b) -> b[0] != a[0] ? b[0] - a[0] : a[1] - b[1]);
		JSONArray items = new JSONArray();
		// The "part" parameter is ignored, and items carry only kind and id, without the snippet
		// YouTube search returns for part=snippet.
		for (int i = 0; i < hits.size() && i < max; i++)
			items.put(new JSONObject().put("kind", "youtube#searchResult").put("id",
					new JSONObject().put("kind", "youtube#video").put("videoId", videos.get(hits.get(i)[1])[0])));
		return new JSONObject().put("kind", "youtube#searchListResponse").put("items", items);
	}

	JSONObject videos(Map<String, String> q, String base) throws JSONException {
		JSONArray items = new JSONArray();
		// The "part" parameter is ignored, so snippet, statistics and contentDetails always come
		// back, while YouTube returns only the parts requested.
		for (String id : q.getOrDefault("id", "").split(","))
			for (String[] v : videos)
				if (v[0].equals(id)) {
					JSONObject thumbs = new JSONObject();
					String[][] sizes = { { "default", "default", "120", "90" }, { "medium", "mqdefault", "320", "180" }, { "high", "hqdefault", "480", "360" } };
					for (String[] s : sizes)
						thumbs.put(s[0], new JSONObject().put("url", base + "/vi/" + id + "/" + s[1] + ".jpg")
								.put("width", Integer.parseInt(s[2])).put("height", Integer.parseInt(s[3])));
					items.put(new JSONObject().put("id", id)
							.put("snippet", new JSONObject().put("title", v[1]).put("channelTitle", v[2]).put("description", v[3]).put("thumbnails", thumbs))
							.put("statistics", new JSONObject().put("viewCount", v[4]))
							.put("contentDetails", new JSONObject().put("duration", v[5])));
				}
		return new JSONObject().put("items", items);
	}

	/** The place of the table nearest to "lat,lng", or null for a malformed position. */
	String[] nearest(String latLng, double[] pos) {
		try {
			String[] p = latLng.split(",");
			pos[0] = Double.parseDouble(p[0].trim());
			pos[1] = Double.parseDouble(p[1].trim());
		} catch (Exception e) {
			return null;
		}
		String[] best = null;
		double bestD = Double.MAX_VALUE;
		for (String[] pl : places) {
			double dLat = Double.parseDouble(pl[4]) - pos[0];
			double dLng = (Double.parseDouble(pl[5]) - pos[1]) * Math.cos(Math.toRadians(pos[0]));
			if (dLat * dLat + dLng * dLng < bestD) {
				bestD = dLat * dLat + dLng * dLng;
				best = pl;
			}
		}
		return best;
	}

	static JSONObject latLng(double lat, double lng) throws JSONException {
		return new JSONObject().put("lat", lat).put("lng", lng);
	}

	JSONObject mapQuest(String location) throws JSONException {
		double[] pos = new double[2];
		String[] pl = nearest(location, pos);
		if (pl == null)
			return new JSONObject().put("info", new JSONObject().put("statuscode", 400)
					.put("messages", new JSONArray().put("Illegal argument from request: Insufficient info for location"))).put("results", new JSONArray());
		JSONObject loc = new JSONObject().put("street", pl[0]).put("adminArea5", pl[1]).put("adminArea5Type", "City")
				.put("adminArea1", pl[3]).put("adminArea1Type", "Country").put("latLng", latLng(Double.parseDouble(pl[4]), Double.parseDouble(pl[5])));
		return new JSONObject().put("info", new JSONObject().put("statuscode", 0).put("messages", new JSONArray()))
				.put("results", new JSONArray().put(new JSONObject().put("providedLocation", new JSONObject().put("latLng", latLng(pos[0], pos[1])))
						.put("locations", new JSONArray().put(loc))));
	}

	JSONObject google(String location) throws JSONException {
		String[] pl = nearest(location, new double[2]);
		if (pl == null)
			return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
		JSONArray parts = new JSONArray()
				.put(new JSONObject().put("long_name", pl[0]).put("short_name", pl[0]).put("types", new JSONArray().put("route")))
				.put(new JSONObject().put("long_name", pl[1]).put("short_name", pl[1]).put("types", new JSONArray().put("locality").put("political")))
				.put(new JSONObject().put("long_name", pl[2]).put("short_name", pl[3]).put("types", new JSONArray().put("country").put("political")));
		JSONObject result = new JSONObject().put("address_components", parts).put("formatted_address", pl[0] + ", " + pl[1] + ", " + pl[2])
				.put("geometry", new JSONObject().put("location", latLng(Double.parseDouble(pl[4]), Double.parseDouble(pl[5]))).put("location_type", "APPROXIMATE"))
				.put("types", new JSONArray().put("route"));
		return new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK");
	}

	/** Compact JSON with every non-ASCII character escaped (one caller reads bytes as chars). */
	static String json(JSONObject o) {
		StringBuilder b = new StringBuilder();
		for (char c : o.toString().toCharArray())
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	static void image(HttpExchange x, String format, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, rgb & 0xffffff);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		send(x, 200, "image/" + format, out.toByteArray());
	}

	static void send(HttpExchange x, String type, String body) throws IOException {
		send(x, 200, type, body);
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}
}
