/*
 * Supplies a fixed grid of emoticon images to a two-way list view. Each position maps to one
 * drawable id in mThumbIds, and getView builds a fresh 50dp square image for it. getEmojiCode
 * turns the same position into a text code by asking the application object for the code tied to
 * that drawable.
 */
package com.dralara.arpera.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jess.ui.TwoWayAbsListView;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;

public class EmojisAdapter extends BaseAdapter {
    /**
     * Used for views, resources and the application lookup; its application context must be an
     * ArperaApplication, or the cast in getEmojiCode throws ClassCastException.
     */
    private Context mContext;

    // references to our images
    public Integer[] mThumbIds = {
             R.drawable.emoticonblacy_01, R.drawable.emoticonblacy_02,
            R.drawable.emoticonblacy_03, R.drawable.emoticonblacy_04,
            R.drawable.emoticonblacy_05, R.drawable.emoticonblacy_06,
            R.drawable.emoticonblacy_07, R.drawable.emoticonblacy_08,
            R.drawable.emoticonblacy_09,R.drawable.emoticonblacy_10,
            R.drawable.emoticonblacy_11, R.drawable.emoticonblacy_12,
            R.drawable.emoticonblacy_13, R.drawable.emoticonblacy_14,
            R.drawable.emoticonblacy_15, R.drawable.emoticonblacy_16,
            R.drawable.emoticonblacy_17,R.drawable.emoticonblacy_18,
            R.drawable.emoticonblacy_19, R.drawable.emoticonblacy_20,
            R.drawable.emoticonblacy_21, R.drawable.emoticonblacy_22,
            R.drawable.emoticonblacy_23, R.drawable.emoticonblacy_24,
            R.drawable.emoticonblacy_25,R.drawable.emoticonblacy_26,
            R.drawable.emoticonblacy_27,R.drawable.emoticonblacy_28,
            R.drawable.emoticonblacy_29,R.drawable.emoticonblacy_30,

    };

    public EmojisAdapter(Context c) {
        mContext = c;
    }

    /**
     * For example, position 0 reads emoticonblacy_01 and returns "emoji" followed by whatever
     * getCodeFromSmiley gives for that id; a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getEmojiCode(int position) {
        int res = mThumbIds[position];
        return "emoji" + ((ArperaApplication) mContext.getApplicationContext()).getCodeFromSmiley(res);
    }

    public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return mThumbIds[position];
    }

    /**
     * Every item reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call allocates a new ImageView instead of recycling one.
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(mThumbIds[position]);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 50dp is converted to pixels for this device, and TwoWayAbsListView layout params are
        // used because that list is the parent these views go into.
        int side = (int) Tools.convertDpToPixel(50, mContext);
        imageView.setLayoutParams(new TwoWayAbsListView.LayoutParams(side, side));

        return imageView;
    }
}
