/*
 * Runs a YouTube search in two requests and shows the results in a list. onClickSearch sends the
 * query and registers this activity as observer, and update() receives each reply, told apart by
 * its notification string. The search reply yields a comma-joined list of video ids, which is sent
 * as a details request; the details reply fills the adapter. The progress bar replaces the search
 * glass from the search until the search chain ends. Tapping a result opens
 * YouTubeVideoInfoActivity, and a URL it returns is passed on to this activity's caller.
 */
package com.dralara.arpera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.YoutubeSearchAdapter;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.YouTubeVideo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeSearchActivity extends ArperaActivity{
	
	ListView resultListView;
	YoutubeSearchAdapter adapter;
	
	EditText searchBox;
	ProgressBar pBar; 
	ImageView searchGlass;
	
	/**
	 * Each %@ is filled from a replc array in order, so the search array lists the key then the
	 * query, and the details array lists the ids then the key. The host prefix is swapped for the
	 * youtube_api_host resource before formatting.
	 */
	String SEARCH_YOUTUBE_VIDEOS = "https://www.googleapis.com/youtube/v3/search?key=%@&part=id&q=%@&maxResults=20";
	String GET_YOUTUBE_VIDEO_INFO = "https://www.googleapis.com/youtube/v3/videos?id=%@&key=%@&part=snippet,contentDetails,statistics&fields=items(id,snippet(title,channelTitle,description,thumbnails),statistics(viewCount),contentDetails(duration))";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchyoutube);
		init();
		pBar = (ProgressBar) findViewById(R.id.youtube_search);
		searchGlass = (ImageView) findViewById(R.id.youtube_search_glass);
		
		searchBox = (EditText) findViewById(R.id.youtube_searchbox);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the event unconsumed, so the editor's default handling
				// still runs after the search starts.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					
					onClickSearch(null);
				}
				return false;
			}
		});
		
		resultListView = (ListView) findViewById(R.id.youtube_searchresults);
		// This blank header takes list position 0, which is why onClickVideo subtracts one before
		// reading the adapter.
		View headerspace = getLayoutInflater().inflate(R.layout.layout_blank_space_youtubesearch, null, false);
		resultListView.addHeaderView(headerspace);
		
		adapter = new YoutubeSearchAdapter(YouTubeSearchActivity.this, R.layout.layout_youtube_searchitem, new ArrayList<YouTubeVideo>());
		resultListView.setAdapter(adapter);
	}
	
	public void onClickSearch(View v){
		closeKeyboard();
		try {
			if(pBar != null){
				pBar.setVisibility(View.VISIBLE);
				searchGlass.setVisibility(View.GONE);
			}
			
			// URLEncoder writes spaces as "+", which is rewritten to %20. For example, "cat video"
			// becomes "cat+video" and then "cat%20video". A literal plus is already encoded as
			// %2B, so the replace does not touch it.
			String searchString = URLEncoder.encode(searchBox.getText().toString(), "UTF-8").replace("+", "%20");
			
			// The observer is added before the request goes out, so the reply can reach update().
			observingService.addObserver(getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS), this);
			String[] replc = {getString(R.string.google_api_key), searchString};
			String url = Tools.iOSStringFormat(SEARCH_YOUTUBE_VIDEOS.replace("https://www.googleapis.com", getString(R.string.youtube_api_host)), replc);
			
			((ArperaApplication) getApplicationContext())
			.comunicate()
			.httpJSONGetWithParams(url, getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS), this, null, false, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void onClickClearSearch(View v){
		finish();
	}
	
	public void onClickVideo(View v){
		int position = resultListView.getPositionForView(v);
		// the list has a header view, so adapter positions are shifted by one
		YouTubeVideo video = adapter.getItem(position - 1);
		
		Intent intent = new Intent(YouTubeSearchActivity.this, YouTubeVideoInfoActivity.class);
		intent.putExtra("title", video.title);
		intent.putExtra("channeltitle", video.channeltitle);
		intent.putExtra("description", video.description);
		intent.putExtra("thumb", video.thumbnail);
		intent.putExtra("id", video.id);
		intent.putExtra("posting", true);
		
		// The request code 61 is checked again in onActivityResult.
		startActivityForResult(intent, 61);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A back press in the info activity returns RESULT_OK with back=true, so this list stays
		// open. A posted video returns its url, which is forwarded to this activity's caller
		// before it closes. A cancelled result closes this activity as well.
		if (resultCode == RESULT_OK){
			if(requestCode == 61 && !data.getBooleanExtra("back", false)){
				String url = data.getStringExtra("url");
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("url",url);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		}else if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}
	
	//*****************************
	//			OBSERVING
	//*****************************
	@Override
	public void update(Observable observable, Object data){
		super.update(observable, data);
		
		// The payload is cast to JSONObject only when its class name contains "JSON". Any other
		// payload is ignored here.
		boolean isJSON = data.getClass().getSimpleName().contains("JSON");
		
		try {
			if(isJSON){
				JSONObject dataJSONObject = (JSONObject)data;
				
				if(dataJSONObject.has("notification")){
					String notification = dataJSONObject.getString("notification");
					if(notification.equalsIgnoreCase(getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS))){
						// The handled notification is removed before the reply is parsed.
						observingService.removeNotification(notification);
						
						if(!dataJSONObject.has("failure") && dataJSONObject.has("response") && dataJSONObject.getJSONObject("response").has("items")){
							JSONArray items = dataJSONObject.getJSONObject("response").getJSONArray("items");
							// The list is emptied now and stays empty until the details reply
							// refills it.
							adapter.clear();
							
							StringBuilder stb = new StringBuilder();
							
							// collect the video ids to request their details in one call
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								
								if(item.has("id")){
									// Ids that are null or "-1" are left out of the list. For
									// example, items with ids a, -1 and c give "a,c".
									YouTubeVideo video = new YouTubeVideo(item.getJSONObject("id"), true);
									
									if(video.id != null && !video.id.equals("-1")){
										if(stb.length() > 0){
											stb.append(",");
										}
										stb.append(video.id);
									}
								}
							}
							
							// A second observer is registered for the details reply, which arrives
							// in the branch below.
							observingService.addObserver(getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO), this);
							String[] replc = {stb.toString(), getString(R.string.google_api_key)};
							String url = Tools.iOSStringFormat(GET_YOUTUBE_VIDEO_INFO.replace("https://www.googleapis.com", getString(R.string.youtube_api_host)), replc);
							
							((ArperaApplication) getApplicationContext()).comunicate()
								.httpJSONGetWithParams(url, getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO), this, null, false, null);
							
						}
						else if(pBar != null){
							// No details request follows, so the search is over.
							pBar.setVisibility(View.GONE);
							searchGlass.setVisibility(View.VISIBLE);
						}
					}
					else if(notification.equalsIgnoreCase(getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO))){
						observingService.removeNotification(notification);
						// The search ends with this reply, whether it brought details or not.
						if(pBar != null){
							pBar.setVisibility(View.GONE);
							searchGlass.setVisibility(View.VISIBLE);
						}
						
						if(!dataJSONObject.has("failure") && dataJSONObject.has("response") && dataJSONObject.getJSONObject("response").has("items")){
							JSONArray items = dataJSONObject.getJSONObject("response").getJSONArray("items");
							
							// The list is cleared again, because it is built only from the details
							// items.
							adapter.clear();
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								YouTubeVideo video = new YouTubeVideo(item);
								
								// Items whose parsed id is "-1" are not shown.
								if(!video.id.equalsIgnoreCase("-1")){
									adapter.add(video);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This override is left empty, so server notifications have no effect on this screen.
	 */
	@Override
	public void handleNotification(ServerNotification notification) {
		
	}
	/**
	 * This override is empty, so this screen sets no custom typefaces.
	 */
	@Override
	public void defineTypefacesForView() {
		
	}
}
