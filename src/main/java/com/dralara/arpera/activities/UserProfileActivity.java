/*
 * Shows and edits the current user's profile in a list view: the header holds the name, location,
 * reputation, activity counts and picture, and the rows list the rooms the user follows. On
 * creation the header is filled from the current user field and a GET_USER request is sent. Its
 * reply reaches update, which replaces the user, adds the room rows and reloads the picture after
 * clearing its disk cache. A new picture goes from a camera or gallery choice through an EXIF
 * rotation check, a square crop and a downscale to about 500000 pixels, leaving JPEG bytes in
 * userImageBytes. Submitting sends the name and those bytes in a POST_USER request, and that reply
 * replaces the user again. The fields general, needsRotation and rotationDegrees carry state
 * between successive onActivityResult calls, so the picture steps must run in their order.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.slidingmenu.lib.SlidingMenu;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.EnvironmentState;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.FollowRoomsAdapter;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;
import com.dralara.arpera.tools.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserProfileActivity contains user info like name and picture,
 * and makes it possible to change the name and picture.
 */
public class UserProfileActivity extends ArperaActivity {
	
	/**
	 * Carries the profile as its header view and the followed rooms as rows, so each room row's
	 * list position is one more than its adapter index.
	 */
	ListView userInfoList;
	EditText username;
	TextView user_location;
	TextView user_interactions;
	TextView user_comments;
	TextView user_comments_label;
	TextView user_followedrooms;
	TextView user_followedrooms_label;
	TextView user_likes;
	TextView user_likes_label;
	TextView user_createdrooms;
	TextView user_createdrooms_label;
	TextView user_publishedimages;
	TextView user_publishedimages_label;
	TextView submit_user_changes;
	ImageView userpicture;
	/**
	 * The inflated profile header; userInfoEmptySpace is the footer that leaves blank space below
	 * the last room.
	 */
	View userInfo;
	View userInfoEmptySpace;
	
	/**
	 * Set once a picture has been processed; submit only sends a request when this is set or the
	 * name field holds a new name.
	 */
	boolean userPicChanged = false;
	/**
	 * JPEG bytes at quality 95, downscaled to about 500000 pixels and ready for upload; null until
	 * a picture has been processed.
	 */
	byte[] userImageBytes;
	
	/**
	 * Request codes matched in onActivityResult. The dialog's camera and gallery choices both
	 * start with CROP_CODE, and performCrop continues with CROP_AFTER_CODE.
	 */
	final int CAMERA_CODE = 10;
	final int GALLERY_CODE = 20;
	final int CROP_CODE = 30;
	final int CROP_AFTER_CODE = 31;
	/**
	 * Set in the CROP_CODE step when the camera shot's EXIF orientation is turned; cleared once
	 * the rotation has been applied.
	 */
	boolean needsRotation = false;
	// Degrees the camera shot is turned by when needsRotation is set: 90, 180 or 270.
	float rotationDegrees;
	
	/**
	 * File URI for the current picture step: first the camera output file, then the crop output
	 * file set in performCrop. It is null when the gallery was chosen, which is how the CROP_CODE
	 * step tells the two sources apart.
	 */
	Uri general;
	
	/**
	 * Rooms the user follows, taken from the latest GET_USER reply.
	 */
	List<Room> fRooms;
	/**
	 * Created once in setupRoomUserFollowsInfo and kept for the life of the activity.
	 */
	FollowRoomsAdapter followRoomsAdapter;
	
