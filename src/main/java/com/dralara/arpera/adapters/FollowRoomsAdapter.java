/*
 * Shows followed rooms as rows with a name, a formatted interaction count, a color swatch and a
 * background that alternates from row to row. The constructor loads the fonts, textures, color
 * palette, a random palette offset and the background pair before any row is bound. getView
 * inflates a row layout once, caches its child views in a holder stored as the row's tag, and
 * rebinds that holder on reuse. add skips rooms already in the list.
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
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FollowRoomsAdapter extends ArrayAdapter<Room> {
    /**
     * Same list object handed to the ArrayAdapter superclass, so rooms added here are what getItem
     * and getCount see.
     */
    List<Room> rooms;
    Context mContext;
    LayoutInflater mLayoutInflater;
    int mLayoutResourceId;
    ImageLoader imageLoader;
    List<Integer> colors;
    List<Integer> listImages;
    List<Integer> bgResources;
    Typeface typeFaceGothamNarrowMedium;
    Typeface typeFaceGothamNarrowLight;
    Typeface typeFaceGothamNarrowBook;
    Random random;
    int randomStart;

    static class FollowRoomHolder {
        TextView roomName;
        TextView roomInteractions;
        ImageView followRoomBg;
        ImageView colorBackground;
    }

    public FollowRoomsAdapter(Context context, int layoutResourceId, List<Room> objects) {
        super(context, layoutResourceId, objects);
        rooms = objects;
        mContext = context;
        // Requires an Activity context; any other Context makes this cast throw
        // ClassCastException.
        this.mLayoutInflater = ((Activity) context).getLayoutInflater();
        this.mLayoutResourceId = layoutResourceId;
        imageLoader = ImageLoader.getInstance();
        loadTypefaces();
        loadImageRooms();
        fillColors();
        random = new Random();
        // Must run after fillColors. With fifteen colors, nextInt(14) gives an offset from 0 to
        // 13, so the swatch sequence starts at a different place on each adapter instance; a
        // palette of one color would make nextInt(0) throw IllegalArgumentException.
        randomStart = random.nextInt(colors.size() - 1);
        loadBGResources();
    }


    /**
     * Index 0 (bg2) is used for even positions and index 1 (bg1) for odd ones.
     */
    public void loadBGResources() {
        bgResources = new ArrayList<Integer>();
        bgResources.add(mContext.getResources().getColor(R.color.room_info_follower_bg2));
        bgResources.add(mContext.getResources().getColor(R.color.room_info_follower_bg1));
    }

    /**
     * Appends to any existing list, so each extra call adds another five duplicate texture ids.
     */
    public void loadImageRooms() {
        if(listImages == null) {
            listImages = new ArrayList<Integer>();
        }
        listImages.add(R.drawable.texture05);
        listImages.add(R.drawable.texture01);
        listImages.add(R.drawable.texture03);
        listImages.add(R.drawable.texture02);
        listImages.add(R.drawable.texture04);
    }

    /**
     * The fifteen entries here match the hard-coded modulo 15 in getView; changing the count
     * without changing that modulo skips colors or goes out of range.
     */
    public void fillColors() {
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
     * Duplicate detection relies on Room.equals; a duplicate is dropped without a redraw, and a
     * new room is appended at the end, not sorted.
     */
    @Override
    public void add(Room object) {
        if (!rooms.contains(object)) {
            rooms.add(object);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //TODO: Buscar en la conversion, no harcodear
        View row = convertView;
        FollowRoomHolder holder = null;

        // A null convertView means a new row, so the view lookups and font setup happen only once
        // per inflated row.
        if (row == null) {

            row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
            holder = new FollowRoomHolder();
            holder.roomName = (TextView) row.findViewById(R.id.follow_room_name);
            holder.roomInteractions = (TextView) row.findViewById(R.id.follow_room_interactions);
            holder.followRoomBg = (ImageView) row.findViewById(R.id.follow_room_bg);
            holder.colorBackground = (ImageView) row.findViewById(R.id.follow_room_color);

            holder.roomName.setTypeface(typeFaceGothamNarrowMedium);
            holder.roomInteractions.setTypeface(typeFaceGothamNarrowBook);

            row.setTag(holder);
        } else {
            holder = (FollowRoomHolder) row.getTag();
        }
        // Binding example: with randomStart 3, position 0 gets color index 3 and position 12 gets
        // (3+12)%15 = 0, wrapping round the palette; the row background alternates by position
        // parity.
        Room fRoom = getItem(position);
        holder.roomName.setText(fRoom.name);
        holder.roomInteractions.setText(String.valueOf(Tools.prettyInteractions(fRoom.interactions)));
        //TODO: Buscar la forma de elegir la imagenes.

        holder.colorBackground.setBackgroundColor(colors.get((randomStart + position) % 15));
        holder.followRoomBg.setBackgroundColor(bgResources.get(position % 2));
        return row;
    }
}
