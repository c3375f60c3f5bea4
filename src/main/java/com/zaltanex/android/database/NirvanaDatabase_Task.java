/*
 * Builds and runs greenDAO queries over the task table for the app's task lists: inbox, next,
 * later, waiting, scheduled, someday, focus, projects, reference, logbook, trash and contexts.
 * Most public list methods collect WhereConditions in a Vector and pass it to
 * NirvanaDatabase_Filters, which adds the user's filters. They then hand it to one of the private
 * query helpers, which append state exclusions, AND every condition into one QueryBuilder and
 * apply the ordering. The resulting list goes to the caller's QueryTasksDelegate within the same
 * call, so the callback has already run when the method returns. A few list queries post-process
 * results in memory, looking up each task's parent project to drop tasks or group them by that
 * project's state and scheduling.
 */
package com.zaltanex.android.database;

import android.util.Log;

import com.zaltanex.android.models.DateRange;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskScheduling;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.models.UserPreferences.EMenuDisplayProjectOption;
import com.zaltanex.android.models.UserPreferences.ESortingOption;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class NirvanaDatabase_Task {
	/**
	 * Receives the rows a query method found. Every method here that calls it does so directly,
	 * before returning, so an anonymous implementation can store results in a captured final
	 * container, as filterTaskByParentProjectScheduling does. Some methods return without calling
	 * it for certain inputs, so a caller cannot count on one callback per request.
	 */
	public static interface	QueryTasksDelegate {
		public void onResult(List<Task> tasks);
	}

	/**
	 * insertOrReplace writes the task under its key and overwrites any stored row with the same
	 * key instead of failing on the duplicate.
	 */
	public static void insert(Task task) {
		NirvanaDatabase.taskDao().insertOrReplace(task);
	}
	

	/**
	 * Loads the matching rows first and then deletes them one by one through the DAO; identifiers
	 * with no stored row are skipped. An empty set makes the lookup return null, which the null
	 * check turns into a no-op.
	 */
	public static void removeTasksWithIdentifiers(Set<String> identifiers) {
		// Request
		List<Task> tasks = queryTasksWithIdentifiers(identifiers);
		
		// for each task, delete
		if (tasks != null) {
			for (Task task : tasks)
				NirvanaDatabase.taskDao().delete(task);
		}
	}

	public static void removeAllTasks() {
		NirvanaDatabase.taskDao().deleteAll();
	}

	/**
	 * The DAO count is a long; the cast keeps only the low 32 bits, so the value is exact only
	 * while the table holds at most Integer.MAX_VALUE rows.
	 */
	public static int getTaskCount() {
		return (int)NirvanaDatabase.taskDao().count();
	}

	/**
	 * Returns null for an empty set, and otherwise a list, possibly empty, of every stored task
	 * whose Id is in the set. Results are concatenated chunk by chunk, so they do not follow the
	 * set's order row by row. Deleted, trashed and cancelled rows are returned too, because no
	 * state condition is added.
	 */
	static List<Task> queryTasksWithIdentifiers(Set<String> identifiers) {
		List<Task> totalTasks = null;
		
		// An empty set skips querying and leaves totalTasks null, so callers must handle null as
		// well as an empty list.
		if (identifiers.size() > 0) {
			totalTasks = new ArrayList<Task>();

			// Query in chunks of at most 99 identifiers
			List<String> allIdentifiers = new ArrayList<String>(identifiers);
			
			int listSize = allIdentifiers.size();
			int chunkSize = 99;
			// Number of IN queries, rounded up: 250 identifiers give ceil(250 / 99) = ceil(2.53) =
			// 3 chunks, and exactly 99 give 1.
			int chunks = (int) Math.ceil((float)listSize / (float)chunkSize);
				
			for (int i = 0; i < chunks; i += 1) {
				// The subList end is capped by the total size, so with 250 identifiers the chunks
				// cover [0, 99), [99, 198) and [198, 250). identifiers.size() equals listSize here
				// because the list was copied from the set.
				List<String> subIdentifiers = allIdentifiers.subList(i * chunkSize, 
						Math.min(i * chunkSize + chunkSize, identifiers.size()));
				
				// A fresh QueryBuilder per chunk keeps each query to at most 99 bound identifiers.
				// Reusing one builder would AND the IN conditions of successive chunks together.
				QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
				query.where(TaskDao.Properties.Id.in(subIdentifiers));
				
				List<Task> tasks = query.list();
				
				if (tasks != null && tasks.size() > 0) {
					totalTasks.addAll(tasks);
				}
			}
		}
		
		return totalTasks;
	}
	
	/**
	 * Returns the first row with this Id, or null if there is none. No state filter is applied, so
	 * deleted, trashed and cancelled tasks are returned too. The parent filters below treat null
	 * as a parent that no longer exists.
	 */
	public static Task synchronouslyQueryTaskWithIdentifier(String identifier) {
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		query.where(TaskDao.Properties.Id.eq(identifier));

		List<Task> tasks = query.list();
		
		return tasks.size() > 0 ? tasks.get(0) : null;
	}
	
	// Excludes tasks in the logbook and in the trash
	private static List<Task> queryTasksWithConditionsOrderedAsc(List<WhereCondition> conditions, Property orderedBy) {
		// These conditions are appended to the caller's own list, which therefore grows by four
		// entries in all once the underscore helper adds its two. A caller that reuses its Vector
		// for a second query carries them along. The result holds only rows outside the logbook,
		// trash, deleted and cancelled conditions.
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		
		return _queryTasksWithConditionsOrderedAsc(conditions, orderedBy);
	}
	
	/**
	 * Applies the same exclusions but orders by orderedBy descending and then by orderedBy2
	 * ascending. The main menu uses it to sort projects by state value descending, then by name.
	 */
	private static List<Task> queryTasksWithConditionsOrderedDescAsc(List<WhereCondition> conditions, Property orderedBy, Property orderedBy2) {
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		
		return _queryTasksWithConditionsOrderedDescAsc(conditions, orderedBy, orderedBy2);
	}
	
	private static List<Task> queryTasksWithConditionsOrderedDesc(List<WhereCondition> conditions, Property orderedBy) {
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		
		return _queryTasksWithConditionsOrderedDesc(conditions, orderedBy);
	}

	/**
	 * The NonDeleted variants skip the logbook and trash exclusions and keep only the deleted and
	 * cancelled ones. Callers that ask for the logbook or trash state, or that must see rows in
	 * those states, go through these.
	 */
	private static List<Task> queryNonDeletedTasksWithConditionsOrderedAsc(List<WhereCondition> conditions, Property orderedBy) {
		return _queryTasksWithConditionsOrderedAsc(conditions, orderedBy);
	}
	
	private static List<Task> queryNonDeletedTasksWithConditionsOrderedDesc(List<WhereCondition> conditions, Property orderedBy) {
		return _queryTasksWithConditionsOrderedDesc(conditions, orderedBy);
	}
	
	/**
	 * Shared by all the wrappers. It appends the deleted-state and cancelled exclusions, then adds
	 * every condition with its own where call, which greenDAO combines with AND. A null orderedBy
	 * leaves out ORDER BY, so rows come back in whatever order SQLite returns them.
	 */
	private static List<Task> _queryTasksWithConditionsOrderedAsc(List<WhereCondition> conditions, Property orderedBy) {
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateDeleted.ordinal()));
		conditions.add(TaskDao.Properties.Cancelled.notEq(true));
		
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		
		for (WhereCondition condition : conditions) {
			query = query.where(condition);
		}
		
		return orderedBy != null ? query.orderAsc(orderedBy).list() : query.list();
	}

	private static List<Task> _queryTasksWithConditionsOrderedDescAsc(List<WhereCondition> conditions, Property orderedBy, Property orderedBy2) {
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateDeleted.ordinal()));
		conditions.add(TaskDao.Properties.Cancelled.notEq(true));
		
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		
		for (WhereCondition condition : conditions) {
			query = query.where(condition);
		}
		
		// Ordering needs both properties. If either is null, neither is applied, rather than
		// ordering by the non-null one alone.
		return orderedBy != null && orderedBy2 != null ? query.orderDesc(orderedBy).orderAsc(orderedBy2).list() : query.list();
	}

	/**
	 * Like the two methods above, always excludes deleted and cancelled rows.
	 */
	private static List<Task> _queryTasksWithConditionsOrderedDesc(List<WhereCondition> conditions, Property orderedBy) {
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateDeleted.ordinal()));
		conditions.add(TaskDao.Properties.Cancelled.notEq(true));
		
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		
		for (WhereCondition condition : conditions) {
			query = query.where(condition);
		}
		
		// A null orderedBy gives an unordered list. The logbook-collection and trash methods pass
		// null, so choosing the Desc variant there has no effect on order.
		return orderedBy != null ? query.orderDesc(orderedBy).list() : query.list();
	}

	/**
	 * Returns the first match left after the logbook, trash, deleted and cancelled exclusions, or
	 * null. With a null ordering there is no ORDER BY, so when several rows match, which one comes
	 * first is not fixed.
	 */
	private static Task queryTaskWithConditions(List<WhereCondition> conditions) {
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, null);
		
		return tasks.size() > 0 ? tasks.get(0) : null;
	}
	
	/**
	 * Selects tasks by their dirty flag alone, with no state exclusions, so deleted, trashed and
	 * cancelled tasks that are flagged dirty are included.
	 */
	public static List<Task> queryAllDirtyTasks() {
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		query.where(TaskDao.Properties.Dirty.eq(true));
		
		return query.list();
	}
	
	// Inbox List
	public static void queryActiveTasksForInboxList(QueryTasksDelegate delegate) {
		// Active inbox actions come back in manual Seq order. The filters are applied through
		// applyAllFiltersBypassingArea rather than applyAllFilters.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateInbox.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFiltersBypassingArea(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	/**
	 * Done inbox actions are ordered by DoneEditingDate descending, so the most recently completed
	 * come first.
	 */
	public static void queryDoneTasksForInboxList(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateInbox.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFiltersBypassingArea(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}
	
	// Next List
	public static void queryActiveTasksForNextList_Standalone_GroupedByProject(QueryTasksDelegate delegate) {
		// Lists standalone Next actions, those with no parent, in Seq order. Actions inside
		// projects are fetched per project by the next method.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		conditions.add(TaskDao.Properties.Parent.isNull());
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}

	public static void queryActiveTasksForNextList_Project_GroupedByProject(Task project, QueryTasksDelegate delegate) {
		// Only an active project yields a result. For any other project state the delegate is
		// never called. Children are ordered by Seqp rather than Seq.
		if (project.getState() == ETaskState.ETaskStateActiveProject.ordinal()) {
			Vector<WhereCondition> conditions = new Vector<WhereCondition>();
			conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
			conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
			conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
			conditions.add(TaskDao.Properties.Done.eq(false));
		
			NirvanaDatabase_Filters.applyAllFilters(conditions);
			
			delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqp));
		}
	}
	
	/**
	 * Lists done Next actions from all projects and standalone ones, most recently completed
	 * first. The unified and sequential groupings reuse this method for their done sections.
	 */
	public static void queryDoneTasksForNextList_GroupedByProject(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}
		


	/**
	 * Reduces a list of Next actions to the ones that should show, given each parent project's
	 * scheduling, and groups them: standalone tasks first, then each project's kept tasks. A task
	 * whose parent row is missing counts as standalone, and a task whose parent exists but is not
	 * an active project is dropped. With forceSequential false, a parallel project keeps all its
	 * tasks and a sequential one keeps only its first open child. With forceSequential true, each
	 * active project keeps at most one task. Each task with a parent costs one lookup query, plus
	 * one project query when that parent is sequential.
	 */
	static List<Task> filterTaskByParentProjectScheduling(List<Task> tasks, boolean forceSequential) {
		// Maps a parent id, or Task.kStandAloneParent for standalone tasks, to the tasks kept for
		// it, in input order.
		HashMap<String, Vector<Task>> taskMap = new HashMap<String, Vector<Task>>();
		// A parent is added here only once it has received a task. A parent whose tasks were all
		// ignored still has an empty bucket in taskMap, but it is not fetched for ordering below.
		HashSet<String> parents = new HashSet<String>();
		
		for (Task task : tasks) {
			String parent = task.getParent();
			
			if (parent != null) {
				Task parentTask = synchronouslyQueryTaskWithIdentifier(parent);
				
				if (parentTask != null) {
					if (parentTask.getState() != null && parentTask.getState() == ETaskState.ETaskStateActiveProject.ordinal()) {
						Vector<Task> parentInsertedTasks = taskMap.get(parent);
						if (parentInsertedTasks == null) {
							parentInsertedTasks = new Vector<Task>();
							taskMap.put(parent, parentInsertedTasks);
						}
						
						// A final container lets the anonymous callback pass its result out,
						// because inner classes can only capture final locals.
						// queryActiveTasksInProjectFilteredByArea calls the callback before
						// returning, so the vector is already filled when it is checked below.
						final Vector<Task> firstTaskInSequentialProject = new Vector<Task>();
						if (parentTask.getTaskScheduling() == ETaskScheduling.ETaskSchedulingSequential.ordinal()) {
							// The project's first open, area-filtered child by Seqp is taken as
							// the only task a sequential project may show.
							queryActiveTasksInProjectFilteredByArea(parentTask, new QueryTasksDelegate() {
								
								@Override
								public void onResult(List<Task> tasks) {
									if (tasks.size() > 0)
										firstTaskInSequentialProject.add(tasks.get(0));
								}
							});
						}
						
						// Stays true when the parent is not sequential or has no open child that
						// passes the area filter, so in those cases this test never blocks
						// insertion.
						boolean isFirstTaskOfSequentialParentProject = true;
						if (firstTaskInSequentialProject.size() > 0) {
							Task firstTask = firstTaskInSequentialProject.get(0);
							
							// compareTo returning 0 means the two ids are equal strings. If a
							// sequential project's first open child is, for example, in the
							// Waiting state, none of its Next actions equals it, so none of them
							// is kept.
							isFirstTaskOfSequentialParentProject = task.getId().compareTo(firstTask.getId()) == 0 ? true : false;
						}
						
						// Worked cases, each starting with an empty bucket and forceSequential
						// false: a parallel parent gives true for every task. A sequential parent
						// gives true for its first child once; after that the bucket is non-empty
						// and any later task is refused.
						boolean insertTask = !forceSequential && 
								((parentTask.getTaskScheduling() == ETaskScheduling.ETaskSchedulingSequential.ordinal() && isFirstTaskOfSequentialParentProject &&  parentInsertedTasks.size() == 0) ||
								(parentTask.getTaskScheduling() == ETaskScheduling.ETaskSchedulingParallel.ordinal()));

						// Admits the first task seen for a project while the bucket is empty,
						// unless the task was ruled out as a non-first sequential child. With
						// forceSequential true and a parallel parent, the first flag stays true,
						// so only the first such task in input Seq order is kept and the rest are
						// logged as ignored. It also covers scheduling values that are neither
						// sequential nor parallel.
						insertTask = insertTask || (isFirstTaskOfSequentialParentProject && parentInsertedTasks.size() == 0);
						
						if (insertTask) {
							parents.add(parent);
							parentInsertedTasks.add(task);
						} else {
							Log.d("ignore", "" + task.getId());
						}
					}	// TBD: should we consider attached to a parent that is not an active project???
				} else {	// stand alone task added if its parent does not exist
					Vector<Task> parentInsertedTasks = taskMap.get(Task.kStandAloneParent);
					if (parentInsertedTasks == null) {
						parentInsertedTasks = new Vector<Task>();
						taskMap.put(Task.kStandAloneParent, parentInsertedTasks);
					}
					parentInsertedTasks.add(task);
				}
			} else {		// stand alone task added if not attached to a project
				Vector<Task> parentInsertedTasks = taskMap.get(Task.kStandAloneParent);
				if (parentInsertedTasks == null) {
					parentInsertedTasks = new Vector<Task>();
					taskMap.put(Task.kStandAloneParent, parentInsertedTasks);
				}
				parentInsertedTasks.add(task);
			}
		}
		
		// Fetches the parent projects that kept tasks, so that their groups can be emitted in the
		// user's chosen order: Seq for manual sorting, Name for name sorting.
		List<Task> orderedProjectTasks = null;
		QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();
		query.where(TaskDao.Properties.Id.in(parents));
		
		ESortingOption sortingOption = UserPreferences.getInstance().getSortingOption();
		
		switch (sortingOption) {
			case ESortingOptionManual:
				orderedProjectTasks = query.orderAsc(TaskDao.Properties.Seq).list();
				break;
			case ESortingOptionName:
				orderedProjectTasks = query.orderAsc(TaskDao.Properties.Name).list();
				break;
			default:
				break;
		}

		// Standalone tasks come first in their input order, then each project's bucket in project
		// order. Within a bucket, tasks keep their input order.
		Vector<Task> filterTasks = new Vector<Task>();

		// Stand alone tasks
		Vector<Task> parentInsertedTasks = taskMap.get(Task.kStandAloneParent);
		if (parentInsertedTasks != null) {
			filterTasks.addAll(parentInsertedTasks);
		}
		
		// Every project returned here is in parents, so its bucket exists and is non-empty.
		for (Task parentTask : orderedProjectTasks) {
			parentInsertedTasks = taskMap.get(parentTask.getId());
			
			filterTasks.addAll(parentInsertedTasks);
		}
		

		
		return filterTasks;
	}

	/**
	 * Next actions of all parents are reduced by parent scheduling, then re-sorted by Seq across
	 * the whole list. The project grouping built by the filter is therefore replaced by one flat
	 * Seq order.
	 */
	public static void queryActiveTasksForNextList_GroupedByUnified(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);

		List<Task> resultTasks = filterTaskByParentProjectScheduling(tasks, false);
		
		Collections.sort(resultTasks, new Comparator<Task>() {
			@Override
			public int compare(Task first, Task second) {
				return first.getSeq().compareTo(second.getSeq());
			}
		});
		delegate.onResult(resultTasks);
	}
	
	public static void queryDoneTasksForNextList_GroupedByUnified(QueryTasksDelegate delegate) {
		queryDoneTasksForNextList_GroupedByProject(delegate);
	}
	
	
	
	/**
	 * The sequential grouping splits Next actions into standalone ones, fetched here, and project
	 * ones, fetched by the next method. The standalone part needs no parent filtering.
	 */
	public static void queryActiveStandaloneTasksForNextList_GroupedBySequential(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		conditions.add(TaskDao.Properties.Parent.isNull());
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
		
		delegate.onResult(tasks);
	}
	
	/**
	 * forceSequential true leaves at most one Next action per active project, and tasks of
	 * projects that are not active are dropped.
	 */
	public static void queryActiveProjectTasksForNextList_GroupedBySequential(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		conditions.add(TaskDao.Properties.Parent.isNotNull());
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
		List<Task> resultTasks = filterTaskByParentProjectScheduling(tasks, true);

		delegate.onResult(resultTasks); 
	}
	
	public static void queryDoneTasksForNextList_GroupedBySequential(QueryTasksDelegate delegate) {
		queryDoneTasksForNextList_GroupedByProject(delegate);
	}
	
	
	// Later List
	public static void queryActiveTasksForLaterList(QueryTasksDelegate delegate) {
		// Lists only standalone Later actions. Projects in the Later state come from
		// queryInactiveProjectsForLaterList.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Parent.isNull());
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}

	public static void queryDoneTasksForLaterList(QueryTasksDelegate delegate) {
		// Unlike the active query, no type or parent condition applies, so done Later items of any
		// type, inside projects or not, are included, newest completion first.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}
	
	/**
	 * Projects whose own state is Later, ordered by Seq like actions.
	 */
	public static void queryInactiveProjectsForLaterList(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
		
		
	// Waiting List
	public static void queryActiveTasksForWaitingList(QueryTasksDelegate delegate) {
		// Matches every not-done item in the Waiting state, regardless of type or parent, in Seq
		// order.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateWaiting.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	/**
	 * Done Waiting items, newest completion first, again without a type or parent condition.
	 */
	public static void queryDoneTasksForWaitingList(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateWaiting.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}

	// Scheduled List
	public static void queryUnscheduledActiveTasksForScheduledList(QueryTasksDelegate delegate) {
		// greenDAO's or() builds a single condition, so the two allowed states stay one OR group
		// while the other conditions are ANDed with it.
		WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder().or(
				TaskDao.Properties.State.eq(ETaskState.ETaskStateScheduled.ordinal()),
				TaskDao.Properties.State.eq(ETaskState.ETaskStateRecurring.ordinal()));

		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(stateCondition);
		// Only items with no start date match. Every matching row has a null StartDate, so the
		// StartDate ordering does not tell them apart and their order is left to SQLite.
		conditions.add(TaskDao.Properties.StartDate.isNull());
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.StartDate));
	}

	public static void queryActiveTasksForScheduledListWithStartDateInRange(DateRange range, QueryTasksDelegate delegate) {
		WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder().or(
				TaskDao.Properties.State.eq(ETaskState.ETaskStateScheduled.ordinal()),
				TaskDao.Properties.State.eq(ETaskState.ETaskStateRecurring.ordinal()));

		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(stateCondition);
		// Both bounds are inclusive, so a start date equal to either end of the range is included.
		// Results come earliest start first.
		conditions.add(TaskDao.Properties.StartDate.le(range.getEndDate()));
		conditions.add(TaskDao.Properties.StartDate.ge(range.getStartDate()));
		conditions.add(TaskDao.Properties.Done.eq(false));

		NirvanaDatabase_Filters.applyAllFilters(conditions);

		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.StartDate));
	}
	
	/**
	 * Done scheduled and recurring items, newest completion first, with no start-date condition.
	 */
	public static void queryDoneTasksForScheduledList(QueryTasksDelegate delegate) {
		WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder().or(
				TaskDao.Properties.State.eq(ETaskState.ETaskStateScheduled.ordinal()),
				TaskDao.Properties.State.eq(ETaskState.ETaskStateRecurring.ordinal()));

		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(stateCondition);
		conditions.add(TaskDao.Properties.Done.eq(true));
	
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}
	
	public static void queryActiveTasksInStandaloneProjectForSomedayList(QueryTasksDelegate delegate) {
		// Lists only standalone Someday actions. Project children are listed per project by
		// queryActiveTasksInProjectForSomedayList.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateSomeday.ordinal()));
		conditions.add(TaskDao.Properties.Parent.isNull());
		conditions.add(TaskDao.Properties.Done.eq(false));

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	
	/**
	 * Projects whose own state is Someday, in Seq order.
	 */
	public static void queryActiveProjectsForSomedayList(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateSomeday.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	
	public static void queryActiveTasksInProjectForSomedayList(Task project, QueryTasksDelegate delegate) {
		// A project that is itself in the Someday state yields an empty list without any query
		// being run. A null project lists the someday actions that have no parent.
		if (project != null && project.getState() == ETaskState.ETaskStateSomeday.ordinal()) {
			delegate.onResult(new Vector<Task>());
		} else {
			Vector<WhereCondition> conditions = new Vector<WhereCondition>();
			conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
			conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateSomeday.ordinal()));
			conditions.add(project != null ? TaskDao.Properties.Parent.eq(project.getId()) : TaskDao.Properties.Parent.isNull());
			conditions.add(TaskDao.Properties.Done.eq(false));
			
			NirvanaDatabase_Filters.applyAllFilters(conditions);
			
			// Both the project and the null-project case order by Seqp, while
			// queryActiveTasksInStandaloneProjectForSomedayList orders standalone actions by Seq.
			delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqp));
		}
	}
	
	public static void queryDoneTasksForSomedayList(QueryTasksDelegate delegate) {
		// Done Someday actions, newest completion first.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateSomeday.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}
	
	// TODO: Tasks in CANCELLED Projects???
	static List<Task> filterTaskByParentActiveProject(List<Task> tasks) {
		// Keeps a task if it has no parent, if its parent row no longer exists, or if the parent
		// is an active project. Tasks under a parent in any other state are dropped. Input order
		// is preserved, and each task with a parent costs one lookup query.
		List<Task> resultingTasks = new Vector<Task>();
		for (Task task : tasks) {
			String parent = task.getParent();
			
			if (parent != null) {
				Task parentTask = synchronouslyQueryTaskWithIdentifier(parent);
				
				if (parentTask != null) {
					if (parentTask.getState() == ETaskState.ETaskStateActiveProject.ordinal()) {
						resultingTasks.add(task);
					}	// TBD: should we consider attached to a parent that is not an active project???
				} else {	// stand alone task added directly to the list
					resultingTasks.add(task);
				}
			} else {		// stand alone task added directly to the list
				resultingTasks.add(task);
			}
		}
		return resultingTasks;	
	}
 
	// Focus List
	public static void queryActiveTasksForFocusList_Standalone_GroupedByProject(QueryTasksDelegate delegate) {
		// Focused standalone actions that are not in the Later state. They are ordered by Seqt
		// under manual sorting, or by Name under name sorting.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.Done.eq(false));
		conditions.add(TaskDao.Properties.Parent.isNull());

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		ESortingOption sortingOption = UserPreferences.getInstance().getSortingOption();
		
		switch (sortingOption) {
			case ESortingOptionManual:
				delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqt));
				break;
			case ESortingOptionName:
				delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Name));
				break;
			default:
				break;
		}
	}

	public static void queryActiveTasksForFocusList_Project_GroupedByProject(Task project, QueryTasksDelegate delegate) {
		// Unlike the standalone query, there is no type condition, so any focused, not-done child
		// of this project outside Later matches. All matches share this parent, so the parent
		// filter afterwards keeps them all or none: all if the project row is an active project or
		// no longer exists.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = null;
		
		ESortingOption sortingOption = UserPreferences.getInstance().getSortingOption();
		
		switch (sortingOption) {
			case ESortingOptionManual:
				tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqt);
				break;
			case ESortingOptionName:
				tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Name);
				break;
			default:
				break;
		}
		
		List<Task> filteredtasks = filterTaskByParentActiveProject(tasks);
		
		delegate.onResult(filteredtasks);
	}

	public static void queryReferenceForFocusList_GroupedByProject(QueryTasksDelegate delegate) {
		// Focused reference entries, in Seq order. The parent filter keeps those with no parent, a
		// missing parent or an active-project parent.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateReference.ordinal()));

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
		
		List<Task> filteredtasks = filterTaskByParentActiveProject(tasks);
		
		delegate.onResult(filteredtasks);
	}
	
	
	
	public static void queryDoneTasksForFocusList_GroupedByProject(QueryTasksDelegate delegate) {
		// Done focused items in any state but Later, newest completion first, then reduced by
		// parent state. The unified and state groupings reuse it for their done sections.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate);
		List<Task> filteredtasks = filterTaskByParentActiveProject(tasks);
		
		delegate.onResult(filteredtasks);
	}
	
	public static void queryActiveTasksForFocusList_GroupedByUnified(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		// stand alone tasks OR tasks inside active projects.
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLater.ordinal()));
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		// Ordered by Seqt, the focus sequence, before the parent filter runs; the filter keeps
		// that order.
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqt);
		List<Task> filteredtasks = filterTaskByParentActiveProject(tasks);
		
		delegate.onResult(filteredtasks);
	}
	
	public static void queryDoneTasksForFocusList_GroupedByUnified(QueryTasksDelegate delegate) {
		queryDoneTasksForFocusList_GroupedByProject(delegate);
	}
	
	
	
	public static void queryActiveTasksWithStateForFocusList_GroupedByState(ETaskState state, QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		
		// Special case for next/inbox lists
		if (state == ETaskState.ETaskStateInbox || state == ETaskState.ETaskStateNext)
			conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		
		// The notEq-Later half matters only when state is Later: then the AND can never be true,
		// so asking for Later returns an empty list. For any other state, the eq half alone
		// decides.
		WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder().and(
				TaskDao.Properties.State.notEq(ETaskState.ETaskStateLater.ordinal()),
				TaskDao.Properties.State.eq(state.ordinal()) );
				
		conditions.add(stateCondition);
		conditions.add(TaskDao.Properties.Focus.eq(true));
		conditions.add(TaskDao.Properties.Done.eq(false));

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
	
		List<Task> tasks = queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
		List<Task> filteredtasks = filterTaskByParentActiveProject(tasks);
		
		delegate.onResult(filteredtasks);
	}

	public static void queryDoneTasksForFocusList_GroupedByState(QueryTasksDelegate delegate) {
		queryDoneTasksForFocusList_GroupedByProject(delegate);
	}
	

	// Main Menu
	public static void synchronouslyQueryProjectsForMainMenu(QueryTasksDelegate delegate) {
		// Lists projects for the menu. When the preference asks for active projects only, it lists
		// those; otherwise it lists every project outside the logbook and trash. Only the area
		// filter is applied.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		
		if (UserPreferences.getInstance().getMenuDisplayProjectOption() == EMenuDisplayProjectOption.EMenuDisplayProjectOptionActiveOnly)
			conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateActiveProject.ordinal()));
		else {
			// The helper adds these two exclusions again; the duplicate conditions do not change
			// the result.
			conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
			conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		}

		NirvanaDatabase_Filters.applyAreaFilter(conditions);

		// Any sorting option other than manual orders projects by state value descending and then
		// by name, so projects cluster by state before names are compared.
		if (UserPreferences.getInstance().getSortingOption() == ESortingOption.ESortingOptionManual)
			delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
		else
			delegate.onResult(queryTasksWithConditionsOrderedDescAsc(conditions, TaskDao.Properties.State, TaskDao.Properties.Name));
	}

	
	public static void synchronouslyQueryProjectsForSectionOfTasksGroupedByProject(QueryTasksDelegate delegate) {
		// No user filters and no Done condition: every project outside the logbook, trash, deleted
		// and cancelled rows, ordered by state value descending. The order within one state is
		// left to SQLite.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.State));
	}
	
	
	public static void synchronouslyQueryProjectsForEditingTaskParent(QueryTasksDelegate delegate) {
		// Returns the identical project list, ordering included.
		synchronouslyQueryProjectsForSectionOfTasksGroupedByProject(delegate);
	}
	
	
	public static void queryActiveProjectsWithStateForProjectsList(ETaskState state, QueryTasksDelegate delegate) {
		// Projects in the given state. Scheduled projects sort by start date, and the others
		// follow the sorting preference.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		conditions.add(TaskDao.Properties.State.eq(state.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		if (state == ETaskState.ETaskStateScheduled) {
			delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.StartDate));
		} else {
			ESortingOption sortingOption = UserPreferences.getInstance().getSortingOption();
		
			switch (sortingOption) {
				case ESortingOptionManual:
					delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
					break;
				case ESortingOptionName:
					delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Name));
					break;
				default:
					break;
			}
		}
	}
	
	public static void queryDoneProjectsForProjectsList(QueryTasksDelegate delegate) {
		// Done projects in any state other than logbook and trash, newest completion first.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		conditions.add(TaskDao.Properties.Done.eq(true));

		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));		
	}
	
	public static void queryActiveTasksInProjectWithStateForProjectList(Task project, ETaskState state, QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		// Builds one state section of a project's children. In a parallel project, scheduled and
		// recurring children share the Scheduled section, and a Recurring request returns without
		// calling the delegate. In a sequential project, Waiting, Scheduled and Recurring requests
		// return without calling the delegate, because the Next section already holds those
		// states. For example, a sequential project with one Next child and one Waiting child
		// shows both in its Next section, ordered by Seqp.
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		// Any scheduling value other than parallel takes the sequential branch.
		if (project.getTaskScheduling() == ETaskScheduling.ETaskSchedulingParallel.ordinal()) {
			if (state == ETaskState.ETaskStateRecurring)
				return;
			
			if (state == ETaskState.ETaskStateScheduled) {
				HashSet<Integer> states = new HashSet<Integer>();
			
				states.add(ETaskState.ETaskStateScheduled.ordinal());
				states.add(ETaskState.ETaskStateRecurring.ordinal());
				conditions.add(TaskDao.Properties.State.in(states));
			} else 
				conditions.add(TaskDao.Properties.State.eq(state.ordinal()));
		} else {		// ETaskSchedulingSequential
			if (state == ETaskState.ETaskStateWaiting || 
							state == ETaskState.ETaskStateScheduled ||
							state == ETaskState.ETaskStateRecurring)
				return;
			
			if (state == ETaskState.ETaskStateNext) {
				HashSet<Integer> states = new HashSet<Integer>();
				states.add(ETaskState.ETaskStateNext.ordinal());
				states.add(ETaskState.ETaskStateWaiting.ordinal());
				states.add(ETaskState.ETaskStateScheduled.ordinal());
				states.add(ETaskState.ETaskStateRecurring.ordinal());
				conditions.add(TaskDao.Properties.State.in(states));
			} else 
				conditions.add(TaskDao.Properties.State.eq(state.ordinal()));
		}
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		// The NonDeleted helper keeps logbook and trash children reachable, so a request for those
		// states finds them.
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqp));
	}

	public static void queryActiveTasksInProject(Task project, QueryTasksDelegate delegate) {
		// All open children of the project in Seqp order, with no user filters and no state
		// condition beyond the deleted and cancelled exclusions.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		conditions.add(TaskDao.Properties.Done.eq(false));
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqp));
	}

	public static void queryActiveTasksInProjectFilteredByArea(Task project, QueryTasksDelegate delegate) {
		// Same as queryActiveTasksInProject but with the area filter only.
		// filterTaskByParentProjectScheduling uses its first row as a sequential project's current
		// task, so changing the filter or ordering here changes which task the Next list shows.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		conditions.add(TaskDao.Properties.Done.eq(false));

		NirvanaDatabase_Filters.applyAreaFilter(conditions);

		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seqp));
	}
	
	
	public static void queryDoneTasksInProjectForProjectList(Task project, QueryTasksDelegate delegate) {
		// Done children, newest completion first. Logbook and trashed children are excluded here,
		// unlike in queryTasksInProject.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));		
	}
	
	
	public static void queryTasksInProject(Task project, QueryTasksDelegate delegate) {
		// Every child, done or not and including logbook and trash ones, ordered by
		// DoneEditingDate ascending.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Parent.eq(project.getId()));
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.DoneEditingDate));
	}

	
	// Reference
	public static void synchronouslyQueryReferenceListsForMainMenu(QueryTasksDelegate delegate) {
		// Reference lists for the menu, ordered by name, with the area filter only.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeReferenceList.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.State.notEq(ETaskState.ETaskStateTrash.ordinal()));
		
		NirvanaDatabase_Filters.applyAreaFilter(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Name));	
	}

	public static void synchronouslyQueryReferenceListsForEditingTaskParent(QueryTasksDelegate delegate) {
		// Returns the same reference lists in the same order.
		synchronouslyQueryReferenceListsForMainMenu(delegate);
	}
	
	
	public static void queryReferencesLists(QueryTasksDelegate delegate) {
		// All reference lists under the user filters, in Seq order rather than by name.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeReferenceList.ordinal()));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));	
	}
	
	public static void queryTasksInReferencesList(Task referenceList, QueryTasksDelegate delegate) {
		// Reference items belonging to one list, in Seq order.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeReferenceItem.ordinal()));
		conditions.add(TaskDao.Properties.Parent.eq(referenceList.getId()));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));	
	}

	
	
	// Logbook List
	public static void queryTasksForLogbookListWithDateInRange(DateRange range, QueryTasksDelegate delegate) {
		// The logbook state must use the NonDeleted helper, because the other helpers add State !=
		// LogBook, which combined with State == LogBook would match nothing. Both DoneEditingDate
		// bounds are inclusive, and the newest completion comes first.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Done.eq(true));
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateLogBook.ordinal()));
		conditions.add(TaskDao.Properties.DoneEditingDate.le(range.getEndDate()));
		conditions.add(TaskDao.Properties.DoneEditingDate.ge(range.getStartDate()));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedDesc(conditions, TaskDao.Properties.DoneEditingDate));
	}

	// Returns a list of all done tasks
	public static void synchronouslyQueryAllDoneTasksToCollectInLogBook(QueryTasksDelegate delegate) {
		// Matches every done task in any state, trash included, but deleted and cancelled ones, in
		// no set order.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Done.eq(true));
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedDesc(conditions, null));
	}

	
	// Returns a list of all tasks in trash
	public static void synchronouslyQueryAllTasksInTrash(QueryTasksDelegate delegate) {
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		// Not area-filtered and unordered. Cancelled rows in the trash are left out, as in the
		// trash list.
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateTrash.ordinal()));
		
		// The NonDeleted helper is required here for the same reason as the logbook query: the
		// trash exclusion would otherwise cancel the State == Trash condition.
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedDesc(conditions, null));
	}

	
	public static void queryTasksForTrashList(QueryTasksDelegate delegate) {
		// Trash list, oldest update first, with filters applied through
		// applyAllFiltersBypassingArea.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateTrash.ordinal()));
		
		NirvanaDatabase_Filters.applyAllFiltersBypassingArea(conditions);
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.UpdateDate));
	}
	
	
	// Contexts (tags)
	static List<Task> filterTasksByParentProjectActiveState(List<Task> tasks, boolean active) {
		// With active true, keeps tasks that have no parent, a missing parent or an active-project
		// parent. With active false, tasks with no parent are dropped, and only those with a
		// missing parent or a parent in any other state are kept. Example: a task under a project
		// whose state is Someday is kept only when active is false, while an orphan whose parent
		// row is gone is kept in both modes. Input order is preserved.
		Vector<Task> result = new Vector<Task>();
		
		for (Task task: tasks) {
			if (active) {
				if (task.getParent() == null) {
					result.add(task);
					continue;
				}
			}
			
			// Add tasks whose parent projects meet the criterion
			// Tasks whose parent no longer exists are always added
			if (task.getParent() != null) {
				Task parentTask = synchronouslyQueryTaskWithIdentifier(task.getParent());
			
				if (parentTask == null) {
					result.add(task);
				} else if (active && parentTask.getState() == ETaskState.ETaskStateActiveProject.ordinal()) {
					result.add(task);
				} else if (!active && parentTask.getState() != ETaskState.ETaskStateActiveProject.ordinal()) {
					result.add(task);
				}
			}
		}
		return result;
	}	
	
	public static void queryTasksWithTagWithStateForContextList(Tag tag, ETaskState state, QueryTasksDelegate delegate) {
		// Requests for the active-project or reference state return without calling the delegate.
		// Any other state lists not-done actions in that state, narrowed by the tag when one is
		// given.
		if (state != ETaskState.ETaskStateActiveProject && state != ETaskState.ETaskStateReference) {
			Vector<WhereCondition> conditions = new Vector<WhereCondition>();
			conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
			
			if (tag != null) {
				// A null tag adds no tag condition, so every action in the state matches.
				conditions.add(NirvanaDatabase_Filters.conditionForTag(tag.getKey()));
			}
			
			conditions.add(TaskDao.Properties.State.eq(state.ordinal()));
			conditions.add(TaskDao.Properties.Done.eq(false));
			
			NirvanaDatabase_Filters.applyAllFilters(conditions);
			
			List<Task> tasks;
			
			// Scheduled and recurring items sort by start date, and every other state sorts by
			// Seq. The NonDeleted helper lets the logbook and trash states be asked for too.
			switch (state) {
				case ETaskStateScheduled:
				case ETaskStateRecurring:
					tasks = queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.StartDate);
					break;
				default:
					tasks = queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
					break;
			}
			
			// Tasks with Next state are displayed only if its parent project is active (or it is not attached to project)
			if (state == ETaskState.ETaskStateNext) {
				tasks = filterTasksByParentProjectActiveState(tasks, true);
			}
			delegate.onResult(tasks);
		}
	}

	public static void queryTasksWithTagWithInactiveParentProjectForContextList(Tag tag, QueryTasksDelegate delegate) {
		// Next actions with the tag whose parent is not an active project or no longer exists.
		// There is no Done condition, so done Next actions are included, and the filter drops
		// standalone ones.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeAction.ordinal()));
		
		if (tag != null) {
			conditions.add(NirvanaDatabase_Filters.conditionForTag(tag.getKey()));
		}
		
		// look for next tasks
		conditions.add(TaskDao.Properties.State.eq(ETaskState.ETaskStateNext.ordinal()));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		List<Task> tasks = queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq);
		
		// The list of tasks whose parent projects are inactive or do not exist
		tasks = filterTasksByParentProjectActiveState(tasks, false);
		
		delegate.onResult(tasks);
	}

	
	public static void queryProjectsWithTagForContextList(Tag tag, QueryTasksDelegate delegate) {
		// Projects carrying the tag, in any state including logbook and trash, done or not. A null
		// tag lists every project.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeProject.ordinal()));
		
		if (tag != null)
			conditions.add(NirvanaDatabase_Filters.conditionForTag(tag.getKey()));
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	
	public static void queryReferenceListsWithTagForContextList(Tag tag, QueryTasksDelegate delegate) {
		// Reference lists carrying the tag, in any state including logbook and trash, in Seq
		// order; a null tag lists them all.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeReferenceList.ordinal()));
		
		if (tag != null) {
			conditions.add(NirvanaDatabase_Filters.conditionForTag(tag.getKey()));
		}
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	

	public static void queryReferenceItemsWithTagForContextList(Tag tag, QueryTasksDelegate delegate) {
		// Reference items carrying the tag, under the same rules as the reference-list query
		// above.
		Vector<WhereCondition> conditions = new Vector<WhereCondition>();
		conditions.add(TaskDao.Properties.Type.eq(ETaskType.ETaskTypeReferenceItem.ordinal()));
		
		if (tag != null) {
			conditions.add(NirvanaDatabase_Filters.conditionForTag(tag.getKey()));
		}
		
		NirvanaDatabase_Filters.applyAllFilters(conditions);
		
		delegate.onResult(queryNonDeletedTasksWithConditionsOrderedAsc(conditions, TaskDao.Properties.Seq));
	}
	
}
