/*
 * Sends the app's HTTP requests through one shared object that holds the session values (Facebook
 * id and token, device id) and the location strings, and adds them as default params to most
 * requests. Each request method checks connectivity and starts an AsyncHttpClient call. It wraps
 * the success or failure body in a JSONObject tagged with "notification" and posts it through
 * ObservingService under that notification key. Most request variants start a timer on the
 * application's reachableNotifier when the request starts and stop it when it finishes, and they
 * show an optional progress dialog. Callers are expected to set session and location values
 * through defineInstanceDetails and defineLocationValues before requesting, since the values are
 * read only when params are built.
 */
package com.dralara.arpera.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.EnvironmentState;
import com.dralara.arpera.ObservingService;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;

import java.util.Observable;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerComunication extends Observable {

	
	/**
	 * Always "2" here. It is sent as the "api_level" param with every request that adds defaults.
	 */
	private String  api_level;
	/**
	 * The three session fields are null until defineInstanceDetails or updateDeviceId sets them.
	 * They are sent as id_facebook, token_facebook and id_device.
	 */
	private String  userFacebookAT;
	private String  userFacebookID;
	private String  deviceID;
	/**
	 * Location is kept as text. Through getInstance these stay null until defineLocationValues is
	 * called, while the three-argument constructor starts them at "", "0" and "0".
	 */
	private String 	locality;
	private String 	latitude;
	private String 	longitude;
	
	//to implement our Singleton as a service
	private static ServerComunication instance = null;
	

    /**
     * Singleton, instantiate object
     * @return http Synchronization object
     */
    public static synchronized ServerComunication getInstance() {
    	
    	// Created lazily on first call. The synchronized method keeps two threads from creating
    	// two instances. The constructors are public, so other code can still build separate
    	// instances that do not share this one's state.
    	if (instance == null) 
    		instance = new ServerComunication();

        return instance;
    }


	/**
	 * Leaves locality, latitude and longitude null, unlike the three-argument constructor.
	 */
	public ServerComunication() {
		// Without Device ID, User_Facebook ID and User FacebookToken
		api_level = "2";
		userFacebookAT = null;
		userFacebookID = null;
		deviceID = null;
		
	}

    /**
     * Changes only the device id, leaving the Facebook values as they were.
     */
    public void updateDeviceId(String devID){
        deviceID = devID;

    }
	
	/**
	 * Starts location at an empty locality and "0" coordinates, so requests sent before
	 * defineLocationValues carry those values.
	 */
	public ServerComunication(String devID, String userFacebookID, String userFacebookAT   ) {
		api_level		= "2";
		deviceID 		=  devID;
		this.userFacebookID 	=  userFacebookID;
		this.userFacebookAT		=  userFacebookAT;
		locality		= "";
		latitude		= "0";
		longitude		= "0";
	}
	
	
	/**
	 * Replaces all three session values at once. Requests already in flight keep the params they
	 * were built with.
	 */
	public void defineInstanceDetails (String devID, String userFacebookID, String userFacebookAT)
	{
		deviceID 		=  devID;
		this.userFacebookID 	=  userFacebookID;
		this.userFacebookAT		=  userFacebookAT;
	}
	
	
	/**
	 * Converts coordinates with String.valueOf, e.g. 40.5 becomes "40.5" and -3.0 becomes "-3.0".
	 */
	public void defineLocationValues (String local, double lat, double lon)
	{
		locality	=	local;
		latitude	= String.valueOf(lat);
		longitude	= String.valueOf(lon);
	}
	
	
	/**
	 * Registra un timer para la notificacion indicada.
	 * 
	 * @return true si se ha registrado, false si no se ha registrado.
	 */
	public boolean registerTimer(String currentNotification, Context currentContext)
	{
		// Returns false without touching the notifier when the context is null. The cast needs the
		// application object to be an ArperaApplication, or a ClassCastException is thrown.
		boolean result = false;
		if (currentContext != null)
		{
			result = ((ArperaApplication) currentContext.getApplicationContext()).reachableNotifier.startTimerForRequest(currentNotification);
		}
		return result;
	}
	
	
	/**
	 * Funcion que desregistra un timer.
	 * @param currentNotification Notificacion de del timer.
	 * @param currentContext Contexto de la pantalla.
	 * 
	 * @return true si se ha eliminado el timer de la lista de timers.
	 */
	public boolean unRegisterTimer(String currentNotification, Context currentContext)
	{
		// Mirrors registerTimer. The result comes from stopTimerForRequest for the same
		// notification string.
		boolean result = false;
		if (currentContext != null)
		{
			result = ((ArperaApplication) currentContext.getApplicationContext()).reachableNotifier.stopTimerForRequest(currentNotification);
		}
		return result;
	}
	

	/**
	 * Funcion de login con AsyncHttpClient
	 * @param URL url a la que se quiere hacer el Login.
	 * @param notification Notificacion para realizar el login.
	 * @param currentContext Contexto de la pantalla en la que se esta.
	 */
	public void postLogin( String URL, final String notification,  final Context currentContext) 
	{
		// Without connectivity no request is made, and onInternetFail posts a "-1" failure under
		// this notification.
		if (EnvironmentState.hasInternet(currentContext)){
	        Tools.logdebug(2, "PostLogin Started");
			AsyncHttpClient httpClient = new AsyncHttpClient();
	
			RequestParams params = new RequestParams();
			
			// Login sends only the default session, location and api_level params, with no
			// caller-supplied ones.
			params.put("id_facebook", userFacebookID);
			params.put("token_facebook", userFacebookAT);
			params.put("id_device", deviceID);
			params.put("os", "android");
			params.put("locality", locality);
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			params.put("api_level", api_level);	
			
			// The language param is added only when a context is available to read the string
			// resource.
			if (currentContext != null )
			{
				params.put("language", currentContext.getString(R.string.arpera_language));
			}
			// Unlike the other notifying variants, login registers no timer and sets no timeout. A
			// JSONObject body arrives in onSuccess(JSONObject).
			httpClient.post(URL, params,
                                        new JsonHttpResponseHandler()
                                        {
                                                // para mostrar la progressDialog en el contexto del login
                                                ProgressDialog pd = null;

                                                @Override
                                                public void onStart() {
                                                    // The dialog always shows during login when a
                                                    // context exists. Any exception from creating or
                                                    // showing it is caught, so the request goes on
                                                    // without a dialog.
                                                    if (currentContext != null )
                                                    {
                                                        try {
                                                            pd = new ProgressDialog(currentContext);

                                                            pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                            pd.setMessage(currentContext.getString(R.string.login_login_dialog_text));
                                                            pd.show();
                                                        }catch (Exception e){e.printStackTrace();}
                                                    }
                                                }

                                                @Override
                                        		public void onSuccess(JSONObject response) {
                                                    Tools.logdebug(2, "SuccessObject on PostLogin "+ notification +": "+ response);

                                        			// tag the response with its notification and post it
                                        			// through the observing service
                                            		try {
                                            			
                                            			// The server's object is tagged in place and posted
                                            			// itself, so subscribers see the server keys plus
                                            			// "notification".
                                            			response.put("notification", notification);
                                            		} catch (JSONException e) {
                                            			e.printStackTrace();
                                            		}
                                                    onSuccessUpdate(response, notification);
                                                }

                                                @Override
                                                public void onFailure(Throwable e) {

                                                            Tools.logerror(2, "Failure on PostLogin "+notification+": "+ e.getMessage());

                                                            // The failure payload is {"failure": code,
                                                            // "notification": name}. For example, a 401 response
                                                            // gives "401", and a non-HTTP throwable gives "000".
                                                            JSONObject jobj = new JSONObject();
                                                            try {

                                                                jobj.put("failure", getStatusCodeFrom(e));
                                                                jobj.put("notification", notification);
                                                            } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                            }

                                                    onFailureUpdate(jobj, notification);
                                                }

                                                @Override
                                                public void onFinish() {
                                                    // pd stays null when there was no context or the
                                                    // dialog failed in onStart, so the guard skips
                                                    // dismissal.
                                                    try {
                                                        if (pd != null){
                                                            pd.dismiss();
                                                        }
                                                    }catch (Exception e){e.printStackTrace();}
                                                   
                                                }

                                        });
		}else{
			// Posted at once, on the caller's thread, before any network work.
			onInternetFail(notification);
		}
    }
	
	
	/**
	 * Posts the params plus the default session and location params; the
	 * plain-text response is posted under the given notification.
	 */
	public void httpPostWithParams (	String URL, final String notification, 
										final Context currentContext,
										RequestParams params,
										final boolean progressdialog,
                                        final String text) {
		
		// params must be non-null here. Unlike the JSON variants, this method calls put on it
		// directly, so null would throw NullPointerException. The default keys are added to the
		// caller's own RequestParams object.
		if (EnvironmentState.hasInternet(currentContext))
		{
				
			AsyncHttpClient httpClient = new AsyncHttpClient();
			// The timeout is in milliseconds, so 20 seconds.
			httpClient.setTimeout(20000);
	
			params.put("id_facebook", userFacebookID);
			params.put("token_facebook", userFacebookAT);
			
			params.put("id_device", deviceID);
			params.put("os", "android");
			params.put("locality", locality);
			params.put("latitude", latitude);
			params.put("longitude", longitude);
			params.put("api_level", api_level);
			
				
			if (currentContext != null )
			{
				params.put("language", currentContext.getString(R.string.arpera_language));
			}
			
			
			
			httpClient.post(URL, params,
					new AsyncHttpResponseHandler() {
						
						ProgressDialog pd = null;
						
						@Override
						public void onStart() {
							
							try {
								// The timer is registered even when no dialog is requested. It
								// sits inside the try, so a failure there is printed and the
								// request still proceeds.
								registerTimer (notification, currentContext);
								
								if (currentContext != null && progressdialog )
								{
									pd = new ProgressDialog(currentContext);
									pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            
									pd.setMessage(text);
									pd.show();
								}
							}
							catch (Exception e){e.printStackTrace();}
						}
						
						@Override
						public void onSuccess(String response) {
							// The plain-text body is wrapped as {"notification": name, "response":
							// text}, so subscribers must parse the "response" string themselves.
							Tools.logdebug(2, "SuccessString on httpPostWithParams "+ notification + ": "+ response);
							
							JSONObject jobj = new JSONObject();
							try {
								jobj.put("notification", notification);
								jobj.put("response", response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							onSuccessUpdate (jobj, notification);
					
						}
						
						@Override
						public void onFailure(Throwable e, String errorResponse) {
							Tools.logerror(2, "Failure on httpPostWithParams "+notification+": "+ e.getMessage() +" MSG: "+errorResponse);
							JSONObject jobj = new JSONObject();
							try {
						
								// The failure payload has the same shape as in postLogin.
								// errorResponse is only logged, not posted.
								jobj.put("failure", getStatusCodeFrom(e));
								jobj.put("notification", notification);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							onFailureUpdate(jobj, notification);
							
						}

						// Runs after success or failure. It stops the timer started in onStart,
						// then closes the dialog if one was shown.
						@Override
						public void onFinish() {

							// dismiss the loading bar
							unRegisterTimer (notification, currentContext);
							if (pd != null ) pd.dismiss();
							
						}
						
					});
		}else{
			onInternetFail(notification);
		}	
		
	}
	
	
	
	/**
	 * Like httpPostWithParams, but without the locality, latitude and longitude params.
	 */
	public void httpPostWithoutLocationDefaultParams (	String URL, final String notification, 
										final Context currentContext,
										RequestParams params,
										final boolean progressdialog,
                                        final String text) {
		
		// Same flow as httpPostWithParams, except that locality, latitude and longitude are not
		// added. Callers can supply their own location keys or none.
		if (EnvironmentState.hasInternet(currentContext))
		{
				
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setTimeout(20000);
	
			params.put("id_facebook", userFacebookID);
			params.put("token_facebook", userFacebookAT);
			
			params.put("id_device", deviceID);
			params.put("os", "android");
			// api_level and os are still sent, so the server can tell the client platform and
			// protocol level.
			params.put("api_level", api_level);
			
				
			if (currentContext != null )
			{
				params.put("language", currentContext.getString(R.string.arpera_language));
			}
			
			
			
			httpClient.post(URL, params,
					new AsyncHttpResponseHandler() {
						
						ProgressDialog pd = null;
						
						@Override
						public void onStart() {
							
							try {
								registerTimer (notification, currentContext);
								
								if (currentContext != null && progressdialog )
								{
									pd = new ProgressDialog(currentContext);
									pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            
									pd.setMessage(text);
									pd.show();
								}
							}
							catch (Exception e){e.printStackTrace();}
						}
						
						@Override
						public void onSuccess(String response) {
							// The log labels here read httpPostWithParams, so log lines from the
							// two methods look the same.
							Tools.logdebug(2, "SuccessString on httpPostWithParams "+ notification + ": "+ response);
							
							JSONObject jobj = new JSONObject();
							try {
								jobj.put("notification", notification);
								jobj.put("response", response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							onSuccessUpdate (jobj, notification);
					
						}
						
						@Override
						public void onFailure(Throwable e, String errorResponse) {
							Tools.logerror(2, "Failure on httpPostWithParams "+notification+": "+ e.getMessage() +" MSG: "+errorResponse);
							JSONObject jobj = new JSONObject();
							try {
						
								jobj.put("failure", getStatusCodeFrom(e));
								jobj.put("notification", notification);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							onFailureUpdate(jobj, notification);
							
						}

						@Override
						public void onFinish() {

							// dismiss the loading bar
							unRegisterTimer (notification, currentContext);
							if (pd != null ) pd.dismiss();
							
						}
						
					});
		}else{
			onInternetFail(notification);
		}	
		
	}
	
	
	
	
	
	/**
	 * Posts the params without a notification; the result is only logged.
	 * @param URL
	 * @param currentContext
	 * @param params
	 */
	public void httpPostWithParams (	String URL,
										final Context currentContext,
										RequestParams params ) {
		
				
		// Fire-and-forget overload with no connectivity check, timer, dialog or notification. The
		// outcome is only written to the log, and nothing is posted to observers.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(20000);

		params.put("id_facebook", userFacebookID);
		params.put("token_facebook", userFacebookAT);
		params.put("id_device", deviceID);
		params.put("os", "android");
		params.put("locality", locality);
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("api_level", api_level);
			
		if (currentContext != null )
		{
			params.put("language", currentContext.getString(R.string.arpera_language));
		}
		
		
		
		// No onStart or onFinish is overridden, so no timer is registered and there is nothing to
		// dismiss.
		httpClient.post(URL, params, new AsyncHttpResponseHandler() {
				
			@Override
			public void onSuccess(String response) {
				Tools.logdebug(2, "SuccessString on httpPostWithParams with response:"+ response);
			}
						
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// Failures go to the error log with only the throwable's message.
				Tools.logerror(2, "SuccessString on httpPostWithParams with response:" + e.getMessage() );
			}				
		});	
	
		
	}
	
	
	
	
	/**
	 * Posts the params and posts the JSON response under the given notification.
	 */
	public void httpJSONPostWithParams (	String URL, final String notification, 
										final Context currentContext,
										RequestParams params,
										final boolean progressdialog,
                                        final String text) {
		
		// Expects a JSON body. Object and array bodies are handled by separate onSuccess
		// overloads, and each failure body type by its own onFailure overload.
		if (EnvironmentState.hasInternet(currentContext))
		{
				
			Tools.logdebug(2, "Started httpJSONPost for "+ notification );
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setTimeout(20000);
	
		
			// When params is null, an empty RequestParams is sent, and none of the default
			// session, location or language keys are added.
			if (params != null) {
				params.put("id_facebook", userFacebookID);
				params.put("token_facebook", userFacebookAT);
				params.put("id_device", deviceID);
				params.put("os", "android");
				params.put("locality", locality);
				params.put("latitude", latitude);
				params.put("longitude", longitude);
				params.put("api_level", api_level);
	
				if (currentContext != null) {
					params.put("language", currentContext.getString(R.string.arpera_language));
				}
			}else
			{
				params = new RequestParams();	
			}
	
			httpClient.post(URL, params,
					new JsonHttpResponseHandler() {
						
						ProgressDialog pd = null;
						// para mostrar la progressDialog en el contexto 
						
						
						@Override
						public void onStart() {
							
							// Callback invoked right before the HTTP request is made. 
							//This can be useful to perform setup tasks 
							//such as show a progress dialog.
							registerTimer (notification, currentContext);
							
							// Timer registration comes first and sits outside the try, so only
							// dialog errors are caught here.
							if (currentContext != null && progressdialog )
							{
								try {
									pd = new ProgressDialog(currentContext);
									pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                     
									pd.setMessage(text);
									pd.show();
								}
								catch (Exception e){e.printStackTrace();}
								
							}
						}
						
						@Override
				   		public void onSuccess(JSONObject response) {
							// If the response is JSONObject instead of expected JSONArray
							Tools.logdebug(2, "SuccessString on httpJSONPostWithParams "+ notification + ": "+ response);
							
							// tag the response with its notification and post it
							// through the observing service
					    	try {
					    		// An object body is tagged in place, so the posted object is the
					    		// server's own with "notification" added.
					    		response.put("notification", notification);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    	
					    	onSuccessUpdate (response, notification);
					    	
				    	}
			    	    
			    	    @Override
			    		public void onSuccess(JSONArray response) {
			    			// If the response is JSONArray instead of expected JSONObject
			    			Tools.logdebug(2, "SuccessArray on httpJSONPostWithParams "+ notification + ": "+ response);
			    			
			    			// An array body cannot take a key, so it is wrapped as
			    			// {"notification": name, "response": array}. Subscribers must check
			    			// for the "response" key.
			    			JSONObject jobj = new JSONObject();
			    			try {
								jobj.put("notification", notification);
								jobj.put("response", response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    			onSuccessUpdate (jobj, notification);
			    			
			    		}
				        
						// The three onFailure overloads, for string, object and array error
						// bodies, all post the same payload: the status code, the throwable
						// message and the notification. The error body itself is dropped.
						@Override 
						public void onFailure(Throwable e, String errorResponse) {
							
							Tools.logerror(2, "Failure on httpJSONPostWithParams "+notification+": "+ e.getMessage());
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							onFailureUpdate(jobResponse, notification);
				    
						}
						
						@Override 
						public void onFailure(Throwable e, JSONObject errorResponse) {
							
							Tools.logerror(2, "Failure on httpJSONPostWithParams "+notification+": "+ e.getMessage());
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							onFailureUpdate(jobResponse, notification);
				    
						}
						/* Callback invoked when a request fails 
						 * and the response contains a JSONArray.
						*/
				 
						@Override 
						public void onFailure(Throwable e, JSONArray errorResponse) {
							
							Tools.logerror(2, "Failure on httpJSONPostWithParams "+notification+": "+ e.getMessage());
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							onFailureUpdate(jobResponse, notification);
				    	}
		    		
						@Override
						public void onFinish() {

							// dismiss the loading bar
							unRegisterTimer (notification, currentContext);
							// Runs after any success or failure overload, pairing with the
							// registration in onStart.
							if (pd != null ) pd.dismiss();
							
						}
					});
		}else{
			
			onInternetFail(notification);
		}
		
	}
	
	
	/**
	 * Gets the URL with the params and posts the JSON response under the given notification.
	 */
	public void httpJSONGetWithParams (	String URL, final String notification, 
										final Context currentContext,
										RequestParams params, 
										final boolean progressdialog,
                                        final String text ) {
		
		// GET counterpart of httpJSONPostWithParams. The params, defaults included, are sent in
		// the query string.
		if (EnvironmentState.hasInternet(currentContext))
		{
				
			Tools.logdebug(2, "Started httpJSONGet for "+ notification );
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.setTimeout(20000);
	
		
			if (params != null) {
				params.put("id_facebook", userFacebookID);
				params.put("token_facebook", userFacebookAT);
				params.put("id_device", deviceID);
				params.put("os", "android");
				params.put("locality", locality);
				params.put("latitude", latitude);
				params.put("longitude", longitude);
				params.put("api_level", api_level);
	
				if (currentContext != null) {
					params.put("language", currentContext.getString(R.string.arpera_language));
				}
			}else
			{
				params = new RequestParams();	
			}
	
			httpClient.get(URL, params,
					new JsonHttpResponseHandler() {
						
						// Per-request flag. It is set only in onSuccess(JSONObject) and chooses
						// between tagging in place and wrapping.
						boolean isYoutube = false;
						ProgressDialog pd = null;
						// para mostrar la progressDialog en el contexto 
						
						
						@Override
						public void onStart() {
							
							// Callback invoked right before the HTTP request is made. 
							//This can be useful to perform setup tasks 
							//such as show a progress dialog.
							registerTimer (notification, currentContext);
							
							if (currentContext != null && progressdialog )
							{
								try {
									pd = new ProgressDialog(currentContext);
									pd.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                     
									pd.setMessage(text);
									pd.show();
								}
								catch (Exception e){e.printStackTrace();}
								
							}
							
						}
						
						// This branch reads two string resources through currentContext, so an
						// object response here requires a non-null context.
						@Override
				   		public void onSuccess(JSONObject response) {
							// If the response is JSONObject instead of expected JSONArray

							if (notification.equalsIgnoreCase(currentContext.getString(R.string.notificate_GET_YOUTUBE_SEARCH_RESULTS))
									|| notification.equalsIgnoreCase(currentContext.getString(R.string.notificate_GET_YOUTUBE_VIDEO_INFO)))
							{
								// For those two notifications the object is wrapped, as
								// {"notification": name, "response": object}, instead of being
								// tagged in place.
								isYoutube = true;
							}
							
							Tools.logdebug(2, "SuccessString on httpJSONGetWithParams "+ notification + ": "+ response);
							
							JSONObject jobj = new JSONObject();
							
							try {
								if (isYoutube == false)
								{
									response.put("notification", notification);
									// Null marks the in-place case, so the check below posts the
									// original response. If put throws, jobj stays an empty object
									// and that empty object is posted.
									jobj = null;
								}
								else
								{
									// wrap the response together with its notification
									jobj.put("notification", notification);
									jobj.put("response", response);
									
								}
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    	
							if (jobj == null){
					    		onSuccessUpdate (response, notification);
					    	}
					    	else{
					    		onSuccessUpdate (jobj, notification);
					    	}
				    	}
			    	    
			    	    @Override
			    		public void onSuccess(JSONArray response) {
			    			// If the response is JSONArray instead of expected JSONObject
			    			Tools.logdebug(2, "SuccessArray on httpJSONGetWithParams "+ notification + ": "+ response);
			    			
			    			// Array bodies are always wrapped, whatever the notification.
			    			JSONObject jobj = new JSONObject();
			    			try {
								jobj.put("notification", notification);
								jobj.put("response", response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    			onSuccessUpdate (jobj, notification);
			    			
			    			
			    		}
				        
						@Override 
						public void onFailure(Throwable e, String errorResponse) {
							
							Tools.logerror(2, "Failure on httpJSONGetWithParams "+notification+": "+ e.getMessage());
							
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							onFailureUpdate(jobResponse, notification);
				    
						}
						
						@Override 
						public void onFailure(Throwable e, JSONObject errorResponse) {
							
							Tools.logerror(2, "Failure on httpJSONGetWithParams "+notification+": "+ e.getMessage());
							
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							onFailureUpdate(jobResponse, notification);
				    
						}
						/* Callback invoked when a request fails 
						 * and the response contains a JSONArray.
						*/
				 
						@Override 
						public void onFailure(Throwable e, JSONArray errorResponse) {
							
							// This overload logs at debug level, while the other failure handlers
							// log at error level. The posted payload is the same.
							Tools.logdebug(2, "Failure on httpJSONGetWithParams "+notification+": "+ e.getMessage());
							
							JSONObject jobResponse = new JSONObject();
							try {
								jobResponse.put("failure", getStatusCodeFrom(e));
								jobResponse.put("throwable", e.getMessage());
								jobResponse.put("notification", notification);
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							onFailureUpdate(jobResponse, notification);
				    	
						}
		    		
						@Override
						public void onFinish() {

							// dismiss the loading bar
							unRegisterTimer (notification, currentContext);
							if (pd != null ) pd.dismiss();
							
						}
					});
		}else{
			
			onInternetFail(notification);
		}
		
	}
	
	
	/**
	 * Posts a "-1" failure for the notification when there is no connection.
	 * @param notification
	 */
	private void onInternetFail(String notification) 
	{		
				// A failure of "-1" means no connectivity was detected, kept apart from HTTP codes
				// and from "000" for other errors.
				JSONObject jobj = new JSONObject();
				
				try {
					jobj.put("notification", notification);
					jobj.put("failure", "-1");
				}catch (JSONException e1) {
	
			e1.printStackTrace();
		}
		onFailureUpdate (jobj, notification);
	}
	
		
	//*****************************
	//  AUXILIARY METHODS COMMON
	// TO ALL COMUNICATION MODULES
	//
	//*****************************
	
	/**
	 * Function for retrieve the status code of the response from a throwed object via Exception HttpResponseException
	 * @param e
	 * @return the status code, or "000" if e is not an HttpResponseException
	 */
	public String getStatusCodeFrom(Throwable e)
	{
		// Matches on the simple class name, so only exceptions whose class is named exactly
		// HttpResponseException give their code. For example, a 404 gives "404", and a
		// SocketTimeoutException gives "000".
		String statuscode = "000";
		if (e.getClass().getSimpleName().equalsIgnoreCase("HttpResponseException"))
		{
			HttpResponseException rE = (HttpResponseException) e;	
			statuscode = String.valueOf(rE.getStatusCode());
		}
		return statuscode;
	}
	
	
	/**
	 * setChanged only flags this Observable. Delivery goes through ObservingService, keyed by the
	 * notification string, with the payload as the object posted.
	 */
	public void onSuccessUpdate(Object caller, String notification) 
	{
        setChanged();
        ObservingService.getInstance().postNotification(notification, caller);
    }
	
	/**
	 * Posts a plain string payload the same way, for callers that have no JSON to send.
	 */
	public void onFailureUpdate(String caller, String notification){
        setChanged();
        ObservingService.getInstance().postNotification(notification, caller);
}
    // Overload for JSONObject payloads.
    public void onFailureUpdate(JSONObject caller, String notification) {
        setChanged();
        ObservingService.getInstance().postNotification(notification, caller);
    }
	
}