	/*
	 * General methods of this class
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_userinfo);
		//Start ArperaActivity
		init();
		setupSideNavLeft(R.layout.layout_sidebar);
		// setupViewReferences must run before setupUserDetailsInView: that method writes to the
		// views it assigns and, through setupRoomUserFollowsInfo, sets the adapter only after the
		// header and footer exist.
		fillSideBarContent();
		//ArperaActivity started
		
		fRooms = new ArrayList<Room>();
		//Setup view references
		setupViewReferences();
		//Setup the user details in the listheader
		setupUserDetailsInView(false);
		// Looked up after setupUserDetailsInView, so the setText there reaches the UserChanges
		// watcher while this field is still null; the watcher's null checks cover that case.
		submit_user_changes = (TextView) findViewById(R.id.userprofile_submit_user_changes);
		submit_user_changes.setTypeface(typeFaceGothamNarrowMedium);
		
		//Ask server for more user informations
		updateUserInfo();
	}
	
  	@Override
  	public void onResume(){
  		super.onResume();
  		
		// When the side menu opens, the keyboard opened for the name field is hidden so it does
		// not stay over the menu.
		if(menu != null){
			menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				
				@Override
				public void onOpen() {
					InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(username != null) {
						imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					}
				}
			});
		}
  	}
	
	/**
	 * No typefaces are set here; setupViewReferences sets one on each view it looks up.
	 */
	@Override
	public void defineTypefacesForView() {}
	
