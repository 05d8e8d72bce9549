/*
 * Shows YouTube search results: each row holds a video's title, channel, grouped view count and
 * duration, plus a thumbnail that the shared ImageLoader fetches into the row's ImageView. Rows
 * are recycled through a holder stored as the view tag, so findViewById and typeface setup happen
 * once per inflated row. The constructor also builds a colour list and a random start offset.
 */
package com.dralara.arpera.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dralara.arpera.R;
import com.dralara.arpera.models.YouTubeVideo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class YoutubeSearchAdapter extends ArrayAdapter<YouTubeVideo> {
    Context mContext;
  
    LayoutInflater mLayoutInflater;
    int mLayoutResourceId;
    /**
     * Same list given to the superclass, so add here changes what getItem returns.
     */
    List<YouTubeVideo> youtubeVideos;
    
    Typeface typeFaceGothamNarrowBook;
    Typeface typeFaceGothamNarrowLight;
    Typeface typeFaceGothamNarrowMedium;
    
    ImageLoader imageLoader;
    Random random;
    List<Integer> colors;
    List<Integer> listImages;
    int randomStart;
    
	public YoutubeSearchAdapter(Context context, int textViewResourceId, List<YouTubeVideo> objects)
	{
		super(context, textViewResourceId, objects);
		
		youtubeVideos = objects;
        mContext = context;

        // The context must be an Activity, or this cast throws ClassCastException.
        mLayoutInflater = ((Activity) mContext).getLayoutInflater();
        mLayoutResourceId = textViewResourceId;
        
        // Shared singleton of the image-loading library; it must already be configured before
        // getView asks it to display images.
        imageLoader = ImageLoader.getInstance();
        
        loadTypefaces();
        fillColors();
        random = new Random();
		// nextInt(14) with fifteen colours gives 0 to 13; fillColors has to run first, since it
		// creates the list.
		randomStart = random.nextInt(colors.size()-1);
	}
	
	public void fillColors()
	{
		colors = new ArrayList<Integer>();

		colors.add(mContext.getResources().getColor(R.color.color1));
		colors.add(mContext.getResources().getColor(R.color.color2));
		colors.add(mContext.getResources().getColor(R.color.color3));
		colors.add(mContext.getResources().getColor(R.color.color4));
		colors.add(mContext.getResources().getColor(R.color.color5));
		colors.add(mContext.getResources().getColor(R.color.color6));
		colors.add(mContext.getResources().getColor(R.color.color7));
		colors.add(mContext.getResources().getColor(R.color.color8));
		colors.add(mContext.getResources().getColor(R.color.color9));
		colors.add(mContext.getResources().getColor(R.color.color10));
		colors.add(mContext.getResources().getColor(R.color.color11));
		colors.add(mContext.getResources().getColor(R.color.color12));
		colors.add(mContext.getResources().getColor(R.color.color13));
		colors.add(mContext.getResources().getColor(R.color.color14));
		colors.add(mContext.getResources().getColor(R.color.color15));
	}
	
	public void loadTypefaces() {
        typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book3.ttf");
        typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
        typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
        
    }
	
	/**
	 * Adds only videos that contains does not already find, and refreshes only when one was added.
	 */
	@Override
	public void add(YouTubeVideo youtubeVideo)
	{
		if(!youtubeVideos.contains(youtubeVideo))
		{
			youtubeVideos.add(youtubeVideo);
			notifyDataSetChanged();
		}
	}

    /**
     * Caches the row's views so recycled rows skip the lookups.
     */
    static class YouTubeVideoHolder
    {
        TextView title;
        TextView channeltitle;
        TextView views;
        TextView duration;
        ImageView thumbnail;
        ImageView colorBackground;
    }
    
    /**
     * A recycled row is cast to a YouTubeVideoHolder tag, which holds for rows this adapter
     * inflated itself.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        YouTubeVideoHolder holder;

        if(row == null)
        {
            row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

            holder = new YouTubeVideoHolder();
            holder.title = (TextView) row.findViewById(R.id.youtube_searchitem_title);
            holder.channeltitle = (TextView) row.findViewById(R.id.youtube_searchitem_channeltitle);
            holder.thumbnail = (ImageView) row.findViewById(R.id.youtube_searchitem_image);
            holder.views = (TextView) row.findViewById(R.id.youtube_searchitem_views);
            holder.duration = (TextView) row.findViewById(R.id.youtube_searchitem_duration);
            holder.colorBackground = (ImageView) row.findViewById(R.id.youtube_searchitem_bg);
            holder.title.setTypeface(typeFaceGothamNarrowBook);
            holder.channeltitle.setTypeface(typeFaceGothamNarrowBook);
            holder.views.setTypeface(typeFaceGothamNarrowBook);
            holder.duration.setTypeface(typeFaceGothamNarrowBook);

            row.setTag(holder);
        }
        else
        {
            holder = (YouTubeVideoHolder) row.getTag();
        }

        YouTubeVideo item = getItem(position);

        holder.title.setText(item.title);
        holder.channeltitle.setText(item.channeltitle);
        // The commas in the pattern mark groups of three digits; output uses the locale's grouping
        // symbol, and any commas are then swapped for spaces, so 1234567 prints as 1 234 567 where
        // commas group digits.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###,###");
        String prettyViews = formatter.format(Double.valueOf(item.views)).replaceAll(",", " ");
        holder.views.setText(prettyViews+" "+mContext.getString(R.string.youtube_views));
        holder.duration.setText(item.duration);

        // The image loads in the background and is set on the thumbnail view once ready.
        imageLoader.displayImage(item.thumbnail, holder.thumbnail);

        return row;
    }
}
