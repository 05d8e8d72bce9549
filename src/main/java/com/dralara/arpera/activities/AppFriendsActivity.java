/*
 * Lets the user pick friends to invite to a room. The list comes from the server. Facebook friend
 * IDs, taken from the application's cache or fetched through the Facebook SDK, are posted under a
 * notification name registered on observingService. The reply arrives in update, which fills the
 * adapter and adds known authors of conversation posts. Taps toggle selection in the adapter and
 * restyle the row. On submit, a room being created gets the checked IDs back as the activity
 * result. An existing room instead gets an invite request, whose reply, again through update,
 * shows a confirmation dialog that finishes the screen.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.adapters.AppFriendAdapter;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFriendsActivity extends ArperaActivity{


		/**
		 * The room's id, name and optional password come from intent extras. The password stays
		 * null when the extra is absent, and the invite request then leaves it out.
		 */
		String id;
		String roomname;
		String password;
		ListView appFriendsListView;
		
		ProgressBar appFriendsPbar;
		
		AppFriendAdapter appFriendsAdapter;
		
		// if we are creating room
		boolean isCreatingRoom = false;
		/**
		 * IDs already chosen for a room being created, parsed from the "userIDs" extra. It stays
		 * null when the extra is missing or is not a valid JSON array.
		 */
		JSONArray selectedIDsUser = null;
		
        // Number of invited friends
        public int numberOfInvitedFriends = 0;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_appfriends);
			
	        if(getIntent().hasExtra("room_id"))
	        		id = getIntent().getStringExtra("room_id");
	        if(getIntent().hasExtra("room_name"))
	        		roomname = getIntent().getStringExtra("room_name");
	        if(getIntent().hasExtra("password"))
	        		password = getIntent().getStringExtra("password");
	        else
	        		password = null;
	        
			// The preselection is read only when isCreatingRoom is true.
			isCreatingRoom = getIntent().getBooleanExtra("isCreatingRoom", false);
	        if(isCreatingRoom) {
		        if(getIntent().hasExtra("userIDs")) {
		        	try {
						selectedIDsUser = new JSONArray(getIntent().getStringExtra("userIDs"));
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	
		        }
	        }
	        
			appFriendsPbar = (ProgressBar) findViewById(R.id.appfriend_progressbar);
			
			
			// ACTION BAR SETUP
			init();
						
			// Create the headerView to place at the head of the listView
			LayoutInflater inflater = LayoutInflater.from(this);
			// The same blank layout is inflated twice, once as header and once as footer. The
			// header moves every friend row down one list position, which is why the click handler
			// subtracts 1.
			View headerView = inflater.inflate(R.layout.layout_blank_space_appfriendslist, null);
			View footerView = inflater.inflate(R.layout.layout_blank_space_appfriendslist, null);
			appFriendsListView = (ListView) findViewById(R.id.appfriends_listview);
			appFriendsListView.addHeaderView(headerView);
			appFriendsListView.addFooterView(footerView);
			
			// ListView
			appFriendsAdapter = new AppFriendAdapter(this, R.layout.layout_single_appfriend_new, new ArrayList<User>());
			appFriendsListView.setAdapter(appFriendsAdapter);
			
			// Starts to fetch friends
			if (((ArperaApplication)getApplicationContext()).facebookFriendsIDs != null && ((ArperaApplication)getApplicationContext()).facebookFriendsIDs.length() > 0)
				sendFriendsToServer(((ArperaApplication)getApplicationContext()).facebookFriendsIDs);
			else
				getFacebookFriends();
			
			defineTypefacesForView();
		}
		
		/**
		 * The observer is registered under the same notification name that is passed to the
		 * request, which is how the reply reaches update. update unregisters it after one reply.
		 */
		public void sendFriendsToServer(JSONArray facebookFriendsIDs) {
			// Register Observer for get friends notification
			observingService.addObserver(getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA), this);
			// URL
			String url = getString(R.string.secured_server_name) + getString(R.string.server_get_friends);
			// Parameters
			RequestParams params = new RequestParams();
			// All IDs travel together as one JSON array string in the "facebookIDs" parameter.
			params.put("facebookIDs", facebookFriendsIDs.toString());
			
			((ArperaApplication)getApplicationContext()).comunicate().httpJSONPostWithParams(	url,
																		getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA),
																		this,
																		params,
																		true,
																		getString(R.string.appfriends_loadingfriends)
																		);
		}


		/* On click Listeners */
		public void onClickCancel(View v) {
			// Simply finish this activity, nothing else
			this.finish();
		}
		public void onClickSubmit(View v) {
			sendInvitesToFriends();
		}
		public void onClickSelectNone(View v) {
			// Selection is cleared in the adapter. The loop below restyles only the row views
			// currently attached to the list. Rows without an appfriend_layout view give a null
			// border and are skipped. An exception on one row is printed and the loop moves on to
			// the next row.
			appFriendsAdapter.selectNoneFriends();
			
			// UI Disable
			for (int i=0; i<appFriendsListView.getChildCount(); i++) {
				try {
					RelativeLayout item = (RelativeLayout) appFriendsListView.getChildAt(i);
					RelativeLayout border = (RelativeLayout) item.findViewById(R.id.appfriend_layout);
					
					if (border != null) {
						border.setBackgroundResource(R.drawable.inviteroom_bgnormal);
						
						TextView username = (TextView) item.findViewById(R.id.appfriend_username);
						TextView location = (TextView) item.findViewById(R.id.appfriend_location);
						username.setTextColor(getResources().getColor(R.color.appfriend_unselectedusername));
						location.setTextColor(getResources().getColor(R.color.appfriend_unselecteduserlocation));
						
						ImageView select = (ImageView) item.findViewById(R.id.appfriend_checker);
						select.setImageResource(R.drawable.appfriends_checkmark_off);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		public void onClickSelectAll(View v) {
			// This mirrors select-none: the adapter marks every friend, and only attached rows
			// that have an appfriend_layout view are restyled.
			appFriendsAdapter.selectAllFriends();
			
			for (int i=0; i<appFriendsListView.getChildCount(); i++) {
				try {
					RelativeLayout item = (RelativeLayout) appFriendsListView.getChildAt(i);
					
					RelativeLayout border = (RelativeLayout) item.findViewById(R.id.appfriend_layout);
					if (border != null) {
						border.setBackgroundResource(R.drawable.inviteroom_bgselected);
						TextView username = (TextView) item.findViewById(R.id.appfriend_username);
						ImageView select = (ImageView) item.findViewById(R.id.appfriend_checker);
						TextView location = (TextView) item.findViewById(R.id.appfriend_location);
						username.setTextColor(getResources().getColor(R.color.appfriend_selectedusername));
						location.setTextColor(getResources().getColor(R.color.appfriend_selecteduserlocation));
						select.setImageResource(R.drawable.appfriend_checkmark_on);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		public void sendInvitesToFriends() {
			if (isCreatingRoom) {
				// Service called from CreateNewRoom, we will simply send the IDs has a response Intent
				if ((appFriendsAdapter.getAllCheckedIDs().length() == 0) && (selectedIDsUser == null)) {
					showNoFriendsToInviteDialog(appFriendsAdapter.getCount() == 0 ? false : true);
					return;
				}
				
				Intent returnIntent = new Intent();
				// The checked IDs go back as a JSON array string under "userIDs", the same key and
				// form this activity reads at start.
				returnIntent.putExtra("userIDs", appFriendsAdapter.getAllCheckedIDs().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else if (appFriendsAdapter.getAllCheckedIDs().length() == 0) {
				// Outside room creation, an empty selection never sends a request.
				showNoFriendsToInviteDialog(appFriendsAdapter.getCount() == 0 ? false : true);
			}
			else {
				// Register Observer for invite users notification
				observingService.addObserver(getString(R.string.notificate_INVITE_FRIENDS_TO_ROOM), this);
				// URL
				String url = getString(R.string.secured_server_name) + getString(R.string.server_invite_friend);
				// Parameters
				RequestParams params = new RequestParams();
				params.put("userIDs", appFriendsAdapter.getAllCheckedIDs().toString());
				// Store number of invited fellas for invited to 'message'
				numberOfInvitedFriends = appFriendsAdapter.getAllCheckedIDs().length();
				
				// The count is stored before the request so that update can build the success
				// message from it.
				params.put("id_room", id);
				if (password != null)
					params.put("password", password);
						
				((ArperaApplication)getApplicationContext()).comunicate().httpJSONPostWithParams(	url,
																			getString(R.string.notificate_INVITE_FRIENDS_TO_ROOM),
																			this,
																			params,
																			true,
																			getString(R.string.appfriends_invitingfriends)
																			);
			}
		}
		/**
		 * true means the adapter held at least one friend, and the message then says that none is
		 * selected. false, when the adapter count is 0, gives the "no users" message.
		 */
		private void showNoFriendsToInviteDialog(boolean listWasNotEmpty) {
			if (!listWasNotEmpty)
				showCustomDialog(null, getString(R.string.appfriends_nousers), getString(R.string.arpera_dialog_option_ok));
			else
				showCustomDialog(null, getString(R.string.appfriends_nousersselected), getString(R.string.arpera_dialog_option_ok));
		}	/* END of On Click Listeners */
		
		public void onClickAppFriend(View v) {
			// getPositionForView counts the header row. The first friend row is therefore position
			// 1, which is adapter index 0.
			int index = appFriendsListView.getPositionForView(v);
			RelativeLayout appfriendLayout = (RelativeLayout) v,
						   appfrienLayoutBorder = (RelativeLayout) v.findViewById(R.id.appfriend_layout);
			ImageView appfriendChecker = (ImageView) appfriendLayout.findViewById(R.id.appfriend_checker);
			TextView appfriendName = (TextView) appfriendLayout.findViewById(R.id.appfriend_username);
			TextView appfriendLocation = (TextView) appfriendLayout.findViewById(R.id.appfriend_location);

			// The adapter's checked state decides which way the row flips. The row styling and the
			// adapter flag change together, so the row matches the state.
			if (appFriendsAdapter.isChecked(index - 1)) {
				appfrienLayoutBorder.setBackgroundResource(R.drawable.inviteroom_bgnormal);
				appfriendName.setTextColor(getResources().getColor(R.color.appfriend_unselectedusername));
				appfriendLocation.setTextColor(getResources().getColor(R.color.appfriend_unselecteduserlocation));
				appFriendsAdapter.toggleChecked(index - 1, false);
				appfriendChecker.setImageResource(R.drawable.appfriends_checkmark_off);
			}
			else {
				appfrienLayoutBorder.setBackgroundResource(R.drawable.inviteroom_bgselected);
				appfriendName.setTextColor(getResources().getColor(R.color.appfriend_selectedusername));
				appfriendLocation.setTextColor(getResources().getColor(R.color.appfriend_selecteduserlocation));
				appFriendsAdapter.toggleChecked(index - 1, true);
				appfriendChecker.setImageResource(R.drawable.appfriend_checkmark_on);
			}
		}
		
		
		/*  Facebook Exclusive */
		@Override
		public void getFacebookFriends() {
			Session session = Session.getActiveSession();
			// A session that is closed or absent is replaced by one reopened from the cache. If
			// that also fails, nothing is requested and the list stays empty.
			if (session == null || !session.isOpened()) {
				session = Session.openActiveSessionFromCache(this);
			}
			
			if (session != null && session.isOpened()) {
				// Get the friends
				Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						// Only the Facebook IDs are collected; the server reply supplies the user
						// details that are shown.
						JSONArray jArrayIDs = new JSONArray();
						// Iterate through the list and add to String Array
						Iterator<GraphUser> it = users.iterator();
						while (it.hasNext()) {
							GraphUser gf = it.next();
							jArrayIDs.put(gf.getId());
						}
						
						sendFriendsToServer(jArrayIDs);

					}
				});
			}
		}
		/* END Facebook Exclusive */

		@Override
		public void defineTypefacesForView() {
			
			TextView selectAll = (TextView) findViewById(R.id.appfriends_selectallv2);
			selectAll.setTypeface(typeFaceGothamNarrowMedium);
			TextView selectNone = (TextView) findViewById(R.id.appfriends_selectnonev2);
			selectNone.setTypeface(typeFaceGothamNarrowMedium);
			TextView selectFBFriends = (TextView) findViewById(R.id.appfriends_title);
			selectFBFriends.setTypeface(typeFaceGothamNarrowMedium);
		}

		/**
		 * Server notifications are not shown on this screen.
		 */
		public void handleNotification(ServerNotification serverNotification) {
			// We do nothing, since this is not main view
		}
		
		/* Observer implementation */
		public void update(Observable observable, Object data) {
			// The parent's handling runs first, before the replies for this screen are checked.
			super.update(observable, data);
			
			// Only data whose class name contains "JSON" is handled, and it is treated as a
			// JSONObject. Any other data is ignored.
			boolean isJSON = data.getClass().getSimpleName().contains("JSON");
			try {
				if (isJSON) {
					JSONObject jData = (JSONObject) data;
					
					// Verify what notification are we getting from this JSONObject
					if (jData.has("notification")) {
						String what = jData.getString("notification");
						
						// Notification if for getting facebook friends
						if (what.equalsIgnoreCase(getString(R.string.notificate_GET_FB_FRIENDS_IN_ARPERA))) {
							// Removing the observer here means each request delivers one reply; a
							// later request registers again.
							observingService.removeObserver(what, this);
							
							// Verify if everything was ok
							if (!jData.has("failure")) {
								// Hide progess bar
								appFriendsPbar.setVisibility(View.GONE);
								
								// Fill list with returned users
								JSONArray jResponse = jData.getJSONArray("response");
								appFriendsAdapter.clear();
								// The list is cleared first, so a repeated reply replaces the
								// entries instead of adding to them. listed records the server's
								// IDs. For example, if the server returns A and B, a post by B is
								// skipped, a post by a cached user C is added, and a post by an
								// uncached D is skipped. If the reply has a "failure" key, nothing
								// here runs and the progress bar stays visible.
								Set<String> listed = new HashSet<String>();
								for (int i=0; i<jResponse.length(); i++) {
									appFriendsAdapter.add(new User(jResponse.getJSONObject(i)));
									listed.add(jResponse.getJSONObject(i).getString("id"));
								}
								// Add users from existing posts
								for (Post p : ((ArperaApplication)getApplication()).getPostsFromConversations()) {
									// Only post authors already present in the application's users
									// map and not listed yet are added: the cached copy may carry an
									// older name or picture than the server's.
									if (((ArperaApplication)getApplication()).users.containsKey(p.user_id) && listed.add(p.user_id))
										appFriendsAdapter.add(((ArperaApplication)getApplication()).users.get(p.user_id));
								}
								
								// Preselected IDs from the intent are applied only after the list
								// is filled, so they can match its rows.
								if (selectedIDsUser != null)
									if (selectedIDsUser.length() > 0)
										appFriendsAdapter.setFriendsSelected(selectedIDsUser);
							}
						}
						
						// Notification is for get invitations
						else if (what.equalsIgnoreCase(getString(R.string.notificate_INVITE_FRIENDS_TO_ROOM))) {
							// Invite replies unregister the same way. On failure no dialog appears
							// and the screen stays open.
							observingService.removeObserver(what, this);
							
							// Finish appears on click
							if (!jData.has("failure")) {
								
                                // show a dialog with info 'you have invited x new fellas to room roomname'
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                // String.replace swaps every "%" for the invited count and every
                                // "#" for the room name. With 3 friends invited to "Chess", "%"
                                // reads 3 and "#" reads Chess. Pressing OK finishes the activity,
                                // so the screen stays open until the message is acknowledged.
                                builder.setMessage(getString(R.string.appfriends_invitedsucess).replace("%", String.valueOf(numberOfInvitedFriends)).replace("#", roomname))
                                        .setPositiveButton(R.string.arpera_dialog_option_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // User clicked OK button
                                                finish();
                                            }
                                        });
                                builder.show();
							}
						}
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
