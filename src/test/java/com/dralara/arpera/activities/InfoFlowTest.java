/*
 * Exercises RoomActivity and ChatActivity, both InfoFlowActivity screens, end to end against the
 * backend. The tests cover loading and paging posts, every composer kind, pending posts and their
 * withdrawal, pushes, Facebook invites, and the quote, sound and pin screens. @Before logs both
 * users in, writes the login into the app's preferences and opens a cached Facebook session, then
 * has the friend create the room "Plaza". Helpers read the adapter's items directly. waitFor turns
 * the asynchronous replies into ordered checks: it idles the main looper until a condition holds,
 * or fails after ten seconds.
 */
package com.dralara.arpera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.dralara.arpera.R;
import com.dralara.arpera.StandInServers;
import com.dralara.arpera.adapters.EmojisAdapter;
import com.dralara.arpera.enums.BubbleType;
import com.dralara.arpera.models.Post;
import com.facebook.Session;
import com.facebook.StandIn;
import com.facebook.widget.WebDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The room timeline and the chat (InfoFlowActivity) as the app opens them, with the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoFlowTest extends StandInServers {
	/**
	 * ME is the account the app is signed in as; FRIEND is that account's first friend, whose
	 * posts show on the left.
	 */
	static final String ME = StandIn.get("id"), FRIEND = StandIn.get("friend.1.id");
	/**
	 * Set again before each test: the friend's backend user id and the id of the room the friend
	 * owns.
	 */
	String friendId, room;

	/** Both users log in to the backend; this one is signed in as LoginActivity leaves it. */
	@Before
	public void signIn() throws Exception {
		// The do_login reply is stored unchanged as "userobject", the way LoginActivity leaves it.
		JSONObject me = (JSONObject) call("do_login", ME);
		friendId = ((JSONObject) call("do_login", FRIEND)).getString("id");
		RuntimeEnvironment.getApplication().getSharedPreferences("zappeo", 0).edit().putString("userobject", me.toString())
				.putString("fbID", ME).putString("fbAT", StandIn.get("token")).putString("dID", "").commit();
		// The token goes under "token" in "com.facebook.standin" so that
		// openActiveSessionFromCache on the next line finds a session; the invite test needs one.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.standin", 0).edit().putString("token", StandIn.get("token")).commit();
		Session.openActiveSessionFromCache(RuntimeEnvironment.getApplication());
		// Because the friend owns the room, ME's posts show on the right, and the friend can lock
		// the room later with edit_room.
		room = ((JSONObject) call("create_room", FRIEND, "name", "Plaza", "description", "d")).getString("id");
	}

	static Object call(String path, String fb, String... kv) throws Exception {
		// ME sends the token StandIn hands out; any other account sends "t".
		return post(path, fb, fb.equals(ME) ? StandIn.get("token") : "t", kv);
	}

	JSONArray stored() throws Exception {
		// Type "newer" from timestamp 0 returns the room's posts oldest first, so a post sent
		// third sits at index 2.
		return (JSONArray) call("get_posts", ME, "id_room", room, "type", "newer", "timestamp", "0");
	}

	static String mediaType(String id) throws Exception {
		// The reply's content type shows which format a stored image or sound was uploaded in.
		return new URL("http://127.0.0.1:8480/get_image/" + id).openConnection().getContentType();
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. Each pass advances the main looper 20 ms so posted
		// callbacks run, and the sleep gives background HTTP threads time to reply. A timeout
		// fails with "timed out: " and the label.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	static <T extends Activity> T open(Class<T> type, String id, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", id).putExtra("name", name);
		// setup takes the screen through creation, start and resume, so it has already sent its
		// first load.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String texts(InfoFlowActivity a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.mAdapter.getCount(); i++)
			b.append(a.mAdapter.getItem(i).post_description).append(a.mAdapter.getItem(i).fakePost ? "?" : "").append('|');
		return b.toString();
	}

	static BubbleType bubble(InfoFlowActivity a, int position) {
		// Builds the row for the position and reads the "type" field of its tag: the bubble the
		// adapter chose.
		return ReflectionHelpers.getField(a.mAdapter.getView(position, null, a.myListView).getTag(), "type");
	}

	static Post last(InfoFlowActivity a) {
		return a.mAdapter.getItem(a.mAdapter.getCount() - 1);
	}

	/** Sends what the composer holds; the post shows at once as pending, then as the server's. */
	static void send(InfoFlowActivity a, String text) throws InterruptedException {
		a.composerText.setText(text);
		a.findViewById(R.id.composerSend).performClick();
		// The post shows at once as pending, with the text, and the composer is emptied before any
		// reply comes.
		assertTrue(last(a).fakePost);
		assertEquals(text, last(a).post_description);
		assertEquals("", a.composerText.getText().toString());
		// Confirmation is when no pending post remains and the last item is the sent text with a
		// server id.
		waitFor("confirmed", () -> !a.mAdapter.hasFakes() && text.equals(last(a).post_description) && last(a).post_id != null);
	}

	@Test
	public void roomOpenedShowsItsPostsAndANewTextPostStaysAfterReopening() throws Exception {
		call("create_post", FRIEND, "id_room", room, "message", "hello");
		call("create_post", ME, "id_room", room, "message", "hi there");
		RoomActivity a = open(RoomActivity.class, room, "Plaza");
		waitFor("posts", () -> a.mAdapter.getCount() == 2);
		assertEquals("hello|hi there|", texts(a));
		// The friend's post shows as a left bubble and ME's as a right one.
		assertEquals(BubbleType.LEFT_DESCRIPTION, bubble(a, 0));
		assertEquals(BubbleType.RIGHT_DESCRIPTION, bubble(a, 1));
		// The watermark shows the room name in capitals, between quotes.
		assertEquals("'PLAZA'", ((TextView) a.findViewById(R.id.room_watermark)).getText().toString());

		send(a, "new one");
		assertEquals("new one", stored().getJSONObject(2).getString("description"));
		RoomActivity again = open(RoomActivity.class, room, "Plaza");
		// A fresh screen loads from the server, so the new post there shows it was stored.
		waitFor("reopened", () -> texts(again).equals("hello|hi there|new one|"));
	}

	@Test
	public void scrollingUpLoadsTheOlderPage() throws Exception {
		// Twenty-five posts is more than the first page of 20.
		for (int i = 1; i <= 25; i++)
			call("create_post", FRIEND, "id_room", room, "message", "p" + i);
		RoomActivity a = open(RoomActivity.class, room, "Plaza");
		waitFor("latest page", () -> a.mAdapter.getCount() == 20);
		// Sleeping and idling for 300 ms gives any further load time to arrive; a count still at
		// 20 shows the older page waits for a scroll.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(20, a.mAdapter.getCount());
		// The latest page runs p6 to p25, and the list starts scrolled down from its top.
		assertEquals("p6", a.mAdapter.getItem(0).post_description);
		assertTrue(a.myListView.getFirstVisiblePosition() > 0);

		// Scrolling to the top asks for the older page, which puts p1 to p5 in front.
		a.myListView.setSelection(0);
		waitFor("older page", () -> a.mAdapter.getCount() == 25);
		assertEquals("p1", a.mAdapter.getItem(0).post_description);
		assertEquals("p25", last(a).post_description);
	}

	/** Starts a composer option and returns the screen it opened, for its result. */
	static Intent option(InfoFlowActivity a, String label) {
		ViewGroup options = (ViewGroup) a.findViewById(R.id.room_composer_options);
		((ViewGroup) a.findViewById(R.id.room_composer)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		for (int i = 0; i < options.getChildCount(); i++)
			if (((Button) options.getChildAt(i)).getText().toString().equals(label))
				options.getChildAt(i).performClick();
		assertEquals(View.GONE, options.getVisibility());
		// Emoji opens a grid on the same screen, so no activity is started; every other option
		// starts one for its result.
		return label.equals("Emoji") ? null : shadowOf(a).getNextStartedActivityForResult().intent;
	}

	static byte[] picture(Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** Returns a result to the screen and waits for the post it makes to be confirmed. */
	static Post result(InfoFlowActivity a, Intent started, int code, Intent data) throws InterruptedException {
		// The count is taken before the result, which must add exactly one pending post.
		int count = a.mAdapter.getCount();
		shadowOf(a).receiveResult(started, code, data);
		assertEquals(count + 1, a.mAdapter.getCount());
		assertTrue(last(a).fakePost);
		waitFor("confirmed", () -> !a.mAdapter.hasFakes() && a.mAdapter.getCount() == count + 1);
		return last(a);
	}

	@Test
	public void aPostOfEachKindGoesToTheServerAndShowsWithItsBubble() throws Exception {
		RoomActivity a = open(RoomActivity.class, room, "Plaza");

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		new FileOutputStream(png).write(picture(Bitmap.CompressFormat.PNG));
		// A picked gallery picture is not posted directly: the screen first sends it to CropImage.
		shadowOf(a).receiveResult(option(a, "Gallery"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		ShadowActivity cropped = shadowOf(Robolectric.buildActivity(CropImage.class, crop.intent).setup().get());
		// The crop's own result is what makes the post.
		result(a, crop.intent, cropped.getResultCode(), cropped.getResultIntent());

		// The quote screen hands back the picture's bytes under "bytes".
		Intent quote = new Intent().putExtra("bytes", picture(Bitmap.CompressFormat.PNG));
		result(a, option(a, "Quote"), Activity.RESULT_OK, quote);
		String video = "http://www.youtube.com/watch?v=abc";
		result(a, option(a, "Video"), Activity.RESULT_OK, new Intent().putExtra("url", video));
		// The device is elsewhere: the pin, not the device's position, is the post's place.
		a.app().comunicate().defineLocationValues("Home", 41.0, 2.0);
		Intent place = new Intent().putExtra("latitude", "40.4").putExtra("longitude", "-3.7").putExtra("locality", "Sol");
		result(a, option(a, "Place"), Activity.RESULT_OK, place);

		option(a, "Emoji");
		assertEquals(View.VISIBLE, a.emojiGrid.getVisibility());
		int count = a.mAdapter.getCount();
		// Picks the grid's first emoji, whose code is compared with the stored post below.
		a.emojiGrid.performItemClick(null, 0, 0);
		assertEquals(View.GONE, a.emojiGrid.getVisibility());
		assertTrue(last(a).fakePost);
		waitFor("emoji", () -> !a.mAdapter.hasFakes() && a.mAdapter.getCount() == count + 1);

		File sound = new File(Environment.getExternalStorageDirectory(), "audiorecordtest.mp4");
		// Writes the file the voice screen records into, so the upload has content. Even the
		// canceled result still posts it, as result asserts.
		new FileOutputStream(sound).write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0 });
		Post voice = result(a, option(a, "Voice"), Activity.RESULT_CANCELED, null);

		JSONArray s = stored();
		assertEquals(6, s.length());
		// The cropped gallery picture is stored as JPEG, while the quote keeps PNG.
		assertEquals("image/jpeg", mediaType(s.getJSONObject(0).getString("image")));
		assertEquals("image/png", mediaType(s.getJSONObject(1).getString("image")));
		assertEquals(video, s.getJSONObject(2).getString("description"));
		assertEquals(40.4, s.getJSONObject(3).getDouble("latitude"), 1e-9);
		assertEquals(-3.7, s.getJSONObject(3).getDouble("longitude"), 1e-9);
		assertEquals("Sol", s.getJSONObject(3).getString("locality"));
		// An emoji post stores the emoji's code under "image".
		assertEquals(new EmojisAdapter(a).getEmojiCode(0), s.getJSONObject(4).getString("image"));
		assertEquals("audio/mp4", mediaType(s.getJSONObject(5).getString("audio")));

		BubbleType[] bubbles = { BubbleType.LEFT_IMAGEYOUTUBE, BubbleType.LEFT_IMAGEYOUTUBE, BubbleType.LEFT_IMAGEYOUTUBE,
				BubbleType.LEFT_IMAGEYOUTUBE, BubbleType.LEFT_EMOJI, BubbleType.LEFT_AUDIO };
		for (int i = 0; i < 6; i++) {
			// The adapter must hold the posts in the server's order, matched by id.
			assertEquals(s.getJSONObject(i).getString("id"), a.mAdapter.getItem(i).post_id);
			assertEquals(bubbles[i], bubble(a, i));
		}

		// A tap on the voice note's bubble plays it.
		String url = a.getString(R.string.server_name) + a.getString(R.string.server_get_image) + voice.post_audio;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Scrolls so position 6 is laid out; getChildAt counts from the first visible row, hence
		// the subtraction.
		a.myListView.setSelection(6);
		ShadowLooper.idleMainLooper();
		View row = a.myListView.getChildAt(6 - a.myListView.getFirstVisiblePosition());
		row.findViewById(R.id.post_left_image).performClick();
		// The adapter's postIDPlaying names the post whose sound is playing.
		waitFor("playing", () -> voice.post_id.equals(ReflectionHelpers.getField(a.mAdapter, "postIDPlaying")));
	}

	@Test
	public void chatShowsTheMessagesBothWaysAndASentOneAtOnce() throws Exception {
		// do_login again returns ME's backend user id, which the friend's message is addressed to.
		JSONObject me = (JSONObject) call("do_login", ME);
		call("send_message", FRIEND, "id_user", me.getString("id"), "message", "hey you");
		call("send_message", ME, "id_user", friendId, "message", "hey back");
		call("create_post", FRIEND, "id_room", room, "message", "hello");
		// The chat is opened from a room, which stays open behind it with its own posts only.
		RoomActivity behind = open(RoomActivity.class, room, "Plaza");
		// The room loads its post before the chat opens.
		waitFor("room", () -> behind.mAdapter.getCount() == 1);
		ChatActivity a = open(ChatActivity.class, friendId, "Ana");
		waitFor("messages", () -> a.mAdapter.getCount() == 2);
		// Messages from both sides show in order: the friend's on the left, ME's on the right.
		assertEquals("hey you|hey back|", texts(a));
		assertEquals(BubbleType.LEFT_DESCRIPTION, bubble(a, 0));
		assertEquals(BubbleType.RIGHT_DESCRIPTION, bubble(a, 1));

		send(a, "see you");
		assertEquals(BubbleType.RIGHT_DESCRIPTION, bubble(a, 2));
		// From the friend's side the sent message is stored third, after the two earlier ones.
		JSONArray s = (JSONArray) call("get_messages", FRIEND, "id_user", me.getString("id"), "type", "newer", "timestamp", "0");
		assertEquals("see you", s.getJSONObject(2).getString("description"));
		// The room behind holds only its own post; the chat's messages do not join it.
		assertEquals("hello|", texts(behind));
	}

	@Test
	public void aFailedSendWithdrawsThePendingPost() throws Exception {
		call("create_post", FRIEND, "id_room", room, "message", "hello");
		RoomActivity a = open(RoomActivity.class, room, "Plaza");
		waitFor("posts", () -> a.mAdapter.getCount() == 1);
		// The owner locks the room meanwhile: the backend refuses the post (412).
		call("edit_room", FRIEND, "id_room", room, "password", "secret");
		a.composerText.setText("too late");
		a.findViewById(R.id.composerSend).performClick();
		// The refused post shows first as pending, marked by "?".
		assertEquals("hello|too late?|", texts(a));
		waitFor("withdrawn", () -> !a.mAdapter.hasFakes());
		assertEquals("hello|", texts(a));
		// The server has kept only the friend's post.
		assertEquals(1, ((JSONArray) call("get_posts", FRIEND, "id_room", room, "type", "newer", "timestamp", "0")).length());
		// Unlocked again: the next send is confirmed and a later post of the friend joins the list.
		call("edit_room", FRIEND, "id_room", room, "password", "");
		send(a, "second try");
		call("create_post", FRIEND, "id_room", room, "message", "welcome");
		// This broadcast, with type "p" and the room id, makes the open screen fetch the room's
		// newer posts.
		a.sendBroadcast(new Intent("ArperaNotificationAlert").putExtra("type", "p").putExtra("id", room));
		waitFor("pushed", () -> texts(a).equals("hello|second try|welcome|"));
	}

	@Test
	public void invitingFacebookFriendsSendsTheRoomInvite() throws Exception {
		RoomActivity a = open(RoomActivity.class, room, "Plaza");
		// WebDialog.sent records the requests sent; it is cleared so requests from earlier tests
		// don't count.
		WebDialog.sent.clear();
		a.onClickInviteFromFacebook();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// The invite first opens the friend picker.
		assertEquals(PickerActivity.FRIEND_PICKER, picker.intent.getData());
		JSONArray friends = new JSONArray().put(new JSONObject().put("id", FRIEND).put("name", "Ana Ruiz"));
		// The picker returns the chosen friends as a JSON array string under "selectedFriends".
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selectedFriends", friends.toString()));
		List<Bundle> sent = WebDialog.sent;
		assertEquals(1, sent.size());
		assertEquals("apprequests", sent.get(0).getString("action"));
		assertEquals(FRIEND, sent.get(0).getString("to"));
		// The message names the room, and the request's data carries its id and name.
		assertEquals("Join me in Plaza on Arpera", sent.get(0).getString("message"));
		JSONObject data = new JSONObject(sent.get(0).getString("data"));
		assertEquals(room, data.getString("id_room"));
		assertEquals("Plaza", data.getString("name_room"));
		// The room has no password, so none is sent.
		assertFalse(data.has("password"));
	}

	/** The friend posts text and the push brings it. */
	static void pushed(InfoFlowActivity a, String room, String text) throws Exception {
		call("create_post", FRIEND, "id_room", room, "message", text);
		a.sendBroadcast(new Intent("ArperaNotificationAlert").putExtra("type", "p").putExtra("id", room));
		// The text must be the last item, with the list still starting from the first post.
		waitFor("pushed", () -> texts(a).startsWith("hello|") && texts(a).endsWith(text + "|"));
	}

	@Test
	public void postsArrivingWithTwoPendingOrAWithdrawnOneKeepTheListAndItsSides() throws Exception {
		call("create_post", FRIEND, "id_room", room, "message", "hello");
		RoomActivity a = open(RoomActivity.class, room, "Plaza");
		waitFor("posts", () -> a.mAdapter.getCount() == 1);
		// Two sends go out back to back, so two posts are pending at once.
		for (String text : new String[] { "one", "two" }) {
			a.composerText.setText(text);
			a.findViewById(R.id.composerSend).performClick();
		}
		// The label marks this as the point where a send is confirmed; the wait ends once getList
		// holds two entries.
		waitFor("a send confirmed", () -> a.mAdapter.getList().size() == 2);
		pushed(a, room, "welcome");
		call("edit_room", FRIEND, "id_room", room, "password", "secret");
		a.composerText.setText("too late");
		a.findViewById(R.id.composerSend).performClick();
		// While the room is locked this send is refused and withdrawn, as in
		// aFailedSendWithdrawsThePendingPost.
		waitFor("withdrawn", () -> !a.mAdapter.hasFakes());
		call("edit_room", FRIEND, "id_room", room, "password", "");
		// Pushes arriving after two pending posts and after a withdrawn one must still keep the
		// list in order.
		pushed(a, room, "again");
		// The friend's two posts in a row keep one side.
		assertEquals(bubble(a, a.mAdapter.getCount() - 2), bubble(a, a.mAdapter.getCount() - 1));
	}

	@Test
	public void anEmptyQuoteAsksForTextInsteadOfPosting() throws Exception {
		QuoteActivity q = Robolectric.buildActivity(QuoteActivity.class).setup().get();
		// The post button is clicked with the quote body still empty.
		q.findViewById(R.id.quote_post).performClick();
		// The screen stays open and an alert asks for the quote text.
		assertFalse(q.isFinishing());
		assertEquals(q.getString(R.string.quote_author_validquotebody), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void recordingOrPlayingAgainLetsTheEarlierRecorderAndPlayerGo() throws Exception {
		SoundMessageActivity a = Robolectric.buildActivity(SoundMessageActivity.class).setup().get();
		// Starts a recording; the second click below must release this recorder.
		a.onClickRecordButton(null);
		MediaRecorder recorder = ReflectionHelpers.getField(a, "mRecorder");
		a.onClickRecordButton(null);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		String sound = new File(Environment.getExternalStorageDirectory(), "audiorecordtest.mp4").getAbsolutePath();
		// Registers the recorded file's path so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		a.onClickPlayButton(null);
		MediaPlayer player = ReflectionHelpers.getField(a, "mPlayer");
		a.onClickPlayButton(null);
		// The player from the first play has ended by the time the second play starts.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aPickedPlaceKeepsTheAddressOfItsOwnPointOnly() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPinActivity.class).putExtra("latitude", 38.7075).putExtra("longitude", -9.1364);
		LocationPinActivity pin = Robolectric.buildActivity(LocationPinActivity.class, intent).setup().get();
		// The first address is looked up for the point the screen was started with.
		waitFor("first address", () -> pin.map_pin_center_label.getText().toString().equals("Praca do Comercio, Lisboa"));
		// The replies are handed over here, in the order a slow network may bring them.
		List<ResponseHandlerInterface> asked = new ArrayList<ResponseHandlerInterface>();
		// From here each lookup's handler is kept instead of sent, so the test chooses the order
		// the replies arrive in.
		pin.aClient = new AsyncHttpClient() {
			@Override
			public RequestHandle get(String url, ResponseHandlerInterface handler) {
				asked.add(handler);
				return null;
			}
		};
		pin.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4169, -3.7035), 15));
		pin.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.8656, 2.3212), 15));
		((JsonHttpResponseHandler) asked.get(1)).onSuccess(webApi("maps/api/geocode/json?latlng=48.8656,2.3212"));
		((JsonHttpResponseHandler) asked.get(0)).onSuccess(webApi("maps/api/geocode/json?latlng=40.4169,-3.7035"));
		assertEquals("Place de la Concorde, Paris", pin.map_pin_center_label.getText().toString());

		pin.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5219, 13.4132), 15));
		// A page that is not JSON, sent with status 200, ends as a lost connection does.
		((JsonHttpResponseHandler) asked.get(2)).onSuccess(200, null, "<html><body>Try again later</body></html>");
		String unknown = pin.getString(R.string.arpera_unknown_location);
		waitFor("unknown place", () -> pin.map_pin_center_label.getText().toString().equals(unknown));
		pin.onClickSubmitPin(null);
		// The result gives the latest point as strings, with the unknown-location text as its
		// locality.
		assertEquals("52.5219", shadowOf(pin).getResultIntent().getStringExtra("latitude"));
		assertEquals(unknown, shadowOf(pin).getResultIntent().getStringExtra("locality"));
	}
}
