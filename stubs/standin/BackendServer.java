// Stand-in for the app's backend (issue 5, part 1): a small in-memory HTTP server on 127.0.0.1
// with real state. It serves every server_* path the app names, plus get_posts, create_post,
// get_messages and get_quiz_info for the room timeline and the chat. Success: 200 with
// {"response": ...}. Errors: plain text with 401 (unknown id_facebook/token_facebook), 404 (no
// such id), 412 (wrong room password) or 420 (not allowed / bad params).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

	static final double NEAR_KM = 5;
	static final int PAGE = 20;
	static final java.nio.charset.Charset ISO = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;

	static class User {
		int id;
		String fb, token, name, image, device, locality = "";
		double lat, lon;
		long timeLogged;
	}

	static class Room {
		String id, name, description, image, password, locality;
		double lat, lon;
		long date, active, timeLogged;
		int interactions;
		User owner;
		Set<User> followers = new LinkedHashSet<User>(), notify = new HashSet<User>(), invited = new HashSet<User>();
	}

	static class Post {
		String id, text, image, audio, locality;
		double lat, lon;
		long date;
		User user, to;
		Room room;
		Set<User> likes = new HashSet<User>();
	}

	static class Note {
		User to, from;
		String type, id, text, image, audio, roomName;
		boolean password;
		long date;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final Map<String, User> byFb = new HashMap<String, User>();
	static final Map<String, User> users = new HashMap<String, User>();
	static final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	static final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	static final List<Note> notes = new ArrayList<Note>();
	static final Map<String, byte[]> media = new HashMap<String, byte[]>();
	static final Map<String, String> mediaTypes = new HashMap<String, String>();
	static int seq;
	static long lastDate;

	private HttpServer server;

	/** Clears all users, rooms, posts, messages, notifications, media and running quizzes. */
	public static synchronized void reset() {
		byFb.clear();
		users.clear();
		rooms.clear();
		posts.clear();
		notes.clear();
		media.clear();
		mediaTypes.clear();
		seq = 0;
		lastDate = 0;
		QuizServer.stopAll();
	}

	/** Starts a server with fresh state on 127.0.0.1:port. */
	public static BackendServer start(int port) throws IOException {
		reset();
		BackendServer b = new BackendServer();
		b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.server.createContext("/", b);
		b.server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-standin");
			t.setDaemon(true);
			return t;
		}));
		b.server.start();
		QuizServer.profiles = id -> {
			synchronized (BackendServer.class) {
				User u = users.get(id);
				try {
					return u == null ? null : o("id_image", u.image, "location", u.locality);
				} catch (Exception e) {
					return null;
				}
			}
		};
		return b;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		start(port);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			if (path.startsWith("get_image/") || path.startsWith("get_audio/")) {
				String id = path.split("/")[1];
				byte[] b;
				String type;
				synchronized (BackendServer.class) {
					b = media.get(id);
					type = mediaTypes.get(id);
				}
				if (b == null)
					send(x, 404, "text/plain", "no such media".getBytes(UTF8));
				else
					send(x, 200, type, b);
				return;
			}
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Map<String, String> types = new HashMap<String, String>();
			if (x.getRequestURI().getRawQuery() != null)
				form(x.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(x.getRequestBody());
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("multipart/form-data"))
				multipart(body, ct, p, files, types);
			else if (body.length > 0)
				form(new String(body, ISO), p);
			Object r = answer(path, p, files, types);
			send(x, 200, "application/json; charset=utf-8", new JSONObject().put("response", r).toString().getBytes(UTF8));
		} catch (Fail f) {
			send(x, f.code, "text/plain", f.getMessage().getBytes(UTF8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 420, "text/plain", String.valueOf(e).getBytes(UTF8));
		}
	}

	static synchronized Object answer(String path, Map<String, String> p, Map<String, byte[]> files, Map<String, String> types) throws Exception {
		if (path.equals("do_login"))
			return login(p);
		User me = byFb.get(p.get("id_facebook"));
		if (me == null || !me.token.equals(p.get("token_facebook")))
			throw new Fail(401, "unauthorized");
		locate(me, p);
		Room r;
		Post post;
		User u;
		JSONArray a = new JSONArray();
		switch (path) {
		case "get_rooms":
			return roomList(me, p);
		case "create_room":
			if (empty(p.get("name")) || empty(p.get("description")))
				throw new Fail(420, "name and description needed");
			r = new Room();
			r.id = next();
			r.name = p.get("name");
			r.description = p.get("description");
			r.password = empty(p.get("password")) ? null : p.get("password");
			r.image = store(files.get("image"), types.get("image"));
			r.lat = num(p.get("latitude"));
			r.lon = num(p.get("longitude"));
			r.locality = p.get("locality") == null ? "" : p.get("locality");
			r.date = r.active = now();
			r.owner = me;
			r.followers.add(me);
			r.notify.add(me);
			rooms.put(r.id, r);
			invite(r, me, p.get("userIDs"));
			return room(r, me);
		case "check_room_password":
			r = room(p.get("id_room"));
			if (r.password != null && !r.password.equals(p.get("password")))
				throw new Fail(412, "wrong password");
			r.followers.add(me);
			return o("valid", true, "type", "room", "id", r.id);
		case "edit_room":
			r = room(p.get("id_room"));
			if (r.owner != me)
				throw new Fail(420, "only the owner edits a room");
			if (p.containsKey("password"))
				r.password = empty(p.get("password")) ? null : p.get("password");
			if (!empty(p.get("name")))
				r.name = p.get("name");
			if (!empty(p.get("description")))
				r.description = p.get("description");
			if (files.containsKey("image"))
				r.image = store(files.get("image"), types.get("image"));
			return room(r, me);
		case "unfollow_room":
			r = room(p.get("id_room"));
			r.followers.remove(me);
			r.notify.remove(me);
			return o("id_room", r.id, "following", false);
		case "follow_notification_room":
		case "unfollow_notification_room":
			r = open(p, me);
			r.followers.add(me);
			if (path.startsWith("follow"))
				r.notify.add(me);
			else
				r.notify.remove(me);
			return o("id_room", r.id, "notify", r.notify.contains(me));
		case "getroom_info":
			r = open(p, me);
			r.followers.add(me);
			JSONObject info = room(r, me), likes = new JSONObject();
			for (Post q : posts.values())
				if (q.room == r)
					likes.put(q.id, new JSONArray().put(String.valueOf(q.likes.size())).put(q.likes.contains(me)));
			info.put("likes", likes);
			JSONObject quiz = QuizServer.quizFor(r.id);
			info.put("quiz", quiz != null);
			if (quiz != null)
				for (String k : keys(quiz))
					if (!info.has(k))
						info.put(k, quiz.get(k));
			return info;
		case "getroom_followers":
			r = open(p, me);
			List<User> fl = new ArrayList<User>(r.followers);
			int from = Math.min((int) num(p.get("offset")), fl.size());
			int limit = p.get("limit") == null ? PAGE : (int) num(p.get("limit"));
			int to = Math.min(from + Math.max(limit, 1), fl.size());
			for (User f : fl.subList(from, to))
				a.put(user(f));
			return a.put(fl.size() - to);
		case "post_like":
		case "post_dislike":
			post = posts.get(p.get("id_post"));
			if (post == null)
				throw new Fail(404, "no such post");
			boolean changed = path.equals("post_like") ? post.likes.add(me) : post.likes.remove(me);
			if (changed && post.room != null)
				post.room.interactions += path.equals("post_like") ? 1 : -1;
			return o("id_post", post.id, "likes", String.valueOf(post.likes.size()), "liked", post.likes.contains(me));
		case "create_quiz":
			r = open(p, me);
			return QuizServer.startQuiz(r.id, empty(p.get("type")) ? "points" : p.get("type"));
		case "get_quiz_info":
			r = open(p, me);
			quiz = QuizServer.quizFor(r.id);
			return quiz == null ? new JSONObject() : quiz;
		case "get_user":
			u = user(p.get("id_user"));
			JSONObject uj = user(u);
			for (Room f : rooms.values())
				if (f.followers.contains(u))
					a.put(room(f, me));
			return uj.put("rooms", a);
		case "post_user":
			if (!empty(p.get("name")))
				me.name = p.get("name");
			if (files.containsKey("image"))
				me.image = store(files.get("image"), types.get("image"));
			return user(me);
		case "get_friends":
			JSONArray ids = new JSONArray(p.get("facebookIDs") == null ? "[]" : p.get("facebookIDs"));
			for (int i = 0; i < ids.length(); i++) {
				u = byFb.get(ids.getString(i));
				if (u != null && u != me)
					a.put(user(u));
			}
			return a;
		case "invite_friend":
			r = open(p, me);
			return o("id_room", r.id, "invited", invite(r, me, p.get("userIDs")));
		case "send_message":
			u = user(p.get("id_user"));
			if (u == me)
				throw new Fail(420, "no messages to oneself");
			post = post(me, p, files, types);
			post.to = u;
			Note n = note(u, me, "message", String.valueOf(me.id));
			n.text = post.text;
			n.image = post.image;
			n.audio = post.audio;
			return post(post, me);
		case "get_conversations":
			Map<User, Post> last = new LinkedHashMap<User, Post>();
			for (Post q : posts.values())
				if (q.to != null && (q.user == me || q.to == me))
					last.put(q.user == me ? q.to : q.user, q);
			List<Map.Entry<User, Post>> conv = new ArrayList<Map.Entry<User, Post>>(last.entrySet());
			Collections.sort(conv, (c1, c2) -> Integer.compare(Integer.parseInt(c2.getValue().id), Integer.parseInt(c1.getValue().id)));
			for (Map.Entry<User, Post> c : conv)
				a.put(post(c.getValue(), me).put("user", brief(c.getKey())));
			return a;
		case "get_notifications":
			boolean older = "older".equalsIgnoreCase(p.get("type"));
			long ts = p.get("timestamp") == null ? (older ? Long.MAX_VALUE : 0) : (long) num(p.get("timestamp"));
			for (int i = notes.size() - 1; i >= 0 && a.length() < 50; i--) {
				n = notes.get(i);
				if (n.to == me && (older ? n.date < ts : n.date >= ts))
					a.put(o("id", n.id, "type", n.type, "date", n.date, "description", n.text, "image", n.image, "audio", n.audio,
							"roomname", n.roomName, "password", n.password, "user", brief(n.from)));
			}
			return a;
		case "addtime_room":
			r = room(p.get("id_room"));
			long t = (long) num(p.get("time_logged"));
			r.timeLogged += t;
			me.timeLogged += t;
			return o("id_room", r.id, "time_logged", r.timeLogged);
		case "get_posts":
			r = open(p, me);
			List<Post> l = new ArrayList<Post>();
			for (Post q : posts.values())
				if (q.room == r)
					l.add(q);
			return page(l, p, me);
		case "create_post":
			r = open(p, me);
			post = post(me, p, files, types);
			post.room = r;
			r.active = post.date;
			r.interactions++;
			r.followers.add(me);
			for (User f : r.notify)
				if (f != me) {
					n = note(f, me, "post", r.id);
					n.roomName = r.name;
					n.password = r.password != null;
					n.text = post.text;
					n.image = post.image;
					n.audio = post.audio;
				}
			return post(post, me);
		case "get_messages":
			u = user(p.get("id_user"));
			l = new ArrayList<Post>();
			for (Post q : posts.values())
				if (q.to != null && ((q.user == me && q.to == u) || (q.user == u && q.to == me)))
					l.add(q);
			return page(l, p, me);
		default:
			throw new Fail(404, "no such endpoint: " + path);
		}
	}

	static JSONObject login(Map<String, String> p) throws Exception {
		String fb = p.get("id_facebook"), token = p.get("token_facebook");
		if (empty(fb) || empty(token))
			throw new Fail(401, "id_facebook and token_facebook needed");
		User u = byFb.get(fb);
		if (u == null) {
			u = new User();
			u.id = Integer.parseInt(next());
			u.fb = fb;
			String name = fbName(fb);
			u.name = name != null ? name : "User " + fb;
			byFb.put(fb, u);
			users.put(String.valueOf(u.id), u);
		}
		if (!empty(p.get("name")))
			u.name = p.get("name");
		u.token = token;
		locate(u, p);
		return user(u);
	}

	/** The name the Facebook stand-in gives this id, as a real backend would ask Facebook. */
	static String fbName(String fb) {
		try (InputStream in = BackendServer.class.getClassLoader().getResourceAsStream("com/facebook/standin.properties")) {
			Properties pr = new Properties();
			pr.load(in);
			for (String k : pr.stringPropertyNames())
				if (k.endsWith("id") && fb.equals(pr.getProperty(k)))
					return pr.getProperty(k.substring(0, k.length() - 2) + "name");
		} catch (Exception e) {
			// no Facebook stand-in data on the class path
		}
		return null;
	}

	static void locate(User u, Map<String, String> p) {
		if (!empty(p.get("id_device")))
			u.device = p.get("id_device");
		if (!empty(p.get("locality")))
			u.locality = p.get("locality");
		if (num(p.get("latitude")) != 0 || num(p.get("longitude")) != 0) {
			u.lat = num(p.get("latitude"));
			u.lon = num(p.get("longitude"));
		}
	}

	static JSONArray roomList(User me, Map<String, String> p) throws Exception {
		String type = p.get("type") == null ? "" : p.get("type").toLowerCase();
		String q = p.get("search") == null ? "" : p.get("search").trim().toLowerCase();
		if (type.equals("heresearch"))
			q = "#justnow";
		final double lat = num(p.get("latitude")), lon = num(p.get("longitude"));
		List<Room> l = new ArrayList<Room>();
		for (Room r : rooms.values()) {
			boolean near = km(r.lat, r.lon, lat, lon) <= NEAR_KM;
			if (type.equals("history") ? r.followers.contains(me)
					: type.equals("here") ? near
					: q.equals("#justnow") ? near && r.active > now() - 86400
					: (type.equals("search") || type.equals("heresearch")) && !q.isEmpty()
							&& (r.name + " " + r.description).toLowerCase().contains(q.replaceFirst("^#", "")))
				l.add(r);
		}
		if (type.equals("search") && !q.equals("#justnow"))
			Collections.sort(l, (a, b) -> Double.compare(km(a.lat, a.lon, lat, lon), km(b.lat, b.lon, lat, lon)));
		else
			Collections.sort(l, (a, b) -> b.active != a.active ? Long.compare(b.active, a.active) : Integer.compare(Integer.parseInt(b.id), Integer.parseInt(a.id)));
		JSONArray a = new JSONArray();
		for (Room r : l)
			a.put(room(r, me));
		return a;
	}

	static int invite(Room r, User me, String userIDs) throws Exception {
		if (empty(userIDs))
			return 0;
		JSONArray ids = new JSONArray(userIDs);
		int count = 0;
		for (int i = 0; i < ids.length(); i++) {
			User u = users.get(ids.getString(i));
			if (u == null || u == me)
				continue;
			r.invited.add(u);
			Note n = note(u, me, "invite", r.id);
			n.roomName = r.name;
			n.text = r.description;
			n.image = r.image;
			n.password = r.password != null;
			count++;
		}
		return count;
	}

	static Post post(User me, Map<String, String> p, Map<String, byte[]> files, Map<String, String> types) {
		Post post = new Post();
		post.id = next();
		post.user = me;
		// Dates only grow, so a page boundary by date splits no two posts.
		post.date = Math.max(now(), lastDate + 1);
		lastDate = post.date;
		post.text = empty(p.get("message")) ? null : p.get("message");
		post.image = files.containsKey("image") ? store(files.get("image"), types.get("image"))
				: p.get("image") != null && p.get("image").toLowerCase().startsWith("emoji") ? p.get("image") : null;
		post.audio = store(files.get("audio"), types.get("audio"));
		post.lat = num(p.get("latitude"));
		post.lon = num(p.get("longitude"));
		post.locality = empty(p.get("locality")) ? null : p.get("locality");
		if (post.text == null && post.image == null && post.audio == null && (post.lat == 0 || post.lon == 0))
			throw new Fail(420, "empty post");
		posts.put(post.id, post);
		return post;
	}

	/** Posts after (type "newer", inclusive) or before ("older") timestamp: the latest PAGE, oldest first. */
	static JSONArray page(List<Post> l, Map<String, String> p, User me) throws Exception {
		boolean older = "older".equalsIgnoreCase(p.get("type"));
		long ts = p.get("timestamp") == null ? (older ? Long.MAX_VALUE : 0) : (long) num(p.get("timestamp"));
		List<Post> s = new ArrayList<Post>();
		for (Post q : l)
			if (older ? q.date < ts : q.date >= ts)
				s.add(q);
		JSONArray a = new JSONArray();
		for (Post q : s.subList(Math.max(0, s.size() - PAGE), s.size()))
			a.put(post(q, me));
		return a;
	}

	static Note note(User to, User from, String type, String id) {
		Note n = new Note();
		n.to = to;
		n.from = from;
		n.type = type;
		n.id = id;
		n.date = now();
		notes.add(n);
		return n;
	}

	static Room room(String id) {
		Room r = id == null ? null : rooms.get(id);
		if (r == null)
			throw new Fail(404, "no such room");
		return r;
	}

	/** The room, if it has no password, the right one is sent, or the caller owns or was invited to it. */
	static Room open(Map<String, String> p, User me) {
		Room r = room(p.get("id_room"));
		if (r.password != null && !r.password.equals(p.get("password")) && r.owner != me && !r.invited.contains(me))
			throw new Fail(412, "wrong password");
		return r;
	}

	static User user(String id) {
		User u = id == null ? null : users.get(id);
		if (u == null)
			throw new Fail(404, "no such user");
		return u;
	}

	static JSONObject room(Room r, User me) throws Exception {
		return o("id", r.id, "name", r.name, "description", r.description, "latitude", String.valueOf(r.lat),
				"longitude", String.valueOf(r.lon), "location", r.locality, "start_date", r.date, "id_user", String.valueOf(r.owner.id),
				"username", r.owner.name, "password", r.password != null, "followers", String.valueOf(r.followers.size()),
				"interactions", r.interactions, "stock_image", r.image, "notify", r.notify.contains(me));
	}

	static JSONObject user(User u) throws Exception {
		int images = 0, texts = 0, likes = 0, created = 0, follows = 0;
		for (Post q : posts.values())
			if (q.user == u && q.room != null) {
				if (q.image != null)
					images++;
				else
					texts++;
				likes += q.likes.size();
			}
		for (Room r : rooms.values()) {
			created += r.owner == u ? 1 : 0;
			follows += r.followers.contains(u) ? 1 : 0;
		}
		return o("id", u.id, "name", u.name, "id_image", u.image, "id_facebook", u.fb, "profile_link", "https://www.facebook.com/" + u.fb,
				"location", u.locality, "id_device", u.device, "reputation", images + texts + likes + created, "n_post_images", images, "n_post_text", texts,
				"n_rooms_created", created, "n_likes", likes, "n_follows", follows);
	}

	static JSONObject brief(User u) throws Exception {
		return o("id", u.id, "name", u.name, "username", u.name, "image", u.image, "location", u.locality);
	}

	static JSONObject post(Post q, User me) throws Exception {
		boolean located = q.lat != 0 && q.lon != 0;
		return o("id", q.id, "date", q.date, "description", q.text, "image", q.image, "audio", q.audio,
				"latitude", located ? q.lat : null, "longitude", located ? q.lon : null, "locality", located ? q.locality : null,
				"likes", String.valueOf(q.likes.size()), "liked", q.likes.contains(me), "user", brief(q.user));
	}

	static JSONObject o(Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				j.put((String) kv[i], kv[i + 1]);
		return j;
	}

	static List<String> keys(JSONObject j) {
		List<String> l = new ArrayList<String>();
		for (java.util.Iterator<String> it = j.keys(); it.hasNext();)
			l.add(it.next());
		return l;
	}

	static String store(byte[] b, String given) {
		if (b == null || b.length == 0)
			return null;
		String id = next(), type = given != null && !given.startsWith("multipart") ? given : "application/octet-stream";
		if (b.length > 1 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
			type = "image/png";
		else if (b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			type = "image/jpeg";
		else if (b.length > 8 && new String(b, 4, 4, ISO).equals("ftyp"))
			type = "audio/mp4";
		media.put(id, b);
		mediaTypes.put(id, type);
		return id;
	}

	static String next() {
		return String.valueOf(++seq);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static double num(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	static void form(String s, Map<String, String> p) throws IOException {
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\""), TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$");

	static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> files, Map<String, String> types) {
		String boundary = "--" + ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(body, ISO);
		int pos = s.indexOf(boundary);
		while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
			int start = pos + boundary.length(), end = s.indexOf(boundary, start), h = s.indexOf("\r\n\r\n", start);
			if (end < 0 || h < 0 || h > end)
				break;
			String head = s.substring(start, h), data = s.substring(h + 4, Math.max(h + 4, end - 2));
			Matcher m = NAME.matcher(head), t = TYPE.matcher(head);
			if (m.find()) {
				if (head.contains("filename=")) {
					files.put(m.group(1), data.getBytes(ISO));
					types.put(m.group(1), t.find() ? t.group(1) : null);
				} else
					p.put(m.group(1), new String(data.getBytes(ISO), UTF8));
			}
			pos = end;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
