/*
 * Models a feed post with location, content, author and like state, built either from a server
 * JSON object or from explicit values. Posts built from explicit values set fakePost to true,
 * while the JSON path sets it to false. Equality and hashing use the title, description, ids,
 * image, date and author fields. compareTo orders posts by date ascending, oldest first.
 */
package com.dralara.arpera.models;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable, Comparable<Post> {
	private static final long serialVersionUID = -3711029089515616696L;
public double post_latitude;
  public double post_longitude;
  public String post_locality;
  public String post_title;
  public String post_description;
  public String post_id;
  public String post_image;
  public long post_date;
  public String user_id;
  public String user_image;
  public String user_name;
  public String post_audio;
  /**
   * The like count is kept as a string; it is "-1" when the JSON has no likes.
   */
  public String likes;
  public boolean liked;

  public boolean fakePost;

  /**
   * Copies only the description, id, image, date, author fields and audio; the coordinates stay
   * 0.0, title, locality and likes stay null, and liked and fakePost stay false.
   */
  public Post(Post p){


    this.post_description = p.post_description;
    this.post_id = p.post_id;
    this.post_image = p.post_image;
    this.post_date = p.post_date;
    this.user_id = p.user_id;
    this.user_image = p.user_image;
    this.user_name = p.user_name;
    this.post_audio = p.post_audio;
  }

  public Post(JSONObject jsonPost) throws JSONException{

    // Absent coordinates become 0.0, which hasCoordenates and hasLocation read as no location.
    if (jsonPost.has("latitude")) {  post_latitude = jsonPost.getDouble("latitude"); } else { post_latitude = 0.0;}

    if (jsonPost.has("longitude")) { post_longitude = jsonPost.getDouble("longitude"); } else { post_longitude = 0.0;}

    if (jsonPost.has("locality")) { post_locality = jsonPost.getString("locality"); } else { post_locality = null;}

    if(jsonPost.has("post_title")) {  post_title = jsonPost.getString("post_title"); }

    if (jsonPost.has("description")) { post_description = jsonPost.getString("description");}

    if (jsonPost.has("id")) { post_id = jsonPost.getString("id");}

    if (jsonPost.has("image")) { post_image = jsonPost.getString("image");  }

    if (jsonPost.has("date")) { post_date = jsonPost.getLong("date"); }

    // Author fields come from the nested "user" object under the keys id, image and name.
    if (jsonPost.has("user")) {

      JSONObject jsonUser = jsonPost.getJSONObject("user");

      if (jsonUser.has("id")) { user_id = jsonUser.getString("id"); }

      if (jsonUser.has("image")) { user_image= jsonUser.getString("image"); }

      if (jsonUser.has("name")) { user_name = jsonUser.getString("name"); }
    }

    if (jsonPost.has("likes")) { likes = jsonPost.getString("likes"); } else {likes = "-1";}
    if (jsonPost.has("liked")) { liked = jsonPost.getBoolean("liked"); } else {liked = false;}

    if (jsonPost.has("audio")) { post_audio = jsonPost.getString("audio"); } else { post_audio = null; }
    this.fakePost = false;
  }


  public Post(String description, String id, String image, long date, String user_id, String user_image, String user_name){

    this.post_description = description;
    this.post_id = id;
    this.post_image = image;
    this.post_date = date;
    this.user_id = user_id;
    this.user_image = user_image;
    this.user_name = user_name;
    this.fakePost = true;
  }

  /**
   * Same as the seven-argument constructor, but voiceNote is not read; post_audio is set to a
   * marker string, so hasAudio returns true.
   */
  public Post(String description, String id, String image, long date, String user_id, String user_image, String user_name, boolean voiceNote){

    this.post_description = description;
    this.post_id = id;
    this.post_image = image;
    this.post_date = date;
    this.user_id = user_id;
    this.user_image = user_image;
    this.user_name = user_name;
    this.fakePost = true;
    this.post_audio = "audio";
  }

  public boolean hasEmoji() {
	  // Needs an image name longer than five characters that starts with "emoji" in any case, e.g.
	  // "emoji_3" gives true while "emoji" alone gives false; hasImage guards against null first.
	  return this.hasImage() && this.post_image.length()>5 && this.post_image.substring(0, 5).equalsIgnoreCase("emoji");
  }
  public boolean hasCoordenates() {
	  // A coordinate of exactly 0.0 counts as absent, so a point on the equator or the prime
	  // meridian reports false.
	  return this.post_longitude != 0.0 && this.post_latitude != 0.0; 
  }
  public boolean hasAudio(){ return post_audio != null; }
  
  public boolean hasImage(){ return post_image != null; }
  
  public boolean hasUserImage(){ return user_image != null; }

  /**
   * Like hasCoordenates, but it also requires a locality name.
   */
  public boolean hasLocation(){ return (post_latitude != 0.0) && (post_longitude != 0.0) && (post_locality != null); }

  @Override
  public int hashCode() {
    // assuming most sensible settings for
    // nonZeroMultiplier and multiplierNonZeroOddNumber
    HashCodeBuilder hcb = new HashCodeBuilder(17,31);
      // Likes, liked, audio, coordinates, locality and fakePost are left out of both hashCode and
      // equals, so a change in likes keeps a post equal and its hash stable.
      hcb.append(post_title);
      hcb.append(this.post_description);
      hcb.append(this.post_id);
      hcb.append(this.post_image);
      hcb.append(this.post_date);
      hcb.append(this.user_id);
      hcb.append(this.user_image);
      hcb.append(this.user_name);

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
      Post rhs = (Post)obj;
      EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.post_title, rhs.post_title);
        eb.append(this.post_description, rhs.post_description);
        eb.append(this.post_id, rhs.post_id);
        eb.append(this.post_image, rhs.post_image);
        eb.append(this.post_date, rhs.post_date);
        eb.append(this.user_id, rhs.user_id);
        eb.append(this.user_image, rhs.user_image);
        eb.append(this.user_name, rhs.user_name);
      retVal = eb.isEquals();
    }

    return retVal;
  }

  @Override
  public int compareTo(Post comparePost) {

    // E.g. with dates 100 and 200, the post at 100 compares negative, so sorting puts older posts
    // first.
    Date dateA = new Date(post_date);
    Date dateB = new Date(comparePost.post_date);
    return dateA.compareTo(dateB);
  }
}