	/*
	 * Custom methods of this class
	 */
	/**
	 * Setup the view references using findviewbyid
	 */
	private void setupViewReferences(){
		userInfoList = (ListView) findViewById(R.id.userprofile_list);
		/**
		 * Listener that handle the hidekeyboard method on the userinfoList
		 */
		userInfoList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(username != null){
					username.clearFocus();
					imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
				}
				// Returning false leaves the touch unconsumed, so the list still scrolls and rows
				// still receive clicks; the touch only takes focus and the keyboard away from the
				// name field.
				return false;
			}
		});
		//Add the header for the list
		if(userInfoList.getHeaderViewsCount() == 0){
			userInfo = this.getLayoutInflater().inflate(R.layout.activity_userprofilev2, null, false);
			userInfoEmptySpace = this.getLayoutInflater().inflate(R.layout.layout_blank_space_bottom_posts, null, false);
			userInfoList.addHeaderView(userInfo);
			userInfoList.addFooterView(userInfoEmptySpace);
		}
		username = (EditText) userInfoList.findViewById(R.id.userprofile_edittext_username);
		username.setTypeface(typeFaceGothamNarrowMedium);
		// Every change to the name goes to UserChanges, including the one made by
		// setupUserDetailsInView.
		username.addTextChangedListener(new UserChanges());
		user_location = (TextView) userInfoList.findViewById(R.id.userprofile_location);
		user_location.setTypeface(typeFaceGothamNarrowMedium);
		// The reputation view is found through the activity rather than through the list; update
		// looks it up the same way.
		user_interactions = (TextView) findViewById(R.id.userprofile_interactions);
		user_interactions.setTypeface(typeFaceGothamNarrowBook);
		userpicture = (ImageView)userInfoList.findViewById(R.id.userprofile_image);
		user_followedrooms = (TextView) userInfoList.findViewById(R.id.userprofile_rooms_followed);
		user_followedrooms.setTypeface(typeFaceGothamNarrowMedium);
		user_likes = (TextView) userInfoList.findViewById(R.id.userprofile_likes);
		user_likes.setTypeface(typeFaceGothamNarrowMedium);
		user_comments = (TextView) userInfoList.findViewById(R.id.userprofile_comments);
		user_comments.setTypeface(typeFaceGothamNarrowMedium);
		user_createdrooms = (TextView) userInfoList.findViewById(R.id.userprofile_created_rooms);
		user_createdrooms.setTypeface(typeFaceGothamNarrowMedium);
		user_publishedimages = (TextView) userInfoList.findViewById(R.id.userprofile_published_images);
		user_publishedimages.setTypeface(typeFaceGothamNarrowMedium);
		//Labels mapping
		user_followedrooms_label = (TextView) userInfoList.findViewById(R.id.userprofile_rooms_followed_label);
		user_followedrooms_label.setTypeface(typeFaceGothamNarrowMedium);
		user_likes_label = (TextView) userInfoList.findViewById(R.id.userprofile_likes_label);
		user_likes_label.setTypeface(typeFaceGothamNarrowMedium);
		user_comments_label = (TextView) userInfoList.findViewById(R.id.userprofile_comments_label);
		user_comments_label.setTypeface(typeFaceGothamNarrowMedium);
		user_createdrooms_label = (TextView) userInfoList.findViewById(R.id.userprofile_created_rooms_label);
		user_createdrooms_label.setTypeface(typeFaceGothamNarrowMedium);
		user_publishedimages_label = (TextView) userInfoList.findViewById(R.id.userprofile_published_images_label);
		user_publishedimages_label.setTypeface(typeFaceGothamNarrowMedium);
	}
	/**
	 * Setup the user details in the listviews header
	 * 
	 * @param updating true when refreshing after the server returned updated user data
	 */
	private void setupUserDetailsInView(boolean updating){
		// Counts pass through Tools.prettyInteractions, while reputation is shown as a plain
		// number.
		username.setText(user.name);
		user_location.setText(user.location);
		user_interactions.setText(String.valueOf(user.reputation));
		user_comments.setText(Tools.prettyInteractions(user.n_post_text));
		user_createdrooms.setText(Tools.prettyInteractions(user.n_rooms_created));
		user_followedrooms.setText(Tools.prettyInteractions(user.n_follows));
		user_likes.setText(Tools.prettyInteractions(user.n_likes));
		user_publishedimages.setText(Tools.prettyInteractions(user.n_post_images));
		//Load the user image
		String url;
		//Refreshing: clear the cached user images first
		if(updating){
			//Delete the original format
			url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image + "/original";
			// When refreshing, the cache entries for both the original and the mobile format of
			// the image id are deleted, so the loader has to fetch the new picture from the
			// server. For an id_image of 7 that means the URLs ending in 7/original and 7. In both
			// branches the original format is then displayed.
			imageLoader.getDiscCache().get(url).delete();
			//Delete the mobile format
			url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image;
			imageLoader.getDiscCache().get(url).delete();
			url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image + "/original";
		}else{
			url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image + "/original";
		}
	
		// displayImage fills the view straight away. loadImage hands the same bitmap to the
		// listener, which sets it again and rebuilds the round sidebar picture only when
		// refreshing.
		imageLoader.displayImage(url, userpicture);
		imageLoader.loadImage(url, new SimpleImageLoadingListener() {
	        @Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            //Access to Bitmap
	        	userpicture.setImageBitmap(loadedImage);
	        	//Refresh rounded image only when updating
	        	if(updating){
	        		//ROUND SIDEBAR
	    			ImageView userimage = (ImageView)roundProfileSidebar.findViewById(R.id.sidebar_roundprofile_image);
	    			if(userimage != null){
	    				// The round sidebar bitmap is made from the loaded picture with a size of
	    				// 500 dp converted to pixels for this screen.
	    				Bitmap roundBitmap = BitmapUtils.romainGuy(loadedImage, (int) Tools.convertDpToPixel(500.0F, UserProfileActivity.this));
	    				userimage.setImageBitmap(roundBitmap);
	    			
	    				//Save the rounded image on disk
	    				try{
	    					File file = Environment.getExternalStorageDirectory();
	    					// The file is named after the user id plus ipro.png, for example
	    					// 42ipro.png, in the app folder on external storage. mkdirs and
	    					// createNewFile keep an existing folder or file, and the stream then
	    					// overwrites its contents.
	    					File dir = new File(file.getAbsolutePath() + "/Android/data/com.dralara.arpera/image");
	    					dir.mkdirs();
	    					File photo =new File(dir, String.valueOf(user.id).concat("ipro.png"));
	    					photo.createNewFile();
	    					FileOutputStream fos = new FileOutputStream(photo);
	    					roundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    				}catch(Exception ex){
	    					// A failure while writing is only printed; the sidebar image has
	    					// already been set.
	    					ex.printStackTrace();
	    				}
	    			}
	    			//END ROUND SIDEBAR
	        	}
	        }
	    });
		setupRoomUserFollowsInfo();
	}
	
	/**
	 * Setup the list adapter with the rooms that the user is following
	 */
	private void setupRoomUserFollowsInfo(){
		// Only the first call builds the adapter and attaches it; later refreshes add rows to the
		// same adapter in update.
		if(followRoomsAdapter == null){
			followRoomsAdapter = new FollowRoomsAdapter(this, R.layout.layout_followroomwide_v2, fRooms);
			userInfoList.setAdapter(followRoomsAdapter);
		}
	}
	
	/*
	 * Network activities
	 */
	/**
	 * Request the server for user infos
	 */
	public void updateUserInfo(){
		// The observer is registered before the request so that the GET_USER reply reaches update,
		// which then removes it again.
		observingService.addObserver(this.getString(R.string.notificate_GET_USER), this);
		String url = getString(R.string.secured_server_name).concat(getString(R.string.server_get_user));
		RequestParams requestParams = new RequestParams();
		// The user id is the only parameter. Unlike the submit request, this call passes false and
		// no progress text.
		requestParams.put("id_user", String.valueOf(user.id));
		((ArperaApplication)getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_GET_USER),  this, requestParams, false, null);
	}
	
	/*
	 * Image activities
	 */
	/**
	 * Show dialog for choosing the source of a new user image (camera or gallery)
	 * 
	 * @param v is the view that was clicked
	 */
	public void onClickUserImage(View v){
		// When EnvironmentState.checkState fails, a dialog with the no-SD-card text and an OK
		// button is shown instead of the source choice.
		if(EnvironmentState.checkState()){
			/**
			 * This dialog lets the user take a photo with the camera or pick one from the gallery
			 */
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        alertDialog.setMessage(getString(R.string.arpera_choosemediasource_text));
        
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.arpera_cameraopt_text), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to a new media file whose URI is kept in general; the
					// CROP_CODE step later reads its EXIF data and passes it to the crop.
					Uri fileUri = Uri.fromFile(Tools.getOutputMediaFile(1));
					general = fileUri;
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(Intent.createChooser(cameraIntent, getString(R.string.arpera_cameraopt_chooser)), CROP_CODE);
	            }
	        });
	        
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.arpera_galleryopt_text), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Clearing general marks the gallery as the source, so the CROP_CODE step
					// crops the URI returned in the result data instead.
					general = null;
					startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.arpera_galleryopt_chooser)), CROP_CODE);
	            }
	        });
	        
	        alertDialog.setCanceledOnTouchOutside(true);
	        alertDialog.show();
    	}else{
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        alertDialog.setMessage(getString(R.string.arpera_nosdcard_text));
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.arpera_dialog_option_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            }
	        });
	        alertDialog.show();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Each branch runs only for RESULT_OK. A cancelled step falls straight through to the
		// userImageBytes check at the end.
		if(resultCode == RESULT_OK){
			if(requestCode == CAMERA_CODE){
				try{
					File fi = new File(general.getPath());
					if(fi.exists()){
						//Decode bitmap
						Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath());
						userpicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
						//Scale the image down to about 500000 pixels for sending to the server
						double imageW = myBitmap.getWidth(), imageH = myBitmap.getHeight();
						double imageObjectResolution = imageW * imageH;
						// The factor is the pixel count divided by 500000, and dividing each side
						// by its square root keeps the aspect ratio while bringing the area to
						// about 500000. For example, 2000x1500 is 3000000 pixels, giving a factor
						// of 6 and sides of about 816x612. A picture under 500000 pixels gives a
						// factor below 1 and is scaled up: 500x400 becomes about 790x632.
						double bandwidhsavingFactor = imageObjectResolution / 500000.0;
						double newImageW = imageW/Math.sqrt(bandwidhsavingFactor);
						double newImageH = imageH/Math.sqrt(bandwidhsavingFactor);
						userpicture.setImageBitmap(Tools.getResizedBitmap(myBitmap, (int)newImageH, (int)newImageW));
						//END BANDWIDTH SAVING
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// createScaledBitmap takes width before height and is called here without
						// filtering; this copy is the one compressed for upload.
						Bitmap sub = Bitmap.createScaledBitmap(myBitmap, (int)newImageW, (int)newImageH, false);
						sub.compress(Bitmap.CompressFormat.JPEG, 95, stream);
						userImageBytes = stream.toByteArray();
						userPicChanged = true;
						//ROUND SIDEBAR
						if(roundProfileSidebar != null){
							ImageView userimage = (ImageView)roundProfileSidebar.findViewById(R.id.sidebar_roundprofile_image);
							userimage.setImageBitmap(BitmapUtils.romainGuy(sub, (int) Tools.convertDpToPixel(500.0F, this)));
						}
						//END ROUND SIDEBAR
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(requestCode == GALLERY_CODE){
				// The gallery URI is resolved to a file path through the media DATA column of the
				// first result row before the picture is decoded.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = this.getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
				
				double imageW = myBitmap.getWidth(), imageH = myBitmap.getHeight();
				double imageObjectResolution = imageW * imageH;
				double bandwidhsavingFactor = imageObjectResolution / 500000.0;
				double newImageW = imageW/Math.sqrt(bandwidhsavingFactor);
				double newImageH = imageH/Math.sqrt(bandwidhsavingFactor);
				
				// The full decoded bitmap goes to the view, and only the resized copy is
				// compressed for upload and used for the sidebar.
				userpicture.setImageBitmap(myBitmap);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Bitmap sub = Tools.getResizedBitmap(myBitmap, (int) newImageH, (int) newImageW);
				sub.compress(Bitmap.CompressFormat.JPEG,
						95, stream);
				userImageBytes = stream.toByteArray();
				userPicChanged = true;
				//ROUND SIDEBAR
				if(roundProfileSidebar != null){
					ImageView userimage = (ImageView)roundProfileSidebar.findViewById(R.id.sidebar_roundprofile_image);
					userimage.setImageBitmap(BitmapUtils.romainGuy(sub, (int) Tools.convertDpToPixel(500.0F, this)));
				}
				//END ROUND SIDEBAR
			}else if(requestCode == CROP_CODE){
				// Only camera shots (general non-null) are checked for EXIF rotation. A shot turned
				// by 90, 180 or 270 degrees sets needsRotation and rotationDegrees.
				if(general != null){
					//Rotate image bitmap
			    	try {
			    		// EXIF data is read from the camera file that the camera activity wrote.
			    		ExifInterface exif = new ExifInterface(general.getPath());
			    		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			    		if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_ROTATE_270){
			    			needsRotation = true;
			    			rotationDegrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : 270;
			    		}
			    	} catch (IOException e1) {
			    		e1.printStackTrace();
			    	}
					//END rotate image bitmap
					if(needsRotation){
						File fi = new File(general.getPath());
						if(fi.exists()){
							BitmapFactory.Options opt = new BitmapFactory.Options();
			    			opt.inPurgeable = true;
			    			// Decoding with inSampleSize 4 keeps a quarter of each side, so
			    			// 4000x3000 becomes 1000x750. The rotated result is then written back
			    			// over the camera file as a PNG, so the crop starts from an upright
			    			// picture.
			    			opt.inSampleSize = 4; //Quarter size per side to conserve memory
			    			Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath(), opt);
							//Rotate image bitmap
					    	Bitmap rotatedBitmap = null;
						    if (needsRotation) {
						        // Clearing the flag here stops CROP_AFTER_CODE from turning the
						        // cropped picture a second time. The flag stays set only when the
						        // camera file was missing.
						        needsRotation = false; 
						        Matrix matrix = new Matrix();
						        matrix.postRotate(rotationDegrees);
						        // The matrix turns the copy with filtering, so a 90 degree turn of
						        // 1000x750 gives 750x1000; the source is then recycled because
						        // only the turned copy is used.
						        rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

						        myBitmap.recycle();
						    }
						    //END rotate image bitmap
			    			if(rotatedBitmap != null){
						    	try {
						    		FileOutputStream fos = new FileOutputStream(fi);
									rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						    		rotatedBitmap.recycle();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
						    }
						}
					}
					// performCrop replaces general with the crop's output file, so from here
					// general no longer points at the camera shot.
					performCrop(general);
				}else{
					performCrop(data.getData());
				}
			}else if(requestCode == CROP_AFTER_CODE){
				// general now names the crop output file set in performCrop.
				File fi = new File(general.getPath());
				if(fi.exists()){
					//Decode bitmap
					Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath());
					//Rotate image bitmap
					Bitmap rotatedBitmap = null;
					// The picture is turned here only if the flag is still set from the CROP_CODE
					// step.
					if(needsRotation == true){
						needsRotation = false;
						Matrix matrix = new Matrix();
				        matrix.postRotate(rotationDegrees);
				        rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
					}
			        //END rotate image bitmap
					if(rotatedBitmap != null){
						myBitmap = rotatedBitmap;
					}
			        //SET IMAGE SCALETYPE
			        userpicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        //BANDWIDTH SAVING here
					double imageW = myBitmap.getWidth(), imageH = myBitmap.getHeight();
					// The same downscale to about 500000 pixels as in the camera branch, applied
					// to the cropped and possibly turned picture.
					double imageObjectResolution = imageW * imageH;
					double bandwidhsavingFactor = imageObjectResolution / 500000.0;
					double newImageW = imageW/Math.sqrt(bandwidhsavingFactor);
					double newImageH = imageH/Math.sqrt(bandwidhsavingFactor);
					//SET IMAGE IN IMAGEVIEW
					userpicture.setImageBitmap(Tools.getResizedBitmap(myBitmap, (int)newImageH, (int)newImageW));
					//END BANDWIDTH SAVING
					//GET BYTE ARRAY OF BITMAP FOR SENDING TO SERVER
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The scaled copy feeds both the upload bytes and the round sidebar picture.
					Bitmap sub = Bitmap.createScaledBitmap(myBitmap, (int)newImageW, (int)newImageH, false);
					sub.compress(Bitmap.CompressFormat.JPEG, 95, stream);
					userImageBytes = stream.toByteArray();
					//END GET BYTE ARRAY OF BITMAP FOR SENDING TO SERVER
					//ROUND SIDEBAR
					if(roundProfileSidebar != null){
						//ROUND PROFILE IN LEFT SIDEBAR
						ImageView userimage = (ImageView)roundProfileSidebar.findViewById(R.id.sidebar_roundprofile_image);
						// Built the same way as the sidebar picture in setupUserDetailsInView,
						// from the upload copy.
						Bitmap roundedPhoto = BitmapUtils.romainGuy(sub, (int) Tools.convertDpToPixel(500.0F, this));
						userimage.setImageBitmap(roundedPhoto);
						
						//Save the rounded image on disk
						 File file = Environment.getExternalStorageDirectory();
		  	    		   	File dir = new File(file.getAbsolutePath() + "/Android/data/com.dralara.arpera/image");
		  	    		   	dir.mkdirs();
		  	    		   	// Uses the same file name as setupUserDetailsInView, so this user's
		  	    		   	// earlier rounded picture is overwritten.
		  	    		   	File photo =new File(dir, String.valueOf(user.id).concat("ipro.png"));
		  	    		 try{
		  	    		   	photo.createNewFile();
							FileOutputStream fos = new FileOutputStream(photo);
	    					roundedPhoto.compress(Bitmap.CompressFormat.PNG, 100, fos);
		  	    		 }catch(Exception ex){
		  	    			 ex.printStackTrace();
		  	    		 }
					}
					userPicChanged = true;
				}
			}
		}
		// Only once a new picture is ready: a cancelled pick or the step before the crop changes
		// nothing.
		if(userImageBytes != null){
			userPicChanged = true;
			submit_user_changes.setEnabled(true);
		}
	}
	
	/**
	 * Performs the cropping action after the user image selection ( gallery or photo )
	 * 
	 * @param picUri
	 */
	private void performCrop(Uri picUri){
	    //the cropped image is written to a new media file
	    Uri fileUri = Uri.fromFile(Tools.getOutputMediaFile(1));
	    // general now holds the crop's output file, which the CROP_AFTER_CODE step decodes.
	    general = fileUri;
	    // The crop runs in the bundled CropImage activity; aspectX and aspectY of 1 ask for a
	    // square crop, written to the file given as EXTRA_OUTPUT.
	    Intent cropIntent = new Intent(this, CropImage.class);
		//indicate image type and Uri
	    cropIntent.setDataAndType(picUri, "image/*");
	    //indicate aspect of desired crop
	    cropIntent.putExtra("crop", "true");
	    cropIntent.putExtra("aspectX", 1);
	    cropIntent.putExtra("aspectY", 1);
	    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	    //start the activity - we handle returning in onActivityResult
	    startActivityForResult(cropIntent, CROP_AFTER_CODE);
	}
		
	public void onClickSubmitChanges(View v){
		// No request is sent when the name is unchanged or empty and no picture has been
		// processed. The dialog text then depends on whether the field still holds the current
		// name, ignoring case, or something else such as an empty field.
		if(!checkEditTextChanged() && !userPicChanged){
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    		if(username.getText().toString().equalsIgnoreCase(user.name)){
    			alertDialog.setMessage(getString(R.string.userprofile_update_dialogchanges));		
    		}else{
    			alertDialog.setMessage(getString(R.string.userprofile_update_dialog));
    		}
		        
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.arpera_dialog_option_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            }
	        });
	        alertDialog.setCanceledOnTouchOutside(true);
	        alertDialog.show();
		}else{
			observingService.addObserver(this.getString(R.string.notificate_POST_USER), this);
			String url = getString(R.string.secured_server_name).concat(getString(R.string.server_post_user));
			RequestParams requestParams = new RequestParams();
			// The name is always sent, even when only the picture changed.
			requestParams.put("name", username.getText().toString());
			if(userPicChanged){
				// The picture goes up as a multipart part named image.jpg, read from
				// userImageBytes.
				if (userImageBytes != null) {
					requestParams.put(
							"image",
							new ByteArrayInputStream(userImageBytes),
							"image.jpg",
							"multipart/form-data");
				}
				String urlp = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image + "/original";
				// Both cached formats of the current image id are deleted before the upload, so
				// the next display has to fetch the picture from the server.
				imageLoader.getDiscCache().get(urlp).delete();
				//Delete the mobile format
				urlp = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image;
				imageLoader.getDiscCache().get(urlp).delete();
			}
			((ArperaApplication)getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_POST_USER),  this, requestParams, true, getString(R.string.userprofile_updating_infos));
		}
	}

	private boolean checkEditTextChanged(){
		// True only when the field is not empty and differs from user.name ignoring case. With the
		// name Ana, typing ana gives false and typing Anna gives true.
		return ((username.getText().length()>0) && !(username.getText().toString().equalsIgnoreCase("")) && !(username.getText().toString().equalsIgnoreCase(user.name)));
	}

	/*
	 * Observer Pattern
	 */
	/**
	 * Shows an incoming server notification
	 */
	@Override
	public void handleNotification(ServerNotification serverNotification){
		// The notification is stored on arperaNotification before one of the three display paths
		// is chosen.
		this.arperaNotification.serverNotification = serverNotification;
		// For "q" each "@" in the quiz text is replaced by the room name. "g" shows a plain
		// dialog, and every other type goes to showNotification under the sender's name.
		if(serverNotification.nType.equalsIgnoreCase("q")){
			//Quiz
			arperaNotification.showNotification(serverNotification.nRoomName, 
					getString(R.string.arpera_notification_quiz).replace("@", serverNotification.nRoomName), 
					serverNotification.nRoomName, 
					serverNotification.hasImage() ? serverNotification.nImageId : null, 
					serverNotification.nType, false, false);
		}else if(serverNotification.nType.equalsIgnoreCase("g")){
			//Generic notification
			showCustomDialog("Arpera", serverNotification.nDescription, this.getString(R.string.arpera_dialog_option_ok));
		}else{
			// The sender's name is the title here, and true is passed in the slot where the quiz
			// path passes false.
			arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription, 
					serverNotification.nRoomName, 
					serverNotification.hasImage() ? serverNotification.nImageId : null, 
					serverNotification.nType, true, 
					false);
		}
	}
	
	@Override
	public void update(Observable observable, Object data){
		super.update(observable, data);
		String dataClass;
		
		boolean isJSON = false;
		// Data counts as JSON when its runtime class's simple name contains JSON, and only then is
		// it cast to JSONObject; any other data is ignored here once the superclass has handled
		// it.
		dataClass = data.getClass().getSimpleName();
		
		if(dataClass.contains("JSON"))
			isJSON = true;
		
		try {
			if(isJSON){
				JSONObject message = (JSONObject)data;
				if(message.has("notification")){
					String notificationType = message.getString("notification");
					if(notificationType.equalsIgnoreCase(this.getString(R.string.notificate_POST_USER))){
						// Each observer is removed when its reply arrives, so every later request
						// has to register again, as updateUserInfo and onClickSubmitChanges do.
						observingService.removeObserver(this.getString(R.string.notificate_POST_USER), this);
						// The submit button is disabled after any POST_USER reply, whether it
						// failed or not.
						submit_user_changes.setEnabled(false);
						
						// A reply with a failure key shows nothing here and leaves the user
						// unchanged.
						if(!message.has("failure")){
							showCustomDialog(null, this.getString(R.string.userprofile_update_success), this.getString(R.string.arpera_dialog_option_ok));
							// The saved user replaces this screen's and the application's user.
							user = new User(message.getJSONObject("response"));
							((ArperaApplication)getApplicationContext()).setUser(user);
						}
					}else if(notificationType.equalsIgnoreCase(this.getString(R.string.notificate_GET_USER))){
						//FIRES AFTER THE CALL "updateUserInfo"
						observingService.removeObserver(this.getString(R.string.notificate_GET_USER), this);
						if(!message.has("failure")){
							// The new user goes to the application first, and then to this
							// screen's field further down.
							User updatedUser = new User(message.getJSONObject("response"));
							((ArperaApplication)getApplicationContext()).setUser(updatedUser);
							
				        	TextView userInteractions = (TextView) findViewById(R.id.userprofile_interactions);
							userInteractions.setText(String.valueOf(updatedUser.reputation));
							
				        	//KEEP THE NEW USER SETTINGS
				        	this.user = updatedUser;
				        	
				        	//UPDATE ROOMS USER FOLLOWS AND USER INFO
				        	fRooms = new ArrayList<Room>();
				        	// Rooms are optional in the response; without them no rows are added.
				        	// Each parsed room goes both into the existing adapter and into the
				        	// new fRooms list.
				        	if(message.getJSONObject("response").has("rooms")){
				        		JSONArray rooms = message.getJSONObject("response").getJSONArray("rooms");
				        		
				        		for(int i=0; i < rooms.length(); i++)
				        		{
				        			Room room = new Room(rooms.getJSONObject(i));
				        			followRoomsAdapter.add(room);
				        			fRooms.add(room);
				        		}
				        	}
				        	// The refresh clears the cached picture files, reloads the picture and
				        	// rebuilds and saves the round sidebar picture from it.
				        	setupUserDetailsInView(true);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OnClick listener for the rooms
	 * Starts the next activity i.e. RoomActivity
	 */
	public void onClickFollowRoom(View v){
		try{
			// Position 0 of the list is the profile header, so the adapter index is the list
			// position minus one: the first room row, at position 1, maps to item 0.
			int position = userInfoList.getPositionForView(v);
			Room room = followRoomsAdapter.getItem(position-1);
			Intent roomIntent = new Intent(this, RoomActivity.class);
			roomIntent.putExtra("id", room.id);
			roomIntent.putExtra("name", room.name);
			startActivity(roomIntent);
		}catch(Exception ex){
			// If the view is not in the list or the index is out of range, the exception is only
			// printed and no room opens.
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Enables the submit button after every edit of the name, whether or not the field is empty.
	 * The null checks are needed because setupUserDetailsInView sets the text before onCreate
	 * looks up the button.
	 */
	class UserChanges implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if((s.toString() != null) && (s.toString().length()>0)){
				if(submit_user_changes != null)
					submit_user_changes.setEnabled(true);
			}else{
				if(submit_user_changes != null)
					submit_user_changes.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}


	@Override
	public void onBackPressed(){
		// Only an edited name brings up the prompt. The positive choice submits and then finishes
		// straight away, without waiting for the server's reply.
		if(checkEditTextChanged()){
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        alertDialog.setMessage(getString(R.string.userprofile_update_dialogdiscard));
	        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.arpera_dialog_option_positive), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// onClickSubmitChanges does not read its view argument, so null is passed.
	            	onClickSubmitChanges(null);
	            	finish();
	            }
	        });
	        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.arpera_dialog_option_negative), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        });
	        alertDialog.show();
		}else{
			finish();
		}
	}
}
