/*
 * Holds one user's profile fields and activity counters, and converts them to and from JSON. Each
 * JSON key is read only if present, with a -1 or null default otherwise, and exportUser writes
 * only fields that pass its own per-field check. Equality and hashing use the same three fields
 * (name, id_image, id), so two users that agree on those collide and compare equal. Sorting goes
 * by name alone.
 */
package com.dralara.arpera.models;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class User  implements Serializable,Comparable<User>{

	private static final long serialVersionUID = 989988210528442014L;

	public String name;
	/**
	 * Set to -1 by resetValues, so -1 marks a user whose id was not loaded.
	 */
	public int id;
	public String id_image;
	
	public  String email;
	public  String profile_link;
	
	public  String tags;
	public  String phone;
	public  long birthdate;
	public  String id_facebook;
	public String location;
	public int reputation;
	public int sex;
	public String id_device;
	
	//COUNTERS
	public int n_post_images;
	/**
	 * The counters are not touched by resetValues. They start at 0 as Java defaults, or as set by
	 * the JSON constructor.
	 */
	public int n_post_text;
	public int n_rooms_created;
	public int n_likes;
	public int n_follows;

	
	
	

public User(){
	resetValues();
	
}


/**
 * Unlike the no-argument and JSON constructors, this one skips resetValues. The fields it leaves
 * unset keep Java defaults, 0 or null, rather than the -1 sentinels.
 */
public User(String n,String em,String fb_l){
	name=n;
	email=em;
	profile_link=fb_l;
}

public User(String n,int id_u,String id_image){
	this.name=n;
	this.id=id_u;
	this.id_image=id_image;
}

/**
 * Uses -1 as the "unknown" value for numeric fields and null for text fields.
 */
private void resetValues(){
	id=-1;
	tags=null;
	location=null;
	id_device=null;
	profile_link=null;
	email= null;
	phone= null;
	name=null;
	birthdate=-1;
	id_facebook=null;
	id_image=null;
	reputation=-1;
	sex=-1;
	
}

/**
 * Starts from the resetValues defaults and overwrites only the keys present. A key that holds a
 * value that cannot be read as the requested type makes the constructor fail with JSONException.
 */
public User(JSONObject userJSONFormat) throws JSONException{
	resetValues();
	

	if (userJSONFormat.has("name"))
		name=userJSONFormat.getString("name");
	
	if (userJSONFormat.has("email"))
		email=userJSONFormat.getString("email");
	
	if (userJSONFormat.has("phone"))
		phone=userJSONFormat.getString("phone");
	
	if (userJSONFormat.has("profile_link"))
		profile_link=userJSONFormat.getString("profile_link");
	
	if (userJSONFormat.has("birthdate"))
		birthdate=userJSONFormat.getLong("birthdate");
	
	if (userJSONFormat.has("id_facebook"))
		id_facebook=userJSONFormat.getString("id_facebook");
	
	// Accepts either key for the image id; "id_image" wins when both are present.
	if (userJSONFormat.has("id_image"))
		id_image=userJSONFormat.getString("id_image");
	else if (userJSONFormat.has("image"))
		id_image=userJSONFormat.getString("image");
	

	
	if (userJSONFormat.has("location"))
		location=userJSONFormat.getString("location");
	
	if (userJSONFormat.has("reputation"))
		reputation=userJSONFormat.getInt("reputation");
	
	if (userJSONFormat.has("sex"))
		sex=userJSONFormat.getInt("sex");
	
	if (userJSONFormat.has("tags"))
		tags=userJSONFormat.getString("tags");
	
	if (userJSONFormat.has("id"))
		id=userJSONFormat.getInt("id");
	
	
	if (userJSONFormat.has("id_device"))
		id_device=userJSONFormat.getString("id_device");
	
	// Missing counters become 0. Zero counters are also left out by exportUser, so a counter
	// survives an export and re-import unchanged.
	if (userJSONFormat.has("n_post_images"))
		n_post_images=userJSONFormat.getInt("n_post_images");
	else n_post_images=0;
	
	if (userJSONFormat.has("n_post_text"))
		n_post_text=userJSONFormat.getInt("n_post_text");
	else n_post_text=0;
	
	if (userJSONFormat.has("n_rooms_created"))
		n_rooms_created=userJSONFormat.getInt("n_rooms_created");
	else n_rooms_created=0;
	
	if (userJSONFormat.has("n_likes"))
		n_likes=userJSONFormat.getInt("n_likes");
	else n_likes=0;
	
	if (userJSONFormat.has("n_follows"))
		n_follows=userJSONFormat.getInt("n_follows");
	else n_follows=0;
	
}

public JSONObject exportUser() throws JSONException{
	
JSONObject objectUser = new JSONObject();

	
	 
	 if (name!=null)
		 objectUser.put("name", name);
	 if (email!=null)
		 objectUser.put("email", email);
	 if (phone!=null)
		 objectUser.put("phone", phone);
	 if (profile_link!=null)
		 objectUser.put("profile_link", profile_link);
	 if (birthdate!=0)
		 objectUser.put("birthdate", birthdate);
	 if (id_facebook!=null)
		 objectUser.put("id_facebook", id_facebook);
	 if (id_image!=null)
		 objectUser.put("id_image", id_image);
	 if (location!=null)
		 objectUser.put("location", location);
	 // Skips the -1 sentinel. A reputation of 0 is exported, while -1 is omitted.
	 if (reputation>=0)
		 objectUser.put("reputation", reputation);
	 if (sex!=0)
		 objectUser.put("sex", sex);
	 if (tags!=null)
		 objectUser.put("tags", tags);
	 if (id!=0)
		 objectUser.put("id", id);
	 if (id_device!=null)
		 objectUser.put("id_device", id_device);
	 
	 if (n_post_images!=0)
		 objectUser.put("n_post_images", n_post_images);
	 if (n_post_text!=0)
		 objectUser.put("n_post_text", n_post_text);
	 if (n_rooms_created!=0)
		 objectUser.put("n_rooms_created", n_rooms_created);
	 if (n_likes!=0)
		 objectUser.put("n_likes", n_likes);
	 if (n_follows!=0)
		 objectUser.put("n_follows", n_follows);
	 
	 
					
	 return objectUser;
	}



/**
 * Prints every field on its own line; unset reference fields appear as the text "null".
 */
public String toString() {
	String nameLine,emailLine,phoneLine,profileLinkLine,idFacebookLine,idImageLine,locationLine,reputationLine,sexLine,tagsLine,idLine,idDeviceLine;
	 
	         nameLine  ="Name: "+name+"\n";
	         emailLine ="email: "+email+"\n";
	         phoneLine ="phone: "+phone+"\n";
	         profileLinkLine ="profile_link: "+profile_link+"\n";
	         idFacebookLine ="id_facebook: "+id_facebook+"\n";
	         idImageLine ="id_image: "+id_image+"\n";
	         locationLine ="location: "+location+"\n";
	         reputationLine ="reputation: "+reputation+"\n";
	         sexLine ="sex: "+sex+"\n";
	         tagsLine ="tags: "+tags+"\n";
	         idLine ="id: "+id+"\n";
	         idDeviceLine="id_device: "+id_device+"\n";

                
               
		
		return "# User Details #\n" +
				nameLine +
				emailLine +
				phoneLine +
				profileLinkLine +
				idFacebookLine +
				idImageLine +
				locationLine +
				reputationLine +
				sexLine +
				tagsLine +
				idLine +
				idDeviceLine +
				"# End User Details #\n";
		
	
	}

//Two User objects are identical if they have the same
//name,id_image,id
@Override
public int hashCode() {

	return new HashCodeBuilder(17, 31). // two prime numbers
			append(name).
			append(id_image).
			append(id).
			toHashCode();
}

@Override
public boolean equals(Object obj) {

	if (obj == null) { return false; }
	 if (obj == this) { return true; }
	 // Comparing exact classes means an instance of a subclass never equals a plain User, even
	 // with matching fields.
	 if (obj.getClass() != getClass()) {
	   return false;
	 }

	 User rhs = (User) obj;
	 return new EqualsBuilder().
	     append(name, rhs.name).
	     append(id_image, rhs.id_image).
	     append(id, rhs.id).
	     isEquals();
}




/**
 * Orders by String.compareTo, which is case-sensitive. Both users must have a non-null name, or a
 * NullPointerException is thrown.
 */
@Override
public int compareTo(User compareUser) {
	 
	 //Override compareTo() method to impose order based on names' alphabetical sort
	 
	 return this.name.compareTo(compareUser.name);
	}


}
