package com.dralara.arpera.models;

import org.json.JSONObject;

import com.dralara.arpera.Tools;

/**
 * A YouTube video as the Data API v3 search and videos replies describe it.
 */
public class YouTubeVideo {

	public String id, title, channeltitle, description, thumbnail, views, duration;

	/**
	 * From the "id" object of a search item; only the id is read ("-1" for a channel or playlist
	 * hit). The flag only tells this constructor from the one for a videos item.
	 */
	public YouTubeVideo(JSONObject searchItemId, boolean onlyId) {
		id = searchItemId.optString("videoId", "");
		if (id.length() == 0 || !"youtube#video".equals(searchItemId.optString("kind", "youtube#video")))
			id = "-1";
	}

	/**
	 * From a videos item with snippet, statistics and contentDetails; the duration is formatted
	 * as by Tools.getYouTubeVideoTime, e.g. "PT4M13S" gives "04:13".
	 */
	public YouTubeVideo(JSONObject videoItem) {
		id = videoItem.optString("id", "-1");
		JSONObject snippet = videoItem.optJSONObject("snippet");
		if (snippet == null)
			snippet = new JSONObject();
		title = snippet.optString("title", "");
		channeltitle = snippet.optString("channelTitle", "");
		description = snippet.optString("description", "");
		JSONObject thumbs = snippet.optJSONObject("thumbnails");
		thumbnail = "";
		for (String size : new String[] { "high", "medium", "default" }) {
			if (thumbs != null && thumbs.optJSONObject(size) != null) {
				thumbnail = thumbs.optJSONObject(size).optString("url", "");
				break;
			}
		}
		JSONObject statistics = videoItem.optJSONObject("statistics");
		views = statistics != null ? statistics.optString("viewCount", "0") : "0";
		JSONObject details = videoItem.optJSONObject("contentDetails");
		duration = details != null ? Tools.getYouTubeVideoTime(details.optString("duration", "PT0S")) : "";
	}
}
