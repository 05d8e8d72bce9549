/*
 * Backs a list of rooms: getView inflates or recycles a row for each room and fills it with the
 * room's ellipsized name and description, date, interaction count, follower text and icons. Row
 * colours and textures rotate by position. The colour cycle is shifted by a random offset chosen
 * at construction and renewed by reSortColors. Shared state steers how rows look: deleteMode shows
 * delete icons and hides notification bells, while type and deleteId together reveal the unfollow
 * icon and hide the lock on one position. Each setter of that state, and each change to the list,
 * calls notifyDataSetChanged so visible rows are bound again.
 */
package com.dralara.arpera.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HereNowAdapter extends ArrayAdapter<Room>
{
	/**
	 * Same list object handed to the ArrayAdapter superclass, so changes made here through add and
	 * removeRoomFromPosition are what getItem reads.
	 */
	List<Room> rooms;
	LayoutInflater mLayoutInflater;
	int mLayoutResourceId;
	int layoutMenuResourceId;

	Context mContext;
	Typeface typeFaceGothamNarrowBook;
    Typeface typeFaceGothamNarrowLight;
    Typeface typeFaceGothamNarrowMedium;
    Typeface typeFaceAeonis;
	/**
	 * Fifteen colour values, filled once in the constructor; rows index into it by position plus
	 * randomStart, wrapping around.
	 */
	List<Integer> colors;
	List<Integer> listImages;
	/**
	 * Offset into colors so the colour sequence starts at a random place; it is drawn from 0 to 13
	 * because nextInt gets colors.size() - 1 as its bound.
	 */
	int randomStart;
	Random random;
	boolean goMenu;
	
	boolean deleteMode = false;
	/**
	 * Mode string set by setType; getView only compares it, ignoring case, against "history" to
	 * decide whether the unfollow icon appears.
	 */
	String type;
	/**
	 * Position that the unfollow and lock icons key on; -1 matches no row, since positions start
	 * at 0.
	 */
	int deleteId;
	
	private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_CREATEROOM = 2;

	public HereNowAdapter(Context context, int layoutResourceId, int layoutMenuResourceId, List<Room> objects)
	{
		super(context, layoutResourceId, layoutMenuResourceId, objects);

		rooms = objects;
		mContext = context;

		// The context must be an Activity, or this cast throws ClassCastException.
		mLayoutInflater = ((Activity) mContext).getLayoutInflater();
		mLayoutResourceId = layoutResourceId;

		colors = new ArrayList<Integer>();

		// colors must exist before fillColors runs and be filled before the random offset below,
		// whose bound comes from its size.
		fillColors();
		listImages = new ArrayList<Integer>();

		loadTypefaces();
		loadImageRooms();
		
		this.layoutMenuResourceId = layoutMenuResourceId;
		goMenu = true;
		type = "here";
		deleteId = -1;

		random = new Random();
		// With fifteen colours nextInt(14) gives 0 to 13; a list of one or no colours would make
		// the bound zero or negative, and nextInt would throw IllegalArgumentException.
		randomStart = random.nextInt(colors.size()-1);
	}

	public void loadTypefaces()
	{
		typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets() ,"fonts/GothamNarrow-Book3.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets() ,"fonts/GothamNarrow-Light.ttf");
        typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets() ,"fonts/GothamNarrow-Medium.ttf");
        typeFaceAeonis = Typeface.createFromAsset(mContext.getAssets(), "fonts/AeonisClean.ttf");

	}
	
	/**
	 * Appends five texture drawables in a fixed order; getView picks one by position modulo the
	 * list size, so position 7 gets index 2, the third entry added.
	 */
	public void loadImageRooms()
	{
		if(listImages == null)
		{
			listImages = new ArrayList<Integer>();
		}
		listImages.add(R.drawable.texture05);
		listImages.add(R.drawable.texture01);
		listImages.add(R.drawable.texture03);
		listImages.add(R.drawable.texture02);
		listImages.add(R.drawable.texture04);
		
	}

	public void fillColors()
	{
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

	/**
	 * Skips duplicates as judged by contains, but refreshes the list even when nothing was added.
	 */
	@Override
	public void add(Room object)
	{
		if(!rooms.contains(object))
		{
			rooms.add(object);
		}
		notifyDataSetChanged();
	}
	
	public String getType()
	{
		return type;
	}
	
	/**
	 * Draws a new colour offset without triggering a refresh, so rows change colour only when they
	 * are next bound.
	 */
	public void reSortColors()
	{
		randomStart = random.nextInt(colors.size()-1);	
	}
	
	/**
	 * roomId is compared with row positions in getView, not with any room field, so it has to be a
	 * list position.
	 */
	public void setType(String type, int roomId)
	{
		this.type = type;
		deleteId = roomId;		
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int position)
    {
        return (position > -1) ? TYPE_ITEM : TYPE_HEADER;
    }

	/**
	 * View holder for the menu layout, stored as the row's tag.
	 */
	static class RoomMenuHolder
	{
		ImageView ibHere;
		ImageView ibNow;
		ImageView ibSearch;
	}

	/**
	 * View holder for room rows; type records which layout was inflated, so getView can tell
	 * whether a recycled row fits.
	 */
	static class RoomHolder
	{
		TextView roomName;
		TextView roomMantra;
		TextView roomDate;
		TextView roomInteractions;
		ImageView roomImage;
		ImageView roomColorBG;
		TextView roomFollowers;
		ImageView roomLocker;
		ImageView roomNotify;
		ImageView roomDeleteIcon;
		ImageView roomUnfollow;
		
		int type;
	}


	public boolean isDeleteMode()
	{
		return deleteMode;
	}


	public void toggleDeleteMode()
	{
		deleteMode = !deleteMode;
		notifyDataSetChanged();
		
	}
	
	
	public void setDeleteMode(boolean mode)
	{
		deleteMode = mode;
		notifyDataSetChanged();
		
	}
	
	/**
	 * position must lie within the list, or List.remove throws IndexOutOfBoundsException.
	 */
	public void removeRoomFromPosition(int position)
	{
		rooms.remove(position);
		notifyDataSetChanged();
	}


	/**
	 * Works out the layout type of the recycled row from its tag: a RoomHolder reports its own
	 * type, any other tag counts as TYPE_CREATEROOM, and a missing row or tag counts as matching.
	 * A row is inflated fresh only when there is none or its type differs; otherwise its stored
	 * holder is reused. Binding then follows the position's type.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		 View row = convertView;
		 int type = getItemViewType(position);
		 int olderType = type;
		 if(row == null || row.getTag() == null)
		 {
			 olderType = type;
		 }
		 else if(row.getTag().getClass().getSimpleName().equalsIgnoreCase("RoomHolder"))
		 {
			 // The tag's class is matched by simple name, ignoring case, so only a RoomHolder tag
			 // reaches this cast.
			 olderType = ((RoomHolder) row.getTag()).type;
		 }
		 else
		 {
			 olderType = TYPE_CREATEROOM;
		 }
		 
		 // Both holders are created up front; only the one matching type is filled, or replaced by
		 // the recycled row's holder, below.
		 RoomMenuHolder holderMenu = new RoomMenuHolder();
		 RoomHolder holder = new RoomHolder();
		
		 if (row == null || olderType != type)
	     {
            switch (type)
            {
                case TYPE_HEADER:
                	row = mLayoutInflater.inflate(layoutMenuResourceId, parent, false);
                	holderMenu.ibHere = (ImageView) row.findViewById(R.id.ibHere);
            		holderMenu.ibNow = (ImageView) row.findViewById(R.id.ibNow);
            		holderMenu.ibSearch = (ImageView) row.findViewById(R.id.ibSearch);
            		row.setTag(holderMenu);
                    break;
                case TYPE_ITEM:
                	row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
    				holder.roomName = (TextView) row.findViewById(R.id.roomlist_name);
    				holder.roomMantra = (TextView) row.findViewById(R.id.roomlist_mantra);
    				holder.roomDate = (TextView) row.findViewById(R.id.roomlist_date);
    				holder.roomInteractions = (TextView) row.findViewById(R.id.roomlist_interactions);
    				holder.roomColorBG = (ImageView) row.findViewById(R.id.roomlist_background_cell_bg);
    				holder.roomImage = (ImageView) row.findViewById(R.id.roomlist_background_cell);
    				holder.roomFollowers = (TextView) row.findViewById(R.id.roomlist_followers);
    				holder.roomDeleteIcon = (ImageView) row.findViewById(R.id.roomlist_deleteroom);
    				holder.roomName.setTypeface(typeFaceAeonis);
    				holder.roomMantra.setTypeface(typeFaceAeonis);
    				holder.roomInteractions.setTypeface(typeFaceGothamNarrowMedium);
    				holder.roomFollowers.setTypeface(typeFaceGothamNarrowMedium);
    				holder.roomUnfollow = (ImageView) row.findViewById(R.id.roomlist_unfollow);
    				holder.roomNotify = (ImageView) row.findViewById(R.id.roomlist_notification_bell);
    				holder.roomLocker = (ImageView) row.findViewById(R.id.roomlist_locker);
    				holder.type = TYPE_ITEM;
                    row.setTag(holder);
                    break;
                case TYPE_CREATEROOM:
                	// This layout is fixed rather than passed in, and its holder leaves the date,
                	// counter and icon views null.
                	row = mLayoutInflater.inflate(R.layout.layout_herenow_room_create, parent, false);
                	holder.roomName = (TextView) row.findViewById(R.id.roomlist_name);
    				holder.roomMantra = (TextView) row.findViewById(R.id.roomlist_mantra);
    				holder.roomColorBG = (ImageView) row.findViewById(R.id.roomlist_background_cell_bg);
    				holder.roomImage = (ImageView) row.findViewById(R.id.roomlist_background_cell);
    				holder.roomName.setTypeface(typeFaceGothamNarrowMedium);
    				holder.roomMantra.setTypeface(typeFaceGothamNarrowBook);
    				holder.type = TYPE_CREATEROOM;
                    row.setTag(holder);
                    break;	
            }
	     }
		 else
		 {
			 // Reuse the holder stored on the recycled row
			 switch (type)
			 {
				 case TYPE_HEADER:
					 holderMenu = (RoomMenuHolder) row.getTag();
					 break;
				 case TYPE_ITEM:
					 holder = (RoomHolder) row.getTag();
					 break;
				 case TYPE_CREATEROOM:
					 holder = (RoomHolder) row.getTag();
					 break;
			 }
		 }
		 
		 Room room = getItem(position);
		 switch (type)
         {
             case TYPE_HEADER:
            	 Log.d("Zappeo", "header");
            	break;
             case TYPE_ITEM:
            	//**ROOM TITLE
     			holder.roomName.measure(0, 0);
     			// measure(0, 0) passes an unspecified spec, so the measured width is the view's
     			// natural width; converted to dp, it is the width both name and description are
     			// ellipsized to.
     			int titlewidth = (int)Tools.convertPixelsToDp(holder.roomName.getMeasuredWidth(), mContext);
     			holder.roomName.setText(Tools.getStringEllipsized(room.name, titlewidth, holder.roomName.getTextSize(), holder.roomName.getTypeface()));
     			holder.roomMantra.setText(Tools.getStringEllipsized(room.description, titlewidth, holder.roomMantra.getTextSize(), holder.roomMantra.getTypeface()));
     			holder.roomDate.setText(String.valueOf(room.start_date));
     			holder.roomInteractions.setText(Tools.prettyInteractions(room.interactions));
     			if(deleteMode)
     			{
     				holder.roomDeleteIcon.setVisibility(View.VISIBLE);
     			}
     			else
     			{
     				holder.roomDeleteIcon.setVisibility(View.GONE);
     			}
     			// Example: randomStart 3 at position 14 gives (3 + 14) % 15 = 2, the third colour;
     			// neighbouring rows step through the colours in order.
     			holder.roomColorBG.setBackgroundColor(colors.get((randomStart+position)%colors.size()));
     			holder.roomImage.setBackgroundResource(listImages.get(position%listImages.size()));
     			// The unfollow icon shows on at most one row, the position set through setType,
     			// and only while type is "history".
     			if(this.type.equalsIgnoreCase("history") && deleteId == position)
     			{
     				holder.roomUnfollow.setVisibility(View.VISIBLE);
     			}
     			else
     			{
     				holder.roomUnfollow.setVisibility(View.GONE);
     			}
     			
     			// Alpha runs from 0 to 255, so 35 leaves the texture at about 14% opacity over the
     			// colour behind it.
     			holder.roomImage.getBackground().setAlpha(35);
     			// The lock icon stays hidden on the row picked by deleteId, even if that room has
     			// a password.
     			if(room.password && deleteId != position)
     			{
     				holder.roomLocker.setImageDrawable(mContext.getResources().getDrawable(R.drawable.iconpasswordprotectedroom));
     				holder.roomLocker.setVisibility(View.VISIBLE);
     			}
     			else
     			{
     				holder.roomLocker.setVisibility(View.GONE);
     			}
     			if(room.followers != null)
     			{
         			holder.roomFollowers.setText(room.followers);
     			}
     			// A zero-length animation from 0.9 to 0.9, kept after it ends, holds the two
     			// counters at 90% opacity.
     			AlphaAnimation alpha = new AlphaAnimation(0.9F, 0.9F );
     	        alpha.setDuration(0); // Make animation instant
     	        alpha.setFillAfter(true);
     	        if(alpha!=null){
     	        	holder.roomFollowers.startAnimation(alpha);
     	        	holder.roomInteractions.startAnimation(alpha);
     	        }
     	        // The bell hides in delete mode, when the delete icon is shown instead.
     	        if(room.notify && !deleteMode)
     	        {
     	        	holder.roomNotify.setVisibility(View.VISIBLE);
     	        }
     	        else
     	        {
     	        	holder.roomNotify.setVisibility(View.GONE);
     	        }
            	break;
             case TYPE_CREATEROOM:
            	//**ROOM TITLE
      			holder.roomName.measure(0, 0);
      			int width = (int)Tools.convertPixelsToDp(holder.roomName.getMeasuredWidth(), mContext);
      			holder.roomName.setText(Tools.getStringEllipsized(room.name, width, holder.roomName.getTextSize(), holder.roomName.getTypeface()));
      			holder.roomMantra.setText(Tools.getStringEllipsized(room.description, width, holder.roomMantra.getTextSize(), holder.roomMantra.getTypeface()));
      			holder.roomColorBG.setBackgroundColor(colors.get((randomStart+position)%colors.size()));
         		holder.roomImage.setBackgroundResource(listImages.get(position%listImages.size()));
         		// 13 out of 255 is about 5% opacity, a fainter texture than on room rows.
         		holder.roomImage.getBackground().setAlpha(13);
      			break;
         }
		 return row;
	}
	
	
}
