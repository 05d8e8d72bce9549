/*
 * Keeps usage counters: the total time spent per room id and the number of app opens. The JSON
 * constructor reads the shape that exportToJSONObject writes: an object with "timeonroom" (room id
 * to long) and "timesappopened". Exported data can therefore be passed back in to restore the
 * counters. A negative open count means counting is stopped.
 */
package com.dralara.arpera.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArperaAnalytics {

	Map<String, Long> mTimeOnRoom;
	int				mTimesAppOpened;
	
	public ArperaAnalytics() {
		this.mTimeOnRoom = new HashMap<String, Long>();
		this.mTimesAppOpened = 0;
	}
	
	public ArperaAnalytics(JSONObject analyticsData) throws JSONException {
		this();
		
		if(analyticsData != null) {
			// The names() check skips an empty timeonroom object, because org.json returns null
			// names for an empty object.
			if(analyticsData.has("timeonroom") && analyticsData.getJSONObject("timeonroom").names() != null) {
				JSONArray namesOfTimeOnRoom = analyticsData.getJSONObject("timeonroom").names();
				for (int i = 0; i < namesOfTimeOnRoom.length(); i++) {
					Long timeOnThisRoom = analyticsData.getJSONObject("timeonroom").getLong(namesOfTimeOnRoom.getString(i));
					mTimeOnRoom.put(namesOfTimeOnRoom.getString(i) , timeOnThisRoom);
				}
			}
			if(analyticsData.has("timesappopened")) {
				this.mTimesAppOpened = analyticsData.getInt("timesappopened");
			}
		}
	}
	
	// Retuns all the information in this object
	public JSONObject exportToJSONObject() throws JSONException {
		JSONObject timeOnRoom = new JSONObject();
		for (Map.Entry<String, Long> currLogE : this.mTimeOnRoom.entrySet()) {
			timeOnRoom.put(currLogE.getKey(), currLogE.getValue());
		}
		JSONObject allData = new JSONObject();
		allData.put("timeonroom", timeOnRoom);
		allData.put("timesappopened", mTimesAppOpened);
		return allData;
	}

	public long getTimeOnRoom(String roomID) {
		// Precondition: roomID must already have been recorded by appendTimePerRoom, or unboxing
		// the absent value throws.
		return this.mTimeOnRoom.get(roomID).longValue();
	}

	public String exportToJSONString() throws JSONException {
		return this.exportToJSONObject().toString();
	}

	public void appendTimePerRoom(String roomID, long time) {
		long updatedTime = time;
		// Adds to any existing total, e.g. appending 30 and then 45 for the same room stores 75.
		if(this.mTimeOnRoom.containsKey(roomID)) {
			updatedTime = updatedTime + this.mTimeOnRoom.get(roomID);
		}
		this.mTimeOnRoom.put(roomID, updatedTime);
	}
	
	public int incrementTimesAppOpened() {
		// Counts only while the value is non-negative, so after resetTimesAppOpened(true) it stays
		// at -1 until reset with false.
		if(mTimesAppOpened >= 0)
			return ++mTimesAppOpened;
		return mTimesAppOpened;
	}
	
	public int getTimesAppOpened() {
		return mTimesAppOpened;
	}
	
	public void resetTimesAppOpened(boolean stopCounter) {
		if(stopCounter)
			mTimesAppOpened = -1;
		else
			mTimesAppOpened = 0;
	}
}
