/*
 * Lists users with a name, a profile image fetched from the server, a formatted reputation, a
 * location and alternating row backgrounds. The list is kept sorted and free of duplicates,
 * because every insertion goes through the overridden add. addUserFromPost builds a User from a
 * post's author fields before adding it. getOffset reports how many users are loaded, and getView
 * reuses inflated rows through a holder kept in the row tag.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FollowerAdapter extends ArrayAdapter<User> {

    /**
     * Same list object the superclass holds, so sorting it in place reorders what getItem returns.
     */
    List<User> users;
    Context mContext;
    LayoutInflater mLayoutInflater;
    int mLayoutResourceId;
    ImageLoader imageLoader;
    List<Integer> colors;
    List<Integer> bgResources;
    Typeface typeFaceGothamNarrowMedium;
    Typeface typeFaceGothamNarrowLight;
    Typeface typeFaceGothamNarrowBook;

    static class FollowerHolder {
        TextView userName;
        TextView userInteractions;
        TextView userLocation;
        ImageView userImage;
        RelativeLayout userLayout;
    }

    public FollowerAdapter(Context context, int layoutResourceId, List<User> objects) {
        super(context, layoutResourceId, objects);
        users = objects;
        mContext = context;
        // Requires an Activity context, or this cast throws ClassCastException.
        this.mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mLayoutResourceId = layoutResourceId;
        imageLoader = ImageLoader.getInstance();
        loadTypefaces();
        loadBGResources();
    }

    /**
     * Index 0 (bg2) colors even positions and index 1 (bg1) colors odd ones.
     */
    public void loadBGResources() {
        bgResources = new ArrayList<Integer>();
        bgResources.add(mContext.getResources().getColor(R.color.room_info_follower_bg2));
        bgResources.add(mContext.getResources().getColor(R.color.room_info_follower_bg1));
    }

    public void loadTypefaces() {
        typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book3.ttf");
        typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
        typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
    }

    /**
     * Integer.valueOf throws NumberFormatException if the post's user_id is not numeric. The new
     * user goes through add, so it is deduplicated and sorted.
     */
    public void addUserFromPost(Post fPost) {
        User fUser = new User(fPost.user_name, Integer.valueOf(fPost.user_id), fPost.user_image);
        add(fUser);
    }

    /**
     * Duplicates are judged by User.equals and ordering by User's natural Comparable order.
     * Sorting after each insert shifts positions, which is why every visible row is rebound
     * afterwards through notifyDataSetChanged.
     */
    @Override
    public void add(User object) {
        if (!users.contains(object)) {
            users.add(object);
            Collections.sort(users);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the loaded count as text, for example "20" for twenty users, and "0" for a null or
     * empty list.
     */
    public String getOffset() {
        return (users != null && users.size() > 0) ? String.valueOf(users.size()) : "0";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //TODO: Buscar en la conversion, no harcodear
        View row = convertView;
        FollowerHolder holder = null;

        // A new row gets its child views looked up and fonts applied once; recycled rows skip this
        // and read the holder from the tag.
        if (row == null) {

            row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
            holder = new FollowerHolder();
            holder.userName = (TextView) row.findViewById(R.id.room_follower_username);
            holder.userImage = (ImageView) row.findViewById(R.id.room_follower_userimage);
            holder.userInteractions = (TextView) row.findViewById(R.id.room_follower_userinteractions);
            holder.userLayout = (RelativeLayout) row.findViewById(R.id.room_follower_layout);
            holder.userLocation = (TextView) row.findViewById(R.id.room_follower_location);

            holder.userName.setTypeface(typeFaceGothamNarrowBook);
            holder.userInteractions.setTypeface(typeFaceGothamNarrowBook);
            row.setTag(holder);
        } else {
            holder = (FollowerHolder) row.getTag();
        }
        User fUser = getItem(position);
        holder.userName.setText(Tools.nameDivider(fUser.name));
        // The URL is the server name, then the image path, then the user's image id. ImageLoader
        // fills the reused ImageView asynchronously.
        String userImageURL = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + fUser.id_image;
        imageLoader.displayImage(userImageURL, holder.userImage);
        holder.userInteractions.setText(String.valueOf(Tools.prettyInteractions(fUser.reputation)));
        holder.userLocation.setText(fUser.location);
        // Even positions get bg2 and odd positions bg1, alternating down the list.
        holder.userLayout.setBackgroundColor(bgResources.get(position % 2));

        return row;
    }
}
