/*
 * Creates the local database and the root view controller, and keeps remote data in sync for a
 * saved user whenever the window enters the foreground or the background. When the user confirms
 * exit, it starts a sync, moves the task to the back and finishes the activity once the sync
 * reports success or error. A timer set to fire after fifteen minutes finishes the activity if
 * neither callback arrives. The willExit flag and killAppTimer are shared by the exit dialog, the
 * sync callbacks and the lifecycle hooks.
 */
package com.zaltanex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zaltanex.android.database.NirvanaDatabase;
import com.zaltanex.android.models.User;
import com.obnovia.appcorekit.ui.controller.CKViewController;
import com.obnovia.appcorekit.ui.controller.CKWindow;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_Main extends CKWindow {

	/**
	 * Non-null only while an exit sync is pending; cleared by killApp and by onEnterForeground.
	 */
	protected Timer killAppTimer = null;
	/**
	 * Set once the user confirms exit; sync callbacks finish the activity only while it is still
	 * true.
	 */
	protected boolean willExit = false;

	/**
	 * called to create the root view controller
	 * 
	 * The MainViewController manages the startup Flow of the application.
	 */
	public CKViewController onCreateRootViewController() {
		
		//Initialize Database;
		NirvanaDatabase.initializeDatabase(this);
		
		//create and start the main flow
		return FlowManager_Main.getInstance().onCreateMainViewController(this);
	}

	@Override
	protected void onEnterForeground() {
		// Returning to the foreground cancels a pending exit: a sync that completes afterwards
		// sees willExit false and leaves the activity open, and the backstop timer no longer
		// fires.
		willExit = false;
		Timer timer = killAppTimer;
		if(timer != null) {
			timer.cancel();
			killAppTimer = null;
		}
		User savedUser = NirvanaEngine.getInstance().getCurrentUser();
		if(savedUser != null) {
			// The result is ignored; both delegate methods are empty.
			NirvanaEngine.getInstance().synchronizeRemoteData(this, false, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onError(Exception e) {
				}
			});
		}
	}
	
	@Override
	protected void onWillExitWindow() {
		
		final Activity_Main main = this;
		new AlertDialog.Builder(this)
	        .setIcon(R.drawable.ic_launcher)
	        .setTitle(getResources().getString(R.string.exit))
	        .setMessage(getResources().getString(R.string.exitText))
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	            	willExit = true;
	            	User savedUser = NirvanaEngine.getInstance().getCurrentUser();
	        		if(savedUser != null) {
	        			//Fallback in case the synchronization never terminates
	        			killAppTimer = new Timer();
	        			killAppTimer.schedule(new TimerTask() { 
	        				   @Override 
	        				   public void run() { 
	        					   // TimerTask runs on the Timer's own background thread, so here
	        					   // finish is called from that thread rather than the UI thread.
	        					   killApp();
	        				   }
	        				   
	        				}, 900*1000); //15 minutes
	        			
	        			//synchronize data
	        			NirvanaEngine.getInstance().synchronizeRemoteData(main, false, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
	        				@Override
	        				public void onSuccess() {
	        					if(willExit) {
	        						main.killApp();
	        					}
	        				}
	        				@Override
	        				public void onError(Exception e) {
	        					if(willExit) {
	        						main.killApp();
	        					}
	        				}
	        			});
	        			
	        			//will move task to back
	        			moveTaskToBack(true);
	            		}
	        		else {
	        			//will move task to back
	        			moveTaskToBack(true);
	        			// Without a saved user there is nothing to sync, so the activity finishes
	        			// at once.
	        			killApp();
	        		}
	            	
	            }

	        })
	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        })
	        .create().show(); 
	}
	
	/**
	 * Called by the sync callbacks, by the timer, or directly; cancelling the timer here prevents
	 * a second finish after a sync callback has already run.
	 */
	protected void killApp(){
		//Trying to kill/stop some Threads
		finish();//force
		Timer timer = killAppTimer;
		if(timer != null) {
			timer.cancel();
			killAppTimer = null;
		}
	}
	
	public void onEnterBackground() {
		// If we are exiting, we will synch already
		if(!willExit) {
			// First lets check if the current user has a save session
			User savedUser = NirvanaEngine.getInstance().getCurrentUser();
			if(savedUser != null) {
				// Same fire-and-forget sync as on entering the foreground.
				NirvanaEngine.getInstance().synchronizeRemoteData(this, false, true, new NirvanaEngine.SynchronizeRemoteDataDelegate() {
					@Override
					public void onSuccess() {
					}
					@Override
					public void onError(Exception e) {
					}
				});
			}
		}
	}
}
