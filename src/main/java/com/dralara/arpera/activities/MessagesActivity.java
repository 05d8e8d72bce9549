/*
 * Shows the user's conversation list and, in a right-hand side menu, the Facebook friends who are
 * also on the server, and opens ChatActivity when a row in either list is tapped. Both lists load
 * by reply rather than in place: getConversations and sendFriendsToServer each register this
 * activity with observingService under a notification key and post to the server. update later
 * matches the reply by that key, removes the observer and refills the matching adapter. Friend IDs
 * come from the application's cached facebookFriendsIDs or, failing that, from a Facebook friends
 * request. onResume first fills the conversation list from the application's cached conversations;
 * the server reply then replaces them and writes the new list back to the application.
 */
package com.dralara.arpera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.ConversationAdapter;
import com.dralara.arpera.adapters.FollowerAdapter;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;
import com.dralara.arpera.tools.FacebookInviteFriendsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends ArperaActivity {
	
	List<String> facebookIds;
	/**
	 * Adapter for the right-hand friends list; its rows sit one position below the ListView's
	 * because of the header added in onCreate.
	 */
	FollowerAdapter fbUsers;
	ListView fbListView;
	/**
	 * Rebuilt on every onResume from the application's cached conversations; update clears and
	 * refills this same instance when the server replies.
	 */
	ConversationAdapter mAdapter;
	TextView titlebar;
	ListView myListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	//Setting the layout
		setContentView(R.layout.activity_messages);
	//Initialize variables and stuff
		init();
	//Setting SideBarMenu to be displayed
		setupSideNavBoth(R.layout.layout_sidebar, R.layout.layout_conversation_fbfriends);
		fillSideBarContent();
	//Pointers to important layout views
		myListView = (ListView)findViewById(R.id.conversations_listview);
		fbListView = (ListView)findViewById(R.id.conversations_fbfriends_list);
		fbUsers = new FollowerAdapter(this, R.layout.layout_single_fbfriend, new ArrayList<User>());
		facebookIds = new ArrayList<String>();
		
		View header = LayoutInflater.from(this).inflate(R.layout.layout_conversation_fbfriends_header, null);
		//Title in the right side menu
		fbListView.addHeaderView(header);
		// Header views are added before setAdapter, as older ListView versions require; each
		// header shifts item positions by one, which the click handlers undo with position-1.
		fbListView.setAdapter(fbUsers);
		
		View headerspace = getLayoutInflater().inflate(R.layout.layout_blank_space_conversations, null, false);
		myListView.addHeaderView(headerspace);
		
		// Starts the conversations request; the reply is handled in update.
		getConversations();
		
		// Reuses friend IDs the application already holds when there is at least one; a null or
		// empty array falls back to asking Facebook.
		if(((ArperaApplication)getApplicationContext()).facebookFriendsIDs != null && ((ArperaApplication)getApplicationContext()).facebookFriendsIDs.length() > 0)
			sendFriendsToServer(((ArperaApplication)getApplicationContext()).facebookFriendsIDs);
		else
			getFacebookFriends();
		
		randomizeRightSideBanner();
		
		this.checkForHelpOverlay("messages");
		defineTypefacesForView();
	}
	
	//Styles the title of the right side friends list
	public void randomizeRightSideBanner() {
		TextView tv = (TextView)findViewById(R.id.conversations_fbfriends_header_title);
		tv.setTypeface(typeFaceGothamNarrowBook);
		Random random = new Random();
		List<Integer> bgcolors = new ArrayList<Integer>();
		bgcolors.add(getResources().getColor(R.color.arpera_newblue));
		
		// nextInt(1) can only return 0, so the single color in bgcolors is the one applied; adding
		// colors to the list alone does not change the pick.
		int randomselection = random.nextInt(1);
		
		tv.setBackgroundColor(bgcolors.get(randomselection));
	}
	
	@Override
	public void getFacebookFriends ()
	{
		// Reuses the active Facebook session, or reopens one from the cache; if neither gives an
		// open session, no request is made and the friends list stays empty.
		Session session = Session.getActiveSession();
		if(session == null || !session.isOpened()) {
			session = Session.openActiveSessionFromCache(this);
		}
		if(session != null && session.isOpened())
		{
			Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {

				@Override
				public void onCompleted(List<GraphUser> users, Response response) 
				{
					// When users is null nothing is sent; an empty friend list still sends an
					// empty array.
					if (users != null)
					{
						JSONArray array = new JSONArray();
						for (GraphUser userFB : users)
						{
							array.put(userFB.getId());
						}
						sendFriendsToServer(array);
					}
				}
			});	
		}
	}
	
	public void onClickBackToHomeButton(View v)
	{
		Intent homeIntent = new Intent(this, HomeActivity.class);
		// REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a new one.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(homeIntent);
		broadcastClearTasks("HomeActivity");
	}
	
	public void sendFriendsToServer (JSONArray array)
	{
		// The observer is registered before posting so the reply, tagged with the same key,
		// reaches update, which removes it again.
		this.observingService.addObserver(this.getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA), this);
		
		String url = new StringBuilder(getString(R.string.secured_server_name)).append(this.getString(R.string.server_get_friends)).toString();
		RequestParams requestParams = new RequestParams();
		// The IDs go as one parameter holding the array's JSON text, e.g. ["1","2"].
		requestParams.put("facebookIDs", array.toString());
		((ArperaApplication)this.getApplicationContext()).comunicate().httpJSONPostWithParams(
				url, this.getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA), this, requestParams, false, null);
	}
	
	//Opens a chat with the friend clicked in the right side list
	public void onClickRoomFollower(View v)
	{
		Intent i = new Intent(this, ChatActivity.class);
		// Minus one skips the header added in onCreate: the first friend row is at ListView
		// position 1 and adapter index 0.
		int position = fbListView.getPositionForView(v);
		String userID = String.valueOf(fbUsers.getItem(position-1).id);
		String userName = fbUsers.getItem(position-1).name; 
		
		i.putExtra("id", userID);
		i.putExtra("name", Tools.nameDivider(userName));
		
		startActivity(i);
	}
	
	@Override
	public void defineTypefacesForView()
	{
		TextView conversations_watermark = (TextView)findViewById(R.id.conversations_watermark);
		conversations_watermark.setTypeface(this.typeFaceGothamNarrowMedium);
	}
	
	public void getConversations()
	{
		this.observingService.addObserver(this.getString(R.string.notificate_GET_CONVERSATIONS), this);
		
		String url = new StringBuilder(getString(R.string.secured_server_name)).append(this.getString(R.string.server_get_conversations)).toString();
		// The conversations request carries no parameters.
		RequestParams requestParams = new RequestParams();
		((ArperaApplication)this.getApplicationContext()).comunicate().httpJSONPostWithParams(
				url, this.getString(R.string.notificate_GET_CONVERSATIONS), this, requestParams, false, null);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Shows the cached list at once; the replies to getConversations from onCreate and
		// handleNotification replace it later.
		List<Post> conversations = ((ArperaApplication)this.getApplicationContext()).getConversations();
		if(conversations == null)
			conversations = new ArrayList<Post> ();
		
		// Records the current time in seconds as the moment messages were last seen, then has the
		// sidebar recount its notification badge.
		this.defaultPreferences.edit().putLong("lastNotMsgTimestamp", Long.parseLong(Tools.getCurrentTimeInSeconds(0))).commit();
		sidebarAdapter.forceUpdateNotificationsCounter();
		
		this.mAdapter = new ConversationAdapter(this, R.layout.layout_conversation_new, 
				conversations);
		myListView.setAdapter(mAdapter);
	}
	
	@Override
	public void handleNotification(ServerNotification serverNotification) {
		
		arperaNotification.serverNotification = serverNotification;
		// Quiz notifications use the room name as title and text, type g opens a dialog, and any
		// other type also reloads conversations so a new message shows up in the list.
		if(serverNotification.nType.equalsIgnoreCase("q"))
		{
			arperaNotification.showNotification(serverNotification.nRoomName, 
					getString(R.string.arpera_notification_quiz).replace("@", serverNotification.nRoomName),
					serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null,
							serverNotification.nType, false, false);
		}
		else if(serverNotification.nType.equalsIgnoreCase("g")) {
			showCustomDialog("Arpera", serverNotification.nDescription, this.getString(R.string.arpera_dialog_option_ok));
		}
		else
		{
			arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription,
					serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null,
							serverNotification.nType, true, false);
			this.getConversations();
		}
	}
	
	public void onClickConversation(View v)
	{
		try
		{
			int position = myListView.getPositionForView(v);
			// position - 1 skips the blank header added in onCreate.
			Post conversation = mAdapter.getItem(position - 1);
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtra("id", conversation.user_id);
			chatIntent.putExtra("name", conversation.user_name);
			this.startActivity(chatIntent);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		// Replies are expected as JSON objects; anything else is ignored here.
		boolean isJSON = data.getClass().getSimpleName().contains("JSON");
		try
		{
			if(isJSON)
			{
				JSONObject object = (JSONObject)data;
				
				if(object.has("notification"))
				{
					String notification = object.getString("notification");
					
					if(notification.equalsIgnoreCase(this.getString(R.string.notificate_GET_CONVERSATIONS)))
					{
						// The observer is dropped whether or not the request failed; a failed
						// reply leaves the list as it was.
						this.observingService.removeObserver(notification, this);
						if(!object.has("failure"))
						{
							JSONArray array = object.getJSONArray("response");
							// The adapter is cleared and refilled from the response; each element
							// becomes a Post, those carrying a user object also feed updateUsers,
							// and the final list is stored back as the application's
							// conversations.
							mAdapter.clear();
							List<User> newUsers = new ArrayList<User>(); 
							for(int i=0; i < array.length(); i++)
							{
								mAdapter.add(new Post(array.getJSONObject(i)));
								if(array.getJSONObject(i).has("user"))
								{
									User nUser = new User(array.getJSONObject(i).getJSONObject("user"));
									newUsers.add(nUser);
								}
							}
							((ArperaApplication)this.getApplicationContext()).updateUsers(newUsers);
							((ArperaApplication)this.getApplicationContext()).conversations = mAdapter.getList();
							return;
						}
					}
					else if(notification.equalsIgnoreCase(this.getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA)))
					{
						this.observingService.removeObserver(notification, this);
						if(!object.has("failure"))
						{
							JSONArray array = object.getJSONArray("response");
							fbUsers.clear();
							// Collects the IDs already shown so the conversation partners added
							// below are not listed twice; Set.add returns false for a duplicate.
							Set<String> listed = new HashSet<String>();
							for(int i=0; i < array.length(); i++)
							{
								fbUsers.add(new User(array.getJSONObject(i)));
								listed.add(array.getJSONObject(i).getString("id"));
							}
							
							// Conversation partners already in the application's users map and
							// not listed yet are appended after the server's friends: the cached
							// copy may carry an older name or picture.
							for(Post p : ((ArperaApplication)getApplication()).getPostsFromConversations())
							{
								if(((ArperaApplication)getApplication()).users.containsKey(p.user_id) && listed.add(p.user_id))
								{
									fbUsers.add(((ArperaApplication)getApplication()).users.get(p.user_id));
								}
							}
							return;
						}
					}
				}
			}
		}
		catch(JSONException ex)
		{
			// A malformed reply is only logged; whatever the adapters held before stays.
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes this activity instead of the default back handling.
		this.finish();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	public void onClickFriendPicker(View v)
	{
	    // Closes the side menu, when one with a secondary menu exists, before the invite dialog
	    // opens.
	    if(menu != null && menu.getSecondaryMenu() != null)
			menu.toggle(false);
	    
	    // Opens the invite dialog with no preselected names or IDs.
	    FacebookInviteFriendsDialog.showDialogToInviteFriends(this, "", new HashMap<String, String>());
	}
	
    private void startPickerActivity() {
        Intent intent = new Intent();
        intent.setData(PickerActivity.FRIEND_PICKER);
        intent.setClass(this, PickerActivity.class);
        // 901 is the request code onActivityResult checks for.
        startActivityForResult(intent, 901);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(resultCode == RESULT_OK &&
			requestCode == 901 &&
			data != null)
		{
			if(data.hasExtra("selectedFriends"))
			{
				try
				{
					// selectedFriends is a JSON array of objects with id and name; a parse error
					// is only logged and no dialog opens.
					JSONArray array = new JSONArray(data.getStringExtra("selectedFriends"));
					StringBuilder stb = new StringBuilder();
					Map<String, String> inviteUsers = new HashMap<String, String>();
					for(int i=0; i<array.length(); i++)
					{
						stb.append(array.getJSONObject(i).getString("name"));
						// Separators go only between names: for two friends A and B the text is
						// "A, B".
						if(i+1 < array.length())
							stb.append(", ");
						
						// Keyed by Facebook ID, so a repeated ID keeps only its last name.
						inviteUsers.put(
								array.getJSONObject(i).getString("id"), array.getJSONObject(i).getString("name"));
					}
					
					FacebookInviteFriendsDialog.showDialogToInviteFriends(this, stb.toString(), inviteUsers);
				}
				catch(JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}
    }
	
}
