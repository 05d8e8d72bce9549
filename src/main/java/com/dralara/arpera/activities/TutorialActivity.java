/*
 * Steps through the pages of a ViewFlipper with vertical flings and shows a column of dot
 * indicators that marks the current page. currentPage tracks the shown child and changes only
 * together with showNext or showPrevious in onFling, after which the dots are redrawn. Every touch
 * on the activity goes to the GestureDetector through onTouchEvent. Flinging up on the last page
 * finishes the activity. When started with the firstTime extra set to true, Back does nothing, so
 * that last fling is the only way out.
 */
package com.dralara.arpera.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dralara.arpera.R;
import com.dralara.arpera.Tools;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements GestureDetector.OnGestureListener
{
	/**
	 * Index of the flipper child on screen, kept between 0 and the child count minus 1.
	 */
	int currentPage = 0;
	ViewFlipper vf;
	public Typeface typeFaceGothamNarrowBook;
	public Typeface typeFaceGothamNarrowMedium;
	private GestureDetector gDetector;
	List<ImageView> flipperIndicators; 
	LinearLayout flipperIndicatorLayout;
	/**
	 * Read from the intent extra "firstTime", default false.
	 */
	boolean firstTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.layout_arpera_tutorial);
	    vf = (ViewFlipper) findViewById(R.id.tutorial_viewflipper);
	    
	    setupFlipperIndicators();
	    
	    gDetector = new GestureDetector(this, this);
	    
	    loadTypefaces();
	    
	    setupTypefaces();
	    
	    firstTime = getIntent().getBooleanExtra("firstTime", false);
	}
	
	public void loadTypefaces()
	{
		typeFaceGothamNarrowBook = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-Book.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-Medium.ttf");
	}
	
	public void setupTypefaces()
	{
		TextView tutorial_tv = (TextView) findViewById(R.id.tutorial_iv2_title);
		tutorial_tv.setTypeface(typeFaceGothamNarrowBook);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv3_title);
		tutorial_tv.setTypeface(typeFaceGothamNarrowBook);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv4_title);
		tutorial_tv.setTypeface(typeFaceGothamNarrowBook);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv4_uptitle);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv5_bottomleftarrow);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv5_bottomrightarrow);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv5_toparrow);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv6_title);
		tutorial_tv.setTypeface(typeFaceGothamNarrowBook);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv6_uptitle);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
		
		tutorial_tv = (TextView) findViewById(R.id.tutorial_iv7_title);
		tutorial_tv.setTypeface(typeFaceGothamNarrowMedium);
	}
	
	/**
	 * Uses vf, so it has to run after the flipper is looked up in onCreate.
	 */
	public void setupFlipperIndicators()
	{
		int numberOfViews = vf.getChildCount();
		
		flipperIndicators = new ArrayList<ImageView>();
		flipperIndicatorLayout = (LinearLayout) findViewById(R.id.tutorial_flipperindicators);
		
		// With a weight sum equal to the page count and each dot given height 0 and weight 1, the
		// dots share the column height equally; for 7 pages each gets 1/7.
		flipperIndicatorLayout.setWeightSum(numberOfViews);
		
		for (int n = 0; n < numberOfViews; n++)
		{
			ImageView iv = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			int margin = (int) (Tools.convertDpToPixel(1.0f, this));
			lp.setMargins(margin, margin, margin, margin);
			iv.setLayoutParams(lp);
			
			if (n == 0)
			{	
				// The first dot starts filled to match currentPage 0.
				iv.setImageResource(R.drawable.page_indicator_circle_filled);	
			}
			else
			{
				iv.setImageResource(R.drawable.page_indicator_circle);	
			}
			
			flipperIndicatorLayout.addView(iv);
		}
	}

	public void setFlipperIndicator(int n)
	{
		// Only index n is filled and the rest are outlined; an n outside the range leaves every
		// dot outlined.
		for (int i = 0; i < flipperIndicatorLayout.getChildCount(); i++)
		{
			if (i == n)
			{
				((ImageView) flipperIndicatorLayout.getChildAt(i)).setImageResource(R.drawable.page_indicator_circle_filled);
			}
			else	
			{
				((ImageView) flipperIndicatorLayout.getChildAt(i)).setImageResource(R.drawable.page_indicator_circle);
			}
		}
	}
	
	public boolean onTouchEvent(MotionEvent me)
	{
		return gDetector.onTouchEvent(me);
	}
	
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) 
	{
		 // A finger that ends lower than it started goes back a page; any other direction,
		 // including no vertical change, goes forward. Velocity is not checked.
		 if (e0.getRawY() < e1.getRawY())
		 {
		    // On the first page a downward fling does nothing.
		    if (currentPage > 0){
		    	vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top));
		    	vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
		    	vf.showPrevious();
		    	currentPage--;
		    	setFlipperIndicator(currentPage);
		    }
		 }
		 else 
		 {
		    if (currentPage < vf.getChildCount()-1){
		    	vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
		    	vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
		    	vf.showNext();
		    	currentPage++;
		    	setFlipperIndicator(currentPage);
		    }	
		    else{
		    	// Past the last page the activity ends, using the same slide animations as a
		    	// forward page turn.
		    	this.finish();
		    	overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
		    }
		 }
		 // The fling is reported as handled in every case.
		 return true;
	}

	@Override
	public void onLongPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) 
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}
	
	public void onBackPressed() 
	{
		// Back is blocked while the tutorial is shown for the first time
		if (!firstTime)
		{
			super.onBackPressed();
		}
		
	}
}
