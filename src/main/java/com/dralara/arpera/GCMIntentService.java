/*
 * Handles GCM push callbacks. Registration stores the new id on the application object and hands
 * it to its comunicate() helper, while each pushed message goes through handleMessage. That method
 * reads the push's short extra keys (t, u, i, r, d, a, pi, p) and turns them into a text line and
 * an Intent for one activity. It then wakes the screen and either rebroadcasts the push inside the
 * app or posts a system notification. The wl field is overwritten on each push and copied by
 * mainTask, which frees that lock after five seconds.
 */
package com.dralara.arpera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.LoginActivity;
import com.dralara.arpera.activities.RoomActivity;

import java.util.Timer;

public class GCMIntentService extends GCMBaseIntentService {

	private static Timer timer = new Timer();
	PowerManager.WakeLock wl = null;
	/**
	 * These codes serve both as the PendingIntent request code and as the notification id, so
	 * pushes of the same kind share one slot.
	 */
	private final int NEW_POST = 1;
	private final int NEW_MESSAGE = 3;
	private final int NEW_GENERAL = 0;
	private final int DISCARD_NOTIFICATION = -1;
	private final int NEW_QUIZ = 5;
	private final int NEW_INVITE = 6;
	int numbertest=1;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		Tools.logdebug(Log.DEBUG, "Serviço de Notificações Arrancou!"+"at "+System.currentTimeMillis());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Tools.logdebug(Log.DEBUG, "Service created..."+"at "+System.currentTimeMillis());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because timer is static, cancelling it here stops it for every instance of the service,
		// and a cancelled Timer cannot schedule again.
		if(timer != null) {timer.cancel();}
		Tools.logdebug(Log.DEBUG, "Service destroyed..."+"at "+System.currentTimeMillis());
		}
	
	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Tools.logdebug(Log.DEBUG, "Got Message!");
		handleMessage(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Tools.logdebug(Log.DEBUG, "Registered!!"+"at "+System.currentTimeMillis());
		GCMRegistrar.setRegisteredOnServer(this, true);
		
		handleRegistration(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Tools.logdebug(Log.DEBUG, "On unRegistered!!"+"at "+System.currentTimeMillis());
		GCMRegistrar.setRegisteredOnServer(this, false);
	}
	
	public void sendBroadcastMessage(Intent notificationIntent) {
	    // In-app receivers listen on this action and get the short push keys renamed: t to type, u
	    // to user, i to id, d to desc, ui to imageid, r to roomname.
	    // Kept inside this app: the extras carry message text and user and room names.
	    Intent intent = new Intent("ArperaNotificationAlert").setPackage(getPackageName());
	    if(notificationIntent.hasExtra("title")) intent.putExtra("title",notificationIntent.getStringExtra("title"));
	    if(notificationIntent.hasExtra("t")) intent.putExtra("type",notificationIntent.getStringExtra("t"));
	    if(notificationIntent.hasExtra("u")) intent.putExtra("user",notificationIntent.getStringExtra("u"));
	    if(notificationIntent.hasExtra("i")) intent.putExtra("id",notificationIntent.getStringExtra("i"));
	    if(notificationIntent.hasExtra("d")) intent.putExtra("desc",notificationIntent.getStringExtra("d"));
	    if(notificationIntent.hasExtra("ui")) intent.putExtra("imageid",notificationIntent.getStringExtra("ui"));
	    if(notificationIntent.hasExtra("p")) intent.putExtra("password",notificationIntent.getStringExtra("p"));
	    if(notificationIntent.hasExtra("r")) intent.putExtra("roomname",notificationIntent.getStringExtra("r"));
	    
	    // Only the presence of widemessage is checked, so the receiver always gets true.
	    if(notificationIntent.hasExtra("widemessage")) intent.putExtra("widemessage",true);
	    
	    sendBroadcast(intent);
	  }

	/**
	 * True only when all four keys are present in the zappeo preferences; one missing key gives
	 * false.
	 */
	private boolean checkSharedPreferences() {
		SharedPreferences defaultPreferences = getSharedPreferences("zappeo", Context.MODE_PRIVATE);
		if(defaultPreferences.contains("fbID") &&
				defaultPreferences.contains("fbAT") &&
				defaultPreferences.contains("userobject") &&
				defaultPreferences.contains("dID")
				) {
				return true;
		}
		else return false;
	}
	
	private void handleMessage(Context context, Intent intent) {
		
		Tools.logdebug(Log.DEBUG, "Started Handling");
		
		// The push is dropped only when both checks fail: either an application that reports
		// isAuthed or saved preferences holding all four keys is enough to go on.
		if(!((ArperaApplication) getApplicationContext()).isAuthed() && !checkSharedPreferences()) 
		{
			/* trigger das notificacoes off */
			Tools.logdebug(Log.DEBUG, "Not Authed!");
			return;
		}
		
		Tools.logdebug(Log.DEBUG, "Is Authed!");
		
		try
		{			
			String title = null,type = null,user = null,id = null,roomname = null,d = null;
			int password = 0;
			
			if(intent.hasExtra("title")) title = intent.getStringExtra("title");
			if(intent.hasExtra("t")) type = intent.getStringExtra("t");
			if(intent.hasExtra("u")) user = intent.getStringExtra("u");
			if(intent.hasExtra("i")) id = intent.getStringExtra("i");
			
			// The description is chosen in order: an a extra gives (audio) whatever else is
			// present, then pi, then d. Writing it back into the intent lets the in-app broadcast
			// below carry the same text.
			if(intent.hasExtra("a"))
			{
				d = "(audio)";
				intent.putExtra("d",d);
			}
			else 
			if(intent.hasExtra("pi"))
			{
				// A non-numeric pi throws here and the outer catch ends the handling; values other
				// than 1 or 2 leave d null.
				int p = Integer.valueOf(intent.getStringExtra("pi"));
				
				if(p == 1)
				{
					d = getString(R.string.arpera_notification_image);
					intent.putExtra("d",getString(R.string.arpera_notification_image));
				} else {
					if(p==2) 
						{
							d = "(emoji)";
							intent.putExtra("d","(emoji)");
						}
				}
			} else {
				if(intent.hasExtra("d")) {
					d = intent.getStringExtra("d");
					// An empty d is shown as the location text, e.g. d="" becomes
					// arpera_notification_location.
					if(d.equalsIgnoreCase("")) {
						d = getString(R.string.arpera_notification_location);
						intent.putExtra("d",d);
					}
				}
			}
			
			// Has its own try so that a non-numeric p just leaves password at 0 and the push still
			// goes on; only p=1 triggers the password lookup below.
			try {
				if(intent.hasExtra("p")) password = Integer.valueOf(intent.getStringExtra("p"));
			} catch (Exception errr) {
				
			}
			if(intent.hasExtra("r")) roomname = intent.getStringExtra("r");	
			
			// When t is absent, type is null and this line throws, so the catch below logs it and
			// nothing is shown. Unknown letters keep the DISCARD_NOTIFICATION code.
			int ALERTCODE = DISCARD_NOTIFICATION;
			if(type.equalsIgnoreCase("p")) ALERTCODE = NEW_POST;
			else if(type.equalsIgnoreCase("m")) ALERTCODE = NEW_MESSAGE;
			else if(type.equalsIgnoreCase("q")) ALERTCODE = NEW_QUIZ;
			else if(type.equalsIgnoreCase("i")) ALERTCODE = NEW_INVITE;
			else if(type.equalsIgnoreCase("g")) ALERTCODE = NEW_GENERAL;
			
			// Only p, m, q, i and g set text; any other type leaves it empty, which later
			// suppresses both the broadcast and the notification.
			String ContentMsg = "";
			
			// For i the @ in the invite string is replaced by the sender name before the room is
			// appended; g shows d unchanged.
			if(type.equalsIgnoreCase("p")) ContentMsg = getString(R.string.arpera_notification_post)+" "+roomname;
			else if(type.equalsIgnoreCase("m")) ContentMsg = getString(R.string.arpera_notification_message)+" "+user;
			else if(type.equalsIgnoreCase("q")) ContentMsg = getString(R.string.arpera_notification_quiz)+" "+roomname;
			else if(type.equalsIgnoreCase("i")) ContentMsg = getString(R.string.arpera_notification_invite).replace("@", user)+" "+roomname;
			else if(type.equalsIgnoreCase("g")) 
				ContentMsg = d;
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  			Intent notificationIntent;
  			
  			// A q push falls through to LoginActivity here, as do unknown types.
  			if(type.equalsIgnoreCase("p")) notificationIntent = new Intent(context, RoomActivity.class);
  			else if(type.equalsIgnoreCase("m")) notificationIntent = new Intent(context, ChatActivity.class);
  			else if(type.equalsIgnoreCase("i")) notificationIntent = new Intent(context, RoomActivity.class);
  			else if(type.equalsIgnoreCase("g")) notificationIntent = new Intent(context, HomeActivity.class);
   			else
  				notificationIntent = new Intent(context, LoginActivity.class);
  			
  			notificationIntent.putExtra("id", id);
  			notificationIntent.putExtra("iAmNotification", true);
  			
  			// name is the room for p and i, the sender for m, and the literal string "null" for
  			// everything else, q and g included.
  			if(type.equalsIgnoreCase("p"))
  				notificationIntent.putExtra("name", roomname);
  			else
	  			if(type.equalsIgnoreCase("m"))
	  				notificationIntent.putExtra("name", user);
  			else
  	  			if(type.equalsIgnoreCase("i"))
  	  				notificationIntent.putExtra("name", roomname);
		  		else // g here also
	  				notificationIntent.putExtra("name", "null");
  			
  			// The password is looked up under currentID+"pass"+id, e.g. userid 42 and room 7 give
  			// key 42pass7. A stored value is forwarded; with none, only an invite stores and
  			// forwards the default invite password, so a later push for that room finds it.
  			if(password == 1)
  			{
  				SharedPreferences passwordDatabase = getSharedPreferences("passwordDB", Context.MODE_PRIVATE);

  				String currentID = passwordDatabase.getString("userid", null);
  				
  				/* If we have a password stored... */
  				if(currentID!= null &&
  								passwordDatabase.contains(currentID+"pass"+id))
  					notificationIntent.putExtra("password", passwordDatabase.getString(currentID+"pass"+id,null));
  				else
  				{	
  					if(type.equalsIgnoreCase("i"))
  					{
  						/* Add default invite password and notification automatic password */
	  					String invitetoken = getString(R.string.app_invited_default_password);
	  					
	  					/* Edit it */
	  					SharedPreferences.Editor edit = passwordDatabase.edit();
		  				edit.putString(currentID+"pass"+id, invitetoken);
		  				edit.commit();
		  				
		  				notificationIntent.putExtra("password", invitetoken);
  					}
  				}
  			}
  			
  			// General messages carry their raw text along to HomeActivity.
  			if(type.equalsIgnoreCase("g"))
  			{
  				notificationIntent.putExtra("widemessage", true);
  				notificationIntent.putExtra("d", d);
  			}
  			
  			
  			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  			
  			// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and the lock stays
  			// held until mainTask releases it.
  			wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
  			
  			wl.acquire();
  			// Started at once, so the lock is released even when nothing is shown or a step
  			// below throws.
  			new mainTask().start();
  			
  			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this ALERTCODE, so its
  			// extras are the latest push's; e.g. two m pushes leave only the second chat as the
  			// tap target.
  			PendingIntent pendingIntent = PendingIntent.getActivity(context, ALERTCODE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
  			
  			Notification notification = new NotificationCompat.Builder(context)
  			.setContentIntent(pendingIntent)
  			.setContentTitle(getString(R.string.app_name))
  			.setContentText(ContentMsg)
  			.setSmallIcon(R.drawable.ic_launcher)
  			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher))
  			.setDefaults(Notification.DEFAULT_ALL)
  			.getNotification();
  			
   			// Auto-cancel removes the notification once the user taps it.
   			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
  			// Inside the app the raw push is broadcast instead of posting a notification, but only
  			// when there is text to show.
  			if(((ArperaApplication) getApplicationContext()).isInsideApp() && !ContentMsg.equalsIgnoreCase(""))
  			{
  				Tools.logdebug(Log.DEBUG, "Inside app!");
  				/* if inside app */
  				if(type.equalsIgnoreCase("g")) intent.putExtra("widemessage", true);
  				
  				sendBroadcastMessage(intent);
  			}
  			else // show notification outside
  			{
  				if(!ContentMsg.equalsIgnoreCase(""))
  				{
	  				// Reusing the ALERTCODE id replaces an earlier notification of the same kind
	  				// instead of stacking a new one.
	  				notificationManager.notify(ALERTCODE,notification);
	  				Tools.logdebug(Log.DEBUG, "Outside app");
  				}
  			}
		}
		catch(Exception ex)
		{
			
			Tools.logerror(Log.VERBOSE,"Error in: "+ex.getMessage());
			
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the id on the application object first, then passes it to updateDeviceId.
	 */
	private void handleRegistration(final Context context, String registrationId) {
			
		((ArperaApplication) getApplicationContext()).registrationId = registrationId;
		
		((ArperaApplication) getApplicationContext()).comunicate().updateDeviceId(registrationId);
		
		Tools.logdebug(Log.DEBUG, "registration id : "+registrationId);
	}
	
	/* Releases the wake lock a few seconds after a notification was handled */
	private class mainTask extends Thread
	{
		// Each push's own lock: a later push replaces wl before this one wakes.
		private final PowerManager.WakeLock lock = wl;

		@Override
		public void run()
		{
			try {
			// The sleep runs on this thread, so handleMessage returns without waiting; an
			// interrupt skips the release and lands in the catch.
			Thread.sleep(5000);
			
			if(lock!= null) lock.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
