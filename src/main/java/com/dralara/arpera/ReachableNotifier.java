package com.dralara.arpera;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

// Used to notify the UI that there is a slow internet connection - register a <ReachableState> to get notified
// Use:
//      <1>Call 'startTimerForRequest' before request. 'onReachableSlow' in <ReachableState> will be called after 5 seconds if 'stopTimerForRequest' has not been called before.
//      <2>Call 'stopTimerForRequest' after request.   'onReachableSlow' in <ReachableState> will not be called.
public class ReachableNotifier {
	
	// Contants
	static int DELAY = 5000;
	static int PERIOD = 5000;
	
	/**
	 * One pending Timer per notification name. An entry lives from startTimerForRequest until it
	 * is stopped or its task fires; the task runs on its Timer's thread, hence a concurrent map.
	 */
	Map<String, Timer> requests = null;
	
	// Listeners
	ReachableState reachableState = null;
	
	// ReachableState used to notify listener
	public interface ReachableState {
		// Used to notify that the API Service times out
		void onReachableSlow(String notification);
		
		void onReachableGood();
		void onReachableMedium();
	}
	
	/* Constructors */
	public ReachableNotifier() {
		requests = new ConcurrentHashMap<String, Timer>();
	}
	public ReachableNotifier(int DELAY, int PERIOD) {
		requests = new ConcurrentHashMap<String, Timer>();
		
		// These are static fields, so the values apply to every ReachableNotifier and to all
		// timers started afterwards.
		ReachableNotifier.DELAY = DELAY;
		ReachableNotifier.PERIOD = PERIOD;
	}

	/* Registers a new listener */
	public void setOnReachableStateChange(ReachableState rS) {
		reachableState = rS;
	}
	
	/* Starts a new Timer for a request */
	public boolean startTimerForRequest(final String notification) {
		// Check if this notification already exists
		if (requests.containsKey(notification))
			return false;
		
		// Create a new Timer
		final Timer timer = new Timer();
		// One-shot task that fires DELAY ms later, e.g. 5000 ms = 5 s. It runs on the Timer's own
		// thread, not the UI thread.
		timer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						// Notifies this that the Server is slow
						if (reachableState != null)
							reachableState.onReachableSlow(notification);
						
						// Remove this from requests
						if (requests.containsKey(notification))
							requests.remove(notification);
						// Ends this Timer's thread; the task has run and nothing else is scheduled on it.
						timer.cancel();
					}
				},
				DELAY
		);
		
		// Add this Timer to this Notifier
		requests.put(notification, timer);
		
		// A false return earlier means a timer for this name is already pending, and no second
		// timer is started.
		return true;
	}
	
	/* Stop a recently created Timer */
	public boolean stopTimerForRequest(String notification) {
		// False when nothing is pending: the name was never started, or its timer already fired
		// and removed itself.
		if (requests.containsKey(notification)) {
			// Get this Timer
			Timer timer = requests.get(notification);
			// Stop, and remove it
			if (timer != null) {
				try {
					timer.cancel();
					timer.purge();
					// Remove 
					requests.remove(notification);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}

}
