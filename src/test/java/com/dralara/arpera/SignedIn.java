/*
 * Base for tests that start signed in: before each test it marks external storage mounted, opens a
 * Facebook session from a cached token, logs ME in on the backend and stores the user JSON and ids
 * in the zappeo preferences, so screens built with open() find a signed-in user. call() sends
 * multipart posts to port 8480 as any Facebook id and returns the reply's response value.
 */
package com.dralara.arpera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: the app signed in as LoginActivity leaves it, other users' moves sent to the backend stand-in, polling. */
public abstract class SignedIn extends StandInServers {
	/**
	 * ME is the user signIn logs in; ANA and BEN act only through call().
	 */
	static final String ME = "100000000000001", ANA = "100000000000011", BEN = "100000000000012";
	protected ArperaApplication app;
	protected JSONObject me;

	@Before
	public void signIn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (ArperaApplication) RuntimeEnvironment.getApplication();
		// A token in the com.facebook.standin preferences, which
		// Session.openActiveSessionFromCache is expected to read.
		app.getSharedPreferences("com.facebook.standin", 0).edit().putString("token", "tok").commit();
		Session.openActiveSessionFromCache(app);
		me = (JSONObject) call(ME, "do_login");
		app.getSharedPreferences("zappeo", 0).edit().putString("userobject", me.toString()).putString("fbID", ME)
				.putString("fbAT", "tok").putString("dID", "").commit();
	}

	/** Posts to the backend stand-in as the Facebook user fb (signed in on first use); a byte[] value goes as a file. */
	static Object call(String fb, String path, Object... kv) throws Exception {
		List<Object> all = new ArrayList<Object>(Arrays.asList("id_facebook", fb, "token_facebook", "tok"));
		all.addAll(Arrays.asList(kv));
		// Every other path first logs fb in through a recursive do_login call.
		if (!path.equals("do_login"))
			call(fb, "do_login");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < all.size(); i += 2) {
			Object v = all.get(i + 1);
			// Each name, value pair becomes one part with boundary b; a byte[] value also gets
			// filename "f", so the server sees a file upload.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + all.get(i) + (v instanceof byte[] ? "\"; filename=\"f" : "")
					+ "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes());
		}
		body.write("--b--\r\n".getBytes());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		c.getOutputStream().write(body.toByteArray());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("response");
	}

	static <T extends Activity> T open(Class<T> screen, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Extras are name, value pairs of strings; an odd count throws
		// ArrayIndexOutOfBoundsException and a non-String value ClassCastException.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra((String) extras[i], (String) extras[i + 1]);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The list's row at position pos (header rows included), once laid out. */
	static View row(ListView list, int pos) {
		list.setSelection(pos);
		until(() -> list.getLastVisiblePosition() >= pos && list.getFirstVisiblePosition() <= pos);
		// Once pos is laid out, its child index is pos minus the first visible position, e.g. pos
		// 7 with position 5 first on screen is child 2.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
