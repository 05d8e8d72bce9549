/*
 * Opens the Facebook SDK requests dialog for Session.getActiveSession(), pre-filling the recipient
 * ids and a message. The three entry points differ in where the recipients come from and what
 * extra data goes with the request. Each one joins ids into the "to" parameter, builds a WebDialog
 * and shows it. Its completion listener only logs whether the request was sent, cancelled or
 * failed, and reports nothing back to the caller.
 */
package com.dralara.arpera.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.dralara.arpera.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviteFriendsDialog {

    /**
     * Only the map's keys become recipients, joined by commas: keys a, b, c give "a,b,c", because
     * the comma is left out once the running index reaches the map size.
     */
    public static void showDialogToInviteFriends(Context context, String dialogTitle, Map<String, String> users) {
        Bundle params = new Bundle();
        params.putString("message", "Invite to Arpera");
        StringBuilder stb = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, String> entry : users.entrySet()) {
            stb.append(entry.getKey());
            if ((i + 1) < users.entrySet().size())
                stb.append(",");
            i++;
        }
        params.putString("to", stb.toString());

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A FacebookOperationCanceledException is logged as a cancel and any other
                        // error as a network error; with no error, a missing "request" id in the
                        // result is also logged as a cancel.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Log.d("Arpera","Request Cancelled");
                            } else {
                                Log.d("Arpera","Network Error");
                            }
                        } else {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Log.d("Arpera","Request sent");
                            } else {
                                Log.d("Arpera","Request Cancelled");
                            }
                        }
                    }

                }).build();
        requestsDialog.show();
    }

    /**
     * Takes only the first length/10 ids, in order, joined by a comma and a space: 25 ids give 2
     * recipients, and fewer than 10 give an empty "to".
     */
    public static void showDialogToInviteAllFriends(Context context, JSONArray jsonArray) {
        Bundle params = new Bundle();
        params.putString("message", "Invite to Arpera");
        StringBuilder stb = new StringBuilder();
        int sizeOfArray = jsonArray.length()/10;

        try {
            for (int i = 0; i < sizeOfArray; i++) {
                stb.append(jsonArray.get(i));
                if ((i + 1) < sizeOfArray)
                    stb.append(", ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Arpera", "SizeOf: " + sizeOfArray);
        params.putString("to", stb.toString());

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Log.d("Arpera", "Request Cancelled");
                            } else {
                                Log.d("Arpera", "Network Error");
                            }
                        } else {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Log.d("Arpera", "Request sent");
                            } else {
                                Log.d("Arpera", "Request Cancelled");
                            }
                        }
                    }

                }).build();
        requestsDialog.show();
    }

    /**
     * Room invite: the message is the room_info_fbinvite string with each "@" replaced by the room
     * name, and a JSON payload carries the room id, the name and, when it is non-null, the
     * password.
     */
    public static void showDialogToInviteFriends(Context context, String dialogTitle, Map<String, String> users, String id, String nameRoom, String password) {

        try {
            Bundle params = new Bundle();
            params.putString("message", "Invite to Arpera");
            params.putString("message", context.getString(R.string.room_info_fbinvite).replace("@", nameRoom));

            JSONObject data = new JSONObject();
            data.put("id_room", id);
            data.put("name_room", nameRoom);
            if (password != null) {
                data.put("password", password);
            }
            // The payload travels as a JSON string in the "data" parameter, alongside the
            // recipients.
            params.putString("data", data.toString());
            StringBuilder stb = new StringBuilder();
            int i = 0;
            for (Map.Entry<String, String> entry : users.entrySet()) {
                stb.append(entry.getKey());
                if ((i + 1) < users.entrySet().size())
                    stb.append(",");
                i++;
            }
            params.putString("to", stb.toString());

            WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error != null) {
                                if (error instanceof FacebookOperationCanceledException) {
                                    Log.d("Arpera", "Request Cancelled");
                                } else {
                                    Log.d("Arpera", "Network Error");
                                }
                            } else {
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                    Log.d("Arpera", "Request sent");
                                } else {
                                    Log.d("Arpera", "Request Cancelled");
                                }
                            }
                        }
                    }).build();
            requestsDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
