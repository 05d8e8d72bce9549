/*
 * Lists post, message and invite notifications, loads more from the server, and opens the room,
 * chat or quiz a tapped one points to. onResume shows the application's cached notifications, then
 * getNotifications registers an observer and posts a request; update appends the reply to the
 * adapter and writes the full list back to the application. Tapping a room that needs a password
 * either reuses a stored password or asks for one. A typed password waits in defaultPreferences,
 * under a key named by the "passwordid" entry, until the server's check reply arrives in update;
 * only a valid reply copies it into passwordDatabase and opens the room.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.ArperaNotificationAdapter;
import com.dralara.arpera.models.ArperaNotification;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.quiz.QuizActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends ArperaActivity {
	
	ListView myListView;
	/**
	 * Replaced in every onResume; getNotifications reads its last item, so it must exist before
	 * any request of type newer.
	 */
	ArperaNotificationAdapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
	//Setting the layout
		setContentView(R.layout.activity_notifications);
	//Initialize variables and stuff
		init();
		
	//Setting SideBarMenu to be displayed
		setupSideNavLeft(R.layout.layout_sidebar);
		fillSideBarContent();
	//Pointers to important layout views
		myListView = (ListView)findViewById(R.id.notifications_listview);
		
		View headerspace = getLayoutInflater().inflate(R.layout.layout_blank_space_conversations, null, false);
		// Blank header row above the notifications; ListView positions are therefore one higher
		// than adapter indexes.
		myListView.addHeaderView(headerspace);
		defineTypefacesForView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		List<ArperaNotification> notifications = ((ArperaApplication)this.getApplicationContext()).getOnlyPostsInvitesNotification();
		if(notifications == null)
			notifications = new ArrayList<ArperaNotification>();
		
		this.mAdapter = new ArperaNotificationAdapter(this, R.layout.layout_arperanotification_new, notifications);
		myListView.setAdapter(mAdapter);
		
		// An empty list asks for older notifications; otherwise only those newer than the last
		// shown one are requested.
		if(mAdapter.getCount() == 0)
			getNotifications("older");
		else
			getNotifications("newer");
		
		// Stores the current time in seconds as when notifications were last viewed.
		this.defaultPreferences.edit().putLong("lastNotTimestamp", Long.parseLong(Tools.getCurrentTimeInSeconds(0))).commit();
	}
	
	@Override
	public void defineTypefacesForView()
	{
		TextView notifications_watermark = (TextView)findViewById(R.id.notifications_watermark);
		notifications_watermark.setTypeface(this.typeFaceGothamNarrowMedium);
	}
	
	public void getNotifications(String type)
	{
		// The observer is registered before the post so the reply, tagged with the same key,
		// reaches update.
		this.observingService.addObserver(this.getString(R.string.notificate_GET_NOTIFICATIONS), this);
		
		String url = new StringBuilder(getString(R.string.secured_server_name)).append(this.getString(R.string.server_get_notifications)).toString();
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", type);
		// For newer, the timestamp is the date of the adapter's last item, e.g. a last item dated
		// 1000 sends timestamp 1000; an empty adapter and the older type both send
		// getCurrentTimeInSeconds(86400) instead, and any other type sends no timestamp.
		if(type.equalsIgnoreCase("newer"))
		{
			if(mAdapter.getCount() > 0)
				requestParams.put("timestamp", String.valueOf(mAdapter.getItem(mAdapter.getCount()-1).date));
			else
				requestParams.put("timestamp", Tools.getCurrentTimeInSeconds(86400));
		}
		else if(type.equalsIgnoreCase("older"))
		{
			
			requestParams.put("timestamp", Tools.getCurrentTimeInSeconds(86400));
		}
	
		
		((ArperaApplication)this.getApplicationContext()).comunicate().httpJSONPostWithParams(
				url, this.getString(R.string.notificate_GET_NOTIFICATIONS), this, requestParams, false, null);
	}
	
	public void onClickNotification(View v)
	{
		int position = myListView.getPositionForView(v);
		vibe.vibrate(VIBRATION_TIME);
		try
		{
			// position-1 skips the header; tapping the header, or any failure below, is caught and
			// only logged by the catch at the end.
			ArperaNotification notification = mAdapter.getItem(position-1);
			// Marked read before the type is checked, so it is marked even when nothing opens.
			mAdapter.markAsRead(notification.id);
			
			// Rooms without a password open directly by type: posts and invites go to RoomActivity
			// with the room name, messages to ChatActivity with the user name; other types open
			// nothing.
			if(!(notification != null && notification.password))
			{
				if(notification != null && notification.type.equalsIgnoreCase("post"))
				{
					Intent intent = new Intent(this, RoomActivity.class);
					intent.putExtra("id", notification.id);
					intent.putExtra("name", notification.roomname);
					
					startActivity(intent);
				}
				else if(notification != null && notification.type.equalsIgnoreCase("message"))
				{
					Intent intent = new Intent(this, ChatActivity.class);
					intent.putExtra("id", notification.id);
					intent.putExtra("name", notification.username);
					
					startActivity(intent);
				}
				else if(notification != null && notification.type.equalsIgnoreCase("invite"))
				{
					Intent intent = new Intent(this, RoomActivity.class);
					intent.putExtra("id", notification.id);
					intent.putExtra("name", notification.roomname);
					
					startActivity(intent);
				}
			}
			else if(notification != null && notification.password && notification.type.equalsIgnoreCase("invite") &&
			!passwordDatabase.contains(user.id+"pass"+notification.id))
			{
				// A passworded invite with no stored password opens with the app's default invite
				// password, which is also saved under user.id+"pass"+room id so later taps take
				// the stored-password path below.
				Intent intent = new Intent(this, RoomActivity.class);
				intent.putExtra("id", notification.id);
				intent.putExtra("name", notification.roomname);
				intent.putExtra("password", this.getString(R.string.app_invited_default_password));
				
				passwordDatabase.edit().putString(user.id+"pass"+notification.id, 
						this.getString(R.string.app_invited_default_password)).commit();
				
				startActivity(intent);
				
			}
			else if(notification != null)
			{
				// Reached for any passworded notification not handled above, including invites
				// whose password is already stored under that key.
				if(passwordDatabase.contains(user.id+"pass"+notification.id))
				{
					Intent roomIntent = new Intent(this, RoomActivity.class);
					roomIntent.putExtra("id", notification.id);
					roomIntent.putExtra("name", notification.roomname);
					roomIntent.putExtra("password", passwordDatabase.getString(user.id+"pass"+notification.id, null));
					
					startActivity(roomIntent);
				}
				else
				{
					// No stored password: a dialog asks for one and the server checks it.
					final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					
					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					alertDialog.setMessage(getString(R.string.home_openroom_passworded_text).replace("@", notification.roomname));
					
					final EditText input = new EditText(this);
					input.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
					alertDialog.setView(input);
					alertDialog.setButton
					(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.arpera_dialog_option_ok), 
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int which) 
								{
									// Registered before posting so the password check reply
									// reaches update.
									observingService.addObserver(getString(R.string.notificate_CHECK_ROOM_PASSWORD), NotificationsActivity.this);
									
									String url = new StringBuilder(getString(R.string.secured_server_name)).
											append(getString(R.string.server_check_room_password)).toString();
									
									RequestParams requestParams = new RequestParams();
									requestParams.put("id_room", notification.id);
									requestParams.put("password", input.getText().toString());
									
									((ArperaApplication)getApplicationContext()).comunicate().
									httpJSONPostWithParams(url, getString(R.string.notificate_CHECK_ROOM_PASSWORD), 
											NotificationsActivity.this, requestParams, true, getString(R.string.home_checkingpassword_text));
									
									
									// The typed password is kept only for now in
									// defaultPreferences, and passwordid records its key so update
									// can find and remove it; it moves to passwordDatabase only if
									// the server accepts it.
									defaultPreferences.edit().putString(user.id+"pass"+notification.id,
											input.getText().toString()).commit();
									defaultPreferences.edit().putString("passwordid", user.id+"pass"+notification.id).commit();
									// Toggles back the keyboard that was forced open when the
									// dialog appeared.
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
								}
							});
					
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.arpera_dialog_option_cancel), 
							new DialogInterface.OnClickListener() 
							{
								@Override
									public void onClick(DialogInterface dialogInterface, int which) 
									{
										imm.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);
									}
							});
					alertDialog.show();
					// Focus and SOFT_INPUT_STATE_VISIBLE put the cursor in the password field with
					// the keyboard shown; both buttons toggle it back.
					input.requestFocus();
					alertDialog.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void handleNotification(ServerNotification serverNotification) {
		
		arperaNotification.serverNotification = serverNotification;
		if(serverNotification.nType.equalsIgnoreCase("g")) {
			showCustomDialog("Arpera", serverNotification.nDescription, this.getString(R.string.arpera_dialog_option_ok));
		}
		else
		{
			arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription,
					serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null,
							serverNotification.nType, true, false);
		}
		// Every server notification, whatever its type, triggers a fetch of newer notifications.
		this.getNotifications("newer");
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		// Only JSON replies are handled.
		boolean isJSON = data.getClass().getSimpleName().contains("JSON");
	
		try
		{
			if(isJSON)
			{
				JSONObject object = (JSONObject)data;
				if(object.has("notification"))
				{
					String notification = object.getString("notification");
					
					if(notification.equalsIgnoreCase(this.getString(R.string.notificate_GET_NOTIFICATIONS)))
					{
						// Dropped on success or failure; a failed reply adds nothing.
						this.observingService.removeObserver(notification, this);
						if(!object.has("failure"))
						{
							JSONArray jsonArray = object.getJSONArray("response");
							// Replies are appended, not merged; the adapter's full list then
							// replaces the application's cache.
							for(int i=0; i < jsonArray.length(); i++)
								mAdapter.add(new ArperaNotification(jsonArray.getJSONObject(i)));
							
							((ArperaApplication)getApplicationContext()).updateNotifications(mAdapter.getAllNotifications());
							return;
						}
					}
					else if(notification.equalsIgnoreCase(this.getString(R.string.notificate_CHECK_ROOM_PASSWORD)))
					{
						this.observingService.removeObserver(this.getString(R.string.notificate_CHECK_ROOM_PASSWORD), this);
						
						if(object.has("failure"))
						{
							// Order matters: the stored password is removed under the key read
							// from passwordid before passwordid itself is removed; if passwordid
							// is missing, the key "one" is removed instead.
							this.defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
							this.defaultPreferences.edit().remove("passwordid").commit();
							showPasswordWrong();
							return;
						}
						else
						{
							JSONObject info = object.getJSONObject("response");
							if(info.has("valid") && info.getBoolean("valid"))
							{
								// passwordid names the preference holding the typed password, e.g.
								// user 7 and room 12 give "7pass12".
								String passwordID = this.defaultPreferences.getString("passwordid", null);
								String roomtemppassword = this.defaultPreferences.getString(passwordID, null);
								Intent roomIntent = null;
								
								// A quiz room opens QuizActivity and any other type RoomActivity;
								// in both the password is copied to passwordDatabase under the
								// user and room key and the temporary entries are removed. If no
								// temporary password is found, nothing opens and those entries
								// stay.
								if(roomtemppassword != null && info.has("type") && info.getString("type").equalsIgnoreCase("quiz"))
								{
									roomIntent = new Intent(NotificationsActivity.this, QuizActivity.class);
									roomIntent.putExtra("id", info.getString("id"));
									roomIntent.putExtra("password", roomtemppassword);
									this.passwordDatabase.edit().putString(user.id+"pass"+info.getString("id"), roomtemppassword).commit();
									
									defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
									defaultPreferences.edit().remove("passwordid").commit();
								}
								else if(roomtemppassword != null)
								{
									roomIntent = new Intent(NotificationsActivity.this, RoomActivity.class);
									roomIntent.putExtra("id", info.getString("id"));
									roomIntent.putExtra("password", roomtemppassword);
									this.passwordDatabase.edit().putString(user.id+"pass"+info.getString("id"), roomtemppassword).commit();
									
									defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
									defaultPreferences.edit().remove("passwordid").commit();
								}
								if(roomIntent != null)
									startActivity(roomIntent);
							}
							else if(info.has("valid") && !info.getBoolean("valid"))
							{
								// A reply marked invalid, like one with no valid field below,
								// clears the temporary password and reports a wrong password.
								this.defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
								this.defaultPreferences.edit().remove("passwordid").commit();
								
								showPasswordWrong();
							}
							else
							{
								this.defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
								this.defaultPreferences.edit().remove("passwordid").commit();
								
								showPasswordWrong();
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any error, including a missing field in the reply, is only logged.
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes this activity instead of the default back handling.
		this.finish();
	}
}
