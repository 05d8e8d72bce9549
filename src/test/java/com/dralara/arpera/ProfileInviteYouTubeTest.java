/*
 * Drives the profile, invite and YouTube screens under Robolectric, with a user already signed in
 * through the SignedIn base class, whose helpers open, call, next, row and until the tests use.
 * Robolectric only records the activities a screen starts. So the tests read those intents from
 * the shadow activity, build the target activity themselves when needed and feed its result back
 * with receiveResult, which answer wraps. The MediaScanner provider, registered under the media
 * store's authority, lets the camera path turn a path into a file address. timerThreads takes
 * snapshots of scheduled-executor threads, so the last test can tell which timers the invite
 * screen started and wait for them to end.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.dralara.arpera.activities.InviteFriendsActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.activities.UserProfileActivity;
import com.dralara.arpera.activities.YouTubeSearchActivity;
import com.dralara.arpera.activities.YouTubeVideoInfoActivity;
import com.facebook.widget.WebDialog;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6, 7 and 8: the profile, the invite screen and the YouTube screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileInviteYouTubeTest extends SignedIn {

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if root does
	 * not contain it.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Answers the activity's last startActivityForResult with what the screen started returns. */
	static void answer(Activity screen, int code, Intent data) {
		// Activity.startActivity goes through startActivityForResult with request code -1, so
		// entries with a negative code are plain starts and are skipped. The first entry with a
		// real request code is the one answered. If the queue runs out first, the null entry makes
		// the loop throw NullPointerException.
		IntentForResult asked;
		do
			asked = shadowOf(screen).getNextStartedActivityForResult();
		while (asked.requestCode < 0);
		shadowOf(screen).receiveResult(asked.intent, code, data);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // NATIVE's BitmapFactory.decodeFile needs --add-opens java.base/java.io on JDK 17
	public void profileShowsCountersAndSavesNewNameAndPicture() throws Exception {
		// The room and post are created as ME, so the profile's counters must each read 1.
		String room = ((JSONObject) call(ME, "create_room", "name", "My Corner", "description", "d")).getString("id");
		call(ME, "create_post", "id_room", room, "message", "first");
		UserProfileActivity profile = open(UserProfileActivity.class);
		ListView list = profile.findViewById(R.id.userprofile_list);
		// Waits for all three list rows, because the counters arrive from the backend after the
		// screen is set up.
		until(() -> list.getAdapter().getCount() == 3);
		assertEquals("1", text(list, R.id.userprofile_created_rooms));
		assertEquals("1", text(list, R.id.userprofile_comments));
		// Row 1 is expected to open RoomActivity for the created room.
		row(list, 1).performClick();
		assertEquals(RoomActivity.class.getName(), next(profile).getComponent().getClassName());

		// The image is written where the app can read it by a file URI, which is handed back as
		// the picked result.
		File picked = new File(app.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), RoomChatTest.png());
		list.findViewById(R.id.userprofile_image).performClick();
		// The negative button takes the path that answers with a picked file. The positive one,
		// used in the camera test below, opens the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the click handler, which starts the picker for a result.
		shadowOf(Looper.getMainLooper()).idle();
		answer(profile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Peeking leaves the crop request in the queue, so answer can take it off again with the
		// cropper's result.
		IntentForResult crop = shadowOf(profile).peekNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// CropImage really runs on the request intent, and its recorded result code and intent go
		// back to the profile.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		answer(profile, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		ImageView side = profile.findViewById(R.id.sidebar_roundprofile_image);
		assertNotNull(side.getDrawable());

		((EditText) list.findViewById(R.id.userprofile_edittext_username)).setText("Alex Newname");
		profile.findViewById(R.id.userprofile_submit_user_changes).performClick();
		// Saving is async, so this waits until the latest dialog shows the saved message and not
		// just any dialog.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Profile saved.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The record is read back as ANA, so the check sees what the backend stored and not the
		// profile's own state.
		JSONObject saved = (JSONObject) call(ANA, "get_user", "id_user", me.getString("id"));
		assertEquals("Alex Newname", saved.getString("name"));
		assertTrue(saved.has("id_image"));
		profile.onBackPressed();
		// Back must finish the screen, and the app's current user must carry the new name
		// afterwards.
		assertTrue(profile.isFinishing());
		assertEquals("Alex Newname", app.getCurrentUser().name);
	}

	@Test
	public void inviteByMailSmsFeedAndRequest() throws Exception {
		InviteFriendsActivity screen = Robolectric.buildActivity(InviteFriendsActivity.class).setup().windowFocusChanged(true).get();
		// Clicks wait until at least 200 ms of wall-clock time have passed since the screen was
		// set up and focused.
		long shown = System.currentTimeMillis();
		until(() -> System.currentTimeMillis() > shown + 200);
		screen.onClickEmailButton(null);
		// The mail intent goes through a chooser, so the ACTION_SEND intent is read from the
		// chooser's EXTRA_INTENT.
		Intent mail = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.hasExtra(Intent.EXTRA_SUBJECT));
		screen.onClickMessageButton(null);
		// The SMS intent is started directly, with no chooser around it.
		Intent sms = next(screen);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.hasExtra("sms_body"));

		// WebDialog.sent is static and keeps entries from earlier tests, so this test's dialogs
		// are found from the list's size before the clicks. The feed dialog lands at that index
		// and the request dialog at the next one.
		int sent = WebDialog.sent.size();
		screen.onClickShareButton(null);
		assertEquals("feed", WebDialog.sent.get(sent).getString("action"));
		assertTrue(WebDialog.sent.get(sent).containsKey("caption"));
		screen.onClickInviteFriendsFacebook(null);
		assertEquals("apprequests", WebDialog.sent.get(sent + 1).getString("action"));
	}

	@Test
	public void youTubeSearchDetailsPlayAndPost() throws Exception {
		YouTubeSearchActivity search = open(YouTubeSearchActivity.class);
		((EditText) search.findViewById(R.id.youtube_searchbox)).setText("cats");
		// The search's own request is not answered here; the replies below are fed through update
		// instead.
		search.onClickSearch(null);
		// The screens still ask the fixed outside host; the stand-in's replies go in by their reply path.
		search.update(null, new JSONObject().put("notification", search.getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS))
				.put("response", webApi("youtube/v3/search?part=id&q=cats&maxResults=20")));
		search.update(null, new JSONObject().put("notification", search.getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO))
				.put("response", webApi("youtube/v3/videos?id=aRpCat00001&part=snippet,contentDetails,statistics")));
		ListView results = search.findViewById(R.id.youtube_searchresults);
		// Two rows are expected, and the video's details sit in row 1.
		until(() -> results.getAdapter().getCount() == 2);
		assertEquals("Funny cats compilation", text(row(results, 1), R.id.youtube_searchitem_title));
		row(results, 1).performClick();
		// The details screen is started for a result, so it can hand the chosen video back to the
		// search.
		IntentForResult details = shadowOf(search).getNextStartedActivityForResult();
		YouTubeVideoInfoActivity info = Robolectric.buildActivity(YouTubeVideoInfoActivity.class, details.intent).setup().get();
		assertEquals("Funny cats compilation", text(info.getWindow().getDecorView(), R.id.youtubevideo_title));
		assertEquals(View.VISIBLE, info.findViewById(R.id.youtubevideo_post).getVisibility());
		// Tapping the thumbnail is expected to start a viewer intent on the video's watch address.
		info.findViewById(R.id.youtubevideo_thumbnail).performClick();
		assertEquals("http://www.youtube.com/watch?v=aRpCat00001", next(info).getDataString());
		info.findViewById(R.id.youtubevideo_post).performClick();
		// The details screen's result goes back to the search. The search is expected to finish
		// and pass on the watch address as its "url" result.
		shadowOf(search).receiveResult(details.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertTrue(search.isFinishing());
		assertEquals("http://www.youtube.com/watch?v=aRpCat00001", shadowOf(search).getResultIntent().getStringExtra("url"));
	}

	@Test
	public void aFailedYouTubeSearchShowsTheSearchIconAgain() throws Exception {
		YouTubeSearchActivity search = open(YouTubeSearchActivity.class);
		// The search box is left empty here. The search view's visibility is read right after the
		// click, before any reply comes.
		search.onClickSearch(null);
		assertEquals(View.VISIBLE, search.findViewById(R.id.youtube_search).getVisibility());
		// A failure reply must hide that view again and bring the glass icon back.
		search.update(null, new JSONObject().put("notification", search.getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS)).put("failure", "000"));
		assertEquals(View.GONE, search.findViewById(R.id.youtube_search).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.youtube_search_glass).getVisibility());
	}

	@Test
	public void aLongYouTubeDescriptionKeepsTheLinesThatFitItsBox() throws Exception {
		Intent intent = new Intent(app, YouTubeVideoInfoActivity.class).putExtra("title", "Cats").putExtra("thumb", "t").putExtra("id", "aRpCat00001")
				.putExtra("description", "Cats jumping, sleeping and falling off sofas. ".repeat(60));
		YouTubeVideoInfoActivity info = Robolectric.buildActivity(YouTubeVideoInfoActivity.class, intent).setup().get();
		TextView description = info.findViewById(R.id.youtubevideo_description);
		until(() -> description.getHeight() > 0);
		int fit = description.getLayout().getLineForVertical(description.getHeight()) + 1;
		assertTrue(description.getLineCount() > fit);
		// regulate is expected to report a change and cap the lines at exactly that count.
		assertTrue(info.regulate());
		assertEquals(fit, description.getMaxLines());
	}

	/** The device's media scanner, which the platform asks before it hands a file to the camera: keeps the file's address. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * Returning true lets Robolectric finish setting up the provider. The other methods return
		 * empty values, because only call is used.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraShotTurnedBy270DegreesIsTurnedBack() throws Exception {
		// Registering under MediaStore.AUTHORITY routes the platform's media store calls to this
		// provider for this test.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		UserProfileActivity profile = open(UserProfileActivity.class);
		profile.findViewById(R.id.userprofile_image).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Plain starts (negative codes) are skipped, as answer does, but the chooser is kept so
		// the camera intent inside it can be read.
		IntentForResult chooser;
		do
			chooser = shadowOf(profile).getNextStartedActivityForResult();
		while (chooser.requestCode < 0);
		Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// Builds an 80 by 40 image where columns 0 to 39 are red and 40 to 79 are blue. For
		// example, index 85 is column 5, so it is red.
		int[] pixels = new int[80 * 40];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % 80 < 40 ? Color.RED : Color.BLUE;
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(pixels, 80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Only the EXIF orientation marks the shot as turned. Its pixels stay landscape.
		ExifInterface exif = new ExifInterface(shot);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();
		// An empty result intent is enough, because the profile already knows the file it asked
		// the camera to write.
		shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		// The left (red) half of the shot is its bottom once turned upright.
		Bitmap upright = BitmapFactory.decodeFile(shot);
		// BitmapFactory.decodeFile ignores EXIF orientation, so a portrait result shows that the
		// pixels in the file itself were turned.
		assertTrue(upright.getHeight() > upright.getWidth());
		assertTrue(Color.blue(upright.getPixel(upright.getWidth() / 2, 1)) > 200);
	}

	/** Threads of timers (scheduled executors), waiting or running. */
	static Set<Thread> timerThreads() {
		// Each thread whose current stack holds a frame of ScheduledThreadPoolExecutor, or of its
		// inner classes, counts as a timer. This covers threads idle in its work queue as well as
		// busy ones.
		Set<Thread> timers = new HashSet<Thread>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))
					timers.add(thread);
		});
		return timers;
	}

	@Test
	public void leavingInviteScreenStopsItsPulsesAndTimer() {
		// before holds the timers that already exist, so only threads that appear after the screen
		// opens are counted as the screen's.
		Set<Thread> before = timerThreads(), screens = new HashSet<Thread>();
		ActivityController<InviteFriendsActivity> invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().windowFocusChanged(true);
		// Each poll adds the current timer threads and removes the earlier ones. It waits for at
		// least one new timer and at least three running animations.
		until(() -> {
			screens.addAll(timerThreads());
			screens.removeAll(before);
			return !screens.isEmpty() && ValueAnimator.getCurrentAnimationsCount() >= 3;
		});
		// Going through pause, stop and destroy is the normal exit path, and both the animations
		// and those threads must then end.
		invite.pause().stop().destroy();
		until(() -> ValueAnimator.getCurrentAnimationsCount() == 0 && screens.stream().noneMatch(Thread::isAlive));
	}
}
