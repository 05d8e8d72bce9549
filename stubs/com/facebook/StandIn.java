package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in helper of the Facebook SDK stand-in: reads the local account and its friends from
 * com/facebook/standin.properties and posts callbacks on the main looper.
 */
public final class StandIn {

	private static Properties props;

	public static synchronized String get(String key) {
		if (props == null) {
			props = new Properties();
			try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream("com/facebook/standin.properties")) {
				props.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("com/facebook/standin.properties not found", e);
			}
		}
		return props.getProperty(key);
	}

	public static GraphUser account() {
		return new GraphUser(get("id"), get("name"));
	}

	public static List<GraphUser> friends() {
		List<GraphUser> list = new ArrayList<GraphUser>();
		for (int i = 1; get("friend." + i + ".id") != null; i++) {
			list.add(new GraphUser(get("friend." + i + ".id"), get("friend." + i + ".name")));
		}
		return list;
	}

	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Hands a screen's result to the activity that asked for it, as Android does on its return. */
	static void result(Activity activity, int requestCode, int resultCode) {
		try {
			Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
			m.setAccessible(true);
			m.invoke(activity, requestCode, resultCode, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
