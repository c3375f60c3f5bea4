/*
 * Robolectric tests of the app's list jobs: the sliding menu and its counts, the sections each
 * list shows, drilling into projects, reference lists and contexts, and creating items with the +
 * button. Data is seeded through the app's own engine (saveTag, saveTasks, savePreference). A
 * running seq counter gives tasks increasing order values, so their creation order sets the order
 * within a list. listed() reads the header and row titles on screen in order, so a whole list can
 * be compared with one assertEquals. The creation test then syncs and asks the server for
 * everything, checking each created item's id, type, state and parent.
 */
package com.zaltanex.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.obnovia.appcorekit.utils.DateUtils;
import com.zaltanex.android.database.NirvanaDatabase_Task;
import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.Task.ETaskState;
import com.zaltanex.android.models.Task.ETaskType;
import com.zaltanex.android.models.UserPreferences;
import com.zaltanex.android.models.UserPreferences.EFocusTasksGrouping;
import com.zaltanex.android.models.UserPreferences.ENextTasksGrouping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1-3 of "List and task jobs work from the app's screens": the sliding menu, the lists it opens, and
 * creating items from their + button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")   // tall enough that every menu row and list row is laid out
public class ListJobsTest extends AppTestSupport {
    /**
     * Every task built by task() lands here; seed() saves the whole list at once, and seededId
     * searches it.
     */
    private final List<Task> seeded = new ArrayList<>();
    /**
     * Shared counter for order values. task() gives seq and seqp the same value, and focus() takes
     * the next value for seqt.
     */
    private long seq = 1;

    @Test
    public void slidingMenuOpensListsAndItsRowsFollowTheData() throws Exception {
        startAndLogIn("ann", "secret");
        seed();

        click(view(R.id.toolbar_task_list_display_menu));
        List<String> rows = new ArrayList<>(List.of("Inbox", "Next", "Waiting", "Scheduled", "Someday", "Focus",
            "Projects", "Garden", "Boat", "Novel", "Reference Lists", "Recipes", "Contexts", "Logbook", "Trash", "Settings", "Log out"));
        assertEquals("one row per list, project (not the trashed one) and reference list", rows, menuRows());
        // The Inbox holds "Buy milk" and the done "Old receipt", and only the first is counted.
        assertEquals("1", menuCount("Inbox", R.id.list_row_menu_task_count));
        // Four seeded tasks are focused: Call Bob, Dig beds, Sail and Reply from Ann. Sail is in
        // Later, which leaves 3.
        assertEquals("a focused task in Later is not counted", "3", menuCount("Focus", R.id.list_row_menu_task_count));

        enableLater();
        Task due = task("Pay rent", ETaskState.ETaskStateInbox, ETaskType.ETaskTypeAction, null);
        // A due date of yesterday should put "Pay rent" into the Inbox's due count as well as its
        // task count.
        due.setDueDate(DateUtils.addDays(DateUtils.today(), -1));
        NirvanaEngine.getInstance().saveTask(activity, due, true);
        // The menu learns of the save through the engine, so the test polls until the Later row
        // and both Inbox counts appear.
        waitUntil("the menu to follow the data", () -> menuRow("Later") != null
                && "1".equals(menuCount("Inbox", R.id.list_row_menu_due_task_count))
                && "1".equals(menuCount("Inbox", R.id.list_row_menu_task_count)));
        // Later is expected right after Next, at index 2.
        rows.add(2, "Later");
        assertEquals(rows, menuRows());

        tap(menuRow("Garden"));
        assertEquals("Garden", listed().get(0));
        assertNull("menu closed", menuRow("Inbox"));

        // The app icon's parent acts as the back button.
        click((View) view(R.id.app_icon).getParent());
        assertNotNull("back button of a root list opens the menu", menuRow("Inbox"));
        tap(menuRow("Recipes"));
        assertEquals(List.of("Recipes", "Reference", "Pancakes"), listed());
    }

