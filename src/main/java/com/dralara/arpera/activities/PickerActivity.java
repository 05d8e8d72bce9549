package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.PickerFragment;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerActivity extends FragmentActivity {

	private FriendPickerFragment friendPickerFragment;
	/**
	 * The filter narrows the list only while this is true; onClickSearch sets it and
	 * onClickSearchCancel clears it.
	 */
	public boolean searching = false;
	/**
	 * Inflated in onCreate with no parent, then attached to the picker layout in onStart.
	 */
	View fbBox;
	EditText searchBox;
	Bundle selectedFriends;

	/**
	 * Compared with the intent data in onCreate, onStart and finishActivity; any other URI makes
	 * onCreate end the activity with RESULT_CANCELED.
	 */
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pickers);

		Bundle args = getIntent().getExtras();
		FragmentManager manager = getSupportFragmentManager();

		// Get the URI that identifies which picker to show.
		Uri intentUri = getIntent().getData();

		// Inflated with a null root, so the bar has no parent and no RelativeLayout params until
		// onStart adds them.
		fbBox = LayoutInflater.from(this).inflate(R.layout.layout_facebook_searchbar, null);

		searchBox = (EditText) fbBox.findViewById(R.id.picker_searchbox);
		RelativeLayout cancel = (RelativeLayout) fbBox.findViewById(R.id.picker_searchbutton);

		RelativeLayout.LayoutParams lrp = (RelativeLayout.LayoutParams) cancel.getLayoutParams();

		// The button is 55dp wide when the language string is EN (any case) and 67dp otherwise;
		// the 40dp height is set only when fresh params have to be created.
		if (lrp == null) {
			lrp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) Tools.convertDpToPixel(40.0f, this));
			lrp.width = getString(R.string.arpera_language).equalsIgnoreCase("EN") ? (int) Tools.convertDpToPixel(55.0f, this) : (int) Tools.convertDpToPixel(67.0f, this);

		} else {

			lrp.width = getString(R.string.arpera_language).equalsIgnoreCase("EN") ? (int) Tools.convertDpToPixel(55.0f, this) : (int) Tools.convertDpToPixel(67.0f, this);

		}

		cancel.setLayoutParams(lrp);

		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false lets the keyboard's default handling still run after the search
				// starts.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onClickSearch(null);
				}
				return false;
			}
		});

		// Check for the intent being for a friend picker, if that is what is
		// desired.
		if (FRIEND_PICKER.equals(intentUri)) {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up instead of rebuilt; the listeners and filter are set on it again on both
			// paths.
			if (savedInstanceState == null) {
				// First time through, we create our fragment programmatically.
				friendPickerFragment = new FriendPickerFragment(args);
			} else {
				friendPickerFragment = (FriendPickerFragment) manager.findFragmentById(R.id.picker_fragment);
			}

			friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
				@Override
				public void onError(PickerFragment<?> fragment, FacebookException error) {
					PickerActivity.this.onError(error);
				}
			});

			friendPickerFragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
				@Override
				public void onDoneButtonClicked(PickerFragment<?> fragment) {
					finishActivity();
				}
			});

			// Show the friend picker.
			manager.beginTransaction().replace(R.id.picker_fragment, friendPickerFragment).commit();

			// Keeps every user unless searching is true and the box is not empty; then it does a
			// case-insensitive substring match on the name in the default locale, so the term
			// "ann" keeps a user named "Joanna" and drops "Bob".
			PickerFragment.GraphObjectFilter<GraphUser> filter = new PickerFragment.GraphObjectFilter<GraphUser>() {

				@Override
				public boolean includeItem(GraphUser graphObject) {

					boolean returnBoolean = true;
					String searchTerm = searchBox.getText().toString();
					if (searching && !searchTerm.equalsIgnoreCase("")) {
						// Filter data here

						if (graphObject.getName().toLowerCase(Locale.getDefault()).contains(searchTerm.toLowerCase(Locale.getDefault()))) {
							Log.d("Arpera", "FBUser " + graphObject.toString());
							returnBoolean = true;
						} else {
							returnBoolean = false;
						}
					}
					return returnBoolean;
				}
			};

			friendPickerFragment.setDoneButtonText(getString(R.string.picker_list_donebutton));
			friendPickerFragment.setTitleText(getString(R.string.picker_list_title));
			friendPickerFragment.setFilter(filter);

		} else {
			// End activity.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void onClickSearch(View v) {

		// Filter
		searching = true;
		// loadData(true) forces a reload, so the filter is run again against the current box text.
		friendPickerFragment.loadData(true);

	}

	public void onClickSearchCancel(View v) {

		searching = false;
		// Clearing the text and the flag together makes the reload show the full list again.
		searchBox.setText("");
		friendPickerFragment.loadData(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

	}

	private void onError(Exception error) {
		// Errors from the fragment or from loading show a dialog that leaves the activity open.
		onError(error.getLocalizedMessage(), false);
	}

	/**
	 * When finishActivity is true, pressing the dialog button returns the current selection as if
	 * Done had been pressed.
	 */
	private void onError(String error, final boolean finishActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_dialog_title).setMessage(error).setPositiveButton(R.string.error_dialog_button_text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (finishActivity) {
					finishActivity();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Load the friend picker data. This must wait until the Fragment has
		// been created.
		if (FRIEND_PICKER.equals(getIntent().getData())) {
			try {
				// Loads without forcing a reload; any exception is shown in the error dialog
				// instead of ending the activity.
				friendPickerFragment.loadData(false);
			} catch (Exception ex) {
				onError(ex);
			}
		}

		View facebookPickerLayout = friendPickerFragment.getTitleBar();
		if (facebookPickerLayout != null) {
			RelativeLayout rl = (RelativeLayout) facebookPickerLayout.findViewById(R.id.com_facebook_picker_title_bar);
			// A second onStart finds the search bar already in place.
			if (rl != null && fbBox.getParent() == null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fbBox.getLayoutParams();
				if (lp == null) {
					lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				}

				RelativeLayout parent = (RelativeLayout) rl.getParent();
				lp.addRule(RelativeLayout.BELOW, rl.getId()); // sets it's position to below the facebook picker title bar

				fbBox.setLayoutParams(lp);

				// The bar is added to the title bar's parent so that the BELOW rule can position
				// it against the title bar.
				parent.addView(fbBox);

				// modify the layout of the listview
				ListView fbList = (ListView) facebookPickerLayout.findViewById(R.id.com_facebook_picker_list_view);

				RelativeLayout.LayoutParams lpp = (RelativeLayout.LayoutParams) fbList.getLayoutParams();
				if (lpp == null) {
					lpp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				}

				// The list is placed below the bar's layout so the bar does not cover the first
				// rows; picker_searchbox_layout has to be a view inside the added bar.
				lpp.addRule(RelativeLayout.BELOW, parent.findViewById(R.id.picker_searchbox_layout).getId());
				fbList.setLayoutParams(lpp);

			}
		}

	}

	private void finishActivity() {
		final Intent returnIntent = new Intent();
		// Each selected user becomes an object with "name" and "id" keys; for two picks the extra
		// looks like [{"name":"A","id":"1"},{"name":"B","id":"2"}].
		if (FRIEND_PICKER.equals(getIntent().getData()) && friendPickerFragment != null) {
			try {
				JSONArray array = new JSONArray();
				JSONObject jsonObject;
				for (GraphUser user : friendPickerFragment.getSelection()) {
					jsonObject = new JSONObject();
					jsonObject.put("name", user.getName());
					jsonObject.put("id", user.getId());
					array.put(jsonObject);
				}

				returnIntent.putExtra("selectedFriends", array.toString());

			} catch (JSONException ex) {
				// If JSON building fails, no extra is added but RESULT_OK is still returned.
				ex.printStackTrace();
			}

		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}

}
