/*
 * Wraps the remote service's calls for signing in, signing out, creating an account, pulling all
 * changes and pushing local changes. Each public method builds a map of form parameters and passes
 * it, with optional query parameters, to NirvanaWebService_Standard.scheduleNirvanaWebRequest. It
 * then adapts that layer's progress, error and completion callbacks to a handler interface made
 * for that call. The fetch and send calls parse the reply on a newly started thread through
 * NirvanaWebService_JSON_To_Native and deliver the result on the UI thread, so their context must
 * be an Activity. The other calls report completion straight from the request layer's callback.
 */
package com.zaltanex.android.api;

import android.app.Activity;
import android.content.Context;

import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;
import com.zaltanex.android.models.UserAuthentification;
import com.obnovia.appcorekit.utils.DateUtils;
import com.obnovia.appcorekit.web.CKHttpWebRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NirvanaWebService {

	/**
	 * Receives the User built from the auth reply; onError gets either the request layer's failure
	 * or a JSONException raised while parsing that reply.
	 */
	public interface AuthenticateHandler {
		void onProgress(float progress);
		void onSucces(User user);
		void onError(Exception error);
	}
	
	public interface LogoutHandler {
		void onProgress(float progress);
		void onSucces(User user);
		void onError(Exception error);
	}
	
	public interface CreateUserAccountHandler {
		void onProgress(float progress);
		void onSucces(User user);
		void onError(Exception error);
	}
	
	/**
	 * Sends the username and hashed password in the url-encoded body and passes null for the query
	 * parameters. Logout, by contrast, adds the common request parameters and an auth token.
	 */
	public static void authenticate(Context context, UserAuthentification userAuth, final AuthenticateHandler handler) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "auth.new");
		parameters.put("u", userAuth.getUsername());
		parameters.put("p", userAuth.getHashedPassword());

		NirvanaWebService_Standard.scheduleNirvanaWebRequest(
			context,
			null, 
			CKHttpWebRequest.getUrlEncodedParameters(parameters),
			new NirvanaWebService_Standard.NirvanaWebRequestHandler() {
				@Override
				public void onProgress(float progress) {
					handler.onProgress(progress);
				}
				
				@Override
				public void onError(Exception error) {
					handler.onError(error);
				}
				
				@Override
				public void onCompletion(Date serverDate, Date clientDate, Long serverOffsetInSeconds, JSONObject jsonObject) {
					
					try {
						// Expects the reply shaped as results[0].auth; a missing key or an empty
						// results array throws JSONException, which is reported through onError
						// instead of onSucces.
						JSONObject auth = jsonObject
							.getJSONArray("results")
							.getJSONObject(0)
							.getJSONObject("auth");
												
						// serverOffsetInSeconds comes from the request layer and is passed through
						// unchanged to the parser that builds the User.
						User applicationUser = NirvanaWebService_JSON_To_Native.createUserFromJSONObject(auth, serverOffsetInSeconds);
						
						handler.onSucces(applicationUser);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.onError(e);
					}
				}
			 }	
		 );
	}
	
	/**
	 * Ends the session named by the user's auth token, which travels as a query parameter next to
	 * the common request parameters while the method name goes in the body.
	 */
	public static void logout(Context context, final User user, final LogoutHandler handler) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "auth.destroy");

		HashMap<String, String> queryParameters = NirvanaWebService_Standard.createCommonRequestParameters(context);
		queryParameters.put("authtoken", user.getAuthToken());

		NirvanaWebService_Standard.scheduleNirvanaWebRequest(
			context, 
			queryParameters, 
			CKHttpWebRequest.getUrlEncodedParameters(parameters),
			new NirvanaWebService_Standard.NirvanaWebRequestHandler() {
				@Override
				public void onProgress(float progress) {
					handler.onProgress(progress);
				}
				
				@Override
				public void onError(Exception error) {
					handler.onError(error);
				}
				
				@Override
				public void onCompletion(Date serverDate, Date clientDate, Long serverOffsetInSeconds, JSONObject jsonObject) {
					// The reply body is not inspected: any completion counts as success, and the
					// same User object the caller passed in is handed back.
					handler.onSucces(user);
				}
			 }	
		 );
	}
	
	/**
	 * Registers a new account from the User's fields. On completion the reply is ignored and the
	 * caller's own User object is returned, so nothing from the server's answer is copied onto it
	 * here.
	 */
	public static void createUserAccount(Context context, final User user, final CreateUserAccountHandler handler) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "user.create");
		parameters.put("firstname", user.getName());
		parameters.put("lastname", user.getLastName());
		parameters.put("username", user.getUsername());
		parameters.put("password", user.getHashedPassword());
		parameters.put("emailaddress", user.getEmail());
		parameters.put("prepopulatewithtasks", "android");
		parameters.put("sendemailwelcome", "true");
		// String concatenation turns the numeric offset from DateUtils.getGmtOffset() into text
		// for the form map.
		parameters.put("gmtoffset", ""+DateUtils.getGmtOffset());

		NirvanaWebService_Standard.scheduleNirvanaWebRequest(
			context, 
			null, 
			CKHttpWebRequest.getUrlEncodedParameters(parameters),
			new NirvanaWebService_Standard.NirvanaWebRequestHandler() {
				@Override
				public void onProgress(float progress) {
					handler.onProgress(progress);
				}
				
				@Override
				public void onError(Exception error) {
					handler.onError(error);
				}
				
				@Override
				public void onCompletion(Date serverDate, Date clientDate, Long serverOffsetInSeconds, JSONObject jsonObject) {
					handler.onSucces(user);
				}
			 }	
		 );
	}
	
	
	/**
	 * Results of a pull: the first argument receives the device-side date of the finished request,
	 * followed by the user and the created, updated and deleted tasks, tags and preferences.
	 */
	public interface FetchEverythingHandler {
		void onProgress(float progress);
		void onSucces(Date lastFetchDate, 
					  User updatedUser,
					  List<Task> updatedOrCreatedTasks,
					  Set<String> taskIdentifiersToDelete,
					  List<Tag> updatedOrCreatedTags,
					  Set<String> tagIdentifiersToDelete,
					  List<Preference> updatedOrCreatedPreferences);
		void onError(Exception error);
	}
	
	/**
	 * Pulls every change since the user's last server fetch. Unlike the other calls, all
	 * parameters go in the query map, the body is null, and createCommonRequestParameters is not
	 * used.
	 */
	public static void fetchEverything(
			final Context context, 
			final User user, 
			final FetchEverythingHandler handler) {
		
		final Date lastServerFetchDate = user.getLastServerFetchedDate();
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("method", "everything");
		// since is in whole seconds: a last fetch at 1,700,000,000,500 ms becomes 1700000000. With
		// no previous fetch the string 0 is sent.
		parameters.put("since", ""+(lastServerFetchDate != null?lastServerFetchDate.getTime()/1000:"0"));
		parameters.put("authtoken", user.getAuthToken());
		
		NirvanaWebService_Standard.scheduleNirvanaWebRequest(
				context, 
				parameters, 
				null,
				new NirvanaWebService_Standard.NirvanaWebRequestHandler() {
					@Override
					public void onProgress(float progress) {
						handler.onProgress(progress);
					}
					
					@Override
					public void onError(Exception error) {
						handler.onError(error);
					}
					
					@Override
					public void onCompletion(final Date serverDate, 
							                 final Date clientDate, 
							                 final Long serverOffsetInSeconds, 
							                 final JSONObject jsonObject) {
						// The reply is parsed on a new thread rather than inside the request
						// layer's callback. Both outcomes are posted back to the UI thread, which
						// needs context to be an Activity, or the cast throws ClassCastException.
						new Thread (new Runnable() {
							@Override
							public void run() {
								
								NirvanaWebService_JSON_To_Native.createEverythingFromJSONObject(jsonObject, user, serverOffsetInSeconds, new NirvanaWebService_JSON_To_Native.CreateEverythingFromJSONObjectHandler() {
									
									@Override
									public void onResults(final User updatedUser, final List<Task> updatedOrCreatedTasks, final Set<String> taskIdentifiersToDelete, final List<Tag> updatedOrCreatedTags, final Set<String> tagIdentifiersToDelete, final List<Preference> updatedOrCreatedPreferences) {
										
										// Stamps the returned user with the server's and the
										// device's dates for this reply, still on the worker
										// thread. A later fetch or send made with this user object
										// then uses serverDate as its since value.
										updatedUser.setLastServerFetchedDate(serverDate);
										updatedUser.setLastFetchedDate(clientDate);
										
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// clientDate, not serverDate, is what the handler
												// receives as lastFetchDate.
												handler.onSucces(clientDate,
														updatedUser,
														updatedOrCreatedTasks,
														taskIdentifiersToDelete,
														updatedOrCreatedTags,
														tagIdentifiersToDelete,
														updatedOrCreatedPreferences);
											}
										});
										
									}
									
									@Override
									public void onError(final Exception error) {
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handler.onError(error);
											}
										});
									}
								});
							}
						}).start();
					}
				 }	
			 );
		
		
	} 
	
	
	/**
	 * Same result shape as FetchEverythingHandler, filled from the server's reply to a push.
	 */
	public interface SendEverythingHandler {
		void onProgress(float progress);
		void onSucces(Date lastFetchDate, 
					  User updatedUser,
					  List<Task> updatedOrCreatedTasks,
					  Set<String> taskIdentifiersToDelete,
					  List<Tag> updatedOrCreatedTags,
					  Set<String> tagIdentifiersToDelete,
					  List<Preference> updatedOrCreatedPreferences);
		void onError(Exception error);
	}
	
	
	/**
	 * Pushes the given local tasks, tags and preferences as a JSON body and reads the server's
	 * changes from the same reply.
	 */
	public static void sendEverything(
			final Context context, 
			final User user, 
			List<Task> tasks,
			List<Tag> tags,
			List<Preference> preferences,
			final SendEverythingHandler handler) {
		
		final Date lastServerFetchDate = user.getLastServerFetchedDate();
		
		// The query carries the common request parameters plus since, the auth token and api=json;
		// since is computed in seconds exactly as in fetchEverything.
		HashMap<String, String> parameters = NirvanaWebService_Standard.createCommonRequestParameters(context);
		parameters.put("since", ""+(lastServerFetchDate != null?lastServerFetchDate.getTime()/1000:"0"));
		parameters.put("authtoken", user.getAuthToken());
		parameters.put("api", "json");

		// The payload string is built on the caller's thread before scheduling, so changes made to
		// the lists afterwards do not alter this request.
		String payload = NirvanaWebService_Native_To_JSON.createJSONPayloadForSavingEverything(tasks, tags, preferences);
		
		NirvanaWebService_Standard.scheduleNirvanaWebRequest(
				context, 
				parameters, 
				payload,
				new NirvanaWebService_Standard.NirvanaWebRequestHandler() {
					@Override
					public void onProgress(float progress) {
						handler.onProgress(progress);
					}
					
					@Override
					public void onError(Exception error) {
						handler.onError(error);
					}
					
					@Override
					public void onCompletion(final Date serverDate, 
							                 final Date clientDate, 
							                 final Long serverOffsetInSeconds, 
							                 final JSONObject jsonObject) {
						// Same background parse and UI-thread delivery as fetchEverything, with
						// the same requirement that context be an Activity.
						new Thread (new Runnable() {
							@Override
							public void run() {
								NirvanaWebService_JSON_To_Native.createEverythingFromJSONObject(jsonObject, user, serverOffsetInSeconds, new NirvanaWebService_JSON_To_Native.CreateEverythingFromJSONObjectHandler() {
									
									// Unlike the fetch path, the returned user's fetch dates are
									// not set here before the user is passed on.
									@Override
									public void onResults(final User updatedUser, final List<Task> updatedOrCreatedTasks, final Set<String> taskIdentifiersToDelete, final List<Tag> updatedOrCreatedTags, final Set<String> tagIdentifiersToDelete, final List<Preference> updatedOrCreatedPreferences) {
										
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handler.onSucces(clientDate,
														updatedUser,
														updatedOrCreatedTasks,
														taskIdentifiersToDelete,
														updatedOrCreatedTags,
														tagIdentifiersToDelete,
														updatedOrCreatedPreferences);
											}
										});
										
									}
									
									@Override
									public void onError(final Exception error) {
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												handler.onError(error);
											}
										});
									}
								});
							}
						}).start();
					}
				});
		
	} 
}
