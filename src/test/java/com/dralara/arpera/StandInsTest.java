/*
 * Drives the app's sign-in, GCM registration and push, home side menu, profile picture crop and
 * location pin screens under Robolectric against the backend StandInServers serves. Each test
 * checks what its flow leaves behind in preferences, notifications or activity results. The static
 * helpers hold the shared steps. signIn clicks the login button and polls until the server login
 * is stored. backend reuses the stored account id and token for later calls. runGcmService runs
 * each service the app started, and pickAndCrop chains the picture dialog, the picked file and the
 * crop activity. Tests needing a user call signIn first, because backend reads preferences that
 * only the login fills.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.CropImage;
import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.LocationPinActivity;
import com.dralara.arpera.activities.LoginActivity;
import com.dralara.arpera.activities.UserProfileActivity;
import com.facebook.StandIn;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The outside libraries' stand-ins and replacements at work in the app's own flows (issue 4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInsTest extends StandInServers {

	/**
	 * The cast holds only if the manifest names ArperaApplication as the application class that
	 * Robolectric builds.
	 */
	static ArperaApplication app() {
		return (ArperaApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The "zappeo" file is the one the tests read the login from: fbID, fbAT, userobject and dID.
	 */
	static SharedPreferences prefs() {
		return app().getSharedPreferences("zappeo", Context.MODE_PRIVATE);
	}

	/** Signs in as a user does: the login screen's Facebook button, until the server login is stored. */
	static LoginActivity signIn() throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_login_facebook_button_login).performClick();
		// The server login replies asynchronously, so a check made right after the click would
		// find no "userobject"; until keeps polling instead.
		until(() -> prefs().contains("userobject"));
		return login;
	}

	/** POSTs a form to the backend stand-in as the signed-in account; returns the reply's "response". */
	static JSONObject backend(String path, String... kv) throws Exception {
		// Without a prior signIn both defaults are empty strings, so the call carries no account.
		return (JSONObject) post(path, prefs().getString("fbID", ""), prefs().getString("fbAT", ""), kv);
	}

	/** Starts GCMIntentService for each intent the app sent to it, as the system would. */
	static void runGcmService() {
		// Each getNextStartedService call removes one intent from the queue, so the loop ends once
		// the queue is empty. Services started while one is being handled are also run, because
		// the loop checks again. handleIntent runs the service's work on this thread.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
			Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
	}

	/** Picks a 300x200 picture in the profile's picture dialog and runs the crop it starts; returns the crop's Uri. */
	static Uri pickAndCrop(UserProfileActivity profile) throws Exception {
		// The picture is 300x200, not square, so a 1:1 crop must cut the width:
		// cropWritesThePictureInTheAskedShape expects 200x200 back.
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// Marks external storage as mounted before the dialog runs, so any storage check on the
		// way finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(profile.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The view argument is null because the handler is called directly rather than from a
		// click.
		profile.onClickUserImage(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the click posted to the main looper, so the picker activity is already started
		// when it is read next.
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = shadowOf(profile);
		// Answering the picker with the file's Uri makes the profile start the crop, which is read
		// on the next line.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent crop = shadow.getNextStartedActivity();
		// setup takes CropImage through its creation with the profile's intent; the shadow then
		// exposes the result it finished with.
		ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImage.class, crop).setup().get());
		shadow.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
		// The crop writes its output to the EXTRA_OUTPUT Uri the profile put in the intent, so
		// returning it lets the caller decode the written file.
		return crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	@Test
	public void signInReachesServerLoginWithTheAccountAndToken() throws Exception {
		LoginActivity login = signIn();
		// signIn must have stored the account id and token that StandIn hands out.
		assertEquals(StandIn.get("id"), prefs().getString("fbID", null));
		assertEquals(StandIn.get("token"), prefs().getString("fbAT", null));
		JSONObject user = new JSONObject(prefs().getString("userobject", null));
		assertEquals(StandIn.get("id"), user.getString("id_facebook"));
		// The backend keeps the token it got: it accepts it on the next call.
		assertEquals(user.getInt("id"), backend("get_user", "id_user", user.getString("id")).getInt("id"));
		// A completed login goes on to HomeActivity.
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationIdAndPushReachGcmIntentService() throws Exception {
		// The registration reply arrives as an intent for GCMIntentService, so the id can only be
		// read after runGcmService.
		app().registerNotifications();
		runGcmService();
		String id = GCMRegistrar.getRegistrationId(app());
		assertFalse(id.isEmpty());
		assertEquals(id, app().registrationId);
		// Signing in after registration must store the same registration id as "dID".
		signIn();
		assertEquals(id, prefs().getString("dID", null));

		// A message push, as GCM delivers it to the manifest's receiver, with the app in background.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.putExtra("t", "m").putExtra("u", "Ana Ruiz").putExtra("i", "7"));
		// The manifest's receiver runs on the main looper and starts the service, which
		// runGcmService then handles.
		ShadowLooper.idleMainLooper();
		runGcmService();
		// The message push is expected as the notification posted under id 3.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals(app().getString(R.string.arpera_notification_message) + " Ana Ruiz", shadowOf(n).getContentText());
		// Tapping the notification opens ChatActivity.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void sideMenuOpensAndClosesWithItsListeners() throws Exception {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View overlay = home.findViewById(R.id.overlay), sidebar = home.findViewById(R.id.sidebar_listview);
		// While the menu is closed the overlay is visible and the sidebar is hidden; opening the
		// menu swaps both.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertFalse(sidebar.isShown());

		home.onClickOpenPrimaryMenu(null);
		// Advances the main looper by a second so the menu's opening has finished before its state
		// is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(sidebar.isShown());
		assertTrue((Boolean) ReflectionHelpers.getField(home, "menuIsOpen"));
		assertEquals(View.GONE, overlay.getVisibility());

		// A tap on the strip of the screen the open menu leaves uncovered closes it.
		View screen = home.getWindow().getDecorView();
		// The point is 5 px from the right edge at mid height, inside the strip the open sidebar
		// leaves uncovered.
		int x = screen.getWidth() - 5, y = screen.getHeight() / 2;
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// An up event 50 ms after the down at the same point makes a tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(sidebar.isShown());
		assertFalse((Boolean) ReflectionHelpers.getField(home, "menuIsOpen"));
	}

	@Test
	public void cropWritesThePictureInTheAskedShape() throws Exception {
		signIn();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		// The profile asks for 1:1.
		Bitmap out = BitmapFactory.decodeFile(pickAndCrop(profile).getPath());
		// A 300x200 picture cut to 1:1 gives 200x200: the shorter side sets the square.
		assertEquals(200, out.getWidth());
		assertEquals(200, out.getHeight());
	}

	@Test
	public void pinScreenReturnsTheCameraPositionItWasMovedTo() {
		// Started as a room's composer starts it (InfoFlowActivity.onClickLocation).
		Intent start = new Intent(app(), LocationPinActivity.class).putExtra("latitude", 38.71).putExtra("longitude", -9.14)
				.putExtra("myLatitude", 38.71).putExtra("myLongitude", -9.14);
		LocationPinActivity pin = Robolectric.buildActivity(LocationPinActivity.class, start).setup().get();
		// The user pans the map.
		((SupportMapFragment) pin.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.15, -8.61), 15));
		// Submitting reads the map's current camera target, not the extras it was started with.
		pin.onClickSubmitPin(null);
		Intent result = shadowOf(pin).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		// Coordinates come back as strings formatted to the digits given, so 41.15 stays "41.15".
		assertEquals("41.15", result.getStringExtra("latitude"));
		assertEquals("-8.61", result.getStringExtra("longitude"));
	}
}
