/*
 * Builds the picker's title bar and multiple-choice list in code and fills the list synchronously
 * from items() through the filter, with checks restored from the kept ids. The SDK's fragment
 * instead loads its items with a Graph API request, so here no request is made and loadData only
 * checks that the active session is open before refilling.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK 3.x PickerFragment: a title bar (id com_facebook_picker_title_bar,
 * with the title and a done button) above a multiple-choice ListView (id
 * com_facebook_picker_list_view) of the items the filter keeps. The selection survives reloads.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	public interface GraphObjectFilter<T> {
		boolean includeItem(T graphObject);
	}

	private OnErrorListener onErrorListener;
	private OnDoneButtonClickedListener onDoneButtonClickedListener;
	private GraphObjectFilter<T> filter;
	private String doneButtonText = "Done", titleText = "";
	private final List<T> shown = new ArrayList<T>();
	private final Set<Object> selected = new HashSet<Object>();
	private RelativeLayout root;
	private ListView listView;

	abstract List<T> items();

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		onDoneButtonClickedListener = listener;
	}

	public void setFilter(GraphObjectFilter<T> filter) {
		this.filter = filter;
	}

	public void setDoneButtonText(String text) {
		doneButtonText = text;
	}

	public void setTitleText(String text) {
		titleText = text;
	}

	/** The fragment's layout, which holds the title bar and the list; null before the view exists. */
	public View getTitleBar() {
		return root;
	}

	private static int id(Context c, String name) {
		int id = c.getResources().getIdentifier(name, "id", c.getPackageName());
		return id != 0 ? id : View.generateViewId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = getActivity();
		root = new RelativeLayout(c);
		RelativeLayout titleBar = new RelativeLayout(c);
		titleBar.setId(id(c, "com_facebook_picker_title_bar"));
		TextView title = new TextView(c);
		title.setText(titleText);
		titleBar.addView(title);
		Button done = new Button(c);
		done.setText(doneButtonText);
		done.setOnClickListener(v -> {
			if (onDoneButtonClickedListener != null) {
				onDoneButtonClickedListener.onDoneButtonClicked(this);
			}
		});
		RelativeLayout.LayoutParams dp = new RelativeLayout.LayoutParams(-2, -2);
		dp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		titleBar.addView(done, dp);
		root.addView(titleBar, new RelativeLayout.LayoutParams(-1, -2));
		listView = new ListView(c);
		listView.setId(id(c, "com_facebook_picker_list_view"));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener((parent, view, position, rowId) -> {
			Object key = shown.get(position).getProperty("id");
			if (listView.isItemChecked(position)) {
				selected.add(key);
			} else {
				selected.remove(key);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		root.addView(listView, lp);
		fill();
		return root;
	}

	private void fill() {
		shown.clear();
		List<String> names = new ArrayList<String>();
		for (T item : items()) {
			if (filter == null || filter.includeItem(item)) {
				shown.add(item);
				names.add(String.valueOf(item.getProperty("name")));
			}
		}
		if (listView != null) {
			listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
			for (int i = 0; i < shown.size(); i++) {
				listView.setItemChecked(i, selected.contains(shown.get(i).getProperty("id")));
			}
		}
	}

	public void loadData(boolean forceReload) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			if (onErrorListener != null) {
				onErrorListener.onError(this, new FacebookException("Session is not open"));
			}
			return;
		}
		fill();
	}

	/** The checked items, in list order. */
	public List<T> getSelection() {
		List<T> selection = new ArrayList<T>();
		for (T item : items()) {
			if (selected.contains(item.getProperty("id"))) {
				selection.add(item);
			}
		}
		return selection;
	}
}