    @Test
    public void menuKeepsOneEngineHandlerAcrossARestart() throws Exception {
        startAndLogIn("ann", "secret");
        // Recreating the activity builds the menu again, and its new handler must not sit beside
        // the old one.
        controller.recreate();   // a configuration change: the menu appears again
        activity = controller.get();
        idle();
        // The engine's updateHandlers list is read directly, counting handlers whose class name
        // marks them as the main menu's.
        assertEquals(1, NirvanaEngine.getInstance().updateHandlers.stream()
                .filter(h -> h.getClass().getName().contains("ViewControllerFactory_MainMenu")).count());
    }

    @Test
    public void eachListShowsItsTasksInItsSections() throws Exception {
        startAndLogIn("ann", "secret");
        openList("Waiting");
        // This check runs before seeding, so Waiting is empty and the no-tasks view shows.
        assertTrue(listed().isEmpty());
        assertNotNull("an empty list shows its no-tasks view", view(R.id.no_tasks));
        seed();
        enableLater();
        UserPreferences prefs = UserPreferences.getInstance();
        // Each row gives a list name, an optional grouping setter to run first, and the expected
        // titles. Next and Focus appear once per grouping. In Scheduled, start dates of none,
        // today, +7 and +40 days fall under Unscheduled, This week, Next week and Later. Logbook
        // puts the task done today under Today and the one done 60 days ago under Earlier.
        Object[][] table = {
            {"Inbox", null, List.of("Inbox", "Buy milk", "Done", "Old receipt")},
            {"Next", (Runnable) () -> prefs.setNextTaskGrouping(ENextTasksGrouping.ENextTasksGroupingUnified),
                List.of("Next", "Call Bob", "Dig beds", "Done", "Paid bill")},
            {"Next", (Runnable) () -> prefs.setNextTaskGrouping(ENextTasksGrouping.ENextTasksGroupingProject),
                List.of("Standalone", "Call Bob", "Garden", "Dig beds", "Done", "Paid bill")},
            {"Next", (Runnable) () -> prefs.setNextTaskGrouping(ENextTasksGrouping.ENextTasksGroupingSequential),
                List.of("Actions", "Call Bob", "Next action per project", "Dig beds", "Done", "Paid bill")},
            {"Later", null, List.of("Later", "Sail", "Inactive Projects", "Boat")},
            {"Waiting", null, List.of("Waiting", "Reply from Ann")},
            {"Scheduled", null, List.of("Unscheduled", "Plan trip", "This week", "Dentist", "Next week", "Renew passport",
                "Later", "Taxes")},
            {"Someday", null, List.of("Standalone", "Learn piano", "Projects", "Novel", "Garden", "Build shed")},
            {"Focus", (Runnable) () -> prefs.setFocusTaskGrouping(EFocusTasksGrouping.EFocusTasksGroupingUnified),
                List.of("Focus", "Call Bob", "Dig beds", "Reply from Ann")},
            {"Focus", (Runnable) () -> prefs.setFocusTaskGrouping(EFocusTasksGrouping.EFocusTasksGroupingProject),
                List.of("Standalone", "Call Bob", "Reply from Ann", "Garden", "Dig beds")},
            {"Focus", (Runnable) () -> prefs.setFocusTaskGrouping(EFocusTasksGrouping.EFocusTasksGroupingState),
                List.of("Next", "Call Bob", "Dig beds", "Waiting", "Reply from Ann")},
            {"Logbook", null, List.of("Today", "Filed taxes", "Earlier", "Old trip")},
            {"Trash", null, List.of("Trash", "Broken idea")},
        };
        for (Object[] row : table) {
            if (row[1] != null) {
                ((Runnable) row[1]).run();
            }
            openList((String) row[0]);
            assertEquals(row[0] + " list", row[2], listed());
            // The no-tasks view must be absent whenever a list has rows.
            assertNull(row[0] + " list has tasks", view(R.id.no_tasks));
        }
    }

