/*
 * Lets outside code mark an Observable changed, since setChanged is protected.
 */
package com.dralara.arpera;

import java.util.Observable;

public class ObservablePlus extends Observable {
	
	 public void toggleChanged() {
		    super.setChanged();
		  }
	
}
