// Stand-in for the quiz game server: one game per room on its own TCP port on 127.0.0.1, speaking
// the line protocol of quiz/Comunication (one compact JSON object per line). Modes "elimination"
// and "points"; the questions come from quiz_questions.txt (shipped next to this class).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizServer implements Runnable {

	/** Time to answer a question, from the start to the first question, and between questions. */
	public static long questionMillis = 10000, startDelayMillis = 45000, resultMillis = 3000;
	/** Players needed at the start, else onCancel 0. */
	public static int minPlayers = 1;
	/** Optional: user id to {"id_image","location"}, for the winner and standings (set by the backend). */
	public static Function<String, JSONObject> profiles;

	static final Map<String, QuizServer> quizzes = new HashMap<String, QuizServer>();

	static class Player {
		String id, name;
		OutputStream out;
		Socket socket;
		boolean active, observer;
		int answer, points;
		long time;

		synchronized void send(JSONObject o) {
			try {
				out.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// gone: its answers just stop coming
			}
		}
	}

	final String room, type, token = UUID.randomUUID().toString();
	final long start;
	final ServerSocket server;
	final Thread game = new Thread(this, "quiz");
	final List<String[]> questions = WebApiServer.table("quiz_questions.txt", 6);
	final List<Player> players = new ArrayList<Player>();
	boolean started, over;
	int current = -1, entrants;
	long asked;

	QuizServer(String room, String type) throws IOException {
		this.room = room;
		this.type = type;
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		start = (System.currentTimeMillis() + startDelayMillis + 999) / 1000;
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s), "quiz-player");
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException e) {
				// closed
			}
		}, "quiz-accept");
		accept.setDaemon(true);
		game.setDaemon(true);
		accept.start();
		game.start();
	}

	/** Starts a quiz for the room (or returns the one running there); type "elimination" or "points". */
	public static synchronized JSONObject startQuiz(String roomId, String type) {
		QuizServer q = quizzes.get(roomId);
		if (q == null) {
			try {
				q = new QuizServer(roomId, "points".equals(type) ? "points" : "elimination");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			quizzes.put(roomId, q);
		}
		return q.info();
	}

	public static synchronized JSONObject quizFor(String roomId) {
		QuizServer q = quizzes.get(roomId);
		return q == null ? null : q.info();
	}

	public static void stopAll() {
		List<QuizServer> all;
		synchronized (QuizServer.class) {
			all = new ArrayList<QuizServer>(quizzes.values());
			quizzes.clear();
		}
		for (QuizServer q : all)
			q.game.interrupt();
	}

	/** What RoomActivity.handleQuiz reads; times in seconds. */
	JSONObject info() {
		try {
			return new JSONObject().put("id_room", room).put("type", type).put("server_ip", "127.0.0.1")
					.put("server_port", String.valueOf(server.getLocalPort())).put("token", token)
					.put("start", start).put("server_time", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			JSONObject hello = new JSONObject(in.readLine());
			Player p = join(s, hello.optString("user_id"), hello.optString("user_name"), hello.optString("token"));
			for (String l; p != null && (l = in.readLine()) != null;)
				answer(p, l.trim());
		} catch (Exception e) {
			// bad greeting or connection gone
		} finally {
			close(s);
		}
	}

	synchronized Player join(Socket s, String id, String name, String tok) throws IOException, JSONException {
		Player p = new Player();
		p.out = s.getOutputStream();
		if (over || !token.equals(tok)) {
			p.send(new JSONObject().put("onCancel", over ? 1 : 2));
			close(s);
			return null;
		}
		for (Player old : players)
			if (old.id.equals(id)) {
				close(old.socket);
				p = old;
			}
		if (!players.contains(p)) {
			p.id = id;
			p.name = name;
			p.active = !started;
			p.observer = started;
			players.add(p);
		}
		p.socket = s;
		p.out = s.getOutputStream();
		p.send(new JSONObject().put("onConnect", new JSONObject().put("user_state", p.active ? "active" : "observer")
				.put("mode", type).put("start", start).put("server_time", System.currentTimeMillis() / 1000)
				.put("question_limit", questions.size())));
		update();
		return p;
	}

	synchronized void answer(Player p, String line) {
		if (current < 0 || p.answer != 0 || !p.active || !line.matches("[1-4]"))
			return;
		p.answer = Integer.parseInt(line);
		p.time += System.currentTimeMillis() - asked;
		notifyAll();
	}

	@Override
	public void run() {
		try {
			Thread.sleep(Math.max(0, start * 1000 - System.currentTimeMillis()));
			synchronized (this) {
				started = true;
				entrants = count();
				if (entrants < minPlayers) {
					broadcast(new JSONObject().put("onCancel", 0));
					return;
				}
				broadcast(new JSONObject().put("onStart", true));
			}
			boolean done = false;
			for (int i = 0; i < questions.size() && !done; i++) {
				if (i > 0)
					Thread.sleep(resultMillis);
				done = ask(i) || i == questions.size() - 1;
			}
			synchronized (this) {
				JSONObject end = new JSONObject();
				if (type.equals("points"))
					end.put("top", top());
				else {
					Player w = null;
					for (Player p : players)
						if (p.active && (w == null || p.time < w.time))
							w = p;
					if (w != null)
						end.put("winner", json(w));
				}
				broadcast(new JSONObject().put("onFinish", end));
			}
		} catch (InterruptedException | JSONException e) {
			// stopped
		} finally {
			end();
		}
	}

	/** Asks question i, waits for the answers and sends each player's result; true when the game is decided. */
	synchronized boolean ask(int i) throws InterruptedException, JSONException {
		String[] q = questions.get(i);
		JSONArray answers = new JSONArray();
		for (int k = 1; k <= 4; k++)
			answers.put(new JSONObject().put("id", k).put("description", q[k]));
		for (Player p : players)
			p.answer = 0;
		current = i;
		asked = System.currentTimeMillis();
		broadcast(new JSONObject().put("onQuestion", new JSONObject().put("question_number", i + 1).put("question", q[0])
				.put("answers", answers).put("time", (questionMillis + 999) / 1000)));
		long until = asked + questionMillis;
		while (!allAnswered() && System.currentTimeMillis() < until)
			wait(until - System.currentTimeMillis());
		current = -1;
		int right = Integer.parseInt(q[5].trim()), correct = 0;
		for (Player p : players)
			if (p.active && p.answer == right)
				correct++;
		boolean points = type.equals("points"), draw = correct == 0;
		String[] results = new String[players.size()];
		for (int n = 0; n < results.length; n++) {
			Player p = players.get(n);
			results[n] = "OBSERVER";
			if (p.active && p.answer == right) {
				results[n] = "CORRECT";
				p.points += 10;
			} else if (p.active && !points && draw)
				results[n] = "DRAW";
			else if (p.active) {
				results[n] = "INCORRECT";
				p.active = points;
			}
		}
		JSONArray top = points ? top() : null;
		for (int n = 0; n < results.length; n++)
			players.get(n).send(new JSONObject().put("onResult", new JSONObject().put("my_result", results[n]).put("correct_option", right).put("top", top)));
		update();
		return !points && entrants > 1 && count() <= 1;
	}

	boolean allAnswered() {
		for (Player p : players)
			if (p.active && p.answer == 0)
				return false;
		return true;
	}

	int count() {
		int n = 0;
		for (Player p : players)
			if (p.active)
				n++;
		return n;
	}

	void update() throws JSONException {
		broadcast(new JSONObject().put("onUpdate", new JSONObject().put("active_users", count()).put("inactive_users", players.size() - count())));
	}

	void broadcast(JSONObject o) {
		for (Player p : players)
			p.send(o);
	}

	/** Players (not observers) by points, then by the time they took to answer; at most 10. */
	JSONArray top() throws JSONException {
		List<Player> list = new ArrayList<Player>();
		for (Player p : players)
			if (!p.observer)
				list.add(p);
		list.sort((a, b) -> a.points != b.points ? b.points - a.points : Long.compare(a.time, b.time));
		JSONArray top = new JSONArray();
		for (int i = 0; i < list.size() && i < 10; i++)
			top.put(json(list.get(i)));
		return top;
	}

	JSONObject json(Player p) throws JSONException {
		JSONObject o = new JSONObject().put("id", p.id).put("name", p.name).put("points", p.points).put("id_image", "").put("location", "");
		JSONObject more = profiles == null ? null : profiles.apply(p.id);
		if (more != null) {
			o.put("id_image", more.optString("id_image"));
			o.put("location", more.optString("location"));
		}
		return o;
	}

	synchronized void end() {
		over = true;
		synchronized (QuizServer.class) {
			quizzes.remove(room, this);
		}
		close(server);
		for (Player p : players)
			close(p.socket);
	}

	static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
