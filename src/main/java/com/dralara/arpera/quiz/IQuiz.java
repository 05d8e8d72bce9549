/*
 * Declares a quiz session client. start opens the session with a server address and port, the
 * player's id and name, and a session token. A doOn handler for each event kind then takes that
 * event's JSON object, and process and close complete the lifecycle. setVisualInterfaces hands
 * over the named views along with a context.
 */
package com.dralara.arpera.quiz;

import android.content.Context;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IQuiz {

	public static final String DDEBUG = "DEBUG";
	public static final String DERROR = "ERROR";
	
	/**
	 * Integer codes 0 to 5 for the connect, start, question, result, cancel and finish events;
	 * doOnUpdate has no code among these.
	 */
	public static final int OnConnect = 0; 
	public static final int OnStart = 1;	
	public static final int OnQuestion = 2;
	public static final int OnResult = 3;
	public static final int OnCancel = 4;
	public static final int onFinish = 5;

	public void start(String address, Integer port, String correrId , String correrName, String session) throws UnknownHostException, IOException, ClassNotFoundException;

	public void doOnConnect(JSONObject jObject) throws JSONException;
	
	public void doOnStart(JSONObject jObject) throws JSONException;
	
	public void doOnQuestion(JSONObject jObject) throws JSONException;
	
	public void doOnUpdate(JSONObject jObject) throws JSONException;
	
	public void doOnResult(JSONObject jObject) throws JSONException;

	public void doOnCancel(JSONObject jObject) throws JSONException;

	/**
	 * Unlike the other handlers, this one declares no JSONException, so any parsing inside it must
	 * handle its own errors.
	 */
	public void doOnFinish(JSONObject jObject);
	
	public void process();

	public void close();

	public void setVisualInterfaces(Map<String, VInterfaces> visualInterfaces,Context ctx);
}
