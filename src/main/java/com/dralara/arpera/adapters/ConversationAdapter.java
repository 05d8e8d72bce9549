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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ConversationAdapter extends ArrayAdapter<Post> {

	Context mContext;
	LayoutInflater mLayoutInflater;
	int mLayoutResourceId;

	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions;

	List<Post> conversations;

	Random random;
	int randomStart;
	List<Integer> bgResources;
	List<Integer> bgZebra;

	Map<String, Integer> unreadMessagesPerUser;

	ConversationHolder holder;

	Typeface typeFaceGothamNarrowBook;
	Typeface typeFaceGothamNarrowMedium;
	Typeface typeFaceGothamNarrowLight;

	public ConversationAdapter(Context context, int layoutResourceId, List<Post> objects) {
		super(context, layoutResourceId, objects);
		this.conversations = objects;
		this.mContext = context;
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		mLayoutResourceId = layoutResourceId;
		imageLoader = ImageLoader.getInstance();

		loadBgResources();
		loadTypefaces();

		unreadMessagesPerUser = ((ArperaApplication) mContext.getApplicationContext()).getUnreadMessagesFromUsers();

		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().resetViewBeforeLoading().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		random = new Random();
		randomStart = random.nextInt(this.bgResources.size() - 1);

		bgZebra = new ArrayList<Integer>();
		bgZebra.add(R.color.white);
		bgZebra.add(R.color.conversations_zebragrey);
	}

	public void loadBgResources() {
		bgResources = new ArrayList<Integer>();
		bgResources.add(R.color.color1);
		bgResources.add(R.color.color2);
		bgResources.add(R.color.color3);
		bgResources.add(R.color.color4);
		bgResources.add(R.color.color5);
		bgResources.add(R.color.color6);
		bgResources.add(R.color.color7);
		bgResources.add(R.color.color8);
		bgResources.add(R.color.color9);
		bgResources.add(R.color.color10);
		bgResources.add(R.color.color11);
		bgResources.add(R.color.color12);
		bgResources.add(R.color.color13);
		bgResources.add(R.color.color14);
		bgResources.add(R.color.color15);
	}

	public void loadTypefaces() {
		typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book3.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
	}

	public void forceUnreadMessagesUpdate() {
		unreadMessagesPerUser = ((ArperaApplication) mContext.getApplicationContext()).getUnreadMessagesFromUsers();
	}

	@Override
	public void add(Post conversation) {
		if (!this.conversations.contains(conversation)) {
			if (conversation.hasImage()) {
				conversation.post_description = "(imagem)";
			}
			this.conversations.add(conversation);
		}
		notifyDataSetChanged();
	}

	public List<Post> getList() {
		return this.conversations;
	}

	public int getUnreadNotifications(String userid) {
		if (unreadMessagesPerUser.containsKey(userid)) {
			return unreadMessagesPerUser.get(userid);
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

			holder = new ConversationHolder();
			holder.userName = (TextView) row.findViewById(R.id.conversation_username);
			holder.lastMessage = (TextView) row.findViewById(R.id.conversation_lastmessage);
			holder.timestamp = (TextView) row.findViewById(R.id.conversation_timestamp);
			holder.userImage = (ImageView) row.findViewById(R.id.conversation_userimage);
			holder.readBG = (ImageView) row.findViewById(R.id.conversation_readbg);
			
			holder.notificationCounter = (TextView) row.findViewById(R.id.conversation_notifications_counter);
			holder.notificationLayout = (RelativeLayout) row.findViewById(R.id.conversation_notifications_layout);
			
			holder.userName.setTypeface(typeFaceGothamNarrowMedium);
			holder.timestamp.setTypeface(typeFaceGothamNarrowBook);
			holder.lastMessage.setTypeface(typeFaceGothamNarrowBook);
			
			holder.notificationCounter.setTypeface(typeFaceGothamNarrowBook);

			row.setTag(holder);
		} else {
			holder = (ConversationHolder) row.getTag();
		}

		Post conversation = getItem(position);
		holder.userName.setText(conversation.user_name);

		if (conversation.hasAudio()) {
			holder.lastMessage.setText("(audio)");
		} else if (conversation.hasImage() && (conversation.post_description == null || conversation.post_description.equalsIgnoreCase(""))) {
			if (conversation.post_image.contains("emoji")) {
				holder.lastMessage.setText("(emoji)");
			} else {
				holder.lastMessage.setText(mContext.getString(R.string.arpera_notification_image));
			}
		} else if (!conversation.hasImage() && (conversation.post_description == null || conversation.post_description.equalsIgnoreCase(""))) {
			holder.lastMessage.setText(mContext.getString(R.string.arpera_notification_location));
		} else {
			if (conversation.post_description != null && conversation.post_description.contains("www.youtube.com/")) {
				holder.lastMessage.setText("(video)");
			} else {
				holder.lastMessage.setText(conversation.post_description);
			}
		}
		holder.timestamp.setText(Tools.prettyDate(conversation.post_date, mContext, false));

		if (conversation.hasUserImage()) {
			String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + conversation.user_image;
			imageLoader.displayImage(url, holder.userImage);
		} else {
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}

		int unreadMessages = getUnreadNotifications(conversation.user_id);
		if (unreadMessages > 0) {
			holder.notificationLayout.setVisibility(View.VISIBLE);
			holder.notificationCounter.setText(String.valueOf(unreadMessages >= 99 ? 99 : unreadMessages));
			holder.readBG.setVisibility(View.GONE);
		} else {
			holder.notificationLayout.setVisibility(View.GONE);
			holder.readBG.setVisibility(View.VISIBLE);
			holder.notificationCounter.setText("0");
		}
		return row;
	}

	static class ConversationHolder {
		TextView userName;
		TextView lastMessage;
		TextView timestamp;
		TextView notificationCounter;
		RelativeLayout notificationLayout;
		ImageView userImage;
		ImageView readBG;
	}

}
