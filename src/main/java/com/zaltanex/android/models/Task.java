/*
 * Models one task record whose enum-typed fields are stored as ordinal integers, next to one
 * editing date per field. Each value setter stores a value only when it differs from the current
 * one and then reports it through didChangeValueForKey. Setting the state also runs
 * checkSanityForStateChange, which clears or coerces other fields through the same setters, so
 * each side change is reported as well. Tags live in one comma-wrapped string that static helpers
 * convert to and from a list. Inherited tags come from a synchronous database lookup of the parent
 * task.
 */
package com.zaltanex.android.models;

import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.obnovia.appcorekit.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;

/**
 * Implements TagsContainer on top of the single tagKeys string, so every tag operation parses that
 * string, edits the list, and writes it back through setTagKeys.
 */
public class Task extends NirvanaModelObject implements Serializable,
		TagsContainer {

	private static final long serialVersionUID = -2162165128100968047L;
	/**
	 * A parent equal to this value is treated as having no parent task, so getInherithedTagsList
	 * does no lookup for it.
	 */
	public static String kStandAloneParent = "standalone";

	/**
	 * Stored in type as an ordinal, so reordering these constants changes what already stored
	 * integers mean.
	 */
	public enum ETaskType {
		ETaskTypeAction, ETaskTypeProject, ETaskTypeReferenceItem, ETaskTypeReferenceList
	};

	/**
	 * state holds an ordinal that checkSanityForStateChange uses as an index into values(); a
	 * value outside 0 to 11 throws ArrayIndexOutOfBoundsException there.
	 */
	public enum ETaskState {
		ETaskStateInbox, ETaskStateNext, ETaskStateWaiting, ETaskStateScheduled, ETaskStateSomeday, ETaskStateLater, ETaskStateTrash, ETaskStateLogBook, ETaskStateDeleted, ETaskStateRecurring, ETaskStateReference, ETaskStateActiveProject
	};

	/**
	 * Stored in effort as an ordinal; ETaskEffortNone is the value the constructor and the
	 * Reference state cleanup write.
	 */
	public enum ETaskEffort {
		ETaskEffortNone, ETaskEffortLow, ETaskEffortMedium, ETaskEffortHigh, ETaskEffortShowAll
	};

	/**
	 * Stored in taskScheduling as an ordinal; a null field reads back as ETaskSchedulingParallel
	 * through getTaskScheduling.
	 */
	public enum ETaskScheduling {
		ETaskSchedulingParallel, ETaskSchedulingSequential
	};

	/**
	 * The time value a new task starts with and the value written when a task moves to the
	 * Reference state.
	 */
	public static Integer effortTimeNone = 0;
	public static Integer effortTimeShowAll = 9999999;
	/**
	 * Fourteen ascending choices for time, from effortTimeNone up to effortTimeShowAll, with
	 * twelve fixed values between them.
	 */
	public static Integer[] effortTimes = { effortTimeNone, 5, 10, 15, 30, 45,
			60, 120, 180, 240, 360, 480, 600, effortTimeShowAll };

	// Primary Key
	private Long pk;

	// Other key
	private String userId;
	/**
	 * Text key of the task; other tasks hold it in parent, and getInherithedTagsList looks a
	 * parent up by it.
	 */
	private String id;

	// Other peroperties
	private Integer type;
	/**
	 * Changing this through setState triggers the per-state cleanup in checkSanityForStateChange.
	 */
	private Integer state;
	private Integer effort;
	/**
	 * Taken from effortTimes; set through setTime, which compares with Objects.equals, so null is
	 * handled on both sides.
	 */
	private Integer time;
	/**
	 * May be null when loaded through the full constructor; getTaskScheduling substitutes the
	 * parallel ordinal.
	 */
	private Integer taskScheduling;
	private Boolean deleted;
	private Boolean focus;
	private Boolean done;
	private Boolean cancelled;

	/**
	 * Either null, kStandAloneParent, or the id of another task.
	 */
	private String parent;
	private String name;
	private String note;
	private String waitingFor;
	private String recurring;
	/**
	 * Wrapped in commas, e.g. ",a,b," as built by generateTagKeysFromList; null when there are no
	 * tags.
	 */
	private String tagKeys;

	private Date startDate;
	private Date dueDate;

	/**
	 * Whole seconds since the epoch; the constructors fill seq and seqp with the current time in
	 * seconds.
	 */
	private Long seq;
	private Long seqp;
	/**
	 * Set to the current time in seconds each time setFocus changes the focus flag.
	 */
	private Long seqt;

	// External utility variables
	public Vector<Integer> vectorTagKeys = new Vector<Integer>();

	/**
	 * Builds a new inbox action owned by the current user, so NirvanaEngine must already have a
	 * current user, since getUserId is called on it. deleted and seqt stay null, as do the editing
	 * dates for parent, time, note, the two dates, waitingFor, recurring, tagKeys, seqt and
	 * deleted.
	 */
	public Task() {

		// A random UUID gives the new task a unique id before it is stored anywhere.
		this.id = UUID.randomUUID().toString();
		this.userId = NirvanaEngine.getInstance().getCurrentUser().getUserId();

		this.type = ETaskType.ETaskTypeAction.ordinal();
		this.state = ETaskState.ETaskStateInbox.ordinal();
		this.effort = ETaskEffort.ETaskEffortNone.ordinal();
		this.name = "";
		this.taskScheduling = ETaskScheduling.ETaskSchedulingParallel
				.ordinal();
		// Milliseconds divided by 1000 gives whole seconds, e.g. 5,250 ms becomes 5.
		this.seq = (new Date().getTime()) / 1000;
		this.seqp = (new Date().getTime()) / 1000;
		this.updateDate = new Date();
		this.parent = null;
		this.time = effortTimeNone;
		this.note = "";
		this.startDate = null;
		this.dueDate = null;
		this.waitingFor = null;
		this.recurring = null;
		this.tagKeys = null;
		this.focus = false;
		this.done = false;
		this.cancelled = false;

		// Every field assigned above also gets a creation-time editing date; the fields left null
		// keep null dates.
		this.userIdEditingDate = new Date();
		this.idEditingDate = new Date();
		this.typeEditingDate = new Date();
		this.stateEditingDate = new Date();
		this.effortEditingDate = new Date();
		this.nameEditingDate = new Date();
		this.taskSchedulingEditingDate = new Date();
		this.seqEditingDate = new Date();
		this.seqpEditingDate = new Date();
		this.cancelledEditingDate = new Date();
		this.doneEditingDate = new Date();
		this.focusEditingDate = new Date();

		// Marks the new task as not yet written.
		this.dirty = true;
	}

	/**
	 * Leaves every other field null, including focus and done; the boolean setFocus and setDone
	 * overloads replace a null flag with the value given.
	 */
	public Task(Long pk) {
		this.pk = pk;
	}

	/**
	 * Restores a task from stored values, assigning each argument as given. seq_ and seqp_ are
	 * unboxed for the zero test, so neither may be null.
	 */
	public Task(Long pk_, String userId_, String id_, Integer type_,
			Integer state_, String parent_, Integer effort_, Integer time_,
			String name_, String note_, Date startDate_, Date dueDate_,
			String waitingFor_, String recurring_, String tagKeys_,
			Integer taskScheduling_, Long seq_, Long seqp_, Long seqt_,
			Boolean focus_, Boolean done_, Boolean cancelled_, Boolean deleted_,
			Date userIdEditingDate_, Date idEditingDate_,
			Date typeEditingDate_, Date stateEditingDate_,
			Date parentEditingDate_, Date effortEditingDate_,
			Date timeEditingDate_, Date nameEditingDate_,
			Date noteEditingDate_, Date startDateEditingDate_,
			Date dueDateEditingDate_, Date waitingForEditingDate_,
			Date recurringEditingDate_, Date tagKeysEditingDate_,
			Date taskSchedulingEditingDate_, Date seqEditingDate_,
			Date seqpEditingDate_, Date seqtEditingDate_,
			Date focusEditingDate_, Date doneEditingDate_,
			Date cancelledEditingDate_, Date deletedEditingDate_,
			Date updateDate_, Boolean dirty_) {

		this.pk = pk_;
		this.userId = userId_;
		this.id = id_;
		this.type = type_;
		this.state = state_;
		this.parent = parent_;
		this.effort = effort_;
		this.time = time_;
		this.name = name_;
		this.note = note_;
		this.startDate = startDate_;
		this.dueDate = dueDate_;
		this.waitingFor = waitingFor_;
		this.recurring = recurring_;
		this.tagKeys = tagKeys_;
		this.taskScheduling = taskScheduling_;
		// A stored 0 is replaced with the current time in seconds, so a row without a sequence
		// still gets an ordering value.
		this.seq = seq_ == 0 ? (new Date().getTime()) / 1000 : seq_;
		this.seqp = seqp_ == 0 ? (new Date().getTime()) / 1000 : seqp_;
		this.seqt = seqt_;
		this.focus = focus_;
		this.done = done_;
		this.cancelled = cancelled_;
		this.deleted = deleted_;

		this.userIdEditingDate = userIdEditingDate_;
		this.idEditingDate = idEditingDate_;
		this.typeEditingDate = typeEditingDate_;
		this.stateEditingDate = stateEditingDate_;
		this.parentEditingDate = parentEditingDate_;
		this.effortEditingDate = effortEditingDate_;
		this.timeEditingDate = timeEditingDate_;
		this.nameEditingDate = nameEditingDate_;
		this.noteEditingDate = noteEditingDate_;
		this.startDateEditingDate = startDateEditingDate_;
		this.dueDateEditingDate = dueDateEditingDate_;
		this.waitingForEditingDate = waitingForEditingDate_;
		this.recurringEditingDate = recurringEditingDate_;
		this.tagKeysEditingDate = tagKeysEditingDate_;
		this.taskSchedulingEditingDate = taskSchedulingEditingDate_;
		this.seqEditingDate = seqEditingDate_;
		this.seqpEditingDate = seqpEditingDate_;
		this.seqtEditingDate = seqtEditingDate_;
		this.focusEditingDate = focusEditingDate_;
		this.doneEditingDate = doneEditingDate_;
		this.cancelledEditingDate = cancelledEditingDate_;
		this.deletedEditingDate = deletedEditingDate_;
		this.updateDate = updateDate_;

		this.dirty = dirty_;
	}

	public Long getPk() {
		return pk;
	}

	public void setPk(Long pk) {
		this.pk = pk;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * This three-way test counts null versus non-null as a change and otherwise compares text with
	 * compareTo, so two nulls or equal strings report nothing; the other String and Date setters
	 * follow the same pattern.
	 */
	public void setUserId(String userId) {
		if ((this.userId == null && userId != null)
				|| (this.userId != null && userId == null)
				|| (this.userId != null && userId != null && this.userId
						.compareTo(userId) != 0)) {
			this.userId = userId;
			this.didChangeValueForKey("userId", userId);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		if ((this.id == null && id != null)
				|| (this.id != null && id == null)
				|| (this.id != null && id != null && this.id.compareTo(id) != 0)) {
			this.id = id;
			this.didChangeValueForKey("id", id);
		}
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		if (this.type != type) {
			this.type = type;
			this.didChangeValueForKey("type", type);
		}
	}

	public Integer getState() {
		return state;
	}

	/**
	 * Assigns state before the cleanup runs because checkSanityForStateChange reads this.state.
	 * The cleanup's own setters therefore report their fields before state itself is reported.
	 */
	public void setState(Integer state) {
		if (this.state != state) {
			this.state = state;
			checkSanityForStateChange();
			this.didChangeValueForKey("state", state);
		}
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		if ((this.parent == null && parent != null)
				|| (this.parent != null && parent == null)
				|| (this.parent != null && parent != null && this.parent
						.compareTo(parent) != 0)) {
			this.parent = parent;
			this.didChangeValueForKey("parent", parent);
		}
	}

	public Integer getEffort() {
		return effort;
	}

	public void setEffort(Integer effort) {
		if (this.effort != effort) {
			this.effort = effort;
			this.didChangeValueForKey("effort", effort);
		}
	}

	public Integer getTime() {
		return time;
	}

	/**
	 * Objects.equals makes this test null-safe and compares values, so an equal Integer reports
	 * nothing.
	 */
	public void setTime(Integer time) {
		if (!Objects.equals(this.time, time)) {
			this.time = time;
			this.didChangeValueForKey("time", time);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if ((this.name == null && name != null)
				|| (this.name != null && name == null)
				|| (this.name != null && name != null && this.name
						.compareTo(name) != 0)) {
			this.name = name;
			this.didChangeValueForKey("name", name);
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		if ((this.note == null && note != null)
				|| (this.note != null && note == null)
				|| (this.note != null && note != null && this.note
						.compareTo(note) != 0)) {
			this.note = note;
			this.didChangeValueForKey("note", note);
		}
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		if ((this.startDate == null && startDate != null)
				|| (this.startDate != null && startDate == null)
				|| (this.startDate != null && startDate != null && this.startDate
						.compareTo(startDate) != 0)) {
			this.startDate = startDate;
			this.didChangeValueForKey("startDate", startDate);
		}
	}

	public Date getDueDate() {
		return dueDate;
	}

	/**
	 * When a real change sets a due date on or before DateUtils.today(), the task is also focused;
	 * clearing the date or setting a later one leaves focus as it was.
	 */
	public void setDueDate(Date dueDate) {
		if ((this.dueDate == null && dueDate != null)
				|| (this.dueDate != null && dueDate == null)
				|| (this.dueDate != null && dueDate != null && this.dueDate
						.compareTo(dueDate) != 0)) {
			this.dueDate = dueDate;
			this.didChangeValueForKey("dueDate", dueDate);

			if (dueDate != null) {
				if (dueDate.compareTo(DateUtils.today()) <= 0) {

					setFocus(true);
				}
			}
		}
	}

	public String getWaitingFor() {
		return waitingFor;
	}

	public void setWaitingFor(String waitingFor) {
		if ((this.waitingFor == null && waitingFor != null)
				|| (this.waitingFor != null && waitingFor == null)
				|| (this.waitingFor != null && waitingFor != null && this.waitingFor
						.compareTo(waitingFor) != 0)) {
			this.waitingFor = waitingFor;
			this.didChangeValueForKey("waitingFor", waitingFor);
		}
	}

	public String getRecurring() {
		return recurring;
	}

	public void setRecurring(String recurring) {
		if ((this.recurring == null && recurring != null)
				|| (this.recurring != null && recurring == null)
				|| (this.recurring != null && recurring != null && this.recurring
						.compareTo(recurring) != 0)) {
			this.recurring = recurring;
			this.didChangeValueForKey("recurring", recurring);
		}
	}

	public String getTagKeys() {
		return tagKeys;
	}

	public void setTagKeys(String tagKeys) {
		if ((this.tagKeys == null && tagKeys != null)
				|| (this.tagKeys != null && tagKeys == null)
				|| (this.tagKeys != null && tagKeys != null && this.tagKeys
						.compareTo(tagKeys) != 0)) {
			this.tagKeys = tagKeys;
			this.didChangeValueForKey("tagKeys", tagKeys);
		}
	}

	/**
	 * Falls back to the parallel ordinal so callers never get null from a task loaded without a
	 * scheduling value.
	 */
	public Integer getTaskScheduling() {
		return taskScheduling != null ? taskScheduling
				: ETaskScheduling.ETaskSchedulingParallel.ordinal();
	}

	public void setTaskScheduling(Integer taskScheduling) {
		if (this.taskScheduling != taskScheduling) {
			this.taskScheduling = taskScheduling;
			this.didChangeValueForKey("taskScheduling", taskScheduling);
		}
	}

	public Boolean getFocus() {
		return focus;
	}

	/**
	 * Each reported focus change also stamps seqt with the current time in seconds, which in turn
	 * runs the editing-date copy in setSeqt.
	 */
	public void setFocus(Boolean focus) {
		if (this.focus != focus) {
			this.focus = focus;
			this.didChangeValueForKey("focus", focus);
			this.setSeqt((new Date().getTime()) / 1000);
		}
	}

	/**
	 * Treats a null flag as not focused.
	 */
	public boolean isFocus() {
		return this.focus != null && this.focus == true;
	}

	public void setFocus(boolean focus_) {
		// A null flag counts as a change, as in setDone(boolean).
		if (this.focus == null || this.focus.booleanValue() != focus_) {
			Boolean focus = focus_;
			setFocus(focus);
		}
	}

	public Boolean getDone() {
		return done;
	}

	public void setDone(Boolean done) {
		if (this.done != done) {
			this.done = done;
			this.didChangeValueForKey("done", done);
		}
	}

	public boolean isDone() {
		return this.done != null && this.done == true;
	}

	/**
	 * A null flag counts as a change, so calling this on a task loaded with a null done sets and
	 * reports it.
	 */
	public void setDone(boolean done_) {
		if (this.done == null || this.done.booleanValue() != done_) {
			Boolean done = done_;
			setDone(done);
		}
	}

	/**
	 * Splits on commas, skips empty pieces and trims the rest; null gives an empty list. For ",a,
	 * b," split returns "", "a" and " b", because trailing empty strings are dropped, so the
	 * result is a and b. A piece of only spaces is not empty before trimming, so it is kept as an
	 * empty string. The list returned is a new Vector the caller may change.
	 */
	static public List<String> getTagsListFromString(String tagKeys_) {
		List<String> output = null;
		if (tagKeys_ == null) {
			output = new Vector<String>();
		} else {
			String[] splitString = tagKeys_.split(",");
			output = new Vector<String>();

			for (int i = 0; i < splitString.length; i++) {
				if (!splitString[i].equalsIgnoreCase("")) {
					String tagKey = splitString[i];
					output.add(tagKey.trim());
				}
			}
		}
		return output;
	}

	/**
	 * Wraps the keys in commas so that the stored form matches what getTagsListFromString parses.
	 * For a and b, result goes from "," to ",a", then ",a,b", then ",a,b,". An empty list gives
	 * null, and a null list throws on size().
	 */
	static public String generateTagKeysFromList(List<String> tagKeys_) {
		String result = null;

		if (tagKeys_.size() > 0) {
			result = ",";
			for (int i = 0; i < tagKeys_.size(); i++) {
				String key = tagKeys_.get(i);
				result += (i > 0 ? "," : "");
				result += key;
			}
			result += ",";
		}

		return result;
	}

	// Tags
	@Override
	public List<String> getTagsList() {
		return getTagsListFromString(tagKeys);
	}

	@Override
	public void addTag(Tag tag) {
		// An existing key is not added twice. Rebuilding the string also normalizes its spacing,
		// and setTagKeys reports only if the text changed.
		List<String> list = getTagsListFromString(tagKeys);
		if (!list.contains(tag.getKey())) {
			list.add(tag.getKey());

			setTagKeys(generateTagKeysFromList(list));
		}
	}

	@Override
	public void removeTag(Tag tag) {
		// Removes the first matching key; removing the last tag makes generateTagKeysFromList
		// return null, so tagKeys becomes null.
		List<String> list = getTagsListFromString(tagKeys);
		if (list.contains(tag.getKey())) {
			list.remove(tag.getKey());

			setTagKeys(generateTagKeysFromList(list));
		}
	}

	@Override
	public void removeAllTags() {
		// null matches what generateTagKeysFromList gives for an empty list.
		setTagKeys(null);
	}

	@Override
	public boolean containsTag(Tag tag) {
		// Matches exact keys after trimming, so case and inner spaces count.
		List<String> list = getTagsListFromString(tagKeys);
		return list.contains(tag.getKey());
	}

	@Override
	public String getTagPropertyName() {
		// Matches the key setTagKeys passes to didChangeValueForKey.
		return "tagKeys";
	}

	public Boolean getCancelled() {
		return cancelled;
	}

	public void setCancelled(Boolean cancelled) {
		if (this.cancelled != cancelled) {
			this.cancelled = cancelled;
			this.didChangeValueForKey("cancelled", cancelled);
		}
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		if (this.deleted != deleted) {
			this.deleted = deleted;
			this.didChangeValueForKey("deleted", deleted);
		}
	}

	// Editing Date Methods

	// userIdEditingDate
	private Date userIdEditingDate = null;

	public Date getUserIdEditingDate() {
		return userIdEditingDate;
	}

	public void setUserIdEditingDate(Date userIdEditingDate_) {
		this.userIdEditingDate = userIdEditingDate_;
	}

	// idEditingDate
	private Date idEditingDate = null;

	public Date getIdEditingDate() {
		return idEditingDate;
	}

	public void setIdEditingDate(Date idEditingDate_) {
		this.idEditingDate = idEditingDate_;
	}

	// typeEditingDate
	private Date typeEditingDate = null;

	public Date getTypeEditingDate() {
		return typeEditingDate;
	}

	public void setTypeEditingDate(Date typeEditingDate_) {
		this.typeEditingDate = typeEditingDate_;
	}

	// stateEditingDate
	private Date stateEditingDate = null;

	public Date getStateEditingDate() {
		return stateEditingDate;
	}

	public void setStateEditingDate(Date stateEditingDate_) {
		this.stateEditingDate = stateEditingDate_;
	}

	// parentEditingDate
	private Date parentEditingDate = null;

	public Date getParentEditingDate() {
		return parentEditingDate;
	}

	public void setParentEditingDate(Date parentEditingDate_) {
		this.parentEditingDate = parentEditingDate_;
	}

	// effortEditingDate
	private Date effortEditingDate = null;

	public Date getEffortEditingDate() {
		return effortEditingDate;
	}

	public void setEffortEditingDate(Date effortEditingDate_) {
		this.effortEditingDate = effortEditingDate_;
	}

	// timeEditingDate
	private Date timeEditingDate = null;

	public Date getTimeEditingDate() {
		return timeEditingDate;
	}

	public void setTimeEditingDate(Date timeEditingDate_) {
		this.timeEditingDate = timeEditingDate_;
	}

	// nameEditingDate
	private Date nameEditingDate = null;

	public Date getNameEditingDate() {
		return nameEditingDate;
	}

	public void setNameEditingDate(Date nameEditingDate_) {
		this.nameEditingDate = nameEditingDate_;
	}

	// noteEditingDate
	private Date noteEditingDate = null;

	public Date getNoteEditingDate() {
		return noteEditingDate;
	}

	public void setNoteEditingDate(Date noteEditingDate_) {
		this.noteEditingDate = noteEditingDate_;
	}

	// startDateEditingDate
	private Date startDateEditingDate = null;

	public Date getStartDateEditingDate() {
		return startDateEditingDate;
	}

	public void setStartDateEditingDate(Date startDateEditingDate_) {
		this.startDateEditingDate = startDateEditingDate_;
	}

	// dueDateEditingDate
	private Date dueDateEditingDate = null;

	public Date getDueDateEditingDate() {
		return dueDateEditingDate;
	}

	public void setDueDateEditingDate(Date dueDateEditingDate_) {
		this.dueDateEditingDate = dueDateEditingDate_;
	}

	// waitingForEditingDate
	private Date waitingForEditingDate = null;

	public Date getWaitingForEditingDate() {
		return waitingForEditingDate;
	}

	public void setWaitingForEditingDate(Date waitingForEditingDate_) {
		this.waitingForEditingDate = waitingForEditingDate_;
	}

	// recurringEditingDate
	private Date recurringEditingDate = null;

	public Date getRecurringEditingDate() {
		return recurringEditingDate;
	}

	public void setRecurringEditingDate(Date recurringEditingDate_) {
		this.recurringEditingDate = recurringEditingDate_;
	}

	// tagKeysEditingDate
	private Date tagKeysEditingDate = null;

	public Date getTagKeysEditingDate() {
		return tagKeysEditingDate;
	}

	public void setTagKeysEditingDate(Date tagKeysEditingDate_) {
		this.tagKeysEditingDate = tagKeysEditingDate_;
	}

	// taskSchedulingEditingDate
	private Date taskSchedulingEditingDate = null;

	public Date getTaskSchedulingEditingDate() {
		return taskSchedulingEditingDate;
	}

	public void setTaskSchedulingEditingDate(Date taskSchedulingEditingDate_) {
		this.taskSchedulingEditingDate = taskSchedulingEditingDate_;
	}

	// seqEditingDate
	private Date seqEditingDate = null;

	/**
	 * Objects.equals compares the Long values, so an equal boxed value reports nothing.
	 */
	public void setSeq(Long seq_) {

		if (!Objects.equals(this.seq, seq_)) {
			this.seq = seq_;
			this.didChangeValueForKey("seq", seq_);
		}
	}

	public Long getSeq() {
		return seq;
	}

	public void setSeqEditingDate(Date seqEditingDate_) {
		this.seqEditingDate = seqEditingDate_;
	}

	public Date getSeqEditingDate() {
		return seqEditingDate;
	}

	// seqpEditingDate
	private Date seqpEditingDate = null;

	public void setSeqp(Long seqp_) {

		if (!Objects.equals(this.seqp, seqp_)) {
			this.seqp = seqp_;
			this.didChangeValueForKey("seqp", seqp_);
		}
	}

	public Long getSeqp() {
		return seqp;
	}

	public void setSeqpEditingDate(Date seqpEditingDate_) {
		this.seqpEditingDate = seqpEditingDate_;
	}

	public Date getSeqpEditingDate() {
		return seqpEditingDate;
	}

	// seqtEditingDate
	private Date seqtEditingDate = null;

	/**
	 * After a reported change, focusEditingDate is overwritten with the current seqtEditingDate,
	 * which this method itself does not update, so the caller must set that date before or after
	 * as needed.
	 */
	public void setSeqt(Long seqt_) {

		if (!Objects.equals(this.seqt, seqt_)) {
			this.seqt = seqt_;
			this.didChangeValueForKey("seqt", seqt_);
			this.setFocusEditingDate(getSeqtEditingDate());
		}
	}

	public Long getSeqt() {
		return seqt;
	}

	public void setSeqtEditingDate(Date seqtEditingDate_) {
		this.seqtEditingDate = seqtEditingDate_;
	}

	public Date getSeqtEditingDate() {
		return seqtEditingDate;
	}

	// focusEditingDate
	private Date focusEditingDate = null;

	public Date getFocusEditingDate() {
		return focusEditingDate;
	}

	public void setFocusEditingDate(Date focusEditingDate_) {
		this.focusEditingDate = focusEditingDate_;
	}

	// doneEditingDate
	private Date doneEditingDate = null;

	public Date getDoneEditingDate() {
		return doneEditingDate;
	}

	public void setDoneEditingDate(Date doneEditingDate_) {
		this.doneEditingDate = doneEditingDate_;
	}

	// cancelledEditingDate
	private Date cancelledEditingDate = null;

	public Date getCancelledEditingDate() {
		return cancelledEditingDate;
	}

	public void setCancelledEditingDate(Date cancelledEditingDate_) {
		this.cancelledEditingDate = cancelledEditingDate_;
	}

	// deletedEditingDate
	private Date deletedEditingDate = null;

	public Date getDeletedEditingDate() {
		return deletedEditingDate;
	}

	public void setDeletedEditingDate(Date deletedEditingDate_) {
		this.deletedEditingDate = deletedEditingDate_;
	}

	// Tags of the parent task, plus its waiting-for value
	@Override
	public List<String> getInherithedTagsList() {
		// Returns null when there is no parent, the parent is kStandAloneParent, or no task has
		// that id. Otherwise it returns the parent's tags plus the parent's waitingFor value if
		// that is not already a tag. Each call queries the database synchronously, so callers in a
		// loop pay one lookup per task.
		List<String> tags = null;
		if (getParent() != null && !getParent().equals(kStandAloneParent)) {
			Task parentTask = NirvanaDatabase_Task
					.synchronouslyQueryTaskWithIdentifier(getParent());
			if (parentTask != null) {
				tags = parentTask.getTagsList();

				if (parentTask.getWaitingFor() != null) {
					if (tags == null) {
						tags = new Vector<String>();
					}
					if (!tags.contains(parentTask.getWaitingFor())) {
						tags.add(parentTask.getWaitingFor());
					}
				}
			}
		}
		return tags;
	}

	/**
	 * Keeps fields consistent with the new state by calling the normal setters, so each cleared
	 * field is reported. The Deleted and Recurring states change nothing.
	 */
	void checkSanityForStateChange() {
		ETaskState newState = ETaskState.values()[state];
		switch (newState) {
		case ETaskStateInbox:

			// An inbox item becomes an action unless it is a reference item or has no type; it
			// also loses its start date, waiting-for value and parent.
			if (getType() != null
					&& getType() != ETaskType.ETaskTypeReferenceItem.ordinal()) {
				setType(ETaskType.ETaskTypeAction.ordinal());
			}
			setStartDate(null);
			setWaitingFor(null);
			setParent(null);
			break;

		// Next, Later and Someday all drop both the start date and the waiting-for value.
		case ETaskStateNext:

			setStartDate(null);
			setWaitingFor(null);
			break;

		case ETaskStateLater:

			setStartDate(null);
			setWaitingFor(null);
			break;

		// Scheduled keeps its start date and only drops the waiting-for value.
		case ETaskStateScheduled:

			setWaitingFor(null);
			break;

		// Waiting keeps its waiting-for value and only drops the start date.
		case ETaskStateWaiting:
			setStartDate(null);
			break;

		case ETaskStateSomeday:

			setStartDate(null);
			setWaitingFor(null);
			break;

		case ETaskStateActiveProject:

			// Any type other than project becomes an action here, including a null type, which is
			// left as is.
			if (getType() != null
					&& getType() != ETaskType.ETaskTypeProject.ordinal()) {
				setType(ETaskType.ETaskTypeAction.ordinal());
			}
			break;

		case ETaskStateReference:

			// A reference entry keeps the list type or becomes a reference item, and loses every
			// date, the waiting-for value, time and effort.
			if (getType() != null
					&& getType() != ETaskType.ETaskTypeReferenceList.ordinal()) {
				setType(ETaskType.ETaskTypeReferenceItem.ordinal());
			}
			// Clearing the due date does not change focus, because setDueDate only focuses on a
			// non-null date.
			setDueDate(null);
			setStartDate(null);
			setWaitingFor(null);
			setTime(effortTimeNone);
			setEffort(ETaskEffort.ETaskEffortNone.ordinal());
			break;

		case ETaskStateLogBook:

			// Moving to the logbook marks the task done; done is never cleared by any other state
			// here.
			if (!isDone()) {
				setDone(true);
			}
			break;

		case ETaskStateTrash:

			// Unlike the inbox, trash sets the type to action unconditionally, even for reference
			// items.
			setType(ETaskType.ETaskTypeAction.ordinal());
			setStartDate(null);
			setWaitingFor(null);
			setParent(null);
			break;

		default:
			break;
		}
	}

}