    @Test
    public void projectsReferencesAndContextsDrillDown() throws Exception {
        startAndLogIn("ann", "secret");
        seed();
        openList("Projects");
        // Projects are grouped under their state headers, and the trashed "Broken idea" is left
        // out.
        assertEquals(List.of("Active Project", "Garden", "Later", "Boat", "Someday", "Novel"), listed());
        clickText("Garden");
        assertEquals(List.of("Garden", "Next", "Dig beds", "Someday", "Build shed"), listed());

        openList("Reference Lists");
        assertEquals(List.of("Reference Lists", "Recipes"), listed());
        clickText("Recipes");
        assertEquals(List.of("Recipes", "Reference", "Pancakes"), listed());

        openList("Contexts");
        assertEquals(List.of("Tags", "Home", "All", "Show all"), listed());
        clickText("Home");
        assertEquals(List.of("Inbox", "Buy milk", "Next", "Call Bob", "Projects", "Garden"), listed());
        openList("Contexts");
        clickText("Show all");
        List<String> all = listed();
        assertTrue(all.toString(), all.containsAll(List.of("Buy milk", "Call Bob", "Reply from Ann", "Sail", "Learn piano")));
        // The trashed project stays hidden even under Show all.
        assertFalse(all.toString(), all.contains("Broken idea"));
    }

