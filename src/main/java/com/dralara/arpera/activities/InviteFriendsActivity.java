/*
 * Runs the invite-friends screen: it animates four pin images around a logo, pulses three shine
 * images, and offers email, SMS and Facebook sharing and invite actions. The pin fields are looked
 * up by findViewById in the click handlers and in startFlushAnimation, and the other animation
 * methods share them. The booleans rotated and animating record whether the pins are open and
 * whether a toggle is still running. onCreate starts the shine pulses, and onDestroy cancels them.
 * viewDidAppear opens the pins, and each share button first calls fadeIcons to hide them again.
 * Server notifications arrive in handleNotification and go to the inherited arperaNotification.
 */
package com.dralara.arpera.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.tools.FacebookInviteFriendsDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends ArperaActivity, which supplies init, the sidebar setup, the viewDidAppear hook and the
 * arperaNotification helper used below.
 */
public class InviteFriendsActivity extends ArperaActivity {

	
	/**
	 * Not set in onCreate; each animation entry point looks them up again, and fadeIcons and
	 * orbitAnimation use whatever an earlier call stored.
	 */
	ImageView pin1,pin2,pin3,pin4;
	/**
	 * rotate holds the spin set that onClickLogo2 builds and that MyScaleUPAnimation or the close
	 * branch starts later.
	 */
	AnimatorSet rotate, scale;
	// The shines' endless pulses, stopped when the screen is destroyed.
	ValueAnimator[] pulses = new ValueAnimator[3];
	
	/**
	 * Chaining listeners for onClickLogo2; each call makes new instances, so their counters start
	 * fresh.
	 */
	MyScaleUPAnimation scaleUpAnim;
	MyScaleDownAnimation scaleDownAnim;
	
	/**
	 * Dimmed to a fixed 20% opacity in onCreate.
	 */
	ImageView arpera_background_mask;
	
	/**
	 * Copied from the application's device info; onClickLogo3 uses half the height as the pin's
	 * starting drop offset.
	 */
	int screenHeight, screenWidth;
	
	/**
	 * App id for the Facebook object below; postToWall is the only method that uses that object.
	 */
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID"; // Replace by your App ID
	private Facebook facebook = new Facebook(APP_ID);
	String FILENAME = "AndroidSSO_data";
	
	/**
	 * Order matters: requestWindowFeature must run before setContentView, or Android throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires the super call first.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_friends);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		init();
		
		setupSideNavLeft(R.layout.layout_sidebar);
		fillSideBarContent();
		
		// Read after the layout is set, so the half-height drop in onClickLogo3 has a value.
		screenHeight = ((ArperaApplication) getApplication()).device.screenHeight;
		screenWidth = ((ArperaApplication) getApplication()).device.screenWidth;
			
		// resetPulse puts every shine at alpha 0.1 first, which is the start value of the pulses
		// that follow, so they do not jump on the first frame.
		resetPulse();
		pulseShinings();
			
			
		
		arpera_background_mask = (ImageView) findViewById(R.id.arpera_background_mask);
		// A view animation from 0.2 to 0.2 with zero duration and fill-after holds the mask at 20%
		// opacity for good. It leaves the view's own alpha property untouched.
		AlphaAnimation arperaAlpha = new AlphaAnimation(0.2f,0.2f);
		arperaAlpha.setDuration(0);
		arperaAlpha.setFillAfter(true);
		if (arperaAlpha != null)			
			arpera_background_mask.startAnimation(arperaAlpha);
	
	}
	
	/**
	 * Sets each shine to alpha 0.1 with a 1 ms set, so the change is effectively instant but goes
	 * through the same property animator system the pulses use.
	 */
	public void resetPulse(){
		final ImageView shining_1, shining_2, shining_3;
			
		shining_1 = (ImageView)findViewById(R.id.arpera_translate_shine1);
		shining_2 = (ImageView)findViewById(R.id.arpera_translate_shine2);
		shining_3 = (ImageView)findViewById(R.id.arpera_translate_shine3);
			
		AnimatorSet allShines = new AnimatorSet();
		allShines.playTogether(ObjectAnimator.ofFloat(shining_1, "alpha", 0.1f),
								ObjectAnimator.ofFloat(shining_2, "alpha", 0.1f),
								ObjectAnimator.ofFloat(shining_3, "alpha", 0.1f));
		allShines.setDuration(1).start();
		
	}
	
	/**
	 * Each shine fades 0.1 to 0.5 over 1500 ms and then back, because REVERSE mode repeats it
	 * forever. Start delays of 0, 500 and 1000 ms stagger them; for example, shine 2 peaks at 2000
	 * ms and is back at 0.1 at 3500 ms. The animators are kept in pulses so that onDestroy can
	 * cancel them.
	 */
	public void pulseShinings(){
		final ImageView shining_1, shining_2, shining_3;
		
		shining_1 = (ImageView)findViewById(R.id.arpera_translate_shine1);
		shining_2 = (ImageView)findViewById(R.id.arpera_translate_shine2);
		shining_3 = (ImageView)findViewById(R.id.arpera_translate_shine3);
		
		ValueAnimator anim_1 = pulses[0] = ObjectAnimator.ofFloat(shining_1, "alpha",0.1f,0.5f);
		anim_1.setDuration(1500);
		anim_1.setRepeatCount(ValueAnimator.INFINITE);
		anim_1.setRepeatMode(ValueAnimator.REVERSE);
		anim_1.setStartDelay(0);
		anim_1.start();
		
		ValueAnimator anim_2 = pulses[1] = ObjectAnimator.ofFloat(shining_2, "alpha",0.1f,0.5f);
		anim_2.setDuration(1500);
		anim_2.setRepeatCount(ValueAnimator.INFINITE);
		anim_2.setRepeatMode(ValueAnimator.REVERSE);
		anim_2.setStartDelay(500);
		anim_2.start();
		
		ValueAnimator anim_3 = pulses[2] = ObjectAnimator.ofFloat(shining_3, "alpha",0.1f,0.5f);
		anim_3.setDuration(1500);
		anim_3.setRepeatCount(ValueAnimator.INFINITE);
		anim_3.setRepeatMode(ValueAnimator.REVERSE);
		anim_3.setStartDelay(1000);
		anim_3.start();
	}
	
