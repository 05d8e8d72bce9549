package com.dralara.arpera;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

// Handles Observing part
public class ObservingService extends Observable {

	// Observing service
	private static ObservingService instance = null;
	/**
	 * One ObservablePlus per notification name. addObserver creates it on first use and
	 * removeNotification drops it.
	 */
	HashMap<String,ObservablePlus> observables = null;
	
	/* Contructor */
	private ObservingService() {
		// Create HashMap
		observables = new HashMap<String, ObservablePlus>();
	}
	
	/* Returns an instance of this <ObservingService> */
	public static synchronized ObservingService getInstance() {
		// synchronized so that concurrent first calls still create only one shared instance.
		if (instance == null)
			instance = new ObservingService();
		
		return instance;
	}
	
	/* Add's a given observer to a given notification */
	public void addObserver(String notification, Observer observer) {		
		ObservablePlus obs = observables.get(notification);
		
		if (obs == null) {
			// Create an observable node for this
			obs = new ObservablePlus();
			// Add observer to it
			obs.addObserver(observer);
			// Put in HashMap
			observables.put(notification, obs);
		}
		else {
			// If we are here means there's already a set up observers for this given notification, so we will just append
			obs.addObserver(observer);
			// And update node
			observables.put(notification, obs);
		}
	}
	
	/* Remove Observer from a given Notification */
	public void removeObserver(String notification, Observer observer) {
		// Get the observable that matches this notification
		ObservablePlus obs = observables.get(notification);
		
		if (obs != null) {
			// Remove observer
			obs.deleteObserver(observer);
		}
	}
	
	/* Remove observer from every nodes */
	public void removeObserver(Observer observer) {
		// Iterate over every notifications
		Iterator<ObservablePlus> it = observables.values().iterator();
		while (it.hasNext()) {
			ObservablePlus obs = it.next();
			if (obs != null)
				obs.deleteObserver(observer);
		}
	}
	
	/* Removes a given Observable node */
	public void removeNotification(String notification) {
		// Observers registered on the removed node get no further posts. A later addObserver for
		// the same name starts a fresh, empty node.
		observables.remove(notification);
	}
	
	/* Post's a given notification to all Observers that are registered for this given notification */
	public void postNotification(String notification, Object object) {
		Log.d("Arpera", "Notifies: " + notification);
		// An unknown name, or one whose node has no observers, does nothing beyond the log line.
		ObservablePlus obs = observables.get(notification);
		
		if (obs != null) {
			// Notify all observers from that node
			obs.toggleChanged();
			if (object == null)
				obs.notifyObservers();
			else
				obs.notifyObservers(object);
		}
	}
	
}
