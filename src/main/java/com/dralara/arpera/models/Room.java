/*
 * Models a room with coordinates kept as strings, a time span, creator, tags and counters. A room
 * can be built from server JSON, from an Android Parcel, or from the deprecated field constructor.
 * writeToParcel and the Parcel constructor must keep the same field order. Hashing and equality
 * cover the id, name, place, dates, description, tags, interactions and creator id, and compareTo
 * orders by start_date and then by name.
 */
package com.dralara.arpera.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Room implements Parcelable, Serializable, Comparable<Room> {

  private static final long serialVersionUID = 6278796414080640883L;
  /**
   * Coordinates are kept as text; org.json's getString also turns numeric JSON values into
   * strings.
   */
  public String id, name, latitude, longitude, location, stock_image, description;
  public boolean password, notify;
  public long start_date, end_date;
  public int interactions;
  public String id_user, tags, followers;
  public String username;

  @Deprecated
  public Room(String name, String description,String creator,String latitude,String longitude){

    this.name = name;
    this.latitude = latitude;
    this.longitude = longitude;
    // Here start_date is in epoch seconds, not millis.
    this.start_date = System.currentTimeMillis()/1000;
    this.description = description;
    this.username = creator;
  }

  /**
   * Resets the fields to empty values; username, followers and notify are left untouched.
   */
  public void nulify(){
    name = null;
    latitude = null;
    longitude = null;
    location = null;
    password = false;
    start_date = 0;
    end_date = 0;
    description = null;
    stock_image = null;
    interactions = 0;
    tags = null;
    id_user = null;
    id = null;
  }

  /**
   * Reads in exactly the order writeToParcel writes, with password carried as the string "true" or
   * "false"; username, followers and notify are not carried, so after a round trip they are null
   * or false.
   */
  public Room(Parcel in){
    name = in.readString();
    latitude = in.readString();
    longitude = in.readString();
    location = in.readString();
    password = Boolean.parseBoolean(in.readString());
    start_date = in.readLong();
    end_date = in.readLong();
    description = in.readString();
    stock_image = in.readString();
    interactions = in.readInt();
    tags = in.readString();
    id_user = in.readString();
    id = in.readString();
  }

  public Room(JSONObject jsonRoom) throws JSONException{

    // Clears the fields before reading, so any key the JSON omits keeps an empty value.
    nulify();

    if (jsonRoom.has("id")){   id = jsonRoom.getString("id");  }

    if (jsonRoom.has("name")){ name = jsonRoom.getString("name");  }

    if (jsonRoom.has("latitude")) {  latitude = jsonRoom.getString("latitude");  }

    if (jsonRoom.has("longitude")){  longitude = jsonRoom.getString("longitude");  }
    if (jsonRoom.has("start_date")) {  start_date= jsonRoom.getLong("start_date");   }
    // An empty end_date string is skipped and end_date stays 0, because getLong throws on an empty
    // string.
    if (jsonRoom.has("end_date") && !jsonRoom.getString("end_date").equalsIgnoreCase("")) {
      end_date = jsonRoom.getLong("end_date");
    }

    if (jsonRoom.has("location")) {  location = jsonRoom.getString("location"); }
    if (jsonRoom.has("description")) {  description = jsonRoom.getString("description"); }
    if (jsonRoom.has("tags")) {  tags = jsonRoom.getString("tags"); }
    if (jsonRoom.has("id_user")) {  id_user = jsonRoom.getString("id_user"); }
    if (jsonRoom.has("username")) {  username = jsonRoom.getString("username"); }
    if (jsonRoom.has("password")) {  password = jsonRoom.getBoolean("password"); }
    if (jsonRoom.has("followers")) {  followers = jsonRoom.getString("followers"); }
    if (jsonRoom.has("interactions")) {  interactions = jsonRoom.getInt("interactions"); }
    if (jsonRoom.has("stock_image")) { stock_image = jsonRoom.getString("stock_image"); }
    if (jsonRoom.has("notify")) {  notify = jsonRoom.getBoolean("notify"); }
  }

  @Override
  public String toString(){
    // Lists most fields; username, followers and notify are not shown.
    String result = "";
    result+="Id: "+id+"\n";
    result+="Name: "+name+"\n";
    result+="latitude: "+latitude+"\n";
    result+="longitude: "+longitude+"\n";
    result+="location: "+location+"\n";
    result+="password: "+password+"\n";
    result+="start_date: "+start_date+"\n";
    result+="end_date: "+end_date+"\n";
    result+="description: "+description+"\n";
    result+="stock_image: "+stock_image+"\n";
    result+="tags: "+tags+"\n";
    result+="interactions: "+interactions+"\n";
    result+="id_user: "+id_user+"\n";
    return "# Room Details #\n"+result+"# End Room Details #\n";
  }

  @Override
  public int hashCode() {
    // assuming most sensible settings for
    // nonZeroMultiplier and multiplierNonZeroOddNumber
    HashCodeBuilder hcb = new HashCodeBuilder(17,31);
    // Password, notify, stock_image, followers and username are left out here and in equals.
    hcb.append(this.id);
    hcb.append(this.name);
    hcb.append(this.latitude);
    hcb.append(this.longitude);
    hcb.append(this.location);
    hcb.append(this.start_date);
    hcb.append(this.end_date);
    hcb.append(this.description);
    hcb.append(this.tags);
    hcb.append(this.interactions);
    hcb.append(this.id_user);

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
      Room rhs = (Room)obj;
      EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.id, rhs.id);
      eb.append(this.name, rhs.name);
      eb.append(this.latitude, rhs.latitude);
      eb.append(this.longitude, rhs.longitude);
      eb.append(this.location, rhs.location);
      eb.append(this.start_date, rhs.start_date);
      eb.append(this.end_date, rhs.end_date);
      eb.append(this.description, rhs.description);
      eb.append(this.tags, rhs.tags);
      eb.append(this.interactions, rhs.interactions);
      eb.append(this.id_user, rhs.id_user);
      retVal = eb.isEquals();
    }

    return retVal;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no special content flags are needed.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(latitude);
    dest.writeString(longitude);
    dest.writeString(location);
    // The boolean is written as its string form to match Boolean.parseBoolean in the Parcel
    // constructor.
    dest.writeString(String.valueOf(password));
    dest.writeLong(start_date);
    dest.writeLong(end_date);
    dest.writeString(description);
    dest.writeString(stock_image);
    dest.writeInt(interactions);
    dest.writeString(tags);
    dest.writeString(id_user);
    dest.writeString(id);
  }

  /**
   * The Android Parcelable mechanism uses this creator to rebuild rooms and room arrays from a
   * Parcel.
   */
  public static final Parcelable.Creator<Room> CREATOR
          = new Parcelable.Creator<Room>() {
    @Override
    public Room createFromParcel(Parcel pc) {
      return new Room(pc);
    }

    @Override
    public Room[] newArray(int size) {
      return new Room[size];
    }
  };

  @Override
  public int compareTo(Room other) {
    Date dateA = new Date(this.start_date);
    Date dateB = new Date(other.start_date);
    int last = dateA.compareTo(dateB);
    // A tie on start_date falls back to name order and needs both names non-null, e.g. two rooms
    // at 100 named "b" and "a" sort "a" first.
    if(last==0)
      last = this.name.compareTo(other.name);
    return last;
  }
}
