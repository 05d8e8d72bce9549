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
import com.dralara.arpera.models.ArperaNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ArperaNotificationAdapter extends ArrayAdapter<ArperaNotification> {

	Context mContext;
	LayoutInflater mLayoutInflater;
	int mLayoutResourceId;

	ImageLoader imageLoader;

	List<ArperaNotification> notifications;
	List<ArperaNotification> allnotifications;

	Random random;
	int randomStart;
	List<Integer> bgResources;
	List<Integer> bgZebra;

	Typeface typeFaceGothamNarrowBook;
	Typeface typeFaceGothamNarrowMedium;
	Typeface typeFaceGothamNarrowLight;

	public ArperaNotificationAdapter(Context context, int layoutResourceId, List<ArperaNotification> objects) {
		super(context, layoutResourceId, objects);
		this.notifications = objects;
		this.mContext = context;
		createCopyOfList(objects);
		mLayoutInflater = ((Activity) context).getLayoutInflater();
		mLayoutResourceId = layoutResourceId;
		imageLoader = ImageLoader.getInstance();

		loadTypefaces();
		loadBgResources();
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

	public void createCopyOfList(List<ArperaNotification> nots) {
		allnotifications = new ArrayList<ArperaNotification>();
		for (ArperaNotification an : nots) {
			allnotifications.add(an);
		}
	}

	public static List<ArperaNotification> filteroutMSGS(List<ArperaNotification> objs) {
		List<ArperaNotification> notis = new ArrayList<ArperaNotification>();
		for (ArperaNotification noti : objs) {
			if (noti.type.equalsIgnoreCase("post") || noti.type.equalsIgnoreCase("invite")) {
				notis.add(noti);
			} else if (noti.type.equalsIgnoreCase("message")) {
				continue;
			}
		}

		return notis;
	}

	public void loadTypefaces() {
		typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book3.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
	}

	@Override
	public void add(ArperaNotification notification) {

		if (!this.notifications.contains(notification) && (notification.type.equalsIgnoreCase("post") || notification.type.equalsIgnoreCase("invite"))) {

			this.notifications.add(notification);

			allnotifications.add(notification);

			Collections.sort(this.notifications);
			notifyDataSetChanged();
		} else {
			if (!allnotifications.contains(notification)) {
				allnotifications.add(notification);
			}
		}
	}

	public List<ArperaNotification> getList() {
		return this.notifications;
	}

	public List<ArperaNotification> getAllNotifications() {
		Collections.sort(allnotifications);
		return allnotifications;
	}

	public void markAsRead(String notificationID) {
		try {
			for (ArperaNotification p : this.notifications) {
				if (p.id.equalsIgnoreCase(notificationID)) {
					p.setSeen();
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NotificationHolder holder = null;

		if (row == null) {
			row = mLayoutInflater.inflate(mLayoutResourceId, parent, false);

			holder = new NotificationHolder();
			holder.username = (TextView) row.findViewById(R.id.single_notification_user_name);
			holder.description = (TextView) row.findViewById(R.id.single_notification_preview);
			holder.timestamp = (TextView) row.findViewById(R.id.single_notification_date);
			holder.userImage = (ImageView) row.findViewById(R.id.single_notification_icon);

			holder.notificationLayout = (RelativeLayout) row.findViewById(R.id.single_notification_layout);

			holder.readBG = (ImageView) row.findViewById(R.id.single_notification_readbg);
			holder.unreadBox = (ImageView) row.findViewById(R.id.single_notification_unreadbox);

			holder.username.setTypeface(typeFaceGothamNarrowMedium);
			holder.timestamp.setTypeface(typeFaceGothamNarrowBook);
			holder.description.setTypeface(typeFaceGothamNarrowBook);

			row.setTag(holder);
		} else {
			holder = (NotificationHolder) row.getTag();
		}

		ArperaNotification notification = getItem(position);
		String notificationPreviewDescription = "";
		if (notification.type.equalsIgnoreCase("post")) {
			notificationPreviewDescription = notification.username.split(" ")[0] + " " + mContext.getString(R.string.notifications_post).replace("@", notification.roomname);
		} else if (notification.type.equalsIgnoreCase("invite")) {
			notificationPreviewDescription = notification.username.split(" ")[0] + " " + mContext.getString(R.string.notifications_invite);
		} else {
			notificationPreviewDescription = notification.username.split(" ")[0];
		}

		holder.username.setText(notificationPreviewDescription);

		if (notification.hasAudio()) {
			holder.description.setText("(audio)");
		} else if (notification.type.equalsIgnoreCase("invite") || notification.reallyHasImage() || (notification.description != null && !notification.description.equalsIgnoreCase(""))) {
			if (notification.reallyHasImage() && (notification.description == null || notification.description.equalsIgnoreCase("")) && notification.type.equalsIgnoreCase("post")) {
				if (notification.image.contains("emoji")) {
					holder.description.setText("(emoji)");
				} else {
					holder.description.setText(mContext.getString(R.string.arpera_notification_image));
				}
			} else if (notification.description != null && notification.description.contains("www.youtube.com") && notification.type.equalsIgnoreCase("post")) {
				holder.description.setText("(video)");
			} else if (notification.type.equalsIgnoreCase("invite")) {
				holder.description.setText("'" + notification.roomname + "'");
			} else {
				holder.description.setText(notification.description);
			}
		} else {
			holder.description.setText(mContext.getString(R.string.arpera_notification_location));
		}
		holder.timestamp.setText(Tools.prettyDate(notification.date, mContext, false));

		if (notification.hasUserImage()) {
			String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + notification.id_image;

			imageLoader.displayImage(url, holder.userImage);
		}

		if (notification.seen) {
			holder.unreadBox.setVisibility(View.GONE);
			holder.readBG.setVisibility(View.VISIBLE);
		} else {
			holder.unreadBox.setVisibility(View.VISIBLE);
			holder.readBG.setVisibility(View.GONE);
		}

		return row;
	}

	static class NotificationHolder {
		TextView username;
		TextView description;
		TextView timestamp;
		ImageView userImage;

		ImageView readBG;
		RelativeLayout notificationLayout;
		ImageView unreadBox;
	}

}
