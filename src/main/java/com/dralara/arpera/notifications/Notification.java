/*
 * Shows an in-app banner at the bottom of an activity, slides it in and out, and optionally plays
 * the default notification sound and vibrates. registerActivity must run first: it inflates the
 * banner into the activity's parent RelativeLayout, hidden, and prepares the sound and vibrator.
 * showNotification fills the banner and starts a slide-in. When that animation starts, it
 * schedules an automatic hide after five seconds. hideNotification, called by that timer, a tap or
 * a right swipe, slides the banner out and hides it. The isShowing and isHiding flags keep a hide
 * from starting before a show or while another hide is running.
 */
package com.dralara.arpera.notifications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dralara.arpera.R;
import com.dralara.arpera.models.ServerNotification;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Notification {
	
	ImageLoader imageLoader;
	Context mContext;
	public ServerNotification serverNotification;
	public Typeface typeFaceGothamNarrowMedium,typeFaceGothamNarrowBook;
	
	View notificationView;
	boolean isShowing;
	boolean isHiding;
	Uri notificationRing;
	Ringtone ringtone;
	Vibrator vibe ;
	
	/**
	 * One background thread runs the auto-hide timers. Only the most recent task is kept so it can
	 * be cancelled.
	 */
	private final ScheduledExecutorService notificationScheduler =
		       Executors.newSingleThreadScheduledExecutor();

		  private Future<?> notificationTimingTask;

		/**
		 * Vibration length in milliseconds, passed to Vibrator.vibrate.
		 */
		int VIBRATION_TIME=50;
	
	/**
	 * The context must be an Activity, because setUpNotification casts it to inflate the view and
	 * find the parent layout.
	 */
	public void registerActivity(Context context){
		
		mContext=context;

	 
	   imageLoader=ImageLoader.getInstance();
	  
	   setUpNotification();
	   
	   isShowing=false;
	   isHiding=false;
	  
	   //Preparing the vibrator
	    vibe =  (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) ;
	    
	  //Preparing the notification sound
	    notificationRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 
	    ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationRing);
	}
	
	
	/**
	 * Requires the activity's layout to contain a RelativeLayout with id parentlayout. The banner
	 * is added there, aligned to the bottom and GONE until shown.
	 */
	protected void setUpNotification() throws NullPointerException{
		
		
		
		// inflating the layout programmatically
		notificationView = ((Activity) mContext).getLayoutInflater().inflate(
		R.layout.layout_notification, null, false);
		
		 notificationView.setOnTouchListener(new NotificationDragTouchListener());
		 
		
		


		// configuring layout params
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		notificationView.setVisibility(View.GONE);

		RelativeLayout relativeLayout=(RelativeLayout) ((Activity) mContext).findViewById(R.id.parentlayout);
		relativeLayout.addView(notificationView, params);
		
		
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Medium.ttf");
		typeFaceGothamNarrowBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamNarrow-Book.ttf");

	}
	
	/**
	 * Where the current touch gesture began, recorded on ACTION_DOWN and used by later MOVE and UP
	 * events to measure movement.
	 */
	float startX,startY;
	
	 /**
	  * Lets the host activity forward touch events to the banner. It only works after
	  * registerActivity has created notificationView.
	  */
	 public boolean dispatchEventToNotification(MotionEvent ev) {

		  return notificationView.dispatchTouchEvent(ev);

		 }
	 
	 class NotificationDragTouchListener implements View.OnTouchListener {

		 @Override
		 public boolean onTouch(View v, MotionEvent event) {

			// Return true to indicate you want to continue receiving events in this gesture.
			 boolean consumed = true;
			  
			  if (event.getAction() == MotionEvent.ACTION_DOWN) {
			   startX = event.getX();
			   startY = event.getY();
			  } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			   float dx = event.getX() - startX;

			   // Moving more than 100 px right of the start hides the banner. For example, going
			   // from x=20 to x=130 gives dx=110. Later MOVE events call hideNotification again,
			   // but the isHiding guard prevents a second animation.
			   if (dx > 100f ) {
			    // A swipe to the right hides the notification

				   hideNotification();
			    
			   }
			  } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

			   float dx = event.getX() - startX;
			   float dy = event.getY() - startY;

			   // A gesture that ends within 30 px of its start counts as a tap. For example, dx=18
			   // and dy=24 give exactly 30, so the banner hides.
			   if (Math.sqrt(dx*dx + dy*dy) <= 30.0) {
			    // A tap hides the notification
			    hideNotification();
			   }

			  }
			
			  // Only touches in the top 100 px of the view are consumed. A touch at y=150 returns
			  // false, so the views behind still get it.
			  if (!(event.getY() < 100f)) {
				  // Pass the event to whatever is behind for it to scroll
				    consumed = false;
				   }
			  
			  return consumed;
			 }
			}
	 
	 public boolean isNotificationVisible(){
		 if (notificationView==null)
			 return false;
		 else{
			 return (notificationView.getVisibility()==View.VISIBLE);
		 }
			 
	 }
	 
	 /**
	  * Plays the same sound and vibration as a shown banner, without showing anything. Each effect
	  * is skipped when its service could not be obtained.
	  */
	 public void sensorNotification(boolean ring,boolean vibration) {
		if (mContext!=null){
			if (ring)
				if (ringtone!=null)
			    	ringtone.play();
			if (vibration)
				if (vibe!=null)
			    	vibe.vibrate(VIBRATION_TIME);
			
		}
	 }
	 
	
	 
	
	 
	/**
	 * The type must not be null, because it is compared with "i" in every path. The value "i", in
	 * any case, marks an invitation.
	 */
	public void showNotification(String nTitle,String nText,String nRoom,String nImageId,String type,boolean ring,boolean vibration){
		
		
		Animation animSlide = AnimationUtils.loadAnimation(mContext,R.anim.flipin);
		animSlide.setDuration(1000);
		animSlide.setInterpolator(new DecelerateInterpolator());
		
		
		notificationView.setVisibility(View.VISIBLE);
		ImageView icon;
		TextView title;
		TextView text;
		
		icon = (ImageView) notificationView.findViewById(R.id.notification_icon);
		title = (TextView) notificationView.findViewById(R.id.notification_title);
		text = (TextView) notificationView.findViewById(R.id.notification_text);
		
		
		//Requesting the notification icon image
		if (nImageId!=null){
			// The image URL is the two server string resources joined together, followed by the
			// image id. With a null id, the icon keeps whatever image it had before.
			final String notificationIconURL = mContext.getString(R.string.secured_server_name)+mContext.getString(R.string.server_get_image)+nImageId;
			imageLoader.displayImage(notificationIconURL, icon);
		}
		title.setText(constructNotificationTitle(nTitle,nRoom,type));
		title.setTypeface(typeFaceGothamNarrowMedium);
		// An invitation always shows the quoted room name. Other types show the text if it is
		// non-empty, and otherwise the image placeholder string.
		if (nText!=null && !nText.equalsIgnoreCase("") && !type.equalsIgnoreCase("i")){
			text.setText(nText);
		}else if (type.equalsIgnoreCase("i")){
			text.setText("'"+nRoom+"'");
		}else{
			text.setText(mContext.getString(R.string.arpera_notification_image));
		}
		text.setTypeface(typeFaceGothamNarrowBook);

		
		animSlide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@SuppressWarnings("deprecation")
			@Override
			public void onAnimationStart(Animation animation) {
				
				// The five-second timer starts with the one-second slide-in, so the banner stays
				// fully in view for about four seconds. isShowing is set only here, after the
				// timer exists, so any hide that passes the guard finds a task to cancel.
				notificationTicker(5000);
				isShowing=true;
				
					if (mContext!=null){
						if (ring)
							if (ringtone!=null)
						    	ringtone.play();
						if (vibration)
							if (vibe!=null)
						    	vibe.vibrate(VIBRATION_TIME);
						
					}
					
			}
		});
		
		
		notificationView.startAnimation(animSlide);
		notificationView.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Builds the sender name plus a phrase. For example, name "Ana", type "m" and room "Lobby"
	 * give "Ana", the saidin string, then 'Lobby'. A null name is appended as "null".
	 */
	private String constructNotificationTitle(String uName,String nRoom,String type){
		
		StringBuilder stb = new StringBuilder();
		stb.append(uName);
		
		if (type.equalsIgnoreCase("i"))
			stb.append(" "+mContext.getString(R.string.arpera_internal_notifications_invited));
		else 
			if (nRoom!=null)
				stb.append(" "+mContext.getString(R.string.arpera_internal_notification_saidin)+" '"+nRoom+"'");
			else
				stb.append(" "+mContext.getString(R.string.arpera_internal_notification_said));
			
		
		return stb.toString();
	}
	
	
	public void hideNotification(){
		
		
		 Animation animSlide = AnimationUtils.loadAnimation(mContext,R.anim.flipout_reverse);
	
		animSlide.setDuration(1000);
		
		animSlide.setInterpolator(new DecelerateInterpolator());
		
		animSlide.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			notificationView.setVisibility(View.GONE);
		
			isShowing=false;
			isHiding=false;
		}



			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				isHiding=true;
				// Cancels the pending auto-hide without interrupting it if it is already running,
				// so a manual hide is not followed by a second one.
				notificationTimingTask.cancel(false);
			}
		});
		
		// Ignored unless a show animation has started and no hide is in progress. This makes
		// repeated calls from swipes or the timer harmless.
		if (isShowing && !isHiding)
			notificationView.startAnimation(animSlide);
	}
	
	 public void notificationTicker(long milliseconds) {
		    // The timer fires on the scheduler thread, so the hide is posted to the UI thread,
		    // where views may be changed. An earlier banner's timer would hide this one early.
		    if (notificationTimingTask != null) notificationTimingTask.cancel(false);
		    // Each call replaces the stored task. Only the newest timer can be cancelled by
		    // hideNotification.
		    notificationTimingTask = notificationScheduler.schedule(new Runnable() {

		      @Override
		      public void run() {
		    	  
		    	  ((Activity) mContext).runOnUiThread(new Runnable() {
		    		  
	            	 
	 				@Override
	 				public void run() {
	 					hideNotification();
	 				}
	 			});
		    	 

		    
		      }
		    }, milliseconds, TimeUnit.MILLISECONDS);
		  }

}
