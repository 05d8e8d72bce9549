/*
 * Renders quiz standings rows, showing each player's server image, name and points through a
 * recycled view holder. The context must be an Activity, since its layout inflater is taken by
 * casting. Fonts are loaded once per adapter from the app's assets. add appends to the list shared
 * with ArrayAdapter and refreshes the view. getView turns one row into a plain separator when the
 * list has exactly six entries.
 */
package com.dralara.arpera.quiz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dralara.arpera.R;

import java.util.ArrayList;
import java.util.List;

public class QuizStandingsAdapter extends ArrayAdapter<Player> {

    Context mContext;
    LayoutInflater mLayoutInflater;
    List<Player> players;
    int mLayoutResourceId;
    ImageLoader imageLoader;
    /**
     * getView applies only the Book face, to the name and points labels.
     */
    public Typeface typeFaceAzoftSans, typeFaceAzoftSansBold;
    Typeface typeFaceGothamNarrowBook, typeFaceGothamNarrowLight, typeFaceGothamNarrowMedium;
    List<Integer> bgResources;

    public QuizStandingsAdapter(Context context, int layoutResourceId, List<Player> data) {
        // ArrayAdapter keeps this same list as its data, so items added to players appear in
        // getCount and getItem after notifyDataSetChanged.
        super(context, layoutResourceId, data);
        this.players = data;
        this.mContext = context;
        // Throws ClassCastException if the context is not an Activity.
        this.mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mLayoutResourceId = layoutResourceId;
        this.imageLoader = ImageLoader.getInstance();
        loadBgResources();
        loadTypefaces();
    }

    public void loadBgResources() {

        bgResources = new ArrayList<Integer>();

        bgResources.add(R.drawable.messagebg0);
        bgResources.add(R.drawable.messagebg1);
        bgResources.add(R.drawable.messagebg2);
        bgResources.add(R.drawable.messagebg3);
        bgResources.add(R.drawable.messagebg4);

    }

    public void loadTypefaces() {
        // createFromAsset throws a RuntimeException when a font file is not found in assets, which
        // would fail construction.
        this.typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book.ttf");
        this.typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
        this.typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
        this.typeFaceAzoftSans = Typeface.createFromAsset(mContext.getAssets(), "fonts/azoft_sans.ttf");
        this.typeFaceAzoftSansBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/azoft_sansbold.ttf");
    }

    /**
     * contains relies on Player.equals, which Player does not override, so only the very same
     * object is skipped. Two Players parsed from identical JSON are both added. The list is
     * refreshed even when nothing was added.
     */
    @Override
    public void add(Player item) {
        if (!this.players.contains(item))
            this.players.add(item);
        notifyDataSetChanged();
    }

    public List<Player> getList() {
        return this.players;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PlayerHolder holder;

        // A row is inflated and its holder built only when no recycled view is given; recycled
        // rows reuse the holder stored in their tag.
        if (row == null) {
            row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

            holder = new PlayerHolder();

            holder.userImage = (ImageView) row.findViewById(R.id.quiz_standing_playerimage);
            holder.userName = (TextView) row.findViewById(R.id.quiz_standing_playername);
            holder.points = (TextView) row.findViewById(R.id.quiz_standing_playerpoints);
            holder.userFrame = (RelativeLayout) row.findViewById(R.id.quiz_standing_playerlayout);
            holder.lineseparator = (ImageView) row.findViewById(R.id.quiz_standing_linesp);

            holder.userName.setTypeface(typeFaceGothamNarrowBook);
            holder.points.setTypeface(typeFaceGothamNarrowBook);

            row.setTag(holder);
        } else {
            holder = (PlayerHolder) row.getTag();
        }

        // With exactly six items, the row at position 4 shows only the separator and hides the
        // player frame. For example, six players display rows 0 to 3 and 5, while the fifth
        // player's row is a divider. Both branches set both visibilities because a recycled row
        // may carry the other state.
        if (position == 4 && getCount() == 6) {
            holder.lineseparator.setVisibility(View.VISIBLE);
            holder.userFrame.setVisibility(View.GONE);
        } else {

            Player player = getItem(position);

            // The URL is server_name, then server_get_image, then the image id and "/original"; a
            // player without id_image yields the text "null" in the path.
            String imagePath = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + player.id_image + "/original";
            imageLoader.displayImage(imagePath, holder.userImage);
            holder.userName.setText(player.name);
            holder.points.setText(String.valueOf(player.points));

            holder.lineseparator.setVisibility(View.GONE);
            holder.userFrame.setVisibility(View.VISIBLE);
        }

        return row;
    }

    static class PlayerHolder {
        ImageView userImage;
        TextView userName;
        TextView points;
        RelativeLayout userFrame;
        ImageView lineseparator;
    }

}