    @Test
    public void plusCreatesAnItemOfTheShownListAndItReachesTheServer() throws Exception {
        startAndLogIn("ann", "secret");
        seed();
        enableLater();
        // Both ids are read before the loop, since two predicates compare a created item's parent
        // with them.
        String garden = seededId("Garden"), recipes = seededId("Recipes");
        Date tomorrow = DateUtils.addDays(DateUtils.today(), 1);
        ETaskType action = ETaskType.ETaskTypeAction;
        // The first column is a list path: a "/" separates a list from an entry to tap inside it.
        // Each predicate checks the saved task's type, state and, where relevant, parent,
        // waiting-for, tags, start date, focus or done flag. For Scheduled, the start date must
        // fall within tomorrow.
        Object[][] table = {
            {"Inbox", "Write letter", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateInbox)},
            {"Next", "Mow lawn", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateNext)},
            {"Later", "Paint fence", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateLater)},
            {"Waiting", "Parcel", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateWaiting)
                && "Somebody".equals(t.getWaitingFor())},
            {"Scheduled", "Vet visit", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateScheduled)
                && !t.getStartDate().before(tomorrow) && t.getStartDate().before(DateUtils.addDays(tomorrow, 1))},
            {"Someday", "Learn Go", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateSomeday)},
            {"Focus", "Urgent call", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateNext) && t.isFocus()},
            {"Projects", "Kitchen", (Predicate<Task>) t -> is(t, ETaskType.ETaskTypeProject, ETaskState.ETaskStateActiveProject)},
            {"Garden", "Weed", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateNext) && garden.equals(t.getParent())},
            {"Reference Lists", "Manuals", (Predicate<Task>) t -> is(t, ETaskType.ETaskTypeReferenceList, ETaskState.ETaskStateReference)},
            {"Recipes", "Soup", (Predicate<Task>) t -> is(t, ETaskType.ETaskTypeReferenceItem, ETaskState.ETaskStateReference)
                && recipes.equals(t.getParent())},
            {"Contexts/Home", "Fix tap", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateInbox)
                && t.getTagKeys().contains(",Home,")},
            {"Logbook", "Filed", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateLogBook) && t.isDone()},
            {"Trash", "From trash", (Predicate<Task>) t -> is(t, action, ETaskState.ETaskStateInbox)},
        };
        Map<String, Task> created = new LinkedHashMap<>();
        for (Object[] row : table) {
            // "Contexts/Home" splits into two parts, so Contexts is opened and then Home is
            // tapped.
            String[] path = ((String) row[0]).split("/");
            openList(path[0]);
            if (path.length > 1) {
                clickText(path[1]);
            }
            click(view(R.id.toolbar_task_list_create_new_task));
            Task t = typeNameAndSave((String) row[1]);
            assertTrue(row[0] + ": " + row[1], ((Predicate<Task>) row[2]).test(t));
            // Keyed by id in creation order, for the server check after the sync.
            created.put(t.getId(), t);
        }

        // The Trash list from the table's last row is still shown here.
        click(view(R.id.toolbar_task_list_create_new_task));
        type(R.id.task_name_editText, "Never mind");
        click(view(R.id.task_quit_button));
        assertNull("the editor is closed", view(R.id.task_name_editText));
        // saved() searches only unsynced tasks, so null means quitting wrote no task.
        assertNull("quit drops the item", saved("Never mind"));

        openList("Someday");
        // The long press is made on Someday, yet the item must still land in the Inbox.
        view(R.id.toolbar_task_list_create_new_task).performLongClick();
        idle();
        Task captured = typeNameAndSave("Captured");
        assertTrue("a long press captures to the Inbox", is(captured, action, ETaskState.ETaskStateInbox));
        created.put(captured.getId(), captured);

        click(view(R.id.task_sync_button));
        // The sync counts as done once the sync button is back and no dirty task is left.
        waitUntil("the sync", () -> view(R.id.task_sync_button) != null && NirvanaDatabase_Task.queryAllDirtyTasks().isEmpty());
        String token = NirvanaEngine.getInstance().getCurrentUser().getAuthToken();
        // since=0 asks for everything. Result entries without a "task" object are skipped below.
        JSONArray results = new JSONObject(serverCall("method=everything&since=0&authtoken=" + enc(token))).getJSONArray("results");
        Map<String, JSONObject> onServer = new HashMap<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject task = results.getJSONObject(i).optJSONObject("task");
            if (task != null) {
                // Tasks are keyed by name, which works because every created name here is
                // distinct.
                onServer.put(task.getString("name"), task);
            }
        }
        assertFalse(onServer.containsKey("Never mind"));
        for (Task t : created.values()) {
            JSONObject s = onServer.get(t.getName());
            assertNotNull(t.getName() + " on the server", s);
            assertEquals(t.getName(), t.getId(), s.getString("id"));
            // Type, state and parent are compared as one string. A task without a parent must
            // therefore have an empty parentid on the server.
            assertEquals(t.getName(), "" + t.getType() + "/" + t.getState() + "/" + (t.getParent() == null ? "" : t.getParent()),
                s.getString("type") + "/" + s.getString("state") + "/" + s.getString("parentid"));
        }
    }

    private static boolean is(Task t, ETaskType type, ETaskState state) {
        // Type and state are stored as ints, so they are compared with the enum ordinals.
        return t.getType() == type.ordinal() && t.getState() == state.ordinal();
    }

    /** Types the name in the open editor, taps Save and returns the saved task from the database. */
    private Task typeNameAndSave(String name) {
        type(R.id.task_name_editText, name);
        click(view(R.id.task_save_button));
        // The task appears among the dirty tasks once the save completes, and its absence keeps
        // the wait going.
        waitUntil("saving " + name, () -> saved(name) != null);
        assertNull("the editor is closed", view(R.id.task_name_editText));
        return saved(name);
    }

    /** The unsynced task with this name in the database, or null. */
    private static Task saved(String name) {
        for (Task t : NirvanaDatabase_Task.queryAllDirtyTasks()) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    private String seededId(String name) {
        // get() throws if no seeded task has that name.
        return seeded.stream().filter(t -> name.equals(t.getName())).findFirst().get().getId();
    }

    // ---- seeding through the app's own models and engine

    private Task task(String name, ETaskState state, ETaskType type, Task parent) {
        Task t = new Task();
        t.setName(name);
        t.setType(type.ordinal());
        t.setState(state.ordinal());
        if (parent != null) {
            t.setParent(parent.getId());
        }
        t.setSeq(seq);
        // Both order fields take the current value before the counter advances.
        t.setSeqp(seq++);
        seeded.add(t);
        return t;
    }

    private Task focus(Task t) {
        t.setFocus(true);
        // seqt takes a fresh counter value, so focus order follows the order of the focus() calls.
        t.setSeqt(seq++);
        return t;
    }

    private Task done(Task t, int daysAgo) {
        t.setDone(true);
        // The done date is counted back from now. This gives the Logbook its Today and Earlier
        // split.
        t.setDoneEditingDate(DateUtils.addDays(new Date(), -daysAgo));
        return t;
    }

    private Task scheduled(String name, int inDays) {
        Task t = task(name, ETaskState.ETaskStateScheduled, ETaskType.ETaskTypeAction, null);
        // A negative day count leaves no start date, which puts the task under Unscheduled.
        t.setStartDate(inDays < 0 ? null : DateUtils.addDays(DateUtils.today(), inDays));
        return t;
    }

    private void seed() {
        Tag home = new Tag();
        home.setKey("Home");
        // The Home tag is saved before the tasks that carry it.
        NirvanaEngine.getInstance().saveTag(activity, home);
        ETaskType action = ETaskType.ETaskTypeAction, project = ETaskType.ETaskTypeProject;
        Task garden = task("Garden", ETaskState.ETaskStateActiveProject, project, null);
        garden.addTag(home);
        task("Boat", ETaskState.ETaskStateLater, project, null);
        Task novel = task("Novel", ETaskState.ETaskStateSomeday, project, null);
        task("Broken idea", ETaskState.ETaskStateTrash, project, null);
        Task recipes = task("Recipes", ETaskState.ETaskStateReference, ETaskType.ETaskTypeReferenceList, null);
        task("Pancakes", ETaskState.ETaskStateReference, ETaskType.ETaskTypeReferenceItem, recipes);
        task("Buy milk", ETaskState.ETaskStateInbox, action, null).addTag(home);
        done(task("Old receipt", ETaskState.ETaskStateInbox, action, null), 0);
        focus(task("Call Bob", ETaskState.ETaskStateNext, action, null)).addTag(home);
        focus(task("Dig beds", ETaskState.ETaskStateNext, action, garden));
        done(task("Paid bill", ETaskState.ETaskStateNext, action, null), 0).addTag(home);
        focus(task("Sail", ETaskState.ETaskStateLater, action, null));
        focus(task("Reply from Ann", ETaskState.ETaskStateWaiting, action, null));
        scheduled("Plan trip", -1);
        scheduled("Dentist", 0);
        scheduled("Renew passport", 7);
        scheduled("Taxes", 40);
        task("Learn piano", ETaskState.ETaskStateSomeday, action, null);
        task("Build shed", ETaskState.ETaskStateSomeday, action, garden);
        done(task("Filed taxes", ETaskState.ETaskStateLogBook, action, null), 0);
        done(task("Old trip", ETaskState.ETaskStateLogBook, action, null), 60);
        // All the built tasks are saved in one call, and the idle lets the save and its screen
        // updates finish.
        NirvanaEngine.getInstance().saveTasks(activity, seeded, true);
        idle();
    }

    /** The Later list is offered only when the preference UIEnableLater is "1" (set from the web app). */
    private void enableLater() {
        Preference later = new Preference();
        later.setKey("UIEnableLater");
        later.setValue("1");
        NirvanaEngine.getInstance().savePreference(activity, later);
    }

    // ---- the screen

    /** The headers and row titles of the top list on screen, in order. */
    private List<String> listed() {
        List<View> views = new ArrayList<>();
        // If no list section is on screen, the result is empty rather than an error.
        View list = view(R.id.list_section);
        if (list != null) {
            collect(list, views);
        }
        List<String> out = new ArrayList<>();
        for (View v : views) {
            int id = v.getId();
            // Only header and row-title views are kept, in the order collect() gathered them.
            if (id == R.id.textview_title || id == R.id.task_name_textview || id == R.id.list_row_standard_title) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private List<String> menuRows() {
        return shownTexts(R.id.list_row_menu_title);
    }
}
