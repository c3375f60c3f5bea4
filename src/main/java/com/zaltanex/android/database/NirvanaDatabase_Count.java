/*
 * Computes the numbers shown beside menu entries and used by restriction and sync checks, by
 * building greenDAO queries on the task and tag tables and counting the rows. Most menus get three
 * figures: a due count (active and due on or before today), an active total, and a not-due count
 * worked out as total minus due. The difference only means something while the due query's
 * conditions stay a subset of the total's. Shared helpers add the active and due conditions, and
 * the area filter from NirvanaDatabase_Filters, onto a builder the caller has already narrowed.
 * Many menu methods return 0 unless the user's menu count option is ShowAll, and a few load task
 * lists so they can drop tasks whose parent project is not active.
 */
package com.zaltanex.android.database;

import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.UserPreferences;
import com.obnovia.appcorekit.utils.DateUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;
import java.util.Vector;

public class NirvanaDatabase_Count {
    // region - Count -
    public static QueryBuilder<Task> populateQueryForActiveTasksByApplyingDueFilters(QueryBuilder<Task> query) {
        query.where(TaskDao.Properties.Done.eq(false));
        query.where(TaskDao.Properties.Cancelled.notEq(true));
        query.where(TaskDao.Properties.DueDate.isNotNull());
        // The comparison is inclusive, so a task due today counts as due.
        query.where(TaskDao.Properties.DueDate.le(DateUtils.today()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));

        return query;
    }

    /**
     * The builder is changed in place by both steps, so the returned reference is the one the
     * caller passed in.
     */
    public static QueryBuilder<Task> populateQueryForActiveTasksByApplyingDueAndAreaFilters(QueryBuilder<Task> query) {
        populateQueryForActiveTasksByApplyingDueFilters(query);
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query;
    }

    /**
     * Running the count leaves the due conditions on the caller's builder, so reusing that builder
     * afterwards keeps them.
     */
    public static long queryCountOfActiveTasksByApplyingDueFilters(QueryBuilder<Task> query) {
        return NirvanaDatabase_Count.populateQueryForActiveTasksByApplyingDueFilters(query).count();
    }

    public static long queryCountOfActiveTasksByApplyingDueAndAreaFilters(QueryBuilder<Task> query) {
        return NirvanaDatabase_Count.populateQueryForActiveTasksByApplyingDueAndAreaFilters(query).count();
    }

    /**
     * The total counterpart of the due helper, with the same active conditions and area filter but
     * no due-date test. Any row the due-and-area helper matches is therefore matched here too.
     */
    public static QueryBuilder<Task> populateQueryForAllActiveTasksByApplyingAreaFilters(QueryBuilder<Task> query) {
        query.where(TaskDao.Properties.Done.eq(false));
        query.where(TaskDao.Properties.Cancelled.notEq(true));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query;
    }

    public static long queryCountOfAllActiveTasksByApplyingAreaFilters(QueryBuilder<Task> query) {
        return NirvanaDatabase_Count.populateQueryForAllActiveTasksByApplyingAreaFilters(query).count();
    }

    /**
     * Counts the builder exactly as given, adding no active, deleted or area conditions, so the
     * caller's own where clauses are the whole filter.
     */
    public static long queryCountOfAllActiveTasksByApplyingNoFilters(QueryBuilder<Task> query) {
        return query.count();
    }

