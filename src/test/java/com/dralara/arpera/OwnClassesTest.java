/*
 * Exercises the app's screens, adapters and models under Robolectric, with native graphics so that
 * bitmap pixels and text measurements are real values. Every test that builds an app screen first
 * calls signIn from StandInsTest. Adapter and model tests work against a bare Activity or no
 * screen at all. The helpers here check that a picture is round, create a room with one post and
 * open it, read a TextView's text, and build a Post from JSON. openRoom creates the room as the
 * signed-in user, so it must run after signIn.
 */
package com.dralara.arpera;

import static com.dralara.arpera.StandInsTest.app;
import static com.dralara.arpera.StandInsTest.backend;
import static com.dralara.arpera.StandInsTest.signIn;
import static com.dralara.arpera.StandInsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.QuoteActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.activities.UserProfileActivity;
import com.dralara.arpera.activities.YouTubeSearchActivity;
import com.dralara.arpera.adapters.AppFriendAdapter;
import com.dralara.arpera.adapters.RoomAdapter;
import com.dralara.arpera.enums.BubbleType;
import com.dralara.arpera.models.ArperaNotification;
import com.dralara.arpera.models.ImageWithQuote;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.User;
import com.dralara.arpera.tools.BetterEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app's own classes that the first commit lacked, at work through their callers (issue 3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnClassesTest extends StandInServers {

	/**
	 * Passes when the bitmap is square, its four corner pixels are fully transparent (alpha 0) and
	 * its centre is opaque (alpha 255), which is what a circle cut from a square leaves. For a 100
	 * px bitmap, s is 99, so it checks the corners (0,0), (99,0), (0,99) and (99,99) and the
	 * centre (49,49). The cast throws ClassCastException if the view holds any drawable other than
	 * a BitmapDrawable.
	 */
	static void assertRound(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// s is the last valid pixel index, not the size, so the corner coordinates stay inside the
		// bitmap.
		int s = b.getWidth() - 1;
		assertEquals(b.getWidth(), b.getHeight());
		for (int[] corner : new int[][] { { 0, 0 }, { s, 0 }, { 0, s }, { s, s } })
			assertEquals(0, Color.alpha(b.getPixel(corner[0], corner[1])));
		assertEquals(255, Color.alpha(b.getPixel(s / 2, s / 2)));
	}

	/** Opens a room the signed-in user made at locality and posted text in, once its info has come. */
	static RoomActivity openRoom(String locality, String text) throws Exception {
		// The room is created on the backend before the screen opens, so RoomActivity finds it and
		// its one post by the id passed as an extra.
		String id = backend("create_room", "name", "Reading corner", "description", "Books", "locality", locality).getString("id");
		backend("create_post", "id_room", id, "message", text);
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class,
				new Intent(app(), RoomActivity.class).putExtra("id", id).putExtra("name", "Reading corner")).setup().get();
		// Both views only exist once the room info and the post have been laid out, and callers
		// read them straight after this returns.
		until(() -> room.findViewById(R.id.roominfo_location) != null && room.findViewById(R.id.post_left_description) != null);
		return room;
	}

	/**
	 * Throws ClassCastException if the id names a view other than a TextView, and
	 * NullPointerException if it is not under view.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenuAndProfileShowARoundPicture() throws Exception {
		signIn();
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		StandInsTest.pickAndCrop(profile);
		// The field is read by name through reflection, so renaming it in UserProfileActivity
		// breaks this test without any compile error.
		assertRound((ImageView) ReflectionHelpers.getField(profile, "userImageProfileSidebar"));
		// The next screen's side menu shows the round picture the profile saved.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertRound((ImageView) ReflectionHelpers.getField(home, "userImageProfileSidebar"));
	}

	@Test
	public void youTubeReplyBecomesAListOfVideos() throws Exception {
		signIn();
		YouTubeSearchActivity search = Robolectric.buildActivity(YouTubeSearchActivity.class).setup().get();
		// The Data API stand-in's replies, handed to the screen as ServerComunication posts them.
		search.update(null, new JSONObject().put("notification", search.getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS))
				.put("response", webApi("youtube/v3/search?q=cats+surfing")));
		search.update(null, new JSONObject().put("notification", search.getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO))
				.put("response", webApi("youtube/v3/videos?id=aRpCat00001,aRpSurf0006")));
		// Runs the work the two updates posted to the main looper, so the rows exist before they
		// are counted.
		ShadowLooper.idleMainLooper();
		ListView list = search.findViewById(R.id.youtube_searchresults);
		// getChildCount counts only laid-out rows, so all three rows must fit on screen.
		assertEquals(3, list.getChildCount());
		View row = list.getChildAt(2);
		assertEquals("Surfing big waves at Nazare", text(row, R.id.youtube_searchitem_title));
		assertEquals("Ocean Views", text(row, R.id.youtube_searchitem_channeltitle));
		// The view count is expected to be grouped in threes with spaces and followed by the
		// localized views string.
		assertEquals("964 207 " + search.getString(R.string.youtube_views), text(row, R.id.youtube_searchitem_views));
		// The duration is expected as hours, minutes and seconds, with two digits each.
		assertEquals("01:02:03", text(row, R.id.youtube_searchitem_duration));
	}

	@Test
	public void longRoomLocationShrinksToFitItsView() throws Exception {
		signIn();
		RoomActivity room = openRoom("Rua Nova do Almada junto ao Largo do Chiado, Lisboa", "Hello");
		TextView location = room.findViewById(R.id.roominfo_location), label = room.findViewById(R.id.roominfo_location_label);
		// The long address must make the location text smaller than its label's text, which keeps
		// the default size.
		assertTrue(location.getTextSize() < label.getTextSize());
		// The space the text may fill is the view width less the left and right compound paddings,
		// the same measure the text must fit in.
		float width = location.getWidth() - location.getCompoundPaddingLeft() - location.getCompoundPaddingRight();
		assertTrue(location.getPaint().measureText(location.getText().toString()) <= width);
	}

	@Test
	public void bubbleTextIsNoWiderThanItsLongestLine() throws Exception {
		signIn();
		RoomActivity room = openRoom("Lisboa", "A bubble keeps to its words even when they wrap over several lines of the room timeline");
		TextView text = room.findViewById(R.id.post_left_description);
		Layout layout = text.getLayout();
		// The text has to wrap, or the width check below would only compare one line against
		// itself.
		assertTrue(layout.getLineCount() > 1);
		float longest = 0;
		for (int i = 0; i < layout.getLineCount(); i++)
			longest = Math.max(longest, layout.getLineMax(i));
		// The bubble is expected to shrink to its longest wrapped line (rounded up) plus paddings,
		// rather than keep the full width it could take.
		assertTrue(text.getWidth() <= Math.ceil(longest) + text.getCompoundPaddingLeft() + text.getCompoundPaddingRight());
	}

	@Test
	public void movingTheCursorInTheQuoteReachesQuoteActivity() throws Exception {
		signIn();
		QuoteActivity quote = Robolectric.buildActivity(QuoteActivity.class).setup().get();
		BetterEditText body = quote.findViewById(R.id.quote_body);
		// Inserting at index 1 needs the body to already hold at least one character, or
		// Editable.insert throws.
		body.getText().insert(1, "Carpe diem");
		// Its listener keeps the cursor between the quotes.
		body.setSelection(0);
		assertEquals(1, body.getSelectionStart());
		body.setSelection(body.length());
		assertEquals(body.length() - 1, body.getSelectionStart());
	}

	/**
	 * Builds a Post only from its id, its description and a nested user whose name is "User "
	 * followed by the user id.
	 */
	static Post post(String id, String user, String text) throws Exception {
		return new Post(new JSONObject().put("id", id).put("description", text).put("user", new JSONObject().put("id", user).put("name", "User " + user)));
	}

	@Test
	public void chatAdapterDropsFakesAndRepeatedPostsWithTheirSides() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// "1" is the signed-in user's id the adapter is given, so posts by user "2" are someone
		// else's.
		RoomAdapter chat = new RoomAdapter(screen, R.layout.layout_room_left_textnewbubble, new ArrayList<Post>(), "1");
		chat.add(post("7", "2", "hi"));
		chat.add(post("7", "1", "hi again"));
		chat.add(post("9", "2", "bye"));
		// The fake post is added only to be dropped again, which checks that removeAllFakes leaves
		// the three real posts alone.
		chat.addFake(new Post("sent", null, null, 0, "1", null, "Me"));
		chat.removeAllFakes(true);
		assertEquals(3, chat.getCount());
		// The second post with id 7 ("hi again") is the one dropped, because "bye" then sits at
		// index 1.
		chat.removeDups();
		assertEquals(2, chat.getCount());
		assertEquals("bye", chat.getItem(1).post_description);
		// A post by user 2, who is not the adapter's user "1", is expected to get a left bubble
		// after the removal.
		assertEquals(BubbleType.LEFT_DESCRIPTION, ReflectionHelpers.getField(chat.getView(1, null, new ListView(screen)).getTag(), "type"));
	}

	@Test
	public void aFriendSortedInFrontLeavesTheOthersChecks() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The checks must follow the user and not the row position: Ben (id 2) is checked at row
		// 0, and then Ana is added, whom the test name has sorted in front.
		AppFriendAdapter friends = new AppFriendAdapter(screen, R.layout.layout_single_appfriend_new, new ArrayList<User>());
		friends.add(new User("Ben", 2, "b"));
		friends.toggleChecked(0, true);
		friends.add(new User("Ana", 1, "a"));
		assertEquals("[2]", friends.getAllCheckedIDs().toString());
	}

	@Test
	public void notificationsEqualButForTheUserNameHashAlike() throws Exception {
		// The second put replaces the user entry in this same object, so b is read with id 3, type
		// post, date 5 and user 9, and only the username differs.
		JSONObject json = new JSONObject().put("id", "3").put("type", "post").put("date", 5);
		ArperaNotification a = new ArperaNotification(json.put("user", new JSONObject().put("id", "9").put("username", "Ana")));
		ArperaNotification b = new ArperaNotification(json.put("user", new JSONObject().put("id", "9").put("username", "Ana Ruiz")));
		assertEquals(a, b);
		// The set keeps one entry only if equals and hashCode both ignore the username.
		assertEquals(1, new HashSet<ArperaNotification>(Arrays.asList(a, b)).size());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void quoteCardKeepsItsSizeInPixels() throws Exception {
		// The xhdpi qualifier gives a density of 2, so a quote size of 30 shows that the size is
		// kept in pixels and not scaled by density.
		ImageWithQuote card = new ImageWithQuote(true);
		card.quoteText = "Carpe diem, seize the day, trust the morrow";
		card.authorText = "";
		// generate draws the card into a new bitmap, using the app context for resources.
		Bitmap b = card.generate(app());
		assertEquals(30, card.quoteSize, 0);
		// Two lines at 30 px start a third of the 240 px box down; three or more would start at its top.
		for (int y = 60; y < 140; y++)
			for (int x = 60; x < 540; x++)
				assertEquals(0, Color.alpha(b.getPixel(x, y)));
	}
}
