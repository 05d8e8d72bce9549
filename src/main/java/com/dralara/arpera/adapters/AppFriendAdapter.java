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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppFriendAdapter extends ArrayAdapter<User> {

	Context mContext;
	LayoutInflater mLayoutInflater;
	int mLayoutResourceId;

	ImageLoader imageLoader;

	List<User> users;

	// if this is true, this position is selected
	List<Boolean> checked;

	Typeface typeFaceGothamNarrowBook;
	Typeface typeFaceGothamNarrowMedium;
	Typeface typeFaceGothamNarrowLight;

	public AppFriendAdapter(Context context, int layoutResourceId, List<User> objects) {
		super(context, layoutResourceId, objects);

		this.users = objects;

		this.mContext = context;
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		mLayoutResourceId = layoutResourceId;

		imageLoader = ImageLoader.getInstance();

		loadTypefaces();
		setupCheckList();
	}

	public void setupCheckList() {
		checked = new ArrayList<Boolean>();
		for (int i = 0; i < this.users.size(); i++) {
			checked.add(false);
		}
	}

	public void loadTypefaces() {
		typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book3.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
	}

	public void selectAllFriends() {
		for (int i = 0; i < checked.size(); i++) {
			checked.set(i, true);
		}
	}

	public void selectNoneFriends() {
		for (int i = 0; i < checked.size(); i++) {
			checked.set(i, false);
		}
	}

	public void setFriendsSelected(JSONArray friends) throws JSONException {
		for (int i = 0; i < this.users.size(); i++) {
			for (int j = 0; j < friends.length(); j++) {
				User u = this.users.get(i);
				if (String.valueOf(u.id).equalsIgnoreCase(friends.getString(j))) {
					checked.set(i, true);
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public void add(User friend) {
		if (!this.users.contains(friend)) {
			this.users.add(friend);
			Collections.sort(users);

			// update checked positions
			this.checked.add(users.indexOf(friend), false); // not selected in loading time

			notifyDataSetChanged();
		}
	}

	public void addUserFromPost(Post p) {
		User secondUser = new User(p.user_name, Integer.valueOf(p.user_id), p.user_image);
		this.add(secondUser);
	}

	public String getOffset() {
		if(this.users != null && this.users.size() > 0)
		{
			return String.valueOf(this.users.size());
		}
		else
		{
			return "0";
		}	
	}

	public void toggleChecked(int position, boolean b) {
		checked.set(position, b);
	}

	public boolean isChecked(int position) {
		return checked.get(position);
	}

	public JSONArray getAllCheckedIDs() {
		JSONArray s = new JSONArray();

		if (this.users == null || this.users.size() == 0) {
			return s;
		}

		for (int i = 0; i < this.users.size(); i++) {
			if (checked.get(i)) {
				s.put(this.users.get(i).id);
			}
		}

		return s;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		AppFriendHolder holder = null;

		if (row == null) {
			row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

			holder = new AppFriendHolder();
			holder.userName = (TextView) row.findViewById(R.id.appfriend_username);
			holder.userLocation = (TextView) row.findViewById(R.id.appfriend_location);
			holder.userImage = (ImageView) row.findViewById(R.id.appfriend_userimage);
			holder.checkBox = (ImageView) row.findViewById(R.id.appfriend_checker);
			holder.appfriend_layout = (RelativeLayout) row.findViewById(R.id.appfriend_layout);

			holder.userName.setTypeface(typeFaceGothamNarrowMedium);
			holder.userLocation.setTypeface(typeFaceGothamNarrowBook);

			row.setTag(holder);
		} else {
			holder = (AppFriendHolder) row.getTag();
		}

		User fUser = getItem(position);
		holder.userName.setText(Tools.nameDivider(fUser.name));
		holder.userLocation.setText(fUser.location.toUpperCase(Locale.getDefault()));

		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + fUser.id_image;

		imageLoader.displayImage(url, holder.userImage);
		
		if(checked.get(position))
		{
			holder.userName.setTextColor(mContext.getResources().getColor(R.color.appfriend_selectedusername));
			holder.userLocation.setTextColor(mContext.getResources().getColor(R.color.appfriend_selecteduserlocation));
			holder.appfriend_layout.setBackgroundResource(R.drawable.inviteroom_bgselected);
			holder.checkBox.setImageResource(R.drawable.appfriend_checkmark_on);
		}
		else
		{
			holder.appfriend_layout.setBackgroundResource(R.drawable.inviteroom_bgnormal);
			holder.userName.setTextColor(mContext.getResources().getColor(R.color.appfriend_unselectedusername));
			holder.userLocation.setTextColor(mContext.getResources().getColor(R.color.appfriend_unselecteduserlocation));
			holder.checkBox.setImageResource(R.drawable.appfriends_checkmark_off);
		}
		
		return row;
	}

	static class AppFriendHolder {
		TextView userName;
		TextView userLocation;
		ImageView userImage;
		ImageView checkBox;
		RelativeLayout appfriend_layout;
	}

}
