/*
 * Tests the merge rules of NirvanaEngine.mergeRemoteData against a local database on a bare
 * Robolectric activity. Each test inserts local rows directly through the NirvanaDatabase_*
 * classes, then calls merge. A null lastFetchDate triggers a full fetch and a date triggers an
 * incremental one. After the main looper is idled, each test reads the rows back. setUp must run
 * first: it resets the singletons, then initialises the database and sets a user and empty filters
 * on the engine.
 */
package com.zaltanex.android;

import static com.zaltanex.android.AppTestSupport.stored;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zaltanex.android.database.*;
import com.zaltanex.android.models.*;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The merge rules of NirvanaEngine.mergeRemoteData. */
@RunWith(RobolectricTestRunner.class)
public class EngineMergeTest {
    private Activity activity;
    /**
     * Set by the merge's completion callback; fullFetch asserts that it ran.
     */
    private boolean completed;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the database is initialised, so no engine or preference
        // state carries over from an earlier test.
        AppTestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NirvanaDatabase.initializeDatabase(activity);
        NirvanaEngine.getInstance().setCurrentUser(activity, new User());
        UserPreferences.getInstance().getFilters().set(new Filters());
    }

    private static Task task(String id, String name) {
        Task t = new Task();
        t.setId(id);
        t.setName(name);
        return t;
    }

    private static Tag tag(String key, Tag.ETagType type) {
        Tag t = new Tag();
        t.setKey(key);
        // Tag types are stored as the enum's ordinal.
        t.setType(type.ordinal());
        return t;
    }

    private static Preference pref(String key, String value) {
        Preference p = new Preference();
        p.setKey(key);
        p.setValue(value);
        return p;
    }

    private void merge(Date lastFetchDate, User user, List<Task> tasks, Set<String> deletedTaskIds,
            List<Tag> tags, Set<String> deletedTagKeys, List<Preference> prefs) {
        NirvanaEngine.getInstance().mergeRemoteData(activity, lastFetchDate, user, tasks, deletedTaskIds, tags,
                deletedTagKeys, prefs, () -> completed = true);
        // Idling the main looper runs the merge's posts to the UI thread, such as the completion
        // callback and the update handlers, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tagKeys() {
        List<String> keys = new ArrayList<>();
        // The key list is filled inside the callback, so the result relies on the query calling
        // back before it returns.
        NirvanaDatabase_Tag.synchronouslyQueryAllTags(tags -> tags.forEach(t -> keys.add(t.getKey())));
        return keys;
    }

    @Test
    public void fullFetchReplacesAllLocalRowsIncludingDirtyOnes() {
        // Rows inserted this way stay dirty, as the incremental test shows for "b". The full fetch
        // must still remove them.
        NirvanaDatabase_Task.insert(task("local", "unsynced"));
        NirvanaDatabase_Tag.insert(tag("LocalTag", Tag.ETagType.ETagTypeContext));
        NirvanaDatabase_Preference.insert(pref("localPref", "1"));
        User remoteUser = new User();
        int[] notices = {0};
        NirvanaEngine.getInstance().registerUpdateHandler(() -> notices[0]++);

        // A null lastFetchDate selects the full fetch, so every local task, tag and preference is
        // replaced by the remote lists.
        merge(null, remoteUser, List.of(task("remote", "from server")), Set.of(),
                List.of(tag("RemoteTag", Tag.ETagType.ETagTypeArea)), Set.of(), List.of(pref("remotePref", "2")));

        assertTrue(completed);
        assertEquals("handlers hear of the merge once, from its UI-thread post", 1, notices[0]);
        assertEquals(1, NirvanaDatabase_Task.getTaskCount());
        assertEquals("from server", stored("remote").getName());
        assertEquals(List.of("RemoteTag"), tagKeys());
        assertEquals(List.of("remotePref"), NirvanaDatabase_Preference.queryAllPReferences().stream().map(Preference::getKey).toList());
        // The stored user is replaced by the remote one.
        assertEquals(remoteUser.getUserId(), NirvanaDatabase_User.queryFirstUser().getUserId());
    }

    @Test
    public void incrementalMergeMatchesTasksByIdAndMarksThemClean() {
        NirvanaDatabase_Task.insert(task("a", "old name"));
        NirvanaDatabase_Task.insert(task("b", "untouched"));
        Task remote = task("a", "new name");
        remote.setState(Task.ETaskState.ETaskStateNext.ordinal());

        // A non-null date makes the merge incremental. "a" is updated in place, "b" is kept as it
        // was and still dirty, and "c" is added, giving a count of 3.
        merge(new Date(), new User(), List.of(remote, task("c", "new task")), Set.of(), List.of(), Set.of(), List.of());

        assertEquals(3, NirvanaDatabase_Task.getTaskCount());
        Task merged = stored("a");
        assertEquals("new name", merged.getName());
        assertEquals(Task.ETaskState.ETaskStateNext.ordinal(), (int) merged.getState());
        assertFalse(merged.getDirty());
        assertTrue(stored("b").getDirty());
        assertEquals("new task", stored("c").getName());
    }

    @Test
    public void incrementalMergeMatchesTagsByKeyAndMarksThemClean() {
        NirvanaDatabase_Tag.insert(tag("Bob", Tag.ETagType.ETagTypeContext));
        Tag remote = tag("Bob", Tag.ETagType.ETagTypeContact);
        remote.setEmail("bob@example.com");

        // The remote tag matches the local one by key, so its type changes from context to contact
        // and no second "Bob" row appears.
        merge(new Date(), new User(), List.of(), Set.of(), List.of(remote), Set.of(), List.of());

        assertEquals(List.of("Bob"), tagKeys());
        Tag merged = NirvanaDatabase_Tag.synchronouslyQueryTagWithKey("Bob");
        assertEquals(Tag.ETagType.ETagTypeContact.ordinal(), (int) merged.getType());
        assertEquals("bob@example.com", merged.getEmail());
        assertFalse(merged.getDirty());
    }

    @Test
    public void incrementalMergeMatchesPreferencesByKeyAndMarksThemClean() {
        NirvanaDatabase_Preference.insert(pref("UISortProjects", "manually"));

        merge(new Date(), new User(), List.of(), Set.of(), List.of(), Set.of(), List.of(pref("UISortProjects", "alpha")));

        List<Preference> prefs = NirvanaDatabase_Preference.queryAllPReferences();
        assertEquals(1, prefs.size());
        assertEquals("alpha", prefs.get(0).getValue());
        assertFalse(prefs.get(0).getDirty());
    }

    @Test
    public void deletedTagKeysAreRemoved() {
        NirvanaDatabase_Tag.insert(tag("GoneTag", Tag.ETagType.ETagTypeContext));
        NirvanaDatabase_Tag.insert(tag("KeptTag", Tag.ETagType.ETagTypeContext));

        // Only keys in the deleted set are removed, so "KeptTag" survives.
        merge(new Date(), new User(), List.of(), Set.of(), List.of(), Set.of("GoneTag"), List.of());

        assertEquals(List.of("KeptTag"), tagKeys());
    }
}
