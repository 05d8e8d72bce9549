package com.dralara.arpera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;
import standin.QuizServer;
import standin.WebApiServer;

/** Runs the stand-in servers of stubs/ on this machine around each test; takes screenshots. */
@Config(instrumentedPackages = "com.loopj.android.http", shadows = StandInServers.KeptHandler.class)
public abstract class StandInServers {
	protected BackendServer backend;
	protected WebApiServer webApi;

	@Before
	public void startServers() throws Exception {
		KeptHandler.kept.clear();
		// Screens of earlier tests stay registered in the app's notification singleton.
		((java.util.Map<?, ?>) ReflectionHelpers.getField(ObservingService.getInstance(), "observables")).clear();
		// nineoldandroids keeps running animations in static lists; a new one waits for a frame
		// message that Robolectric's reset of the looper dropped, so the last test's are cleared.
		ValueAnimator.clearAllAnimations();
		backend = BackendServer.start(8480);
		webApi = WebApiServer.start(8481);
	}

	/** Runs the main looper (replies arrive on loopj's threads) until cond holds; fails after 30 s. */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(5000000);
		}
	}

	@After
	public void stopServers() {
		backend.stop();
		webApi.stop();
		QuizServer.stopAll();
	}

	/** POSTs a form (name, value, ...) to the backend stand-in as the Facebook user fb; returns the reply's "response". */
	protected static Object post(String path, String fb, String token, String... kv) throws Exception {
		StringBuilder form = new StringBuilder("id_facebook=" + fb + "&token_facebook=" + URLEncoder.encode(token, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).get("response");
	}

	/** GETs path from the web API stand-in; returns its JSON reply. */
	protected static JSONObject webApi(String path) throws Exception {
		return new JSONObject(new String(new URL("http://127.0.0.1:8481/" + path).openStream().readAllBytes(), "UTF-8"));
	}

	/** Draws the activity's window as the screen shows it now into target/screenshot-NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View screen = activity.getWindow().getDecorView();
		// Animations are drawn at the frame time, which only a real frame would set.
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File file = new File("target/screenshot-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * loopj 1.4.4 holds each reply handler only weakly (AsyncHttpResponseHandler.ResponderHandler),
	 * so a reply waiting for the test's next turn of the main looper is lost when the GC runs first.
	 * The tests keep every handler.
	 */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler", isInAndroidSdk = false)
	public static class KeptHandler {
		static final List<Object> kept = new ArrayList<Object>();
		@RealObject
		AsyncHttpResponseHandler real;

		@Implementation
		protected void __constructor__() {
			kept.add(real);
			Shadow.invokeConstructor(AsyncHttpResponseHandler.class, real);
		}
	}
}
