/*
 * Runs task, tag, preference and count queries against the database of the Robolectric
 * application. setUp resets the shared singletons, opens the database, installs a fresh current
 * user and sets a new Filters, so no filter carries over between tests. The helpers insert rows at
 * once. Tests that change a row after that insert it again, relying on the second insert to store
 * the changed fields. query bridges the callback-style queries to a set of task names.
 */
package com.zaltanex.android.database;

import static org.junit.Assert.*;

import android.content.Context;

import com.obnovia.appcorekit.utils.DateUtils;
import com.zaltanex.android.AppTestSupport;
import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.models.*;
import com.zaltanex.android.models.Task.ETaskState;

import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving and querying tasks, tags, the user and preferences through the NirvanaDatabase_* classes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();   // drop handlers and user left by tests that ran before
        NirvanaDatabase.initializeDatabase(ctx);
        NirvanaEngine.getInstance().setCurrentUser(ctx, new User());
        // A fresh Filters clears any area or tag filter that another test set on the shared
        // preferences.
        UserPreferences.getInstance().getFilters().set(new Filters());
    }

    /**
     * Inserts at once. Callers that set more fields, such as the done date, insert the same task
     * again so that the stored row gets them.
     */
    private static Task task(String name, ETaskState state, String tagKeys, String parent) {
        Task t = new Task();
        t.setName(name);
        t.setParent(parent);
        t.setState(state.ordinal());
        t.setTagKeys(tagKeys);
        NirvanaDatabase_Task.insert(t);
        return t;
    }

    /**
     * Built by the engine's project factory rather than as a plain task. Tag keys use the
     * comma-wrapped form, and null means untagged.
     */
    private static Task project(String tagKeys) {
        Task p = NirvanaEngine.getInstance().createTaskForProjects();
        p.setTagKeys(tagKeys);
        NirvanaDatabase_Task.insert(p);
        return p;
    }

    /**
     * The type is stored as the enum ordinal. The unassigned-area test expects a Context tag not
     * to count as an area, so the type matters there.
     */
    private static Tag tag(String key, Tag.ETagType type) {
        Tag t = new Tag();
        t.setKey(key);
        t.setType(type.ordinal());
        NirvanaDatabase_Tag.insert(t);
        return t;
    }

    /**
     * A set, so list order and repeated names do not matter to the assertions.
     */
    private static Set<String> names(List<Task> tasks) {
        return tasks.stream().map(Task::getName).collect(Collectors.toSet());
    }

    /**
     * The delegate collects each delivered list. Names are read as soon as the query call returns,
     * so a list delivered later would be missed.
     */
    private static Set<String> query(Consumer<NirvanaDatabase_Task.QueryTasksDelegate> query) {
        List<Task> out = new ArrayList<>();
        query.accept(out::addAll);
        return names(out);
    }

    @Test
    public void logbookRangeIncludesBothBoundsOfTheDoneDate() {
        // The range spans one day minus one second: end is start plus 86399 s. The four done times
        // are one second before start, exactly on start, exactly on end and one second after end,
        // so only the two on the bounds pass, and then only if both ends are inclusive.
        Date start = new Date(1_700_000_000_000L), end = new Date(1_700_086_399_000L);
        long[] doneAt = {start.getTime() - 1000, start.getTime(), end.getTime(), end.getTime() + 1000};
        String[] names = {"before", "atStart", "atEnd", "after"};
        for (int i = 0; i < names.length; i++) {
            Task t = task(names[i], ETaskState.ETaskStateLogBook, null, null);
            // The done date is set after the first insert, hence the second insert.
            t.setDoneEditingDate(new Date(doneAt[i]));
            NirvanaDatabase_Task.insert(t);
        }
        // An inbox task is not in the logbook, so it must not appear whatever its date.
        task("inbox", ETaskState.ETaskStateInbox, null, null);

        assertEquals(Set.of("atStart", "atEnd"), query(d ->
                NirvanaDatabase_Task.queryTasksForLogbookListWithDateInRange(new DateRange(start, end), d)));
    }

    @Test
    public void areaFilterKeepsTasksOfThatAreaAndChildrenOfItsProjects() {
        tag("Work", Tag.ETagType.ETagTypeArea);
        Task project = project(",Work,");
        // "tagged" matches Work among other keys. "inherited" has no tags and passes only through
        // its parent project tagged Work. "untagged" has neither. ",Workshop," starts with Work
        // but must not match, so the filter compares whole comma-delimited keys.
        task("tagged", ETaskState.ETaskStateWaiting, ",Home,Work,", null);
        task("inherited", ETaskState.ETaskStateWaiting, null, project.getId());
        task("untagged", ETaskState.ETaskStateWaiting, null, null);
        task("similarKey", ETaskState.ETaskStateWaiting, ",Workshop,", null);

        UserPreferences.getInstance().getFilters().setAreaTagKey("Work");
        assertEquals(Set.of("tagged", "inherited"), query(NirvanaDatabase_Task::queryActiveTasksForWaitingList));
    }

    @Test
    public void unassignedAreaFilterKeepsOnlyTasksWithoutAnyAreaTag() {
        tag("Work", Tag.ETagType.ETagTypeArea);
        tag("Office", Tag.ETagType.ETagTypeArea);
        tag("Home", Tag.ETagType.ETagTypeContext);
        // Only contextOnly and untagged carry no area. Home is a context tag, while Office and
        // Work are areas. inAreaProject has no tags of its own but sits in a project tagged Work.
        Task project = project(",Work,");
        task("work", ETaskState.ETaskStateWaiting, ",Work,", null);
        task("office", ETaskState.ETaskStateWaiting, ",Home,Office,", null);
        task("contextOnly", ETaskState.ETaskStateWaiting, ",Home,", null);
        task("untagged", ETaskState.ETaskStateWaiting, null, null);
        task("inAreaProject", ETaskState.ETaskStateWaiting, null, project.getId());

        UserPreferences.getInstance().getFilters().setAreaTagKey(Tag.kUnassignedAreas);
        assertEquals(Set.of("contextOnly", "untagged"), query(NirvanaDatabase_Task::queryActiveTasksForWaitingList));
    }

    @Test
    public void unassignedContextFilterDropsTasksOfTaggedProjects() {
        Task project = project(",Home,");
        task("inTaggedProject", ETaskState.ETaskStateWaiting, null, project.getId());
        task("untagged", ETaskState.ETaskStateWaiting, null, null);

        // The kUnassignedAreas constant also serves as the tag-key filter. A task with no tags
        // inside a project tagged Home is dropped, so the project's tags count for its child.
        UserPreferences.getInstance().getFilters().setTagKeys(Tag.kUnassignedAreas);
        assertEquals(Set.of("untagged"), query(NirvanaDatabase_Task::queryActiveTasksForWaitingList));
    }

    @Test
    public void doneAndLogbookListsLeaveOutDeletedAndCancelledTasks() {
        Task project = project(null);
        // All three tasks are done children of one project. "deleted" also has the deleted state
        // and "cancelled" is also cancelled, so only "done" may remain in the project's done list.
        for (String name : new String[] {"done", "deleted", "cancelled"}) {
            Task t = task(name, name.equals("deleted") ? ETaskState.ETaskStateDeleted : ETaskState.ETaskStateNext, null, project.getId());
            t.setDone(true);
            t.setCancelled(name.equals("cancelled"));
            NirvanaDatabase_Task.insert(t);
        }
        // The only logbook task is cancelled and the other three are not in the logbook state, so
        // even the widest range, 0 to Long.MAX_VALUE, yields nothing.
        Task cancelledInLogbook = task("cancelledInLogbook", ETaskState.ETaskStateLogBook, null, null);
        cancelledInLogbook.setCancelled(true);
        NirvanaDatabase_Task.insert(cancelledInLogbook);

        assertEquals(Set.of("done"), query(d -> NirvanaDatabase_Task.queryDoneTasksInProjectForProjectList(project, d)));
        assertEquals(Set.of(), query(d -> NirvanaDatabase_Task.queryTasksForLogbookListWithDateInRange(
                new DateRange(new Date(0), new Date(Long.MAX_VALUE)), d)));
    }

    @Test
    public void somedayQueryForNoProjectListsTheSomedayActionsWithoutParent() {
        task("alone", ETaskState.ETaskStateSomeday, null, null);
        task("inProject", ETaskState.ETaskStateSomeday, null, project(null).getId());

        // A null project selects someday tasks without a parent, so the task inside a project is
        // left out.
        assertEquals(Set.of("alone"), query(d -> NirvanaDatabase_Task.queryActiveTasksInProjectForSomedayList(null, d)));
    }

    @Test
    public void menuCountsOfLogbookAndSomedayMatchTheirLists() {
        UserPreferences.getInstance().setMenuDisplayCountOption(UserPreferences.EMenuDisplayCountOption.EMenuDisplayCountOptionShowAll);
        // One day before today gives a due date that has already passed.
        Date yesterday = DateUtils.addDays(DateUtils.today(), -1);
        // Two logbook tasks, one due yesterday and one with no due date: both count as active, but
        // only one counts as due.
        for (boolean due : new boolean[] {true, false}) {
            Task done = NirvanaEngine.getInstance().createTaskForLogBook();
            done.setDueDate(due ? yesterday : null);
            NirvanaDatabase_Task.insert(done);
        }
        assertEquals(2, NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveTasksInLogbookFilteredByArea());
        assertEquals(1, NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksInLogbookFilteredByArea());

        // The project is moved to someday and reinserted. Of the two someday tasks due yesterday,
        // one has no parent and one sits in that project. The active count of 2 covers the project
        // and the parentless task. The due count of 1 covers the parentless task alone.
        Task somedayProject = project(null);
        somedayProject.setState(ETaskState.ETaskStateSomeday.ordinal());
        NirvanaDatabase_Task.insert(somedayProject);
        for (String parent : new String[] {null, somedayProject.getId()}) {
            Task t = task("due", ETaskState.ETaskStateSomeday, null, parent);
            t.setDueDate(yesterday);
            NirvanaDatabase_Task.insert(t);
        }
        assertEquals("the project and the parentless task", 2, NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveTasksForSomedayFilteredByArea());
        assertEquals(1, NirvanaDatabase_Count.synchronouslyQueryNumberOfActiveAndDueTasksForSomedayFilteredByArea());
    }

    @Test
    public void aTaskStoredWithNullFlagsTakesAPastDueDateAndMovesToTheLogbook() {
        Task raw = new Task((Long) null);   // done and focus stay null, as in a row stored without them
        raw.setId("raw");
        NirvanaDatabase_Task.insert(raw);
        Task loaded = NirvanaDatabase_Task.synchronouslyQueryTaskWithIdentifier("raw");

        // Only the due date and the state change here; the test expects these two setters alone to
        // turn both null flags true.
        loaded.setDueDate(DateUtils.addDays(DateUtils.today(), -1));
        loaded.setState(ETaskState.ETaskStateLogBook.ordinal());
        assertTrue(loaded.isFocus());
        assertTrue(loaded.isDone());
    }

    @Test
    public void dirtyQueriesReturnOnlyUnsyncedRows() {
        // The first task stays dirty as inserted, even in the trash state, while the second task
        // and the second tag are marked clean and reinserted.
        task("dirty", ETaskState.ETaskStateTrash, null, null);
        Task clean = task("clean", ETaskState.ETaskStateInbox, null, null);
        clean.setDirty(false);
        NirvanaDatabase_Task.insert(clean);
        tag("dirtyTag", Tag.ETagType.ETagTypeContext);
        Tag cleanTag = tag("cleanTag", Tag.ETagType.ETagTypeContext);
        cleanTag.setDirty(false);
        NirvanaDatabase_Tag.insert(cleanTag);
        // setPreference writes a preference that is listed as dirty. The one inserted directly
        // passes false as its last argument and is not expected among the dirty ones.
        NirvanaDatabase_Preference.setPreference("dirtyPref", "1");
        NirvanaDatabase_Preference.insert(new Preference(null, "cleanPref", "1", null, null, null, false));

        assertEquals(Set.of("dirty"), names(NirvanaDatabase_Task.queryAllDirtyTasks()));
        assertEquals(List.of("dirtyTag"), NirvanaDatabase_Tag.queryAllDirtyTags().stream().map(Tag::getKey).toList());
        assertEquals(List.of("dirtyPref"),
                NirvanaDatabase_Preference.queryAllDirtyPreferences().stream().map(Preference::getKey).toList());
        assertEquals(2, NirvanaDatabase_Count.synchronouslyQueryNumberOfDirtyItems());
    }

    @Test
    public void setPreferenceOverwritesTheValueUnderItsKey() {
        // The second call replaces the first value under the same key, leaving one row that holds
        // "alpha"; an absent key gives null.
        NirvanaDatabase_Preference.setPreference("UISortProjects", "manually");
        NirvanaDatabase_Preference.setPreference("UISortProjects", "alpha");

        assertEquals("alpha", NirvanaDatabase_Preference.getPreference("UISortProjects"));
        assertEquals(1, NirvanaDatabase_Preference.queryAllPReferences().size());
        assertNull(NirvanaDatabase_Preference.getPreference("missing"));
    }
}