	/**
	 * Gets a pulse from view animations instead: each fade's end listener starts the opposite fade
	 * on the same shine, so the pair ping-pongs forever. The periods are 1400, 2000 and 1000 ms,
	 * and each loop begins with a fade-out.
	 */
	public void pulseShinings1()
	{		
		final ImageView shining_1, shining_2, shining_3;
		
		shining_1 = (ImageView)findViewById(R.id.arpera_translate_shine1);
		shining_2 = (ImageView)findViewById(R.id.arpera_translate_shine2);
		shining_3 = (ImageView)findViewById(R.id.arpera_translate_shine3);
		
		final Animation shinein_1 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_in);
		final Animation shineout_1 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_out);
		shinein_1.setDuration(1400);
		shineout_1.setDuration(1400);
		
		
		shinein_1.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_1.startAnimation(shineout_1);			
			}
		});
		
		shineout_1.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_1.startAnimation(shinein_1);
			}
		});
		shining_1.startAnimation(shineout_1);
		
		final Animation shinein_2 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_in);
		final Animation shineout_2 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_out);
		shinein_2.setDuration(2000);
		shineout_2.setDuration(2000);
		
		shinein_2.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_2.startAnimation(shineout_2);			
			}
		});
		
		shineout_2.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_2.startAnimation(shinein_2);
			}
		});
		shining_2.startAnimation(shineout_2);
		
		final Animation shinein_3 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_in);
		final Animation shineout_3 = AnimationUtils.loadAnimation(this, R.anim.invitefriends_fade_out);
		shinein_3.setDuration(1000);
		shineout_3.setDuration(1000);
		
		shinein_3.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_3.startAnimation(shineout_3);			
			}
		});
		
		shineout_3.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				shining_3.startAnimation(shinein_3);
			}
		});
		shining_3.startAnimation(shineout_3);
				
	}	
	
	/**
	 * Hook required by the base class; this screen sets no custom typefaces.
	 */
	@Override
	public void defineTypefacesForView() {
	}
	
	/**
	 * Opens a mail chooser with a localized subject and an HTML body converted to styled text by
	 * Html.fromHtml.
	 */
	public void onClickEmailButton(View v){
		
		fadeIcons();
		
		Intent email = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type makes Android offer only apps that handle mail.
		email.setType("message/rfc822");

		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitefriends_email_subject));
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.invitefriends_email_body)));

		// createChooser shows the picker every time rather than reusing a default mail app.
		startActivity(Intent.createChooser(email, getString(R.string.invitefriends_email_chooser)));
	}
	
	/**
	 * Hides the pins, then opens the Facebook feed dialog through the session-based WebDialog.
	 */
	public void onClickFacebookButton(View v){

		fadeIcons();
		
		postingToWall();
	}
	
	/**
	 * Follows the same path as the Facebook button, which hides the pins again and opens the feed
	 * dialog.
	 */
	public void onClickShareButton(View v){
		fadeIcons();
		onClickFacebookButton(v);
	}
	
	
	
	/**
	 * Opens the pins with 200 ms of extra delay once the view is visible. In the normal flow this
	 * is the first call that fills the pin fields, which fadeIcons needs.
	 */
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		
		startFlushAnimation(200);
		
	}
	
	/**
	 * Toggles the pins on the rotated flag. Opening grows each pin from scale 0 to 1 while
	 * spinning it 360° over 600 ms, all four starting after 700 ms. Closing shrinks them over 300
	 * ms, one after another.
	 */
	public void onClickLogo1(View v){
		
		pin1 = (ImageView)findViewById(R.id.arpera_translate_pin1);
		pin2  = (ImageView)findViewById(R.id.arpera_translate_pin2);
		pin3  = (ImageView)findViewById(R.id.arpera_translate_pin3);
		pin4  = (ImageView)findViewById(R.id.arpera_translate_pin4);
		
		if(rotated == false)
		{
			rotated = true;

			// Scale is zeroed right away so the pins do not show at full size during the 700 ms
			// start delay.
			ViewHelper.setScaleX(pin1, 0);
			ViewHelper.setScaleX(pin2, 0);
			ViewHelper.setScaleX(pin3, 0);
			ViewHelper.setScaleX(pin4, 0);
			ViewHelper.setScaleY(pin1, 0);
			ViewHelper.setScaleY(pin2, 0);
			ViewHelper.setScaleY(pin3, 0);
			ViewHelper.setScaleY(pin4, 0);
			
			AnimatorSet pinAnim1 = new AnimatorSet();
			AnimatorSet pinAnim2 = new AnimatorSet();
			AnimatorSet pinAnim3 = new AnimatorSet();
			AnimatorSet pinAnim4 = new AnimatorSet();
			
			pinAnim1.setDuration(600);
			pinAnim2.setDuration(600);
			pinAnim3.setDuration(600);
			pinAnim4.setDuration(600);
			
			pinAnim1.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					// Shown only when its animation actually starts, after the delay.
					pin1.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim2.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin2.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim3.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin3.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim4.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin4.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});

			pinAnim1.playTogether(ObjectAnimator.ofFloat(pin1, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin1, "scaleY",0.0f,1.0f),
					ObjectAnimator.ofFloat(pin1, "rotation",0.0f,360.0f));
			pinAnim2.playTogether(ObjectAnimator.ofFloat(pin2, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin2, "scaleY",0.0f,1.0f),
					ObjectAnimator.ofFloat(pin2, "rotation",0.0f,360.0f));
			pinAnim3.playTogether(ObjectAnimator.ofFloat(pin3, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin3, "scaleY",0.0f,1.0f),
					ObjectAnimator.ofFloat(pin3, "rotation",0.0f,360.0f));
			pinAnim4.playTogether(ObjectAnimator.ofFloat(pin4, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin4, "scaleY",0.0f,1.0f),
					ObjectAnimator.ofFloat(pin4, "rotation",0.0f,360.0f));
			
			pinAnim1.setStartDelay(700);
			pinAnim2.setStartDelay(700);
			pinAnim3.setStartDelay(700);
			pinAnim4.setStartDelay(700);
			
			pinAnim1.start();
			pinAnim2.start();
			pinAnim3.start();
			pinAnim4.start();
		}
		else
		{
			rotated = false;
			
			// Starts the close from full size, even if an opening run was cut short.
			ViewHelper.setScaleX(pin1, 1);
			ViewHelper.setScaleX(pin2, 1);
			ViewHelper.setScaleX(pin3, 1);
			ViewHelper.setScaleX(pin4, 1);
			ViewHelper.setScaleY(pin1, 1);
			ViewHelper.setScaleY(pin2, 1);
			ViewHelper.setScaleY(pin3, 1);
			ViewHelper.setScaleY(pin4, 1);
			
			AnimatorSet pinAnim1 = new AnimatorSet();
			AnimatorSet pinAnim2 = new AnimatorSet();
			AnimatorSet pinAnim3 = new AnimatorSet();
			AnimatorSet pinAnim4 = new AnimatorSet();

			pinAnim1.setDuration(300);
			pinAnim2.setDuration(300);
			pinAnim3.setDuration(300);
			pinAnim4.setDuration(300);
			
			pinAnim1.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					// GONE once shrunk, so the hidden pins take no layout space.
					pin1.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim2.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin2.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim3.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin3.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim4.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin4.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});

			pinAnim1.playTogether(ObjectAnimator.ofFloat(pin1, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin1, "scaleY",1.0f,0.0f));
			pinAnim2.playTogether(ObjectAnimator.ofFloat(pin2, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin2, "scaleY",1.0f,0.0f));
			pinAnim3.playTogether(ObjectAnimator.ofFloat(pin3, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin3, "scaleY",1.0f,0.0f));
			pinAnim4.playTogether(ObjectAnimator.ofFloat(pin4, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin4, "scaleY",1.0f,0.0f));
			
			// Reverse order: pin4 goes first at 0 ms and pin1 last at 150 ms, so the last pin
			// finishes at 450 ms.
			pinAnim4.setStartDelay(0);
			pinAnim3.setStartDelay(50);
			pinAnim2.setStartDelay(100);
			pinAnim1.setStartDelay(150);
			
			pinAnim4.start();
			pinAnim3.start();
			pinAnim2.start();
			pinAnim1.start();
		}
		
	}
	
	/**
	 * Drops pin1 from half the screen height to its place over 1000 ms, then turns it 90° and
	 * grows it to 1.5× over a further 1000 ms. For example, a 1920 px height starts it 960 px low;
	 * the integer division truncates odd heights, so 1281 gives 640.
	 */
	public void onClickLogo3(View v){
		
		pin1  = (ImageView)findViewById(R.id.arpera_translate_pin1);
		pin2  = (ImageView)findViewById(R.id.arpera_translate_pin2);
		pin3  = (ImageView)findViewById(R.id.arpera_translate_pin3);
		pin4  = (ImageView)findViewById(R.id.arpera_translate_pin4);
			
		AnimatorSet pinFall = new AnimatorSet();
		pinFall.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				pin1.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
				// Chained from the end of the drop so the two stages never overlap.
				AnimatorSet pinScaleRotate = new AnimatorSet();
				pinScaleRotate.playTogether(ObjectAnimator.ofFloat(pin1, "rotation",0,90),
						ObjectAnimator.ofFloat(pin1, "scaleX",1,1.5f),
						ObjectAnimator.ofFloat(pin1, "scaleY",1,1.5f));
				
				pinScaleRotate.setDuration(1000).start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		pinFall.playTogether(ObjectAnimator.ofFloat(pin1, "translationY", screenHeight/2,0));
		pinFall.setDuration(1000).start();
		
	}
	
	// Logo Animation

	boolean rotated = false;
	
	/**
	 * Taps are ignored while a toggle is running; startFlushAnimation clears animating only when
	 * its last stage ends.
	 */
	public void onClickLogo(View v){
		if (!animating)
			startFlushAnimation(0);
	}
	
	/**
	 * Hides the pins before a share action. The fade takes alpha from 1 to 0 over 300 ms. A
	 * zero-length set then resets rotation and scale to 0, and its end forces scale 0 and alpha 1
	 * again. The pins end up hidden by zero scale rather than by alpha, which is the state
	 * startFlushAnimation's opening branch starts from.
	 */
	public void fadeIcons(){

		// Cleared so that the next startFlushAnimation takes the opening branch.
		rotated = false;
		AnimatorSet setFade = new AnimatorSet();
		setFade.playTogether(ObjectAnimator.ofFloat(pin1, "alpha", 1, 0),
				ObjectAnimator.ofFloat(pin2, "alpha", 1, 0),
				ObjectAnimator.ofFloat(pin3, "alpha", 1, 0),
				ObjectAnimator.ofFloat(pin4, "alpha", 1, 0));
		
		setFade.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// A new set is built inside the end callback, so the reset runs only after the
				// fade has finished.
				AnimatorSet setFade = new AnimatorSet();
				setFade.playTogether(ObjectAnimator.ofFloat(pin1, "rotation", 0),
						ObjectAnimator.ofFloat(pin2, "rotation", 0),
						ObjectAnimator.ofFloat(pin3, "rotation", 0),
						ObjectAnimator.ofFloat(pin4, "rotation", 0),
						
						ObjectAnimator.ofFloat(pin1, "scaleX", 0),
						ObjectAnimator.ofFloat(pin1, "scaleY", 0),
						ObjectAnimator.ofFloat(pin2, "scaleX", 0),
						ObjectAnimator.ofFloat(pin2, "scaleY", 0),
						ObjectAnimator.ofFloat(pin3, "scaleX", 0),
						ObjectAnimator.ofFloat(pin3, "scaleY", 0),
						ObjectAnimator.ofFloat(pin4, "scaleX", 0),
						ObjectAnimator.ofFloat(pin4, "scaleY", 0));
				setFade.addListener(new AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						ViewHelper.setScaleX(pin1, 0);
						ViewHelper.setScaleX(pin2, 0);
						ViewHelper.setScaleX(pin3, 0);
						ViewHelper.setScaleX(pin4, 0);
						
						ViewHelper.setScaleY(pin1, 0);
						ViewHelper.setScaleY(pin2, 0);
						ViewHelper.setScaleY(pin3, 0);
						ViewHelper.setScaleY(pin4, 0);
						
						// Alpha goes back to 1 here; otherwise a later opening would grow pins
						// that stay invisible.
						ViewHelper.setAlpha(pin1, 1);
						ViewHelper.setAlpha(pin2, 1);
						ViewHelper.setAlpha(pin3, 1);
						ViewHelper.setAlpha(pin4, 1);
						
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				setFade.setDuration(0).start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		setFade.setDuration(300).start();
	}
	
	/**
	 * Spins each pin linearly for 40 s from its current rotation to 720, 450, 540 or 630 degrees,
	 * repeating forever. After startFlushAnimation leaves the pins at 360, 90, 180 and 270
	 * degrees, each target is one full turn beyond its start. For example, pin2 goes from 90 to
	 * 450, so each restart lands on the same visual angle.
	 */
	public void orbitAnimation(){
		int milisec = 0;
		
		// With a single value, ObjectAnimator reads the start rotation from the view when the
		// animation starts.
		ValueAnimator anim_1 = ObjectAnimator.ofFloat(pin1, "rotation",720);
		anim_1.setInterpolator(new LinearInterpolator());
		anim_1.setDuration(40000);
		anim_1.setRepeatCount(ValueAnimator.INFINITE);
		anim_1.setStartDelay(milisec);
		
		ValueAnimator anim_2 = ObjectAnimator.ofFloat(pin2, "rotation",450);
		anim_2.setDuration(40000);
		anim_2.setRepeatCount(ValueAnimator.INFINITE);
		anim_2.setStartDelay(milisec);
		anim_2.setInterpolator(new LinearInterpolator());
		
		ValueAnimator anim_3 = ObjectAnimator.ofFloat(pin3, "rotation",540);
		anim_3.setDuration(40000);
		anim_3.setRepeatCount(ValueAnimator.INFINITE);
		anim_3.setStartDelay(milisec);
		anim_3.setInterpolator(new LinearInterpolator());
		
		ValueAnimator anim_4 = ObjectAnimator.ofFloat(pin4, "rotation",630);
		anim_4.setDuration(40000);
		anim_4.setRepeatCount(ValueAnimator.INFINITE);
		anim_4.setStartDelay(milisec);
		anim_4.setInterpolator(new LinearInterpolator());
		
		anim_1.start();
		anim_2.start();
		anim_3.start();
		anim_4.start();
	}
	
	/**
	 * Set by startFlushAnimation and cleared when its final stage ends; onClickLogo reads it to
	 * block overlapping toggles.
	 */
	boolean animating = false;
	
	/**
	 * Toggles the pins on the rotated flag; milisec is extra delay added before every stage.
	 * Opening grows each pin from 0 to 1 over 200 ms, staggered 100 ms apart, then fans them out
	 * by rotation. Closing first turns them back to 0 over 1000 ms, then shrinks them in reverse
	 * order. For example, with milisec 200, pin1 starts growing at 300 ms and pin4 at 600 ms; pin4
	 * ends at 800 ms, and the fan-out ends at 1200 ms.
	 */
	public void startFlushAnimation(final int milisec){
		
		pin1 = (ImageView)findViewById(R.id.arpera_translate_pin1);
		pin2  = (ImageView)findViewById(R.id.arpera_translate_pin2);
		pin3  = (ImageView)findViewById(R.id.arpera_translate_pin3);
		pin4  = (ImageView)findViewById(R.id.arpera_translate_pin4);
		
		
		// Set before either branch so that onClickLogo rejects taps for the whole run.
		animating = true;
		
		if(rotated == false)
		{
			rotated = true;

			// Pins must start at scale 0, because they become VISIBLE before their delayed grow
			// begins.
			ViewHelper.setScaleX(pin1, 0);
			ViewHelper.setScaleX(pin2, 0);
			ViewHelper.setScaleX(pin3, 0);
			ViewHelper.setScaleX(pin4, 0);
			ViewHelper.setScaleY(pin1, 0);
			ViewHelper.setScaleY(pin2, 0);
			ViewHelper.setScaleY(pin3, 0);
			ViewHelper.setScaleY(pin4, 0);
			
			AnimatorSet pinAnim1 = new AnimatorSet();
			AnimatorSet pinAnim2 = new AnimatorSet();
			AnimatorSet pinAnim3 = new AnimatorSet();
			AnimatorSet pinAnim4 = new AnimatorSet();
			
			pinAnim1.setDuration(200);
			pinAnim2.setDuration(200);
			pinAnim3.setDuration(200);
			pinAnim4.setDuration(200);
			
			pinAnim1.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin1.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim2.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin2.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim3.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin3.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim4.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
					pin4.setVisibility(View.VISIBLE);
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				// pin4 starts last, so its end is the cue that all four have grown and the fan-out
				// can begin.
				@Override
				public void onAnimationEnd(Animator animation) {
					
					
					AnimatorSet pinRotate = new AnimatorSet();
					
					// Single-value targets rotate from the current angle to 360, 90, 180 and 270
					// degrees, spreading the pins a quarter turn apart.
					pinRotate.playTogether(ObjectAnimator.ofFloat(pin1, "rotation", 360),
							ObjectAnimator.ofFloat(pin2, "rotation", 90),
							ObjectAnimator.ofFloat(pin3, "rotation",180),
							ObjectAnimator.ofFloat(pin4, "rotation",270));
					
					
					pinRotate.addListener(new AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// The end of the fan-out marks the end of the whole opening run.
							animating = false;
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					pinRotate.setDuration(400).start();
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});

			pinAnim1.playTogether(ObjectAnimator.ofFloat(pin1, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin1, "scaleY",0.0f,1.0f));
			pinAnim1.setInterpolator(new DecelerateInterpolator());
			
			pinAnim2.playTogether(ObjectAnimator.ofFloat(pin2, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin2, "scaleY",0.0f,1.0f));
			pinAnim2.setInterpolator(new DecelerateInterpolator());
			
			pinAnim3.playTogether(ObjectAnimator.ofFloat(pin3, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin3, "scaleY",0.0f,1.0f));
			pinAnim3.setInterpolator(new DecelerateInterpolator());
			
			pinAnim4.playTogether(ObjectAnimator.ofFloat(pin4, "scaleX", 0.0f,1.0f),
					ObjectAnimator.ofFloat(pin4, "scaleY",0.0f,1.0f));
			pinAnim4.setInterpolator(new DecelerateInterpolator());
			
			pinAnim1.setStartDelay(milisec+100);
			pinAnim2.setStartDelay(milisec+200);
			pinAnim3.setStartDelay(milisec+300);
			pinAnim4.setStartDelay(milisec+400);
			
			pinAnim1.start();
			pinAnim2.start();
			pinAnim3.start();
			pinAnim4.start();
		}
		else
		{
			rotated = false;
			
			// Declared final because the backRotate listener below refers to them from an
			// anonymous class.
			final AnimatorSet pinAnim1 = new AnimatorSet();
			final AnimatorSet pinAnim2 = new AnimatorSet();
			final AnimatorSet pinAnim3 = new AnimatorSet();
			final AnimatorSet pinAnim4 = new AnimatorSet();

			pinAnim1.setDuration(200);
			pinAnim2.setDuration(200);
			pinAnim3.setDuration(200);
			pinAnim4.setDuration(200);
			
			pinAnim1.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin1.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim2.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin2.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim3.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin3.setVisibility(View.GONE);
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});
			
			pinAnim4.addListener(new AnimatorListener() {			
				@Override
				public void onAnimationStart(Animator animation) {
				}			
				@Override
				public void onAnimationRepeat(Animator animation) {				
				}			
				@Override
				public void onAnimationEnd(Animator animation) {
					pin4.setVisibility(View.GONE);
					// pin4 starts first in this branch, so this runs about 300 ms before pin1
					// finishes shrinking.
					animating = false;
				}			
				@Override
				public void onAnimationCancel(Animator animation) {				
				}
			});

			pinAnim1.playTogether(ObjectAnimator.ofFloat(pin1, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin1, "scaleY",1.0f,0.0f));
			pinAnim1.setInterpolator(new DecelerateInterpolator());
			
			pinAnim2.playTogether(ObjectAnimator.ofFloat(pin2, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin2, "scaleY",1.0f,0.0f));
			pinAnim2.setInterpolator(new DecelerateInterpolator());
			
			pinAnim3.playTogether(ObjectAnimator.ofFloat(pin3, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin3, "scaleY",1.0f,0.0f));
			pinAnim3.setInterpolator(new DecelerateInterpolator());
			
			pinAnim4.playTogether(ObjectAnimator.ofFloat(pin4, "scaleX", 1.0f,0.0f),
					ObjectAnimator.ofFloat(pin4, "scaleY",1.0f,0.0f));
			pinAnim4.setInterpolator(new DecelerateInterpolator());
			
			// Rotation is undone before any shrinking begins; the shrink sets are started only
			// from this set's end callback.
			AnimatorSet backRotate = new AnimatorSet();
			backRotate.setInterpolator(new DecelerateInterpolator());
			backRotate.playTogether(ObjectAnimator.ofFloat(pin1, "rotation", 0),
					ObjectAnimator.ofFloat(pin2, "rotation", 0),
					ObjectAnimator.ofFloat(pin3, "rotation",0),
					ObjectAnimator.ofFloat(pin4, "rotation",0));
			
			backRotate.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Delays of milisec, +100, +200 and +300 ms shrink the pins in the order pin4,
					// pin3, pin2, pin1.
					pinAnim4.setStartDelay(milisec);
					pinAnim3.setStartDelay(milisec+100);
					pinAnim2.setStartDelay(milisec+200);
					pinAnim1.setStartDelay(milisec+300);
					
					pinAnim1.start();
					pinAnim2.start();
					pinAnim3.start();
					pinAnim4.start();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			
			backRotate.setDuration(1000).start();
		}
	}
	
	/**
	 * Another toggle variant. Opening grows pin1 over 500 ms, and scaleUpAnim chains pin2, pin3
	 * and pin4, then starts rotate, which turns the pins 90, 180, 270 and 360 degrees. Closing
	 * turns them back to 0 over 200 ms, then shrinks pin4 over 100 ms, and scaleDownAnim chains
	 * the rest down to pin1.
	 */
	public void onClickLogo2(View v){

		pin1 = (ImageView)findViewById(R.id.arpera_translate_pin1);
		pin2  = (ImageView)findViewById(R.id.arpera_translate_pin2);
		pin3  = (ImageView)findViewById(R.id.arpera_translate_pin3);
		pin4  = (ImageView)findViewById(R.id.arpera_translate_pin4);
		
		
		scaleUpAnim = new MyScaleUPAnimation();
		scaleDownAnim = new MyScaleDownAnimation();

		if (rotated == false) {
			
			ViewHelper.setScaleX(pin1, 0);
			ViewHelper.setScaleX(pin2, 0);
			ViewHelper.setScaleX(pin3, 0);
			ViewHelper.setScaleX(pin4, 0);
			
			ViewHelper.setScaleY(pin1, 0);
			ViewHelper.setScaleY(pin2, 0);
			ViewHelper.setScaleY(pin3, 0);
			ViewHelper.setScaleY(pin4, 0);
			
			rotated = true;
	
			rotate = new AnimatorSet();
	
			// rotate is assigned just after this start call and before any end callback can
			// arrive, so it is ready when scaleUpAnim reaches its final case.
			ViewPropertyAnimator.animate(pin1).setDuration(500).scaleX((float) 1)
			.scaleY((float) 1).setListener(scaleUpAnim).setInterpolator(new DecelerateInterpolator(1)).start();
	
			rotate.playTogether(ObjectAnimator.ofFloat(pin1, "rotation", 0, 90),
					ObjectAnimator.ofFloat(pin2, "rotation", 0, 180),
					ObjectAnimator.ofFloat(pin3, "rotation", 0, 270),
					ObjectAnimator.ofFloat(pin4, "rotation", 0, 360));
		} else {
			rotated = false;
	
			rotate = new AnimatorSet();
	
			rotate.playTogether(ObjectAnimator.ofFloat(pin1, "rotation", 0),
					ObjectAnimator.ofFloat(pin2, "rotation", 0),
					ObjectAnimator.ofFloat(pin3, "rotation", 0),
					ObjectAnimator.ofFloat(pin4, "rotation", 0));
			
			AnimatorSet scale = new AnimatorSet();
			scale.playTogether(ObjectAnimator.ofFloat(pin1, "scaleX", 1,0),ObjectAnimator.ofFloat(pin1, "scaleY", 1,0),
					ObjectAnimator.ofFloat(pin2, "scaleX", 1,0),ObjectAnimator.ofFloat(pin2, "scaleY", 1,0),
					ObjectAnimator.ofFloat(pin3, "scaleX", 1,0),ObjectAnimator.ofFloat(pin3, "scaleY", 1,0),
					ObjectAnimator.ofFloat(pin4, "scaleX", 1,0),ObjectAnimator.ofFloat(pin4, "scaleY", 1,0));
			
			scale.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					pin1.setVisibility(View.GONE);
					pin2.setVisibility(View.GONE);
					pin3.setVisibility(View.GONE);
					pin4.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			
			rotate.addListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					 
					// Starts the shrink chain at pin4, which matches scaleDownAnim's counter value
					// of 4.
					ViewPropertyAnimator.animate(pin4).setDuration(100).scaleX((float) 0)
					.scaleY((float) 0).setListener(scaleDownAnim).start();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
	
			rotate.setDuration(200).start();
		}
	}
	
	/**
	 * One listener reused across pins through a counter. The start callback resets the pin the
	 * counter names to scale 0, shows it and increments the counter. The end callback then grows
	 * the pin the counter now names. Trace: pin1 starts (counter becomes 2), ends, and pin2 grows;
	 * pin4 starts (counter becomes 5), ends, and case 5 starts rotate and resets the counter to 1.
	 */
	class MyScaleUPAnimation implements AnimatorListener {
		
		int pin = 1;

		@Override
		public void onAnimationStart(Animator animation) {
			// Zeroing scale at start keeps the pin from flashing at full size when it becomes
			// VISIBLE.
			switch (pin) {
			case 1:								
				ViewHelper.setScaleY(pin1, 0);
				ViewHelper.setScaleX(pin1, 0);
				pin1.setVisibility(View.VISIBLE);
				break;
			case 2:
				ViewHelper.setScaleY(pin2, 0);
				ViewHelper.setScaleX(pin2, 0);
				pin2.setVisibility(View.VISIBLE);
				break;
			case 3:
				ViewHelper.setScaleY(pin3, 0);
				ViewHelper.setScaleX(pin3, 0);
				pin3.setVisibility(View.VISIBLE);
				break;
			case 4:
				ViewHelper.setScaleY(pin4, 0);
				ViewHelper.setScaleX(pin4, 0);
				pin4.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			pin++;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			switch (pin) {
			case 2:
				ViewPropertyAnimator.animate(pin2).setDuration(500).scaleX((float) 1)
				.scaleY((float) 1).setInterpolator(new DecelerateInterpolator(1)).setListener(scaleUpAnim).start();
				break;
			case 3:
				ViewPropertyAnimator.animate(pin3).setDuration(500).scaleX((float) 1)
				.scaleY((float) 1).setInterpolator(new DecelerateInterpolator(1)).setListener(scaleUpAnim).start();
				break;
			case 4:
				ViewPropertyAnimator.animate(pin4).setDuration(500).scaleX((float) 1)
				.scaleY((float) 1).setInterpolator(new DecelerateInterpolator(1)).setListener(scaleUpAnim).start();			
				break;
			case 5:
				// Uses the rotate set that onClickLogo2 built before the chain began.
				rotate.setDuration(600).start();
				
				// Reset so the same instance could run the chain again.
				pin = 1;
				break;
			default:
				break;
			}

		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	};

	/**
	 * Mirror of the grow chain, counting down from 4. The start callback restores full scale,
	 * shows the pin and decrements the counter, and the end callback shrinks the pin the counter
	 * now names, giving pin4, pin3, pin2, pin1. Case 1 shrinks pin1 and puts the counter back to
	 * 4.
	 */
	class MyScaleDownAnimation implements AnimatorListener {
		int pin = 4;

		@Override
		public void onAnimationStart(Animator animation) {
			switch (pin) {
			case 1:
				ViewHelper.setScaleY(pin1, 1);
				ViewHelper.setScaleX(pin1, 1);
				
				pin1.setVisibility(View.VISIBLE);
				break;
			case 2:
				ViewHelper.setScaleY(pin2, 1);
				ViewHelper.setScaleX(pin2, 1);
			
				pin2.setVisibility(View.VISIBLE);
				break;
			case 3:
				ViewHelper.setScaleY(pin3, 1);
				ViewHelper.setScaleX(pin3, 1);
				pin3.setVisibility(View.VISIBLE);
				break;
			case 4:
				ViewHelper.setScaleY(pin4, 1);
				ViewHelper.setScaleX(pin4, 1);
				pin4.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			pin--;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			switch (pin) {
			case 1:
				ViewPropertyAnimator.animate(pin1).setDuration(100).scaleX((float) 0)
				.scaleY((float) 0).setListener(scaleDownAnim).start();
				pin = 4;
				break;
			case 2:
				ViewPropertyAnimator.animate(pin2).setDuration(100).scaleX((float) 0)
				.scaleY((float) 0).setListener(scaleDownAnim).start();
				break;
			case 3:
				ViewPropertyAnimator.animate(pin3).setDuration(100).scaleX((float) 0)
				.scaleY((float) 0).setListener(scaleDownAnim).start();
				break;
			default:
				break;
			}

		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	};
		
	/**
	 * Hides the pins, then opens a messaging app with a pre-filled localized body. The sms_body
	 * extra carries the text, and the type selects the SMS/MMS handler.
	 */
	public void onClickMessageButton(View v){
		
		fadeIcons();
		Uri smsUri = Uri.parse("tel:100861");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsUri);
		sendIntent.putExtra("sms_body", getString(R.string.invitefriends_sms_body));
		sendIntent.setType("vnd.android-dir/mms-sms");
		
		startActivity(sendIntent);
		
	}


	
	/**
	 * Posts through the older Facebook dialog API with caption, description, picture and name;
	 * every listener callback is empty, so no outcome is acted on.
	 */
	@Deprecated
	public void postToWall(){
		
		Bundle params = new Bundle();
		params.putString("caption", getResources().getString(R.string.FBcaption));
		params.putString("description", getResources().getString(R.string.FBdescription));
		params.putString("picture", getResources().getString(R.string.FBimageURL));
		params.putString("name", getResources().getString(R.string.FBname));
		
		facebook.dialog(this, "feed", params, new DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError e) {
				
			}
			
			@Override
			public void onError(DialogError e) {
				
			}
			
			@Override
			public void onComplete(Bundle values) {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
	}
	
	public void postingToWall2(){
	}
	
	/**
	 * Request code 901 ties the picker's result to the 901 check in onActivityResult.
	 */
	private void startPickerActivity() 
	{
		Intent intent = new Intent();
		intent.setData(PickerActivity.FRIEND_PICKER);
		intent.setClass(this, PickerActivity.class);
		startActivityForResult(intent, 901);
	}
	
	/**
	 * After a successful friend pick, it parses the JSON array in selectedFriends, whose objects
	 * each carry id and name. It builds a comma-separated name list and an id-to-name map, then
	 * shows the invite-all dialog with the application's stored friend ids. Any non-OK result, for
	 * any request code, also shows that dialog. A JSONException from a bad string or a missing key
	 * is only printed, and no dialog appears.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) 
		{
			if (requestCode == 901)
			{
				if (data != null)
				{
					if (data.hasExtra("selectedFriends"))
					{
						try {
							JSONArray array_selected_friends = new JSONArray(data.getStringExtra("selectedFriends"));
							StringBuilder stb_selected_friend_names = new StringBuilder();
							Map<String, String> inviteUsers = new HashMap<String, String>();
							for (int i=0;i<array_selected_friends.length();i++)
							{
								stb_selected_friend_names.append(array_selected_friends.getJSONObject(i).getString("name"));
								// The separator goes only between entries, so names A and B give
								// "A, B"; a single name gets no comma.
								if(i+1 < array_selected_friends.length()) stb_selected_friend_names.append(", ");
								// A repeated id overwrites the earlier entry, so the last name
								// given for it wins.
								inviteUsers.put(array_selected_friends.getJSONObject(i).getString("id"), array_selected_friends.getJSONObject(i).getString("name"));
							}
							FacebookInviteFriendsDialog.showDialogToInviteAllFriends(this, ((ArperaApplication)this.getApplicationContext()).facebookFriendsIDs);
						} catch (JSONException e) {
							e.printStackTrace();
						};
					}
				}
			}
		}
		else
		{
			// If the user closes the request friend dialog
			FacebookInviteFriendsDialog.showDialogToInviteAllFriends(this, ((ArperaApplication)this.getApplicationContext()).facebookFriendsIDs);
		}
	  }
	
	/**
	 * Opens the Facebook feed dialog for the active session, which is first restored from the
	 * cache, with caption, description, picture, link and name. The completion listener separates
	 * a post, a cancel, a close and an error, but takes no action in any case.
	 */
	public void postingToWall(){
		Bundle params = new Bundle();
	    params.putString("caption", getResources().getString(R.string.FBcaption));
	    params.putString("description", getResources().getString(R.string.FBdescription));
	    params.putString("picture", getResources().getString(R.string.FBimageURL));
	    params.putString("link", "http://www.sample-app.example");
	    params.putString("name", getResources().getString(R.string.FBname));
		
	    Session.openActiveSessionFromCache(this);
	    
		WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	                Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values, FacebookException error) {
	                if (error == null) {
	                    // A null post_id with no error means the dialog closed without posting.
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                        // Story posted
	                    } else {
	                        // User clicked the Cancel button
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                } else {
	                    // Generic, ex: network error
	                }
	            }
	        })
	        .build();
	    feedDialog.show();
	    
	    
	}	
	
	/**
	 * Always closes this screen instead of using the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Stops the three endless pulses so they do not keep animating after the screen is gone.
	 * onCreate fills every slot of pulses, so each entry is set here.
	 */
	@Override
	public void onDestroy() {
		for (ValueAnimator pulse : pulses)
			pulse.cancel();
		super.onDestroy();
	}
	
	/**
	 * Hides the pins, restores the Facebook session from the cache if none is open, then shows the
	 * invite dialog with an empty string and an empty map.
	 */
	public void onClickInviteFriendsFacebook(View view)
	{
		this.fadeIcons();
		Session session = Session.getActiveSession();
        if (session == null || !session.isOpened())
        {
            Session.openActiveSessionFromCache(this);
		}
		
        FacebookInviteFriendsDialog.showDialogToInviteFriends(this, "", new HashMap<String,String>());
	}
	
	/**
	 * Sends a Facebook app request with the localized invite text, logging the outcome at level 3.
	 * A null request id without an error is treated as a cancel.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", getResources().getString(R.string.FBdescriptionInvite));

	    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    if (error != null) {
	                        if (error instanceof FacebookOperationCanceledException) {
	                            Tools.logdebug(3, "(FBEx) Request Cancelled");
	                        } else {
	                            Tools.logdebug(3, "(FBEx) Network Error");
	                        }
	                    } else {
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                        	Tools.logdebug(3, "(FBEx) Request sent");
	                        } else {
	                        	Tools.logdebug(3, "(FBEx) Request Cancelled");
	                        }              
	                    }   
	                }

	            })
	            .build();
	    requestsDialog.show();
	}
		
	/**
	 * Routes a server notification to the shared banner. Quiz types get the room name as title and
	 * a localized template with every '@' replaced by the room name; for example, "Quiz in @" and
	 * "Lobby" give "Quiz in Lobby". Other types show the user name and description. The image id
	 * is passed only when hasImage() is true, otherwise null.
	 */
	@Override
	public void handleNotification(ServerNotification serverNotification) {
		// Stored first so the banner can refer back to the full notification.
		arperaNotification.serverNotification = serverNotification;
		
		// The type check ignores case, so "Q" counts as a quiz too. The room name is copied as it
		// is, '$' and '\' included.
		if (serverNotification.nType.equalsIgnoreCase("q")){
				arperaNotification.showNotification(
					serverNotification.nRoomName,
					getString(R.string.arpera_notification_quiz).replace("@", serverNotification.nRoomName),
					serverNotification.nRoomName,
					(serverNotification.hasImage() ? serverNotification.nImageId : null),
					serverNotification.nType,
					false,
					false);
		} else {
			arperaNotification.showNotification(
					serverNotification.nUserName,
					serverNotification.nDescription,
					serverNotification.nRoomName,
					(serverNotification.hasImage() ? serverNotification.nImageId : null),
					serverNotification.nType,
					true,
					false);
		}
	}
}
