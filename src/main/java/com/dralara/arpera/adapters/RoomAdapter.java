/*
 * Backs a chat-room list view. Each Post is drawn as a left or right bubble holding text with
 * inline smiley images, an image or YouTube thumbnail, a voice message, or a map snapshot. Two
 * index-aligned lists carry the state: posts, which is also the ArrayAdapter's backing list, and
 * sides, which holds one left/right flag per post. Every mutator must change both lists together.
 * Local posts not yet confirmed are "fake" posts shown translucent. addFake saves the real posts
 * into backup first, and add(), removeAllFakes and removeLastFakePost later drop the fakes and
 * restore the saved posts. getView classifies each post, reuses or inflates a matching layout
 * through PostHolder, and passes it to one create*Bubble method.
 */
package com.dralara.arpera.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.DeviceInfo;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.enums.BubbleType;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.tools.WrapWidthTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class RoomAdapter extends ArrayAdapter<Post> {
	
	/**
	 * The list given to the constructor, which is also handed to ArrayAdapter, so getCount,
	 * getItem and ArrayAdapter.remove all see this same list. Any insertion or removal here must
	 * be matched at the same index in sides.
	 */
	List<Post> posts;
	/**
	 * Real posts saved while fakes are on screen. backup and backupSides are parallel lists; add()
	 * and removeAllFakes copy their non-fake entries back into posts and sides, and validateFakes
	 * appends server-confirmed posts to them.
	 */
	List<Post> backup;

	Context mContext;
	LayoutInflater mLayoutInflater;
	int mLayoutResourceId;
	int currentLayout;
	ImageLoader imageLoader;
	/**
	 * One flag per post at the same index: true draws a left bubble and false a right bubble.
	 * While this list is empty, getView picks no bubble type and calls no create method.
	 */
	List<Boolean> sides;
	List<Boolean> backupSides;
	String currentUserID = "-1";
	/**
	 * Id of the post whose audio is being fetched, compared case-insensitively in the audio
	 * bubbles. A match shows that bubble's spinner and keeps its play icon instead of the stop
	 * icon.
	 */
	String postIDSoundIsDownloading = "-1";
	/**
	 * Id of the post whose audio is playing, or null for none. The audio bubbles check for null
	 * before comparing, and a match shows the stop icon.
	 */
	String postIDPlaying = null;
	
	int screenWidth;
	int NAMESIZE;
	int DESCRIPTIONSIZE;
	int maxWidth;
	
	static String iconMarker = "http://apps.example/images/pinPoint.png%7Cshadow:false";
	/**
	 * Map image request template. The location bubbles replace the host with the google_maps_host
	 * string resource, the single "@" with the latitude and the single "#" with the longitude, so
	 * the marker ends in "latitude,longitude".
	 */
	static String googleURLForMapImage = "http://maps.googleapis.com/maps/api/staticmap?size=600x400&markers=icon:" + iconMarker + "%7C@,#&zoom=17&sensor=true";
	
	 Typeface typeFaceGothamNarrowBook;
	 Typeface typeFaceGothamNarrowLight;
	 Typeface typeFaceGothamNarrowMedium;
	 
	 String selfUser;
	
	/**
	 * context must be an Activity, because it is cast to get the layout inflater.
	 * textViewResourceId is only passed to super and stored; getView chooses its own layouts. The
	 * fake-post state starts empty, and userID becomes selfUser, which decides how sides are
	 * assigned.
	 */
	public RoomAdapter(Context context, int textViewResourceId,List<Post> objects, String userID) {
		super(context, textViewResourceId, objects);
		posts = objects;
		backup = new ArrayList<Post>();
		fakeAdded = false;
		numberOfFakes = 0;
		mContext = context;
		mLayoutInflater = ((Activity)context).getLayoutInflater();
		mLayoutResourceId = textViewResourceId;
		imageLoader =  ImageLoader.getInstance();
		currentLayout =	mLayoutResourceId;
		sides = new ArrayList<Boolean>();
		backupSides = new ArrayList<Boolean>();
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width in pixels of the default display. maxWidth below is this width minus 30dp and
		// 45dp, each converted to pixels by Tools.
		screenWidth = display.getWidth();
		maxWidth = screenWidth - (int) (Tools.convertDpToPixel(30, mContext) + Tools.convertDpToPixel(45, mContext));
		selfUser = userID;
		hasChangedContent = false;
		// The typefaces are loaded once here and are set on the text views only when getView
		// inflates a new row.
		loadTypefaces();
	}

	/**
	 * Creates the three fonts from files in the app's assets folder. The Book and Medium faces are
	 * set on views in getView; the Light face is loaded but not set on any view in this adapter.
	 */
	public void loadTypefaces(){
	    	
	    	typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(),"fonts/GothamNarrow-Book.ttf");
	    	typeFaceGothamNarrowLight = Typeface.createFromAsset(mContext.getAssets(),"fonts/GothamNarrow-Light.ttf");
	    	typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(),"fonts/GothamNarrow-Medium.ttf");
	   }

	/**
	 * Only stores the id; it does not notify. The spinner change appears the next time the list
	 * redraws the row.
	 */
	public void setPostIDMessageDownloading(String postIDDL){
		postIDSoundIsDownloading = postIDDL;
	}
	/**
	 * Return all the posts that are not fake 
	 */
	public List<Post> getList(){
		// Builds a new list, so removing from the result leaves the adapter unchanged, although
		// the Post objects are shared. The order of posts is kept.
		List<Post> realPosts = new ArrayList<Post>();
		Iterator<Post> nList = posts.iterator();
		while(nList.hasNext()){
			Post p = nList.next();
			if(!p.fakePost){
				realPosts.add(p);
			}
		}
		return realPosts;
	}

	/**
	 * Last real post, skipping any fakes after it. With no real posts the list is empty and
	 * get(-1) throws IndexOutOfBoundsException.
	 */
	public Post getLastPost() {
		List<Post> realPosts = getList();
		return realPosts.get(realPosts.size() - 1 );
	}

	/**
	 * fakeAdded is true while fakes are shown. numberOfFakes counts the addFake calls not yet
	 * matched by a restore in add() or by removeLastFakePost. postFakeAdded is the posts index of the first fake of the
	 * current batch.
	 */
	boolean fakeAdded;
	int numberOfFakes;
	int postFakeAdded;
	boolean hasChangedContent;
	/**
	 * Reads fakeAdded, which removeAllFakes clears at once and add() or removeLastFakePost clear
	 * once the fake count reaches zero.
	 */
	public boolean hasFakes() {
		return fakeAdded;
	}

	/**
	 * Adds a fake post, backing up the current posts and sides first.
	 */
	public void addFake(Post post) {
		// Saves every shown post that is not already in backup; the contains check keeps repeated
		// addFake calls from saving a post twice. Fakes from an earlier call are saved too, but
		// every restore path skips entries whose fakePost is set.
		for (int i = 0; i < posts.size(); i++) {
			Post tempPost = posts.get(i);
			Boolean tempSide = sides.get(i);
			if (backup.contains(tempPost) == false) {
				backup.add(tempPost);
				backupSides.add(tempSide);
			}
		}
		// With no selfUser, each new post takes the side of the last post when the authors match
		// and the opposite side otherwise, and the first post goes left. For example, authors A,
		// A, B give true, true, false. With a selfUser, the user's own posts go right (false) and
		// all others go left (true).
		if (selfUser == null) {
			if (sides.size() > 0 && posts.size() > 0) {
				Post poste = posts.get(posts.size() - 1);
				if (poste != null
						&& poste.user_id.equalsIgnoreCase(post.user_id)) {
					sides.add(sides.get(sides.size() - 1));
				} else {
					sides.add(!sides.get(sides.size() - 1));
				}
				posts.add(post);
			} else {
				posts.add(post);
				sides.add(true);
			}
		} else if (selfUser != null) {
			if (post.user_id.equalsIgnoreCase(selfUser)) {
				sides.add(false);
				posts.add(post);
			} else {
				sides.add(true);
				posts.add(post);
			}
		}
		notifyDataSetChanged();
		// Only the first fake of a batch records its index, so postFakeAdded keeps pointing at
		// that first fake while more fakes are appended behind it.
		if(fakeAdded == false){
			//the local post we want to send, index in posts
			postFakeAdded = posts.size() -1 ; 
		}
		fakeAdded = true;
		numberOfFakes ++;
	}
	
	/**
	 * array holds post id strings. Each real post whose id equals one of them, ignoring case, is
	 * removed through the iterator; fakes are never removed. For example, ids ["7"] remove post
	 * "7" and keep fake posts even if their ids match.
	 */
	public void removeDeletedPosts(JSONArray array) throws JSONException{
		boolean hasDeleted =false;
		Iterator<Post> iter = posts.iterator();
		while(iter.hasNext()){
			Post post = iter.next();
			for (int i = 0; i < array.length(); i++) {
				if (post.fakePost == false){
					if (post.post_id.equalsIgnoreCase(array.getString(i))) {
						iter.remove();
						hasDeleted =true;
					}
				}
			}	
		}
		// Removing posts leaves gaps in sides, so the whole list is rebuilt only when something
		// was removed. The rebuild notifies through add().
		if(hasDeleted == true){
			sidesRecalculator();
		}
	}

	/**
	 * Empties posts, sides and both backups, then re-adds each old post in order through add().
	 * The sides are therefore recomputed with the same author rules as new posts, and add()'s
	 * contains check drops repeated posts.
	 */
	private void sidesRecalculator() {
		List<Post> olderPosts = new ArrayList<Post>();
		olderPosts.addAll(posts);
		posts.clear();
		sides.clear();
		backup.clear();
		backupSides.clear();
		for(Post p : olderPosts){
			add(p);
		}
	}

	@Override
	public void add(Post post){
		// A post that is already in the list, by List.contains, is ignored entirely: the fakes
		// stay and nothing is notified.
		if(posts.contains(post) == false){
			//drop the fakes and restore the backed up real posts not shown
			if (fakeAdded == true) {
				// Removing from the end backwards keeps the indices not yet visited valid, and
				// each fake is removed from posts and sides at the same index.
				for (int i = posts.size() - 1; i >= 0; i--) {
					if (posts.get(i).fakePost == true) {
						posts.remove(i);
						sides.remove(i);
					}
				}
				// Puts back saved real posts that are missing, in backup order, together with
				// their saved sides. This is how posts queued by validateFakes reach the screen.
				for (int i = 0; i < backup.size(); i++) {
					Post tempPost = backup.get(i);
					Boolean tempSide = backupSides.get(i);
					if (tempPost.fakePost == false && posts.contains(tempPost) == false) {
						posts.add(tempPost);
						sides.add(tempSide);
					}
				}
				// Each restore counts off one fake, and fakeAdded clears only when the count
				// reaches zero. The backup stays until then, so later confirmed posts take their
				// side from it.
				numberOfFakes--;
				if (numberOfFakes <= 0) {
					fakeAdded = false;
					backup.clear();
					backupSides.clear();
				}
			}
			// Checked again because the restore above may already have put this same post back
			// from backup.
			if (posts.contains(post) == false) {
				if (selfUser == null) {
					// Same side rules as addFake, measured against the last post after the fakes
					// have been removed.
					if (sides.size() > 0 && posts.size() > 0) {
						Post poste = posts.get(posts.size() - 1);
						if (poste != null
								&& poste.user_id.equalsIgnoreCase(post.user_id)) {
							sides.add(sides.get(sides.size() - 1));
						} else {
							sides.add(!sides.get(sides.size() - 1));
						}
						posts.add(post);
					} else {
						posts.add(post);
						sides.add(true);
					}
				} else if (selfUser != null) {
					if (post.user_id.equalsIgnoreCase(selfUser)) {
						sides.add(false);
						posts.add(post);
					} else {
						sides.add(true);
						posts.add(post);
					}
				}
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Looks only at the last ten positions. For each position i it scans the other positions in
	 * the window for a post with the same id, ignoring case, and removes the post at i with its
	 * side on the first match. getCount is read again on every test, so the window moves after
	 * each removal. It does not call notifyDataSetChanged.
	 */
	public void removeDups() {
		for (int i = getCount() - 1; i >= Math.max(0, getCount() - 10); i--) {
			for (int y = getCount() - 1; y >= Math.max(0, getCount() - 10); y--) {
				if (y != i && posts.get(i).post_id != null) {
					if (posts.get(i).post_id.equalsIgnoreCase(posts.get(y).post_id)) {
						posts.remove(i);
						sides.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Add fake posts that have been verified by the server
	 */
	public void validateFakes(List<Post> validated) {
		// Appends server-confirmed posts to backup, not to posts, so they appear when the next
		// add() or removeAllFakes restores the backup. With no selfUser the side is computed
		// against the last backup entry, using the same author rules as add(). Nothing is notified
		// here.
		for (int i = 0; i < validated.size(); i++) {
			Post post = validated.get(i);
			if (selfUser == null) {
				if (backupSides.size() > 0 && backup.size() > 0) {
					Post poste = backup.get(backup.size() - 1);
					if (poste != null && poste.user_id.equalsIgnoreCase(post.user_id)) {
						backupSides.add(backupSides.get(backupSides.size() - 1));
					} else {
						backupSides.add(!backupSides.get(backupSides.size() - 1));
					}
					backup.add(post);
				} else {
					backup.add(post);
					backupSides.add(true);
				}
			} else if (selfUser != null) {
				if (post.user_id.equalsIgnoreCase(selfUser)) {
					backupSides.add(false);
					backup.add(post);
				} else {
					backupSides.add(true);
					backup.add(post);
				}
			}
		}

	}

	/**
	 * Saves any real posts not yet backed up, then rebuilds posts and sides from the non-fake
	 * backup entries. The result is in backup order: posts saved before the fakes come first, then
	 * posts added by validateFakes. It always returns true, and notify decides whether the view
	 * refreshes.
	 */
	public boolean removeAllFakes(boolean notify) {
		for (int i = 0; i < posts.size(); i++) {
			Post post = posts.get(i);
			Boolean side = sides.get(i);
			if (post.fakePost == false && backup.contains(post) == false) {
				backup.add(post);
				backupSides.add(side);
			}
		}
		posts.clear();
		sides.clear();
		for (int i = 0; i < backup.size(); i++) {
			Post post = backup.get(i);
			Boolean side = backupSides.get(i);
			if (post.fakePost == false) {
				posts.add(post);
				sides.add(side);
			}
		}
		fakeAdded = false;
		if( notify == true)
			notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Removes the most recent fake post
	 * @return true if it removed a post, false if no posts where removed
	 */
	public boolean removeLastFakePost(){
		// Starts at the last post and walks toward the front, stopping at index 1, until it finds
		// a fake. If the list holds real posts only, nothing changes and it returns false.
		boolean removed = false;
		Post post;
		if(posts.size() != 0){
			post = posts.get(posts.size() - 1);
			int p = posts.size();
			while(post.fakePost == false && p > 1 ){
				p--;
				post = posts.get(p);
			}
			if(post.fakePost == true){
				// The side is removed first, because indexOf can find the post only while it is
				// still in posts. ArrayAdapter.remove then takes the post out of the same shared
				// list. fakeAdded stays set while other fakes remain counted.
				sides.remove(posts.indexOf(post));
				remove(post);
				numberOfFakes--;
				fakeAdded = numberOfFakes > 0;
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Walks back from the end past fake posts. If every post is fake, the walk stops at index 0
	 * and returns that fake post; an empty list returns null.
	 */
	public Post getLatestPost() {
		if(posts.size() == 0)
			return null;
		
		Post post;
		post = posts.get(posts.size() - 1);
		int p = posts.size();
		while(post.fakePost == true && p > 0){
			p--;
			post = posts.get(p);
		}
		return post;
	}

	/**
	 * Inserts at pos and returns false, changing nothing, when the post is already present. With
	 * no selfUser the side is set by comparing with the post now at pos, which comes right after
	 * the new one. For example, if the post at pos is by author B and has side true, a new post by
	 * B gets true and a post by A gets false.
	 */
	public boolean add(int pos, Post post) {
		if(posts.contains(post) == false){
			if(selfUser == null){ 
				if(sides.size() > 0 && posts.size() > 0){
					Post poste = posts.get(pos); 
					if(poste != null && poste.user_id.equalsIgnoreCase(post.user_id))
						sides.add(pos,sides.get(pos));
					else
						sides.add(pos, !sides.get(pos));
					posts.add(pos, post);
				}
				else{
					 // On an empty list the post is appended with side true, whatever pos is.
					 posts.add(post);
					 sides.add(true);
				}
			}
			else if(selfUser != null){
				if(post.user_id.equalsIgnoreCase(selfUser)){
					sides.add(pos, false);
					posts.add(pos, post);
				}
				else{
					sides.add(pos, true);
					posts.add(pos, post);
				}
			}
			notifyDataSetChanged();
			return true;
		}
		return false;
		
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	/**
	 * Updates every post whose id matches, ignoring case and skipping null entries or ids. The
	 * notify flag lets callers batch several updates before one refresh.
	 */
	public void setLikeNumber(String postId, String likes, boolean liked , boolean notify) {
		Iterator<Post> iterPost = posts.iterator();
		while (iterPost.hasNext()) {
			Post post = iterPost.next();
			if (post != null && post.post_id != null && post.post_id.equalsIgnoreCase(postId)) {
				post.likes = likes;
				post.liked = liked;
			}
		}
		if(notify == true)
			notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;

		PostHolder holder = null;
		if(row != null && row.getTag() != null){
			holder = (PostHolder)row.getTag();
		}
		
		Post post = getItem(position);
		
		boolean isYoutubeImage = false;
		if(post.post_description != null){
			if(post.post_description.length() > 0){
				if(post.post_description.contains("www.youtube.com")){
					isYoutubeImage = true;
				}
			}
		}
		
		BubbleType type = BubbleType.INVALID_TYPE;

		// Order of precedence: emoji, then audio, then image or video, then non-empty text, then
		// location only. A post with an empty-string description and only coordinates matches none
		// of these, because the location test needs a null description, so it stays INVALID_TYPE.
		if(post.hasEmoji()){
			if(sides.size() > 0 && sides.get(position))
				type = BubbleType.LEFT_EMOJI;
			else if(sides.size() > 0)
				type = BubbleType.RIGHT_EMOJI;
		}
		//AUDIO BUBBLE
		else if(post.hasAudio()){
			if(sides.size() > 0 && sides.get(position))
				type = BubbleType.LEFT_AUDIO;
			else if(sides.size() > 0)
				type = BubbleType.RIGHT_AUDIO;
		}
		else if(post.hasImage()  || isYoutubeImage){
			if(sides.size() > 0 && sides.get(position))
				type = BubbleType.LEFT_IMAGEYOUTUBE;
			else if(sides.size() > 0)
				type = BubbleType.RIGHT_IMAGEYOUTUBE;
		}
		else if(post.post_description != null && post.post_description.equalsIgnoreCase("") == false){
			if(sides.size() > 0 && sides.get(position))
				type = BubbleType.LEFT_DESCRIPTION;
			else if(sides.size() > 0)
				type = BubbleType.RIGHT_DESCRIPTION;
		}
		else if(post.hasImage() == false && post.post_description == null && post.hasAudio() == false && post.hasCoordenates()){
			if(sides.size() > 0 && sides.get(position))
				type = BubbleType.LEFT_IMAGEYOUTUBE;
			else if(sides.size() > 0)
				type = BubbleType.RIGHT_IMAGEYOUTUBE;
		}
		
		// A recycled row is reused only if its holder was built for the same type. Otherwise the
		// row is inflated again, because left, right, text, image and audio layouts hold different
		// views.
		if (row == null || (holder != null && holder.type != type)) {
			// The right emoji layout is the fallback, so an INVALID_TYPE row still gets a layout.
			int layoutToInflate = R.layout.layout_room_right_emojinewbubble;
			
			if(type == BubbleType.LEFT_DESCRIPTION)
				layoutToInflate = R.layout.layout_room_left_textnewbubble;
			else if(type == BubbleType.LEFT_IMAGEYOUTUBE)
				layoutToInflate = R.layout.layout_room_left_imagenewbubble;
			else if(type == BubbleType.LEFT_AUDIO)
				layoutToInflate = R.layout.layout_room_left_audionewbubble;
			else if(type == BubbleType.RIGHT_DESCRIPTION)
				layoutToInflate = R.layout.layout_room_right_textnewbubble;
			else if(type == BubbleType.RIGHT_IMAGEYOUTUBE)
				layoutToInflate = R.layout.layout_room_right_imagenewbubble;
			else if(type == BubbleType.RIGHT_AUDIO)
				layoutToInflate = R.layout.layout_room_right_audionewbubble;
			else if(type == BubbleType.LEFT_EMOJI)
				layoutToInflate = R.layout.layout_room_left_newemojibubble;
			else if(type == BubbleType.RIGHT_EMOJI)
				layoutToInflate = R.layout.layout_room_right_emojinewbubble;
			
			row = mLayoutInflater.inflate(layoutToInflate, parent, false);

			holder = new PostHolder();
			
			holder.type = type;
			
			// Both the left and the right view ids are looked up in every layout. Only those
			// present in the inflated layout are non-null, and the create method for that side
			// uses only its side's fields.
			holder.layout_left = (RelativeLayout) row.findViewById(R.id.post_left_baselayout);
			holder.post_description = (WrapWidthTextView) row.findViewById(R.id.post_left_description);
			holder.post_date = (TextView) row.findViewById(R.id.post_left_date);
			holder.user_name = (TextView) row.findViewById(R.id.post_left_name);
			holder.user_image = (ImageView) row.findViewById(R.id.post_left_user_layout);
			holder.post_image = (ImageView) row.findViewById(R.id.post_left_image);
			holder.post_left_image_border = (ImageView) row.findViewById(R.id.post_left_image_border);
			holder.room_post_image_layout_left = (RelativeLayout) row.findViewById(R.id.post_left_image_layout);
			holder.spinner_left = (ProgressBar) row.findViewById(R.id.post_left_spinner);
			holder.post_likes_left = (TextView) row.findViewById(R.id.post_left_likesnr);
			holder.post_likes_button_left = (ToggleButton) row.findViewById(R.id.post_left_like);
			holder.post_left_text_layout = (RelativeLayout) row.findViewById(R.id.post_left_text_layout);
			holder.post_left_text_layout_inside = (RelativeLayout) row.findViewById(R.id.post_left_text_layout_inside);
			holder.post_share_left = (ImageView) row.findViewById(R.id.post_left_share);
			holder.post_left_share_frame = (ImageView) row.findViewById(R.id.post_left_share_frame);
			holder.post_youtube_left = (ImageView) row.findViewById(R.id.post_left_image_youtubemark);
			holder.post_youtube_play_left = (ImageView) row.findViewById(R.id.post_left_image_youtubeplay);
			holder.post_left_location = (TextView) row.findViewById(R.id.post_left_location);
			
			// The null checks are needed because a layout may lack some of these views. Typefaces
			// are set only on newly inflated rows, and recycled rows keep them.
			if(holder.user_name != null){
				holder.user_name.setTypeface(typeFaceGothamNarrowMedium);
			}
			if(holder.post_description != null){
				holder.post_description.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_date != null){
				holder.post_date.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_likes_left != null){
				holder.post_likes_left.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_left_location != null){
				holder.post_left_location.setTypeface(typeFaceGothamNarrowMedium);
			}
			
			holder.layout_right = (RelativeLayout) row.findViewById(R.id.post_right_baselayout);
			holder.post_description_right = (WrapWidthTextView) row.findViewById(R.id.post_right_description);
			holder.post_date_right = (TextView) row.findViewById(R.id.post_right_date);
			holder.user_name_right = (TextView) row.findViewById(R.id.post_right_name);
			holder.user_image_right = (ImageView) row.findViewById(R.id.post_right_user_layout);
			holder.post_image_right = (ImageView) row.findViewById(R.id.post_right_image);
			holder.post_right_image_border = (ImageView) row.findViewById(R.id.post_right_image_border);
			holder.room_post_image_layout_right = (RelativeLayout) row.findViewById(R.id.post_right_image_layout);
			holder.spinner_right = (ProgressBar) row.findViewById(R.id.post_right_spinner);
			holder.post_likes_right = (TextView) row.findViewById(R.id.post_right_likesnr);
			holder.post_likes_button_right = (ToggleButton) row.findViewById(R.id.post_right_like);
			holder.post_right_text_layout = (RelativeLayout) row.findViewById(R.id.post_right_text_layout);
			holder.post_share_right = (ImageView) row.findViewById(R.id.post_right_share);
			holder.post_right_share_frame = (ImageView) row.findViewById(R.id.post_right_share_frame);
			holder.post_youtube_right = (ImageView) row.findViewById(R.id.post_right_image_youtubemark);
			holder.post_youtube_play_right = (ImageView) row.findViewById(R.id.post_right_image_youtubeplay);
			holder.post_right_location = (TextView) row.findViewById(R.id.post_right_location);
			
			if(holder.user_name_right != null){
				holder.user_name_right.setTypeface(typeFaceGothamNarrowMedium);
			}
			if(holder.post_description_right != null){
				holder.post_description_right.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_date_right != null){
				holder.post_date_right.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_likes_right != null){
				holder.post_likes_right.setTypeface(typeFaceGothamNarrowBook);
			}
			if(holder.post_right_location != null){
				holder.post_right_location.setTypeface(typeFaceGothamNarrowMedium);
			}
			
			// Storing the holder on the row lets a recycled row skip the findViewById calls.
			row.setTag(holder);
		}
		else{
			holder = (PostHolder)row.getTag();
		}
		
		// There is no separate emoji branch here. An emoji post is drawn by whichever of the
		// audio, image, text or location tests its fields pass. When sides is empty, the row is
		// returned unfilled.
		if(sides.size() > 0 && sides.get(position)){
			//VOICEMESSSAGE
			if(post.hasAudio()){
				createLeftAudioBubble(position, convertView, parent, holder,
						post, type);
			}
			//IMAGEORYOUTUBE
			else if(post.hasImage() || isYoutubeImage){
				createLeftImageBubble(position, convertView, parent, holder,
						post, type);
			}
			//DESCRIPTION
			else if(post.post_description != null && post.post_description.equalsIgnoreCase("") == false){
				createLeftTextBubble(position, convertView, parent, holder,
						post, type);
			}
			//is location
			else if(post.hasImage() == false && post.post_description == null && post.hasAudio() == false && post.hasCoordenates()){
				createLeftImageLocationBubble(position, convertView, parent, holder, post, type);
			}
		}
		else if(sides.size() > 0){
			//VOICEMESSSAGE
			if(post.hasAudio()){
				createRightAudioBubble(position, convertView, parent, holder,
						post, type);
			}
			//IMAGEORYOUTUBE
			else if(post.hasImage() || isYoutubeImage){
				createRightImageBubble(position, convertView, parent, holder,
						post, type);
			}
			//DESCRIPTION
			else if(post.post_description != null && post.post_description.equalsIgnoreCase("") == false){
				createRightTextBubble(position, convertView, parent, holder,
						post, type);
			}
			//is location
			else if(post.hasImage() == false && post.post_description == null && post.hasAudio() == false && post.hasCoordenates()){
				//RIGHT_IMAGEYOUTUBE
				createRightImageLocationBubble(position, convertView, parent, holder, post, type);
			}
		}
		return row;
	}

	/**
	 * Shows the description with each recognised smiley code covered by an image span, sets the
	 * name, avatar, date and locality, and makes fake posts translucent.
	 */
	private void createLeftTextBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		// The cheap substring check runs first; the full position scan runs only when some code
		// appears. A message whose only code is ":/" passes the check but yields no positions, so
		// it is shown as plain spannable text.
		if(post.post_description != null && post.post_description.length() > 0 && hasSmiles(post.post_description)){
			List<Position> positions = getListOfSmilesPositions(post.post_description);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(post.post_description);
			for(Position p : positions){
				int resSmily = getSmileResource(p.smiletype);
				if(resSmily > 0){
					Bitmap smiley =  BitmapFactory.decodeResource(mContext.getResources(), resSmily);
					// Spans are placed only where the bitmap decoded and the offsets fit inside
					// the text.
					if(smiley != null && p.start < ssb.length() && p.end <= ssb.length()){
						ssb.setSpan(new ImageSpan(mContext,smiley), p.start, p.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						// A white text color is set on the same range as the image.
						ssb.setSpan(new ForegroundColorSpan(Color.WHITE) , p.start, p.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
			}
			holder.post_description.setText(ssb, BufferType.SPANNABLE);
		}
		else{
			holder.post_description.setText(post.post_description);
		}
		
		DeviceInfo di = ((ArperaApplication)mContext.getApplicationContext()).device;
		int pxs = (int) Tools.convertDpToPixel(100, mContext);
		// Limits the text to the screen width from the application's DeviceInfo minus 100dp
		// converted to pixels. Only the left text bubble sets this limit.
		holder.post_description.setMaxWidth(di.screenWidth - pxs);
		// Shows only the first space-separated word of the name returned by Tools.nameDivider,
		// upper-cased in the default locale. For example, "ana maria" becomes "ANA".
		holder.user_name.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image);
		
		// A zero-length AlphaAnimation with fillAfter keeps its end alpha, which sets the bubble's
		// opacity. Rows are recycled, so real posts must reset the opacity to 1, or a row last
		// used for a fake would stay at 0.6.
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		holder.post_date.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		if(post.hasLocation()){
			holder.post_left_location.setVisibility(View.VISIBLE);
			holder.post_left_location.setText(post.post_locality);
		}else{
			holder.post_left_location.setVisibility(View.GONE);
		}
	}
	
	private void createRightTextBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		// Same spannable smiley building as the left text bubble, written into the right-hand
		// views, without the width limit.
		if(post.post_description != null && post.post_description.length() > 0 && hasSmiles(post.post_description)){
			List<Position> positions = getListOfSmilesPositions(post.post_description);
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(post.post_description);
			for(Position p : positions){
				int resSmily = getSmileResource(p.smiletype);
				if(resSmily > 0){
					Bitmap smiley =  BitmapFactory.decodeResource(mContext.getResources(), resSmily);
					if(smiley != null && p.start < ssb.length() && p.end <= ssb.length()){
						ssb.setSpan(new ImageSpan(mContext,smiley), p.start, p.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						ssb.setSpan(new ForegroundColorSpan(Color.WHITE) , p.start, p.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				}
			}
			holder.post_description_right.setText(ssb, BufferType.SPANNABLE);
		}
		else{
			holder.post_description_right.setText(post.post_description);
		}
		
		holder.user_name_right.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image_right);

		// Uses a 100 ms duration, but both ends are 1, so real posts show no visible change.
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(100); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		holder.post_date_right.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		if(post.hasLocation()){
			holder.post_right_location.setVisibility(View.VISIBLE);
			holder.post_right_location.setText(post.post_locality);
		}else{
			holder.post_right_location.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills a left image bubble. A fake post gets a spinner placeholder, or its smiley drawable at
	 * once; a real image is loaded from the server; a video link shows its thumbnail with the
	 * video marks. Likes and share are shown only for plain server images.
	 */
	private void createLeftImageBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		boolean isYoutubeImage = false;
		
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		holder.user_name.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image);
		
		// Integer.valueOf needs the likes text to be null, empty or a whole number; any other text
		// throws NumberFormatException. Zero or negative counts show as blank.
		if(post.likes == null || post.likes.equals("") || Integer.valueOf(post.likes) <= 0){
			holder.post_likes_left.setText("");
		}
		else{
			holder.post_likes_left.setText(post.likes);
		}
		
		if(post.post_description != null){
			if(post.post_description.length() > 0 && post.post_description.contains("www.youtube.com")){
				isYoutubeImage = true;
			}
		}
		
		if(post.hasImage() == true || isYoutubeImage == true){
			if(holder.post_left_image_border != null)
				holder.post_left_image_border.setVisibility(View.VISIBLE);
			
			if(post.fakePost == true){
				// Tools.getSmileyFromCode returns 0 when the image code is not a built-in smiley,
				// which here means an ordinary upload still on its way. It is then shown as a
				// white box with a spinner.
				int imageResource = Tools.getSmileyFromCode(mContext, post.post_image);
				if(imageResource == 0){
					//normal image
					holder.post_image.setScaleType(ScaleType.CENTER_CROP);
					holder.post_image.setImageBitmap(null);
					holder.spinner_left.setVisibility(View.VISIBLE);
					holder.post_youtube_left.setVisibility(View.GONE);
					holder.post_youtube_play_left.setVisibility(View.GONE);
					holder.post_image.setBackgroundResource(R.color.white);
				}
				else{
					//smiley image
					holder.post_image.setImageDrawable(mContext.getResources().getDrawable(imageResource));
					if(holder.post_left_image_border != null)
						holder.post_left_image_border.setVisibility(View.GONE);
					holder.post_youtube_left.setVisibility(View.GONE);
					holder.post_youtube_play_left.setVisibility(View.GONE);
					holder.spinner_left.setVisibility(View.GONE);
					holder.post_image.setBackgroundResource(R.color.transparent);
				}
			}
			else{
				// Real posts: a non-zero smiley code is drawn from resources with no border or
				// spinner. Otherwise the image URL is the server name, the image path and the
				// image name joined together.
				if(isYoutubeImage == false){
					holder.post_image.setBackgroundResource(R.color.white);
					
					int imageResource = Tools.getSmileyFromCode(mContext, post.post_image);
					if(imageResource == 0){
						url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.post_image;
						holder.post_image.setBackgroundResource(R.color.white);
						holder.post_image.setScaleType(ScaleType.CENTER_CROP);
						// The listener keeps the spinner in step with the load: visible when it
						// starts, hidden on success, failure or cancel.
						imageLoader.displayImage(url, holder.post_image, new ImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								holder.spinner_left.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								holder.spinner_left.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								holder.spinner_left.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								holder.spinner_left.setVisibility(View.GONE);
							}
							
						});
						holder.post_youtube_left.setVisibility(View.GONE);
						holder.post_youtube_play_left.setVisibility(View.GONE);
					}
					else{
						holder.post_image.setBackgroundResource(R.color.transparent);
						holder.post_image.setImageResource(imageResource);
						if(holder.post_left_image_border != null)
							holder.post_left_image_border.setVisibility(View.GONE);
						holder.post_youtube_left.setVisibility(View.GONE);
						holder.post_youtube_play_left.setVisibility(View.GONE);
						holder.spinner_left.setVisibility(View.GONE);
					}
				}
				else{
					//youtube thumbnail
					url = mContext.getString(R.string.ytimg_host) + "/vi/" + Tools.getYoutubeIdFromURL(post.post_description) + "/hqdefault.jpg";
					imageLoader.displayImage(url, holder.post_image);
					holder.spinner_left.setVisibility(View.GONE);
					holder.post_youtube_left.setVisibility(View.VISIBLE);
					holder.post_youtube_play_left.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			if(post.hasAudio()){
				if(post.fakePost == true){
					holder.post_image.setImageBitmap(null);
					holder.spinner_left.setVisibility(View.VISIBLE);
					holder.post_youtube_left.setVisibility(View.GONE);
					holder.post_youtube_play_left.setVisibility(View.GONE);
				}
				else{
					holder.post_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tumblr_ldp249hh081qd1s5mo1_400));
					holder.post_youtube_left.setVisibility(View.GONE);
					holder.post_youtube_play_left.setVisibility(View.GONE);
					holder.spinner_left.setVisibility(View.GONE);
				}
			}
		}

		holder.post_date.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		// Likes and share are hidden whenever selfUser is set, for audio or emoji types, and for
		// video posts. All three views must be present for them to be hidden.
		if(selfUser != null || type == BubbleType.LEFT_AUDIO || type == BubbleType.LEFT_EMOJI || isYoutubeImage == true){
			if(holder.post_likes_button_left != null && holder.post_likes_button_left != null && holder.post_share_left != null){
				holder.post_likes_left.setVisibility(View.GONE);
				holder.post_likes_button_left.setVisibility(View.GONE);
				holder.post_share_left.setVisibility(View.GONE);
			}
		}
		else{
			if(post.likes == null || post.likes.equals("") || Integer.valueOf(post.likes) <= 0){
				holder.post_likes_left.setText("");
			}
			else{
				holder.post_likes_left.setText(post.likes);
			}
			holder.post_likes_button_left.setChecked(post.liked);
			holder.post_likes_left.setVisibility(View.VISIBLE);
			holder.post_likes_button_left.setVisibility(View.VISIBLE);
			
			// Sharing is offered only for a real image code, not a built-in smiley.
			if(post.hasImage() == true && Tools.getSmileyFromCode(mContext, post.post_image) == 0){
				holder.post_share_left.setVisibility(View.VISIBLE);
			}
			else{
				holder.post_share_left.setVisibility(View.GONE);
			}
		}
		
		if(post.hasLocation()){
			holder.post_left_location.setVisibility(View.VISIBLE);
			holder.post_left_location.setText(post.post_locality);
		}else{
			holder.post_left_location.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors the left image bubble with the right-hand views. One difference: a fake smiley is
	 * drawn with FIT_END scaling.
	 */
	private void createRightImageBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		boolean isYoutubeImage = false;
		
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		holder.user_name_right.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image_right);

		if(post.post_description != null){
			if(post.post_description.length() > 0 && post.post_description.contains("www.youtube.com")){
				isYoutubeImage = true;
			}
		}
		if(post.hasImage() == true || isYoutubeImage == true){
			// Resets the image before branching, so a recycled row does not show the previous
			// post's picture while the new one loads.
			holder.post_image_right.setImageResource(R.color.white);

			if(post.fakePost == true){
				int imageResource = Tools.getSmileyFromCode(mContext, post.post_image);
				if(imageResource == 0){
					holder.post_image_right.setScaleType(ScaleType.CENTER_CROP);
					holder.post_image_right.setImageBitmap(null);
					holder.spinner_right.setVisibility(View.VISIBLE);
					holder.post_youtube_right.setVisibility(View.GONE);
					holder.post_youtube_play_right.setVisibility(View.GONE);
					holder.post_image_right.setBackgroundResource(R.color.white);
				}
				else{
					holder.post_image_right.setBackgroundResource(R.color.transparent);
					holder.post_image_right.setScaleType(ScaleType.FIT_END);
					holder.post_image_right.setImageDrawable(mContext.getResources().getDrawable(imageResource));
					if(holder.post_right_image_border != null)
						holder.post_right_image_border.setVisibility(View.GONE);
					holder.spinner_right.setVisibility(View.GONE);
					holder.post_youtube_right.setVisibility(View.GONE);
					holder.post_youtube_play_right.setVisibility(View.GONE);
				}
				
			}
			else{
				if(isYoutubeImage == false){
					int imageResource = Tools.getSmileyFromCode(mContext, post.post_image);
					if(imageResource == 0){
						url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.post_image;
						holder.post_image_right.setScaleType(ScaleType.CENTER_CROP);
						holder.post_image_right.setBackgroundResource(R.color.white);
						imageLoader.displayImage(url, holder.post_image_right, new ImageLoadingListener(){

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								holder.spinner_right.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								holder.spinner_right.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								holder.spinner_right.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								holder.spinner_right.setVisibility(View.GONE);
							}
							
						});
						holder.post_youtube_right.setVisibility(View.GONE);
						holder.post_youtube_play_right.setVisibility(View.GONE);
					}
					else{
						holder.post_image_right.setBackgroundResource(R.color.transparent);
						holder.post_image_right.setImageResource(imageResource);
						holder.post_right_image_border.setVisibility(View.GONE);
						holder.spinner_right.setVisibility(View.GONE);
						holder.post_youtube_right.setVisibility(View.GONE);
						holder.post_youtube_play_right.setVisibility(View.GONE);
					}
				}
				else{
					//youtube thumbnail
					url = mContext.getString(R.string.ytimg_host) + "/vi/" + Tools.getYoutubeIdFromURL(post.post_description) + "/hqdefault.jpg";
					imageLoader.displayImage(url, holder.post_image_right);
					holder.spinner_right.setVisibility(View.GONE);
					holder.post_youtube_right.setVisibility(View.VISIBLE);
					holder.post_youtube_play_right.setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			if(post.hasAudio()){
				if(post.fakePost == true){
					holder.post_image_right.setImageBitmap(null);
					holder.spinner_right.setVisibility(View.VISIBLE);
					holder.post_youtube_right.setVisibility(View.GONE);
					holder.post_youtube_play_right.setVisibility(View.GONE);
				}
				else{
					holder.post_image_right.setBackgroundResource(R.drawable.tumblr_ldp249hh081qd1s5mo1_400);
					holder.post_youtube_right.setVisibility(View.GONE);
					holder.post_youtube_play_right.setVisibility(View.GONE);
					holder.spinner_right.setVisibility(View.GONE);
				}
			}
		}

		holder.post_date_right.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		if(selfUser != null || type == BubbleType.RIGHT_AUDIO || type == BubbleType.RIGHT_EMOJI || isYoutubeImage == true){
			if(holder.post_likes_right != null && holder.post_likes_button_right != null && holder.post_share_right != null){
				holder.post_likes_right.setVisibility(View.GONE);
				holder.post_likes_button_right.setVisibility(View.GONE);
				holder.post_share_right.setVisibility(View.GONE);
			}
		}
		else{
			if(post.likes == null || post.likes.equals("") || Integer.valueOf(post.likes) <= 0){
				holder.post_likes_right.setText("");
			}
			else{
				holder.post_likes_right.setText(post.likes);
			}
			holder.post_likes_button_right.setChecked(post.liked);
			holder.post_likes_right.setVisibility(View.VISIBLE);
			holder.post_likes_button_right.setVisibility(View.VISIBLE);
			
			if(post.hasImage() == true && Tools.getSmileyFromCode(mContext, post.post_image) == 0){
				holder.post_share_right.setVisibility(View.VISIBLE);
			}
			else{
				holder.post_share_right.setVisibility(View.GONE);
			}

		}
		
		if(post.hasLocation()){
			holder.post_right_location.setVisibility(View.VISIBLE);
			holder.post_right_location.setText(post.post_locality);
		}else{
			holder.post_right_location.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills a left voice-message bubble. The button shows play or stop from postIDPlaying, and the
	 * spinner shows while that post's audio is downloading or while the post is still fake.
	 */
	private void createLeftAudioBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		holder.user_name.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image);
		
		if(post.likes == null || post.likes.equals("") || Integer.valueOf(post.likes) <= 0){
			holder.post_likes_left.setText("");
		}
		else{
			holder.post_likes_left.setText(post.likes);
		}
		
		if(post.hasAudio()){
			if(post.fakePost == true){
				holder.post_image.setImageBitmap(null);
				holder.spinner_left.setVisibility(View.VISIBLE);
			}
			else{
				// Stop is shown only for the playing post, and only when that post is not also the
				// one downloading, so a post being fetched keeps the play icon with a spinner.
				if(postIDSoundIsDownloading.equalsIgnoreCase(post.post_id) == false && postIDPlaying != null && postIDPlaying.equalsIgnoreCase(post.post_id)){
					holder.post_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.room_record_stopbutton));
				}
				else{
					holder.post_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.room_record_playbutton));
				}
				if(postIDSoundIsDownloading.equalsIgnoreCase(post.post_id)){
					holder.spinner_left.setVisibility(View.VISIBLE);
				}
				else{
					holder.spinner_left.setVisibility(View.GONE);
				}
			}
		}
		
		holder.post_date.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		if(post.hasLocation()){
			holder.post_left_location.setVisibility(View.VISIBLE);
			holder.post_left_location.setText(post.post_locality);
		}else{
			holder.post_left_location.setVisibility(View.GONE);
		}
	}

	/**
	 * Only stores the id, with no notify. The icon changes when the row is next redrawn.
	 */
	public void setPostIDPlaying(String str){
		postIDPlaying = str;
	}
	
	/**
	 * Mirrors the left audio bubble with the right-hand views. It does not touch the like count.
	 */
	private void createRightAudioBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		holder.user_name_right.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image_right);

		if(post.hasAudio()){
			if(post.fakePost == true){
				holder.post_image_right.setImageBitmap(null);
				holder.spinner_right.setVisibility(View.VISIBLE);
			}
			else{
				if(postIDSoundIsDownloading.equalsIgnoreCase(post.post_id) == false && postIDPlaying != null && postIDPlaying.equalsIgnoreCase(post.post_id)){
					holder.post_image_right.setImageDrawable(mContext.getResources().getDrawable(R.drawable.room_record_stopbutton));
				}
				else{
					holder.post_image_right.setImageDrawable(mContext.getResources().getDrawable(R.drawable.room_record_playbutton));
				}

				if(postIDSoundIsDownloading.equalsIgnoreCase(post.post_id)){
					holder.spinner_right.setVisibility(View.VISIBLE);
				}
				else{
					holder.spinner_right.setVisibility(View.GONE);
				}
			}
		}

		holder.post_date_right.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		if(post.hasLocation()){
			holder.post_right_location.setVisibility(View.VISIBLE);
			holder.post_right_location.setText(post.post_locality);
		}else{
			holder.post_right_location.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills a left bubble for a post that has only coordinates, using a static map image centred
	 * on them. Likes and share are always hidden.
	 */
	private void createLeftImageLocationBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_left.startAnimation(alpha);
		}
		holder.user_name.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image);

		// The border view is optional in the layout, so it is null-checked before being shown.
		if(holder.post_left_image_border != null)
			holder.post_left_image_border.setVisibility(View.VISIBLE);

		holder.post_image.setBackgroundResource(R.color.white);
		if(post.hasCoordenates()){
			
			if(post.fakePost == true){
				holder.post_image.setImageBitmap(null);
				holder.spinner_left.setVisibility(View.VISIBLE);
				holder.post_youtube_left.setVisibility(View.GONE);
				holder.post_youtube_play_left.setVisibility(View.GONE);
			}
			else{
				holder.post_image.setScaleType(ScaleType.CENTER_CROP);
				holder.post_youtube_left.setVisibility(View.GONE);
				holder.post_youtube_play_left.setVisibility(View.GONE);
	
				// For example, latitude 40.5 and longitude -3.25 turn the "@,#" placeholder pair
				// into "40.5,-3.25". String.valueOf of a double gives the digits used.
				String googleUrl = googleURLForMapImage.replace("http://maps.googleapis.com", mContext.getString(R.string.google_maps_host)).replace("@",String.valueOf(post.post_latitude));
				googleUrl = googleUrl.replace("#",String.valueOf(post.post_longitude));
				imageLoader.displayImage(googleUrl, holder.post_image, new ImageLoadingListener(){
	
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.spinner_left.setVisibility(View.VISIBLE);
					}
	
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.spinner_left.setVisibility(View.GONE);
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.spinner_left.setVisibility(View.GONE);
					}
	
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.spinner_left.setVisibility(View.GONE);
					}
					
				});
			}
		}
		
		holder.post_date.setText(Tools.prettyDate(post.post_date, mContext, false));
		
		// Unlike the image bubble, location bubbles hide likes and share for every post, whatever
		// selfUser is.
		if(holder.post_likes_button_left != null && holder.post_likes_button_left != null && holder.post_share_left != null){
			holder.post_likes_left.setVisibility(View.GONE);
			holder.post_likes_button_left.setVisibility(View.GONE);
			holder.post_share_left.setVisibility(View.GONE);
		}
		
		if(post.hasLocation()){
			holder.post_left_location.setVisibility(View.VISIBLE);
			holder.post_left_location.setText(post.post_locality);
		}else{
			holder.post_left_location.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors the left location bubble with the right-hand views.
	 */
	private void createRightImageLocationBubble(int position, View convertView,
			ViewGroup parent, PostHolder holder, Post post, BubbleType type) {
		
		if(post.fakePost == false){
			Animation alpha = new AlphaAnimation(1f, 1f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		else{
			Animation alpha = new AlphaAnimation(0.6f, 0.6f);
			alpha.setDuration(0); 
			alpha.setFillAfter(true); 
			if(alpha != null)
				holder.layout_right.startAnimation(alpha);
		}
		holder.user_name_right.setText(Tools.nameDivider(post.user_name).split(" ")[0].toUpperCase(Locale.getDefault()));
		
		String url = mContext.getString(R.string.server_name) + mContext.getString(R.string.server_get_image) + post.user_image;
		imageLoader.displayImage(url, holder.user_image_right);

		holder.post_image_right.setBackgroundResource(R.color.white);
		if(post.hasCoordenates()){

			if(post.fakePost == true){
				holder.post_image_right.setImageBitmap(null);
				holder.spinner_right.setVisibility(View.VISIBLE);
				holder.post_youtube_right.setVisibility(View.GONE);
				holder.post_youtube_play_right.setVisibility(View.GONE);
			}
			else{
				holder.post_image_right.setScaleType(ScaleType.CENTER_CROP);
				holder.post_youtube_right.setVisibility(View.GONE);
				holder.post_youtube_play_right.setVisibility(View.GONE);
				
				String googleUrl = googleURLForMapImage.replace("http://maps.googleapis.com", mContext.getString(R.string.google_maps_host)).replace("@",String.valueOf(post.post_latitude));
				googleUrl = googleUrl.replace("#",String.valueOf(post.post_longitude));
				imageLoader.displayImage(googleUrl, holder.post_image_right, new ImageLoadingListener(){
	
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.spinner_right.setVisibility(View.VISIBLE);
					}
	
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.spinner_right.setVisibility(View.GONE);
					}
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.spinner_right.setVisibility(View.GONE);
					}
	
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.spinner_right.setVisibility(View.GONE);
					}
					
				});
			}
		}

		holder.post_date_right.setText(Tools.prettyDate(post.post_date, mContext, false));

		if(holder.post_likes_right != null && holder.post_likes_button_right != null && holder.post_share_right != null){
			holder.post_likes_right.setVisibility(View.GONE);
			holder.post_likes_button_right.setVisibility(View.GONE);
			holder.post_share_right.setVisibility(View.GONE);
		}
		
		if(post.hasLocation()){
			holder.post_right_location.setVisibility(View.VISIBLE);
			holder.post_right_location.setText(post.post_locality);
		}else{
			holder.post_right_location.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a smiley code to its drawable, ignoring case, so "XD" also matches "xD". Each entry of
	 * getListOfSmiles has a mapping here; other text returns 0, which the callers skip.
	 */
	private int getSmileResource(String smile){
		if(smile.equalsIgnoreCase(":)") || smile.equalsIgnoreCase(":]") || smile.equalsIgnoreCase(":-)") || smile.equalsIgnoreCase(":-]")){
			return R.drawable.emoticon_happy;
		}
		else if(smile.equalsIgnoreCase(":(") || smile.equalsIgnoreCase(":-(")){
			return R.drawable.emoticon_sad;
		}
		else if(smile.equalsIgnoreCase(":|") || smile.equalsIgnoreCase(":-|") ){
			return R.drawable.emoticon_straightface;
		}
		else if(smile.equalsIgnoreCase("<3")){
			return R.drawable.emoticon_heart;
		}
		else if(smile.equalsIgnoreCase(":P") || smile.equalsIgnoreCase(":-P")){
			return R.drawable.emoticon_tongue;
		}
		else if(smile.equalsIgnoreCase(";)") || smile.equalsIgnoreCase(";-)") ){
			return R.drawable.emoticon_wink;
		}
		else if(smile.equalsIgnoreCase(":*") || smile.equalsIgnoreCase(";*") ){
			return R.drawable.emoticon_love;
		}
		else if(smile.equalsIgnoreCase(":D") || smile.equalsIgnoreCase(":-D") ){
			return R.drawable.emoticon_bigrind;
		}
		else if(smile.equalsIgnoreCase("xD") ){
			return R.drawable.emoticon_xd;
		}
		else if(smile.equalsIgnoreCase(":x") || smile.equalsIgnoreCase(":-X")){
			return R.drawable.emoticon_nottalking;
		}
		else if(smile.equalsIgnoreCase(":'(") ){
			return R.drawable.emoticon_cry;
		}
		else if(smile.equalsIgnoreCase(";-P") || smile.equalsIgnoreCase(";P")){
			return R.drawable.emoticon_silly;
		}
		else{
			return 0;
		}
	}
	
	
	/**
	 * Plain substring test over its own list. This list also holds ":/" and ":-/", which the
	 * position scan does not recognise.
	 */
	private boolean hasSmiles(String message){
		String[] arrayOfSmiles = {":)", ":]", ":-)", ":-]", 
				":D", ":-D", ";)", 
				 ";-)", ":(", ":-(", 
				 "<3",":*",";*",":'(", 
				 ":|", ":|", ":/", ":-/",
				 ":P", ":-P",":x",
				 ":-X",":'(", ";P", ";-P","xD"};
		for(String smileCode : arrayOfSmiles){
			if(message.contains(smileCode)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds each smiley code with its start and end offsets in msg. For example, "hi :) ;)" gives
	 * ":)" at 3 to 5, then ";)" at 6 to 8, and then the loop stops because no search character is
	 * left.
	 */
	private List<Position> getPositionsOfSmiles(String msg){
		List<String> listOfSmiles = getListOfSmiles();
		List<Position> positions = new ArrayList<Position>();
		String sub = msg;
		int index = 0;
		int otherPart = 0;
		while(true){
			// Every ":" is handled before any ";", then any "x", then any "<". Each pass masks the
			// character it looked at, so the loop always ends.
			index = sub.indexOf(":");
			if(index == -1){
				index = sub.indexOf(";");
				if(index == -1){
					index =  sub.indexOf("x");
					if(index == -1){
						index = sub.indexOf("<");
						if(index == -1){
							break;
						}
					}
				}
			}
			
			String twosmile;
			// The substring bounds are checked so that a trigger character near the end of the
			// text gives null rather than an exception.
			if(sub.length() >= index+2){
				twosmile = sub.substring(index, index+2);
			}
			else{
				twosmile = null;
			}
			
			String threesmile;
			if(sub.length() >= index+3){
				threesmile = sub.substring(index, index+3);
			}
			else{
				threesmile = null;
			}
			// found smileys are masked with '#' so the next search moves on
			if(twosmile != null && listOfSmiles.contains(twosmile)){
				Position p = new Position(otherPart+index, otherPart+index+twosmile.length(), twosmile);
				sub = sub.replaceFirst(getRegularExpressionFor(twosmile),"##");
				positions.add(p);
				
			}else if(threesmile != null && listOfSmiles.contains(threesmile)){
				Position p = new Position(otherPart+index, otherPart+index+threesmile.length(), threesmile);
				sub = sub.replaceFirst(getRegularExpressionFor(threesmile),"###");
				positions.add(p);
			}
			else{
				// A trigger character that does not start a code is masked too, so the next pass
				// moves past it.
				sub = sub.replaceFirst(sub.substring(index,index+1), "#");
			}
		}
		
		return positions;
	}
	
	/**
	 * Escapes ')', '(', '*' and '|' so that replaceFirst matches the code literally. For example,
	 * ":-)" becomes the pattern ":-\)".
	 */
	private String getRegularExpressionFor(String smile){
		StringBuilder stb = new StringBuilder();
		for(int i = 0 ; i < smile.length(); i++){
			if(smile.charAt(i) == ')' || smile.charAt(i) == '(' || smile.charAt(i) == '*' || smile.charAt(i) == '|' ){
				stb.append("\\"+smile.charAt(i));
			}else{
				stb.append(smile.charAt(i));
			}
		}
		return stb.toString();
	}
	
	/**
	 * Builds a new list on each call. The repeated ":|" and ":'(" entries do not affect contains
	 * checks.
	 */
	public List<String> getListOfSmiles(){
		String[] arrayOfSmiles = {":)", ":]", ":-)", ":-]", 
				":D", ":-D", ";)", 
				 ";-)", ":(", ":-(", 
				 "<3",":*",";*",":'(", 
				 ":|", ":|", ":P", ":-P",
				 ":x", ":-X",":'(", 
				 ";P", ";-P","xD"};
		List<String> listOfSmiles = new ArrayList<String>();
		for(String smileCode : arrayOfSmiles){
			listOfSmiles.add(smileCode);
		}
		return listOfSmiles;
	}
	
	public List<Position> getListOfSmilesPositions(String msg){
		return getPositionsOfSmiles(msg);
	}
	
	/**
	 * Location of one smiley code: start is the first character and end is one past the last, the
	 * range that setSpan expects.
	 */
	class Position{
		public Position(int start, int end , String smiletype){
			this.start = start;
			this.end = end;
			this.smiletype = smiletype;
		}
		public int start;
		public int end;
		public String smiletype;
		@Override
		public String toString() {
			String s = "Smile: "+ smiletype +"\n";
			String s1 = "Between: "+ start +" and "+ end + "\n";
			return s+s1;
		}
	}
	
	/**
	 * Returns the pixel width of text drawn at dp converted to pixels, using typeface when it is
	 * not null and the default typeface otherwise.
	 */
	public float measureSizeOfString(String text, Typeface typeface, float dp){
		float size = Tools.convertDpToPixel(dp, mContext);
		Paint mPaint = new Paint();
		mPaint.setTextSize(size);
		if(typeface != null){
			mPaint.setTypeface(typeface);
		}
		return mPaint.measureText(text, 0, text.length());
	}

	/**
	 * Holds the view references of one inflated row. Every field is looked up for every layout,
	 * and only the fields whose views exist in that layout are non-null.
	 */
	static class PostHolder {
		RelativeLayout layout_left;
		TextView user_name;
		TextView post_date;
		WrapWidthTextView post_description;
		ImageView user_image;
		ImageView post_image;
		ImageView post_left_image_border;
		ImageView post_left_share_frame;
		RelativeLayout room_post_image_layout_left;
		ProgressBar spinner_left;
		TextView post_likes_left;
		ToggleButton post_likes_button_left;
		ImageView post_share_left;
		RelativeLayout post_left_text_layout;
		RelativeLayout post_left_text_layout_inside;
		ImageView post_youtube_left;
		ImageView post_youtube_play_left;
		TextView post_left_location;
		
		RelativeLayout layout_right;
		TextView user_name_right;
		TextView post_date_right;
		WrapWidthTextView post_description_right;
		ImageView user_image_right;
		ImageView post_image_right;
		ImageView post_right_image_border;
		ImageView post_right_share_frame;
		RelativeLayout room_post_image_layout_right;
		ProgressBar spinner_right;
		TextView post_likes_right;
		ToggleButton post_likes_button_right;
		ImageView post_share_right;
		RelativeLayout post_right_text_layout;
		ImageView post_youtube_right;
		ImageView post_youtube_play_right;
		TextView post_right_location;
		
		/**
		 * The bubble type the row was inflated for. getView compares it with the next post's type
		 * to decide whether the row can be reused.
		 */
		BubbleType type;
	}
}
