/*
 * Pushes locally dirty tasks, tags and preferences to the server in the background and merges the
 * server's reply into local data. One lazily created shared instance holds the idle or consuming
 * state and an optional error delegate that hears about every failed push. consume queries the
 * database on a new thread and calls NirvanaWebService.sendEverything when anything is dirty. It
 * then hands the result to NirvanaEngine.mergeRemoteData before telling the caller.
 */
package com.zaltanex.android.api;

import android.content.Context;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.database.NirvanaDatabase_Preference;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class NirvanaWebService_Consumer {

	// --------------------------------------------------------------------
	// Consumer handlers
	// --------------------------------------------------------------------
	
	public interface ErrorDelegate {
		/**
		 * Called on each push failure, before the per-call ConsumerDelegate is told.
		 */
		void OnError(Exception ex);
	}
	
	public interface ConsumerDelegate {
		void onSucces();
		void onError(Exception error);
	}
	
	// --------------------------------------------------------------------
	// Consumer states
	// --------------------------------------------------------------------
	
	enum EState {
		EStateIdle,
		EStateConsuming
	};
	
	// --------------------------------------------------------------------
	// Consumer properties
	// --------------------------------------------------------------------
	
	static NirvanaWebService_Consumer kSingleton = null;
	
	/**
	 * Optional; while null, push failures reach only the per-call delegate.
	 */
	protected ErrorDelegate errorDelegate = null;
	
	// --------------------------------------------------------------------
	// Accessors
	// --------------------------------------------------------------------
	
	public void setErrorDelegate(ErrorDelegate delegate) {
		this.errorDelegate = delegate;
	}

	/**
	 * Set to consuming only once dirty data is found. It goes back to idle on a push error, after
	 * the merge completes, or when nothing is dirty.
	 */
	EState state = EState.EStateIdle;
	
	// --------------------------------------------------------------------
	// Singleton
	// --------------------------------------------------------------------
	
	public static NirvanaWebService_Consumer getInstance() {
		// Created on first use; every later call returns that same instance.
		if (NirvanaWebService_Consumer.kSingleton == null) {
			NirvanaWebService_Consumer.kSingleton = new NirvanaWebService_Consumer();
		}
		return NirvanaWebService_Consumer.kSingleton;
	}
	
	public boolean isConsuming() {
		return this.state == EState.EStateConsuming;
	}
	
	/**
	 * consume itself does not check isConsuming before starting its worker thread.
	 */
	public void consume(final Context context, final ConsumerDelegate delegate) {
		
		// The current user is read on the calling thread, before the worker thread starts.
		final User user = NirvanaEngine.getInstance().getCurrentUser();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<Task> tasks = NirvanaDatabase_Task.queryAllDirtyTasks();
				final List<Tag> tags = NirvanaDatabase_Tag.queryAllDirtyTags();
				final List<Preference> preferences = NirvanaDatabase_Preference.queryAllDirtyPreferences();
				if (tasks.size() > 0 || tags.size() > 0 || preferences.size() > 0) {
					// The state changes only after the three queries, so isConsuming still returns
					// false while the database is being read.
					NirvanaWebService_Consumer.getInstance().state = EState.EStateConsuming;
					NirvanaWebService.sendEverything(
							context, 
							user, 
							tasks, 
							tags, 
							preferences, 
							new NirvanaWebService.SendEverythingHandler() {
						
						@Override
						public void onProgress(float progress) {
						}
						
						@Override
						public void onError(final Exception error) {
							if (NirvanaWebService_Consumer.getInstance().errorDelegate != null) {
								NirvanaWebService_Consumer.getInstance().errorDelegate.OnError(error);
							}
							
							// State returns to idle before the caller's delegate runs, so a
							// consume started from inside onError sees an idle consumer.
							NirvanaWebService_Consumer.getInstance().state = EState.EStateIdle;
							
							if (error instanceof NirvanaWebServiceException) {
								
							}
							
							if (delegate != null) {
								delegate.onError(error);
							}
						}
						
						@Override
						public void onSucces(Date lastFetchDate, 
								User updatedUser,
								List<Task> updatedOrCreatedTasks,
								Set<String> taskIdentifiersToDelete,
								List<Tag> updatedOrCreatedTags,
								Set<String> tagIdentifiersToDelete,
								List<Preference> updatedOrCreatedPreferences) {
							
							// State stays consuming until the merge reports completion; only then
							// is the caller told of success.
							NirvanaEngine.getInstance().mergeRemoteData(
									context, 
									lastFetchDate, 
									updatedUser, 
									updatedOrCreatedTasks, 
									taskIdentifiersToDelete, 
									updatedOrCreatedTags, 
									tagIdentifiersToDelete, 
									updatedOrCreatedPreferences, 
									new NirvanaEngine.MergeRemoteDataDelegate() {
								
								@Override
								public void onCompletion() {
									NirvanaWebService_Consumer.getInstance().state = EState.EStateIdle;
									if (delegate != null) {
										delegate.onSucces();
									}
								}
							});
						}
						});						
				} else {
					// When all three lists are empty, no request is made and the caller receives
					// an error carrying kNoDirtyDataError instead of success.
					NirvanaWebService_Consumer.getInstance().state = EState.EStateIdle;
					if (delegate != null) {
						delegate.onError(new NirvanaWebServiceException(NirvanaWebServiceException.kNoDirtyDataError, 
								                                        "No dirty data to push"));
					}
				}
			}
		}).start();
	}
}
