/*
 * Checks in both directions how sync JSON and the Task, Tag, User and Preference models map onto
 * each other, with Robolectric supplying the Android application. Before each test the shared
 * singletons are reset, the database is opened and a fresh owner becomes the current user. parse
 * wraps the given elements in a "results" array, hands them to the parser with the owner and a
 * seconds offset, and keeps whichever callback fires in instance fields. pushed goes the other
 * way: it turns one task into a payload and returns that payload's single element.
 */
package com.zaltanex.android.api;

import static org.junit.Assert.*;

import com.zaltanex.android.AppTestSupport;
import com.zaltanex.android.NirvanaEngine;
import com.zaltanex.android.database.NirvanaDatabase;
import com.zaltanex.android.models.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server JSON to models (JSON_To_Native) and models to the push payload (Native_To_JSON). */
@RunWith(RobolectricTestRunner.class)
public class JsonTest {
    /**
     * The owner is both the current user and the user handed to the parser; readsTaskFields
     * expects each parsed task to carry its user id.
     */
    private final User owner = new User();
    /**
     * Filled only by onResults. JUnit makes a new instance for each test, so these stay null when
     * a parse reports an error instead, which aTaskWithoutDeletedFailsTheWholeBatch checks through
     * prefs.
     */
    private List<Task> tasks; private Set<String> taskIds; private List<Tag> tags; private Set<String> tagKeys;
    /**
     * Set only by onError, so a null error after parse means the batch was accepted.
     */
    private List<Preference> prefs; private Exception error;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();   // drop handlers and user left by tests that ran before
        NirvanaDatabase.initializeDatabase(RuntimeEnvironment.getApplication());
        NirvanaEngine.getInstance().setCurrentUser(RuntimeEnvironment.getApplication(), owner);
    }

    /** A server task in the shape of api.md §5.4: every scalar a string of an integer. */
    private static JSONObject serverTask(String id) throws Exception {
        // Base task that every test copies. Each value is a string, parentid and duedate are
        // empty, startdate is a yyyyMMdd day, and seq, seqp and _state are seconds. Tests remove
        // or overwrite single keys on a fresh copy to build each case.
        return new JSONObject().put("id", id).put("deleted", "0").put("type", "1").put("state", "11")
                .put("parentid", "").put("name", "Move house").put("note", "boxes").put("tags", "Home,Work")
                .put("energy", "2").put("etime", "30").put("ps", "1").put("seq", "1700000000")
                .put("seqp", "1700000001").put("seqt", "0").put("completed", "0").put("cancelled", "0")
                .put("startdate", "20240315").put("duedate", "").put("_state", "1700000050");
    }

    /**
     * The single key names the kind of element ("task", "tag" or "pref"); the tombstone test adds
     * an element under another key to check that it is passed over.
     */
    private static JSONObject wrap(String kind, JSONObject o) throws Exception {
        return new JSONObject().put(kind, o);
    }

    /**
     * The tests read the fields as soon as parse returns, so they expect the handler to be called
     * before createEverythingFromJSONObject returns. offset is the number of seconds the timestamp
     * test expects to be added to each server timestamp.
     */
    private void parse(long offset, JSONObject... elements) throws Exception {
        NirvanaWebService_JSON_To_Native.createEverythingFromJSONObject(
                new JSONObject().put("results", new JSONArray(Arrays.asList(elements))), owner, offset,
                new NirvanaWebService_JSON_To_Native.CreateEverythingFromJSONObjectHandler() {
                    public void onResults(User u, List<Task> t, Set<String> ti, List<Tag> g, Set<String> gk, List<Preference> p) {
                        tasks = t; taskIds = ti; tags = g; tagKeys = gk; prefs = p;
                    }
                    public void onError(Exception e) { error = e; }
                });
    }

    private static JSONObject pushed(Task task) throws Exception {
        // Tag and preference lists are null, so the one task must yield exactly one element, and
        // that element is returned.
        JSONArray a = new JSONArray(NirvanaWebService_Native_To_JSON.createJSONPayloadForSavingEverything(List.of(task), null, null));
        assertEquals(1, a.length());
        return a.getJSONObject(0);
    }

    @Test
    public void readsTaskFields() throws Exception {
        // An offset of 0 leaves server timestamps unchanged.
        parse(0, wrap("task", serverTask("t1")));
        Task t = tasks.get(0);

        assertEquals(owner.getUserId(), t.getUserId());
        assertEquals(List.of("t1", "Move house", "boxes"), List.of(t.getId(), t.getName(), t.getNote()));
        // Each numeric string becomes an int: type "1", state "11", energy "2" read by getEffort,
        // etime "30" read by getTime, and ps "1" read by getTaskScheduling.
        assertEquals(List.of(1, 11, 2, 30, 1), List.of(t.getType(), t.getState(), t.getEffort(), t.getTime(), t.getTaskScheduling()));
        assertEquals(List.of(1700000000L, 1700000001L), List.of(t.getSeq(), t.getSeqp()));
        // The empty parentid string is read as no parent, not as an empty id.
        assertNull(t.getParent());
        // Tasks that came from the server start clean, so they are not queued to be pushed back.
        assertFalse(t.getDirty());
    }

    @Test
    public void readsDayDatesAsLocalMidnightAndTimestampsAsSecondsPlusOffset() throws Exception {
        parse(5, wrap("task", serverTask("t1")));
        Task t = tasks.get(0);

        // The day date ignores the offset: "20240315" gives midnight of 15 March 2024 in the
        // default time zone, which is also the zone this SimpleDateFormat uses.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-15 00:00"), t.getStartDate());
        // An empty duedate string is read as null.
        assertNull(t.getDueDate());
        // The timestamp does take the offset: 1700000050 + 5 = 1700000055 seconds, which is
        // 1700000055000 ms.
        assertEquals(new Date((1700000050L + 5) * 1000), t.getStateEditingDate());
    }

    @Test
    public void normalisesTagStringsToCommaWrappedKeys() throws Exception {
        JSONObject untagged = serverTask("c");
        untagged.remove("tags");
        // Three inputs are tested. A bare "Home,Work" is wrapped in commas. An already wrapped
        // ",Home," is kept without doubling its commas. A task with no tags key keeps null tag
        // keys.
        parse(0, wrap("task", serverTask("a")), wrap("task", serverTask("b").put("tags", ",Home,")), wrap("task", untagged));

        assertEquals(",Home,Work,", tasks.get(0).getTagKeys());
        assertEquals(",Home,", tasks.get(1).getTagKeys());
        assertNull(tasks.get(2).getTagKeys());
    }

    @Test
    public void tombstonesGoToTheDeleteSetsAndPrefsAreAlwaysKept() throws Exception {
        // A deleted value that is a seconds timestamp (task) or "1" (tag) marks a tombstone, and
        // "0" marks a live record. Tombstones only add their id or key to the delete sets, while
        // live records become models. The pref is kept, and the element under an unknown key is
        // passed over without an error.
        parse(0, wrap("task", new JSONObject().put("id", "dead").put("deleted", "1700000000")),
                wrap("task", serverTask("alive")),
                wrap("tag", new JSONObject().put("key", "Old").put("deleted", "1")),
                wrap("tag", new JSONObject().put("key", "Bob").put("deleted", "0").put("type", "2").put("email", "b@x.org")),
                wrap("pref", new JSONObject().put("key", "UISortProjects").put("value", "alpha")),
                new JSONObject().put("other", "ignored"));

        assertEquals(Set.of("dead"), taskIds);
        assertEquals(1, tasks.size());
        assertEquals("alive", tasks.get(0).getId());
        assertEquals(Set.of("Old"), tagKeys);
        assertEquals(1, tags.size());
        assertEquals(List.of("Bob", 2, "b@x.org"), List.of(tags.get(0).getKey(), tags.get(0).getType(), tags.get(0).getEmail()));
        assertEquals("alpha", prefs.get(0).getValue());
    }

    @Test
    public void aTaskWithoutDeletedFailsTheWholeBatch() throws Exception {
        JSONObject noDeleted = serverTask("t1");
        noDeleted.remove("deleted");
        // The pref comes first and is valid, yet prefs stays null: one task without deleted makes
        // the parser report an error instead of partial results.
        parse(0, wrap("pref", new JSONObject().put("key", "k").put("value", "v")), wrap("task", noDeleted));

        assertNotNull(error);
        assertNull(prefs);
    }

    @Test
    public void aTaskWithoutSeqtIsReadAsNotFocused() throws Exception {
        // Unlike deleted, a missing seqt gives no error, and the task is read as not focused.
        JSONObject noSeqt = serverTask("t1");
        noSeqt.remove("seqt");
        parse(0, wrap("task", noSeqt));

        assertNull(error);
        assertFalse(tasks.get(0).isFocus());
    }

    @Test
    public void readsUserWithServiceLevelLimitsAndFlags() throws Exception {
        // Limits are numeric strings, and an empty maxreflists is expected to become null. Flags
        // "1" and "0" become true and false.
        JSONObject user = new JSONObject().put("username", "ann").put("servicelevel", "basic").put("maxprojects", "5")
                .put("maxareas", "2").put("maxreflists", "").put("intrialperiod", "1").put("issuspended", "0")
                .put("ingraceperiod", "0").put("incompperiod", "0");
        User basic = NirvanaWebService_JSON_To_Native.createUserFromJSONObject(new JSONObject().put("token", "tok").put("user", user), 0L);
        // JSONObject.put returns the same object, so this changes servicelevel in the map the
        // basic user was already read from; basic keeps its level because it was built first.
        User plus = NirvanaWebService_JSON_To_Native.createUserFromJSONObject(
                new JSONObject().put("token", "tok").put("user", user.put("servicelevel", "plus")), 0L);

        // Service levels come back as enum ordinals, hence the comparison with ordinal().
        assertEquals(List.of(User.EUserServiceLevel.EUserServiceLevelBasic.ordinal(), User.EUserServiceLevel.EUserServiceLevelPlus.ordinal()),
                List.of(basic.getServiceLevel(), plus.getServiceLevel()));
        assertEquals(List.of("tok", "ann"), List.of(basic.getAuthToken(), basic.getUsername()));
        assertEquals(Arrays.asList(5, 2, null), Arrays.asList(basic.getMaxProjects(), basic.getMaxAreas(), basic.getMaxReflists()));
        assertTrue(basic.getInTrialPeriod());
        assertFalse(basic.getIsSuspended());
    }

    @Test
    public void deletedTaskIsPushedAsTombstoneOnly() throws Exception {
        // A deleted task must be pushed with only its id, state, deletion keys and method.
        Task t = new Task();
        t.setState(Task.ETaskState.ETaskStateDeleted.ordinal());
        // The millisecond part is dropped: 1700000000123 / 1000 = 1700000000, which fills both
        // deleted and _deleted.
        t.setStateEditingDate(new Date(1700000000123L));
        JSONObject json = pushed(t);

        Set<String> keys = new HashSet<>();
        json.keys().forEachRemaining(keys::add);
        // Any extra field, such as name or tags, would fail this exact key set.
        assertEquals(Set.of("id", "state", "_state", "deleted", "_deleted", "method"), keys);
        assertEquals(t.getId(), json.getString("id"));
        // 8 is the ordinal of the ETaskStateDeleted set above.
        assertEquals(8, json.getInt("state"));
        assertEquals("1700000000", json.getString("deleted"));
        assertEquals("1700000000", json.getString("_deleted"));
    }

    @Test
    public void liveTaskIsPushedWithTagsDayDatesAndTimestampFlags() throws Exception {
        Task t = new Task();
        // Tag keys are pushed in their stored comma-wrapped form.
        t.setTagKeys(",a,b,");
        // The due date round-trips through yyyyMMdd in the default time zone, while the unset
        // start date is pushed as an empty string.
        t.setDueDate(new SimpleDateFormat("yyyyMMdd").parse("20990315"));
        t.setDone(true);
        // completed carries the done time in whole seconds: 1700000100999 ms is truncated to
        // 1700000100, not rounded. cancelled stays "0".
        t.setDoneEditingDate(new Date(1700000100999L));
        // seq is kept in ms on the model but pushed in seconds, so 1700000000123 becomes
        // 1700000000. An unfocused task pushes seqt 0.
        t.setSeq(1700000000123L);
        JSONObject json = pushed(t);

        assertEquals(",a,b,", json.getString("tags"));
        assertEquals("20990315", json.getString("duedate"));
        assertEquals("", json.getString("startdate"));
        assertEquals("1700000100", json.getString("completed"));
        assertEquals("0", json.getString("cancelled"));
        assertEquals(1700000000, json.getInt("seq"));
        assertEquals(0, json.getInt("seqt"));
        // A live task has no deleted key at all, rather than "0".
        assertFalse(json.has("deleted"));
    }

    @Test
    public void payloadListsTasksThenTagsThenPrefsWithTheirMethods() throws Exception {
        Tag tag = new Tag();
        tag.setKey("Work");
        // The area type is pushed as its ordinal, which the test expects to be 1.
        tag.setType(Tag.ETagType.ETagTypeArea.ordinal());
        Preference pref = new Preference();
        pref.setKey("UISortProjects");
        pref.setValue("alpha");

        // Separate lists of tasks, tags and preferences become one array in that order, with each
        // element carrying its save method name.
        JSONArray a = new JSONArray(NirvanaWebService_Native_To_JSON.createJSONPayloadForSavingEverything(
                List.of(new Task()), List.of(tag), List.of(pref)));

        assertEquals(3, a.length());
        assertEquals("task.save", a.getJSONObject(0).getString("method"));
        JSONObject tagJson = a.getJSONObject(1), prefJson = a.getJSONObject(2);
        assertEquals(List.of("tag.save", "Work", 1), List.of(tagJson.get("method"), tagJson.get("key"), tagJson.get("type")));
        assertEquals(List.of("pref.save", "UISortProjects", "alpha"),
                List.of(prefJson.get("method"), prefJson.get("key"), prefJson.get("value")));
    }
}
