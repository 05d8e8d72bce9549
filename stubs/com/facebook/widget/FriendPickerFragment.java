package com.facebook.widget;

import android.os.Bundle;

import com.facebook.StandIn;
import com.facebook.model.GraphUser;

import java.util.List;

/** Stand-in for the Facebook SDK 3.x FriendPickerFragment: picks among the stand-in's friends. */
public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public FriendPickerFragment() {
	}

	public FriendPickerFragment(Bundle args) {
	}

	@Override
	List<GraphUser> items() {
		return StandIn.friends();
	}
}
