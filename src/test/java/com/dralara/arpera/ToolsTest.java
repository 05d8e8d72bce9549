/*
 * Checks Tools helpers both directly and as a room screen uses them. decodeFile must sample a
 * large image down. iOSStringFormat must insert values holding "$" and "\" unchanged. A post
 * naming a YouTube channel URL rather than a video must still get the YouTube mark. The second
 * test reuses StandInsTest.signIn and backend, so the account is signed in before the room and its
 * post are created.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.dralara.arpera.activities.RoomActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Tools' rules under the screens: photo decoding, URL formatting, YouTube links in posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest extends StandInServers {

	@Test
	public void largePhotoIsSampledDownAndFormattedValuesStayAsGiven() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// At 1200x900, the check below shows decodeFile returns a narrower bitmap instead of
			// the full size.
			Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(Tools.decodeFile(photo.getPath()).getWidth() < 1200);
		// Each "%@" is filled in order. "$" and "\" have special meaning in Java regex replacement
		// strings, and the expected "q=$5 a\b" shows they come through literally.
		assertEquals("q=$5 a\\b", Tools.iOSStringFormat("q=%@ %@", "$5", "a\\b"));
	}

	@Test
	public void postNamingYouTubeWithoutAVideoIsShown() throws Exception {
		StandInsTest.signIn();
		// create_room replies with the new room, whose id is then used to post to it and to open
		// it.
		String id = StandInsTest.backend("create_room", "name", "Jazz Bar", "description", "Live jazz", "locality", "Lisboa").getString("id");
		StandInsTest.backend("create_post", "id_room", id, "message", "Our channel: www.youtube.com/user/jazzbar");
		RoomActivity room = Robolectric.buildActivity(RoomActivity.class,
				new Intent(StandInsTest.app(), RoomActivity.class).putExtra("id", id).putExtra("name", "Jazz Bar")).setup().get();
		// Posts load asynchronously, so this polls until a row with the YouTube mark has been
		// built.
		until(() -> room.findViewById(R.id.post_left_image_youtubemark) != null);
		assertEquals(View.VISIBLE, room.findViewById(R.id.post_left_image_youtubemark).getVisibility());
	}
}
