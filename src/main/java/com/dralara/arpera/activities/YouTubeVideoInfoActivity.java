package com.dralara.arpera.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.ServerNotification;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Shows the details of a YouTube video and lets the user play or post it
 */

@SuppressLint("SetJavaScriptEnabled")
public class YouTubeVideoInfoActivity extends ArperaActivity {

    String videoId;

    TextView actionTitle;
    TextView videoTitle;
    TextView videoDescription;
    ImageView videoThumbnail;
    Button videoPost;

    String SEARCH_YOUTUBE_VIDEOS = "https://www.googleapis.com/youtube/v3/search?key=%@&part=snippet&q=%@&maxResults=20";
    String GET_YOUTUBE_VIDEO_INFO = "https://www.googleapis.com/youtube/v3/videos?id=%@&key=%@&part=snippet,contentDetails,statistics&fields=items(id,snippet(title,channelTitle,description,thumbnails),statistics(viewCount),contentDetails(duration))";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtubevideo);
        init();

        videoTitle = (TextView) findViewById(R.id.youtubevideo_title);
        videoDescription = (TextView) findViewById(R.id.youtubevideo_description);
        videoThumbnail = (ImageView) findViewById(R.id.youtubevideo_thumbnail);
        actionTitle = (TextView) findViewById(R.id.youtubevideo_actiontitle);
        actionTitle.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // videoId is read only when title, description and thumb are all present.
        if (getIntent().hasExtra("title") && getIntent().hasExtra("description") && getIntent().hasExtra("thumb")) {
            videoTitle.setText(getIntent().getStringExtra("title"));
            videoDescription.setText(getIntent().getStringExtra("description"));
            if (getIntent().hasExtra("id"))
                videoId = getIntent().getStringExtra("id");
        }
        String img_url = getString(R.string.ytimg_host) + "/vi/"+videoId+"/hqdefault.jpg";
        imageLoader.displayImage(img_url, videoThumbnail);

        videoPost = (Button) findViewById(R.id.youtubevideo_post);
        // Only a caller that passes "posting" true, like the search screen, gets the post button.
        if (getIntent().getBooleanExtra("posting", false))
            videoPost.setVisibility(View.VISIBLE);
        else
            videoPost.setVisibility(View.GONE);

        defineTypefacesForView();
    }

    /**
     * Caps the description to the lines that fit the height its layout gave it, at the screen
     * width minus 10dp. Returns false while the view has no height yet, so the caller can try
     * again.
     */
    public boolean handlingYoutubeDescription(String description) {
        int screenWidth = (int) (((ArperaApplication) getApplication()).device.screenWidth - Tools.convertDpToPixel(10, this));
        int availableHeight = videoDescription.getHeight();

        if (availableHeight == 0)
            return false;
        int maxlines = Tools.getMaxLinesForGivenTextView(null, description, screenWidth, availableHeight, Tools.convertSpToPixel(12, this), typeFaceGothamNarrowBook, this);
        videoDescription.setMaxLines(maxlines * 1);
        return true;
    }

    /**
     * Returns false until the description has been laid out with a height. Otherwise it caps the
     * text at the line found at the bottom of the visible area. With scrollY 0 and a height of
     * 300 px, lines up to the one at y=300 are kept.
     */
    public boolean regulate() {
        int availableHeight = videoDescription.getHeight();

        if (availableHeight == 0)
            return false;
        int scrollY = videoDescription.getScrollY();
        Layout layout = videoDescription.getLayout();
        // limit the description to the lines that fit in the visible area
        int visibleLine = layout.getLineForVertical(scrollY + availableHeight);

        // The line index counts from 0, so the line at the bottom edge is kept with one more.
        videoDescription.setMaxLines(visibleLine + 1);
        return true;
    }

    @Override
    public void viewDidAppear() {
        // A description with no height yet is left until the window next gains focus: waiting
        // here on the UI thread would block the layout it waits for.
        regulate();
    }

    public void onClickCloseVideo(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK with "back" true instead of cancelling. The search screen
        // finishes itself on RESULT_CANCELED but stays open for this flag.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("back", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Embed markup for the player; fs=0 hides the embed's fullscreen button.
     */
    public String getHTML() {
        String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 96%; " +
                "padding:1px; margin:1px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube" +
                ".com/embed/" + videoId + "?fs=0\" frameborder=\"0.1\">\n</iframe>\n";
        return html;
    }

    public void onClickViewOnYouTube(View v) {
        // Opens the watch page in whichever app handles the link.
        String url = "http://www.youtube.com/watch?v="+videoId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void onClickVideo(View v) {
        try {
            // The standalone player uses the Android API key, not the key used for the Data API
            // requests. When no activity can play the video, the watch page is opened instead.
            Intent vi = YouTubeStandalonePlayer.createVideoIntent(YouTubeVideoInfoActivity.this,
                    getString(R.string.google_android_api_key), videoId);
            startActivity(vi);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            onClickViewOnYouTube(null);
        }
    }

    public void onClickPostVideo(View v) {
        Intent returnIntent = new Intent();
        // The search screen passes this URL on as its own result.
        String url = "http://www.youtube.com/watch?v="+videoId;
        returnIntent.putExtra("url", url);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //*****************************
    //			ABSTRACT
    //*****************************
    @Override
    public void defineTypefacesForView() {
        // Called at the end of onCreate, after every view used here has been found.
        videoTitle.setTypeface(typeFaceGothamNarrowMedium);
        videoDescription.setTypeface(typeFaceGothamNarrowBook);
        videoPost.setTypeface(typeFaceGothamNarrowBook);
        actionTitle.setTypeface(typeFaceGothamNarrowBook);
    }

    //*****************************
    //			OBSERVING
    //*****************************
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data.getClass().getSimpleName().contains("JSON")) {
            try {
                JSONObject dataJSONObject = (JSONObject) data;

                if (dataJSONObject.has("notification")) {
                    String notification = dataJSONObject.getString("notification");
                    // Only the search-results notification is acted on; other notifications are
                    // passed over.
                    if (notification.equalsIgnoreCase(getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS))) {
                        observingService.removeNotification(notification);

                        dataJSONObject.has("failure");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleNotification(ServerNotification notification) {

    }
}
