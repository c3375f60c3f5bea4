/*
 * Checks a new project, reference list or area against the current user's limit before it is
 * created. On refusal it shows an alert with only an OK button and returns false. Both public
 * checks read the current user from the engine and count the existing items in the database. They
 * then pass that count and the user's limit to isLimitReached. Only these three kinds are counted;
 * any other task type or tag type passes at once.
 */
package com.zaltanex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaltanex.android.database.NirvanaDatabase_Count;
import com.zaltanex.android.database.NirvanaDatabase_Tag;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;

/**
 * The limits of a basic account: how many projects, reference lists and areas it may hold.
 * A refused creation shows the matching dialog and returns false.
 */
class FlowManager_UserRestrictions {

	static boolean checkUserRestrictionsForCreatingNewTask(Context context, Task newTask) {
		User user = NirvanaEngine.getInstance().getCurrentUser();
		if (newTask.getType() == Task.ETaskType.ETaskTypeProject.ordinal()) {
			// With a limit of 5 and 5 projects counted, 5 >= 5 refuses the new project; with 4
			// counted it passes.
			if (isLimitReached(user, NirvanaDatabase_Count.queryNumberOfProjectsForRestrictions(), user.getMaxProjects())) {
				showRestrictionDialog(context, R.string.maxProjectsReachedTitle, R.string.maxProjectsReachedMessage);
				return false;
			}
		} else if (newTask.getType() == Task.ETaskType.ETaskTypeReferenceList.ordinal()) {
			if (isLimitReached(user, NirvanaDatabase_Count.queryNumberOfReferenceListsForRestrictions(), user.getMaxReflists())) {
				showRestrictionDialog(context, R.string.maxReferenceListsReachedTitle, R.string.maxReferenceListsReachedMessage);
				return false;
			}
		}
		return true;
	}

	static boolean checkUserRestrictionsForNewlyCreatedTag(Context context, Tag tag) {
		User user = NirvanaEngine.getInstance().getCurrentUser();
		if (tag.getType() == Tag.ETagType.ETagTypeArea.ordinal()) {
			// Only area tags are compared with a limit; contact and plain tags always return true
			// here.
			if (isLimitReached(user, NirvanaDatabase_Tag.synchronouslyQueryNumberOfAreaTagsForFiltering(), user.getMaxAreas())) {
				showRestrictionDialog(context, R.string.maxAreasReachedTitle, R.string.maxAreasReachedMessage);
				return false;
			}
		}
		return true;
	}

	/**
	 * Limits hold for the basic service level only; a null limit means none.
	 */
	private static boolean isLimitReached(User user, long count, Integer max) {
		// A null max means the account has no limit of this kind, so the service level is not read
		// at all.
		if (max == null) {
			return false;
		}
		Integer serviceLevel = user.getServiceLevel();
		// A null service level counts as basic, so the limit still applies. Any other level skips
		// the limit. Comparing the Integer with an int ordinal unboxes it, so values are compared,
		// not objects.
		if (serviceLevel != null && serviceLevel != User.EUserServiceLevel.EUserServiceLevelBasic.ordinal()) {
			return false;
		}
		return count >= max;
	}

	private static void showRestrictionDialog(Context context, int titleResId, int messageResId) {
		// show() does not wait for the user, so the check returns false while the dialog is still
		// open. The empty OK listener only lets the dialog close.
		new AlertDialog.Builder(context)
	    .setIcon(R.drawable.ic_launcher)
	    .setTitle(context.getResources().getString(titleResId))
	    .setMessage(context.getResources().getString(messageResId))
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    })
	    .create()
	    .show();
	}
}
