package com.dralara.arpera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.EnvironmentState;
import com.dralara.arpera.ObservingService;
import com.dralara.arpera.R;
import com.dralara.arpera.models.User;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements Observer {

	static ObservingService observingService = ObservingService.getInstance();
	ProgressDialog pd;

	Session mCurrentSession;
	SessionTracker mSessionTracker;
	/**
	 * Set only in onFBAuthComplete and saved to preferences after the server confirms the login.
	 */
	String facebookUserID = null, facebookAccessToken = null;

	private SharedPreferences defaultPreferences;
	/**
	 * True once internet and location checks passed and sign-in was started; it keeps a click from
	 * repeating the onCreate setup.
	 */
	private boolean conditionPassed;
	public Typeface typeFaceGothamNarrowBook, typeFaceGothamNarrowLight, typeFaceGothamNarrowMedium;
	private ImageView facebook_login_button;
	TextView facebook_disclaimer, facebook_label;
	int screenHeight;
	private String requestId = null;

	/**
	 * Main initializer function of Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Apply activity_login layout to Login Activity

		setContentView(R.layout.activity_login);
		// Runs before the login branches below because it sets requestId, which they pass on to
		// HomeActivity.
		Log.d("Arpera", "ArperaFacebook: " + checkForFacebookNotification());
		facebook_login_button = (ImageView) findViewById(R.id.activity_login_facebook_button_login);

		final ImageView splash = (ImageView) findViewById(R.id.activity_login_splashlogo);
		Animation animfade = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.splashfadeout);
		animfade.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				splash.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		splash.startAnimation(animfade);
		
		// First false on condition
		conditionPassed = false;

		// Must be set before defineTypefacesForView, which picks the disclaimer colour from it.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Get Terms Of Use label
		facebook_disclaimer = (TextView) findViewById(R.id.activity_login_facebook_terms);
		facebook_label = (TextView) findViewById(R.id.activity_login_facebook_label);
		// Test on run for services condition to be met
		if (EnvironmentState.hasLocationServices(this)) {
			// It's a pass
			conditionPassed = true;
			((ArperaApplication) getApplicationContext()).registerNotifications();
			// Facebook logic for session 
			activateSession();
			// Goes straight to HomeActivity only if both the Facebook session is open and the
			// application is already marked as authed.
			if (mCurrentSession != null && mCurrentSession.isOpened()
					&& ((ArperaApplication) getApplicationContext()).isAuthed()) {
				Intent startHomeActivity = new Intent(this, HomeActivity.class);
				// requestId is null unless the launch URI carried request_ids.
				startHomeActivity.putExtra("facebook_request_id", requestId);
				startActivity(startHomeActivity);
				finish();
			} else {
				try {
					if (recoverCredentials()) {
						Intent startHomeActivity = new Intent(this,
								HomeActivity.class);
						startHomeActivity.putExtra("facebook_request_id", requestId);
						startActivity(startHomeActivity);
						finish();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					// defaultPreferences is assigned at the top of recoverCredentials, before any
					// parsing, so it is non-null whenever a JSONException reaches here. Clearing
					// it drops the unreadable user object together with the other keys.
					defaultPreferences.edit().clear().commit();
					((ArperaApplication) getApplicationContext()).setAuthed(false);
				}
			}
		} else {
			// If test failed show dialog to enable services
			showDialogNoService();
		}

		// Still runs after finish(), because finish() does not end onCreate. loadTypefaces must
		// come before defineTypefacesForView, which reads the loaded fields.
		loadTypefaces();
		defineTypefacesForView();
	}

	private boolean checkForFacebookNotification() {
		Uri intentData = getIntent().getData();
		if(intentData != null){
			String requestIdParam = intentData.getQueryParameter("request_ids");
			if (requestIdParam != null)
				{
					String array[] = requestIdParam.split(",");
					// Keeps only the last of the comma-separated ids, so "111,222" yields "222";
					// an empty parameter splits to a single empty string.
					requestId = array[array.length-1];
					Log.i("Arpera", "Request id: "+requestId);
				}
			// Returns true whenever the launch intent carries any URI, even one without
			// request_ids; the result is only logged.
			return true;
		}
	return false;
		
	}

	/**
	 * Load on-memory the typefaces used in the app
	 */
	public void loadTypefaces()
	{
		typeFaceGothamNarrowBook = Typeface.createFromAsset(this.getAssets(), "fonts/GothamNarrow-Book.ttf"); 
		typeFaceGothamNarrowLight = Typeface.createFromAsset(this.getAssets(), "fonts/GothamNarrow-Light.ttf"); 
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(this.getAssets(), "fonts/GothamNarrow-Medium.ttf");

	}

	/**
	 * Apply Typefaces on the views declared in activity_login.xml
	 */
	public void defineTypefacesForView()
	{
		// Heights above 480 pixels get login_moto_color; shorter screens get white.
		if(screenHeight > 480){
			facebook_disclaimer.setTextColor(getResources().getColor(R.color.login_moto_color));
		} else {
			facebook_disclaimer.setTextColor(getResources().getColor(R.color.white));
		}
		
		facebook_disclaimer.setTypeface(typeFaceGothamNarrowMedium);
		facebook_label.setTypeface(typeFaceGothamNarrowMedium);
	}

	/**
	 * Notify user about necessary services that need to be enabled so that
	 * the app will work at full capacity
	 */
	public void showDialogNoService()
	{
		// Test on conditions in order: Data/Wi-Fi
		// First Alert Dialog instantiation
		if (!EnvironmentState.hasInternet(this)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.login_nointernet_text));
			dialog.setPositiveButton(getString(R.string.login_notinternet_enable),
					new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Redirect user on Android Wi-Fi Settings to be enabled.
					Intent myIntent = new Intent(
							Settings.ACTION_WIFI_SETTINGS);
					startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(getString(R.string.arpera_dialog_option_cancel), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Cancelling leaves the app, since login cannot go on without the service.
					finish();
				}
			});
			dialog.show();
		} else if(!EnvironmentState.hasLocationServices(this)){
			// Location/GPS
			// Second Alert Dialog instantiation
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.login_nolocation_text));
			dialog.setPositiveButton(getString(R.string.login_nolocation_enable),
					new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Redirect user on GPS Settings to be enabled
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(getString(R.string.arpera_dialog_option_cancel), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Try to restore credentials from SharedPreferences
	 */
	public boolean recoverCredentials() throws JSONException
	{
		// Use SharedPreferences for storing credentials
		defaultPreferences = getSharedPreferences("zappeo", MODE_PRIVATE);

		// All four keys must be present; a partial save counts as not logged in, and the fields
		// are read only after this check.
		if(defaultPreferences.contains("fbID") && defaultPreferences.contains("fbAT") &&
				defaultPreferences.contains("userobject") && defaultPreferences.contains("dID")){
			// Retrieve; the device id first, so defineDetails sends it
			((ArperaApplication) getApplicationContext()).registrationId = defaultPreferences.getString("dID", null);
			((ArperaApplication) getApplicationContext()).defineDetails(defaultPreferences.getString("fbID",
					null), defaultPreferences.getString("fbAT", null));

			((ArperaApplication) getApplicationContext()).setAuthed(true);

			((ArperaApplication) getApplicationContext()).setUser(new User(new JSONObject(defaultPreferences.getString(
					"userobject",
					null))));

			return true;
		}

		return false;
	}

	/**
	 * Override to apply function on activity result and test for Facebook session validity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The SDK must receive the result first so the session can reach the opened state checked
		// next.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		if (mCurrentSession.isOpened()) {
			Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					onFBAuthComplete(user, response);
				}
			});
		}
	}

	/**
	 * Login Button clicked functionality
	 * @param v
	 */
	public void onClickLoginButton(View v)
	{
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 50 ms as click feedback.
		vibrator.vibrate(50); // 50 is time in ms

		// Start same procedure as on create but with different outcome
		if (EnvironmentState.hasInternet(this) && EnvironmentState.hasLocationServices(this) && !conditionPassed) {

			// Disable click on Login Button
			facebook_login_button.setClickable(false);
			facebook_login_button.setEnabled(false);

			// It's a pass
			conditionPassed = true;

			// Register notifications
			((ArperaApplication) getApplicationContext()).registerNotifications();

			// Facebook logic
			activateSession();

			// Test session
			if (mCurrentSession != null && mCurrentSession.isOpened()
					&& ((ArperaApplication) getApplicationContext()).isAuthed()) {
				Intent startHomeActivity = new Intent(this, HomeActivity.class);
				startHomeActivity.putExtra("facebook_request_id", requestId);
				startActivity(startHomeActivity);
				finish();
			} else {
				try {
					if (recoverCredentials()) {
						Intent startHomeActivity = new Intent(this,
								HomeActivity.class);
						startHomeActivity.putExtra("facebook_request_id", requestId);
						startActivity(startHomeActivity);
						finish();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					defaultPreferences.edit().clear().commit();
					((ArperaApplication) getApplicationContext()).setAuthed(false);
				}
			}
		} else {
			// Show notification dialog
			showDialogNoService();
			// Set clickable state on button again
			facebook_login_button.setClickable(true);
			facebook_login_button.setEnabled(true);
		}

		// Disables the button again because the else branch above may have just re-enabled it.
		// While a service is missing, its dialog is all the click does.
		if (conditionPassed && EnvironmentState.hasInternet(this) && EnvironmentState.hasLocationServices(this)) {
			facebook_login_button.setClickable(false);
			facebook_login_button.setEnabled(false);
			// Once the click on registering with Facebook occured,
			// setup LocationServices
			((ArperaApplication) getApplicationContext()).runLocation();

			pd = new ProgressDialog(this);
			// Transparent window background so only the dialog content shows.
			pd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			pd.setMessage(getString(R.string.login_facebook_negotiate));
			pd.show();

			Log.d("Arpera", "Signing In");
			signInWithFacebook();
		}
	}

	/**
	 * Attach a tracker to the current Facebook session
	 */
	private void activateSession() {
		mSessionTracker = new SessionTracker(getBaseContext(), new StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		});
		// The tracker's callback is empty, so session state changes are not acted on here; the
		// state is read only when needed.
		mCurrentSession = mSessionTracker.getSession();
	}

	/**
	 * Sign with facebook method
	 */
	private void signInWithFacebook() {
		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
		// Create a new session if none exists or the current one is closed

		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			// Detaches the tracker from the closed session before a new one replaces it.
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
			// Made the active session so that onActivityResult, which reaches it through
			// Session.getActiveSession(), forwards the login result to this same session.
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		// If no current session opened then
		// we need to retrieve logged information
		if (!mCurrentSession.isOpened()) {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);

			if (openRequest != null) {
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				openRequest.setPermissions(Arrays.asList("user_birthday", "email",
						"user_location", "user_interests"));
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

				mCurrentSession.openForRead(openRequest);
				// Only a kept token opens the session here; after the login screen, onActivityResult asks for /me.
				if (!mCurrentSession.isOpened())
					return;
				Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						onFBAuthComplete(user, response);
					}
				});
			}
		} else {
			// In case facebook session is opened
			Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					onFBAuthComplete(user, response);
				}
			});
		}
	}

	/**
	 * Callback function of method signInWithFacebook
	 * 
	 * @param user
	 * @param response
	 */
	private void onFBAuthComplete(GraphUser user, Response response) {

		try {
		// dismiss() can throw IllegalArgumentException once the dialog's window is detached;
		// catching it lets the callback continue.
		if (pd!=null) pd.dismiss();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		// Both are needed: user supplies the id and response marks a completed Graph request.
		if ((user != null) && (response != null)) {

			// Registered before postLogin is sent so the server reply cannot arrive before anyone
			// is listening.
			observingService.addObserver(getString(R.string.notificate_POST_LOGIN),
					this);

			// The token is read from mCurrentSession, the session the request ran on.
			facebookAccessToken = mCurrentSession.getAccessToken();
			facebookUserID = user.getId();

			Log.w("Zappeo", "User " + facebookUserID + " logged in");

			((ArperaApplication) getApplicationContext()).defineDetails(facebookUserID, facebookAccessToken);
			((ArperaApplication) getApplicationContext()).comunicate().postLogin(
					getString(R.string.secured_server_name) +
					getString(R.string.server_do_login),
					getString(R.string.notificate_POST_LOGIN),
					this);
		} else {
			// Show notification that the fact that Facebook connection
			// could not be established it's not the app's fault
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.login_failednegotiatefacebook_text));
			dialog.setPositiveButton(getString(R.string.arpera_dialog_option_ok),
					new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {					
				}
			});
			dialog.show();

			// set clickable for facebook button again

			facebook_login_button.setClickable(true);
			facebook_login_button.setEnabled(true);
		}
	}

	/**
	 * --------------
	 * Observer Update
	 * --------------
	 */
	@Override
	public void update(Observable observable, Object data) {
		// When something will be notified by the observing service
		// this method will resolve return request
		if (data.getClass().getSimpleName().contains("JSON")) {
			JSONObject obj = (JSONObject) data;
			try {
				String notification = obj.getString("notification");
				if (notification.equalsIgnoreCase(getString(R.string.notificate_POST_LOGIN))) {
					// Removed on the first reply, success or failure, so later POST_LOGIN
					// notifications do not reach this activity; a new attempt re-registers in
					// onFBAuthComplete.
					observingService.removeObserver(getString(R.string.notificate_POST_LOGIN),
							this);

					Intent startHomeActivity = new Intent(this, HomeActivity.class);
					startHomeActivity.putExtra("facebook_request_id", requestId);
					if(obj.has("failure")){
						AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
						dialog.setMessage(getString(R.string.login_failedlogin_text));
						dialog.setPositiveButton(getString(R.string.arpera_dialog_option_ok),
								new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {					
							}
						});
						dialog.show();

						facebook_login_button.setClickable(true);
						facebook_login_button.setEnabled(true);
					}else{
						User user = new User(obj.getJSONObject("response"));

						// Save authentication data to disk
						if(defaultPreferences == null)
							defaultPreferences = getSharedPreferences("zappeo", MODE_PRIVATE);

						// Writes exactly the four keys recoverCredentials requires. A null value
						// for a key removes it, so a missing registrationId stops the next launch
						// from restoring.
						defaultPreferences.edit().putString("userobject",
								obj.getJSONObject("response").toString())
								.putString("fbID", facebookUserID)
								.putString("fbAT", facebookAccessToken)
								.putString("dID", ((ArperaApplication) getApplicationContext()).registrationId)
								.commit();

						((ArperaApplication) getApplicationContext()).setAuthed(true);
						((ArperaApplication) getApplicationContext()).setUser(user);

						startActivity(startHomeActivity);
						finish();
					}
				}
			} catch (JSONException ex) {
				// The observer may already be removed at this point, so a parse error here ends
				// the login attempt without a retry.
				Log.e("ZappeoDebug", "Failure on Update@LoginActivity: " + ex.getMessage());
			}
		}
	}
}
