/*
 * Lets the user compose a quote on a card sized from the screen width, restyle it from a
 * horizontal strip of image and color tiles, and return the rendered card as PNG bytes to the
 * calling activity. onCreate picks one body editor and one author field by SDK level:
 * BetterEditText above 15, plain EditText otherwise. It then sizes the card with trueDimensions or
 * trueDimensionsICS and fills the tile strip. BodyTextWatcher keeps the body wrapped in a pair of
 * double quotes and mirrors it into globalQuoteString, and BodyOnSelectChange keeps the caret
 * inside those quotes. Each edit calls resizeText; ColorClickListener rebuilds the style from
 * globalQuoteString, and onClickSubmit snapshots quote_body_layout into the result Intent.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.tools.ArperaHorizontalScrollView;
import com.dralara.arpera.tools.ArperaHorizontalScrollView.OnScrollStoppedListener;
import com.dralara.arpera.tools.BetterEditText;
import com.dralara.arpera.tools.BetterEditText.OnSelectorChangeListener;
import com.dralara.arpera.tools.CGRect;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class QuoteActivity extends ArperaActivity
{
	/**
	 * Resource of the current background. onCreate replaces this color1 start value with quote4bg,
	 * and each tile click replaces it again; it is put into the result only by onClickSubmit2.
	 */
	int imageResourceID = com.dralara.arpera.R.color.color1;
	/**
	 * Text color chosen for the current background; tile clicks recompute it and apply it to the
	 * body and sometimes to the author.
	 */
	int textColor;
	/**
	 * Screen width divided by 300, set in trueDimensions or trueDimensionsICS; every card and tile
	 * measurement is a base-300 unit multiplied by this.
	 */
	double ratio;

	public Typeface typeFaceGothamNarrowBook;
	public Typeface typeFaceGothamNarrowLight;
	public Typeface typeFaceGothamNarrowMedium;
	public Typeface typeFaceGothamNarrowBookItalic;
	public Typeface typefaceHernandezBold;
	public Typeface typefaceHeroicCondensedBold;
	public Typeface typefaceLobsterTwoBold;
	public Typeface typefaceArpera;
	/**
	 * Order matters: each tile's tag is its index here, and ColorClickListener reads that tag.
	 * Indices 0 to 4 are drawable thumbnails handled one by one, and 5 and up are color resources
	 * whose RGB decides the text color. The index is also stored as quoteType, so picking 2 or 3
	 * makes the watcher uppercase the body.
	 */
	Integer[] quoteImages = { R.drawable.thumbquote4, R.drawable.thumbquote3, R.drawable.thumbquote1,
			R.drawable.thumbquote2, R.drawable.thumbquote6, R.color.color1, R.color.color2, R.color.color3,
			R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9,
			R.color.color11, R.color.color12, R.color.color13, R.color.color15 };
	/**
	 * Pixel size of the text box (240 by 120 base units); resizeText reads its width and height as
	 * fitting limits.
	 */
	CGRect quoteDimensions;

	LinearLayout hList;
	ArperaHorizontalScrollView hSV;

	RelativeLayout layout_general;
	TextView quote_title;

	EditText author;
	EditText bodyics;
	BetterEditText body;

	/**
	 * Base-unit sizes set in onCreate and then multiplied in place by ratio inside trueDimensions
	 * or trueDimensionsICS, so after that they are pixel sizes.
	 */
	float MAX_SIZE;
	float AUTHOR_SIZE;
	float MIN_SIZE;
	float currentSIZE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// No title activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setContentView comes after requestWindowFeature because window features must be
		// requested before any content is added.
		setContentView(com.dralara.arpera.R.layout.layout_insertquote);

		init();
		// Must run before any setTypeface call below; until then the Typeface fields are null.
		loadTypefaces();

		quote_title = (TextView) findViewById(R.id.quote_title);
		quote_title.setTypeface(typeFaceGothamNarrowMedium);

		// Values in base units of the 300-wide canvas; scaled to pixels later in onCreate by the
		// dimension methods.
		MAX_SIZE = 32;
		MIN_SIZE = 16;
		AUTHOR_SIZE = 16;
		textColor = getResources().getColor(com.dralara.arpera.R.color.black);

		// Created before either editor registers it; the same watcher instance is later detached
		// and reattached around every programmatic setText.
		bodyWatcher = new BodyTextWatcher();
		body = (BetterEditText) findViewById(R.id.quote_body);
		bodyics = (EditText) findViewById(R.id.quote_body_ics);

		// Above SDK 15 the BetterEditText body is used because it reports selection changes; at 15
		// and below the plain EditText bodyics is shown and quote wrapping is done by
		// insertQuotes.
		if (android.os.Build.VERSION.SDK_INT > 15)
		{
			body.setVisibility(android.view.View.VISIBLE);
			bodyics.setVisibility(android.view.View.GONE);

			body.setTypeface(typeFaceGothamNarrowMedium);
			body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);

			body.addTextChangedListener(bodyWatcher);

			// action "next" on keyboard
			body.setOnEditorActionListener(new OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Next with only the quote placeholder (two characters or fewer) empties the
					// body and moves to the author. The watcher and selector are detached during
					// setText so the watcher does not re-add the quotes and the selector does not
					// clamp the caret. author is assigned later in onCreate, but this runs only on
					// user input after that.
					if ((actionId == EditorInfo.IME_ACTION_NEXT) && (body.getText().length() <= 2))
					{
						author.setHint("");
						body.removeTextChangedListener(bodyWatcher);
						body.setOnSelectorChangeListener(null);
						body.setText("");
						body.setOnSelectorChangeListener(bodySelector);
						body.addTextChangedListener(bodyWatcher);
						Selection.setSelection(author.getText(), author.getSelectionStart());
						author.requestFocus();
					}

					// Returning false lets the keyboard's default Next handling still run.
					return false;
				}
			});

			// Collapses the selection to its start before focusing the body.
			Selection.setSelection(body.getText(), body.getSelectionStart());
			body.requestFocus();

			body.setOnTouchListener(new android.view.View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{

					// A touch on a body holding two characters or fewer puts the placeholder back.
					// The watcher stays attached here, so it rewraps the text and resizes it.
					if (body.getText().length() <= 2)
					{
						body.setText("\"\"");
					}

					// The author hint is shown only while the author field is empty.
					if (author.getText().toString().length() == 0)
					{
						author.setHint(getString(com.dralara.arpera.R.string.quote_author_hint));
					}

					// to continue the event
					return false;
				}
			});

		}
		else
		{
			// Mirrors the branch above for bodyics, with no selector listener because a plain
			// EditText has none.
			body.setVisibility(android.view.View.GONE);
			bodyics.setVisibility(android.view.View.VISIBLE);

			bodyics.setTypeface(typeFaceGothamNarrowMedium);
			bodyics.addTextChangedListener(bodyWatcher);
			bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);

			// action "next" on keyboard
			bodyics.setOnEditorActionListener(new OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					if ((actionId == EditorInfo.IME_ACTION_NEXT) && (bodyics.getText().length() <= 2))
					{
						author.setHint("");
						bodyics.removeTextChangedListener(bodyWatcher);
						bodyics.setText("");
						bodyics.addTextChangedListener(bodyWatcher);
						Selection.setSelection(author.getText(), author.getSelectionStart());
						author.requestFocus();
					}

					return false;
				}
			});

			Selection.setSelection(bodyics.getText(), bodyics.getSelectionStart());
			bodyics.requestFocus();

			bodyics.setOnTouchListener(new android.view.View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{

					if (bodyics.getText().length() <= 2)
					{
						bodyics.setText("\"\"");
					}

					if (author.getText().toString().length() == 0)
					{
						author.setHint(getString(com.dralara.arpera.R.string.quote_author_hint));
					}

					// to continue the event
					return false;
				}
			});
		}

		// Same SDK threshold as the body: the field that is not used is hidden, and author ends up
		// pointing at the visible one.
		author = (EditText) findViewById(R.id.quote_author);
		if (android.os.Build.VERSION.SDK_INT <= 15)
		{
			author.setVisibility(android.view.View.GONE);
			author = (EditText) findViewById(R.id.quote_author_ics);
		}
		else
		{
			((EditText) findViewById(R.id.quote_author_ics)).setVisibility(android.view.View.GONE);
		}

		author.setVisibility(android.view.View.VISIBLE);
		// Temporary 32 px size; trueDimensions and trueDimensionsICS replace it with the scaled
		// AUTHOR_SIZE.
		author.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 32);
		author.setTypeface(typefaceHeroicCondensedBold);

		// action "send" on keyboard
		author.setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Send on the keyboard takes the same path as the submit button; onClickSubmit
				// does not read its View argument, so null is accepted.
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					onClickSubmit(null);
				}
				return false;
			}
		});

		// action clear quote body
		author.setOnTouchListener(new android.view.View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Touching the author field clears a body that holds only the two placeholder
				// quotes. Visibility picks the active editor, and listeners are detached so the
				// empty text is not rewrapped.
				author.setHint("");
				if ((body.getVisibility() == android.view.View.VISIBLE) && (body.getText().toString().length() == 2))
				{
					body.removeTextChangedListener(bodyWatcher);
					body.setOnSelectorChangeListener(null);
					body.setText("");
					body.setOnSelectorChangeListener(bodySelector);
					body.addTextChangedListener(bodyWatcher);
				}
				else
				{
					if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.getText().toString().length() == 2))
					{
						bodyics.removeTextChangedListener(bodyWatcher);
						bodyics.setText("");
						bodyics.addTextChangedListener(bodyWatcher);
					}
				}

				author.requestFocus();

				// to continue the event
				return false;
			}
		});

		layout_general = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout);
		body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);
		bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);
		// Created here, before any selection events can arrive; the editor-action and touch
		// listeners above read bodySelector only when they run after onCreate.
		bodySelector = new BodyOnSelectChange();
		body.setOnSelectorChangeListener(bodySelector);
		body.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A click on an empty body restores the placeholder; the attached watcher then
				// reformats it and resizes it.
				if (body.getText().toString().equalsIgnoreCase(""))
				{
					body.setText("\"\"");
				}

			}
		});

		bodyics.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (bodyics.getText().toString().equalsIgnoreCase(""))
				{
					bodyics.setText("\"\"");
				}
			}
		});

		// Needs layout_general, both body editors and author already looked up. It sets ratio and
		// the pixel font sizes that the tile sizing and resizeText use.
		if (android.os.Build.VERSION.SDK_INT > 15)
		{
			quoteDimensions = trueDimensions();
		}
		else
		{
			quoteDimensions = trueDimensionsICS();
		}

		// dynamic ScrollView
		hList = (LinearLayout) findViewById(com.dralara.arpera.R.id.quote_hlist);

		int i = 0;

		// Tile side = |200·ratio − screenHeight/2|. Example: 1080×1920 gives ratio 3.6, so the
		// card is 720 px and half the screen is 960, giving 240 px square tiles. The abs keeps the
		// result positive when the card is taller than half the screen.
		double heightScreen = getWindowManager().getDefaultDisplay().getHeight();
		double heightQuote = 200.0 * ratio;
		int spaceLeft = Math.abs((int) (heightQuote - (heightScreen / 2)));

		Tools.logdebug(4, "SpaceLeft:" + spaceLeft);

		for (Integer resourceID : quoteImages)
		{

			View quoteBGColor = LayoutInflater.from(this).inflate(com.dralara.arpera.R.layout.layout_single_color_quote, null);

			ImageView iv = (ImageView) quoteBGColor.findViewById(com.dralara.arpera.R.id.quotecolor_image);
			iv.setImageResource(resourceID);
			iv.setScaleType(ScaleType.FIT_XY);

			// The tag is the index into quoteImages that ColorClickListener reads back.
			quoteBGColor.setTag(i);
			quoteBGColor.setOnClickListener(new ColorClickListener());

			LinearLayout.LayoutParams frame_params = new LinearLayout.LayoutParams(spaceLeft, spaceLeft);
			quoteBGColor.setLayoutParams(frame_params);

			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(spaceLeft, spaceLeft);
			iv.setLayoutParams(image_params);

			hList.addView(quoteBGColor);

			i++;
		}
		hSV = (ArperaHorizontalScrollView) findViewById(com.dralara.arpera.R.id.quote_hsv);
		hSV.setOnTouchListener(new android.view.View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// On finger lift it calls hSV.startScrollerTask; returning false keeps normal
				// scrolling.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hSV.startScrollerTask();
				}
				return false;
			}
		});

		// After 100 ms, once layout has run, it jumps the strip to its right end and fits the body
		// text for the first time; after 1000 ms it smoothly scrolls back to the start.
		hSV.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				hSV.fullScroll(View.FOCUS_RIGHT);
				resizeText();
			}
		}, 100L);

		hSV.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hSV.smoothScrollTo(0, 0);
			}
		}, 1000L);

		hSV.setOnScrollStoppedListener(new OnScrollStoppedListener()
		{

			@Override
			public void onScrollStopped()
			{
			}
		});
		// put default text here
		if (body.getVisibility() == android.view.View.VISIBLE)
		{
			// The placeholder is set with both listeners detached so the watcher does not rework
			// it. setSelection(1) puts the caret between the two quotes, which matches
			// globalQuoteString's initial value.
			body.removeTextChangedListener(bodyWatcher);
			body.setOnSelectorChangeListener(null);
			body.setText("\"\"");
			body.setSelection(1);
			body.setOnSelectorChangeListener(bodySelector);
			body.addTextChangedListener(bodyWatcher);
		}
		else
		{
			if (bodyics.getVisibility() == android.view.View.VISIBLE)
			{
				bodyics.removeTextChangedListener(bodyWatcher);

				bodyics.setText("\"\"");
				bodyics.setSelection(1);

				bodyics.addTextChangedListener(bodyWatcher);
			}
		}
		// The default style is the same as tile 0 (quote4bg, white text, Hernandez font, left
		// gravity); quoteType stays 0, as it would after clicking that tile.
		int imageID = com.dralara.arpera.R.drawable.quote4bg;
		layout_general.setBackgroundResource(imageID);
		imageResourceID = imageID;
		textColor = getResources().getColor(com.dralara.arpera.R.color.white);

		// default font and gravity
		bodyics.setTypeface(typefaceHernandezBold);
		body.setTypeface(typefaceHernandezBold);

		body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		bodyics.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// Only the author takes textColor here; the body keeps the color from its layout until a
		// tile is clicked.
		author.setTextColor(textColor);

	}

	@Override
	public void handleNotification(ServerNotification serverNotification)
	{

	}

	@Override
	public void defineTypefacesForView()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Loads every font from assets; the typeface fields must be filled before onCreate styles any
	 * view.
	 */
	@Override
	public void loadTypefaces()
	{
		typeFaceGothamNarrowBook = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-Book.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-Medium.ttf");
		typeFaceGothamNarrowBookItalic = Typeface.createFromAsset(getAssets(), "fonts/GothamNarrow-BookItalic.otf");
		typefaceHernandezBold = Typeface.createFromAsset(getAssets(), "fonts/Hernandez-Bold.ttf");
		typefaceHeroicCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/HeroicCondensed-Bold.ttf");
		typefaceLobsterTwoBold = Typeface.createFromAsset(getAssets(), "fonts/LobsterTwo-Bold.ttf");
		typefaceArpera = Typeface.createFromAsset(getAssets(), "fonts/Arpera.ttf");
	}

	/**
	 * Scales the 300-unit design to the screen: ratio = width/300. The card is full width by 200
	 * units, and the body box is 240×120 units with a 30-unit top margin. Example: width 720 gives
	 * ratio 2.4, a 720×480 card, a 576×288 box, a 72 px margin and MAX_SIZE 76.8. The size fields
	 * are multiplied in place, so every call rescales them.
	 */
	@SuppressWarnings("deprecation")
	public CGRect trueDimensions()
	{
		// Dimensoes da quote definidas num canvas de 300 de largura,
		// convertidas em proporcao em relacao a tela em questao

		int Width = 0;
		int Height = 0;
		int X = 0;
		int Y = 0;

		Display display = getWindowManager().getDefaultDisplay();

		double w = display.getWidth();

		ratio = w / 300;

		MAX_SIZE *= ratio;
		MIN_SIZE *= ratio;
		AUTHOR_SIZE *= ratio;
		// Only bodyics and author get fixed sizes here; the body's size is set by resizeText.
		bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);
		author.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, AUTHOR_SIZE);

		// Dimensoes do canvas

		Width = (int) w;
		Height = (int) (200 * ratio);
		X = 0;
		Y = 0;

		// Dimensoes da layout
		int Quote_width = 240;
		int Quote_height = 120;
		int Quote_top_margin = 30;

		// Defincao dos margins

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout_general.getLayoutParams();
		p.width = Width;
		p.height = Height;
		layout_general.setLayoutParams(p);

		RelativeLayout.LayoutParams q = (RelativeLayout.LayoutParams) body.getLayoutParams();
		q.width = (int) (Quote_width * ratio);
		q.height = (int) (Quote_height * ratio);
		q.topMargin = (int) (Quote_top_margin * ratio);
		body.setLayoutParams(q);

		RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) author.getLayoutParams();
		// The cast binds before the negation and division: with ratio 2.4, (int)288 is negated and
		// halved to -144.
		int margin_top = -(int) (Quote_height * ratio) / 2;

		// The author's top margin is half the height of a one-line "Py" sample at MAX_SIZE, plus
		// margin_top (minus half the box height), plus 6 dp.
		a.topMargin = (int) (Tools.getTextHeight(body, "Py", 50, MAX_SIZE, typeFaceGothamNarrowMedium, this) / 2 + margin_top + Tools.convertDpToPixel(6, this));

		author.setLayoutParams(a);

		// resizeText uses only this rectangle's width and height as its fitting limits.
		return new CGRect(X, Y, (float) (Quote_width * ratio), (float) (Quote_height * ratio));

	}

	/**
	 * Same scaling as trueDimensions. Here the 240×120 box is applied to the quote_body_layout_ics
	 * wrapper, and bodyics keeps the box width but wraps its content in height inside that
	 * wrapper.
	 */
	@SuppressWarnings("deprecation")
	public CGRect trueDimensionsICS()
	{
		// Dimensoes da quote definidas num canvas de 300 de largura,
		// convertidas em proporcao em relacao a tela em questao

		int Width = 0;
		int Height = 0;
		int X = 0;
		int Y = 0;

		Display display = getWindowManager().getDefaultDisplay();

		double w = display.getWidth();

		ratio = w / 300;

		MAX_SIZE *= ratio;
		MIN_SIZE *= ratio;
		AUTHOR_SIZE *= ratio;
		bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);
		author.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, AUTHOR_SIZE);

		// Dimensoes do canvas

		Width = (int) w;
		Height = (int) (200 * ratio);
		X = 0;
		Y = 0;
		// Dimensoes da layout
		int Quote_width = 240;
		int Quote_height = 120;
		int Quote_top_margin = 30;

		// Defincao dos margins
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout_general.getLayoutParams();
		p.width = Width;
		p.height = Height;
		layout_general.setLayoutParams(p);

		final RelativeLayout quotebody = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout_ics);
		RelativeLayout.LayoutParams quotebodylayoutParams = (RelativeLayout.LayoutParams) quotebody.getLayoutParams();
		quotebodylayoutParams.width = (int) (Quote_width * ratio);
		quotebodylayoutParams.height = (int) (Quote_height * ratio);
		quotebodylayoutParams.topMargin = (int) (Quote_top_margin * ratio);
		quotebody.setLayoutParams(quotebodylayoutParams);

		RelativeLayout.LayoutParams q = (RelativeLayout.LayoutParams) bodyics.getLayoutParams();
		q.width = (int) (Quote_width * ratio);
		q.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		bodyics.setLayoutParams(q);

		RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) author.getLayoutParams();
		int margin_top = -(int) (Quote_height * ratio) / 2;
		a.topMargin = (int) (Tools.getTextHeight(bodyics, "Py", 50, MAX_SIZE, typeFaceGothamNarrowMedium, this) / 2 + margin_top + Tools.convertDpToPixel(6, this));

		author.setLayoutParams(a);

		return new CGRect(X, Y, (float) (Quote_width * ratio), (float) (Quote_height * ratio));

	}

	/**
	 * Renders the card to PNG and returns it under the extra "bytes". The cursor, selection, hint
	 * and focus are cleared first so that they do not show in the snapshot. The author is not
	 * required; only a body with more than the placeholder quotes counts.
	 */
	public void onClickSubmit(View v)
	{
		Intent returnIntent = new Intent();

		String quoteBody = body.getText().toString();
		String quoteBodyICS = bodyics.getText().toString();
		// On SDK above 15 body is checked; otherwise this falls through to the bodyics check. The
		// placeholder pair of quotes alone counts as empty.
		if ((quoteBody != null) && (quoteBody.length() > 0) && !quoteBody.equalsIgnoreCase("\"\"") && (android.os.Build.VERSION.SDK_INT > 15))
		{

			if (android.os.Build.VERSION.SDK_INT > 15)
			{
				body.setFocusable(false);
			}
			else
			{
				bodyics.setFocusable(false);
			}

			// A failure while hiding the keyboard is printed and ignored so that submission still
			// finishes.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			try
			{
				// ics Vs v15 compatibility checked here;
				imm.hideSoftInputFromWindow(author.getWindowToken(), 0);
				if (android.os.Build.VERSION.SDK_INT > 15)
				{
					imm.hideSoftInputFromWindow(body.getWindowToken(), 0);

				}
				else
				{
					imm.hideSoftInputFromWindow(bodyics.getWindowToken(), 0);

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			body.setCursorVisible(false);
			author.setCursorVisible(false);
			author.setSelected(false);
			author.setEnabled(false);

			body.setSelected(false);
			author.setSelection(0);
			author.setHint("");
			author.setVisibility(View.INVISIBLE);
			author.setVisibility(View.VISIBLE);

			author.setFocusable(false);
			author.setPressed(false);

			author.setText(author.getText().toString() + " ");

			RelativeLayout relativeLayout = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout);
			View quote_post = findViewById(R.id.quote_post);
			quote_post.requestFocus();

			// capture the quote layout as an image
			relativeLayout.setDrawingCacheEnabled(true);
			// The cached bitmap is copied because turning the drawing cache off on the next line
			// destroys the cached bitmap.
			Bitmap bitmap = Bitmap.createBitmap(relativeLayout.getDrawingCache());
			relativeLayout.setDrawingCacheEnabled(false);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);

			returnIntent.putExtra("bytes", bs.toByteArray());

			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else
		{
			// The ICS path compresses the cached bitmap directly before turning the cache off, so
			// no copy is needed. The cache can be null here; in that case an error dialog is
			// shown, and its OK button finishes without setResult, so the caller receives
			// RESULT_CANCELED.
			if ((quoteBodyICS != null) && (quoteBodyICS.length() > 0) && !quoteBodyICS.equalsIgnoreCase("\"\""))
			{
				if (android.os.Build.VERSION.SDK_INT > 15)
				{
					body.setFocusable(false);
				}
				else
				{
					bodyics.setFocusable(false);
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				try
				{
					// ics Vs v15 compatibility checked here;
					imm.hideSoftInputFromWindow(author.getWindowToken(), 0);
					if (android.os.Build.VERSION.SDK_INT > 15)
					{
						imm.hideSoftInputFromWindow(body.getWindowToken(), 0);

					}
					else
					{
						imm.hideSoftInputFromWindow(bodyics.getWindowToken(), 0);

					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				RelativeLayout relativeLayout = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout);
				bodyics.setCursorVisible(false);
				author.setCursorVisible(false);
				author.setSelected(false);
				author.setEnabled(false);

				bodyics.setSelected(false);
				author.setSelection(0);
				author.setHint("");

				View quote_post = findViewById(R.id.quote_post);
				quote_post.requestFocus();

				relativeLayout.setDrawingCacheEnabled(true);
				Bitmap bitmap = relativeLayout.getDrawingCache();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				if (bitmap != null)
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);

					returnIntent.putExtra("bytes", bs.toByteArray());

					setResult(RESULT_OK, returnIntent);
					// Close cache handler of relative layout
					relativeLayout.setDrawingCacheEnabled(false);
					finish();
				}
				else
				{
					// Close the cache handler of the relative layout
					relativeLayout.setDrawingCacheEnabled(false);
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alertDialog.setMessage(getString(com.dralara.arpera.R.string.arpera_methodfailed_text));

					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.dralara.arpera.R.string.arpera_dialog_option_ok),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							});

					alertDialog.show();
				}

			}
			else
			{

				// Neither editor holds more than the placeholder. The author hint is shown if the
				// author field is empty, and a validation dialog is shown whose OK button does
				// nothing, so the activity stays open for editing.
				if (author.getText().toString().equalsIgnoreCase(""))
				{
					author.setHint(getString(com.dralara.arpera.R.string.quote_author_hint));
				}
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.setTitle(getString(com.dralara.arpera.R.string.quote_author_validquotetitle));
				alertDialog.setMessage(getString(com.dralara.arpera.R.string.quote_author_validquotebody));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.dralara.arpera.R.string.arpera_dialog_option_ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
				alertDialog.show();
			}
		}
	}

	/**
	 * Older submit that returns the plain fields (body, author, pixel text sizes, imageID,
	 * textColor) instead of an image. It also requires a non-empty author.
	 */
	@Deprecated
	public void onClickSubmit2(View v)
	{
		Intent returnIntent = new Intent();

		String quoteBody = body.getText().toString();
		String quoteAuthor = author.getText().toString();
		String quoteBodyICS = bodyics.getText().toString();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try
		{
			// ics Vs v15 compatibility checked here;
			imm.hideSoftInputFromWindow(author.getWindowToken(), 0);
			// Here the body is used for SDK above 15 or below 11, and bodyics for 11 through 15.
			if ((android.os.Build.VERSION.SDK_INT > 15) || (android.os.Build.VERSION.SDK_INT < 11))
			{
				imm.hideSoftInputFromWindow(body.getWindowToken(), 0);

			}
			else
			{
				imm.hideSoftInputFromWindow(bodyics.getWindowToken(), 0);

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if ((quoteAuthor != null) && (quoteAuthor.length() > 0) && !quoteAuthor.equalsIgnoreCase("") && (quoteBody != null) && (quoteBody.length() > 0)
				&& !quoteBody.equalsIgnoreCase("\"\"") && ((android.os.Build.VERSION.SDK_INT > 15) || (android.os.Build.VERSION.SDK_INT < 11)))
		{
			returnIntent.putExtra("body", quoteBody);
			returnIntent.putExtra("author", quoteAuthor);
			// getTextSize is in pixels; the fraction is truncated by the int cast.
			int bodySize = ((int) body.getTextSize());
			int authorSize = ((int) author.getTextSize());
			returnIntent.putExtra("bodySize", bodySize);
			returnIntent.putExtra("authorSize", authorSize);
			returnIntent.putExtra("imageID", imageResourceID);
			returnIntent.putExtra("textColor", textColor);

			setResult(RESULT_OK, returnIntent);
			finish();
		}
		else
		{
			if ((quoteAuthor != null) && (quoteAuthor.length() > 0) && !quoteAuthor.equalsIgnoreCase("") && (quoteBodyICS != null) && (quoteBodyICS.length() > 0)
					&& !quoteBodyICS.equalsIgnoreCase("\"\""))
			{
				returnIntent.putExtra("body", quoteBodyICS);
				returnIntent.putExtra("author", quoteAuthor);
				int bodySize = ((int) bodyics.getTextSize());
				int authorSize = ((int) author.getTextSize());
				returnIntent.putExtra("bodySize", bodySize);
				returnIntent.putExtra("authorSize", authorSize);
				returnIntent.putExtra("textColor", textColor);
				returnIntent.putExtra("imageID", imageResourceID);

				setResult(RESULT_OK, returnIntent);
				finish();
			}
			else
			{

				if (author.getText().toString().equalsIgnoreCase(""))
				{
					author.setHint(getString(com.dralara.arpera.R.string.quote_author_hint));
				}
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				alertDialog.setTitle(getString(com.dralara.arpera.R.string.quote_author_validquotetitle));
				alertDialog.setMessage(getString(com.dralara.arpera.R.string.quote_author_validquotebody));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.dralara.arpera.R.string.arpera_dialog_option_ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
				alertDialog.show();
			}
		}
	}

	/**
	 * Hides the keyboard and finishes without calling setResult, so the caller receives
	 * RESULT_CANCELED.
	 */
	public void onClickCancel(View v)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try
		{
			// ics Vs v15 compatibility checked here;
			imm.hideSoftInputFromWindow(author.getWindowToken(), 0);
			if ((android.os.Build.VERSION.SDK_INT > 15) || (android.os.Build.VERSION.SDK_INT < 11))
			{
				imm.hideSoftInputFromWindow(body.getWindowToken(), 0);

			}
			else
			{
				imm.hideSoftInputFromWindow(bodyics.getWindowToken(), 0);

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		finish();
	}

	/**
	 * Clamps the body's selection so it never reaches the outer quote characters. Example: in
	 * "\"ab\"" (length 4), a tap at 0 becomes (1,1), and a tap at 4 becomes (3,3). On empty text,
	 * the clamped position 1 is out of range; the resulting exception is caught and printed. The
	 * listener is detached around setSelection so that its own change does not call it again.
	 */
	class BodyOnSelectChange implements OnSelectorChangeListener
	{
		@Override
		public void onSelectionChange(int selStart, int selEnd)
		{
			if (android.os.Build.VERSION.SDK_INT > 15)
			{ // keeps the cursor between the surrounding quotes
				try
				{
					int sizeOfString = body.getText().length();
					if (selStart == 0)
					{ // left edge
						selStart++;
					}
					if (selStart == sizeOfString)
					{ // right edge
						selStart--;
					}
					if (selEnd < selStart)
					{
						selEnd = selStart;
					}
					if (selEnd == sizeOfString)
					{
						selEnd--;
					}

					body.setOnSelectorChangeListener(null);
					body.setSelection(selStart, selEnd);
					body.setOnSelectorChangeListener(bodySelector);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}
	}

	/**
	 * Keeps whichever body editor is active wrapped in exactly one pair of double quotes, mirrors
	 * each edit into globalQuoteString, and refits the font after every change.
	 */
	class BodyTextWatcher implements TextWatcher
	{
		int currentSize = 0;
		StringBuilder stb = new StringBuilder();

		@Override
		public void afterTextChanged(Editable s)
		{
			// Runs after every edit made while the watcher is attached, including the watcher's
			// own rewrap, so the font size always follows the latest text.
			resizeText();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		/**
		 * Replaces the characters from start up to, but not including, end with replacement.
		 */
		private String replaceRange(String target, int start, int end, String replacement)
		{
			return target.substring(0, start) + replacement + target.substring(end);
		}

		/**
		 * Replays the same edit on globalQuoteString: the before characters at start are replaced
		 * by the count new ones. While it holds only the placeholder, the new text is uppercased.
		 * Example: "\"\"" plus 'h' at 1 gives "\"H\"", and then 'i' at 2 gives "\"Hi\"". The
		 * result is then stripped of every double quote and wrapped again.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

			if (globalQuoteString.length() > 2)
			{
				globalQuoteString = replaceRange(globalQuoteString, start, start + before, s.subSequence(start, start + count).toString());

			}
			else
			{
				// first typed character is uppercased
				globalQuoteString = replaceRange(globalQuoteString, start, start + before, s.subSequence(start, start + count).toString().toUpperCase(Locale.getDefault()));

			}
			// Quote here only the final result!
			globalQuoteString = "\"" + removeQuotes(globalQuoteString) + "\"";

			// For SDK above 15 the editor text is rebuilt the same way, with the watcher detached
			// so that setText does not call it again. A single character is always uppercased, and
			// longer text is uppercased only for quoteType 2 or 3.
			String normalizedString = removeQuotes(s.toString());
			if (android.os.Build.VERSION.SDK_INT > 15)
			{
				body.removeTextChangedListener(bodyWatcher);
				if (normalizedString.length() == 1)
				{
					body.setText("\"" + normalizedString.toUpperCase(Locale.getDefault()) + "\"");
				}
				else
				{
					if ((quoteType == 2) || (quoteType == 3))
					{
						// uppercase it is here;
						body.setText("\"" + normalizedString.toUpperCase(Locale.getDefault()) + "\"");
					}
					else
					{
						body.setText("\"" + normalizedString + "\"");
					}
				}

				body.addTextChangedListener(bodyWatcher);
			}
			else
			{
				insertQuotes(s, start, before, count);
			}
		}

		/**
		 * ICS version of the rewrap. Text longer than one character is wrapped and the caret is
		 * put back where it was before setText. A single character is uppercased with the caret
		 * after it (index 2). Empty text becomes the placeholder with the caret at 1.
		 */
		private void insertQuotes(CharSequence s, int start, int before, int count)
		{
			bodyics.removeTextChangedListener(bodyWatcher);
			StringBuilder stb = new StringBuilder();
			String normalizedString = removeQuotes(s.toString());
			currentSize = s.length(); // *** reset the new size on the textWatcher
			if (normalizedString.length() > 1)
			{
				stb.append("\"");
				stb.append(normalizedString);
				stb.append("\"");
				int cursorPosition = bodyics.getSelectionStart();
				if ((quoteType == 2) || (quoteType == 3))
				{
					// uppercase it is here;
					bodyics.setText(stb.toString().toUpperCase(Locale.getDefault()));
				}
				else
				{
					bodyics.setText(stb.toString());
				}

				if (stb.toString().length() == 3)
				{
					bodyics.setSelection(cursorPosition);
				}
				else
				{
					bodyics.setSelection(cursorPosition);
				}
			}
			else
			{
				if (normalizedString.length() == 1)
				{
					stb.append("\"");
					stb.append(normalizedString);
					stb.append("\"");
					bodyics.setText(stb.toString().toUpperCase(Locale.getDefault()));
					bodyics.setSelection(2);
					currentSize = s.length();
				}
				else
				{
					bodyics.setText("\"\"");
					currentSize = 2;
					bodyics.setSelection(1);
				}
			}
			bodyics.addTextChangedListener(bodyWatcher);
		}

		/**
		 * Drops every double-quote character, including any the user typed inside the quote, so
		 * wrapping always leaves exactly two.
		 */
		private String removeQuotes(String stringQuotes)
		{
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < stringQuotes.length(); i++)
			{
				if (stringQuotes.charAt(i) != '"')
				{
					result.append(stringQuotes.charAt(i));
				}
			}
			return result.toString();
		}
	}

	TextWatcher bodyWatcher;
	BodyOnSelectChange bodySelector;
	/**
	 * Quoted copy of the body text, kept by the watcher. ColorClickListener writes it back into
	 * both editors after a restyle.
	 */
	String globalQuoteString = "\"\"";
	/**
	 * Index of the last tile clicked; 2 and 3 make the watcher uppercase the body.
	 */
	int quoteType = 0;

	/**
	 * Applies the clicked tile's style. The tag gives the index; indices below 5 set a fixed
	 * image, font, gravity and text color, and indices from 5 up set a solid color whose
	 * brightness chooses black or white text. Both paths restore the text from globalQuoteString
	 * with the watcher detached and then refit the font.
	 */
	class ColorClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			int id = (Integer) v.getTag();
			int rID = quoteImages[id];
			quoteType = id;

			if (id < 5)
			{ // image backgrounds

				RelativeLayout rl = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout);
				author.setTypeface(typefaceHeroicCondensedBold);
				if (id == 0)
				{
					// background image setting
					rl.setBackgroundResource(com.dralara.arpera.R.drawable.quote4bg);
					imageResourceID = com.dralara.arpera.R.drawable.quote4bg;
					textColor = getResources().getColor(com.dralara.arpera.R.color.white);
					body.setSingleLine(false);
					bodyics.setSingleLine(false);
					bodyics.setTypeface(typefaceHernandezBold);
					body.setTypeface(typefaceHernandezBold);
					author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					bodyics.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					body.removeTextChangedListener(bodyWatcher);
					bodyics.removeTextChangedListener(bodyWatcher);

					// Both editors get the same text so that either one can be shown; the watcher
					// is off so the restore is not treated as typing.
					body.setText(globalQuoteString);
					bodyics.setText(globalQuoteString);
					if ((body.getVisibility() == android.view.View.VISIBLE) && (body.length() > 0))
					{
						// Puts the caret just before the closing quote, for example at 3 in
						// "\"ab\"".
						body.setSelection(body.length() - 1, body.length() - 1);
					}
					else
					{
						if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.length() > 0))
						{
							bodyics.setSelection(bodyics.length() - 1, bodyics.length() - 1);
						}
					}

					bodyics.addTextChangedListener(bodyWatcher);
					body.addTextChangedListener(bodyWatcher);

				}
				else if (id == 1)
				{
					// background image setting
					rl.setBackgroundResource(com.dralara.arpera.R.drawable.quote3bg);
					imageResourceID = com.dralara.arpera.R.drawable.quote3bg;
					textColor = getResources().getColor(com.dralara.arpera.R.color.white);

					bodyics.setTypeface(typefaceLobsterTwoBold);
					body.setTypeface(typefaceLobsterTwoBold);
					author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					body.setSingleLine(false);
					bodyics.setSingleLine(false);
					body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					bodyics.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					body.removeTextChangedListener(bodyWatcher);
					bodyics.removeTextChangedListener(bodyWatcher);

					body.setText(globalQuoteString);
					bodyics.setText(globalQuoteString);
					if ((body.getVisibility() == android.view.View.VISIBLE) && (body.length() > 0))
					{
						body.setSelection(body.length() - 1, body.length() - 1);
					}
					else
					{
						if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.length() > 0))
						{
							bodyics.setSelection(bodyics.length() - 1, bodyics.length() - 1);
						}
					}
					bodyics.addTextChangedListener(bodyWatcher);
					body.addTextChangedListener(bodyWatcher);

				}
				else if (id == 2)
				{
					// background image setting
					rl.setBackgroundResource(com.dralara.arpera.R.drawable.quote1bg);
					imageResourceID = com.dralara.arpera.R.drawable.quote1bg;

					textColor = getResources().getColor(com.dralara.arpera.R.color.white);

					bodyics.setTypeface(typefaceHeroicCondensedBold);
					body.setTypeface(typefaceHeroicCondensedBold);
					author.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					body.setSingleLine(false);
					bodyics.setSingleLine(false);
					body.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					bodyics.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					body.removeTextChangedListener(bodyWatcher);
					bodyics.removeTextChangedListener(bodyWatcher);

					// Tiles 2 and 3 show the body in uppercase, which matches the watcher's
					// uppercasing when quoteType is 2 or 3.
					body.setText(globalQuoteString.toUpperCase(Locale.getDefault()));
					bodyics.setText(globalQuoteString.toUpperCase(Locale.getDefault()));
					if ((body.getVisibility() == android.view.View.VISIBLE) && (body.length() > 0))
					{
						body.setSelection(body.length() - 1, body.length() - 1);
					}
					else
					{
						if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.length() > 0))
						{
							bodyics.setSelection(bodyics.length() - 1, bodyics.length() - 1);
						}
					}
					bodyics.addTextChangedListener(bodyWatcher);
					body.addTextChangedListener(bodyWatcher);

				}
				else if (id == 3)
				{
					// background image setting
					rl.setBackgroundResource(com.dralara.arpera.R.drawable.quote2bg);
					imageResourceID = com.dralara.arpera.R.drawable.quote2bg;

					textColor = getResources().getColor(com.dralara.arpera.R.color.quote_text_color3);

					author.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					body.setSingleLine(false);
					bodyics.setSingleLine(false);
					bodyics.setTypeface(typefaceHeroicCondensedBold);
					body.setTypeface(typefaceHeroicCondensedBold);
					body.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					bodyics.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					body.removeTextChangedListener(bodyWatcher);
					bodyics.removeTextChangedListener(bodyWatcher);

					body.setText(globalQuoteString.toUpperCase(Locale.getDefault()));
					bodyics.setText(globalQuoteString.toUpperCase(Locale.getDefault()));
					if ((body.getVisibility() == android.view.View.VISIBLE) && (body.length() > 0))
					{
						body.setSelection(body.length() - 1, body.length() - 1);
					}
					else
					{
						if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.length() > 0))
						{
							bodyics.setSelection(bodyics.length() - 1, bodyics.length() - 1);
						}
					}

					bodyics.addTextChangedListener(bodyWatcher);
					body.addTextChangedListener(bodyWatcher);

				}
				else if (id == 4)
				{
					// background image setting
					rl.setBackgroundResource(com.dralara.arpera.R.drawable.quote6bg);
					imageResourceID = com.dralara.arpera.R.drawable.quote6bg;
					textColor = getResources().getColor(com.dralara.arpera.R.color.room_topbar_location);

					author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					bodyics.setTypeface(typefaceLobsterTwoBold);
					body.setSingleLine(false);
					bodyics.setSingleLine(false);

					body.setTypeface(typefaceLobsterTwoBold);
					body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					bodyics.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					body.removeTextChangedListener(bodyWatcher);
					bodyics.removeTextChangedListener(bodyWatcher);

					body.setText(globalQuoteString);
					bodyics.setText(globalQuoteString);
					if ((body.getVisibility() == android.view.View.VISIBLE) && (body.length() > 0))
					{
						body.setSelection(body.length() - 1, body.length() - 1);
					}
					else
					{
						if ((bodyics.getVisibility() == android.view.View.VISIBLE) && (bodyics.length() > 0))
						{
							bodyics.setSelection(bodyics.length() - 1, bodyics.length() - 1);
						}
					}
					bodyics.addTextChangedListener(bodyWatcher);
					body.addTextChangedListener(bodyWatcher);

				}
				// On image backgrounds the body uses textColor, but the author is always white.
				bodyics.setTextColor(textColor);
				bodyics.setHintTextColor(textColor);
				body.setTextColor(textColor);
				author.setTextColor(getResources().getColor(com.dralara.arpera.R.color.white));
				body.setHintTextColor(textColor);
				author.setHintTextColor(getResources().getColor(com.dralara.arpera.R.color.white));

			}
			else
			{
				// solid color backgrounds

				RelativeLayout rl = (RelativeLayout) findViewById(com.dralara.arpera.R.id.quote_body_layout);
				// The color resource itself is used as the background drawable.
				rl.setBackgroundResource(rID);

				body.removeTextChangedListener(bodyWatcher);
				bodyics.removeTextChangedListener(bodyWatcher);

				body.setText(globalQuoteString);
				bodyics.setText(globalQuoteString);
				body.setSelection(body.length() - 1, body.length() - 1);
				// Uses body's length, which equals bodyics's because both just received
				// globalQuoteString.
				bodyics.setSelection(body.length() - 1, body.length() - 1);
				bodyics.addTextChangedListener(bodyWatcher);
				body.addTextChangedListener(bodyWatcher);

				body.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

				bodyics.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				imageResourceID = rID;

				// Splits the ARGB int into channels. Example: 0xFF3366CC gives r 51, g 102 and b
				// 204.
				int color = getResources().getColor(rID);
				float r = (color >> 16) & 0xFF;
				float g = (color >> 8) & 0xFF;
				float b = (color >> 0) & 0xFF;

				// black text on light backgrounds, white otherwise
				textColor = (Tools.isTooLightForWhite(r, g, b)) ? getResources().getColor(com.dralara.arpera.R.color.black) : getResources().getColor(
						com.dralara.arpera.R.color.white);

				bodyics.setTextColor(textColor);
				bodyics.setHintTextColor(textColor);
				body.setTextColor(textColor);
				author.setTextColor(textColor);
				body.setHintTextColor(textColor);
				author.setHintTextColor(textColor);

				author.setTypeface(typefaceHeroicCondensedBold);
				// Solid colors always use GothamNarrow Medium for the body and HeroicCondensed
				// Bold for the author.
				bodyics.setTypeface(typeFaceGothamNarrowMedium);
				body.setTypeface(typeFaceGothamNarrowMedium);

			}
			// here! allways makes resize.
			resizeText();
		}

	}

	/**
	 * Shrinks the visible body field until its text fits the quote box height, then repositions
	 * author under it. desiredHeight and dw are the box height and width.
	 */
	public void resizeText()
	{
		// Reads quoteDimensions, so it must run only after trueDimensions or trueDimensionsICS.
		// Each call starts again from MAX_SIZE, so the text grows back when it gets shorter.
		if (android.os.Build.VERSION.SDK_INT > 15)
		{
			float currentSize = MAX_SIZE;
			int desiredHeight = (int) quoteDimensions.height;
			int dw = (int) quoteDimensions.width;
			String sentence = body.getText().toString();
			body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);

			// shrink the text in 5% steps until it fits the quote height
			while (Tools.getTextHeight(body, sentence, dw, currentSize, typeFaceGothamNarrowMedium, this) > desiredHeight)
			{
				// The step is 5% of MAX_SIZE, not of the current size. Example: with MAX_SIZE 76.8
				// the sizes tried are 76.8, 72.96, 69.12 and so on, down by 3.84 each time.
				currentSize = (float) ((currentSize - (MAX_SIZE * 0.05)));

				body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currentSize);
			}

			body.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currentSize);

			RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) author.getLayoutParams();
			int margin_top = -(desiredHeight / 2);
			// Places the author using half the fitted text height minus half the box height, plus
			// 6 dp. Example: a 100 px text height in a 288 px box gives 50 − 144 + 6 dp.
			a.topMargin = (int) (Tools.getTextHeight(body, sentence, dw, currentSize, typeFaceGothamNarrowMedium, this) / 2 + margin_top + Tools.convertDpToPixel(6, this));

			author.setLayoutParams(a);

		}
		else
		{

			float currentSize = MAX_SIZE;
			int desiredHeight = (int) quoteDimensions.height;
			int dw = (int) quoteDimensions.width;
			String sentence = bodyics.getText().toString();
			bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, MAX_SIZE);

			// shrink the text in 5% steps until it fits the quote height
			while (Tools.getTextHeight(bodyics, sentence, dw, currentSize, typeFaceGothamNarrowMedium, this) > desiredHeight)
			{
				currentSize = (float) ((currentSize - (MAX_SIZE * 0.05)));

				bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currentSize);
			}

			bodyics.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, currentSize);
			RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) author.getLayoutParams();

			int margin_top = -(desiredHeight / 2);
			a.topMargin = (int) (Tools.getTextHeight(bodyics, sentence, dw, currentSize, typeFaceGothamNarrowMedium, this) / 2 + margin_top + Tools.convertDpToPixel(6, this));

			author.setLayoutParams(a);

		}

	}

	/**
	 * Takes a View, so it is an overload rather than the no-argument Activity.onBackPressed; it
	 * finishes without setResult, so the caller receives RESULT_CANCELED.
	 */
	public void onBackPressed(View v)
	{
		finish();
	}

}
