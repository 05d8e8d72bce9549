/*
 * Runs sign-in, room creation and listing, the locked-room password check, video search, reverse
 * geocoding and one quiz question through the app's screens and its comunicate() client. poll is
 * the shared wait. It idles the main looper every 50 ms for up to 10 s and returns the first value
 * that is neither null nor false. at sets the location fields before a screen queries by place.
 * call registers a one-shot observer key and posts directly, for setup steps that need no screen.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.LocationPinActivity;
import com.dralara.arpera.activities.LoginActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.activities.YouTubeSearchActivity;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.YouTubeVideo;
import com.dralara.arpera.server.GeoDecoding;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.QuizServer;

/** Issue 5's jobs through the app's screens and ServerComunication, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest extends StandInServers {
	/**
	 * The Robolectric application cast to the app's own class, whose location fields and client
	 * the tests set directly.
	 */
	final ArperaApplication app = (ArperaApplication) RuntimeEnvironment.getApplication();

	static <T> T poll(Supplier<T> s) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Runs queued main-thread work on each pass, so callbacks posted by network replies
			// can update the views being polled.
			ShadowLooper.idleMainLooper();
			T t = s.get();
			// Boolean.FALSE counts as not ready, so a Boolean supplier works as a condition, while
			// any other type works as a wait for a value.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
		}
		// fail throws, so the return is only there to satisfy the compiler.
		fail("timed out");
		return null;
	}

	/** The position a location fix gives the app (ArperaApplication.getLocation, level 3). */
	void at(double lat, double lon) {
		app.latitude = lat;
		app.longitude = lon;
		app.validLocation = 3;
		// Passes the same coordinates to the client, so its requests use this position.
		app.comunicate().defineLocationValues(null, lat, lon);
	}

	/** Signs in with the login screen's Facebook button; opens the Home screen it starts. */
	HomeActivity signIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_login_facebook_button_login).performClick();
		// The login screen starts Home once the sign-in reply arrives, so the Intent is polled
		// for.
		Intent home = poll(() -> shadowOf(login).getNextStartedActivity());
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	/** Posts to the backend through ServerComunication (do_login when params is null); the reply. */
	JSONObject call(String path, RequestParams params) throws Exception {
		JSONObject[] got = new JSONObject[1];
		// The reply is delivered to the observer under "TEST" + path. A one-element array lets the
		// lambda store it for poll to return.
		ObservingService.getInstance().addObserver("TEST" + path, (o, d) -> got[0] = (JSONObject) d);
		String url = app.getString(R.string.secured_server_name) + path;
		if (params == null)
			app.comunicate().postLogin(url, "TEST" + path, app);
		else
			app.comunicate().httpJSONPostWithParams(url, "TEST" + path, app, params, false, null);
		return poll(() -> got[0]);
	}

	static List<Object> items(ListView list) {
		// Header rows are unwrapped so that only the adapter's own items are listed.
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(a.getItem(i));
		return l;
	}

	static List<String> roomNames(Activity home) {
		List<String> names = new ArrayList<String>();
		for (Object r : items(home.findViewById(R.id.home_room_list)))
			names.add(((Room) r).name);
		return names;
	}

	static void search(Activity home, String text) {
		((EditText) home.findViewById(R.id.room_list_search)).setText(text);
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInStoresUserAndRoomIsListedNearItsPlaceAndBySearch() throws Exception {
		at(48.8650, 2.3200);
		HomeActivity home = signIn();
		// The signed-in user is stored as JSON under "userobject" in the "zappeo" preferences.
		JSONObject stored = new JSONObject(app.getSharedPreferences("zappeo", 0).getString("userobject", "{}"));
		assertEquals("Alex Stand", stored.getString("name"));
		assertEquals("100000000000001", app.getSharedPreferences("zappeo", 0).getString("fbID", null));

		((EditText) home.findViewById(R.id.createroom_name_edittext)).setText("Concorde picnic");
		((EditText) home.findViewById(R.id.createroom_description_edittext)).setText("Bring bread");
		home.onClickPublishButton(null);
		Intent room = poll(() -> shadowOf(home).getNextStartedActivity());
		assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("Concorde picnic", room.getStringExtra("name"));

		// A point close to where the room was created must list it on the Here tab.
		at(48.8700, 2.3300);
		home.onClickHereTab(null);
		poll(() -> roomNames(home).contains("Concorde picnic"));

		// Far from the room the Here tab shows no results, but a text search still finds it.
		at(41.1480, -8.6110);
		home.onClickHereTab(null);
		poll(() -> home.findViewById(R.id.home_warning_noresults).getVisibility() == View.VISIBLE);
		assertTrue(roomNames(home).isEmpty());
		search(home, "picnic");
		poll(() -> roomNames(home).contains("Concorde picnic"));
	}

	@Test
	public void wrongRoomPasswordGetsWrongPasswordDialog() throws Exception {
		// Sets the client's identity to the ANA account's ids, so the login and the locked room
		// are made as that user before the test signs in as itself.
		app.comunicate().defineInstanceDetails("", "100000000000011", "ANA-TOKEN");
		call(app.getString(R.string.server_do_login), null);
		RequestParams locked = new RequestParams();
		locked.put("name", "Ana's attic");
		locked.put("description", "Friends only");
		locked.put("password", "right");
		call(app.getString(R.string.server_create_room), locked);

		HomeActivity home = signIn();
		search(home, "attic");
		// Waits until exactly one room matches the search, then returns the list.
		ListView list = poll(() -> roomNames(home).size() == 1 ? home.findViewById(R.id.home_room_list) : null);
		// Measuring and laying out the list creates its child views, so getChildAt can return a
		// row to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(1), 1, 0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogText().contains("Ana's attic"));
		((EditText) shadowOf(ask).getView()).setText("wrong");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a wrong password the latest dialog must show the app's wrong-password text.
		poll(() -> dialogText().equals(home.getString(R.string.arpera_wrongpassword_text)));
	}

	@Test
	public void youTubeSearchListsCatalogueVideosMatchingQuery() throws Exception {
		signIn();
		YouTubeSearchActivity yt = Robolectric.buildActivity(YouTubeSearchActivity.class).setup().get();
		((EditText) yt.findViewById(R.id.youtube_searchbox)).setText("guitar chords");
		yt.onClickSearch(null);
		// An empty result list maps to null, so poll keeps waiting until videos arrive.
		List<Object> videos = poll(() -> {
			List<Object> l = items(yt.findViewById(R.id.youtube_searchresults));
			return l.isEmpty() ? null : l;
		});
		assertEquals(1, videos.size());
		assertEquals("Guitar lesson for beginners", ((YouTubeVideo) videos.get(0)).title);
	}

	@Test
	public void reverseGeocodingNamesNearestPlace() throws Exception {
		Intent pin = new Intent(app, LocationPinActivity.class).putExtra("latitude", 48.866).putExtra("longitude", 2.322);
		LocationPinActivity map = Robolectric.buildActivity(LocationPinActivity.class, pin).setup().get();
		TextView label = map.findViewById(R.id.map_pin_center_label);
		// The pin screen looks up its own coordinates and labels the place it finds.
		poll(() -> label.getText().toString().equals("Place de la Concorde, Paris"));

		GeoDecoding.LocationResult[] found = new GeoDecoding.LocationResult[1];
		GeoDecoding geo = new GeoDecoding(app.getString(R.string.mapquest_host));
		geo.setOnGeoDecodingResultListener(r -> found[0] = r);
		// A direct request through GeoDecoding; the listener stores the result for poll.
		geo.requestReverseGeoDecoding(52.52, 13.40);
		assertEquals("Berlin", poll(() -> found[0]).city);
	}

	@Test
	public void quizCreatedInRoomPlaysOneQuestionToItsResult() throws Exception {
		signIn();
		RequestParams p = new RequestParams();
		p.put("name", "Quiz night");
		p.put("description", "Questions");
		String id = call(app.getString(R.string.server_create_room), p).getJSONObject("response").getString("id");
		Intent in = new Intent(app, RoomActivity.class).putExtra("id", id).putExtra("name", "Quiz night");
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class, in).setup().get();
		JSONObject[] got = new JSONObject[1];
		// The create-quiz reply arrives through this notification key.
		ObservingService.getInstance().addObserver(app.getString(R.string.notificate_CREATE_QUIZ), (o, d) -> got[0] = (JSONObject) d);
		long delay = QuizServer.startDelayMillis;
		// The start delay is shortened only for this creation and restored in finally, even if the
		// poll fails.
		QuizServer.startDelayMillis = 1000;
		room.createQuiz("points");
		JSONObject quiz;
		try {
			// The reply's "response" field is itself a JSON string; parsing it gives an object
			// whose "response" holds server_ip, server_port and token.
			quiz = new JSONObject(poll(() -> got[0]).getString("response")).getJSONObject("response");
		} finally {
			QuizServer.startDelayMillis = delay;
		}

		try (Socket s = new Socket(quiz.getString("server_ip"), quiz.getInt("server_port"))) {
			// A 10 s read timeout makes a silent server fail the test instead of blocking it.
			s.setSoTimeout(10000);
			BufferedReader in2 = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			JSONObject hello = new JSONObject().put("user_id", app.getCurrentUser().id).put("user_name", "Alex Stand").put("token", quiz.getString("token"));
			// The hello is one newline-terminated JSON line with the user's id, name and the quiz
			// token.
			out.write((hello + "\n").getBytes(StandardCharsets.UTF_8));
			assertEquals("active", new JSONObject(in2.readLine()).getJSONObject("onConnect").getString("user_state"));
			JSONObject m;
			// Skips status messages until the first question; an onCancel before it fails the
			// test.
			while (!(m = new JSONObject(in2.readLine())).has("onQuestion"))
				assertFalse(m.has("onCancel"));
			assertEquals("What is the capital of Portugal?", m.getJSONObject("onQuestion").getString("question"));
			// Answers option 2, the right answer to the first question, so the result must be
			// CORRECT.
			out.write("2\n".getBytes(StandardCharsets.UTF_8));
			while (!(m = new JSONObject(in2.readLine())).has("onResult"))
				;
			assertEquals("CORRECT", m.getJSONObject("onResult").getString("my_result"));
		}
	}
}
