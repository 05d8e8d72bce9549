/*
 * Drives the app's sign-in, Home, room, side menu, About and tutorial screens under Robolectric,
 * with the app's HTTP requests going to the BackendServer on port 8480 that StandInServers starts
 * before each test. Each test builds activities itself, taps their views, and waits with until()
 * for asynchronous replies to run on the main looper, then checks the next started intent, shown
 * dialogs, list rows or shared preferences. Other users' moves reach the same server through
 * call() and ana(), which post forms directly so a test can seed rooms or read notifications.
 * home() keeps the Home controller in homeScreen for tests that later pause or resume it.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.camera.CropImage;
import com.dralara.arpera.activities.AboutActivity;
import com.dralara.arpera.activities.AppFriendsActivity;
import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.LoginActivity;
import com.dralara.arpera.activities.NotificationsActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.activities.TutorialActivity;
import com.dralara.arpera.models.Room;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.BackendServer;

/** Sign-in, Home and its rooms list, through the app's own screens with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInHomeTest extends StandInServers {

	/**
	 * The Robolectric application cast to the app's own class, fetched again in freshProcess
	 * before each test.
	 */
	ArperaApplication app;

	@Before
	public void freshProcess() {
		app = (ArperaApplication) RuntimeEnvironment.getApplication();
		// Process-wide singletons: a new process has no Facebook session and knows no position.
		Session.setActiveSession(null);
		app.comunicate().defineLocationValues(null, 0, 0);
	}

	/** Whether a dialog with this message is on screen. */
	static boolean shown(String message) {
		// Scans every dialog Robolectric recorded as shown, not just the latest, so an alert still
		// open under a newer one counts; dismissed dialogs fail isShowing(), other dialog kinds
		// are skipped, and a null message becomes the string "null", which never equals a real
		// one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	/**
	 * Reads a string resource, so assertions compare against whatever text the app's resources
	 * hold.
	 */
	String s(int id) {
		return app.getString(id);
	}

	/** The intent of the next screen started (null if none). */
	static Intent next(Activity a) {
		// getNextStartedActivity consumes the intent, so each call returns the following start or
		// null; polling it inside until() therefore captures the intent in the same step that
		// detects it.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds and fully sets up a fresh LoginActivity, then taps its Facebook button; sign-in
	 * finishes asynchronously, so callers wait on next(login).
	 */
	LoginActivity clickFacebook() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_login_facebook_button_login).performClick();
		return login;
	}

	@Test
	public void facebookButtonSignsInRetriesAfterFailureAndStoredSessionOpensHome() throws Exception {
		// Offline first: with the shadowed ConnectivityManager reporting no active network, the
		// click is expected to show the no-internet alert at once, with no waiting.
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be put back before the next attempt.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		View button = offline.findViewById(R.id.activity_login_facebook_button_login);
		button.performClick();
		assertTrue(shown(s(R.string.login_nointernet_text)));
		shadowOf(cm).setActiveNetworkInfo(net);
		// Network back but backend stopped: the request fails and the failed-login alert is
		// awaited, then the server is started again on port 8480, the port every request in these
		// tests targets.
		backend.stop();
		button.performClick();
		until(() -> shown(s(R.string.login_failedlogin_text)));
		backend = BackendServer.start(8480);

		// After the failed backend login, the same button signs in again.
		LoginActivity login = offline;
		// The same activity and button are reused, so the button must be enabled again after the
		// failed attempt.
		assertTrue(button.isEnabled());
		button.performClick();
		// A one-element array lets the lambda store the intent it finds, since locals captured by
		// a lambda must be effectively final.
		Intent[] home = new Intent[1];
		until(() -> (home[0] = next(login)) != null);
		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		// Sign-in is expected to finish the login screen after starting Home and to leave no
		// Facebook negotiation alert.
		assertTrue(login.isFinishing());
		assertFalse(shown(s(R.string.login_failednegotiatefacebook_text)));
		// Sign-in keeps the Facebook id and the user JSON from do_login in the private preferences
		// file zappeo, the same keys storedSessionHome writes by hand.
		SharedPreferences prefs = app.getSharedPreferences("zappeo", Context.MODE_PRIVATE);
		assertEquals("100000000000001", prefs.getString("fbID", null));
		assertTrue(prefs.getString("userobject", "").contains("Alex Stand"));

		// A new LoginActivity built while those preferences exist starts Home during setup itself,
		// with no click and no waiting.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
		assertTrue(again.isFinishing());

		// The app's data cleared (as a forced logout does) in a new process: the kept Facebook token signs in again.
		prefs.edit().clear().commit();
		Session.setActiveSession(null);
		LoginActivity kept = clickFacebook();
		// Passes once Home is started; until() fails the test after its 30 second limit otherwise.
		until(() -> (home[0] = next(kept)) != null);
	}

	/**
	 * Controller of the Home screen built by the latest home() call, kept so tests can pause and
	 * resume it as the system would; null in tests that never call home().
	 */
	ActivityController<HomeActivity> homeScreen;

	/** Signs in with the Facebook button and opens the Home screen that sign-in asks for. */
	HomeActivity home() {
		LoginActivity login = clickFacebook();
		Intent[] i = new Intent[1];
		until(() -> (i[0] = next(login)) != null);
		// The intent sign-in started is given to a newly built HomeActivity, so Home receives the
		// extras sign-in put there.
		return (homeScreen = Robolectric.buildActivity(HomeActivity.class, i[0]).setup()).get();
	}

	/**
	 * ALEX is the id the app's own sign-in stores as fbID; ANA is a second user whose actions the
	 * tests send over HTTP.
	 */
	static final String ALEX = "100000000000001", ANA = "100000000000011";

	/** A request to the backend from another device of this Facebook user; returns its "response". */
	static Object call(String fb, String path, String... kv) throws Exception {
		// ALEX gets the same token string storedSessionHome writes to the preferences; any other
		// id gets "t" followed by the id.
		return post(path, fb, fb.equals(ALEX) ? "STANDIN-ACCESS-TOKEN-0001" : "t" + fb, kv);
	}

	@SuppressWarnings("unchecked")
	static <T> T ana(String path, String... kv) throws Exception {
		// Logs ANA in on every call, so tests need no separate do_login step; the unchecked cast
		// lets callers assign the response to JSONObject or JSONArray directly, and a wrong target
		// type fails with ClassCastException at the call site.
		call(ANA, "do_login");
		return (T) call(ANA, path, kv);
	}

	/** Home opened from a stored session: prefs as LoginActivity writes them after a real do_login. */
	HomeActivity storedSessionHome() throws Exception {
		app.getSharedPreferences("zappeo", Context.MODE_PRIVATE).edit().putString("fbID", ALEX).putString("fbAT", "STANDIN-ACCESS-TOKEN-0001")
				.putString("userobject", call(ALEX, "do_login").toString()).putString("dID", "").commit();
		// Because fbID is now present, LoginActivity is expected to start Home during setup, so
		// next(login) supplies Home's intent with no click or wait.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return Robolectric.buildActivity(HomeActivity.class, next(login)).setup().get();
	}

	/** A live fix from the GPS, as the device's location service gives it to the app's listeners. */
	void fix(double lat, double lon) {
		// setTime uses the current clock so the fix carries a real timestamp rather than zero.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to listeners registered with the shadow LocationManager;
		// idling the main looper then runs anything the app posted in response.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** The room names the Home list shows. */
	static String rooms(HomeActivity home) {
		// Walks the adapter rather than the visible rows, so off-screen rooms count too; items
		// that are not Room are skipped and each name ends with a semicolon, e.g. two rooms give
		// "Jazz club;Chess corner;" and an empty list gives "".
		ListView list = home.findViewById(R.id.home_room_list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Room)
				b.append(((Room) list.getAdapter().getItem(i)).name).append(';');
		return b.toString();
	}

	static String message(HomeActivity home) {
		TextView t = home.findViewById(R.id.home_warning_noresults);
		// Text only while the no-results label is VISIBLE; null when hidden, which the equals
		// checks in until() treat as not yet.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	@Test
	public void homeTabsListTheRoomsTheServerReturns() throws Exception {
		// ANA's rooms get explicit coordinates: the first lies near the fix used below at 38.7080,
		// -9.1370, the second far from it, so only the first is expected once the position is
		// known.
		ana("create_room", "name", "Jazz club", "description", "Live music", "latitude", "38.7075", "longitude", "-9.1364");
		ana("create_room", "name", "Chess corner", "description", "Blitz", "latitude", "40.4169", "longitude", "-3.7035");
		HomeActivity home = home();
		// Before any fix, Home's first list shows the empty-history message.
		until(() -> s(R.string.home_norooms_history).equals(message(home)));
		// The test expects the app to turn this position into the city Lisboa before the tab is
		// tapped again.
		fix(38.7080, -9.1370);
		until(() -> "Lisboa".equals(app.city));
		home.findViewById(R.id.roomlist_menutop_historylayout).performClick();
		until(() -> rooms(home).equals("Jazz club;"));
		home.findViewById(R.id.roomlist_menutop_searchlayout).performClick();
		EditText search = home.findViewById(R.id.room_list_search);
		// Lowercase "chess" finds "Chess corner", so the search is expected to ignore case.
		search.setText("chess");
		until(() -> rooms(home).equals("Chess corner;"));
		search.setText("opera");
		// A search with no hits shows a message naming the typed text.
		until(() -> "No rooms found for opera".equals(message(home)));
	}

	/** The intent of the screen the activity started last for a result. */
	static Intent started(Activity a) {
		// Idles first so pending clicks and replies run; the plain start queue is advanced too, so
		// a later next(a) sees only newer starts, and .intent throws NullPointerException if
		// nothing was started for a result.
		ShadowLooper.idleMainLooper();
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The list row on screen that shows this text. */
	static View row(ListView list, int textId, String text) {
		View[] row = new View[1];
		// Retries the scan, since rows exist only after the adapter has data and the list lays
		// out; if the text repeats the last matching child wins, and rows scrolled out of view are
		// never found.
		until(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = list.getChildAt(i).findViewById(textId);
				if (t != null && text.contentEquals(t.getText()))
					row[0] = list.getChildAt(i);
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** Taps the row: its own click handler, else the list's item click. */
	static void clickRow(ListView list, int textId, String text) {
		View v = row(list, textId, text);
		// performClick returns false when the row has no click listener of its own; only then is
		// the list's item click fired with the row's adapter position and id 0.
		if (!v.performClick())
			list.performItemClick(v, list.getPositionForView(v), 0);
	}

	@Test
	public void createRoomFromRightMenuWithPictureAndFriends() throws Exception {
		// ANA signs in before Home opens, so she exists on the server when the friend picker loads
		// its list.
		ana("do_login");
		HomeActivity home = home();
		home.onClickCreateRoomTab(null);
		((EditText) home.findViewById(R.id.createroom_name_edittext)).setText("Sunset deck");
		((EditText) home.findViewById(R.id.createroom_description_edittext)).setText("Drinks at dusk");
		((EditText) home.findViewById(R.id.createroom_password_edittext)).setText("dusk");

		// A 400x300 solid blue PNG in the cache directory, handed back below by file URI as the
		// picked picture.
		File png = new File(app.getCacheDir(), "beach.png");
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		home.onClickAddImage(null);
		// The negative button of the picture source dialog is expected to start a picker for a
		// result, which receiveResult then answers with the PNG's URI.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(home).receiveResult(started(home), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The picked picture is expected to lead straight to the crop screen, again started for a
		// result.
		Intent cropIntent = started(home);
		assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
		// Only create() runs on CropImage; the test expects it to have set its result by then,
		// which is passed back to Home as if the screen had finished.
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).create().get();
		shadowOf(home).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		// The placeholder turning INVISIBLE shows Home took the cropped image.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.createroom_placeholder).getVisibility());

		home.findViewById(R.id.createroom_invitearpera).performClick();
		Intent pick = started(home);
		AppFriendsActivity friends = Robolectric.buildActivity(AppFriendsActivity.class, pick).setup().get();
		// Waits until the friend's row has loaded before the first submit.
		row(friends.findViewById(R.id.appfriends_listview), R.id.appfriend_username, "Ana Ruiz");
		friends.onClickSubmit(null);
		assertTrue(shown("Select a friend first."));
		assertFalse(friends.isFinishing());
		clickRow(friends.findViewById(R.id.appfriends_listview), R.id.appfriend_username, "Ana Ruiz");
		friends.onClickSubmit(null);
		// The picker's result goes back to Home the same way as the crop result.
		shadowOf(home).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

		// Submitting is expected to create the room on the server and then open RoomActivity with
		// name and password extras.
		home.findViewById(R.id.createroom_submitbutton).performClick();
		Intent[] room = new Intent[1];
		until(() -> (room[0] = next(home)) != null);
		assertEquals(RoomActivity.class.getName(), room[0].getComponent().getClassName());
		assertEquals("Sunset deck", room[0].getStringExtra("name"));
		assertEquals("dusk", room[0].getStringExtra("password"));
		// The invited friend sees, first in her notifications, an invite with the new room's id, a
		// password flag and an image key.
		JSONObject invite = ((JSONArray) ana("get_notifications")).getJSONObject(0);
		assertEquals("invite", invite.getString("type"));
		assertEquals(room[0].getStringExtra("id"), invite.getString("id"));
		assertTrue(invite.getBoolean("password"));
		assertTrue(invite.has("image"));
	}

	/** Home's search tab showing the rooms found for this text. */
	HomeActivity search(String text, String shown) {
		// Signs in from scratch on each call, opens the search tab and waits for the exact list;
		// shown is the semicolon-joined form rooms() builds.
		HomeActivity home = home();
		home.findViewById(R.id.roomlist_menutop_searchlayout).performClick();
		((EditText) home.findViewById(R.id.room_list_search)).setText(text);
		until(() -> rooms(home).equals(shown));
		return home;
	}

	/** Types into the newest dialog's field (if text is given) and presses one of its buttons. */
	static void answer(String text, int button) {
		// Uses the newest alert and takes its custom view to be the EditText itself; idling after
		// the click runs what the button posted.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The room the activity opened last: its id, name and password extras. */
	static String opened(Activity a) {
		// Consumes the next started intent, asserting RoomActivity; missing extras print as null,
		// e.g. a room without password gives "id|Jazz club|null", and no start at all throws
		// NullPointerException.
		Intent i = next(a);
		assertEquals(RoomActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("id") + "|" + i.getStringExtra("name") + "|" + i.getStringExtra("password");
	}

	@Test
	public void openRoomsAtOnceOrAfterPasswordWhichIsRemembered() throws Exception {
		// Both descriptions contain Lisbon, so the lisbon search lists both, in the order the test
		// expects.
		String jazz = ((JSONObject) ana("create_room", "name", "Jazz club", "description", "Lisbon music")).getString("id");
		String garden = ((JSONObject) ana("create_room", "name", "Secret garden", "description", "Lisbon roses", "password", "rose")).getString("id");
		HomeActivity home = search("lisbon", "Jazz club;Secret garden;");
		ListView list = home.findViewById(R.id.home_room_list);
		clickRow(list, R.id.roomlist_name, "Jazz club");
		// An open room starts at once, without a password extra.
		assertEquals(jazz + "|Jazz club|null", opened(home));

		clickRow(list, R.id.roomlist_name, "Secret garden");
		assertEquals("Room Secret garden needs a password", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// A wrong word brings the wrong-password alert, dismissed with its positive button before
		// trying again.
		answer("tulip", AlertDialog.BUTTON_POSITIVE);
		until(() -> shown(s(R.string.arpera_wrongpassword_text)));
		answer(null, AlertDialog.BUTTON_POSITIVE);
		clickRow(list, R.id.roomlist_name, "Secret garden");
		answer("rose", AlertDialog.BUTTON_POSITIVE);
		// The password is checked with the server first, so the wait covers that round trip; the
		// room then opens with the password but no name extra.
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(garden + "|null|rose", opened(home));
		clickRow(list, R.id.roomlist_name, "Secret garden");
		// A later tap opens the room at once with the accepted password remembered.
		assertEquals(garden + "|Secret garden|rose", opened(home));

		// A post in that room pushed while the app shows Home: the banner opens it with the password.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "p").putExtra("i", garden)
				.putExtra("r", "Secret garden").putExtra("u", "Ana Ruiz").putExtra("d", "Hi").putExtra("p", "1");
		// onHandleIntent runs synchronously on the test thread; idling then runs anything it
		// posted to the main looper.
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(push);
		ShadowLooper.idleMainLooper();
		home.onClickNotificationView(null);
		assertEquals(garden + "|Secret garden|rose", opened(home));
		// And while it is in the background, the status bar notification does the same.
		homeScreen.pause();
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// shadowOf on the notification's PendingIntent gives the intent it would launch; the first
		// posted notification is the one read.
		Intent fromBar = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("rose", fromBar.getStringExtra("password"));
	}

	@Test
	public void passwordDialogLetsOwnerResetAndOthersWriteToOwner() throws Exception {
		ana("create_room", "name", "Secret garden", "description", "Lisbon roses", "password", "rose");
		call(ALEX, "do_login");
		// ANA owns Secret garden and ALEX, the signed-in user, owns Alex vault, so the neutral
		// button does a different thing in each room's dialog.
		String vault = ((JSONObject) call(ALEX, "create_room", "name", "Alex vault", "description", "Lisbon keys", "password", "key1")).getString("id");
		HomeActivity home = search("lisbon", "Secret garden;Alex vault;");
		ListView list = home.findViewById(R.id.home_room_list);

		clickRow(list, R.id.roomlist_name, "Secret garden");
		// For a room owned by someone else, neutral opens a second dialog whose text reaches the
		// owner's conversations prefixed with the room name in brackets.
		answer(null, AlertDialog.BUTTON_NEUTRAL);
		answer("Let me in", AlertDialog.BUTTON_POSITIVE);
		// ana() may throw while the message is in flight or the list is still empty, so any
		// exception counts as not yet and the poll retries.
		until(() -> {
			try {
				return ((JSONArray) ana("get_conversations")).getJSONObject(0).getString("description").equals("[Secret garden] Let me in");
			} catch (Exception e) {
				return false;
			}
		});

		clickRow(list, R.id.roomlist_name, "Alex vault");
		// For the user's own room, neutral instead sets a new password, which opens the room and
		// which the server afterwards confirms as valid.
		answer(null, AlertDialog.BUTTON_NEUTRAL);
		answer("key2", AlertDialog.BUTTON_POSITIVE);
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(vault + "|null|key2", opened(home));
		assertTrue(((JSONObject) ana("check_room_password", "id_room", vault, "password", "key2")).getBoolean("valid"));
	}

	@Test
	public void leaveRoomFromHistoryInDeleteMode() throws Exception {
		HomeActivity home = home();
		// Home's own first request for the list is answered before the rooms exist.
		until(() -> s(R.string.home_norooms_history).equals(message(home)));
		// Created by ALEX after Home's first reply, so the list changes only on the next fetch.
		for (int n = 1; n <= 6; n++)
			call(ALEX, "create_room", "name", "Room " + n, "description", "Mine");
		home.findViewById(R.id.roomlist_menutop_herelayout).performClick();
		// Tapping the here tab fetches again; the six rooms are expected newest first.
		until(() -> rooms(home).equals("Room 6;Room 5;Room 4;Room 3;Room 2;Room 1;"));
		ListView list = home.findViewById(R.id.home_room_list);
		// Scrolling to the last row is expected to bring the trash button into view, which the
		// test waits for.
		list.setSelection(list.getCount() - 1);
		View trash = home.findViewById(R.id.home_trash_button);
		until(() -> trash.getVisibility() == View.VISIBLE);
		// Trash switches the rows into delete mode, showing each row's delete control.
		trash.performClick();
		View delete = row(list, R.id.roomlist_name, "Room 2").findViewById(R.id.roomlist_deleteroom);
		until(() -> delete.getVisibility() == View.VISIBLE);
		delete.performClick();
		// Deleting Room 2 removes it at once, and a fresh fetch of the tab confirms the server no
		// longer returns it.
		until(() -> rooms(home).equals("Room 6;Room 5;Room 4;Room 3;Room 1;"));
		home.findViewById(R.id.roomlist_menutop_herelayout).performClick();
		until(() -> rooms(home).equals("Room 6;Room 5;Room 4;Room 3;Room 1;"));
	}

	/** The side menu row of this name on the screen. */
	static View side(Activity a, String name) {
		// Finds a side menu row by the text in its sidebar_section_row view, waiting for the menu
		// list to fill.
		return row(a.findViewById(R.id.sidebar_listview), R.id.sidebar_section_row, name);
	}

	/** Taps a side menu row and returns the class of the screen it opens. */
	static String tap(Activity a, String name) {
		// Clicks the labelled view itself; getShortClassName drops the package prefix, giving for
		// example .activities.AboutActivity.
		side(a, name).findViewById(R.id.sidebar_section_row).performClick();
		ShadowLooper.idleMainLooper();
		return next(a).getComponent().getShortClassName();
	}

	@Test
	public void sideMenuOpensScreensShowsBadgesAndLogsOut() throws Exception {
		HomeActivity home = home();
		home.onClickOpenPrimaryMenu(null);
		assertEquals(".activities.InviteFriendsActivity", tap(home, "Invite friends"));
		assertEquals(".activities.AboutActivity", tap(home, "About"));
		// Three About screens in a row: after the looper idles, the test expects the oldest to
		// finish and the second to stay.
		AboutActivity[] abouts = new AboutActivity[3];
		for (int n = 0; n < 3; n++)
			abouts[n] = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(abouts[0].isFinishing());
		assertFalse(abouts[1].isFinishing());
		abouts[2].findViewById(R.id.sidebar_roundprofile_image).performClick();
		assertEquals(".activities.UserProfileActivity", next(abouts[2]).getComponent().getShortClassName());
		// Going to Here and now from the third About finishes the second About but leaves Home
		// open.
		assertEquals(".activities.HomeActivity", tap(abouts[2], "Here and now"));
		assertTrue(abouts[1].isFinishing());
		assertFalse(home.isFinishing());

		// A message from Ana, seen in the Notifications list, then a pushed post: the badges count them.
		String alex = String.valueOf(app.getCurrentUser().id);
		// The signed-in user's numeric id is the recipient of ANA's message.
		ana("send_message", "id_user", alex, "message", "Hi Alex");
		assertEquals(".activities.NotificationsActivity", tap(home, "Notifications"));
		// Building NotificationsActivity fetches the list into app.notifications, which the wait
		// checks reaches one entry.
		Robolectric.buildActivity(NotificationsActivity.class).setup();
		until(() -> app.notifications.size() == 1);
		// Home is paused and resumed before the push, as when coming back from another screen.
		homeScreen.pause().resume();
		Robolectric.setupService(GCMIntentService.class).onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("t", "p").putExtra("i", "1").putExtra("r", "Jazz club").putExtra("u", "Ana Ruiz").putExtra("d", "Hi"));
		ShadowLooper.idleMainLooper();
		// Each badge is read from the counter view inside its side menu row.
		until(() -> "1".contentEquals(((TextView) side(home, "Messages").findViewById(R.id.sidebar_notifications_counter)).getText()));
		assertEquals("1", ((TextView) side(home, "Notifications").findViewById(R.id.sidebar_notifications_counter)).getText().toString());
		assertEquals(".activities.MessagesActivity", tap(home, "Messages"));

		// Log out returns to LoginActivity, finishes Home, drops fbID and closes the Facebook
		// session; an active session object is still set, so getActiveSession is not null here.
		assertEquals(".activities.LoginActivity", tap(home, "Log out"));
		assertTrue(home.isFinishing());
		assertFalse(app.getSharedPreferences("zappeo", Context.MODE_PRIVATE).contains("fbID"));
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void aboutLinksTutorialPagesAndRatingPrompt() {
		HomeActivity home = home();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		StringBuilder b = new StringBuilder();
		// Each link button starts one intent; chooser intents wrap the real one in EXTRA_INTENT
		// and are unwrapped, and each line records either the component's short class name with
		// its id extra or the data URI.
		for (int id : new int[] { R.id.about_emailus, R.id.about_rateus, R.id.about_followus, R.id.about_visitus, R.id.about_privacy, R.id.about_helproom }) {
			about.findViewById(id).performClick();
			Intent i = next(about);
			i = i.hasExtra(Intent.EXTRA_INTENT) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
			b.append(i.getComponent() != null ? i.getComponent().getShortClassName() + " " + i.getStringExtra("id") : i.getDataString()).append('\n');
		}
		// The six results in click order, one per line.
		assertEquals("mailto:contact@app.example\nmarket://details?id=com.dralara.arpera\nhttp://www.facebook.com/example.page\n"
				+ "http://www.app.example\nhttp://docs.google.com/gview?embedded=true&url=http://www.app.example/PrivacyPolicy.pdf\n"
				+ ".activities.RoomActivity 335\n", b.toString());
		about.onClickTutorial(null);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next(about)).setup().get();
		ViewFlipper pages = tutorial.findViewById(R.id.tutorial_viewflipper);
		// Two events 300 pixels apart vertically; low then high with negative velocity is an
		// upward fling, high then low with positive velocity a downward one.
		MotionEvent low = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0), high = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
		tutorial.onFling(low, high, 0, -900);
		tutorial.onFling(low, high, 0, -900);
		tutorial.onFling(high, low, 0, 900);
		// Up, up, down moves pages 0, 1, 2 and back to 1.
		assertEquals(1, pages.getDisplayedChild());
		// From page 1, getChildCount() - 1 more upward flings lead one step past the last page,
		// which finishes the tutorial.
		for (int n = 1; n < pages.getChildCount(); n++)
			tutorial.onFling(low, high, 0, -900);
		assertTrue(tutorial.isFinishing());

		// Home and About made two openings; the fifth asks for a rating, and "never" stops asking.
		for (int n = 3; n <= 5; n++) {
			// Each pass checks before resuming: openings three, four and five come from resume,
			// and only after the fifth is the prompt up.
			assertFalse(shown(s(R.string.arpera_googleplay_rate_option_ratenow)));
			homeScreen.pause().resume();
		}
		assertTrue(shown(s(R.string.arpera_googleplay_rate_option_ratenow)));
		// The negative button is the option that stops the prompt; six more resumes bring no new
		// one.
		answer(null, AlertDialog.BUTTON_NEGATIVE);
		for (int n = 0; n < 6; n++)
			homeScreen.pause().resume();
		assertFalse(shown(s(R.string.arpera_googleplay_rate_option_ratenow)));
	}

	@Test
	public void positionAndPlaceNameGoWithEachRequest() throws Exception {
		ana("create_room", "name", "Jazz club", "description", "Live music", "latitude", "38.7075", "longitude", "-9.1364");
		// Home comes from stored preferences, so its first fetch goes out before any fix.
		HomeActivity home = storedSessionHome();
		View here = home.findViewById(R.id.roomlist_menutop_historylayout);
		here.performClick();
		until(() -> s(R.string.home_norooms_here).equals(message(home)));
		fix(38.7080, -9.1370);
		until(() -> "Lisboa".equals(app.city));
		// After the fix resolves to Lisboa, tapping the tab again fetches with the position and
		// lists the nearby room.
		here.performClick();
		until(() -> rooms(home).equals("Jazz club;"));
		// ALEX's profile, read by ANA, holds the place name the app sent with its requests.
		JSONObject me = ana("get_user", "id_user", String.valueOf(app.getCurrentUser().id));
		assertEquals("Lisboa", me.getString("location"));
	}

	@Test
	public void failedServerLoginShowsDialog() {
		// With the backend stopped before the click, the login request fails and the alert shows
		// once the error reaches the main looper.
		backend.stop();
		clickFacebook();
		until(() -> shown(s(R.string.login_failedlogin_text)));
	}

	@Test
	public void notificationLinkRequestReachesHomeAndBackClosesTheOpenMenuOnly() {
		// A view intent whose request_ids query holds two ids; Home's intent is expected to carry
		// the last one, 222.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?request_ids=111,222"))).setup().get();
		login.findViewById(R.id.activity_login_facebook_button_login).performClick();
		Intent[] i = new Intent[1];
		until(() -> (i[0] = next(login)) != null);
		assertEquals("222", i[0].getStringExtra("facebook_request_id"));

		// A second sign-in opens a separate Home for the back-button part.
		HomeActivity home = home();
		home.findViewById(R.id.roomlist_menutop_searchlayout).performClick();
		home.onClickOpenPrimaryMenu(null);
		// One second of looper time lets the menu's opening animation run out before back is
		// pressed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void screenOpenedSignedOutAsksToLogInAgain() {
		// Built with no session or stored user, About finishes during setup and shows the
		// forced-logout alert.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(about.isFinishing());
		assertTrue(shown(s(R.string.arpera_forcelogout_text)));
	}
}
