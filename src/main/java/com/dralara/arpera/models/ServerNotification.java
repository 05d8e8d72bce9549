/*
 * Holds the fields of a server push notification, taken either from explicit arguments or from the
 * string extras of an Intent.
 */
package com.dralara.arpera.models;

import android.content.Intent;

public class ServerNotification {
  public String nType;
  public String nUserName;
  public String nTitle;
  public String nId;
  public String nImageId;
  public String nRoomName;
  public String nDescription;

  /**
   * Leaves nImageId and nDescription null, so hasImage returns false.
   */
  public ServerNotification(String title, String type, String userName, String roomName, String id) {
    nTitle = title;
    nType = type;
    nUserName = userName;
    nId = id;
    nRoomName = roomName;
  }

  public ServerNotification(Intent data) {
    if (data.hasExtra("title")) {
      nTitle = data.getStringExtra("title");
    }

    // Without a type extra, the type defaults to "general".
    if (data.hasExtra("type")) {
      nType = data.getStringExtra("type");
    }else {
    	nType = "general";
    }

    if (data.hasExtra("user")) {
      nUserName = data.getStringExtra("user");
    }

    if (data.hasExtra("id")) {
      nId = data.getStringExtra("id");
    }

    // The "imageid" extra drives hasImage; when the extra is absent it stays null.
    if (data.hasExtra("imageid")) {
      nImageId = data.getStringExtra("imageid");
    } else {
      nImageId = null;
    }
    
    if (data.hasExtra("desc")) {
        nDescription = data.getStringExtra("desc");
      }
    if (data.hasExtra("roomname")) {
        nRoomName = data.getStringExtra("roomname");
      }
  }

  public boolean hasImage() {
  	return nImageId != null;
  	}
}
