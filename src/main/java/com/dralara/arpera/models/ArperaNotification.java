/*
 * Models a notification parsed from a JSON object, with the sender's id, image and username read
 * from a nested "user" object. Fields absent from the JSON keep Java defaults, except type, which
 * falls back to "general", and the user image and audio, which are set to null explicitly.
 * Equality and hashing cover only the identifying fields. A notification starts unseen and setSeen
 * marks it seen.
 */
package com.dralara.arpera.models;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ArperaNotification implements Serializable, Comparable<ArperaNotification> {
	private static final long serialVersionUID = -3720851432028787934L;
	public String id;
  public long date;
  public String type;
  public String image;
  public String description;
  public String roomname;
  public String audio;
  public String id_user;
  /**
   * Image of the sending user, read from user.image; hasUserImage tests it.
   */
  public String id_image;
  public String username;
  /**
   * Read from the JSON "password" flag; false when the key is absent.
   */
  public boolean password;
  
  public boolean seen;

  public ArperaNotification(JSONObject jsonNoti) throws JSONException {

    if (jsonNoti.has("id")){   id = jsonNoti.getString("id");  }

    // A missing type defaults to "general", so toString never meets a null type from this
    // constructor; "general" itself prints as "Invalid Notification".
    if (jsonNoti.has("type")){ type = jsonNoti.getString("type"); } else {type = "general"; }
    
    if (jsonNoti.has("image")) {  image = jsonNoti.getString("image");  }

    if (jsonNoti.has("description")){  description = jsonNoti.getString("description");  }

    if (jsonNoti.has("date")) {  date= jsonNoti.getLong("date");  }

    if (jsonNoti.has("roomname")) {  roomname = jsonNoti.getString("roomname"); }

    if (jsonNoti.has("user")) {

      JSONObject jsonUser = jsonNoti.getJSONObject("user");

      if (jsonUser.has("id")) { id_user = jsonUser.getString("id"); }

      if (jsonUser.has("image")) {  id_image = jsonUser.getString("image"); } else {
        id_image = null;
      }

      if (jsonUser.has("username")) { username = jsonUser.getString("username"); }
    }
    
    if (jsonNoti.has("audio")) { audio = jsonNoti.getString("audio"); } else {
      audio = null;
    }

    if (jsonNoti.has("password")) { password = jsonNoti.getBoolean("password"); }
    
    
    seen = false;

  }
  public void setSeen(){  seen = true; }
  
  /**
   * True when there is no description text (null, or empty ignoring case), whatever the image
   * field holds; reallyHasImage is the check on the image field itself.
   */
  public boolean hasImage(){    return description == null || description.equalsIgnoreCase("");  }
  public boolean reallyHasImage() {  return this.image != null;}
  
  public boolean hasUserImage(){   return id_image != null;  }
  
  public boolean hasAudio(){    return audio != null;  }

  /**
   * seen, image, audio and username are left out, as in equals, so setSeen does not change the hash.
   */
  @Override
  public int hashCode() {
    HashCodeBuilder hcb = new HashCodeBuilder(17,31);
      hcb.append(id);
      hcb.append(type);
      hcb.append(description);
      hcb.append(date);
      hcb.append(roomname);
      hcb.append(id_user);
      hcb.append(id_image);
      hcb.append(password);
    return hcb.toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    boolean retVal = false;

    if (obj == null) {
      retVal = false;
    } else if (obj == this) {
      retVal = true;
    } else if (obj.getClass() != getClass()) {
      retVal =  false;
    } else {
      ArperaNotification rhs = (ArperaNotification)obj;
      // Compares the same eight fields that hashCode uses, so equal notifications always hash
      // alike.
      EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.id, rhs.id);
        eb.append(this.type, rhs.type);
        eb.append(this.description, rhs.description);
        eb.append(this.date, rhs.date);
        eb.append(this.roomname, rhs.roomname);
        eb.append(this.id_user, rhs.id_user);
        eb.append(this.id_image, rhs.id_image);
        eb.append(this.password, rhs.password);
      retVal = eb.isEquals();
    }

    return retVal;
  }

  // Newest notifications first
  @Override
  public int compareTo(ArperaNotification another) {
    // E.g. this.date 200 and another.date 100: Date(100).compareTo(Date(200)) is negative, so the
    // newer notification sorts before the older one.
    Date dateA = new Date(this.date);
    Date dateB = new Date(another.date);
    return dateB.compareTo(dateA);
  }

  @Override
  public String toString() {

    // Type matching ignores case; any type other than post, invite or message returns the fallback
    // string.
    if (type.equalsIgnoreCase("post")) {

      return "Post in " + roomname + " at " + date +" by " + username +"[" +  seen + "]";

    } else if (type.equalsIgnoreCase("invite")) {

      return "Invite to " + roomname + " at " + date +" by " + username +"[" +  seen + "]";

    } else if (type.equalsIgnoreCase("message")) {

      return "Message by " + username + " at " + date + "[" +  seen + "]";

    }

    return "Invalid Notification";
  }
}
