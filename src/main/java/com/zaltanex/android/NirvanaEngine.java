/*
 * Keeps one shared engine that caches the signed-in user, writes tasks, tags and preferences
 * through the static NirvanaDatabase_* helpers, builds new Task and Tag objects with preset state,
 * and merges server data into the local store. Registered UpdateHandler observers are called
 * through notifyUpdate after writes that ask for it. A sync runs as synchronizeRemoteData, which
 * may push first through NirvanaWebService_Consumer, then fetchAll, then mergeRemoteData, which
 * writes everything and posts the notification and completion callback to the UI thread. The save
 * methods and the merge methods both go through the same database helpers, so merges may also
 * notify.
 */
package com.zaltanex.android;

import android.app.Activity;
import android.content.Context;

import com.zaltanex.android.api.NirvanaWebService;
import com.zaltanex.android.api.NirvanaWebServiceException;
import com.zaltanex.android.api.NirvanaWebService_Consumer;
import com.zaltanex.android.database.NirvanaDatabase_Preference;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.database.NirvanaDatabase_User;
import com.zaltanex.android.models.NirvanaModelObject;
import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.ui.NestedProgessDialog;
import com.obnovia.appcorekit.utils.DateUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class NirvanaEngine {

	/**
	 * Called synchronously by notifyUpdate on whatever thread calls it; after a merge that call is
	 * posted to the UI thread.
	 */
	public interface UpdateHandler{
		public void onEngineUpdate();
	}
	
	/**
	 * Each sync that starts work ends in one of these two calls; a sync skipped because the
	 * consumer is busy calls neither.
	 */
	public interface SynchronizeRemoteDataDelegate{
		public void onSuccess();
		public void onError(Exception exception);
	}
	
	
	//---- Singleton
	static NirvanaEngine kSingleton = null;
	
	//---- vars
	protected Vector<UpdateHandler> updateHandlers = new Vector<UpdateHandler>();
	/**
	 * Loaded once from the database in the constructor and replaced only by setCurrentUser;
	 * saveUser and removeUser change the stored rows but not this field.
	 */
	protected User currentUser = null;
	
	//--- PUblics
	public static NirvanaEngine getInstance(){
		
		// Lazy creation with no locking, so the first call decides when the stored user is read.
		if(kSingleton == null){
			kSingleton = new NirvanaEngine();
		}
		
		return kSingleton;
	}
	
	NirvanaEngine(){
		
		currentUser = NirvanaDatabase_User.queryFirstUser();
	}
	
	public void registerUpdateHandler(UpdateHandler handler){
		
		// Duplicates are ignored, so each handler gets at most one call per notifyUpdate.
		if(updateHandlers.contains(handler) == false){
			updateHandlers.add(handler);
		}
	}
	
	public void unregisterUpdateHandler(UpdateHandler handler){
		
		if(updateHandlers.contains(handler) == true){
			updateHandlers.remove(handler);
		}
	}
	
	
	public void notifyUpdate(){
		// Iterates a copy so a handler may register or unregister during its callback without
		// breaking the loop over updateHandlers.
		Vector<UpdateHandler> toUpdate = new Vector<UpdateHandler>();
		toUpdate.addAll(updateHandlers);
		
		for(UpdateHandler handler: toUpdate){
			handler.onEngineUpdate();
		}
	}

	//---- User
	public void setCurrentUser(Context context, User user){
		
		// Passing null clears the field and every stored user, but sends no notification.
		currentUser = user;
		saveUser(context, currentUser);
		
		if(user != null){
			notifyUpdate();
		}
		
	}
	
	public void saveUser(Context context, User user){
		// Removing all users before inserting keeps at most one user row; a null user leaves the
		// table empty.
		NirvanaDatabase_User.removeAllUsers();

		if(user != null){
			NirvanaDatabase_User.insert(user);
		}
		
	}
	
	public User getCurrentUser(){
		return currentUser;
	}
	
	public void removeUser(User user){
		NirvanaDatabase_User.remove(user);
	}

	
	//-------- Tasks
	public void saveTasks(Context context, List<Task> tasks, boolean notifyForUpdate){
		
		// The merge code also hands already-stored, updated objects to insert, so insert is how
		// both new and changed rows get written.
		Iterator<Task> iterator = tasks.iterator();
		
		while (iterator.hasNext()) {
			Task task = iterator.next();
			NirvanaDatabase_Task.insert(task);
			
		}
		
		// Passing false lets callers write several batches and notify once, as mergeRemoteData
		// does.
		if(notifyForUpdate){
			notifyUpdate();
		}
	}
	
	public void saveTask(Context context, Task task, boolean notifyForUpdate){
		
		NirvanaDatabase_Task.insert(task);
		
		if(notifyForUpdate){
			notifyUpdate();
		}
	}

	//-------- Tags
	public void saveTags(Context context, List<Tag> tags, boolean notifyForUpdate){
		
		Iterator<Tag> iterator = tags.iterator();
		
		while (iterator.hasNext()) {
			Tag tag = iterator.next();
			NirvanaDatabase_Tag.insert(tag);
		}
		
		if(notifyForUpdate){
			notifyUpdate();
		}
	}
	
	/**
	 * Unlike the list version, a single tag save always notifies.
	 */
	public void saveTag(Context context, Tag tag){
		
		NirvanaDatabase_Tag.insert(tag);
		notifyUpdate();
	}
	
	
	/**
	 * Same as the Context overload; createDefaultTagForWaiting uses this one.
	 */
	public void saveTag(Tag tag){
		NirvanaDatabase_Tag.insert(tag);
		notifyUpdate();
	}
	
	//-------- Preferences
	public void savePreferences(Context context, List<Preference> prefs, boolean notifyForUpdate){
		
		Iterator<Preference> iterator = prefs.iterator();
		
		while (iterator.hasNext()) {
			Preference pref = iterator.next();
			NirvanaDatabase_Preference.insert(pref);
		}
		
		if(notifyForUpdate){
			notifyUpdate();
		}
	}
	
	/**
	 * Always notifies, unlike savePreferences with false.
	 */
	public void savePreference(Context context, Preference pref){
		
		NirvanaDatabase_Preference.insert(pref);
		notifyUpdate();
	}
	
	
	//------------ Factory
	public Task createTaskForInbox(){
		Task task = new Task();
		// State is stored as the enum ordinal, so stored values depend on the declaration order of
		// ETaskState. Inbox tasks get no area tag, unlike most other factories.
		task.setState(Task.ETaskState.ETaskStateInbox.ordinal());
		
		return task;
	}
	
	public Task createTaskForNext(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateNext.ordinal());
		applyAreaTag(task);
		
		return task;
	}
	
	public Task createTaskForLater(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateLater.ordinal());
		applyAreaTag(task);
		
		return task;
		
	}
	
	public Task createTaskForScheduled(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateScheduled.ordinal());
		
		//Tomorrow
		Calendar calendar = Calendar.getInstance();
	    // Adding one DAY_OF_YEAR keeps the time of day and rolls the year, e.g. Dec 31 10:00
	    // becomes Jan 1 10:00.
	    calendar.setTime(new Date(System.currentTimeMillis()));
	    calendar.add(Calendar.DAY_OF_YEAR, 1);
		
		task.setStartDate(calendar.getTime());
		applyAreaTag(task);
		
		return task;
	}
	
	public Task createTaskForWaiting(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateWaiting.ordinal());
		
		// May write the default tag and notify handlers as a side effect of building this task.
		Tag tag = createDefaultTagForWaiting();
		task.setWaitingFor(tag.getKey());
		applyAreaTag(task);
		
		return task;
	}
	
	public Task createTaskForSomeday(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateSomeday.ordinal());
		applyAreaTag(task);

		return task;
	}
	
	public Task createTaskForFocus(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateNext.ordinal());
		task.setFocus(true);
		// The sequence value is the current time in milliseconds.
		task.setSeqt(DateUtils.now().getTime());
		applyAreaTag(task);
        
		return task;
	}
	
	public Task createTaskForProjects(){
		Task task = new Task();
		task.setType(Task.ETaskType.ETaskTypeProject.ordinal());
		task.setState(Task.ETaskState.ETaskStateActiveProject.ordinal());
		applyAreaTag(task);
		
		return task;
	}
	
	public Task createTaskForProject(Task projectTask){
		Task task = new Task();
		// Children link to their project by id and take no area tag; their type stays the Task
		// default.
		task.setParent(projectTask.getId());
		task.setState(Task.ETaskState.ETaskStateNext.ordinal());

		return task;
	}
	
	public Task createTaskForReferences(){
		
		Task task = new Task();
		task.setType(Task.ETaskType.ETaskTypeReferenceList.ordinal());
		task.setState(Task.ETaskState.ETaskStateReference.ordinal());
		applyAreaTag(task);
		
		return task;
	}
	
	
	/**
	 * Reference items join their list by id, with item type and reference state and no area tag.
	 */
	public Task createTaskForReference(Task referenceTask){
		Task task = new Task();
		task.setParent(referenceTask.getId());
		
		task.setType(Task.ETaskType.ETaskTypeReferenceItem.ordinal());
		task.setState(Task.ETaskState.ETaskStateReference.ordinal());

		return task;
	}
	
	public Task createTaskForContext(Tag contextTag){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateInbox.ordinal());
		applyAreaTag(task);
		// A null context gives a plain Inbox task with only the area tag.
		if(contextTag != null){
			task.addTag(contextTag);
		}
		
		return task;
	}
	
	public Task createTaskForLogBook(){
		Task task = new Task();
		task.setDone(true);
		task.setState(Task.ETaskState.ETaskStateLogBook.ordinal());
		applyAreaTag(task);
		
		return task;
	}
	
	public Task createTaskForTrash(){
		Task task = new Task();
		task.setState(Task.ETaskState.ETaskStateInbox.ordinal());
		applyAreaTag(task);
		
		return task;
	}

	public void applyAreaTag(Task task){
		
		// The area comes from the current filter; the tag is applied only when the key is
		// non-null, non-empty and not the unassigned-areas key.
		String currentArea = UserPreferences.getInstance().getFilters().getAreaTagKey();
		
		if (currentArea != null && 
				currentArea.equalsIgnoreCase("") == false && 
				currentArea.equalsIgnoreCase(Tag.kUnassignedAreas) == false) {
			
			//Apply Area
			Tag areaTag = NirvanaDatabase_Tag.synchronouslyQueryTagWithKey(currentArea);
			task.addTag(areaTag);
           }
		
	}
	
	public Tag createTagForContext(){
		Tag tag = new Tag();
		tag.setType(Tag.ETagType.ETagTypeContext.ordinal());
		
		return tag;
	}
	
	
	public Tag createDefaultTagForWaiting(){
		Tag tag = new Tag();
		// The key is fixed, and the tag is saved only when no tag with that key exists, so
		// repeated calls write and notify once.
		tag.setKey("Somebody");
		tag.setType(Tag.ETagType.ETagTypeContact.ordinal());
		
		//Save Default Somebody
		if(NirvanaDatabase_Tag.synchronouslyQueryTagWithKey(tag.getKey()) == null){
			saveTag(tag);
		}
		
		return tag;
	}
	
	
	public void collectDoneTasksInLogBook(final Context context){
		
		// The delegate gets the matching done tasks; each is moved to LogBook state and all are
		// saved with a single notification.
		NirvanaDatabase_Task.synchronouslyQueryAllDoneTasksToCollectInLogBook(new NirvanaDatabase_Task.QueryTasksDelegate() {
			
			@Override
			public void onResult(List<Task> tasks) {
				for (Task task : tasks) {
					task.setState(Task.ETaskState.ETaskStateLogBook.ordinal());
				}
				
				NirvanaEngine.getInstance().saveTasks(context, tasks, true);
			}
		});
	}
	
	public void emptyTrash(final Context context){
		
		NirvanaDatabase_Task.synchronouslyQueryAllTasksInTrash(new NirvanaDatabase_Task.QueryTasksDelegate() {
			
			@Override
			public void onResult(List<Task> tasks) {
				for (Task task : tasks) {
					// Trashed tasks are kept as rows in Deleted state rather than removed.
					task.setState(Task.ETaskState.ETaskStateDeleted.ordinal());
				}
				
				NirvanaEngine.getInstance().saveTasks(context, tasks, true);
			}
		});
	}

	public void clearForNextUser(Context context) {
		
		//We remove the user
		setCurrentUser(context, null);
		
		//We delete all previous data
		NirvanaDatabase_Task.removeAllTasks();
		// setCurrentUser(null) has already cleared the user field and user rows; these calls wipe
		// the remaining tables.
		NirvanaDatabase_Tag.removeAllTags();
		NirvanaDatabase_Preference.removeAllPreferences();
		NirvanaDatabase_User.removeAllUsers();
		
	}
	
	public interface MergeRemoteDataDelegate{
		public void onCompletion();
	}
	
	/**
	 * Applies one server response: stores the user, deletes listed tasks and tags, merges the
	 * updated lists, then on the UI thread notifies if anything changed and always calls
	 * onCompletion. The context must be an Activity because of the cast below.
	 */
	public void mergeRemoteData(Context context, Date lastFetchDate, User user, List<Task> updatedTasks,
            Set<String> taskIdentifiersToDelete, List<Tag> updatedTags, Set<String> tagIdentifiersToDelete,
            List<Preference> updatedPreferences, final MergeRemoteDataDelegate delegate){
		
		//We save the new user
		saveUser(context, user);
		
		//We delete previous ones
		NirvanaDatabase_Task.removeTasksWithIdentifiers(taskIdentifiersToDelete);
		// Deletes run before merges, so an id both deleted and updated ends up present again.
		NirvanaDatabase_Tag.removeTagsWithKeys(tagIdentifiersToDelete);
		
		boolean hasTasksChanged = mergeRemoteTasks(context, lastFetchDate, updatedTasks);
		boolean hasTagsChanged = mergeRemoteTags(context, lastFetchDate, updatedTags);
		boolean hasPrefsChanged = mergeRemotePreferences(context, lastFetchDate, updatedPreferences);
		
		// Example: empty update lists with an incremental fetch give false from all three merges,
		// and with empty delete sets there is no notification, yet the delegate still completes.
		final boolean notifyForUpdate = hasTasksChanged || hasTagsChanged || hasPrefsChanged ||
				taskIdentifiersToDelete.size() > 0 || tagIdentifiersToDelete.size() > 0;
		
		//We call main thread for updating
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(notifyForUpdate){
					NirvanaEngine.getInstance().notifyUpdate();
				}
				
				delegate.onCompletion();
			}
		});
		
		
	}
	
	//------ Private
	boolean doOverwrite(NirvanaModelObject source, NirvanaModelObject target){
		
		Class<?> c = source.getClass();
		 
		Field[] fields = c.getDeclaredFields();

		for (Field f : fields ) {
		    String name = f.getName();
		    
		    //We don't update those values
		    if(name.endsWith("EditingDate") == true ||
		    		name.compareTo("pk") == 0 || name.equals("serialVersionUID")){
		    	continue;
		    }
		    
		    Object sourceValue = source.getValueForKey(name);
		    target.setValueForKey(name, sourceValue);
		}
		
		// Marks the merged object as matching the server copy.
		target.setDirty(false);
		
		return true;
	}
	
	/**
	 * A null lastFetchDate means a full fetch: all tasks are removed and the list inserted,
	 * returning true even when it is empty. Otherwise each task is looked up by id, inserted if
	 * new, or copied onto the stored one and saved. Since doOverwrite always returns true, the
	 * result is true exactly when the list is non-empty.
	 */
	public boolean mergeRemoteTasks(Context context, Date lastFetchDate, List<Task> tasks){
		
		boolean hasChanged = true;
		
		//Simple insert
		if(lastFetchDate == null){
			NirvanaDatabase_Task.removeAllTasks();
			saveTasks(context, tasks, false);
			
			
		}else{
			hasChanged = false;
			Iterator<Task> iterator = tasks.iterator();
			
			//TODO check if this scales !!!
			//Conflict resolution / we need to remove duplicates
			while (iterator.hasNext()) {
				Task task = iterator.next();
				
				//Check if we already have an existing one
				Task existingTask = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(task.getId());
				
				if(existingTask == null){
					NirvanaDatabase_Task.insert(task);
					hasChanged = true;
					
				}else{
					boolean itemHasChanged = doOverwrite(task, existingTask);
					
					// Once any item changed, the flag stays true for the rest of the loop.
					if(hasChanged || itemHasChanged){
						hasChanged = true;
					}
					
					NirvanaDatabase_Task.insert(existingTask);
				}
			}
		}
		
		return hasChanged;
	}
	
	/**
	 * Same full-or-incremental merge as for tasks, but tags are matched by key instead of id.
	 */
	public boolean mergeRemoteTags(Context context, Date lastFetchDate, List<Tag> tags){
		
		boolean hasChanged = true;
		
		//Simple insert
		if(lastFetchDate == null){
			
			NirvanaDatabase_Tag.removeAllTags();
			// Notification is left to mergeRemoteData, as for tasks.
			saveTags(context, tags, false);
			
		}else{
			hasChanged = false;
	
			Iterator<Tag> iterator = tags.iterator();
			
			//TODO check if this scales !!!
			//Conflict resolution / we need to remove duplicates
			while (iterator.hasNext()) {
				Tag tag = iterator.next();
				
				//Check if we already have an existing one
				Tag existingTag = NirvanaDatabase_Tag.synchronouslyQueryTagWithKey(tag.getKey());
				
				// A key not yet stored is inserted as received, pk included.
				if(existingTag == null){
					NirvanaDatabase_Tag.insert(tag);
					hasChanged = true;
				}else{
					
					boolean itemHasChanged = doOverwrite(tag, existingTag);
					
					if(hasChanged || itemHasChanged){
						hasChanged = true;
					}
					
					NirvanaDatabase_Tag.insert(existingTag);
				}
			}
		}
		
		return hasChanged;
	}
	
	/**
	 * Same merge again, with preferences matched by key.
	 */
	public boolean mergeRemotePreferences(Context context, Date lastFetchDate, List<Preference> prefs){
		
		boolean hasChanged = true;
		
		//Simple insert
		if(lastFetchDate == null){
			
			NirvanaDatabase_Preference.removeAllPreferences();
			// Notification is left to mergeRemoteData, as for tasks.
			savePreferences(context, prefs, false);
			
		}else{
			hasChanged = false;
			Iterator<Preference> iterator = prefs.iterator();
			
			//TODO check if this scales !!!
			//Conflict resolution / we need to remove duplicates
			while (iterator.hasNext()) {
				Preference pref = iterator.next();
				
				//Check if we already have an existing one
				Preference existingPref = NirvanaDatabase_Preference.synchronouslyQueryPreferenceWithKey(pref.getKey());
				
				if(existingPref == null){
					NirvanaDatabase_Preference.insert(pref);
					hasChanged = true;
				}else{
					
					boolean itemHasChanged = doOverwrite(pref, existingPref);
					
					if(hasChanged || itemHasChanged){
						hasChanged = true;
					}
					
					NirvanaDatabase_Preference.insert(existingPref);
				}
			}
		}
		
		return hasChanged;
	}
	
	
	//-- Synch
	void fetchAll(final Context context, final boolean displayDialog, final SynchronizeRemoteDataDelegate delegate){
		
		NirvanaWebService.fetchEverything(context, currentUser, new NirvanaWebService.FetchEverythingHandler() {
			
			@Override
			public void onSucces(Date lastFetchDate, User user,
					List<Task> updatedTasks,
					Set<String> taskIdentifiersToDelete,
					List<Tag> updatedTags,
					Set<String> tagIdentifiersToDelete,
					List<Preference> updatedPreferences) {
				
				
				NirvanaEngine.getInstance().mergeRemoteData(context, lastFetchDate, user,
						updatedTasks, taskIdentifiersToDelete, updatedTags, tagIdentifiersToDelete,
						updatedPreferences, new MergeRemoteDataDelegate() {
							
							@Override
							public void onCompletion() {
								if(displayDialog){
									NestedProgessDialog.cancel();
								}
								
								delegate.onSuccess();
							}
						});
				
				
			}
			
			@Override
			public void onProgress(float progress) {}
			
			@Override
			public void onError(Exception error) {
				if(displayDialog){
					NestedProgessDialog.cancel();
				}
				
				delegate.onError(error);
				
			}
		});
	}
	
	public void synchronizeRemoteData(final Context context, final boolean displayDialog, final boolean pushFirst, final SynchronizeRemoteDataDelegate delegate){
		
		// While the consumer is already running, the call does nothing and the delegate is never
		// called.
		if(NirvanaWebService_Consumer.getInstance().isConsuming() == false){
			
			if(pushFirst){
				
				if(displayDialog){
					NestedProgessDialog.show(context, R.string.synchronizing);
				}
				

				// Pushes queued local changes first, so the fetch that follows sees them merged on
				// the server.
				NirvanaWebService_Consumer.getInstance().consume(context, new NirvanaWebService_Consumer.ConsumerDelegate() {
					
					@Override
					public void onError(Exception error) {
						if(error instanceof NirvanaWebServiceException){
							NirvanaWebServiceException nirvanaError = (NirvanaWebServiceException)error;
							
							// This code means there was nothing to push, so the sync goes on to
							// fetch as after a successful push.
							if(nirvanaError.getCode() == NirvanaWebServiceException.kNoDirtyDataError){
								NirvanaEngine.getInstance().fetchAll(context, displayDialog, delegate);
								return;
							}
						}
						
						// Any other push error ends the sync, as a fetch error does.
						if(displayDialog){
							NestedProgessDialog.cancel();
						}
						
						delegate.onError(error);
					}
					
					@Override
					public void onSucces() {
						NirvanaEngine.getInstance().fetchAll(context, displayDialog, delegate);
					}
				});
				
			}else{
				
				// Without a push this branch shows no dialog.
				fetchAll(context, displayDialog, delegate);
			}
		}
	}

}