    // region - Restrictions -
    public static long queryNumberOfProjectsForRestrictions() {
        // Counts projects outside the deleted, log book and trash states across all areas; done
        // status is not tested, so done projects in other states are included.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();

        query.where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));

        return query.count();
    }

    /**
     * Uses the same three excluded states as the project count, applied to reference lists.
     */
    public static long queryNumberOfReferenceListsForRestrictions() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder();

        query.where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeReferenceList.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()));
        query.where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));

        return query.count();
    }



    // region - Menu : Inbox -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForInbox() {
        // Selects Inbox actions that are not done. The due helper then adds the due-date,
        // cancelled and deleted tests but no area filter, so this count spans all areas.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Done.eq(false))
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateInbox.ordinal()));
        return queryCountOfActiveTasksByApplyingDueFilters(query);
    }

    /**
     * Total minus due, with no display-option check; for example, 5 Inbox actions with 2 of them
     * due gives 3.
     */
    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForInbox() {
        return  synchronouslyQueryNumberOfActiveTasksForInbox() -
                synchronouslyQueryNumberOfActiveAndDueTasksForInbox();
    }

    public static long synchronouslyQueryNumberOfActiveTasksForInbox() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Done.eq(false))
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateInbox.ordinal()));
        // The total adds nothing beyond the three conditions above: no area filter and no
        // cancelled test.
        return queryCountOfAllActiveTasksByApplyingNoFilters(query);
    }


    // region - Menu : Later -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForLaterFilteredByArea() {
        // QueryBuilder.or only builds a condition without adding it to the builder. A throwaway
        // builder therefore makes the Action-or-Project type test, which the real query below then
        // takes.
        WhereCondition taskTypeCondition = NirvanaDatabase.taskDao().queryBuilder()
                .or(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()), TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()));
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(taskTypeCondition)
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateLater.ordinal()));
        // Counts Later actions and projects that are due and active in the selected area.
        return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForLaterFilteredByArea() {
        long result = 0L;
        // Returns 0 unless the menu count option is ShowAll; the total and due methods called
        // below have no such check of their own.
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        } else {
            // For example, 8 active Later items with 3 of them due gives 5.
            return synchronouslyQueryNumberOfActiveTasksForLaterFilteredByArea()
                    - synchronouslyQueryNumberOfActiveAndDueTasksForLaterFilteredByArea();
        }
    }

    /**
     * Same type and state base as the due count, but without the due-date test, so the due set
     * lies inside this total.
     */
    public static long synchronouslyQueryNumberOfActiveTasksForLaterFilteredByArea() {
        WhereCondition taskTypeCondition = NirvanaDatabase.taskDao().queryBuilder()
                .or(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()), TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()));
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
        .where(taskTypeCondition)
        .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateLater.ordinal()));
        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    // region - Menu : Waiting -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForWaitingFilteredByArea() {
        // Waiting tasks of any type; unlike Later, no type condition is applied.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateWaiting.ordinal()));
        return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
    }

    public static long synchronouslyQueryNumberOfActiveTasksForWaitingFilteredByArea() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateWaiting.ordinal()));
        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    /**
     * Total minus due, both area filtered and neither gated by the display option.
     */
    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForWaitingFilteredByArea() {
        return synchronouslyQueryNumberOfActiveTasksForWaitingFilteredByArea()
                -synchronouslyQueryNumberOfActiveAndDueTasksForWaitingFilteredByArea();
    }


    // region - Menu : Focus -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForFocusFilteredByArea() {
        // Focus is a flag, not a state, so flagged tasks in other states count. Later, log book
        // and trash are excluded here, and deleted, done and cancelled are excluded by the helper
        // below.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Focus.eq(true))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLater.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));
        query = populateQueryForActiveTasksByApplyingDueAndAreaFilters(query);

        // The rows are loaded rather than counted in SQL because each task's parent project must
        // be looked up and checked in Java.
        return countTasksByFilteringInactiveParentProjects(query.list());
    }

    public static long synchronouslyQueryNumberOfActiveTasksForFocusFilteredByArea() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Focus.eq(true))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLater.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));
        query = populateQueryForAllActiveTasksByApplyingAreaFilters(query);

        // Applies the same parent-project check as the due count, so the not-due difference
        // compares like with like.
        return countTasksByFilteringInactiveParentProjects(query.list());
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForFocusFilteredByArea() {
        return synchronouslyQueryNumberOfActiveTasksForFocusFilteredByArea()
                - synchronouslyQueryNumberOfActiveAndDueTasksForFocusFilteredByArea();
    }

    // region - Menu Item: Projects: In-Project Actions -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksInProjectFilteredByArea(Task project) {
        // Selects actions whose Parent holds this project's id, so project must be non-null. Log
        // book and trash are excluded here; deleted, done and cancelled are excluded by the
        // helper.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                .where(TaskDao.Properties.Parent.eq(project.getId()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));
        return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
    }

    public static long synchronouslyQueryNumberOfActiveTasksInProjectFilteredByArea(Task project) {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                .where(TaskDao.Properties.Parent.eq(project.getId()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));
        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    /**
     * For example, 6 active actions in the project with 1 of them due gives 5; there is no
     * display-option check.
     */
    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksInProjectFilteredByArea(Task project) {
        return synchronouslyQueryNumberOfActiveTasksInProjectFilteredByArea(project)
                - synchronouslyQueryNumberOfActiveAndDueTasksInProjectFilteredByArea(project);
    }

    // region - Menu: Trash: Trashcan -
    public static long synchronouslyQueryNumberOfTasksInTrashFilteredByArea() {
        // Counts trashed tasks whatever their done or cancelled status, limited to the selected
        // area, with no display-option check and no active conditions.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateTrash.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);
        return query.count();
    }

    // region - Tasks + Projects -
    public static long countTasksByFilteringInactiveParentProjects(List<Task> tasks) {
        // A task is kept when it has no parent, when its parent is the stand-alone marker, or when
        // its parent row exists and is in the active-project state. Example: no parent,
        // stand-alone, active parent and an unresolvable parent id give 3.
        long result = 0;

        for(Task task : tasks) {
            if (task.getParent() == null) {
                result++;
            } else if (task.getParent().equals(Task.kStandAloneParent)) {
                result++;
            } else {
                // Makes one lookup per task with a real parent, so a list of n such tasks makes n
                // lookups; the result is null when no row has that id.
                Task parent = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier(task.getParent());
                // The parent's state is compared by ordinal, and any state other than active
                // project drops the task.
                if(parent != null
                        && parent.getState().intValue() == Task.ETaskState.ETaskStateActiveProject.ordinal()) {
                    result++;
                }
            }
        }

        return result;
    }

    // region - Menu : Next -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForNextFilteredByArea() {
        long result = 0L;
        // Both the due and the not-due counts for Next check this option, while the Next total
        // does not.
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Selects Next actions that are not done; the due-and-area helper then adds the
            // cancelled, deleted and due-date tests.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.Done.eq(false))
                    .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                    .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateNext.ordinal()));
            query = populateQueryForActiveTasksByApplyingDueAndAreaFilters(query);

            // Loaded and checked one by one so that Next actions under projects not in the
            // active-project state are left out.
            return countTasksByFilteringInactiveParentProjects(query.list());
        }
    }

    /**
     * Total counterpart with the same parent check, so the not-due method subtracts like from
     * like.
     */
    public static long synchronouslyQueryNumberOfActiveTasksForNextFilteredByArea() {
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.Done.eq(false))
                    .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeAction.ordinal()))
                    .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateNext.ordinal()));
            query = populateQueryForAllActiveTasksByApplyingAreaFilters(query);

            return countTasksByFilteringInactiveParentProjects(query.list());
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForNextFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Both calls run while the option is ShowAll, so the inner due method's own check
            // passes and returns a real count rather than 0.
            return synchronouslyQueryNumberOfActiveTasksForNextFilteredByArea()
                    - synchronouslyQueryNumberOfActiveAndDueTasksForNextFilteredByArea();
        }
    }

    // region - Menu: Scheduled -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForScheduledFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // The condition is on State and covers both Scheduled and Recurring items.
            WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder()
                    .or(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateScheduled.ordinal()), TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateRecurring.ordinal()));
            // Only the state condition is set here and type is unrestricted, so actions and
            // projects in those states both count.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(stateCondition);

            return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
        }
    }

    /**
     * Uses the same state condition as the due count, with the active and area conditions but no
     * due-date test.
     */
    public static long synchronouslyQueryNumberOfActiveTasksForScheduledFilteredByArea() {
        WhereCondition stateCondition = NirvanaDatabase.taskDao().queryBuilder()
                .or(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateScheduled.ordinal()), TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateRecurring.ordinal()));
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(stateCondition);

        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    /**
     * The ShowAll check here also guards the total, which has none of its own.
     */
    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForScheduledFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            return synchronouslyQueryNumberOfActiveTasksForScheduledFilteredByArea()
                    - synchronouslyQueryNumberOfActiveAndDueTasksForScheduledFilteredByArea();
        }
    }

    // region - Menu: Someday -
    public static long synchronouslyQueryNumberOfActiveAndDueTasksForSomedayFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Like the total, the due count leaves out tasks whose parent is an active someday
            // project, so the due set stays inside the total.
            QueryBuilder<Task> query = queryForSomedayTasksOutsideActiveSomedayProjects();

            return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
        }
    }

    public static long synchronouslyQueryNumberOfActiveTasksForSomedayFilteredByArea() {
        // Shares the someday base query with the due count, then adds the active and area
        // conditions without the due-date test.
        QueryBuilder<Task> query = queryForSomedayTasksOutsideActiveSomedayProjects();

        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    /**
     * Someday tasks, less those whose parent is an active someday project; the total and the due
     * count both start from it.
     */
    private static QueryBuilder<Task> queryForSomedayTasksOutsideActiveSomedayProjects() {
        // Collects the ids handed to the delegate; the condition below is built from whatever the
        // vector holds once the call returns.
        final Vector<String> somedayProjectsIdentifiers = new Vector<>();
        NirvanaDatabase_Task.queryActiveProjectsForSomedayList(new NirvanaDatabase_Task.QueryTasksDelegate() {
            @Override
            public void onResult(List<Task> tasks) {
                for(Task task : tasks) {
                    somedayProjectsIdentifiers.add(task.getId());
                }
            }
        });

        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateSomeday.ordinal()));

        // When no active someday projects are found, the parent condition is skipped and every
        // someday task is kept.
        if(somedayProjectsIdentifiers.size() > 0) {
            // Parent IS NULL is ORed in because in SQL a NULL parent fails NOT IN, and parentless
            // tasks must still count. Example: if p1 and p2 are found, a task under p1 is dropped,
            // while one under p3 or with no parent stays.
            WhereCondition parentCondition = NirvanaDatabase.taskDao().queryBuilder()
                    .or(TaskDao.Properties.Parent.isNull(), TaskDao.Properties.Parent.notIn(somedayProjectsIdentifiers));
            query.where(parentCondition);
        }

        // Returns a builder holding only the state and parent conditions; callers add the active,
        // due and area tests.
        return query;
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksForSomedayFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            return synchronouslyQueryNumberOfActiveTasksForSomedayFilteredByArea()
                    - synchronouslyQueryNumberOfActiveAndDueTasksForSomedayFilteredByArea();
        }
    }

    // region - Menu : Projects -
    public static long synchronouslyQueryNumberOfActiveAndDueProjectsFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Counts projects outside the log book and trash states that are due and active in the
            // selected area.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()))
                    .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                    .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));

            return queryCountOfActiveTasksByApplyingDueAndAreaFilters(query);
        }
    }

    public static long synchronouslyQueryNumberOfActiveProjectsFilteredByArea() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeProject.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()));

        // Same base as the due count, with the active and area conditions but no due test.
        return queryCountOfAllActiveTasksByApplyingAreaFilters(query);
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueProjectsFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // For example, 10 active projects with 4 of them due gives 6.
            return synchronouslyQueryNumberOfActiveProjectsFilteredByArea()
                    - synchronouslyQueryNumberOfActiveAndDueProjectsFilteredByArea();
        }
    }

    // region - Menu : ReferenceLists -
    public static long synchronouslyQueryNumberOfReferenceListFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Counts reference lists outside the log book, trash and deleted states, area
            // filtered; no done or cancelled test is applied.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeReferenceList.ordinal()))
                    .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                    .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()))
                    .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
            NirvanaDatabase_Filters.applyAreaFilter(query);

            return query.count();
        }
    }

    public static long synchronouslyQueryNumberOfReferenceItemsInReferenceListFilteredByArea(Task referenceList) {
        // Counts reference items whose Parent is this list's id, so referenceList must be
        // non-null. It runs without the display-option check.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Type.eq(Task.ETaskType.ETaskTypeReferenceItem.ordinal()))
                .where(TaskDao.Properties.Parent.eq(referenceList.getId()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query.count();
    }

    // region - Menu : Tags -
    public static long synchronouslyQueryNumberOfTags() {
        // Counts every tag, with no area or state filter, but only when the option is ShowAll;
        // otherwise returns 0.
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            return result;
        }
        else {
            QueryBuilder<Tag> query = NirvanaDatabase.tagDao().queryBuilder();
            return query.count();
        }
    }

    public static long synchronouslyQueryNumberOfTasksWithTag(Tag tag) {
        // Uses the shared tag condition keyed by tag.getKey(), then excludes the log book, trash
        // and deleted states. Done tasks in other states still count.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(NirvanaDatabase_Filters.conditionForTag(tag.getKey()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query.count();
    }


    // region - Waiting For -
    public static long synchronouslyQueryNumberOfTasksWithWaitingFor(Tag tag) {
        // LIKE with % on both sides matches any WaitingFor value that contains the tag key
        // anywhere, so this is a substring match, not an exact one.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.WaitingFor.like("%" + tag.getKey() + "%" ))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateLogBook.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateTrash.ordinal()))
                .where(TaskDao.Properties.State.notEq(Task.ETaskState.ETaskStateDeleted.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query.count();
    }


    // region - Menu : Log Book
    public static long synchronouslyQueryNumberOfActiveAndDueTasksInLogbookFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Log book tasks are done, so the due helpers, which require not done, are not used.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.Done.eq(true))
                    .where(TaskDao.Properties.Cancelled.notEq(true))
                    .where(TaskDao.Properties.DueDate.isNotNull())
                    .where(TaskDao.Properties.DueDate.le(DateUtils.today()))
                    .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateLogBook.ordinal()));
            // The date test is inclusive of today, as in the shared due helper, and the area
            // filter is applied.
            NirvanaDatabase_Filters.applyAreaFilter(query);

            return query.count();
        }
    }

    public static long synchronouslyQueryNumberOfActiveTasksInLogbookFilteredByArea() {
        // Log book total: done, not cancelled, area filtered and with no due-date test, so the due
        // count above stays within it.
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.Done.eq(true))
                .where(TaskDao.Properties.Cancelled.notEq(true))
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateLogBook.ordinal()));
        NirvanaDatabase_Filters.applyAreaFilter(query);

        return query.count();
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksInLogbookFilteredByArea() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // For example, 12 logged tasks with 2 past due gives 10.
            return synchronouslyQueryNumberOfActiveTasksInLogbookFilteredByArea()
            - synchronouslyQueryNumberOfActiveAndDueTasksInLogbookFilteredByArea();
        }
    }

    // region - Menu : Trash
    public static long synchronouslyQueryNumberOfActiveAndDueTasksInTrash() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            // Trashed tasks; the due helper adds not done, not cancelled, not deleted and the due
            // test, with no area filter.
            QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                    .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateTrash.ordinal()));

            return queryCountOfActiveTasksByApplyingDueFilters(query);
        }
    }

    public static long synchronouslyQueryNumberOfActiveTasksInTrash() {
        QueryBuilder<Task> query = NirvanaDatabase.taskDao().queryBuilder()
                .where(TaskDao.Properties.State.eq(Task.ETaskState.ETaskStateTrash.ordinal()));

        // The no-filter helper adds nothing, so every trashed row counts here, done or cancelled
        // ones included.
        return queryCountOfAllActiveTasksByApplyingNoFilters(query);
    }

    public static long synchronouslyQueryNumberOfActiveAndNotDueTasksInTrash() {
        long result = 0L;
        if (UserPreferences.getInstance().getMenuDisplayCountOption() !=
                UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll) {
            // Not showing counts
            return result;
        }
        else {
            return synchronouslyQueryNumberOfActiveTasksInTrash()
            - synchronouslyQueryNumberOfActiveAndDueTasksInTrash();
        }
    }

    // region - Sync -
    public static long synchronouslyQueryNumberOfDirtyItems() {
        // Sums the rows marked dirty in the task and tag tables through two separate COUNT
        // queries, with no area or state filter.
        long result = 0;

        QueryBuilder<Task> tasksQuery = NirvanaDatabase.taskDao().queryBuilder();
        tasksQuery.where(TaskDao.Properties.Dirty.eq(true));
        result += tasksQuery.count();

        QueryBuilder<Tag> tagsQuery = NirvanaDatabase.tagDao().queryBuilder();
        tagsQuery.where(TagDao.Properties.Dirty.eq(true));
        result += tagsQuery.count();

        return result;
    }
}
