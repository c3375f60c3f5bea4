/*
 * Maps tasks and tags to drawable resource ids. A task's icon is chosen by type first, then by
 * state. The Task overloads turn the stored int fields into enum constants by ordinal and pass
 * them on.
 */
package com.zaltanex.android.ui;

import com.zaltanex.android.R;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskScheduling;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;

/**
 * Drawable ids for tasks, states, scheduling and tags; 0 means no icon.
 */
public class IconFactory {

	public static int getIconForTaskState(Task task) {
		// Only this overload checks for null; the other Task overloads and getIconForTag read
		// their argument straight away.
		if (task == null) {
			return 0;
		}
		// type and state are stored as ordinals; a value outside an enum's range throws
		// ArrayIndexOutOfBoundsException.
		return getIconForTaskState(ETaskType.values()[task.getType()], ETaskState.values()[task.getState()]);
	}

	public static int getIconForTaskState(ETaskType type, ETaskState state) {
		// Project and reference types decide on type alone, so a project in the trash still gets
		// the inactive project icon. Every other type falls through to the state switch.
		switch (type) {
		case ETaskTypeProject:
			return state == ETaskState.ETaskStateActiveProject ? R.drawable.project_active : R.drawable.project_inactive;
		case ETaskTypeReferenceList:
		case ETaskTypeReferenceItem:
			return R.drawable.list_reference;
		default:
			break;
		}
		switch (state) {
		case ETaskStateInbox:
			return R.drawable.list_inbox;
		case ETaskStateNext:
			return R.drawable.list_next;
		case ETaskStateWaiting:
			return R.drawable.list_waiting;
		case ETaskStateScheduled:
		case ETaskStateRecurring:
			return R.drawable.list_scheduled;
		case ETaskStateSomeday:
			return R.drawable.list_someday;
		case ETaskStateLater:
			return R.drawable.list_later;
		case ETaskStateTrash:
		case ETaskStateDeleted:
			return R.drawable.list_trash;
		case ETaskStateLogBook:
			return R.drawable.list_logbook;
		case ETaskStateReference:
			return R.drawable.list_reference;
		default:
			// States without a case of their own show the Next list icon.
			return R.drawable.list_next;
		}
	}

	public static int getIconForTaskScheduling(ETaskScheduling scheduling) {
		// Any value other than sequential gives the parallel icon.
		return scheduling == ETaskScheduling.ETaskSchedulingSequential ? R.drawable.sequential : R.drawable.parallel;
	}

	public static int getIconForTaskScheduling(Task task) {
		return getIconForTaskScheduling(ETaskScheduling.values()[task.getTaskScheduling()]);
	}

	public static int getIconForTag(Tag tag) {
		// Areas and contacts have their own icons; every other tag type gets the plain tag icon.
		if (tag.getType() == Tag.ETagType.ETagTypeArea.ordinal()) {
			return R.drawable.area;
		} else if (tag.getType() == Tag.ETagType.ETagTypeContact.ordinal()) {
			return R.drawable.contact;
		}
		return R.drawable.tag;
	}
}
